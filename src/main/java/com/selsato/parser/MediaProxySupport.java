/*
 * Rewrites HLS playlists so that the media URLs they reference point back through a proxy
 * endpoint. rewritePlaylist walks the text line by line. Tag lines have their URI attributes
 * rewritten, and other non-blank lines are treated as URLs. Each reference is resolved against the
 * playlist URL and then wrapped by proxyUrl, which adds the target and an optional referer as
 * encoded query parameters. isPlaylist lets a caller decide whether a fetched response needs this
 * rewriting, and every member is static with no shared state.
 */
package com.selsato.parser;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaProxySupport {
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("(?i)URI=([\"'])(.*?)\\1");
    private static final Pattern URI_ATTRIBUTE_UNQUOTED = Pattern.compile("(?i)URI=([^,\\s]+)");

    private MediaProxySupport() {
    }

    public static boolean isPlaylist(String contentType, String url) {
        String type = contentType == null ? "" : contentType.toLowerCase();
        String path = url == null ? "" : url.toLowerCase();
        // A URL such as "/live/index.m3u8?token=1" matches because an optional query or fragment
        // may follow the extension.
        return type.contains("mpegurl") || type.contains("m3u8") || path.matches(".*\\.m3u8(?:[?#].*)?$");
    }

    public static String proxyUrl(String proxyBase, String target, String referer) {
        StringBuilder value = new StringBuilder(proxyBase);
        // Uses '&' when the base already carries a query string, so the proxy's own parameters are
        // kept.
        value.append(proxyBase.contains("?") ? '&' : '?');
        value.append("url=").append(encode(target));
        if (referer != null && !referer.trim().isEmpty()) {
            value.append("&referer=").append(encode(referer));
        }
        return value.toString();
    }

    public static String rewritePlaylist(String playlist, String playlistUrl, String proxyBase, String referer) {
        if (playlist == null || playlist.isEmpty()) {
            // A null playlist yields an empty string rather than null.
            return playlist == null ? "" : playlist;
        }
        // Line endings are normalised first, and the -1 limit keeps trailing empty strings so a
        // final newline survives the rejoin.
        String[] lines = playlist.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        // Without an explicit referer, the playlist's own URL is forwarded as the referer.
        String originReferer = referer == null || referer.trim().isEmpty() ? playlistUrl : referer.trim();
        StringBuilder result = new StringBuilder(playlist.length() + 256);
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                if (trimmed.startsWith("#")) {
                    line = rewriteUriAttributes(line, playlistUrl, proxyBase, originReferer);
                } else {
                    line = proxyUrl(proxyBase, resolve(playlistUrl, trimmed), originReferer);
                }
            }
            result.append(line);
            if (index < lines.length - 1) {
                result.append('\n');
            }
        }
        return result.toString();
    }

    private static String rewriteUriAttributes(String line, String playlistUrl, String proxyBase, String referer) {
        Matcher matcher = URI_ATTRIBUTE.matcher(line);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String quote = matcher.group(1);
            String replacement = "URI=" + quote + proxyUrl(proxyBase, resolve(playlistUrl, matcher.group(2)), referer) + quote;
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        String rewrittenQuoted = buffer.toString();

        // Second pass: URI values written without quotes; quoted ones were handled above.
        Matcher unquotedMatcher = URI_ATTRIBUTE_UNQUOTED.matcher(rewrittenQuoted);
        StringBuffer unquotedBuffer = new StringBuffer();
        while (unquotedMatcher.find()) {
            String value = unquotedMatcher.group(1);
            // A value starting with a quote comes from the first pass and is copied back
            // unchanged, so it is not proxied twice.
            if (value.startsWith("\"") || value.startsWith("'")) {
                unquotedMatcher.appendReplacement(unquotedBuffer, Matcher.quoteReplacement(unquotedMatcher.group()));
                continue;
            }
            String replacement = "URI=" + proxyUrl(proxyBase, resolve(playlistUrl, value), referer);
            unquotedMatcher.appendReplacement(unquotedBuffer, Matcher.quoteReplacement(replacement));
        }
        unquotedMatcher.appendTail(unquotedBuffer);
        return unquotedBuffer.toString();
    }

    private static String resolve(String base, String reference) {
        try {
            // Spaces are escaped because URI.create rejects them, and any parse failure returns
            // the reference unchanged.
            URI parsed = URI.create(reference.replace(" ", "%20"));
            if (parsed.isAbsolute()) {
                return parsed.toString();
            }
            return URI.create(base).resolve(parsed).toString();
        } catch (Exception ignored) {
            return reference;
        }
    }

    private static String encode(String value) {
        try {
            // Uses form encoding, so a space becomes '+' and '&' becomes "%26".
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return value == null ? "" : value;
        }
    }
}
