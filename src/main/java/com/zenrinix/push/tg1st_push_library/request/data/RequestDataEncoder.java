/*
 * Turns an alternating key/value string array into a request body.
 */
package com.zenrinix.push.tg1st_push_library.request.data;

public interface RequestDataEncoder {
    String encode(String[] keyValues);
}
