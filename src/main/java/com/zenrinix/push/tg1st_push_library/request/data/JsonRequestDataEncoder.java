/*
 * Serializes alternating keys and values into one JSON object wrapped in a one-element "data"
 * array.
 */
package com.zenrinix.push.tg1st_push_library.request.data;

public class JsonRequestDataEncoder implements RequestDataEncoder {
    @Override
    public String encode(String[] keyValues) {
        String res = "";
        res += "{\"data\":[{";
        // keyValues must have even length, or the last key's value lookup throws
        // ArrayIndexOutOfBoundsException; an empty array gives {"data":[{}]}.
        for (int i = 0; i < keyValues.length; i += 2) {
            res += "\"" + escape(keyValues[i]) + "\":\"" + escape(keyValues[i + 1]) + "\"";
            // A comma follows every pair except the last, e.g. {"a","1","b","2"} gives
            // {"data":[{"a":"1","b":"2"}]}.
            if (i != keyValues.length - 2) res += ",";
        }
        res += "}]}";
        return res;
    }

    // Escapes backslashes and quotes so a value cannot break out of its JSON string; a missing value is
    // sent empty, as the callers send a missing id
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
