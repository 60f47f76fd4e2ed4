/*
 * Carries the ASM's GetInfo result, with the tag fixed to the GetInfo response tag.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

import java.util.List;

/** The GetInfo reply: the API version and one entry per authenticator. */
public class GetInfoResponse extends AsmResponseBase {
    private final int apiVersion;
    /**
     * Stored as given and returned as the same list, so a change made through the getter shows in
     * this response.
     */
    private final List<AsmResponseData.AuthenticatorInfo> authenticators;

    public GetInfoResponse(int statusCode, int apiVersion, List<AsmResponseData.AuthenticatorInfo> authenticators) {
        super(CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE, statusCode);
        this.apiVersion = apiVersion;
        this.authenticators = authenticators;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public List<AsmResponseData.AuthenticatorInfo> getAuthenticators() {
        return authenticators;
    }
}
