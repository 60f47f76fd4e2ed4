/*
 * Carries an authentication's inputs.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message;

import android.text.TextUtils;

import java.util.List;

/** The args of an ASM Authenticate request. */
public class SignRequest {
    private String appID;
    private List<String> keyIDs;
    private String finalChallenge;
    private List<Transaction> transaction;

    public String getAppID() {
        return appID;
    }

    public List<String> getKeyIDs() {
        return keyIDs;
    }

    public String getFinalChallenge() {
        return finalChallenge;
    }

    public List<Transaction> getTransaction() {
        return transaction;
    }

    public boolean isValid() {
        // Only appID and finalChallenge are required. keyIDs and transaction may be null or empty
        // and still pass.
        return !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(finalChallenge);
    }

    /** A text to confirm: contentType and base64url content. */
    public static class Transaction {
        public String contentType;
        public String content;
    }
}
