/*
 * Carries an ASM request as parsed from the intent: type, optional index and untyped args.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation;

/** An ASM request as the client sends it in the intent's message. */
public class ASMRequest {
    /** The ASM request types. */
    public enum Request {
        GetInfo, Register, Authenticate, Deregister, GetRegistrations, OpenSettings
    }

    private Request requestType;
    private Integer authenticatorIndex;
    private Object args;

    public Request getRequestType() {
        return requestType;
    }

    public Integer getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public Object getArgs() {
        return args;
    }

    /** A type is needed, and every type but GetInfo needs an authenticator index. */
    public boolean isValid() {
        // For example, GetInfo without an index is valid, Register without an index is not, and a
        // null type is never valid.
        return requestType != null && (requestType == Request.GetInfo || authenticatorIndex != null);
    }
}
