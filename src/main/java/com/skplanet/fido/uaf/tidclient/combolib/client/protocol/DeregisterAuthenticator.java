/*
 * One aaid and key id pair; both can only be read once parsed.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/** One key to deregister. */
public class DeregisterAuthenticator {
    private String aaid;
    private String keyID;

    public String getAaid() {
        return aaid;
    }

    public String getKeyID() {
        return keyID;
    }
}
