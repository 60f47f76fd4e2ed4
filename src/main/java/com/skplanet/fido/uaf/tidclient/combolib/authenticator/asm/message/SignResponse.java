/*
 * Carries an authentication's outcome with the tag fixed to the sign response tag.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

import java.util.List;

/**
 * The Sign reply: either the authentication assertion, or, when several users hold keys for the
 * app, their user names and key handles to choose from.
 */
public class SignResponse extends AsmResponseBase {
    private final byte[] assertion;
    /**
     * Set in place of an assertion when there are users to choose between. Both payload fields are
     * kept by reference.
     */
    private final List<KeyHandleEntry> keyHandleEntries;

    public SignResponse(int statusCode, byte[] assertion, List<KeyHandleEntry> keyHandleEntries) {
        super(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE, statusCode);
        this.assertion = assertion;
        this.keyHandleEntries = keyHandleEntries;
    }

    public byte[] getAssertion() {
        return assertion;
    }

    public List<KeyHandleEntry> getKeyHandleEntries() {
        return keyHandleEntries;
    }
}
