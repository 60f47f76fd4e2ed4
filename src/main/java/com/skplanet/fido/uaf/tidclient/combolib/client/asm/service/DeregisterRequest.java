/*
 * Builds the arguments for one ASM Deregister call, which removes a single key id under the
 * request's app id. The ASM and authenticator index come from the stored AuthenticatorInfo, as
 * they do for the other requesters. The answer carries nothing to keep, so onResponse does
 * nothing. ClientActivity still ends the whole operation when the status is not OK.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.ComponentName;

import com.google.gson.JsonObject;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;

import uaf.UafProtocolRequest;

/** Removes one key from the authenticator that holds it. */
public class DeregisterRequest extends ASMRequester {
    private final DeregistrationRequest request;
    private final String keyID;

    public DeregisterRequest(UafProtocolRequest protocolRequest, AuthenticatorInfo authenticator, DeregistrationRequest request,
            String keyID, AsmInfoManager asmInfoManager) {
        super(protocolRequest, ComponentName.unflattenFromString(authenticator.asmComponent), authenticator.authenticatorIndex, asmInfoManager);
        this.request = request;
        this.keyID = keyID;
    }

    @Override
    protected String requestType() {
        return "Deregister";
    }

    @Override
    protected Object args() {
        JsonObject args = new JsonObject();
        args.addProperty("appID", request.getHeader().getAppID());
        args.addProperty("keyID", keyID);
        return args;
    }

    /**
     * Nothing is kept from an OK answer; only the status, checked by the caller, matters.
     */
    @Override
    public void onResponse(JsonObject responseData) {
    }
}
