/*
 * Plain holder of a finished request's location, status code and transaction id, filled by
 * setters. Until set, the status code is zero and the strings are null.
 */
package com.skplanet.fido.uaf.tidclient.data;

/** A finished FIDO request as the RP sees it. */
public class FidoResult {
    private String location;
    private int statusCode;
    private String transactionId;

    public String getLocation() {
        return location;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
