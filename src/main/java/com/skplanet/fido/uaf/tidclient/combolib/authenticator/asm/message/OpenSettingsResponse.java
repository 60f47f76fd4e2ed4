/*
 * Fixes the tag to the open-settings response tag, so callers supply only the status.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/** The OpenSettings reply (status only). */
public class OpenSettingsResponse extends AsmResponseBase {
    public OpenSettingsResponse(int statusCode) {
        super(CommonConstants.CommandTag.TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE, statusCode);
    }
}
