/*
 * Groups key ids by app id, one AppRegistration per app. The fields are public and no copy is
 * made, so the lists stay shared with whoever built them.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.message;

import java.util.List;

/** The answer of GetRegistrations: the key ids registered per app id. */
public class RegistrationsResponse {
    public List<AppRegistration> appRegs;

    public RegistrationsResponse(List<AppRegistration> appRegs) {
        this.appRegs = appRegs;
    }

    public static class AppRegistration {
        public String appID;
        public List<String> keyIDs;

        public AppRegistration(String appID, List<String> keyIDs) {
            this.appID = appID;
            this.keyIDs = keyIDs;
        }
    }
}
