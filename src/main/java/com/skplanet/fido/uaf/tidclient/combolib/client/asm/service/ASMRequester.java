/*
 * Builds the ASM request JSON, sends it to one ASM as an explicit intent, and returns the request
 * code. The caller records the requester under that code, and the activity later passes the answer
 * to onResponse. Subclasses supply the type, args and handling. Register and Authenticate answers
 * add to the shared assertions list. The last requester turns that list into the protocol message.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.OperationHeader;

import uaf.UafProtocolRequest;

/**
 * One request to an ASM: started for a result from the client activity, which hands the ASM's
 * answer back to onResponse.
 */
public abstract class ASMRequester {
    protected static final Gson GSON = new Gson();

    protected final UafProtocolRequest protocolRequest;
    protected final AsmInfoManager asmInfoManager;
    private final ComponentName asm;
    /**
     * May be null. execute then writes JSON null for authenticatorIndex, which ASMRequest accepts
     * only for GetInfo.
     */
    private final Integer authenticatorIndex;

    protected ASMRequester(UafProtocolRequest protocolRequest, ComponentName asm, Integer authenticatorIndex, AsmInfoManager asmInfoManager) {
        this.protocolRequest = protocolRequest;
        this.asm = asm;
        this.authenticatorIndex = authenticatorIndex;
        this.asmInfoManager = asmInfoManager;
    }

    /** The ASM request type (GetInfo, Register, ...). */
    protected abstract String requestType();

    /** The request's args, or null. */
    protected Object args() {
        return null;
    }

    /** Takes the responseData of an OK answer. */
    public abstract void onResponse(JsonObject responseData);

    /** The UAF protocol message for the caller once every request of the operation is answered. */
    public String protocolMessage() {
        return "";
    }

    /** Starts the ASM for a result; answers the request code. */
    public int execute() {
        // Drawn from the shared manager, so codes do not collide across the requesters of one
        // operation.
        int requestCode = asmInfoManager.newRequestCode();
        JsonObject request = new JsonObject();
        request.addProperty("requestType", requestType());
        JsonObject asmVersion = new JsonObject();
        // Every request claims ASM version 1.0.
        asmVersion.addProperty("major", 1);
        asmVersion.addProperty("minor", 0);
        request.add("asmVersion", asmVersion);
        request.addProperty("authenticatorIndex", authenticatorIndex);
        // A null args() becomes JSON null rather than leaving the key out.
        request.add("args", GSON.toJsonTree(args()));
        // The explicit component sends the request to exactly the ASM recorded for this requester.
        // The user name and the two FIDO types travel as extras beside the JSON message.
        Intent intent = new Intent(CommonConstants.FIDO_INTENT_ACTION).setType(CommonConstants.FIDO_ASM_MIME_TYPE).setComponent(asm)
                .putExtra("message", request.toString())
                .putExtra("userName", asmInfoManager.userName)
                .putExtra("fidoType", asmInfoManager.fidoType)
                .putExtra("nextFidoType", asmInfoManager.nextFidoType);
        // The answer comes back to this activity's onActivityResult under requestCode, which is
        // the code this method returns.
        protocolRequest.getActivity().startActivityForResult(intent, requestCode);
        return requestCode;
    }

    /** A registration or authentication response: the request's header, fcParams and the assertions. */
    protected String assertionResponse(OperationHeader header, String finalChallenge) {
        // Builds a one-element JSON array holding a single response object. fcParams is the
        // finalChallenge value passed in, not a re-encoded one. Assertions keep the order in which
        // they were kept, so two answers give a two-entry array.
        JsonObject response = new JsonObject();
        response.add("header", GSON.toJsonTree(header));
        response.addProperty("fcParams", finalChallenge);
        JsonArray assertions = new JsonArray();
        for (JsonObject assertion : asmInfoManager.assertions) {
            assertions.add(assertion);
        }
        response.add("assertions", assertions);
        JsonArray message = new JsonArray();
        message.add(response);
        return message.toString();
    }

    /** Keeps an assertion of an OK Register or Authenticate answer. */
    protected void keepAssertion(JsonObject responseData) {
        // Copies only these two keys. A missing key adds JSON null instead of failing.
        JsonObject assertion = new JsonObject();
        assertion.add("assertionScheme", responseData.get("assertionScheme"));
        assertion.add("assertion", responseData.get("assertion"));
        asmInfoManager.assertions.add(assertion);
    }
}
