/*
 * Mutable holder for a failed request, filled through setters: the error code, the error body, the
 * response headers and a tag.
 */
package com.skplanet.fido.uaf.tidclient.network.data;

import java.util.Map;

/** A request that got an error answer (code, body, headers) or none (NETWORK_ERROR). */
public class RpNetworkError {
    private int errorCode;
    private String errorBody;
    /**
     * Raw Map type, so keys and values are not type-checked and readers must cast whatever they
     * take out.
     */
    private Map responseHeader;
    private Object tag;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public Map getResponseHeader() {
        return responseHeader;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorBody(String errorBody) {
        this.errorBody = errorBody;
    }

    public void setResponseHeader(Map responseHeader) {
        this.responseHeader = responseHeader;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
