/*
 * Plain data holder for one authenticator in the discovery answer. Every field is public and set
 * directly, with no validation and no defaults beyond Java's zero, false and null.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport;

import java.util.List;

/** An available authenticator in the discovery data. */
public class Authenticator {
    public String title;
    public String aaid;
    public String description;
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
}
