/*
 * Gson fills both consent fields from JSON keys of the same names; a key the reply lacks leaves
 * its field null.
 */
package kr.co.d2.dominos.network.responses;

/**
 * The push consent the backend keeps for one device: "Y" is consent, anything else is none.
 */
public class PushInfoResponse {
    private String infoYn;
    private String adYn;

    public String getInfoYn() {
        return infoYn;
    }

    public String getAdYn() {
        return adYn;
    }
}
