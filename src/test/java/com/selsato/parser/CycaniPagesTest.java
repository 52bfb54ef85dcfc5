/*
 * Drives parsing of list, detail and player pages from one site, with every page kept as HTML in a
 * map and answered by a local mock server. Before each test a replacement default ProxySelector
 * sends the site's real host names there, and after each test the replaced selector is put back.
 * Each test stores pages under the full URLs the parser will request, calls the parser with only a
 * URL, and checks the resolved mode, the extracted fields, the diagnostics and the exact warnings.
 */
package com.selsato.parser;

import static com.selsato.parser.HostCalls.map;
import static com.selsato.parser.ParsePagesTest.detail;
import static com.selsato.parser.ParsePagesTest.extra;
import static com.selsato.parser.ParsePagesTest.items;
import static com.selsato.parser.ParsePagesTest.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The site's host names reach a local server through Java's default ProxySelector. */
class CycaniPagesTest {

    /**
     * Page keys start with this full address because proxied requests carry the whole URL in their
     * request line, and the dispatcher looks pages up by that target.
     */
    private static final String SITE = "http://www.cycani.org";
    /**
     * Three cards: the first has the site logo and is expected to be dropped; the second carries a
     * score, a status and a title link; the third has only an img alt for its name. The page tip
     * gives the total count, and the second pager link is the next page.
     */
    private static final String LIST_PAGE = "<html><head><title>番剧 - 次元城动漫</title></head><body>"
            + "<div class=\"public-list-box\"><a class=\"public-list-exp\" href=\"/bangumi/0.html\">"
            + "<img class=\"lazy gen-movie-img\" data-src=\"/upload/site-logo.png\"></a>"
            + "<a class=\"time-title\" href=\"/bangumi/0.html\">次元城动漫</a></div>"
            + "<div class=\"public-list-box\"><a class=\"public-list-exp\" href=\"/bangumi/12.html\">"
            + "<img class=\"lazy gen-movie-img\" src=\"/static/images/blank.gif\" data-src=\"https://img.test/12.jpg\">"
            + "<span class=\"public-list-prb\">8.9</span></a><span class=\"public-list-subtitle\">更新至12集</span>"
            + "<a class=\"time-title\" href=\"/bangumi/12.html\">Alpha</a></div>"
            + "<div class=\"public-list-box\"><a class=\"public-list-exp\" href=\"/bangumi/13.html\">"
            + "<img class=\"lazy gen-movie-img\" src=\"/static/images/blank.gif\" data-src=\"https://img.test/13.jpg\" alt=\"Beta\"></a></div>"
            + "<div class=\"page-tip\">共有36部 第1/3页</div><div class=\"pages\"><a href=\"/show/20.html\">1</a>"
            + "<a href=\"/show/20/page/2.html\">2</a><a href=\"/show/20/page/3.html\">尾页</a></div></body></html>";

    private final MockWebServer server = new MockWebServer();
    /**
     * Filled by each test before it parses; any URL not stored here gets a 404 from the
     * dispatcher.
     */
    private final Map<String, String> pages = new HashMap<String, String>();
    /**
     * Set in start and restored in stop, because the default ProxySelector is JVM-wide and would
     * otherwise keep routing later tests to a stopped server.
     */
    private ProxySelector original;

    @BeforeEach
    void start() {
        HostCalls.serve(server, pages);
        original = HostCalls.routeAllTo(server);
    }

    @AfterEach
    void stop() throws IOException {
        // Restored before shutdown so no request can be routed to a server that is going away.
        ProxySelector.setDefault(original);
        server.shutdown();
    }

    /**
     * Passes only a URL, so the mode is left for the parser to resolve.
     */
    private static Map<String, Object> parse(String url) throws Exception {
        return HostCalls.parse(map("url", url));
    }

    @Test
    void listPageGivesCardsWithoutSiteLogoAndFallsBackToCategory() throws Exception {
        // Only this category page is stored, yet the root URL is parsed; the assertions below show
        // the root is normalized to it.
        pages.put(SITE + "/show/20.html", LIST_PAGE);
        Map<String, Object> result = parse(SITE + "/");
        assertEquals(SITE + "/show/20.html", ((Map<?, ?>) result.get("diagnostics")).get("normalizedEntryUrl"));
        assertEquals("list", result.get("resolvedMode"));
        List<Map<String, Object>> items = items(result);
        // The page holds three cards but only two items come back, because the logo card is
        // skipped.
        assertEquals(2, items.size());
        Map<String, Object> first = items.get(0);
        // The type comes from the page title's part before " - ", since the cards have no type of
        // their own.
        assertEquals(Arrays.asList("Alpha", "https://img.test/12.jpg", SITE + "/bangumi/12.html", "番剧"),
                Arrays.asList(first.get("name"), first.get("imageUrl"), first.get("detailUrl"), first.get("type")));
        Map<String, String> extra = extra(first);
        // The next page is the pager link labelled 2 rather than the last-page link, and the total
        // count is read from the page tip text.
        assertEquals(Arrays.asList("更新至12集", "8.9", SITE + "/show/20/page/2.html", "36"), Arrays.asList(
                extra.get("status"), extra.get("score"), extra.get("nextPageUrl"), extra.get("totalCount")));
        assertEquals(Arrays.asList("Beta", "https://img.test/13.jpg"), Arrays.asList(items.get(1).get("name"), items.get(1).get("imageUrl")));

        // A category page with no cards; its only link points to an unstored page, so that load
        // fails with 404.
        pages.put(SITE + "/show/22.html", "<html><head><title>国漫 - 次元城动漫</title></head><body><p>暂无数据</p>"
                + "<a href=\"/show/23.html\">日漫</a></body></html>");
        Map<String, Object> empty = parse(SITE + "/show/22.html");
        // With no cards of its own, the empty page falls back to the first category list, so its
        // two items appear again.
        assertEquals(SITE + "/show/20.html", ((Map<?, ?>) empty.get("diagnostics")).get("cycaniListFallback"));
        assertEquals(2, items(empty).size());
        String warning = String.valueOf(((List<?>) empty.get("warnings")).get(0));
        // Only the start, up to the HTTP status, and the closing full-width bracket are checked;
        // the text between is left free.
        assertTrue(warning.startsWith("加载分类列表页失败：" + SITE + "/show/23.html（HTTP 404") && warning.endsWith("）"), warning);
    }

    @Test
    void detailPageReadsSiteFieldsAndLines() throws Exception {
        // The poster uses data-src over the placeholder src. The remark spans give year and
        // region, the labelled list items give director, actors and type, the deployment text up
        // to the slash gives the language, and the intro loses its label.
        pages.put(SITE + "/bangumi/12.html", "<html><head><title>Alpha - 次元城动漫</title></head><body>"
                + "<div class=\"vod-detail\"><div class=\"detail-pic\"><img src=\"/static/images/blank.gif\" data-src=\"https://img.test/12-large.jpg\"></div>"
                + "<div class=\"detail-info\"><h3 class=\"slide-info-title\">Alpha</h3><div class=\"slide-info\">"
                + "<span class=\"slide-info-remarks\">TV</span><span class=\"slide-info-remarks\">2024</span>"
                + "<span class=\"slide-info-remarks\">日本</span></div><ul>"
                + "<li class=\"slide-info partition\"><strong>导演：</strong><a>张导</a></li>"
                + "<li class=\"slide-info partition\"><strong>演员：</strong><a>声优甲</a><a>声优乙</a></li>"
                + "<li class=\"slide-info partition\"><strong>类型：</strong><a>奇幻</a><a>冒险</a></li>"
                + "<li class=\"slide-info partition\"><strong>标签：</strong><a>热血</a></li></ul>"
                + "<div class=\"deployment\">日语 / 完结</div></div></div><p>简介：少年踏上旅途。</p>"
                + "<div class=\"anthology-tab\"><a>主线</a><a><i></i></a></div><div class=\"anthology-list\"><div class=\"anthology-list-box\">"
                + "<a href=\"/watch/12/1/1.html\">第01集</a><a href=\"/watch/12/1/2.html\"><i></i></a></div>"
                + "<div class=\"anthology-list-box\"><a href=\"/watch/12/2/1.html\">第01集</a></div>"
                + "<div class=\"anthology-list-box\"><a href=\"/watch/12/3/1.html\">第01集</a></div></div></body></html>");
        // The path with an index.php prefix is normalized to the plain detail path before loading.
        Map<String, Object> result = parse(SITE + "/index.php/bangumi/12.html");
        assertEquals(SITE + "/bangumi/12.html", ((Map<?, ?>) result.get("diagnostics")).get("normalizedEntryUrl"));
        assertEquals("detail", result.get("resolvedMode"));
        Map<String, Object> detail = detail(result);
        assertEquals(Arrays.asList("Alpha", "https://img.test/12-large.jpg", "少年踏上旅途。", "张导", "声优甲 声优乙",
                        "奇幻 冒险", "2024", "日本", "日语"),
                Arrays.asList(detail.get("name"), detail.get("imageUrl"), detail.get("introduction"), detail.get("director"),
                        detail.get("actors"), detail.get("type"), detail.get("date"), detail.get("region"), detail.get("language")));
        // Tab names pair with list boxes by position: the first tab has text, the second holds
        // only an icon, and the third box has no tab at all.
        assertEquals("主线", line(detail, 0).get("name"));
        // The second episode link holds only an icon, so its title is made from its position in
        // the list.
        assertEquals("[{title=第01集, url=" + SITE + "/watch/12/1/1.html}, {title=第2集, url=" + SITE + "/watch/12/1/2.html}]",
                String.valueOf(line(detail, 0).get("episodes")));
        // Lines with no usable tab text get default names numbered by position.
        assertEquals(Arrays.asList("线路2", "线路3"), Arrays.asList(line(detail, 1).get("name"), line(detail, 2).get("name")));
    }

    @Test
    void playerTokenIsResolvedThroughConfiguredParser() throws Exception {
        // The player JSON has encrypt 0, so its url is a plain token, and its from value selects
        // an entry in the player config script linked in the head.
        pages.put(SITE + "/watch/12/1/1.html", "<html><head><title>Alpha 第01集 - 次元城动漫</title>"
                + "<script src=\"/static/js/playerconfig.js\"></script></head><body><script>var player_aaaa={\"flag\":\"play\","
                + "\"encrypt\":0,\"link\":\"/bangumi/12.html\",\"url\":\"cycani-hub-5f3a9c\",\"from\":\"cyc\"}</script>"
                + "<a href=\"/watch/12/1/2.html\"><i class=\"icon-next\"></i></a><ul class=\"info-parameter\">"
                + "<li><em>更新</em><span>周六</span></li><li><em>语言</em><span>日语</span></li><li><em>地区</em><span>日本</span></li>"
                + "<li><em>上映</em><span>2024</span></li><li><em>类型</em><a>奇幻</a></li><li><em>主演</em><a>声优甲</a></li>"
                + "<li><em>导演</em><a>张导</a></li></ul></body></html>");
        // The config holds two entries, and only the one whose key matches the from value must be
        // used; that entry spans newlines, so reading it has to cope with them.
        pages.put(SITE + "/static/js/playerconfig.js", "MacPlayerConfig.player_list={"
                + "\"dplayer\":{\"show\":\"备用\",\"parse\":\"http://jx.backup.test/?url=\"},"
                + "\"cyc\":{\n\"show\":\"次元城\",\n\"parse\":\"http://jx.cycani.org/play.php?url=\"\n}};");
        // Stored under the matched entry's parse prefix plus the token; the escaped slashes in its
        // url are expected to come back unescaped.
        pages.put("http://jx.cycani.org/play.php?url=cycani-hub-5f3a9c", "<html><body><script>var config="
                + "{\"url\":\"https:\\/\\/cdn.test\\/cyc\\/12-1.m3u8\",\"id\":\"cycani-hub-5f3a9c\"};</script></body></html>");
        Map<String, Object> result = parse(SITE + "/watch/12/1/1.html");
        assertEquals("player", result.get("resolvedMode"));
        Map<String, Object> detail = detail(result);
        assertEquals(Collections.singletonList("https://cdn.test/cyc/12-1.m3u8"), detail.get("mediaUrls"));
        assertEquals("http://jx.cycani.org/play.php?url=cycani-hub-5f3a9c", extra(detail).get("resolvedFromFrame"));
        List<?> warnings = (List<?>) result.get("warnings");
        // The parser also tries a player address for the same token that is not stored in pages;
        // that failure must be the only warning, and it must not block the result from the
        // configured parser.
        assertEquals(1, warnings.size(), String.valueOf(warnings));
        assertTrue(String.valueOf(warnings.get(0)).startsWith("播放框架解析失败：https://player.cycanime.com/?url=cycani-hub-5f3a9c（"));
        // With no tab on the player page, the line gets the default first name and its one episode
        // comes from the next-episode icon link.
        assertEquals("线路1", line(detail, 0).get("name"));
        assertEquals("[{title=第1集, url=" + SITE + "/watch/12/1/2.html}]", String.valueOf(line(detail, 0).get("episodes")));
        // These fields come from the em-labelled entries of the info-parameter list on the player
        // page.
        assertEquals(Arrays.asList("张导", "声优甲", "奇幻", "2024", "日本", "日语"), Arrays.asList(detail.get("director"),
                detail.get("actors"), detail.get("type"), detail.get("date"), detail.get("region"), detail.get("language")));
    }
}
