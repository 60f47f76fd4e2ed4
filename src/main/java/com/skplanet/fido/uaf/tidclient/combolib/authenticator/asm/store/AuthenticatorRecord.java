/*
 * Ties a stored key to the app, the caller, the user and the authenticator it belongs to.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.store;

/** One registration kept by the ASM: which caller registered which key for which app and user. */
public class AuthenticatorRecord {
    /**
     * No setters exist, so every field keeps its constructor value.
     */
    private String appID;
    private String keyID;
    /**
     * Kept as a String, unlike the byte arrays that KeyHandleEntry and RegisterResponse use.
     */
    private String keyHandle;
    private String callerID;
    private String userName;
    /**
     * An index, not a reference, so the record does not hold an authenticator object.
     */
    private int authenticatorIndex;

    public AuthenticatorRecord(String appID, String keyID, String keyHandle, String callerID, String userName, int authenticatorIndex) {
        this.appID = appID;
        this.keyID = keyID;
        this.keyHandle = keyHandle;
        this.callerID = callerID;
        this.userName = userName;
        this.authenticatorIndex = authenticatorIndex;
    }

    public String getAppID() {
        return appID;
    }

    public String getKeyID() {
        return keyID;
    }

    public String getKeyHandle() {
        return keyHandle;
    }

    public String getCallerID() {
        return callerID;
    }

    public String getUserName() {
        return userName;
    }

    public int getAuthenticatorIndex() {
        return authenticatorIndex;
    }
}
