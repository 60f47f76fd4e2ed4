/*
 * Parses text with Gson's JsonParser and turns any parsing or type error into a plain answer
 * instead of an exception.
 */
package com.skplanet.fido.uaf.tidclient.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Checks and reads JSON text. */
public final class JsonUtils {
    private JsonUtils() {
    }

    public static boolean isJson(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            // Only objects and arrays count, so text such as 5 or a quoted string parses but
            // returns false.
            return element.isJsonObject() || element.isJsonArray();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The object's int value at key, or -1. */
    public static int getIntValue(String json, String key) {
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            // A number stored as a string, such as "7", still reads as 7. A non-numeric value, or
            // text that is not an object, gives -1, the same as a missing key.
            return object.has(key) ? object.get(key).getAsInt() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
