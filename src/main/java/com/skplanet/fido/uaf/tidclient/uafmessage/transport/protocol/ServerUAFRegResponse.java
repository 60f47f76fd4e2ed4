/*
 * The server's reply to a UAF response: a status code, a location, the transaction id, and
 * possibly another request in newUAFRequest. Of these, only location can be changed after parsing.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol;

/** The RP server's answer to a UAF response. */
public class ServerUAFRegResponse {
    private int statusCode;
    private String location;
    private String transactionId;
    private FidoChallengeData newUAFRequest;

    public int getStatusCode() {
        return statusCode;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public FidoChallengeData getNewUAFRequest() {
        return newUAFRequest;
    }
}
