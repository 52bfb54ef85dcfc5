/*
 * Exercises the HTTP helpers of the parser core against a local mock server: text fetches with
 * charset decoding, browser-like headers and retries when blocked, error messages, byte fetches,
 * general requests, multipart uploads and the shared cookie jar. Most tests queue responses in
 * order, then take the recorded requests back to check what was sent. The retry test instead
 * answers through a dispatcher that branches on the Host header and the path, and reroutes named
 * hosts to the server with the proxy helper.
 */
package com.selsato.parser;

import static com.selsato.parser.HostCalls.map;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpCallsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh server, which
     * stop shuts down.
     */
    private final MockWebServer server = new MockWebServer();

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    /**
     * The extra arguments are key/value pairs for the request map. The URL is turned into a string
     * so both HttpUrl and String can be passed, and it is put last so it wins over any url among
     * the pairs.
     */
    private ParserCore.FetchResult fetchText(Object url, Object... more) {
        Map<String, Object> input = map(more);
        input.put("url", String.valueOf(url));
        return ParserCore.fetchText(ParserCore.fetchRequestFromMap(input));
    }

    @Test
    void fetchTextDecodesCharsetAndSendsBrowserHeaders() throws Exception {
        // The charset is not the last content-type parameter, so it has to be picked out among the
        // others; the body bytes are encoded in GBK, not UTF-8.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain; charset=GBK; format=flowed")
                .setBody(new Buffer().write("影视列表".getBytes("GBK"))));
        ParserCore.FetchResult result = fetchText(server.url("/list"), "referer", "http://ref.test/");
        assertTrue(result.ok, result.error);
        assertEquals("影视列表", result.text);
        RecordedRequest sent = server.takeRequest();
        assertEquals("http://ref.test/", sent.getHeader("Referer"));
        assertEquals("zh-CN,zh;q=0.9,en;q=0.8", sent.getHeader("Accept-Language"));
        assertEquals("document", sent.getHeader("Sec-Fetch-Dest"));
    }

    @Test
    void fetchTextRetriesBlockedPages() throws Exception {
        // A www host always succeeds and the bare site.test host is always refused. On the
        // server's own host, the root hands out a cookie and the film path is served only when
        // that cookie comes back.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String host = request.getHeader("Host");
                if (host.startsWith("www.site.test")) return new MockResponse().setBody("www film");
                if (host.startsWith("site.test")) return new MockResponse().setResponseCode(403);
                if (request.getPath().equals("/")) return new MockResponse().addHeader("Set-Cookie", "gate=open; Path=/");
                String cookie = request.getHeader("Cookie");
                return cookie != null && cookie.contains("gate=open")
                        ? new MockResponse().setBody("film") : new MockResponse().setResponseCode(403);
            }
        });
        // Expected sequence: the film path is refused, the root is visited to collect the cookie,
        // and the film path is retried with it, for exactly three requests.
        ParserCore.FetchResult result = fetchText(server.url("/film"));
        assertEquals("film", result.text, result.error);
        assertEquals("/film", server.takeRequest().getPath());
        assertEquals("/", server.takeRequest().getPath());
        assertEquals("/film", server.takeRequest().getPath());
        assertEquals(3, server.getRequestCount());

        // Still blocked after visiting the root: the address with the www prefix is tried.
        ProxySelector original = HostCalls.routeAllTo(server);
        try {
            ParserCore.FetchResult www = fetchText("http://site.test/film");
            assertEquals("www film", www.text, www.error);
            // finalUrl reports the address that finally answered, not the one that was asked for.
            assertEquals("http://www.site.test/film", www.finalUrl);
        } finally {
            ProxySelector.setDefault(original);
        }
    }

    @Test
    void fetchTextReportsHttpErrorsAndMissingUrl() {
        // The HTML body should be reduced to its text, with tags dropped and the run of spaces and
        // the newline collapsed to single spaces. The single request shows a 404 is not retried
        // the way the 403 above is.
        server.enqueue(new MockResponse().setResponseCode(404)
                .setBody("<html><body><h1>No   such</h1>\n<p>film</p></body></html>"));
        ParserCore.FetchResult result = fetchText(server.url("/gone"));
        assertFalse(result.ok);
        assertTrue(result.error.startsWith("HTTP 404 "), result.error);
        assertTrue(result.error.endsWith(" - No such film"), result.error);
        assertEquals(1, server.getRequestCount());
        // An empty URL comes back as an error result, not an exception.
        assertEquals("url is required", fetchText("").error);
    }

    @Test
    void fetchBytesReturnsBodyAndAsksForImages() throws Exception {
        // Arbitrary bytes, including a zero, must come back unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        server.enqueue(new MockResponse().setBody(new Buffer().write(png)));
        byte[] bytes = ParserCore.fetchBytes(ParserCore.fetchRequestFromMap(map("url", server.url("/img/poster.PNG").toString())));
        assertArrayEquals(png, bytes);
        RecordedRequest sent = server.takeRequest();
        // Unlike fetchText, the byte fetch asks for images and sends no Sec-Fetch-Dest header.
        assertTrue(sent.getHeader("Accept").startsWith("image/"), sent.getHeader("Accept"));
        assertEquals(null, sent.getHeader("Sec-Fetch-Dest"));
    }

    @Test
    void requestTextSendsBodyAndHeadersAndReportsErrors() throws Exception {
        // Queued in order: the first answers the POST, the second answers the plain request below.
        server.enqueue(new MockResponse().setBody("{\"saved\":1}"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        String url = server.url("/api").toString();
        // The lowercase method name is expected to be sent as POST, with the given body, content
        // type and extra header.
        ParserCore.FetchResult result = ParserCore.requestText(ParserCore.httpRequestFromMap(map("url", url,
                "method", "post", "body", "a=1", "contentType", "application/x-www-form-urlencoded",
                "headers", map("X-Token", "t1"))));
        assertTrue(result.ok, result.error);
        assertEquals("{\"saved\":1}", result.text);
        RecordedRequest sent = server.takeRequest();
        assertEquals("POST", sent.getMethod());
        assertEquals("a=1", sent.getBody().readUtf8());
        assertTrue(sent.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("t1", sent.getHeader("X-Token"));

        ParserCore.FetchResult failed = ParserCore.requestText(ParserCore.httpRequestFromMap(map("url", url)));
        assertFalse(failed.ok);
        // This error form, status then colon then raw body, differs from the one fetchText
        // produces.
        assertEquals("HTTP 500: boom", failed.error);
    }

    @Test
    void uploadFileSendsFieldsAndFilePart(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("cover.jpg");
        Files.write(file, "JPEGDATA".getBytes("UTF-8"));
        server.enqueue(new MockResponse().setBody("stored"));
        String url = server.url("/upload").toString();
        ParserCore.FetchResult result = ParserCore.uploadFile(ParserCore.uploadRequestFromMap(map("url", url,
                "fields", map("title", "One"), "fieldName", "poster", "filePath", file.toString(), "mimeType", "image/jpeg")));
        assertEquals("stored", result.text, result.error);
        String body = server.takeRequest().getBody().readUtf8();
        // The text field part carries a Content-Length of 3 for "One". The file part takes its
        // file name from the path and its type from mimeType.
        assertTrue(body.contains("name=\"title\"\r\nContent-Length: 3\r\n\r\nOne"), body);
        assertTrue(body.contains("name=\"poster\"; filename=\"cover.jpg\"\r\nContent-Type: image/jpeg"), body);
        assertTrue(body.contains("JPEGDATA"), body);

        // A missing file is reported in the result rather than thrown.
        ParserCore.FetchResult missing = ParserCore.uploadFile(ParserCore.uploadRequestFromMap(map("url", url,
                "filePath", dir.resolve("none.bin").toString())));
        assertFalse(missing.ok);
        assertTrue(missing.error.startsWith("Upload file not found: "), missing.error);
    }

    @Test
    void cookieJarIsSharedByAllCalls() throws Exception {
        // Three responses, one each for the requestText call and the two fetchText calls that
        // follow.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/"));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        HttpUrl url = server.url("/");
        // The cookie is saved straight into the jar before any request, so the first request shows
        // that saved cookies are sent.
        ParserCore.saveCookies(url, Collections.singletonList(Cookie.parse(url, "pref=zh; Path=/")));
        ParserCore.requestText(ParserCore.httpRequestFromMap(map("url", url.toString())));
        assertTrue(server.takeRequest().getHeader("Cookie").contains("pref=zh"));
        boolean stored = false;
        // Any stored cookie named sid sets the flag, showing the Set-Cookie from the first
        // response was kept.
        for (Cookie cookie : ParserCore.loadCookies(url)) stored |= cookie.name().equals("sid");
        assertTrue(stored);
        fetchText(url);
        assertTrue(server.takeRequest().getHeader("Cookie").contains("sid=abc"));

        // A cookie the caller gives is sent beside the stored ones and wins over a stored one of the same name.
        fetchText(url, "cookie", "sid=login");
        // The caller's cookie comes first, and the stored cookie of the same name is left out
        // while other stored cookies are still sent.
        String sent = server.takeRequest().getHeader("Cookie");
        assertTrue(sent.startsWith("sid=login; ") && sent.contains("pref=zh") && !sent.contains("sid=abc"), sent);
    }
}
