/*
 * Fixes the tag to the deregister response tag, so callers supply only the status.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/** The Deregister reply (status only). */
public class DeregisterResponse extends AsmResponseBase {
    public DeregisterResponse(int statusCode) {
        super(CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE, statusCode);
    }
}
