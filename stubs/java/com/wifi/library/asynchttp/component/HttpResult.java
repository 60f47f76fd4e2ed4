package com.wifi.library.asynchttp.component;

/**
 * Stand-in for the HTTP library's result type, which no registry serves: the body as received and
 * the object parsed from it.
 */
public class HttpResult {
    private final String body;
    private final Object result;

    public HttpResult(String body, Object result) {
        this.body = body;
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    @Override
    public String toString() {
        return body;
    }
}
