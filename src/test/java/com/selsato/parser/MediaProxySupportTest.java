/*
 * Checks the media proxy helpers: detecting HLS playlists, building proxy URLs, and rewriting
 * playlists so every URI they name goes through the proxy.
 */
package com.selsato.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MediaProxySupportTest {

    private static final String PROXY = "http://127.0.0.1:9000/p";

    @Test
    void isPlaylistByContentTypeOrUrl() {
        // A playlist is recognised either by content type, matched without regard to case, or by
        // an m3u8 path extension in any case with the query ignored; m3u8 inside the query alone
        // does not count.
        assertTrue(MediaProxySupport.isPlaylist("application/vnd.apple.mpegURL", "http://h/stream"));
        assertTrue(MediaProxySupport.isPlaylist(null, "http://h/a/B.M3U8?x=1"));
        assertFalse(MediaProxySupport.isPlaylist("video/mp4", "http://h/a.mp4?u=m3u8"));
    }

    @Test
    void proxyUrlAppendsTargetAndOptionalReferer() {
        assertEquals(PROXY + "?url=http%3A%2F%2Fh%2Fa.ts%3Fk%3D1&referer=http%3A%2F%2Fr%2F",
                MediaProxySupport.proxyUrl(PROXY, "http://h/a.ts?k=1", "http://r/"));
        // When the proxy URL already has a query, the target is added with an ampersand, and a
        // blank referer is left out entirely.
        assertEquals(PROXY + "?s=1&url=http%3A%2F%2Fh%2Fa.ts",
                MediaProxySupport.proxyUrl(PROXY + "?s=1", "http://h/a.ts", " "));
    }

    @Test
    void rewritePlaylistProxiesEveryUri() {
        // CRLF line endings, a quoted key URI, an unquoted map URI, a relative segment, and an
        // absolute segment padded with spaces.
        String playlist = "#EXTM3U\r\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x1\r\n"
                + "#EXT-X-MAP:URI=init.mp4\r\n"
                + "seg1.ts\r\n"
                + "  https://cdn.example/seg2.ts  \r\n";
        String base = "http://h/live/index.m3u8";
        String referer = "&referer=http%3A%2F%2Fh%2Flive%2Findex.m3u8";
        String expected = "#EXTM3U\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"" + PROXY + "?url=http%3A%2F%2Fh%2Flive%2Fkey.bin" + referer + "\",IV=0x1\n"
                + "#EXT-X-MAP:URI=" + PROXY + "?url=http%3A%2F%2Fh%2Flive%2Finit.mp4" + referer + "\n"
                + PROXY + "?url=http%3A%2F%2Fh%2Flive%2Fseg1.ts" + referer + "\n"
                + PROXY + "?url=https%3A%2F%2Fcdn.example%2Fseg2.ts" + referer + "\n";
        // With a null referer, the playlist's own URL is sent as the referer. Relative URIs
        // resolve against its directory, padding is trimmed, and lines are joined with plain
        // newlines.
        assertEquals(expected, MediaProxySupport.rewritePlaylist(playlist, base, PROXY, null));
    }
}
