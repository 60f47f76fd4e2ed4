/*
 * Data shape for a FIDO challenge, filled from JSON by Gson and read through getters. There are no
 * setters, and Gson matches the field name transaction_id to the JSON key by default.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol;

import java.util.ArrayList;
import java.util.List;

/** A FIDO request to make: op, transaction, the authenticator kinds (amr) and the user. */
public class FidoChallengeData {
    private String op;
    private String amr;
    private String transaction_id;
    private List<Authenticator> authenticators;

    public String getOp() {
        return op;
    }

    public String getAmr() {
        return amr;
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public List<Authenticator> getAuthenticators() {
        // A missing list gives a new empty list on each call, so adding to the returned list
        // changes nothing that is stored.
        return authenticators == null ? new ArrayList<Authenticator>() : authenticators;
    }

    public static class Authenticator {
        private String username;

        public String getUsername() {
            return username;
        }
    }
}
