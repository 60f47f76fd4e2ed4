/*
 * Holds the part every ASM reply shares. Subclasses fix the tag and add their own payload.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/** An authenticator's reply to one command: its command tag and status code. */
public class AsmResponseBase {
    /**
     * Final, so a reply's tag and status cannot change after it is built.
     */
    private final CommonConstants.CommandTag tag;
    private final int statusCode;

    public AsmResponseBase(CommonConstants.CommandTag tag, int statusCode) {
        this.tag = tag;
        this.statusCode = statusCode;
    }

    public CommonConstants.CommandTag getTag() {
        return tag;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
