/*
 * Plain holder of channel data with no logic; any field may be null.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/** The TLS channel the request came over, as the caller saw it. */
public class ChannelBinding {
    public String serverEndPoint;
    public String tlsServerCertificate;
    public String tlsUnique;
    public String cid_pubkey;
}
