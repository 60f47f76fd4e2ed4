/*
 * Header of a UAF request or response. After parsing, only appID can be replaced, and serverData
 * has no accessor in this class.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/** The header of a UAF request or response. */
public class OperationHeader {
    private Version upv;
    private Operation op;
    private String appID;
    private String serverData;

    public Version getUpv() {
        return upv;
    }

    public Operation getOp() {
        return op;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }
}
