package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import java.util.List;

/** An authenticator as an ASM reported it, with the ASM that serves it. */
public class AuthenticatorInfo {
    public int authenticatorIndex;
    public String aaid;
    public String assertionScheme;
    public int authenticationAlgorithm;
    public List<Integer> attestationTypes;
    public long userVerification;
    public int keyProtection;
    public int matcherProtection;
    public long attachmentHint;
    public boolean isSecondFactorOnly;
    public int tcDisplay;
    public String tcDisplayContentType;
    public String title;
    public String description;
    public String asmComponent;

    public String getTitle() {
        return title;
    }
}
