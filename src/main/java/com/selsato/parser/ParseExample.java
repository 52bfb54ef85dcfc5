/*
 * Command-line entry that builds the same input Map a host app would pass (the page URL, plus the
 * mode when a second argument is given), runs the parse, and prints the response Map as indented
 * JSON.
 */
package com.selsato.parser;

import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/** 示例：像宿主应用一样以 Map 调用解析，并把结果 Map 以 JSON 打印。参数：页面 URL [模式]。 */
public final class ParseExample {

    private ParseExample() {
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("Usage: ParseExample URL [MODE]");
            // Exit code 2 marks a usage error, apart from the 1 used when parsing throws.
            System.exit(2);
        }
        Map<String, Object> input = new LinkedHashMap<String, Object>();
        input.put("url", args[0]);
        if (args.length > 1) input.put("mode", args[1]);
        try {
            ParserCore.ParseResponse response = ParserCore.parse(ParserCore.parseRequestFromMap(input));
            System.out.println(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                    .toJson(ParserCore.parseResponseToMap(response)));
        } catch (Exception ex) {
            // Some exceptions carry no message, so the class name is printed instead of "null".
            System.err.println(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            System.exit(1);
        }
    }
}
