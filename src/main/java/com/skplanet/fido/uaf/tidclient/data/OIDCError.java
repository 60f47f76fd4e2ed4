/*
 * Pairs an immutable code and error text with an optional response message that can be added
 * afterwards.
 */
package com.skplanet.fido.uaf.tidclient.data;

/** A failed request: its code, the reason, and the message received if any. */
public class OIDCError {
    private final int code;
    private final String error;
    private String responseMessage;

    public OIDCError(int code, String error) {
        this.code = code;
        this.error = error;
    }

    /**
     * Returns this, so an error can be built and filled in one expression, for example new
     * OIDCError(code, error).setResponseMessage(body).
     */
    public OIDCError setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
        return this;
    }

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
