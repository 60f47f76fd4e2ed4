/*
 * Carries the two values a deregistration needs. The fields have no setters, so only reflection or
 * code in this class can fill them.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message;

import android.text.TextUtils;

/** The args of an ASM Deregister request. */
public class DeregisterRequest {
    private String appID;
    private String keyID;

    public String getAppID() {
        return appID;
    }

    public String getKeyID() {
        return keyID;
    }

    /**
     * Uses TextUtils.isEmpty, so null and "" both count as missing.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(keyID);
    }
}
