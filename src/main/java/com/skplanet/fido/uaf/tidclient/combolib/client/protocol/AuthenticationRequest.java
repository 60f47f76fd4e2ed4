/*
 * A parsed UAF authentication request. Its fields have getters only, so they are filled when the
 * JSON is read.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import java.util.List;

/** A UAF authentication request, with the texts to confirm if any. */
public class AuthenticationRequest {
    private OperationHeader header;
    private String challenge;
    /**
     * May be null when there is nothing to confirm; AuthenticateRequest passes it on as is.
     */
    private List<Transaction> transaction;
    private Policy policy;

    public OperationHeader getHeader() {
        return header;
    }

    public String getChallenge() {
        return challenge;
    }

    public List<Transaction> getTransaction() {
        return transaction;
    }

    public Policy getPolicy() {
        return policy;
    }

    /** A text to confirm: contentType and base64url content. */
    public static class Transaction {
        public String contentType;
        public String content;
    }
}
