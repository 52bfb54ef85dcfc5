package com.selsato.parser;

import java.util.LinkedHashMap;
import java.util.Map;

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
}
