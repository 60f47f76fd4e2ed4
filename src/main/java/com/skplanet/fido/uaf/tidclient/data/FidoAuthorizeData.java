/*
 * Parses the challenge JSON once with Gson. It then splits the amr string on whitespace into a
 * queue of authenticator kinds, which callers use up with popArm or peek at with getNextArm. A
 * null input, or a parse that yields null, falls back to an empty challenge, so the getters return
 * null instead of throwing.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.FidoChallengeData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The FIDO challenge another app sends (FidoChallengeData JSON: op, transaction_id, amr as the
 * authenticator kinds to try in order, "fpt" or "pin", and the authenticators with the user name).
 */
public class FidoAuthorizeData {
    private final FidoChallengeData challenge;
    private final List<String> arms = new ArrayList<>();

    public FidoAuthorizeData(String challengeJson) {
        // Gson can itself return null, for example for empty input, so that case joins the
        // null-input case in the fallback below.
        FidoChallengeData parsed = challengeJson == null ? null : new Gson().fromJson(challengeJson, FidoChallengeData.class);
        challenge = parsed == null ? new FidoChallengeData() : parsed;
        if (challenge.getAmr() != null && !challenge.getAmr().trim().isEmpty()) {
            // Example: amr " fpt  pin " trims to "fpt  pin" and splits into [fpt, pin]. Without
            // the trim, the leading space would add an empty first element.
            arms.addAll(Arrays.asList(challenge.getAmr().trim().split("\\s+")));
        }
    }

    /** The next kind to try, taken off the list; null when none is left. */
    public String popArm() {
        return arms.isEmpty() ? null : arms.remove(0);
    }

    /** The kind at this place among those left, or null. */
    public String getNextArm(int index) {
        // index counts from the front of what popArm has left, so index 0 is the next kind popArm
        // would return. A negative index throws.
        return index < arms.size() ? arms.get(index) : null;
    }

    public List<FidoChallengeData.Authenticator> getAuthenticators() {
        return challenge.getAuthenticators();
    }

    public String getOp() {
        return challenge.getOp();
    }

    public String getTransactionId() {
        return challenge.getTransaction_id();
    }

    public String getUserName() {
        // Uses only the first authenticator's user name. getAuthenticators never returns null, so
        // an absent list gives null here instead of throwing.
        return getAuthenticators().isEmpty() ? null : getAuthenticators().get(0).getUsername();
    }
}
