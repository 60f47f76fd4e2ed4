/*
 * Carries a registration's inputs. Validity depends only on the three strings.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message;

import android.text.TextUtils;

/** The args of an ASM Register request. */
public class RegisterRequest {
    private String appID;
    private String username;
    private String finalChallenge;
    private int attestationType;

    public String getAppID() {
        return appID;
    }

    public String getUsername() {
        return username;
    }

    public String getFinalChallenge() {
        return finalChallenge;
    }

    public int getAttestationType() {
        return attestationType;
    }

    public boolean isValid() {
        // attestationType is not checked, and when it is never set it keeps the int default of 0.
        return !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(finalChallenge);
    }
}
