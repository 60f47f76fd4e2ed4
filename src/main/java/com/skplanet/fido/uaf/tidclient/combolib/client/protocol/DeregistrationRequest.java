/*
 * A parsed deregistration request; RequestValidator requires a valid header and at least one entry
 * in authenticators.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import java.util.List;

/** A UAF deregistration request: the keys to remove. */
public class DeregistrationRequest {
    private OperationHeader header;
    private List<DeregisterAuthenticator> authenticators;

    public OperationHeader getHeader() {
        return header;
    }

    public List<DeregisterAuthenticator> getAuthenticators() {
        return authenticators;
    }
}
