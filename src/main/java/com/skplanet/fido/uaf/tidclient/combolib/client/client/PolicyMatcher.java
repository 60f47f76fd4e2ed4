/*
 * Drops every authenticator that any disallowed criterion matches, then turns each accepted
 * combination into candidate groups built from the rest. matches is the single test for both
 * steps. The result follows the order of the accepted combinations and, within a one-criterion
 * combination, the order of the authenticator list.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Policy;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches authenticators against a policy. Each accepted combination whose criteria are all met
 * gives a group; a one-criterion combination gives a group per authenticator that meets it.
 * Disallowed authenticators are never used.
 */
public final class PolicyMatcher {
    private PolicyMatcher() {
    }

    public static List<ArrayList<AuthenticatorInfo>> matchAuthenticators(Policy policy, List<AuthenticatorInfo> authenticators) {
        List<ArrayList<AuthenticatorInfo>> groups = new ArrayList<>();
        // A null policy or accepted list gives an empty list, never null.
        if (policy == null || policy.accepted == null) {
            return groups;
        }
        List<AuthenticatorInfo> allowed = new ArrayList<>();
        for (AuthenticatorInfo info : authenticators) {
            boolean disallowed = false;
            if (policy.disallowed != null) {
                for (Policy.MatchCriteria criteria : policy.disallowed) {
                    // Every disallowed criterion is tried, and a single match is enough to drop
                    // the authenticator.
                    disallowed |= matches(criteria, info);
                }
            }
            if (!disallowed) {
                allowed.add(info);
            }
        }
        for (List<Policy.MatchCriteria> combination : policy.accepted) {
            if (combination.size() == 1) {
                for (AuthenticatorInfo info : allowed) {
                    if (matches(combination.get(0), info)) {
                        ArrayList<AuthenticatorInfo> group = new ArrayList<>();
                        group.add(info);
                        groups.add(group);
                    }
                }
                continue;
            }
            // Each criterion takes the first allowed authenticator that meets it and is not yet in
            // the group, so no authenticator fills two places. The choice is greedy. Example:
            // criteria [matches X or Y, matches X only] over authenticators [X, Y] put X in the
            // first place and then find nothing for the second, although Y then X would fit.
            ArrayList<AuthenticatorInfo> group = new ArrayList<>();
            for (Policy.MatchCriteria criteria : combination) {
                for (AuthenticatorInfo info : allowed) {
                    if (!group.contains(info) && matches(criteria, info)) {
                        group.add(info);
                        break;
                    }
                }
            }
            // A group counts only when every criterion found its own authenticator; an empty
            // combination never gives a group.
            if (!combination.isEmpty() && group.size() == combination.size()) {
                groups.add(group);
            }
        }
        return groups;
    }

    static boolean matches(Policy.MatchCriteria criteria, AuthenticatorInfo info) {
        // A null field sets no constraint. userVerification and keyProtection match when the masks
        // share any bit: masks 6 and 2 share bit 2 and match, while 6 and 1 do not. A list field
        // matches only when it contains the authenticator's value.
        return (criteria.aaid == null || criteria.aaid.contains(info.aaid))
                && (criteria.userVerification == null || (criteria.userVerification & info.userVerification) != 0)
                && (criteria.keyProtection == null || (criteria.keyProtection & info.keyProtection) != 0)
                && (criteria.authenticationAlgorithms == null || criteria.authenticationAlgorithms.contains(info.authenticationAlgorithm))
                && (criteria.assertionSchemes == null || criteria.assertionSchemes.contains(info.assertionScheme));
    }
}
