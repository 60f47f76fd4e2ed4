/*
 * Sends GetInfo to one whole ASM, named by its component, and adds each authenticator in the
 * answer to the shared AsmInfoManager. Each authenticator is tagged with that ASM's flattened
 * component. The setters write the user name and FIDO types straight into the same manager, so
 * every requester that shares it sees them.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.ComponentName;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;

import uaf.UafProtocolRequest;

/** Asks an ASM for its authenticators and keeps them with the ASM's component. */
public class GetInfoRequest extends ASMRequester {
    private final ComponentName asm;

    public GetInfoRequest(UafProtocolRequest protocolRequest, ComponentName asm, int asmIndex, AsmInfoManager asmInfoManager) {
        super(protocolRequest, asm, null, asmInfoManager);
        this.asm = asm;
    }

    public void setUserName(String userName) {
        asmInfoManager.userName = userName;
    }

    public void setUserFidoType(String fidoType, String nextFidoType) {
        asmInfoManager.fidoType = fidoType;
        asmInfoManager.nextFidoType = nextFidoType;
    }

    @Override
    protected String requestType() {
        return "GetInfo";
    }

    @Override
    public void onResponse(JsonObject responseData) {
        // An OK answer without responseData arrives here as null, because ClientActivity demands
        // responseData only from Register and Authenticate. Such an answer adds nothing.
        if (responseData == null || !responseData.has("Authenticators")) {
            return;
        }
        for (JsonElement element : responseData.getAsJsonArray("Authenticators")) {
            AuthenticatorInfo info = GSON.fromJson(element, AuthenticatorInfo.class);
            // The flattened component is what the other requesters unflatten later to reach this
            // ASM again.
            info.asmComponent = asm.flattenToString();
            asmInfoManager.addAuthenticatorInfo(info);
        }
    }
}
