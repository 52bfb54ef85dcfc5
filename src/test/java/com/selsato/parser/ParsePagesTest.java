package com.selsato.parser;

import static com.selsato.parser.HostCalls.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ParsePagesTest {

    static final String DETAIL_PAGE = "<html><head><title>Alpha 在线观看 - Site</title>"
            + "<meta property=\"og:image\" content=\"/i/a-large.jpg\">"
            + "<script type=\"application/ld+json\">{\"@context\":\"https://schema.org\",\"@type\":\"Movie\","
            + "\"name\":\"Alpha\",\"description\":\"A film about stars.\"}</script></head><body>"
            + "<div class=\"detail-title\">Alpha</div><p>更新：2024-01-01</p>"
            + "<ul><li>主演：李四 / 王五</li><li>导演：张三</li><li>上映：2020</li><li>地区：中国大陆</li>"
            + "<li>类型：科幻</li><li>language: Mandarin</li></ul>"
            + "<div class=\"module-play-list\" data-name=\"高清线路\"><a href=\"/play/a-1-1.html\">第01集</a>"
            + "<a href=\"/play/a-1-2.html\">第02集</a></div>"
            + "<div class=\"module-play-list\" data-name=\"备用线路\"><a href=\"/play/a-2-1.html\">第01集</a></div>"
            + "</body></html>";

    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> pages = new HashMap<String, String>();

    @BeforeEach
    void start() {
        HostCalls.serve(server, pages);
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private Map<String, Object> parse(String path, Object... more) throws Exception {
        Map<String, Object> input = map(more);
        input.put("url", url(path));
        return HostCalls.parse(input);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("items");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> detail(Map<String, Object> result) {
        return (Map<String, Object>) result.get("detail");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> line(Map<String, Object> item, int index) {
        return ((List<Map<String, Object>>) item.get("playLines")).get(index);
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> extra(Map<String, Object> item) {
        return (Map<String, String>) item.get("extra");
    }

    @Test
    void listPageGivesOneItemPerCard() throws Exception {
        pages.put("/list/movie.html", "<html><head><title>电影 - Site</title><script>let maccms={\"path\":\"\"};</script>"
                + "</head><body><h1>最新电影</h1>"
                + "<div class=\"module-item\"><a href=\"/v/1.html\">One</a><div class=\"module-item-pic\">"
                + "<img data-original=\"/i/1.jpg\" src=\"/img/load.gif\"></div><span>更新：第10集</span></div>"
                + "<div class=\"module-item\"><a href=\"/v/2.html\">Two</a><div class=\"module-item-pic\">"
                + "<img srcset=\"/i/2.jpg 1x, /i/2-2x.jpg 2x\"></div></div>"
                + "<div class=\"module-item\"><a href=\"/v/1.html\">One</a><div class=\"module-item-pic\">"
                + "<img data-original=\"/i/1.jpg\"></div></div></body></html>");
        Map<String, Object> result = parse("/list/movie.html");
        assertEquals(true, result.get("ok"));
        assertEquals("list", result.get("resolvedMode"));
        List<Map<String, Object>> items = items(result);
        assertEquals(2, items.size());
        assertEquals(Arrays.asList("One", url("/i/1.jpg"), url("/v/1.html")),
                Arrays.asList(items.get(0).get("name"), items.get(0).get("imageUrl"), items.get(0).get("detailUrl")));
        assertEquals(Arrays.asList("Two", url("/i/2.jpg"), url("/v/2.html")),
                Arrays.asList(items.get(1).get("name"), items.get(1).get("imageUrl"), items.get(1).get("detailUrl")));
        assertNotNull(items.get(0).get("id"));
    }

    @Test
    void searchPageReadsLabelsInCards() throws Exception {
        pages.put("/s?wd=alpha", "<html><head><title>alpha</title></head><body>"
                + "<div class=\"module-search-item\"><img data-src=\"/i/a.jpg\"><h3><a href=\"/v/a.html\">Alpha</a></h3>"
                + "<p>更新：第12集 主演：李四 / 王五 导演：张三 类型：科幻</p></div>"
                + "<div class=\"module-search-item\"><img data-src=\"/i/b.jpg\"><h3><a href=\"/v/b.html\">Beta</a></h3>"
                + "<p>director: Ann genre: Drama</p></div></body></html>");
        Map<String, Object> result = parse("/s?wd=alpha");
        assertEquals("search", result.get("resolvedMode"));
        List<Map<String, Object>> items = items(result);
        assertEquals(Arrays.asList("Alpha", "张三", "李四 / 王五", "科幻"), Arrays.asList(items.get(0).get("name"),
                items.get(0).get("director"), items.get(0).get("actors"), items.get(0).get("type")));
        assertEquals(Arrays.asList("Beta", "Ann", "Drama"), Arrays.asList(items.get(1).get("name"),
                items.get(1).get("director"), items.get(1).get("type")));
    }

    @Test
    void detailPageReadsLabelsMetadataAndPlayLines() throws Exception {
        pages.put("/v/a.html", DETAIL_PAGE);
        Map<String, Object> result = parse("/v/a.html");
        assertEquals("detail", result.get("resolvedMode"));
        Map<String, Object> detail = detail(result);
        assertEquals(Arrays.asList("Alpha", url("/i/a-large.jpg"), "A film about stars.", "张三", "李四 / 王五",
                        "2020", "中国大陆", "Mandarin", "科幻"),
                Arrays.asList(detail.get("name"), detail.get("imageUrl"), detail.get("introduction"),
                        detail.get("director"), detail.get("actors"), detail.get("date"), detail.get("region"),
                        detail.get("language"), detail.get("type")));
        assertEquals("高清线路", line(detail, 0).get("name"));
        assertEquals(2, ((List<?>) line(detail, 0).get("episodes")).size());
        assertEquals("备用线路", line(detail, 1).get("name"));
        assertEquals(url("/play/a-1-1.html"), detail.get("playerDetailUrl"));
    }

    @Test
    void playerPagesGiveMediaUrls() throws Exception {
        String media = "https://cdn.test/v/5-1/index.m3u8";
        pages.put("/play/5-1.html", "<html><head><title>Alpha 第1集</title></head><body><script>var player_aaaa="
                + "{\"flag\":\"play\",\"encrypt\":2,\"link_next\":\"/play/5-2.html\",\"url\":\""
                + Base64.getEncoder().encodeToString(media.getBytes(StandardCharsets.UTF_8))
                + "\",\"from\":\"hls\"};</script><a href=\"/play/5-2.html\">下一集</a></body></html>");
        Map<String, Object> encrypted = parse("/play/5-1.html");
        assertEquals("player", encrypted.get("resolvedMode"));
        assertEquals(Collections.singletonList(media), detail(encrypted).get("mediaUrls"));
        assertEquals("线路1", line(detail(encrypted), 0).get("name"));

        pages.put("/play/7-1.html", "<html><head><title>Gamma</title></head><body><video controls>"
                + "<source src=\"//cdn.test/v/7-1.mp4\" type=\"video/mp4\"></video><div class=\"playlist\">"
                + "<a href=\"/play/7-1.html\">01</a><a href=\"/play/7-2.html\"><i class=\"icon\"></i></a></div></body></html>");
        Map<String, Object> video = parse("/play/7-1.html");
        assertEquals("player", video.get("resolvedMode"));
        assertEquals(Collections.singletonList("http://cdn.test/v/7-1.mp4"), detail(video).get("mediaUrls"));
        assertEquals("线路1", line(detail(video), 0).get("name"));
        assertEquals("[{title=01, url=" + url("/play/7-1.html") + "}, {title=第2集, url=" + url("/play/7-2.html") + "}]",
                String.valueOf(line(detail(video), 0).get("episodes")));

        pages.put("/play/8-1.html", "<html><head><title>Delta</title></head><body>"
                + "<iframe src=\"/dead/player.html\"></iframe><iframe src=\"/jx/player.html?id=8-1\"></iframe></body></html>");
        pages.put("/jx/player.html?id=8-1", "<html><body><script>document.write('<div data-video=\""
                + "https\\u003A\\/\\/cdn.test\\u002Fhls\\u002f8-1.m3u8?sign=abc\\u0026t=1&amp;k=2\"></div>');</script></body></html>");
        Map<String, Object> framed = parse("/play/8-1.html");
        assertEquals("player", framed.get("resolvedMode"));
        assertEquals(Collections.singletonList("https://cdn.test/hls/8-1.m3u8?sign=abc&t=1&k=2"), detail(framed).get("mediaUrls"));
        assertEquals(url("/jx/player.html?id=8-1"), extra(detail(framed)).get("resolvedFromFrame"));
        String warning = String.valueOf(((List<?>) framed.get("warnings")).get(0));
        assertTrue(warning.startsWith("播放框架解析失败：" + url("/dead/player.html") + "（HTTP 404"), warning);
        assertTrue(warning.endsWith("）"), warning);
    }

    @Test
    void callerCookieAndHeadersGoOnlyToThePageHost() throws Exception {
        pages.put("http://site.test/play/9-1.html", "<html><head><title>Eta</title></head><body>"
                + "<iframe src=\"/jx/empty.html\"></iframe><iframe src=\"http://player.test/jx.html\"></iframe></body></html>");
        pages.put("http://site.test/jx/empty.html", "<html><body></body></html>");
        pages.put("http://player.test/jx.html", "<html><body><video src=\"https://cdn.test/v/9-1.mp4\"></video></body></html>");
        ProxySelector original = HostCalls.routeAllTo(server);
        try {
            Map<String, Object> result = HostCalls.parse(map("url", "http://site.test/play/9-1.html",
                    "cookie", "sid=login", "headers", map("X-Token", "t1")));
            assertEquals(Collections.singletonList("https://cdn.test/v/9-1.mp4"), detail(result).get("mediaUrls"));
        } finally {
            ProxySelector.setDefault(original);
        }
        assertEquals(3, server.getRequestCount());
        for (int count = 0; count < 3; count++) {
            RecordedRequest sent = server.takeRequest();
            boolean pageHost = sent.getRequestLine().contains("//site.test/");
            assertEquals(pageHost ? "sid=login" : null, sent.getHeader("Cookie"), sent.getRequestLine());
            assertEquals(pageHost ? "t1" : null, sent.getHeader("X-Token"), sent.getRequestLine());
        }
    }

    @Test
    void customSelectorsOverrideDefaultsAndBadOnesOnlyWarn() throws Exception {
        pages.put("/cards.html", "<html><body>"
                + "<div class=\"card\"><img src=\"/c/1-small.jpg\" data-full=\"/c/1.jpg\" alt=\"Card One\"><span class=\"title\">x</span></div>"
                + "<div class=\"card\"><img src=\"/c/2-small.jpg\" data-full=\"/c/2.jpg\" alt=\"Card Two\"><span class=\"title\">y</span></div>"
                + "</body></html>");
        Map<String, Object> result = parse("/cards.html", "mode", "list", "selectors",
                map("item", "div.card", "title", "img@alt", "image", "img@data-full", "intro", "p["));
        List<Map<String, Object>> items = items(result);
        assertEquals(2, items.size());
        assertEquals(Arrays.asList("Card One", url("/c/1.jpg")), Arrays.asList(items.get(0).get("name"), items.get(0).get("imageUrl")));
        assertEquals("custom+fallback", ((Map<?, ?>) result.get("diagnostics")).get("selectorMode"));
        assertTrue(String.valueOf(result.get("warnings")).contains("自定义选择器无效 [p[]: "), String.valueOf(result.get("warnings")));

        pages.put("/v/a.html", DETAIL_PAGE);
        Map<String, Object> detail = parse("/v/a.html", "selectors", map("line", "div[", "episode", "a["));
        List<?> warnings = (List<?>) detail.get("warnings");
        assertTrue(String.valueOf(warnings.get(0)).startsWith("自定义选择器无效 [line]: "), String.valueOf(warnings));
        assertTrue(String.valueOf(warnings.get(1)).startsWith("剧集选择器无效："), String.valueOf(warnings));
        assertEquals("备用线路", line(detail(detail), 1).get("name"));
    }

    @Test
    void pagesWithoutContentWarnAndBadUrlsAreRefused() throws Exception {
        pages.put("/empty.html", "<html><body><p>Nothing here</p></body></html>");
        assertEquals(Collections.singletonList("未识别到影片列表。"), parse("/empty.html", "mode", "list").get("warnings"));
        String warning = String.valueOf(parse("/empty.html", "mode", "player").get("warnings"));
        assertTrue(warning.contains("未发现可直接播放的媒体地址"), warning);
        Exception refused = assertThrows(IllegalArgumentException.class, () -> HostCalls.parse(map("url", "")));
        assertEquals("Only http:// and https:// URLs are supported", refused.getMessage());
    }
}
