/*
 * Maps each status name to its numeric code, and getMessage maps a code back to a name.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

/**
 * Status codes shared by the authenticator, the ASM, the UAF client and the RP side. The codes 1, 2
 * and 4 are left free: the RP side reads them as its own outcomes (new request, pass-through,
 * consent).
 */
public enum AuthenticatorStatus {
    OK(0x00),
    USER_FORCE_CANCEL(0x03),
    NO_SUITABLE_AUTHENTICATOR(0x05),
    PROTOCOL_ERROR(0x06),
    UNTRUSTED_FACET_ID(0x07),
    KEY_DISAPPEARD_PERMANENTLY(0x09),
    NOT_FOUND_AUTHENTICATOR(0x0A),
    AUTHORIZE_FAIL(0x0B),
    NETWORK_ERROR(0x0C),
    ERR_UNKNOWN(0xFF);

    private final short code;

    AuthenticatorStatus(int code) {
        // Stored as a short. Every code listed fits, the largest being 0xFF (255).
        this.code = (short) code;
    }

    public short getCode() {
        return code;
    }

    /** The name of the status with this code, or ERR_UNKNOWN's. */
    public static String getMessage(int code) {
        for (AuthenticatorStatus status : values()) {
            // The int argument is compared with the stored short. getMessage(10) returns
            // "NOT_FOUND_AUTHENTICATOR", and any unlisted code such as 1200 falls through to
            // "ERR_UNKNOWN".
            if (status.code == code) {
                return status.name();
            }
        }
        return ERR_UNKNOWN.name();
    }
}
