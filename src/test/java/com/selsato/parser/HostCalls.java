package com.selsato.parser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Test helper: builds Maps and calls the library the way a host app does. */
final class HostCalls {

    private HostCalls() {
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int index = 0; index < pairs.length; index += 2) map.put((String) pairs[index], pairs[index + 1]);
        return map;
    }

    static Map<String, Object> parse(Map<String, Object> input) throws Exception {
        return ParserCore.parseResponseToMap(ParserCore.parse(ParserCore.parseRequestFromMap(input)));
    }

    /** Sends every request, whatever its host, to the local server; returns the selector it replaced. */
    static ProxySelector routeAllTo(final MockWebServer server) {
        ProxySelector original = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(server.getHostName(), server.getPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException ex) {
            }
        });
        return original;
    }

    /** Serves each page by the request's target (a path, or the whole URL when it came through a proxy); others 404. */
    static void serve(MockWebServer server, final Map<String, String> pages) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String html = pages.get(request.getRequestLine().split(" ")[1]);
                return html == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
            }
        });
    }
}
