/*
 * Builds the arguments for one ASM Register call, for the request's user and app id and over the
 * final challenge. The answer is kept through the base class. protocolMessage then builds the
 * registration reply from the request header and the same final challenge. ClientActivity calls
 * onResponse for each OK answer and asks for protocolMessage only when nothing is left pending.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.ComponentName;

import com.google.gson.JsonObject;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;

import uaf.UafProtocolRequest;

/** Registers the request's user with one authenticator and answers the registration response. */
public class RegisterRequest extends ASMRequester {
    private final AuthenticatorInfo authenticator;
    private final RegistrationRequest request;
    private final String finalChallenge;

    public RegisterRequest(UafProtocolRequest protocolRequest, AuthenticatorInfo authenticator, RegistrationRequest request,
            String finalChallenge, AsmInfoManager asmInfoManager) {
        super(protocolRequest, ComponentName.unflattenFromString(authenticator.asmComponent), authenticator.authenticatorIndex, asmInfoManager);
        this.authenticator = authenticator;
        this.request = request;
        this.finalChallenge = finalChallenge;
    }

    @Override
    protected String requestType() {
        return "Register";
    }

    @Override
    protected Object args() {
        JsonObject args = new JsonObject();
        args.addProperty("appID", request.getHeader().getAppID());
        args.addProperty("username", request.getUsername());
        args.addProperty("finalChallenge", finalChallenge);
        // Only the first attestation type the authenticator reported is asked for. When none was
        // reported, the field is left out of the arguments.
        if (authenticator.attestationTypes != null && !authenticator.attestationTypes.isEmpty()) {
            args.addProperty("attestationType", authenticator.attestationTypes.get(0));
        }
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
