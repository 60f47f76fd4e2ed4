/*
 * A UAF policy. Each inner list of accepted is one combination, whose criteria PolicyMatcher fills
 * with different authenticators.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import java.util.List;

/** Which authenticators the server accepts: combinations of criteria, and the disallowed ones. */
public class Policy {
    public List<List<MatchCriteria>> accepted;
    public List<MatchCriteria> disallowed;

    /** Criteria an authenticator meets when every field that is set matches. */
    public static class MatchCriteria {
        public List<String> aaid;
        /**
         * Plays no part in matching; AuthenticateRequest uses it to choose which key ids to send.
         */
        public List<String> keyIDs;
        public Long userVerification;
        public Integer keyProtection;
        public List<Integer> authenticationAlgorithms;
        public List<String> assertionSchemes;
    }
}
