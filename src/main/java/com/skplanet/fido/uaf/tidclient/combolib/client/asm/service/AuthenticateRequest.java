/*
 * Builds the arguments for one ASM Authenticate call and hands the answer's response data to the
 * base class through keepAssertion. The constructor turns the stored asmComponent back into a
 * ComponentName and passes the authenticator's index to ASMRequester. protocolMessage builds the
 * reply from the request header and the same final challenge that was signed. ClientActivity calls
 * onResponse for each OK answer and reads protocolMessage only after no request is left pending.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.ComponentName;

import com.google.gson.JsonObject;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Policy;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;

import java.util.ArrayList;
import java.util.List;

import uaf.UafProtocolRequest;

/**
 * Signs the final challenge with one authenticator, limited to the key ids that the policy names
 * for it, and answers the authentication response.
 */
public class AuthenticateRequest extends ASMRequester {
    private final AuthenticatorInfo authenticator;
    private final AuthenticationRequest request;
    private final String finalChallenge;

    public AuthenticateRequest(UafProtocolRequest protocolRequest, AuthenticatorInfo authenticator, AuthenticationRequest request,
            String finalChallenge, AsmInfoManager asmInfoManager) {
        super(protocolRequest, ComponentName.unflattenFromString(authenticator.asmComponent), authenticator.authenticatorIndex, asmInfoManager);
        this.authenticator = authenticator;
        this.request = request;
        this.finalChallenge = finalChallenge;
    }

    @Override
    protected String requestType() {
        return "Authenticate";
    }

    @Override
    protected Object args() {
        // Key ids are gathered from every accepted combination, not only the one this
        // authenticator was grouped under. A criterion counts when it lists key ids and either
        // names no aaid or names this authenticator's aaid. Example: the criteria {aaid [A],
        // keyIDs [k1]} and {keyIDs [k2]} give [k1, k2] for authenticator A and only [k2] for
        // authenticator B. Duplicates are kept, and an empty list is sent when no criterion
        // applies.
        List<String> keyIDs = new ArrayList<>();
        for (List<Policy.MatchCriteria> combination : request.getPolicy().accepted) {
            for (Policy.MatchCriteria criteria : combination) {
                if (criteria.keyIDs != null && (criteria.aaid == null || criteria.aaid.contains(authenticator.aaid))) {
                    keyIDs.addAll(criteria.keyIDs);
                }
            }
        }
        JsonObject args = new JsonObject();
        args.addProperty("appID", request.getHeader().getAppID());
        args.addProperty("finalChallenge", finalChallenge);
        args.add("keyIDs", GSON.toJsonTree(keyIDs));
        // A request without transactions still gets the key, holding the JSON null that toJsonTree
        // gives for null.
        args.add("transaction", GSON.toJsonTree(request.getTransaction()));
        return args;
    }

    @Override
    public void onResponse(JsonObject responseData) {
        keepAssertion(responseData);
    }

    @Override
    public String protocolMessage() {
        return assertionResponse(request.getHeader(), finalChallenge);
    }
}
