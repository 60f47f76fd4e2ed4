/*
 * Shared by every ASMRequester of one operation. Requesters draw request codes from it, look up
 * reported authenticators, and append assertions. The last requester then reads all the assertions
 * to build the protocol response. The public fields are assigned by their users, so nothing here
 * checks they are set.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.ASMRequester;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.Authenticator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the client knows during one request: the authenticators the ASMs reported, the ASM requests
 * waiting for an answer by request code, the groups offered to the user, and the assertions
 * collected for the response.
 */
public class AsmInfoManager {
    private static final Gson GSON = new Gson();
    /**
     * Keyed by the code that newRequestCode handed out, so the ASM's answer can be routed back to
     * its requester.
     */
    public Map<Integer, ASMRequester> pendingRequests = new HashMap<>();
    public List<ArrayList<AuthenticatorInfo>> matchedAuthenticators;
    public List<ArrayList<ASMRequester>> authenticatorGroups;
    public int requestCount;
    public final List<JsonObject> assertions = new ArrayList<>();
    public String userName;
    public String fidoType;
    public String nextFidoType;
    private final List<AuthenticatorInfo> authenticatorInfos = new ArrayList<>();
    /**
     * Starts at 0, and the pre-increment makes the first code 1. Every request of this manager
     * therefore gets a distinct, rising code.
     */
    private int lastRequestCode;

    public int newRequestCode() {
        return ++lastRequestCode;
    }

    public void addAuthenticatorInfo(AuthenticatorInfo info) {
        authenticatorInfos.add(info);
    }

    /** Every reported authenticator; the ASMs keep the keys per app id themselves. */
    public List<AuthenticatorInfo> getAuthenticatorInfos(String appId) {
        // Returns a copy, so callers may add to or remove from it without changing what this
        // manager holds.
        return new ArrayList<>(authenticatorInfos);
    }

    public AuthenticatorInfo findAuthenticatorInfo(String appId, String aaid) {
        for (AuthenticatorInfo info : authenticatorInfos) {
            // Matches on aaid alone and returns the first hit. An entry with a null aaid never
            // matches, and appId is not consulted.
            if (info.aaid != null && info.aaid.equals(aaid)) {
                return info;
            }
        }
        return null;
    }

    /** The authenticators as the discovery data lists them (without the ASM's index and component). */
    public List<Authenticator> getAuthenticators() {
        List<Authenticator> authenticators = new ArrayList<>();
        for (AuthenticatorInfo info : authenticatorInfos) {
            // Converts through a JSON tree, so any AuthenticatorInfo field that Authenticator does
            // not declare is dropped. Fields with matching names carry over.
            authenticators.add(GSON.fromJson(GSON.toJsonTree(info), Authenticator.class));
        }
        return authenticators;
    }
}
