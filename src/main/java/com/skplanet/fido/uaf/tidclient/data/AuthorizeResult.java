/*
 * Carries the result of an authorize request. The integer code and the message are fixed at
 * construction from an AuthenticatorStatus. The callback code, access token, client id and detail
 * code are filled in later by setters and stay null until set.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;

/** The outcome of an authorize request: a code or an access token, or the failure. */
public class AuthorizeResult {
    private final int code;
    private final String message;
    private String callBackCode;
    private String accessToken;
    private String clientId;
    private String detailCode;

    /**
     * Uses the status's enum name as the message, so a status with no explicit text still reports
     * something readable.
     */
    public AuthorizeResult(AuthenticatorStatus status) {
        this(status, status.name());
    }

    /**
     * Keeps only the status's numeric code, not the status itself, and the message may differ from
     * the status name.
     */
    public AuthorizeResult(AuthenticatorStatus status, String message) {
        this.code = status.getCode();
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getCallBackCode() {
        return callBackCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDetailCode() {
        return detailCode;
    }

    public void setCallBackCode(String callBackCode) {
        this.callBackCode = callBackCode;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setDetailCode(String detailCode) {
        this.detailCode = detailCode;
    }
}
