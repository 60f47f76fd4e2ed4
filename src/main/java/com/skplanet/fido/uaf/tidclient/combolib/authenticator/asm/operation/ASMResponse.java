/*
 * Holds the three parts of an ASM reply, filled in through setters.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation;

/** An ASM response: the status, the request type's data and the extensions. */
public class ASMResponse {
    /**
     * Stays 0 until setStatusCode is called, while responseData and exts stay null.
     */
    private int statusCode;
    private Object responseData;
    private Object exts;

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setResponseData(Object responseData) {
        this.responseData = responseData;
    }

    public void setExts(Object exts) {
        this.exts = exts;
    }
}
