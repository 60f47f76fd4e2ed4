/*
 * Holds one FIDO request outcome as public fields that callers set and read directly. toString
 * serialises the whole object with Gson, so every non-null field, cookies included, appears in the
 * JSON text.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.ServerUAFRegResponse;

/**
 * The outcome of one FIDO request: code 0 done (serverResponse), 1 the server asks for another UAF
 * request, 2 the client's response passed through (result), 4 consent needed at
 * serverResponse.location; any other code is an error. requestCode is the action (2 reg, 3 auth,
 * 5 dereg).
 */
public class FidoProcessResult {
    public int code;
    public int requestCode;
    public String errorDescription;
    public String result;
    public ServerUAFRegResponse serverResponse;
    public String cookies;

    /**
     * The status's enum name goes into result, not into errorDescription.
     */
    public FidoProcessResult(AuthenticatorStatus status) {
        this(status.getCode(), status.name());
    }

    public FidoProcessResult(int code, String result) {
        this.code = code;
        this.result = result;
    }

    @Override
    public String toString() {
        // A new Gson is built on each call, and under Gson's default settings fields left null are
        // left out of the output.
        return new Gson().toJson(this);
    }
}
