/*
 * Carries a registration's outcome with the tag fixed to the register response tag. Both arrays
 * are kept and returned by reference.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/** The Register reply: the registration assertion and the new key handle. */
public class RegisterResponse extends AsmResponseBase {
    private final byte[] assertion;
    private final byte[] keyHandle;

    public RegisterResponse(int statusCode, byte[] assertion, byte[] keyHandle) {
        super(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, statusCode);
        this.assertion = assertion;
        this.keyHandle = keyHandle;
    }

    public byte[] getAssertion() {
        return assertion;
    }

    public byte[] getKeyHandle() {
        return keyHandle;
    }
}
