package com.selsato.parser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.ByteString;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class ParserCore {

    private ParserCore() {
    }

    private static final String DEFAULT_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";
    private static final String MOBILE_UA = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";
    private static final String BROWSER_ACCEPT = "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8";
    private static final int MAX_BODY_BYTES = 30 * 1024 * 1024;
    private static final CookieJar COOKIE_JAR = new MemoryCookieJar();

    public static final class FetchRequest {
        public String url;
        public Map<String, String> headers = new LinkedHashMap<String, String>();
        public String userAgent;
        public String cookie;
        public String referer;
        public int timeoutMillis = 20000;
    }

    public static final class FetchResult {
        public boolean ok = true;
        public String text = "";
        public String finalUrl = "";
        public String contentType = "";
        public String error = "";
    }


    public static final class UploadRequest {
        public String url;
        public Map<String, String> headers = new LinkedHashMap<String, String>();
        public Map<String, String> fields = new LinkedHashMap<String, String>();
        public String fieldName = "file";
        public String filePath = "";
        public String mimeType = "application/octet-stream";
        public int timeoutMillis = 60000;
    }

    private static final class RemoteResponse {
        final byte[] bytes;
        final String finalUrl;
        final String contentType;

        RemoteResponse(byte[] bytes, String finalUrl, String contentType) {
            this.bytes = bytes;
            this.finalUrl = finalUrl;
            this.contentType = contentType == null ? "" : contentType;
        }

        String text() {
            Charset charset = StandardCharsets.UTF_8;
            try {
                String lower = contentType.toLowerCase(Locale.ROOT);
                int index = lower.indexOf("charset=");
                if (index >= 0) {
                    String name = contentType.substring(index + 8).split(";", 2)[0]
                            .replace("\"", "").trim();
                    if (!name.isEmpty()) charset = Charset.forName(name);
                }
            } catch (Exception ignored) {
            }
            return new String(bytes, charset);
        }
    }

    public static ParseResponse parse(ParseRequest request) throws Exception {
        return new ParserEngine(request).execute();
    }

    public static List<Cookie> loadCookies(HttpUrl url) {
        return COOKIE_JAR.loadForRequest(url);
    }

    public static void saveCookies(HttpUrl url, List<Cookie> cookies) {
        COOKIE_JAR.saveFromResponse(url, cookies == null ? Collections.<Cookie>emptyList() : cookies);
    }

    public static FetchResult fetchText(FetchRequest request) {
        FetchResult result = new FetchResult();
        try {
            RemoteResponse response = executeGet(
                    request.url,
                    request.headers,
                    request.userAgent,
                    request.cookie,
                    request.referer,
                    request.timeoutMillis
            );
            result.text = response.text();
            result.finalUrl = response.finalUrl;
            result.contentType = response.contentType;
        } catch (Exception ex) {
            result.ok = false;
            result.error = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
        }
        return result;
    }

    public static byte[] fetchBytes(FetchRequest request) throws IOException {
        return executeGet(
                request.url,
                request.headers,
                request.userAgent,
                request.cookie,
                request.referer,
                request.timeoutMillis
        ).bytes;
    }

    public static final class HttpRequest {
        public String url;
        public String method = "GET";
        public Map<String, String> headers = new LinkedHashMap<String, String>();
        public String body = "";
        public String contentType = "application/json; charset=utf-8";
        public int timeoutMillis = 20000;
    }

    public static FetchResult requestText(HttpRequest request) {
        FetchResult result = new FetchResult();
        try {
            if (request == null || blank(request.url)) {
                throw new IllegalArgumentException("url is required");
            }
            int timeout = request.timeoutMillis <= 0 ? 20000 : request.timeoutMillis;
            timeout = Math.max(1000, Math.min(timeout, 120000));
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .callTimeout(timeout + 5000L, TimeUnit.MILLISECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .cookieJar(COOKIE_JAR)
                    .addNetworkInterceptor(ParserCore::keepCallerCookie)
                    .build();
            String method = blank(request.method) ? "GET" : request.method.trim().toUpperCase(Locale.ROOT);
            Request.Builder builder = new Request.Builder()
                    .url(request.url.trim())
                    .header("User-Agent", DEFAULT_UA)
                    .header("Accept", "application/json, text/plain, */*");
            if (request.headers != null) {
                for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                    if (!blank(entry.getKey()) && entry.getValue() != null) builder.header(entry.getKey(), entry.getValue());
                }
            }
            if ("GET".equals(method)) {
                builder.get();
            } else if ("HEAD".equals(method)) {
                builder.head();
            } else {
                MediaType type = MediaType.parse(blank(request.contentType) ? "application/json; charset=utf-8" : request.contentType);
                builder.method(method, RequestBody.create(type, request.body == null ? "" : request.body));
            }
            try (Response response = client.newCall(builder.build()).execute()) {
                ResponseBody body = response.body();
                result.text = body == null ? "" : body.string();
                result.finalUrl = response.request().url().toString();
                result.contentType = response.header("Content-Type", "");
                if (!response.isSuccessful()) {
                    result.ok = false;
                    result.error = "HTTP " + response.code() + (result.text.isEmpty() ? "" : ": " + result.text);
                }
            }
            return result;
        } catch (Exception ex) {
            result.ok = false;
            result.error = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            return result;
        }
    }

    public static FetchResult uploadFile(UploadRequest request) {
        FetchResult result = new FetchResult();
        try {
            if (request == null || blank(request.url)) {
                throw new IllegalArgumentException("url is required");
            }
            File file = new File(request.filePath == null ? "" : request.filePath);
            if (!file.isFile()) {
                throw new IllegalArgumentException("Upload file not found: " + file);
            }
            int timeout = request.timeoutMillis <= 0 ? 60000 : request.timeoutMillis;
            timeout = Math.max(5000, Math.min(timeout, 300000));
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .callTimeout(timeout + 10000L, TimeUnit.MILLISECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .cookieJar(COOKIE_JAR)
                    .addNetworkInterceptor(ParserCore::keepCallerCookie)
                    .build();
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (request.fields != null) {
                for (Map.Entry<String, String> entry : request.fields.entrySet()) {
                    multipart.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            MediaType type = MediaType.parse(blank(request.mimeType) ? "application/octet-stream" : request.mimeType);
            multipart.addFormDataPart(
                    blank(request.fieldName) ? "file" : request.fieldName,
                    file.getName(),
                    RequestBody.create(type, file)
            );
            Request.Builder builder = new Request.Builder()
                    .url(request.url.trim())
                    .post(multipart.build())
                    .header("User-Agent", DEFAULT_UA)
                    .header("Accept", "application/json, text/plain, */*");
            if (request.headers != null) {
                for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                    if (!blank(entry.getKey()) && entry.getValue() != null) builder.header(entry.getKey(), entry.getValue());
                }
            }
            try (Response response = client.newCall(builder.build()).execute()) {
                ResponseBody body = response.body();
                result.text = body == null ? "" : body.string();
                result.finalUrl = response.request().url().toString();
                result.contentType = response.header("Content-Type", "");
                if (!response.isSuccessful()) {
                    result.ok = false;
                    result.error = "HTTP " + response.code() + ": " + result.text;
                }
            }
            return result;
        } catch (Exception ex) {
            result.ok = false;
            result.error = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            return result;
        }
    }

    private static RemoteResponse executeGet(
            String rawUrl,
            Map<String, String> headers,
            String userAgent,
            String cookie,
            String referer,
            int timeoutMillis
    ) throws IOException {
        if (blank(rawUrl)) throw new IllegalArgumentException("url is required");
        URI uri;
        try {
            uri = URI.create(rawUrl.trim());
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid URL: " + rawUrl, ex);
        }
        if (uri.getScheme() == null
                || (!uri.getScheme().equalsIgnoreCase("http") && !uri.getScheme().equalsIgnoreCase("https"))) {
            throw new IllegalArgumentException("Only http:// and https:// URLs are supported");
        }

        int timeout = timeoutMillis <= 0 ? 20000 : timeoutMillis;
        timeout = Math.max(1000, Math.min(timeout, 120000));
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .callTimeout(timeout + 5000L, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cookieJar(COOKIE_JAR)
                .addNetworkInterceptor(ParserCore::keepCallerCookie)
                .build();

        String targetUrl = rawUrl.trim();
        String origin = originOf(targetUrl);
        String headerReferer = headerValue(headers, "Referer");
        String finalReferer = !blank(referer)
                ? referer.trim()
                : !blank(headerReferer) ? headerReferer.trim() : origin;

        List<String> userAgents = new ArrayList<String>();
        if (!blank(userAgent)) {
            userAgents.add(userAgent.trim());
        } else {
            userAgents.add(DEFAULT_UA);
            userAgents.add(MOBILE_UA);
        }

        RawHttpResponse last = null;
        boolean warmedOrigin = false;
        for (String ua : userAgents) {
            RawHttpResponse response = requestOnce(
                    client,
                    targetUrl,
                    headers,
                    ua,
                    cookie,
                    finalReferer
            );
            if (response.success()) return response.asRemoteResponse();
            last = response;

            // 403 / 429 / 503 时先访问站点根路径获取 Cookie，再以同一个会话重试一次（整个循环只做一次）。
            if (isRetryableStatus(response.code) && !warmedOrigin && !blank(origin) && !sameNormalizedUrl(origin, targetUrl)) {
                warmedOrigin = true;
                try {
                    requestOnce(client, origin, Collections.<String, String>emptyMap(), ua, cookie, origin);
                } catch (Exception ignored) {
                }
                response = requestOnce(client, targetUrl, headers, ua, cookie, finalReferer);
                if (response.success()) return response.asRemoteResponse();
                last = response;
            }

            if (!isRetryableStatus(response.code)) break;
        }

        // 仍被拦截时，改用 Referer 的主机或切换 www 前缀后的地址重试。
        if (last != null && isRetryableStatus(last.code)) {
            LinkedHashSet<String> candidates = new LinkedHashSet<String>();
            String refererHostAlternative = rebaseToRefererHost(targetUrl, finalReferer);
            if (!blank(refererHostAlternative) && !sameNormalizedUrl(refererHostAlternative, targetUrl)) {
                candidates.add(refererHostAlternative);
            }
            String alternative = toggleWww(targetUrl);
            if (!blank(alternative) && !sameNormalizedUrl(alternative, targetUrl)) candidates.add(alternative);

            for (String alternativeUrl : candidates) {
                String alternativeOrigin = originOf(alternativeUrl);
                boolean warmed = false;
                for (String ua : userAgents) {
                    RawHttpResponse response = requestOnce(client, alternativeUrl, headers, ua, cookie, finalReferer);
                    if (response.success()) return response.asRemoteResponse();
                    last = response;
                    if (isRetryableStatus(response.code) && !warmed && !blank(alternativeOrigin)
                            && !sameNormalizedUrl(alternativeOrigin, alternativeUrl)) {
                        warmed = true;
                        try {
                            requestOnce(client, alternativeOrigin, Collections.<String, String>emptyMap(), ua, cookie, alternativeOrigin);
                        } catch (Exception ignored) {
                        }
                        response = requestOnce(client, alternativeUrl, headers, ua, cookie, finalReferer);
                        if (response.success()) return response.asRemoteResponse();
                        last = response;
                    }
                    if (!isRetryableStatus(response.code)) break;
                }
            }
        }

        if (last == null) throw new IOException("Network request failed: " + targetUrl);
        throw last.asException(targetUrl);
    }

    private static RawHttpResponse requestOnce(
            OkHttpClient client,
            String url,
            Map<String, String> headers,
            String userAgent,
            String cookie,
            String referer
    ) throws IOException {
        // 资源 URL 使用媒体 Accept；页面与 API 使用浏览器导航 Accept。
        boolean asset = looksLikeAsset(url);
        Request.Builder request = new Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", blank(userAgent) ? DEFAULT_UA : userAgent)
                .header("Accept", asset
                        ? "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8"
                        : BROWSER_ACCEPT)
                .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache");
        if (!asset) {
            request.header("Upgrade-Insecure-Requests", "1")
                    .header("Sec-Fetch-Dest", "document")
                    .header("Sec-Fetch-Mode", "navigate")
                    .header("Sec-Fetch-User", "?1");
        }
        if (!blank(cookie)) request.header("Cookie", cookie.trim());
        if (!blank(referer)) request.header("Referer", referer.trim());
        if (headers != null) {
            headers.forEach((name, value) -> {
                if (!blank(name) && value != null && !value.trim().isEmpty()) {
                    request.header(name.trim(), value.trim());
                }
            });
        }

        try (Response response = client.newCall(request.build()).execute()) {
            ResponseBody body = response.body();
            if (body != null && body.source().request(MAX_BODY_BYTES + 1L)) {
                throw new IOException("Response body exceeds 30 MB");
            }
            byte[] bytes = body == null ? new byte[0] : body.bytes();
            return new RawHttpResponse(
                    response.code(),
                    response.message(),
                    bytes,
                    response.request().url().toString(),
                    response.header("Content-Type", "")
            );
        }
    }

    private static boolean looksLikeAsset(String url) {
        try {
            String path = URI.create(url).getPath();
            if (path == null) return false;
            return path.toLowerCase(Locale.ROOT).matches(
                    ".*\\.(?:jpe?g|png|gif|webp|avif|bmp|svg|ico|m3u8|ts|m4s|mp4|flv|webm|mkv|mov|mpd|key)$"
            );
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isRetryableStatus(int code) {
        return code == 403 || code == 429 || code == 503;
    }

    private static String headerValue(Map<String, String> headers, String expectedName) {
        if (headers == null || expectedName == null) return "";
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null && expectedName.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue() == null ? "" : entry.getValue();
            }
        }
        return "";
    }

    private static String rebaseToRefererHost(String targetUrl, String referer) {
        try {
            URI target = URI.create(targetUrl);
            URI ref = URI.create(referer);
            if (target.getHost() == null || ref.getHost() == null
                    || target.getHost().equalsIgnoreCase(ref.getHost())) return "";
            return composeUrl(ref.getScheme(), ref.getRawAuthority(), target);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String toggleWww(String rawUrl) {
        try {
            URI uri = URI.create(rawUrl);
            String host = uri.getHost();
            if (host == null || host.isEmpty()) return "";
            String alternativeHost = host.toLowerCase(Locale.ROOT).startsWith("www.")
                    ? host.substring(4)
                    : "www." + host;
            int port = uri.getPort();
            String authority = alternativeHost + (port > 0 ? ":" + port : "");
            return composeUrl(uri.getScheme(), authority, uri);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String composeUrl(String scheme, String authority, URI source) {
        StringBuilder out = new StringBuilder();
        out.append(scheme).append("://").append(authority);
        String path = source.getRawPath();
        out.append(blank(path) ? "/" : path);
        if (!blank(source.getRawQuery())) out.append('?').append(source.getRawQuery());
        if (!blank(source.getRawFragment())) out.append('#').append(source.getRawFragment());
        return out.toString();
    }

    private static String originOf(String url) {
        try {
            URI uri = URI.create(url);
            int port = uri.getPort();
            String host = uri.getHost();
            if (host == null) return "";
            if (port > 0 && port != 80 && port != 443) host = host + ":" + port;
            return uri.getScheme() + "://" + host + "/";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static boolean sameNormalizedUrl(String left, String right) {
        String a = left == null ? "" : left.replaceAll("/+$", "");
        String b = right == null ? "" : right.replaceAll("/+$", "");
        return a.equalsIgnoreCase(b);
    }

    private static String errorSnippet(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        int max = Math.min(bytes.length, 240);
        return new String(bytes, 0, max, StandardCharsets.UTF_8)
                .replaceAll("<[^>]*>", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static final class RawHttpResponse {
        final int code;
        final String message;
        final byte[] bytes;
        final String finalUrl;
        final String contentType;

        RawHttpResponse(int code, String message, byte[] bytes, String finalUrl, String contentType) {
            this.code = code;
            this.message = message == null ? "" : message;
            this.bytes = bytes == null ? new byte[0] : bytes;
            this.finalUrl = finalUrl == null ? "" : finalUrl;
            this.contentType = contentType == null ? "" : contentType;
        }

        boolean success() {
            return code >= 200 && code < 300;
        }

        RemoteResponse asRemoteResponse() {
            return new RemoteResponse(bytes, finalUrl, contentType);
        }

        IOException asException(String originalUrl) {
            String snippet = errorSnippet(bytes);
            String suffix = snippet.isEmpty() ? "" : " - " + snippet;
            return new IOException("HTTP " + code
                    + (message.isEmpty() ? "" : " " + message)
                    + " | " + originalUrl + suffix);
        }
    }

    /** 进程内会话 Cookie 存储。 */
    private static final class MemoryCookieJar implements CookieJar {
        private final List<Cookie> cookies = new ArrayList<Cookie>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
            long now = System.currentTimeMillis();
            cookies.removeIf(cookie -> cookie.expiresAt() <= now);
            for (Cookie candidate : newCookies) {
                cookies.removeIf(existing -> existing.name().equals(candidate.name())
                        && existing.domain().equals(candidate.domain())
                        && existing.path().equals(candidate.path()));
                if (candidate.expiresAt() > now) cookies.add(candidate);
            }
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            long now = System.currentTimeMillis();
            cookies.removeIf(cookie -> cookie.expiresAt() <= now);
            List<Cookie> matched = new ArrayList<Cookie>();
            for (Cookie cookie : cookies) {
                if (cookie.matches(url)) matched.add(cookie);
            }
            return matched;
        }
    }

    /** OkHttp 发送前会用 Cookie 存储中的值替换请求的 Cookie 头；这里把调用方给的 Cookie 合并回去，同名时以调用方为准。 */
    private static Response keepCallerCookie(Interceptor.Chain chain) throws IOException {
        Request sent = chain.request();
        String given = chain.call().request().header("Cookie");
        String stored = sent.header("Cookie");
        if (blank(given) || blank(stored)) return chain.proceed(sent);
        StringBuilder merged = new StringBuilder(given.trim());
        Set<String> names = new HashSet<String>();
        for (String pair : given.split(";")) names.add(pair.split("=", 2)[0].trim());
        for (String pair : stored.split(";")) {
            if (!blank(pair) && names.add(pair.split("=", 2)[0].trim())) merged.append("; ").append(pair.trim());
        }
        return chain.proceed(sent.newBuilder().header("Cookie", merged.toString()).build());
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static final class ParseRequest {
        String url;
        String mode = "auto";
        Map<String, String> selectors = new LinkedHashMap<String, String>();
        Map<String, String> headers = new LinkedHashMap<String, String>();
        String userAgent;
        String cookie;
        String referer;
        int timeoutMillis = 15000;
        int maxItems = 100;
        boolean followPlayerFrame = true;
    }

    public static final class ParseResponse {
        boolean ok = true;
        String requestedMode;
        String resolvedMode;
        String url;
        String pageTitle;
        List<MediaItem> items = new ArrayList<MediaItem>();
        MediaItem detail;
        List<String> warnings = new ArrayList<String>();
        Map<String, String> diagnostics = new LinkedHashMap<String, String>();
    }

    public static final class MediaItem {
        String id = UUID.randomUUID().toString();
        String sourceUrl = "";
        String imageUrl = "";
        String name = "";
        String introduction = "";
        String director = "";
        String actors = "";
        String detailUrl = "";
        String date = "";
        String region = "";
        String language = "";
        String type = "";
        String playerDetailUrl = "";
        List<PlayLine> playLines = new ArrayList<PlayLine>();
        List<String> mediaUrls = new ArrayList<String>();
        Map<String, String> extra = new LinkedHashMap<String, String>();
    }

    public static final class PlayLine {
        String name = "";
        List<Episode> episodes = new ArrayList<Episode>();
    }

    public static final class Episode {
        String title = "";
        String url = "";
    }


    public static HttpRequest httpRequestFromMap(Map<?, ?> map) {
        HttpRequest request = new HttpRequest();
        if (map == null) return request;
        request.url = stringValue(map.get("url"));
        String method = stringValue(map.get("method"));
        if (!blank(method)) request.method = method;
        request.headers = stringMap(map.get("headers"));
        request.body = stringValue(map.get("body"));
        String contentType = stringValue(map.get("contentType"));
        if (!blank(contentType)) request.contentType = contentType;
        request.timeoutMillis = intValue(map.get("timeoutMillis"), request.timeoutMillis);
        return request;
    }

    public static UploadRequest uploadRequestFromMap(Map<?, ?> map) {
        UploadRequest request = new UploadRequest();
        if (map == null) return request;
        request.url = stringValue(map.get("url"));
        request.headers = stringMap(map.get("headers"));
        request.fields = stringMap(map.get("fields"));
        request.fieldName = stringValue(map.get("fieldName"));
        request.filePath = stringValue(map.get("filePath"));
        request.mimeType = stringValue(map.get("mimeType"));
        request.timeoutMillis = intValue(map.get("timeoutMillis"), request.timeoutMillis);
        return request;
    }

    public static FetchRequest fetchRequestFromMap(Map<?, ?> map) {
        FetchRequest request = new FetchRequest();
        if (map == null) return request;
        request.url = stringValue(map.get("url"));
        request.headers = stringMap(map.get("headers"));
        request.userAgent = stringValue(map.get("userAgent"));
        request.cookie = stringValue(map.get("cookie"));
        request.referer = stringValue(map.get("referer"));
        request.timeoutMillis = intValue(map.get("timeoutMillis"), request.timeoutMillis);
        return request;
    }

    public static ParseRequest parseRequestFromMap(Map<?, ?> map) {
        ParseRequest request = new ParseRequest();
        if (map == null) return request;
        request.url = stringValue(map.get("url"));
        String mode = stringValue(map.get("mode"));
        if (!blank(mode)) request.mode = mode;
        request.selectors = stringMap(map.get("selectors"));
        request.headers = stringMap(map.get("headers"));
        request.userAgent = stringValue(map.get("userAgent"));
        request.cookie = stringValue(map.get("cookie"));
        request.referer = stringValue(map.get("referer"));
        request.timeoutMillis = intValue(map.get("timeoutMillis"), request.timeoutMillis);
        request.maxItems = intValue(map.get("maxItems"), request.maxItems);
        request.followPlayerFrame = boolValue(map.get("followPlayerFrame"), request.followPlayerFrame);
        return request;
    }

    public static Map<String, Object> parseResponseToMap(ParseResponse response) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("ok", response != null && response.ok);
        if (response == null) {
            map.put("items", new ArrayList<Object>());
            map.put("detail", null);
            map.put("warnings", new ArrayList<Object>());
            return map;
        }
        map.put("requestedMode", response.requestedMode);
        map.put("resolvedMode", response.resolvedMode);
        map.put("url", response.url);
        map.put("pageTitle", response.pageTitle);
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        if (response.items != null) {
            for (MediaItem item : response.items) items.add(mediaItemToMap(item));
        }
        map.put("items", items);
        map.put("detail", response.detail == null ? null : mediaItemToMap(response.detail));
        map.put("warnings", response.warnings == null ? new ArrayList<Object>() : new ArrayList<Object>(response.warnings));
        map.put("diagnostics", response.diagnostics == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(response.diagnostics));
        return map;
    }

    private static Map<String, Object> mediaItemToMap(MediaItem item) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (item == null) return map;
        map.put("id", item.id);
        map.put("sourceUrl", item.sourceUrl);
        map.put("imageUrl", item.imageUrl);
        map.put("name", item.name);
        map.put("introduction", item.introduction);
        map.put("director", item.director);
        map.put("actors", item.actors);
        map.put("detailUrl", item.detailUrl);
        map.put("date", item.date);
        map.put("region", item.region);
        map.put("language", item.language);
        map.put("type", item.type);
        map.put("playerDetailUrl", item.playerDetailUrl);
        List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
        if (item.playLines != null) {
            for (PlayLine line : item.playLines) {
                Map<String, Object> lineMap = new LinkedHashMap<String, Object>();
                lineMap.put("name", line == null ? "" : line.name);
                List<Map<String, String>> episodes = new ArrayList<Map<String, String>>();
                if (line != null && line.episodes != null) {
                    for (Episode episode : line.episodes) {
                        Map<String, String> episodeMap = new LinkedHashMap<String, String>();
                        episodeMap.put("title", episode == null ? "" : episode.title);
                        episodeMap.put("url", episode == null ? "" : episode.url);
                        episodes.add(episodeMap);
                    }
                }
                lineMap.put("episodes", episodes);
                lines.add(lineMap);
            }
        }
        map.put("playLines", lines);
        map.put("mediaUrls", item.mediaUrls == null ? new ArrayList<Object>() : new ArrayList<Object>(item.mediaUrls));
        map.put("extra", item.extra == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(item.extra));
        return map;
    }

    private static Map<String, String> stringMap(Object value) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (!(value instanceof Map<?, ?>)) return result;
        Map<?, ?> source = (Map<?, ?>) value;
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                result.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return result;
    }

    private static String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static int intValue(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(stringValue(value));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static boolean boolValue(Object value, boolean fallback) {
        if (value instanceof Boolean) return (Boolean) value;
        String text = stringValue(value).trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) return true;
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) return false;
        return fallback;
    }

    public static final class ParserEngine {
        // ========= 常见影视站点的默认选择器 =========
        private static final List<String> LIST_CONTAINERS = Arrays.asList(
                ".module-item", ".module-card-item", ".module-search-item", ".module-poster-item",
                ".module-items .module-item", ".module-poster-items .module-poster-item",
                "[class*=module-item]:has(a[href])", "[class*=poster-item]:has(a[href])",
                ".stui-vodlist__box", ".stui-vodlist li", ".stui-vodlist__media li",
                ".myui-vodlist__box", ".myui-vodlist li", ".vodlist li", ".video-list li", ".search-list li", ".public-list-box", ".list-a li",
                ".fed-list-info", "article:has(img)", "li:has(a img)"
        );
        private static final List<String> IMAGE_SELECTORS = Arrays.asList(
                "img[data-original]", "img[data-src]", "img[data-lazy]", "img[data-url]", "img[data-echo]",
                "img[data-bg]", "img[data-background]", "img[src]", "img[srcset]",
                "[data-original]", "[data-src]", "[data-bg]", "[data-background]", "[style*=background-image]", "[style*=background]"
        );
        private static final List<String> TITLE_SELECTORS = Arrays.asList(
                ".module-poster-item-title", ".module-card-item-title", ".module-search-item-title",
                ".stui-vodlist__title", ".myui-vodlist__title", ".video-title", ".title", "h2", "h3", "h4",
                "a[title]", "a"
        );
        private static final List<String> INTRO_SELECTORS = Arrays.asList(
                ".module-info-introduction-content", ".module-search-item-content", ".module-info-item-content",
                ".stui-content__desc", ".vod_content", ".content_desc", ".desc", ".introduction",
                "meta[name=description]", "meta[property=og:description]"
        );
        private static final List<String> DETAIL_IMAGE_SELECTORS = Arrays.asList(
                "meta[property=og:image]", ".module-item-pic img", ".module-info-poster img", ".module-info-poster img[alt]",
                ".detail-pic img[alt]", ".stui-content__thumb img", ".myui-content__thumb img", ".poster img", ".detail-pic img",
                "img[itemprop=image]"
        );
        private static final List<String> DETAIL_TITLE_SELECTORS = Arrays.asList(
                "meta[property=og:title]", ".detail-title", ".vod-title", ".video-title", ".module-info-heading h1",
                ".stui-content__detail h1", ".myui-content__detail h1", "h1", "[itemprop=name]", "title"
        );
        private static final List<String> PLAY_CONTAINERS = Arrays.asList(
                ".module-play-list", ".stui-content__playlist", ".myui-content__list", ".anthology-list-play",
                ".playlist", ".play-list", ".content_playlist", ".vod-play-list", ".module-list",
                "[class*=playlist]", "[class*=play-list]", "[class*=anthology]", "[class*=resource-list]", "[class*=episode-list]"
        );
        private static final Pattern MEDIA_PATTERN = Pattern.compile(
                "(?i)(?:https?:)?//[^\\s\"'<>()\\\\]+\\.(?:m3u8|mp4|flv|webm|mkv|mov|mpd)(?![A-Za-z0-9])(?:[?#][^\\s\"'<>()\\\\]*)?"
        );
        private static final Pattern QUOTED_VALUE_PATTERN = Pattern.compile(
                "[\"']([^\"'\\r\\n]{4,})[\"']"
        );
        private static final Pattern KEYED_MEDIA_PATTERN = Pattern.compile(
                "(?is)(?:[\"']?(?:url|play_url|playUrl|video_url|videoUrl|source|src|file|m3u8|hls|dash)[\"']?)\\s*[:=]\\s*[\"']([^\"']{4,4000})[\"']"
        );
        private static final Pattern LABEL_PATTERN = Pattern.compile(
                "(?i)^(导演|Director|主演|演员|Actors?|Starring|日期|上映|年份|Year|地区|国家|Region|Country|语言|Language|类型|Genre|Type)\\s*[:：]\\s*(.+)$"
        );
        private final ParseRequest request;
        private final Map<String, String> selectors;
        private final ParseResponse response = new ParseResponse();
        private Document doc;


        public ParserEngine(ParseRequest request) {
            this.request = request;
            this.selectors = request.selectors == null ? new LinkedHashMap<String, String>() : request.selectors;
        }

        public ParseResponse execute() throws Exception {
            response.requestedMode = normalizeMode(request.mode);
            response.url = request.url;
            String entryUrl = normalizeCycaniEntryUrl(request.url);
            if (!sameNormalizedUrl(entryUrl, request.url)) {
                response.diagnostics.put("normalizedEntryUrl", entryUrl);
            }
            doc = loadDocument(entryUrl);
            response.url = blank(doc.location()) ? entryUrl : doc.location();
            response.pageTitle = doc.title();

            String mode = response.requestedMode;
            if ("auto".equals(mode)) mode = detectMode();
            response.resolvedMode = mode;
            switch (mode) {
                case "list":
                case "search":
                    response.items = parseList();
                    break;
                case "detail":
                    response.detail = parseDetail(false);
                    break;
                case "player":
                    response.detail = parseDetail(true);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported mode: " + mode);
            }
            response.diagnostics.put("documentLocation", doc.location());
            response.diagnostics.put("charset", doc.charset() == null ? "" : doc.charset().name());
            response.diagnostics.put("selectorMode", hasCustomSelector() ? "custom+fallback" : "automatic");
            return response;
        }

        private Document loadDocument(String url) throws Exception {
            URI uri = URI.create(url.trim());
            if (uri.getScheme() == null
                    || (!uri.getScheme().equalsIgnoreCase("http") && !uri.getScheme().equalsIgnoreCase("https"))) {
                throw new IllegalArgumentException("Only http:// and https:// URLs are supported");
            }
            RemoteResponse remote = executeGet(
                    url.trim(),
                    request.headers,
                    request.userAgent,
                    request.cookie,
                    request.referer,
                    request.timeoutMillis
            );
            Document document = Jsoup.parse(
                    new ByteArrayInputStream(remote.bytes),
                    null,
                    remote.finalUrl
            );
            if (isCycaniUrl(url) && blank(request.userAgent) && cycaniDocumentScore(document) < 4) {
                // 页面得分过低时改用移动端 UA 重试一次；失败时保留原文档。
                try {
                    RemoteResponse mobile = executeGet(
                            url.trim(),
                            request.headers,
                            MOBILE_UA,
                            request.cookie,
                            request.referer,
                            request.timeoutMillis
                    );
                    Document mobileDoc = Jsoup.parse(
                            new ByteArrayInputStream(mobile.bytes),
                            null,
                            mobile.finalUrl
                    );
                    if (cycaniDocumentScore(mobileDoc) > cycaniDocumentScore(document)) {
                        response.diagnostics.put("cycaniUserAgentFallback", "mobile");
                        return mobileDoc;
                    }
                } catch (Exception ignored) {
                }
            }
            return document;
        }

        private String detectMode() {
            String target = firstNonBlank(response.url, request.url).toLowerCase(Locale.ROOT);
            if (isCycaniSite()) {
                if (target.contains("/watch/")) return "player";
                if (target.contains("/bangumi/")) return "detail";
                if (target.contains("/show/") || target.contains("/type/")) return "list";
                if (target.contains("/search/") || target.contains("/search.html")
                        || target.contains("/vodsearch/")) return "search";
            }
            boolean looksSearch = target.contains("search") || target.contains("vodsearch")
                    || target.contains("keyword=") || target.contains("wd=")
                    || target.contains("query=");
            boolean looksPlay = target.contains("/play/") || target.contains("vodplay")
                    || target.contains("player") || target.contains("/watch/") || target.contains("episode");
            boolean hasPlayer = containsMedia(doc) || !doc.select("video[src], video source[src], source[src], embed[src]").isEmpty()
                    || (looksPlay && !doc.select("iframe[src], frame[src]").isEmpty());
            if (hasPlayer) return "player";
            int candidateCount = listCandidateCount();
            if (looksSearch && candidateCount > 0) return "search";
            boolean hasPlayList = hasAnySelector(doc, PLAY_CONTAINERS);
            boolean hasDetailElements = !doc.select(".module-info-main, .module-info, .stui-content__detail, .myui-content__detail, .vod-detail, .detail-info, [itemtype*=Movie], meta[property=og:type][content*=video]").isEmpty();
            boolean hasMeta = !findLabel("director", "导演", "Director").isEmpty()
                    || !findLabel("actors", "主演", "演员", "Actor", "Actors", "Starring").isEmpty();
            boolean hasPoster = !doc.select("h1, [itemprop=name]").isEmpty() && hasAnySelector(doc, DETAIL_IMAGE_SELECTORS);
            if (hasPlayList || hasDetailElements || (hasMeta && hasPoster)) return "detail";
            if (candidateCount >= 2) return "list";
            if (hasPoster) return "detail";
            return looksSearch ? "search" : "list";
        }

        private int listCandidateCount() {
            if (isCycaniSite()) {
                LinkedHashSet<String> links = new LinkedHashSet<String>();
                for (Element link : doc.select("a[href*=\"/bangumi/\"]")) {
                    String href = absoluteAttr(link, "href");
                    if (!blank(href)) links.add(href);
                }
                if (!links.isEmpty()) return links.size();
            }
            String custom = selectors.get("item");
            if (!blank(custom)) {
                try {
                    return doc.select(baseSelector(custom)).size();
                } catch (Exception ignored) {
                }
            }
            int best = 0;
            for (String selector : LIST_CONTAINERS) {
                best = Math.max(best, doc.select(selector).size());
            }
            return Math.max(best, doc.select("a:has(img)").size());
        }

        private List<MediaItem> parseList() {
            int max = request.maxItems <= 0 ? 100 : Math.min(request.maxItems, 500);
            if (isCycaniSite()) {
                List<MediaItem> cycaniItems = parseCycaniListDocument(doc, max);
                if (cycaniItems.isEmpty()) {
                    // 当前页没有识别到影片卡片时，依次尝试分类列表页。
                    for (String fallbackUrl : cycaniFallbackListUrls()) {
                        try {
                            Document fallbackDoc = fetchNested(fallbackUrl);
                            cycaniItems = parseCycaniListDocument(fallbackDoc, max);
                            if (!cycaniItems.isEmpty()) {
                                response.diagnostics.put("cycaniListFallback", fallbackDoc.location());
                                break;
                            }
                        } catch (Exception ex) {
                            response.warnings.add("加载分类列表页失败："
                                    + fallbackUrl + "（" + ex.getMessage() + "）");
                        }
                    }
                }
                if (cycaniItems.isEmpty()) {
                    response.warnings.add("次元城页面中没有识别到 /bangumi/ 影片卡片；已阻止把站点 Logo 当成影片。");
                }
                return cycaniItems;
            }

            Elements elements = selectCustom(doc, "item");
            if (elements.isEmpty()) {
                for (String selector : LIST_CONTAINERS) {
                    Elements candidate = doc.select(selector);
                    if (candidate.size() >= 2) { elements = candidate; break; }
                }
            }
            if (elements.isEmpty()) elements = doc.select("a:has(img)");
            List<MediaItem> items = new ArrayList<MediaItem>();
            Set<String> seenKeys = new HashSet<String>();
            for (Element element : elements) {
                MediaItem item = parseListItem(element);
                if (blank(item.name) && blank(item.detailUrl) && blank(item.imageUrl)) continue;
                String key = !blank(item.detailUrl) ? item.detailUrl : item.name + "|" + item.imageUrl;
                if (seenKeys.add(key)) items.add(item);
                if (items.size() >= max) break;
            }
            if (items.isEmpty()) response.warnings.add("未识别到影片列表。");
            return items;
        }

        private MediaItem parseListItem(Element element) {
            MediaItem item = new MediaItem();
            item.sourceUrl = response.url;
            if (isCycaniSite()) return parseCycaniListItem(element, doc);

            item.imageUrl = readUrl(element, selectors.get("image"),
                    IMAGE_SELECTORS, Arrays.asList("data-original", "data-src", "data-lazy", "data-url", "data-echo", "data-bg", "data-background", "src", "srcset"));
            item.name = firstNonBlank(
                    readSpec(element, selectors.get("title"), false),
                    readText(element, TITLE_SELECTORS), attrFirst(element, "img[alt]", "alt"),
                    attrFirst(element, "a[title]", "title"));
            item.introduction = firstNonBlank(readSpec(element, selectors.get("intro"), false),
                    readText(element, INTRO_SELECTORS));
            item.detailUrl = readUrl(element, selectors.get("detailLink"),
                    Arrays.asList("a.module-poster-item[href]", "a.stui-vodlist__thumb[href]",
                            "a.myui-vodlist__thumb[href]", "a[href]:has(img)", ".module-poster-item-title a[href]", ".stui-vodlist__title a[href]", ".myui-vodlist__title a[href]", "h2 a[href]", "h3 a[href]", "a[href]"),
                    Arrays.asList("href"));
            item.director = firstNonBlank(readSpec(element, selectors.get("director"), false), extractLabel(element, "导演", "Director"));
            item.actors = firstNonBlank(readSpec(element, selectors.get("actors"), false),
                    extractLabel(element, "主演", "演员", "Actor", "Actors", "Starring"));
            item.type = firstNonBlank(readSpec(element, selectors.get("type"), false),
                    extractLabel(element, "类型", "Genre", "Type"));
            return item;
        }

        private MediaItem parseDetail(boolean includePlayer) throws Exception {
            MediaItem item = new MediaItem();
            item.sourceUrl = response.url;
            Map<String, String> jsonLd = parseJsonLd();

            item.imageUrl = firstNonBlank(readUrl(doc, selectors.get("image"), DETAIL_IMAGE_SELECTORS,
                            Arrays.asList("content", "data-original", "data-src", "data-lazy", "data-echo", "data-bg", "data-background", "src", "srcset")),
                    resolveUrl(response.url, jsonLd.get("image")));
            item.name = firstNonBlank(readSpec(doc, selectors.get("title"), false),
                    readText(doc, DETAIL_TITLE_SELECTORS), jsonLd.get("name"), cleanTitle(doc.title()));
            if (isCycaniSite() && blank(item.imageUrl)) {
                item.imageUrl = cycaniPosterUrl(item.name);
            }
            item.introduction = firstNonBlank(readSpec(doc, selectors.get("intro"), false),
                    isCycaniSite() ? findLabel("intro", "简介", "剧情") : "",
                    readText(doc, INTRO_SELECTORS), jsonLd.get("description"));
            item.director = firstNonBlank(readSpec(doc, selectors.get("director"), false),
                    findLabel("director", "导演", "Director"), jsonLd.get("director"));
            item.actors = firstNonBlank(readSpec(doc, selectors.get("actors"), false),
                    findLabel("actors", "主演", "演员", "Actor", "Actors", "Starring"), jsonLd.get("actors"));
            item.date = firstNonBlank(readSpec(doc, selectors.get("date"), false),
                    findLabel("date", "日期", "上映", "年份", "Year"), jsonLd.get("date"));
            item.region = firstNonBlank(readSpec(doc, selectors.get("region"), false),
                    findLabel("region", "地区", "国家", "Region", "Country"), jsonLd.get("region"));
            item.language = firstNonBlank(readSpec(doc, selectors.get("language"), false),
                    findLabel("language", "语言", "Language"), jsonLd.get("language"));
            item.type = firstNonBlank(readSpec(doc, selectors.get("type"), false),
                    findLabel("type", "类型", "Genre", "Type"), jsonLd.get("type"));

            if (isCycaniSite()) applyCycaniDetailFields(item);

            item.detailUrl = response.url;
            item.playerDetailUrl = includePlayer ? response.url : "";
            item.playLines = parsePlayLines();
            if (!includePlayer && !item.playLines.isEmpty() && !item.playLines.get(0).episodes.isEmpty()) {
                item.playerDetailUrl = item.playLines.get(0).episodes.get(0).url;
            }

            if (includePlayer) {
                item.mediaUrls = extractMediaUrls(doc);
                if (isCycaniSite()) item.mediaUrls.addAll(extractCycaniDynamicMedia(doc, response.url));
                LinkedHashSet<String> frames = new LinkedHashSet<String>(extractFrameUrls(doc));
                frames.addAll(extractCycaniPlayerPageUrls(doc));
                List<String> frameList = new ArrayList<String>(frames);
                item.extra.put("playerFrames", joinStrings("\n", frameList));
                if (request.followPlayerFrame && item.mediaUrls.isEmpty() && !frameList.isEmpty()) {
                    for (int index = 0; index < Math.min(5, frameList.size()); index++) {
                        String frame = frameList.get(index);
                        try {
                            LinkedHashSet<String> directFrameUrls = new LinkedHashSet<String>();
                            if (isDirectMediaUrl(frame)) directFrameUrls.add(frame);
                            String frameContent = decodeEscapes(frame);
                            for (int round = 0; round < 2 && frameContent.contains("%"); round++) {
                                try { frameContent = urlDecode(frameContent); } catch (Exception ignored) { break; }
                            }
                            Matcher frameMatcher = MEDIA_PATTERN.matcher(frameContent);
                            while (frameMatcher.find()) {
                                String resolved = resolveUrl(response.url, frameMatcher.group());
                                if (isMedia(resolved)) directFrameUrls.add(resolved);
                            }
                            item.mediaUrls.addAll(directFrameUrls);
                            String framePageUrl = frame;
                            if (item.mediaUrls.isEmpty()) {
                                Document frameDocument = fetchNested(frame, response.url);
                                framePageUrl = firstNonBlank(frameDocument.location(), frame);
                                item.mediaUrls.addAll(extractMediaUrls(frameDocument));
                                item.mediaUrls.addAll(extractCycaniDynamicMedia(frameDocument, framePageUrl));
                                item.mediaUrls.addAll(extractMediaFromExternalScripts(frameDocument, framePageUrl));
                                if (item.mediaUrls.isEmpty()) {
                                    LinkedHashSet<String> nestedFrameUrls = new LinkedHashSet<String>(extractFrameUrls(frameDocument));
                                    nestedFrameUrls.addAll(extractCycaniPlayerPageUrls(frameDocument));
                                    for (String nestedFrame : nestedFrameUrls) {
                                        try {
                                            Document nestedDocument = fetchNested(nestedFrame, framePageUrl);
                                            framePageUrl = firstNonBlank(nestedDocument.location(), nestedFrame, framePageUrl);
                                            item.mediaUrls.addAll(extractMediaUrls(nestedDocument));
                                            item.mediaUrls.addAll(extractCycaniDynamicMedia(nestedDocument, framePageUrl));
                                            item.mediaUrls.addAll(extractMediaFromExternalScripts(nestedDocument, framePageUrl));
                                            if (!item.mediaUrls.isEmpty()) break;
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            }
                            if (!item.mediaUrls.isEmpty()) {
                                item.extra.put("resolvedFromFrame", framePageUrl);
                                break;
                            }
                        } catch (Exception ex) {
                            response.warnings.add("播放框架解析失败：" + frame + "（"
                                    + ex.getMessage() + "）");
                        }
                    }
                }
                item.mediaUrls = new ArrayList<String>(new LinkedHashSet<String>(item.mediaUrls));
                if (item.mediaUrls.isEmpty()) {
                    response.warnings.add("未发现可直接播放的媒体地址。部分站点会动态执行 JavaScript、加密地址或需要登录 Cookie。 ");
                }
            }
            return item;
        }

        /** 调用方的 Cookie 与自定义请求头只发往所请求页面的主机，不带给页面引用的其他主机。 */
        private boolean isRequestHost(String url) {
            try {
                String host = URI.create(url.trim()).getHost();
                return host != null && host.equalsIgnoreCase(URI.create(request.url.trim()).getHost());
            } catch (Exception ignored) {
                return false;
            }
        }

        private Document fetchNested(String url) throws IOException {
            return fetchNested(url, response.url);
        }

        private Document fetchNested(String url, String refererUrl) throws IOException {
            RemoteResponse remote = executeGet(
                    url,
                    isRequestHost(url) ? request.headers : null,
                    request.userAgent,
                    isRequestHost(url) ? request.cookie : null,
                    firstNonBlank(refererUrl, response.url),
                    request.timeoutMillis
            );
            return Jsoup.parse(
                    new ByteArrayInputStream(remote.bytes),
                    null,
                    remote.finalUrl
            );
        }


        private List<PlayLine> parsePlayLines() {
            if (isCycaniSite()) {
                List<PlayLine> cycaniLines = parseCycaniPlayLines();
                if (!cycaniLines.isEmpty()) return cycaniLines;
            }

            Elements groups = selectCustom(doc, "line");
            if (groups.isEmpty()) {
                for (String selector : PLAY_CONTAINERS) {
                    Elements candidate = doc.select(selector);
                    if (!candidate.isEmpty()) { groups = candidate; break; }
                }
            }
            List<PlayLine> lines = new ArrayList<PlayLine>();
            Set<String> urls = new HashSet<String>();
            int index = 1;
            for (Element group : groups) {
                String episodeSelector = selectors.get("episode");
                Elements episodeLinks;
                if (blank(episodeSelector)) {
                    episodeLinks = group.select("a[href]");
                } else {
                    try {
                        episodeLinks = group.select(baseSelector(episodeSelector));
                    } catch (Exception ex) {
                        response.warnings.add("剧集选择器无效：" + ex.getMessage());
                        episodeLinks = group.select("a[href]");
                    }
                }
                PlayLine line = new PlayLine();
                line.name = firstNonBlank(readSpec(group, selectors.get("lineName"), false),
                        group.attr("data-name"), group.attr("title"), "线路" + index);
                for (Element anchor : episodeLinks) {
                    String href = specUrl(anchor, selectors.get("episodeLink"), "href");
                    if (blank(href)) href = absoluteAttr(anchor, "href");
                    if (blank(href) || !urls.add(href)) continue;
                    Episode episode = new Episode();
                    episode.url = href;
                    episode.title = firstNonBlank(readSpec(anchor, selectors.get("episodeTitle"), false),
                            anchor.attr("title"), anchor.text(),
                            "第" + (line.episodes.size() + 1) + "集");
                    line.episodes.add(episode);
                }
                if (!line.episodes.isEmpty()) { lines.add(line); index++; }
            }
            if (lines.isEmpty()) {
                Elements links = doc.select("a[href*=/play/], a[href*=vodplay], a[href*=/watch/], a[href*=episode]");
                PlayLine line = new PlayLine();
                line.name = "线路1";
                for (Element anchor : links) {
                    String href = absoluteAttr(anchor, "href");
                    if (blank(href) || !urls.add(href)) continue;
                    Episode episode = new Episode();
                    episode.title = anchor.text();
                    episode.url = href;
                    line.episodes.add(episode);
                }
                if (!line.episodes.isEmpty()) lines.add(line);
            }
            return lines;
        }

        private List<String> extractFrameUrls(Document document) {
            LinkedHashSet<String> urls = new LinkedHashSet<String>();
            for (Element frame : document.select("iframe[src], frame[src]")) {
                String src = absoluteAttr(frame, "src");
                if (!blank(src)) urls.add(src);
            }
            String playerSelector = selectors.get("playerLink");
            if (!blank(playerSelector)) {
                for (Element link : document.select(baseSelector(playerSelector))) {
                    String href = specUrl(link, playerSelector, "href");
                    if (!blank(href)) urls.add(href);
                }
            }
            return new ArrayList<String>(urls);
        }

        private List<String> extractMediaUrls(Document document) {
            LinkedHashSet<String> urls = new LinkedHashSet<String>();
            List<String> scriptBodies = new ArrayList<String>();
            for (Element script : document.select("script")) {
                scriptBodies.add(decodeEscapes(script.data() + "\n" + script.html()));
            }
            for (String body : scriptBodies) urls.addAll(extractPlayerObjects(body, document.location()));
            String customMedia = selectors.get("media");
            if (!blank(customMedia)) {
                for (Element element : document.select(baseSelector(customMedia))) {
                    String value = specUrl(element, customMedia, "src");
                    if (!blank(value)) urls.add(value);
                }
            }
            for (Element element : document.select(
                    "video[src], video source[src], source[src], embed[src], object[data], "
                            + "a[href$=.m3u8], a[href*=.m3u8?], a[href$=.mp4], a[href*=.mp4?], "
                            + "a[href$=.flv], a[href*=.flv?], a[href$=.webm], a[href*=.webm?], "
                            + "a[href$=.mkv], a[href*=.mkv?], a[href$=.mov], a[href*=.mov?], "
                            + "a[href$=.mpd], a[href*=.mpd?], meta[property=og:video], "
                            + "meta[property=og:video:url], meta[name=twitter:player:stream], "
                            + "link[rel=preload][as=video][href]")) {
                String url = absoluteAttr(element, element.hasAttr("src") ? "src"
                        : element.hasAttr("href") ? "href"
                        : element.hasAttr("data") ? "data" : "content");
                if (isMedia(url)) urls.add(url);
            }
            for (String body : scriptBodies) {
                Matcher matcher = MEDIA_PATTERN.matcher(body);
                while (matcher.find()) {
                    String resolved = resolveUrl(document.location(), matcher.group());
                    if (isMedia(resolved)) urls.add(resolved);
                }
                Matcher keyed = KEYED_MEDIA_PATTERN.matcher(body);
                while (keyed.find()) {
                    String value = decodeEscapes(keyed.group(1));
                    try {
                        if (value.contains("%")) value = urlDecode(value);
                    } catch (Exception ignored) {
                    }
                    String resolved = resolveUrl(document.location(), value);
                    if (isMedia(resolved)) urls.add(resolved);
                }
                extractQuotedMedia(body, document.location(), urls);
            }
            return new ArrayList<String>(urls);
        }

        private void extractQuotedMedia(String body, String baseUri, Set<String> urls) {
            Matcher matcher = QUOTED_VALUE_PATTERN.matcher(body);
            while (matcher.find()) {
                String value = decodeEscapes(matcher.group(1)).trim();
                if (value.length() > 4000) continue;
                List<String> candidates = new ArrayList<String>();
                candidates.add(value);
                if (value.contains("%")) {
                    try {
                        String decoded = urlDecode(value);
                        candidates.add(decoded);
                        if (decoded.contains("%")) candidates.add(urlDecode(decoded));
                    } catch (Exception ignored) {
                    }
                }
                if (value.length() >= 24 && value.matches("[A-Za-z0-9+/_=-]+")) {
                    String decoded = decodeBase64(value);
                    if (!blank(decoded)) candidates.add(decoded);
                }
                for (String candidate : candidates) {
                    String resolved = resolveUrl(baseUri, candidate);
                    if (isMedia(resolved)) urls.add(resolved);
                }
            }
        }

        private List<String> extractPlayerObjects(String script, String baseUri) {
            LinkedHashSet<String> urls = new LinkedHashSet<String>();
            Matcher matcher = Pattern.compile("(?is)(?:(?:var|let|const)\\s+)?(?:window\\.)?player_[A-Za-z0-9_$]+\\s*=\\s*(\\{.*?\\})(?:\\s*;|$)")
                    .matcher(script);
            while (matcher.find()) {
                String candidate = decodePlayerCandidate(matcher.group(1), baseUri);
                if (isMedia(candidate)) urls.add(candidate);
            }
            if (urls.isEmpty() && script.toLowerCase(Locale.ROOT).contains("encrypt")) {
                String candidate = decodePlayerCandidate(script, baseUri);
                if (isMedia(candidate)) urls.add(candidate);
            }
            return new ArrayList<String>(urls);
        }

        private String decodePlayerRawCandidate(String script) {
            Matcher matcher = Pattern.compile("(?is)(?:[\"']?(?:url|play_url|playUrl|video_url|videoUrl|source|src|file)[\"']?)\\s*:\\s*[\"']([^\"']+)[\"']")
                    .matcher(script);
            if (!matcher.find()) return "";
            String url = decodeEscapes(matcher.group(1));
            Matcher encryptMatcher = Pattern.compile("(?is)(?:[\"']?encrypt[\"']?)\\s*:\\s*[\"']?(\\d+)[\"']?").matcher(script);
            int encrypt = encryptMatcher.find() ? Integer.parseInt(encryptMatcher.group(1)) : 0;
            try {
                if (encrypt == 1) url = urlDecode(url);
                else if (encrypt == 2) {
                    String decoded = decodeBase64(url);
                    if (!blank(decoded)) url = urlDecode(decoded);
                }
            } catch (Exception ignored) {
            }
            return url.trim();
        }

        private String decodePlayerCandidate(String script, String baseUri) {
            // 播放器对象中的地址可能是相对路径，按页面地址解析为完整 URL。
            String raw = decodePlayerRawCandidate(script);
            return blank(raw) ? "" : resolveUrl(baseUri, raw);
        }

        private boolean containsMedia(Document document) {
            return !extractMediaUrls(document).isEmpty();
        }

        private boolean isCycaniSite() {
            String url = firstNonBlank(response.url, doc == null ? "" : doc.location(), request.url);
            try {
                String host = URI.create(url).getHost();
                if (host != null) {
                    host = host.toLowerCase(Locale.ROOT);
                    if (host.equals("cycani.org") || host.endsWith(".cycani.org")
                            || host.contains("cycanime") || host.contains("cyc-anime")) return true;
                }
            } catch (Exception ignored) {
            }
            if (url.toLowerCase(Locale.ROOT).contains("cycani")) return true;
            if (doc == null) return false;
            return !doc.select(".public-list-box a[href*=\"/bangumi/\"], .detail-pic img[data-src], .anthology-list-play a[href*=\"/watch/\"]")
                    .isEmpty() || doc.html().contains("player_aaaa") || doc.html().contains("次元城")
                    && doc.html().contains("let maccms");
        }

        private String firstUsableImageUrl(Element image) {
            if (image == null) return "";
            for (String attr : Arrays.asList("data-original", "data-src", "data-lazy", "data-url", "data-echo", "src", "srcset")) {
                String value = absoluteAttr(image, attr);
                if (!blank(value) && !value.startsWith("data:") && !value.endsWith("/blank.gif")) return value;
            }
            return "";
        }

        private void applyCycaniDetailFields(MediaItem item) {
            Element title = doc.selectFirst(".vod-detail .slide-info-title, .slide-info-title");
            if (title != null && !blank(title.text())) item.name = clean(title.text());

            String posterImage = firstUsableImageUrl(doc.selectFirst(".detail-pic img[data-src], .detail-pic img[data-original], .detail-pic img[src]"));
            if (!blank(posterImage)) item.imageUrl = posterImage;

            Element description = doc.selectFirst("#height_limit, .player-details-box .small-text");
            if (description != null && !blank(description.text())) item.introduction = clean(description.text());

            for (Element info : doc.select(".detail-info .slide-info.partition")) {
                String labelText = clean(info.text());
                if (labelText.startsWith("导演")) {
                    item.director = clean(info.select("a").text());
                } else if (labelText.startsWith("主演") || labelText.startsWith("演员")) {
                    item.actors = clean(info.select("a").text());
                } else if (labelText.startsWith("类型")) {
                    item.type = clean(info.select("a").text());
                }
            }

            Elements remarks = doc.select(".detail-info .slide-info:not(.partition) .slide-info-remarks");
            if (remarks.size() > 1) item.date = firstNonBlank(clean(remarks.get(1).text()), item.date);
            if (remarks.size() > 2) item.region = firstNonBlank(clean(remarks.get(2).text()), item.region);

            Element deployment = doc.selectFirst(".detail-info .deployment");
            if (deployment != null && blank(item.language)) {
                Matcher languageMatcher = Pattern.compile("日语|国语|粤语|英语|韩语|普通话")
                        .matcher(clean(deployment.text()));
                if (languageMatcher.find()) item.language = languageMatcher.group();
            }

            for (Element field : doc.select(".info-parameter li, .gen-search-form li")) {
                String label = clean(field.select("em, strong, b").text()).replace("：", "").replace(":", "");
                String value = clean(field.select("span, a").text());
                if (blank(value)) {
                    String fullText = clean(field.text());
                    value = label.isEmpty() ? fullText : clean(fullText.replaceFirst(Pattern.quote(label), ""));
                }
                if (label.contains("名称") && blank(item.name)) item.name = value;
                else if (label.contains("导演") && blank(item.director)) item.director = value;
                else if ((label.contains("主演") || label.contains("演员")) && blank(item.actors)) item.actors = value;
                else if (label.contains("类型") && blank(item.type)) item.type = value;
                else if ((label.contains("年份") || label.contains("上映")) && blank(item.date)) item.date = value;
                else if ((label.contains("地区") || label.contains("国家")) && blank(item.region)) item.region = value;
                else if (label.contains("语言") && blank(item.language)) item.language = value;
            }

            Element playerTitle = doc.selectFirst(".player-title-link, .player-details-box .this-title");
            if (blank(item.name) && playerTitle != null) item.name = clean(playerTitle.text());
            Element playerImage = doc.selectFirst(".player-details-box img[data-src], .player-details-box img[data-original], .player-details-box img[src]");
            if (blank(item.imageUrl)) item.imageUrl = firstUsableImageUrl(playerImage);
            item.extra.put("parser", "cycani-jsoup-v3");
        }

        private List<String> extractCycaniPlayerPageUrls(Document document) {
            LinkedHashSet<String> urls = new LinkedHashSet<String>();
            if (document == null) return new ArrayList<String>();
            Pattern pattern = Pattern.compile("(?is)(?:(?:var|let|const)\\s+)?(?:window\\.)?player_[A-Za-z0-9_$]+\\s*=\\s*(\\{.*?\\})(?:\\s*;|$)");
            for (Element script : document.select("script")) {
                String body = script.data() + "\n" + script.html();
                Matcher matcher = pattern.matcher(body);
                while (matcher.find()) {
                    String object = matcher.group(1);
                    String raw = decodePlayerRawCandidate(object);
                    if (blank(raw)) continue;
                    if (raw.startsWith("http://") || raw.startsWith("https://") || raw.startsWith("//")) {
                        urls.add(resolveUrl(document.location(), raw));
                    } else {
                        // 非 URL 的播放令牌交给播放页或配置的解析端处理。
                        if (raw.startsWith("cycani-hub-")) {
                            urls.add(appendPlayerToken("https://player.cycanime.com/?url=", raw));
                        }
                        urls.addAll(cycaniConfiguredParserUrls(document, object, raw));
                    }
                }
            }
            return new ArrayList<String>(urls);
        }

        private List<String> cycaniConfiguredParserUrls(Document host, String player, String token) {
            LinkedHashSet<String> urls = new LinkedHashSet<String>();
            String from = "";
            Matcher fromMatcher = Pattern.compile("(?is)[\"']?from[\"']?\\s*:\\s*[\"']([^\"']+)[\"']").matcher(player);
            if (fromMatcher.find()) from = fromMatcher.group(1).trim();

            // 从页面引用的 playerconfig 脚本读取解析地址，优先取与 from 对应的配置块，再把令牌拼到地址末尾。
            for (Element script : host.select("script[src*=playerconfig], script[src*=playerConfig]")) {
                String configUrl = absoluteAttr(script, "src");
                if (blank(configUrl)) continue;
                try {
                    RemoteResponse config = executeGet(configUrl, isRequestHost(configUrl) ? request.headers : null, request.userAgent,
                            isRequestHost(configUrl) ? request.cookie : null, host.location(), request.timeoutMillis);
                    String body = decodeEscapes(config.text());
                    LinkedHashSet<String> prefixes = new LinkedHashSet<String>();
                    if (!blank(from)) {
                        Matcher block = Pattern.compile("(?is)[\"']?"
                                + Pattern.quote(from) + "[\"']?\\s*:\\s*(\\{.*?\\})").matcher(body);
                        if (block.find()) collectParserBases(block.group(1), configUrl, prefixes);
                    }
                    if (prefixes.isEmpty()) collectParserBases(body, configUrl, prefixes);
                    for (String prefix : prefixes) urls.add(appendPlayerToken(prefix, token));
                } catch (Exception ignored) {
                }
            }
            return new ArrayList<String>(urls);
        }

        private void collectParserBases(String body, String base, Set<String> output) {
            Matcher matcher = Pattern.compile("(?is)[\"']?(?:parse|parser|jx|url)[\"']?\\s*:\\s*[\"']([^\"']{4,600})[\"']")
                    .matcher(body == null ? "" : body);
            while (matcher.find() && output.size() < 8) {
                String resolved = resolveUrl(base, decodeEscapes(matcher.group(1)));
                if (blank(resolved)) continue;
                String lower = resolved.toLowerCase(Locale.ROOT);
                if (lower.startsWith("http://") || lower.startsWith("https://")) output.add(resolved);
            }
        }

        private String appendPlayerToken(String endpoint, String token) {
            if (blank(endpoint)) return "";
            String encoded = token;
            try { encoded = URLEncoder.encode(token, StandardCharsets.UTF_8.name()); }
            catch (Exception ignored) {}
            if (endpoint.contains("{url}")) return endpoint.replace("{url}", encoded);
            if (endpoint.matches("(?i).*([?&](?:url|v|id|key)=)$")) return endpoint + encoded;
            if (endpoint.endsWith("=")) return endpoint + encoded;
            return endpoint + (endpoint.contains("?") ? "&url=" : "?url=") + encoded;
        }

        private List<String> extractMediaFromExternalScripts(Document document, String originUrl) {
            LinkedHashSet<String> urls = new LinkedHashSet<String>();
            int checked = 0;
            for (Element script : document.select("script[src]")) {
                if (checked++ >= 8) break;
                String url = absoluteAttr(script, "src");
                if (blank(url)) continue;
                try {
                    RemoteResponse remote = executeGet(
                            url,
                            isRequestHost(url) ? request.headers : null,
                            request.userAgent,
                            isRequestHost(url) ? request.cookie : null,
                            originUrl,
                            request.timeoutMillis);
                    String body = decodeEscapes(remote.text());
                    Matcher matcher = MEDIA_PATTERN.matcher(body);
                    while (matcher.find()) {
                        String media = resolveUrl(url, matcher.group());
                        if (isMedia(media)) urls.add(media);
                    }
                    Matcher keyed = KEYED_MEDIA_PATTERN.matcher(body);
                    while (keyed.find()) {
                        String media = resolveUrl(url, decodeEscapes(keyed.group(1)));
                        if (isMedia(media)) urls.add(media);
                    }
                    extractQuotedMedia(body, url, urls);
                } catch (Exception ignored) {
                }
            }
            return new ArrayList<String>(urls);
        }

        /**
         * 从页面脚本中找出疑似动态播放接口并以 GET 请求，收集返回内容中的媒体地址。
         * 请求沿用调用方提供的 UA，请求头与 Cookie 只发往所请求页面的主机，并以当前页面作为 Referer。
         */
        private List<String> extractCycaniDynamicMedia(Document host, String pageUrl) {
            LinkedHashSet<String> media = new LinkedHashSet<String>();
            if (host == null || (!isCycaniUrl(host.location()) && !isCycaniUrl(pageUrl))) {
                return new ArrayList<String>();
            }
            LinkedHashSet<String> endpoints = new LinkedHashSet<String>();
            List<Pattern> endpointPatterns = Arrays.asList(
                    Pattern.compile("(?is)(?:fetch|axios\\.get|\\$\\.get(?:JSON)?|jQuery\\.get(?:JSON)?)\\s*\\(\\s*[\"']([^\"']{1,1200})[\"']"),
                    Pattern.compile("(?is)\\.open\\s*\\(\\s*[\"'](?:GET|POST)[\"']\\s*,\\s*[\"']([^\"']{1,1200})[\"']"),
                    Pattern.compile("(?is)[\"']?(?:api|endpoint|playApi|play_api|sourceApi|source_api)[\"']?\\s*[:=]\\s*[\"']([^\"']{1,1200})[\"']"),
                    Pattern.compile("(?is)[\"']?url[\"']?\\s*:\\s*[\"']([^\"']{1,1200})[\"']")
            );
            for (Element script : host.select("script")) {
                String body = decodeEscapes(script.data() + "\n" + script.html());
                collectMediaFromPayload(body, host.location(), media);
                for (Pattern pattern : endpointPatterns) {
                    Matcher matcher = pattern.matcher(body);
                    while (matcher.find() && endpoints.size() < 16) {
                        String endpoint = decodeEscapes(matcher.group(1)).trim();
                        if (endpoint.contains("{url}") || endpoint.contains("${")) continue;
                        String resolved = resolveUrl(host.location(), endpoint);
                        if (looksLikeDynamicEndpoint(resolved, host.location())) endpoints.add(resolved);
                    }
                }
                Matcher valueMatcher = QUOTED_VALUE_PATTERN.matcher(body);
                while (valueMatcher.find() && endpoints.size() < 16) {
                    String endpoint = decodeEscapes(valueMatcher.group(1)).trim();
                    String lower = endpoint.toLowerCase(Locale.ROOT);
                    if (!(lower.contains("api") || lower.contains("parse") || lower.contains("player")
                            || lower.contains("source") || lower.contains("playurl") || lower.contains("play_url"))) continue;
                    String resolved = resolveUrl(host.location(), endpoint);
                    if (looksLikeDynamicEndpoint(resolved, host.location())) endpoints.add(resolved);
                }
            }

            int executed = 0;
            for (String endpoint : endpoints) {
                if (executed++ >= 10 || media.size() >= 12) break;
                try {
                    Map<String, String> callHeaders = new LinkedHashMap<String, String>();
                    if (request.headers != null && isRequestHost(endpoint)) callHeaders.putAll(request.headers);
                    callHeaders.put("Accept", "application/json, text/plain, text/html, */*");
                    callHeaders.put("X-Requested-With", "XMLHttpRequest");
                    RemoteResponse remote = executeGet(endpoint,
                            callHeaders,
                            request.userAgent,
                            isRequestHost(endpoint) ? request.cookie : null,
                            firstNonBlank(pageUrl, host.location()),
                            request.timeoutMillis);
                    String body = remote.text();
                    collectMediaFromPayload(body, remote.finalUrl, media);
                    String contentType = remote.contentType.toLowerCase(Locale.ROOT);
                    String trimmed = body.trim().toLowerCase(Locale.ROOT);
                    if ((contentType.contains("html") || trimmed.startsWith("<!doctype") || trimmed.startsWith("<html"))
                            && body.length() < 4_000_000) {
                        Document apiDocument = Jsoup.parse(new ByteArrayInputStream(remote.bytes),
                                null,
                                remote.finalUrl);
                        media.addAll(extractMediaUrls(apiDocument));
                        media.addAll(extractMediaFromExternalScripts(apiDocument, remote.finalUrl));
                    }
                } catch (Exception ignored) {
                }
            }
            return new ArrayList<String>(media);
        }

        private boolean looksLikeDynamicEndpoint(String url, String baseUrl) {
            if (blank(url) || isMedia(url)) return false;
            String lower = url.toLowerCase(Locale.ROOT);
            if (!(lower.startsWith("http://") || lower.startsWith("https://"))) return false;
            String pathLower = lower.split("[?#]", 2)[0];
            if (pathLower.matches(".*\\.(?:js|css|png|jpe?g|gif|webp|svg|ico|woff2?|ttf|map)$")) return false;
            if (sameNormalizedUrl(url, baseUrl)) return false;
            return lower.contains("api") || lower.contains("parse") || lower.contains("player")
                    || lower.contains("source") || lower.contains("play")
                    || lower.contains("url=") || lower.contains("token=") || lower.contains("key=");
        }

        private void collectMediaFromPayload(String body, String baseUri, Set<String> urls) {
            if (blank(body) || urls.size() >= 16) return;
            String expanded = decodeEscapes(body);
            Matcher matcher = MEDIA_PATTERN.matcher(expanded);
            while (matcher.find() && urls.size() < 16) {
                String resolved = resolveUrl(baseUri, matcher.group());
                if (isMedia(resolved)) urls.add(resolved);
            }
            Matcher keyed = KEYED_MEDIA_PATTERN.matcher(expanded);
            while (keyed.find() && urls.size() < 16) collectMediaCandidate(keyed.group(1), baseUri, urls);
            try { collectJsonMedia(JsonParser.parseString(expanded.trim()), baseUri, urls, 0); }
            catch (Exception ignored) {}
            extractQuotedMedia(expanded, baseUri, urls);
        }

        private void collectJsonMedia(JsonElement value, String baseUri, Set<String> urls, int depth) {
            if (value == null || value.isJsonNull() || depth > 8 || urls.size() >= 16) return;
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                collectMediaCandidate(value.getAsString(), baseUri, urls);
                return;
            }
            if (value.isJsonArray()) {
                for (JsonElement child : value.getAsJsonArray()) {
                    collectJsonMedia(child, baseUri, urls, depth + 1);
                    if (urls.size() >= 16) return;
                }
                return;
            }
            if (!value.isJsonObject()) return;
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                String key = entry.getKey().toLowerCase(Locale.ROOT);
                JsonElement child = entry.getValue();
                if (child != null && child.isJsonPrimitive()
                        && child.getAsJsonPrimitive().isString()
                        && (key.contains("url") || key.contains("src") || key.contains("file")
                        || key.contains("play") || key.contains("m3u8")
                        || key.contains("dash") || key.contains("data"))) {
                    collectMediaCandidate(child.getAsString(), baseUri, urls);
                } else {
                    collectJsonMedia(child, baseUri, urls, depth + 1);
                }
                if (urls.size() >= 16) return;
            }
        }

        private void collectMediaCandidate(String value, String baseUri, Set<String> urls) {
            if (blank(value) || urls.size() >= 16) return;
            LinkedHashSet<String> variants = new LinkedHashSet<String>();
            String current = decodeEscapes(value).trim();
            variants.add(current);
            for (int round = 0; round < 2 && current.contains("%"); round++) {
                try { current = urlDecode(current); variants.add(current); }
                catch (Exception ignored) { break; }
            }
            String compact = value.replaceAll("\\s+", "");
            if (compact.length() >= 24 && compact.matches("[A-Za-z0-9+/_=-]+")) {
                String decoded = decodeBase64(compact);
                if (!blank(decoded)) {
                    variants.add(decodeEscapes(decoded));
                    try { variants.add(urlDecode(decodeEscapes(decoded))); } catch (Exception ignored) {}
                }
            }
            for (String variant : variants) {
                Matcher matcher = MEDIA_PATTERN.matcher(variant);
                boolean matched = false;
                while (matcher.find() && urls.size() < 16) {
                    matched = true;
                    String resolved = resolveUrl(baseUri, matcher.group());
                    if (isMedia(resolved)) urls.add(resolved);
                }
                if (!matched) {
                    String resolved = resolveUrl(baseUri, variant);
                    if (isMedia(resolved)) urls.add(resolved);
                }
            }
        }

        private boolean isCycaniUrl(String value) {
            if (blank(value)) return false;
            try {
                String host = URI.create(value.trim()).getHost();
                if (host == null) return false;
                host = host.toLowerCase(Locale.ROOT);
                return host.equals("cycani.org") || host.endsWith(".cycani.org")
                        || host.contains("cycanime") || host.contains("cyc-anime");
            } catch (Exception ignored) {
                return value.toLowerCase(Locale.ROOT).contains("cycani");
            }
        }

        private String normalizeCycaniEntryUrl(String rawUrl) {
            if (!isCycaniUrl(rawUrl)) return rawUrl;
            try {
                URI uri = URI.create(rawUrl.trim());
                String path = uri.getPath() == null ? "/" : uri.getPath();
                String lowerPath = path.toLowerCase(Locale.ROOT);
                // 入口页改写为分类页；分类、影片与播放页去掉 /index.php 前缀。
                if (lowerPath.endsWith("/") || lowerPath.endsWith("/index.php")) {
                    return new URI(uri.getScheme(), uri.getAuthority(), "/show/20.html",
                            null, null).toString();
                }
                if (lowerPath.startsWith("/index.php/show/")
                        || lowerPath.startsWith("/index.php/bangumi/")
                        || lowerPath.startsWith("/index.php/watch/")) {
                    String rebased = path.substring("/index.php".length());
                    return new URI(uri.getScheme(), uri.getAuthority(), rebased,
                            uri.getQuery(), uri.getFragment()).toString();
                }
                return rawUrl;
            } catch (Exception ignored) {
                return rawUrl;
            }
        }

        private int cycaniDocumentScore(Document candidate) {
            if (candidate == null) return 0;
            int score = 0;
            score += Math.min(80, candidate.select(".public-list-box").size()) * 4;
            score += Math.min(80, candidate.select("a[href*=\"/bangumi/\"]").size()) * 2;
            score += Math.min(40, candidate.select("a[href*=\"/watch/\"]").size()) * 2;
            if (!candidate.select(".vod-detail, .detail-pic, .anthology-list").isEmpty()) score += 8;
            if (candidate.html().contains("player_aaaa")) score += 8;
            if (candidate.html().contains("次元城") && candidate.html().contains("let maccms")) score += 2;
            return score;
        }

        private List<MediaItem> parseCycaniListDocument(Document page, int max) {
            List<MediaItem> items = new ArrayList<MediaItem>();
            Set<String> detailLinks = new LinkedHashSet<String>();
            List<Element> cards = new ArrayList<Element>();
            for (Element card : page.select(".public-list-box")) {
                if (cycaniDetailLink(card) != null) cards.add(card);
            }
            if (cards.isEmpty()) {
                Set<String> urls = new LinkedHashSet<String>();
                for (Element link : page.select("a[href*=\"/bangumi/\"]")) {
                    String url = absoluteAttr(link, "href");
                    if (blank(url) || !urls.add(url)) continue;
                    Element card = nearestCycaniCard(link);
                    cards.add(card == null ? link : card);
                }
            }

            for (Element card : cards) {
                MediaItem item = parseCycaniListItem(card, page);
                if (blank(item.detailUrl) || blank(item.name)) continue;
                if (isCycaniBrandAsset(item.name, item.imageUrl)) continue;
                if (!detailLinks.add(item.detailUrl)) continue;
                items.add(item);
                if (items.size() >= max) break;
            }

            String nextPageUrl = cycaniNextPageUrl(page);
            if (!items.isEmpty() && !blank(nextPageUrl)) {
                items.get(0).extra.put("nextPageUrl", nextPageUrl);
            }
            String totalCount = cycaniTotalCount(page);
            if (!items.isEmpty() && !blank(totalCount)) items.get(0).extra.put("totalCount", totalCount);
            response.diagnostics.put("cycaniCardCount", String.valueOf(items.size()));
            if (!blank(nextPageUrl)) response.diagnostics.put("nextPageUrl", nextPageUrl);
            return items;
        }

        private MediaItem parseCycaniListItem(Element itemElement, Document page) {
            MediaItem item = new MediaItem();
            item.sourceUrl = blank(page.location()) ? response.url : page.location();
            Element card = itemElement.is(".public-list-box") ? itemElement : nearestCycaniCard(itemElement);
            if (card == null) card = itemElement;

            Element poster = card.selectFirst("a.public-list-exp[href*=\"/bangumi/\"]");
            if (poster == null) poster = card.selectFirst("a.time-title[href*=\"/bangumi/\"]");
            if (poster == null) poster = cycaniDetailLink(card);
            if (poster != null) item.detailUrl = absoluteAttr(poster, "href");

            Element image = card.selectFirst("img.gen-movie-img[data-src], img.gen-movie-img[data-original], img.lazy[data-src], img[data-original], img[data-src], img[src]");
            if (image != null) item.imageUrl = firstUsableImageUrl(image);

            Element titleElement = card.selectFirst("a.time-title[href*=\"/bangumi/\"]");
            item.name = firstNonBlank(
                    readSpec(card, selectors.get("title"), false),
                    titleElement == null ? "" : clean(titleElement.text()),
                    titleElement == null ? "" : clean(titleElement.attr("title")),
                    poster == null ? "" : clean(poster.attr("title")),
                    image == null ? "" : clean(image.attr("alt")));
            Element remark = card.selectFirst(".public-list-subtitle");
            String status = remark == null ? "" : clean(remark.text());
            item.introduction = firstNonBlank(readSpec(card, selectors.get("intro"), false), status);
            item.type = firstNonBlank(readSpec(card, selectors.get("type"), false),
                    page.title().contains("剧场版") ? "剧场版"
                            : page.title().contains("番剧") ? "番剧" : "");
            Element scoreElement = card.selectFirst(".public-list-prb");
            if (!blank(status)) item.extra.put("status", status);
            if (scoreElement != null && !blank(scoreElement.text())) item.extra.put("score", clean(scoreElement.text()));
            item.extra.put("parser", "cycani-jsoup-v3");
            return item;
        }

        private boolean isCycaniBrandAsset(String name, String imageUrl) {
            String lowerName = clean(name).toLowerCase(Locale.ROOT);
            String lowerImage = blank(imageUrl) ? "" : imageUrl.toLowerCase(Locale.ROOT);
            return lowerName.equals("次元城") || lowerName.startsWith("次元城动漫")
                    || lowerImage.contains("logo")
                    || lowerImage.contains("favicon")
                    || lowerImage.contains("banner")
                    || lowerImage.contains("placeholder");
        }

        private String cycaniNextPageUrl(Document page) {
            for (Element link : page.select(".pages a[href], .page-btn a[href], a[href]")) {
                String label = clean(link.text());
                String url = absoluteAttr(link, "href");
                if (blank(url) || sameNormalizedUrl(url, page.location())) continue;
                String className = link.className().toLowerCase(Locale.ROOT);
                boolean nextByText = label.matches("(?i).*(下一页|下页|next|›|»).*");
                boolean nextByIcon = !link.select(".ds-jiantouyou").isEmpty() || className.contains("next");
                if (!nextByText && !nextByIcon) continue;
                if (className.contains("disad") || className.contains("disabled")) continue;
                return url;
            }
            String current = page.location();
            if (blank(current)) return "";
            try {
                Matcher pageMatcher = Pattern.compile("(?i)(/show/\\d+)/page/(\\d+)\\.html").matcher(current);
                if (pageMatcher.find()) {
                    int currentPage = Integer.parseInt(pageMatcher.group(2));
                    int totalPages = cycaniTotalPages(page);
                    if (totalPages > 0 && currentPage >= totalPages) return "";
                    return current.substring(0, pageMatcher.start()) + pageMatcher.group(1)
                            + "/page/" + (currentPage + 1) + ".html";
                }
                Matcher showMatcher = Pattern.compile("(?i)(/show/\\d+)\\.html").matcher(current);
                if (showMatcher.find() && cycaniTotalPages(page) != 1) {
                    return current.substring(0, showMatcher.start()) + showMatcher.group(1) + "/page/2.html";
                }
            } catch (Exception ignored) {
            }
            return "";
        }

        private int cycaniTotalPages(Document page) {
            String pageTip = clean(page.select(".page-tip, .page-small, .pages").text());
            Matcher tipMatcher = Pattern.compile("(?:共|/)\\s*(\\d+)\\s*页").matcher(pageTip);
            if (tipMatcher.find()) {
                try { return Integer.parseInt(tipMatcher.group(1)); } catch (Exception ignored) {}
            }
            int result = 0;
            for (Element link : page.select(".pages a[href], .page-small a[href]")) {
                Matcher hrefMatcher = Pattern.compile("/page/(\\d+)\\.html").matcher(link.attr("href"));
                if (hrefMatcher.find()) {
                    try { result = Math.max(result, Integer.parseInt(hrefMatcher.group(1))); } catch (Exception ignored) {}
                }
            }
            return result;
        }

        private String cycaniTotalCount(Document page) {
            String pageTip = clean(page.select(".page-tip, .cor5.flex.between").text());
            Matcher matcher = Pattern.compile("共有?\\s*(\\d+)\\s*(?:部|条|个)").matcher(pageTip);
            return matcher.find() ? matcher.group(1) : "";
        }

        private List<String> cycaniFallbackListUrls() {
            LinkedHashSet<String> result = new LinkedHashSet<String>();
            for (Element link : doc.select("a[href*=\"/show/\"]")) {
                String url = absoluteAttr(link, "href");
                if (blank(url) || !url.matches("(?i).*?/show/\\d+(?:/page/\\d+)?\\.html(?:[?#].*)?$")) continue;
                result.add(url);
            }
            String base = firstNonBlank(response.url, request.url);
            try {
                URI uri = URI.create(base);
                String origin = uri.getScheme() + "://" + uri.getAuthority();
                if (firstNonBlank(doc.title(), base).toLowerCase(Locale.ROOT).contains("剧场版")
                        || base.contains("/show/21")) {
                    result.add(origin + "/show/21.html");
                } else {
                    result.add(origin + "/show/20.html");
                }
            } catch (Exception ignored) {
            }
            result.removeIf(url -> sameNormalizedUrl(url, response.url));
            return new ArrayList<String>(result);
        }

        private Element cycaniDetailLink(Element element) {
            if (element == null) return null;
            if ("a".equalsIgnoreCase(element.tagName()) && element.attr("href").contains("/bangumi/")) {
                return element;
            }
            Element link = element.selectFirst("a[href*=\"/bangumi/\"]:has(img)");
            if (link == null) link = element.selectFirst("a[href*=\"/bangumi/\"]");
            return link;
        }

        private Element nearestCycaniCard(Element element) {
            if (element == null) return null;
            Element best = element;
            Element current = element;
            while (current != null) {
                int links = uniqueCycaniDetailCount(current);
                String text = clean(current.text());
                // 向上取只含一个详情链接、带图片且文本不超过 900 字符的最外层容器。
                if (links == 1 && !current.select("img").isEmpty() && text.length() <= 900) best = current;
                if (links > 1 || text.length() > 900) break;
                current = current.parent();
            }
            return best;
        }

        private int uniqueCycaniDetailCount(Element container) {
            if (container == null) return 0;
            Set<String> urls = new HashSet<String>();
            for (Element link : container.select("a[href*=\"/bangumi/\"]")) {
                String url = absoluteAttr(link, "href");
                if (!blank(url)) urls.add(url);
            }
            return urls.size();
        }

        private String firstTextMatching(Element container, String pattern) {
            if (container == null) return "";
            Pattern compiled = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            for (Element element : container.getAllElements()) {
                if (element.childrenSize() > 3) continue;
                String value = clean(element.ownText());
                if (blank(value)) value = clean(element.text());
                if (value.length() <= 100 && compiled.matcher(value).matches()) return value;
            }
            return "";
        }

        private String cleanCycaniSummary(String description, String knownMetadata) {
            String value = clean(description);
            if (!blank(knownMetadata)) value = value.replace(knownMetadata, " ");
            value = value.replaceAll("", " ")
                    .replaceAll("(?i)Bangumi评分", " ")
                    .replaceAll("", " ")
                    .replaceAll("", " ")
                    .trim();
            if (value.length() > 180) value = value.substring(0, 180).trim();
            return value;
        }

        private String cycaniPosterUrl(String title) {
            for (Element image : doc.select("img[alt], img[data-original], img[data-src], img[src]")) {
                String alt = clean(image.attr("alt"));
                if (blank(title) || blank(alt) || (!alt.contains(title) && !title.contains(alt))) continue;
                for (String attr : Arrays.asList("data-original", "data-src", "data-lazy", "src", "srcset")) {
                    String value = absoluteAttr(image, attr);
                    if (!blank(value) && !value.startsWith("data:")) return value;
                }
            }
            return "";
        }

        private List<PlayLine> parseCycaniPlayLines() {
            List<PlayLine> lines = new ArrayList<PlayLine>();
            Set<String> urls = new LinkedHashSet<String>();
            Elements sourceTabs = doc.select(".anthology-tab a");
            Elements sourceBodies = doc.select(".anthology-list .anthology-list-box, .anthology-list-box");
            for (int index = 0; index < sourceBodies.size(); index++) {
                Element sourceBody = sourceBodies.get(index);
                PlayLine line = new PlayLine();
                line.name = index < sourceTabs.size()
                        ? clean(sourceTabs.get(index).text())
                        : "线路" + (index + 1);
                if (blank(line.name)) line.name = "线路" + (index + 1);
                for (Element anchor : sourceBody.select("a[href*=\"/watch/\"]")) {
                    String href = absoluteAttr(anchor, "href");
                    if (blank(href) || !urls.add(href)) continue;
                    Episode episode = new Episode();
                    episode.title = firstNonBlank(clean(anchor.text()), clean(anchor.attr("title")),
                            "第" + (line.episodes.size() + 1) + "集");
                    episode.url = href;
                    line.episodes.add(episode);
                }
                if (!line.episodes.isEmpty()) lines.add(line);
            }
            if (lines.isEmpty()) {
                PlayLine line = new PlayLine();
                line.name = firstNonBlank(sourceTabs.isEmpty() ? "" : clean(sourceTabs.first().text()), "线路1");
                for (Element anchor : doc.select("a[href*=\"/watch/\"]")) {
                    String href = absoluteAttr(anchor, "href");
                    if (blank(href) || !urls.add(href)) continue;
                    Episode episode = new Episode();
                    episode.title = firstNonBlank(clean(anchor.text()), clean(anchor.attr("title")),
                            "第" + (line.episodes.size() + 1) + "集");
                    episode.url = href;
                    line.episodes.add(episode);
                }
                if (!line.episodes.isEmpty()) lines.add(line);
            }
            return lines;
        }

        private Map<String, String> parseJsonLd() {
            Map<String, String> values = new LinkedHashMap<String, String>();
            for (Element script : doc.select("script[type=application/ld+json]")) {
                try {
                    JsonElement root = JsonParser.parseString(blank(script.data()) ? script.html() : script.data());
                    JsonObject object = findMovieObject(root);
                    if (object == null) continue;
                    putJsonString(values, "name", object.get("name"));
                    putJsonString(values, "description", object.get("description"));
                    putJsonString(values, "image", object.get("image"));
                    putJsonString(values, "date", object.get("datePublished"));
                    putJsonString(values, "language", object.get("inLanguage"));
                    putJsonString(values, "type", object.get("genre"));
                    putJsonNames(values, "director", object.get("director"));
                    putJsonNames(values, "actors", object.has("actor") ? object.get("actor") : object.get("actors"));
                    putJsonNames(values, "region", object.get("countryOfOrigin"));
                    break;
                } catch (Exception ignored) {
                }
            }
            return values;
        }

        private JsonObject findMovieObject(JsonElement element) {
            if (element == null || element.isJsonNull()) return null;
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has("@graph")) return findMovieObject(object.get("@graph"));
                return object;
            }
            if (element.isJsonArray()) {
                for (JsonElement child : element.getAsJsonArray()) {
                    JsonObject found = findMovieObject(child);
                    if (found != null && (found.has("name") || found.has("headline"))) return found;
                }
            }
            return null;
        }

        private void putJsonString(Map<String, String> values, String key, JsonElement element) {
            if (element == null || element.isJsonNull()) return;
            if (element.isJsonPrimitive()) values.put(key, element.getAsString());
            else if (element.isJsonArray() && !element.getAsJsonArray().isEmpty()) {
                putJsonString(values, key, element.getAsJsonArray().get(0));
            } else if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has("url")) putJsonString(values, key, object.get("url"));
                else if (object.has("name")) putJsonString(values, key, object.get("name"));
            }
        }

        private void putJsonNames(Map<String, String> values, String key, JsonElement element) {
            if (element == null || element.isJsonNull()) return;
            List<String> names = new ArrayList<String>();
            if (element.isJsonArray()) {
                for (JsonElement child : element.getAsJsonArray()) collectName(names, child);
            } else {
                collectName(names, element);
            }
            if (!names.isEmpty()) values.put(key, joinStrings(" / ", names));
        }

        private void collectName(List<String> names, JsonElement element) {
            if (element == null || element.isJsonNull()) return;
            if (element.isJsonPrimitive()) names.add(element.getAsString());
            else if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has("name")) names.add(object.get("name").getAsString());
            }
        }

        private Elements selectCustom(Element root, String key) {
            String selector = selectors.get(key);
            if (blank(selector)) return new Elements();
            try {
                return root.select(baseSelector(selector));
            } catch (Exception ex) {
                response.warnings.add("自定义选择器无效 [" + key + "]: " + ex.getMessage());
                return new Elements();
            }
        }

        private String readSpec(Element root, String selectorSpec, boolean absolute) {
            if (blank(selectorSpec)) return "";
            try {
                String css = baseSelector(selectorSpec);
                Element element = blank(css) ? root : root.selectFirst(css);
                if (element == null) return "";
                String target = specOperator(selectorSpec);
                if (target.equals("text")) return clean(element.text());
                if (target.equals("html")) return element.html().trim();
                String value = element.attr(target);
                return absolute ? resolveUrl(root.baseUri(), value) : clean(value);
            } catch (Exception ex) {
                response.warnings.add("自定义选择器无效 [" + selectorSpec + "]: " + ex.getMessage());
                return "";
            }
        }

        private String readUrl(Element root, String selectorSpec, List<String> defaults, List<String> attrs) {
            String custom = readSpec(root, selectorSpec, true);
            if (!blank(custom)) return custom;
            for (String selector : defaults) {
                Element element = root.selectFirst(selector);
                if (element == null && root.is(selector)) element = root;
                if (element == null) continue;
                for (String attr : attrs) {
                    String value = absoluteAttr(element, attr);
                    if (!blank(value) && !value.startsWith("data:")) return value;
                }
                String backgroundUrl = styleBackgroundUrl(element.attr("style"));
                if (!blank(backgroundUrl)) return resolveUrl(root.baseUri(), backgroundUrl);
            }
            return "";
        }

        private String readText(Element root, List<String> selectors) {
            for (String selector : selectors) {
                Element element = root.selectFirst(selector);
                if (element == null && root.is(selector)) element = root;
                if (element == null) continue;
                String value = selector.startsWith("meta") ? element.attr("content") : element.text();
                if (!blank(value)) return clean(value);
            }
            return "";
        }

        private String attrFirst(Element root, String selector, String attr) {
            Element element = root.selectFirst(selector);
            return element == null ? "" : clean(element.attr(attr));
        }

        private String specUrl(Element anchor, String selectorSpec, String fallbackAttr) {
            if (blank(selectorSpec)) return absoluteAttr(anchor, fallbackAttr);
            String operator = specOperator(selectorSpec);
            String value = operator.equals("text") ? anchor.text() : anchor.attr(operator);
            return resolveUrl(anchor.baseUri(), value);
        }

        private String absoluteAttr(Element element, String attr) {
            if (!element.hasAttr(attr)) return "";
            String value = element.attr(attr).trim();
            if ("srcset".equalsIgnoreCase(attr) && !value.isEmpty()) {
                value = value.split(",", 2)[0].trim().split("\\s+", 2)[0];
                return resolveUrl(element.baseUri(), value);
            }
            String absolute = element.absUrl(attr);
            if (!blank(absolute)) return absolute;
            return resolveUrl(element.baseUri(), value);
        }

        private String findLabel(String key, String... labels) {
            String custom = selectors.get(key);
            if (!blank(custom)) {
                String value = readSpec(doc, custom, false);
                if (!blank(value)) return value;
            }
            for (Element element : doc.select(
                    ".module-info-item, .stui-content__detail p, .myui-content__detail p, .data, .info, li, p, span")) {
                String value = clean(element.text());
                if (value.length() > 350) continue;
                for (String label : labels) {
                    Matcher matcher = Pattern.compile("(?i)"
                            + Pattern.quote(label) + "\\s*[:：]\\s*(.+)").matcher(value);
                    if (matcher.find()) return trimAtNextLabel(matcher.group(1));
                }
            }
            return extractLabel(doc.body(), labels);
        }

        private String extractLabel(Element root, String... labels) {
            String text = root == null ? "" : root.text();
            String labelPattern = "(?:导演|主演|演员|日期|上映|年份|地区|国家|语言|类型|Director|Actors?|Starring|Year|Region|Country|Language|Genre|Type)";
            for (String label : labels) {
                Matcher matcher = Pattern.compile("(?i)"
                                + Pattern.quote(label) + "\\s*[:：]\\s*(.{1,160}?)(?=\\s+" + labelPattern + "\\s*[:：]|$)")
                        .matcher(text);
                if (matcher.find()) return clean(matcher.group(1));
            }
            return "";
        }

        private String trimAtNextLabel(String value) {
            String label = "(?:导演|主演|演员|日期|上映|年份|地区|国家|语言|类型|Director|Actors?|Starring|Year|Region|Country|Language|Genre|Type)";
            Matcher matcher = Pattern.compile("(?i)\\s+" + label + "\\s*[:：]").matcher(value);
            return clean(matcher.find() ? value.substring(0, matcher.start()) : value);
        }

        private String baseSelector(String spec) {
            if (blank(spec)) return "";
            int index = spec.lastIndexOf('@');
            if (index > 0) return spec.substring(0, index).trim();
            if (spec.endsWith("::text")) return spec.substring(0, spec.length() - 6).trim();
            if (spec.endsWith("::html")) return spec.substring(0, spec.length() - 6).trim();
            return spec.trim();
        }

        private String specOperator(String spec) {
            if (spec.endsWith("::html")) return "html";
            if (spec.endsWith("::text")) return "text";
            int index = spec.lastIndexOf('@');
            if (index > 0 && index < spec.length() - 1) return spec.substring(index + 1).trim();
            return "text";
        }

        private String styleBackgroundUrl(String style) {
            Matcher matcher = Pattern.compile("(?i)url\\(['\"]?([^)'\"]+)['\"]?\\)")
                    .matcher(style == null ? "" : style);
            return matcher.find() ? matcher.group(1) : "";
        }

        private String normalizeMode(String value) {
            if (blank(value)) return "auto";
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            switch (normalized) {
                case "home": case "homepage": case "首页": case "列表": return "list";
                case "搜索": case "searchpage": return "search";
                case "详情": case "detailpage": return "detail";
                case "播放": case "playerpage": return "player";
                default: return normalized;
            }
        }

        private String resolveUrl(String baseUri, String value) {
            if (blank(value)) return "";
            String url = decodeEscapes(value.trim()).replace("&amp;", "&");
            if (url.startsWith("data:") || url.startsWith("javascript:") || url.startsWith("#")) return "";
            try {
                if (url.startsWith("//")) {
                    URI base = URI.create(blank(baseUri) ? request.url : baseUri);
                    return (blank(base.getScheme()) ? "https" : base.getScheme()) + ":" + url;
                }
                URI parsed = URI.create(url.replace(" ", "%20"));
                if (parsed.isAbsolute()) return parsed.toString();
                URI base = URI.create(blank(baseUri) ? request.url : baseUri);
                return base.resolve(parsed).toString();
            } catch (Exception ignored) {
                try {
                    return new URL(new URL(blank(baseUri) ? request.url : baseUri), url).toString();
                } catch (Exception ignoredAgain) {
                    return url;
                }
            }
        }

        private String decodeEscapes(String value) {
            if (value == null) return "";
            return value.replace("\\/", "/")
                    .replace("\\u002F", "/").replace("\\u002f", "/")
                    .replace("\\u003A", ":").replace("\\u003a", ":")
                    .replace("\\u0026", "&");
        }

        private boolean isDirectMediaUrl(String value) {
            if (blank(value)) return false;
            try {
                String path = URI.create(value).getPath();
                if (path == null) return false;
                String lower = path.toLowerCase(Locale.ROOT);
                return lower.endsWith(".m3u8") || lower.endsWith(".mp4")
                        || lower.endsWith(".flv") || lower.endsWith(".webm")
                        || lower.endsWith(".mkv") || lower.endsWith(".mov")
                        || lower.endsWith(".mpd");
            } catch (Exception ignored) {
                String lower = value.split("[?#]", 2)[0].toLowerCase(Locale.ROOT);
                return lower.endsWith(".m3u8") || lower.endsWith(".mp4")
                        || lower.endsWith(".flv") || lower.endsWith(".webm")
                        || lower.endsWith(".mkv") || lower.endsWith(".mov")
                        || lower.endsWith(".mpd");
            }
        }

        private boolean isMedia(String url) {
            if (blank(url)) return false;
            String lower = url.toLowerCase(Locale.ROOT);
            return lower.contains(".m3u8") || lower.contains(".mp4")
                    || lower.contains(".flv") || lower.contains(".webm") || lower.contains(".mkv")
                    || lower.contains(".mov") || lower.contains(".mpd");
        }

        private boolean hasCustomSelector() {
            for (String value : selectors.values()) if (!blank(value)) return true;
            return false;
        }

        private boolean hasAnySelector(Element root, List<String> selectors) {
            for (String selector : selectors) if (!root.select(selector).isEmpty()) return true;
            return false;
        }


        private String urlDecode(String value) {
            try {
                return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
            } catch (Exception ignored) {
                return value;
            }
        }

        private String decodeBase64(String value) {
            if (blank(value)) return "";
            String normalized = value.trim().replace('-', '+').replace('_', '/');
            int remainder = normalized.length() % 4;
            if (remainder != 0) normalized += "====".substring(remainder);
            try {
                ByteString bytes = ByteString.decodeBase64(normalized);
                return bytes == null ? "" : bytes.utf8();
            } catch (Exception ignored) {
                return "";
            }
        }

        private String joinStrings(String separator, Collection<String> values) {
            StringBuilder builder = new StringBuilder();
            for (String value : values) {
                if (builder.length() > 0) builder.append(separator);
                builder.append(value == null ? "" : value);
            }
            return builder.toString();
        }

        private String cleanTitle(String title) {
            if (blank(title)) return "";
            return clean(title.split("\\s*[|｜_]\\s*|\\s+[-–—]\\s+", 2)[0]);
        }

        private String clean(String text) {
            if (text == null) return "";
            return text.replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
        }

        private String firstNonBlank(String... values) {
            for (String value : values) if (!blank(value)) return clean(value);
            return "";
        }
    }
}
