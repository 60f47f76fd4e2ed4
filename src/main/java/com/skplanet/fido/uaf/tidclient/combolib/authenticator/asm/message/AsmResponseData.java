/*
 * Mirrors the JSON shape of an ASM responseData. Gson maps each field to a key of the same name.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message;

import java.util.List;

/**
 * The responseData of an ASM response: GetInfo fills Authenticators, Register and Authenticate fill
 * assertion (base64url of the authenticator's TLV assertion) and assertionScheme. Unset fields are
 * left out of the JSON.
 */
public class AsmResponseData {
    /**
     * Capitalised because Gson uses the field name as the key, so renaming it changes the JSON.
     */
    public List<AuthenticatorInfo> Authenticators;
    public String assertion;
    public String assertionScheme;

    /** What the ASM reports of one authenticator. */
    public static class AuthenticatorInfo {
        /**
         * Every field is public and none has a setter, so the ASM fills them directly before the
         * object is serialized.
         */
        public int authenticatorIndex;
        public List<Version> asmVersions;
        public boolean isUserEnrolled;
        public boolean hasSettings;
        public String aaid;
        public String assertionScheme;
        public int authenticationAlgorithm;
        public List<Integer> attestationTypes;
        public long userVerification;
        public int keyProtection;
        public int matcherProtection;
        public long attachmentHint;
        public boolean isSecondFactorOnly;
        public boolean isRoamingAuthenticator;
        public int tcDisplay;
        public String tcDisplayContentType;
        public String title;
        public String description;
    }

    /**
     * ASMRequester sends major 1 and minor 0 as its asmVersion.
     */
    public static class Version {
        public int major;
        public int minor;

        public Version(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }
    }
}
