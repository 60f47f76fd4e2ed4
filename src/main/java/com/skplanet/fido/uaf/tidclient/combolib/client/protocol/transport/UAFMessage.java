/*
 * Wraps one UAF protocol message string. It is set once at construction and read back unchanged,
 * and a null is kept as given.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport;

/** The envelope of a UAF protocol message. */
public class UAFMessage {
    private String uafProtocolMessage;

    public UAFMessage(String uafProtocolMessage) {
        this.uafProtocolMessage = uafProtocolMessage;
    }

    public String getUafProtocolMessage() {
        return uafProtocolMessage;
    }
}
