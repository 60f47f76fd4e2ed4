/*
 * Collects the app id, challenge, facet id and channel binding through setters. The class has no
 * getters, so the values leave only when the whole object is serialized.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/** What the authenticator signs over: app id, server challenge, caller facet and channel. */
public class FinalChallengeParams {
    private String appID;
    private String challenge;
    private String facetID;
    private ChannelBinding channelBinding;

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public void setFacetID(String facetID) {
        this.facetID = facetID;
    }

    public void setChannelBinding(ChannelBinding channelBinding) {
        this.channelBinding = channelBinding;
    }
}
