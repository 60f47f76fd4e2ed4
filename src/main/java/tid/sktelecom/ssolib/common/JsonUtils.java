/*
 * Reads JSON text into a given class with Gson.
 */
package tid.sktelecom.ssolib.common;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public final class JsonUtils {
    private JsonUtils() {
    }

    /** The object of the JSON text, or null for null or malformed text. */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonSyntaxException e) {
            SSOLog.error(e.toString());
            return null;
        }
    }
}
