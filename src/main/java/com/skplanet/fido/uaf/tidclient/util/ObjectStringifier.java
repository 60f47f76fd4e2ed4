/*
 * Serialises any object with a new default Gson, so a null value becomes the text null.
 */
package com.skplanet.fido.uaf.tidclient.util;

import com.google.gson.Gson;

/** Objects as JSON text. */
public final class ObjectStringifier {
    private ObjectStringifier() {
    }

    public static String stringify(Object value) {
        return new Gson().toJson(value);
    }
}
