/*
 * Builds an OpenID Connect authorization request. Query parameters are kept in one map and HTTP
 * headers in another, and getParams and getHeader hand them to the caller. The constructors seed
 * state, nonce, scope openid, max_age 3600, the RP client id, response type code and the device
 * info JSON. The richest constructor then sets display, login hint, response mode and ACR from the
 * authenticator's application type. Fluent setters replace single parameters, and the token and
 * cookie setters also add a header and switch display to session.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult;
import com.skplanet.fido.uaf.tidclient.network.ServerConnection;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class AuthRequestBuilder {

    /**
     * Starts as the map returned by ServerConnection.getJsonAcceptHeaders and is changed in place
     * by setCookie, setAccessToken and setTidToken.
     */
    private HashMap<String, String> header;
    /**
     * Request parameters, keyed by the names sent on the wire, with one value per key.
     */
    private HashMap<String, String> hashMap;
    private AuthenticatorResult.AuthenticatorInfo authenticatorData;
    private AuthenticatorResult.AMRInfo amrInfo;


    public AuthRequestBuilder(String state, String nonce) {
        hashMap = new HashMap<>();
        authenticatorData = new AuthenticatorResult.AuthenticatorInfo();
        header = ServerConnection.getJsonAcceptHeaders();
        amrInfo = new AuthenticatorResult.AMRInfo();

        hashMap.clear();
        hashMap.put("state", state);
        hashMap.put("nonce", nonce);
        hashMap.put("scope", "openid");
        hashMap.put("max_age", "3600");

        setClientID(RpClient.getRpClientId());
        setResponseType(Request$RESPONSE_TYPE.CODE);
        // Uses the shared DeviceInfo if one is stored; otherwise it uses a fallback whose device
        // id is null.
        setDeviceInfo(DeviceInfo.getDeviceInfo());
    }

    public AuthRequestBuilder(AuthenticatorResult.AuthenticatorInfo authenticatorData, String state, String nonce) {
        this(state, nonce);
        this.authenticatorData = authenticatorData;
    }

    public AuthRequestBuilder(AuthenticatorResult.AuthenticatorInfo authenticatorData, AuthenticatorResult.AMRInfo amrInfo, String state, String nonce) {
        this(authenticatorData, state, nonce);

        this.amrInfo = amrInfo;

        // The type is upper-cased first, so "bio" and "Bio" also match. Any other type leaves the
        // seeded defaults unchanged.
        if (this.authenticatorData != null) {
            String applicationType = this.authenticatorData.getApplicationType().toUpperCase();
            if (TextUtils.equals("BIO", applicationType)) {
                setDisplay(Request$DISPLAY.APP);

            } else if (TextUtils.equals("SCHEME", applicationType)) {
                // Scheme flow: the authenticator URI becomes the login hint, the response comes
                // back through the scheme response mode, and ACR is set to POS.
                setLoginHint(this.authenticatorData.getUri());
                setResponseMode(Request$RESPONSE_MODE.SCHEME);
                setDisplay(Request$DISPLAY.APP);
                setAcrValues(Request$ACR.POS);
            }
        }
    }

    /**
     * Replaces any earlier value, so the last setter called wins. For example, setScope after
     * setFidoAuthScopeAndMaxAge overwrites "openid verification profile".
     */
    private void setData(String option, String value) {
        if (hashMap.containsKey(option)) {
            hashMap.remove(option);
        }
        hashMap.put(option, value);
    }

    /**
     * A null or empty cookie string is ignored. Otherwise display becomes session, which overrides
     * the app display the constructor sets for BIO and SCHEME authenticators.
     */
    public AuthRequestBuilder setCookie(final String cookies) {
        if (!TextUtils.isEmpty(cookies)) {
            setDisplay(Request$DISPLAY.SESSION);
            header.put("Cookie", cookies);
        }
        return this;
    }


    /**
     * Adds the token as a Bearer Authorization header. Like setCookie, it does nothing for an
     * empty token.
     */
    public AuthRequestBuilder setAccessToken(final String accessToken) {
        if (!TextUtils.isEmpty(accessToken)) {
            setDisplay(Request$DISPLAY.SESSION);
            String value = "Bearer " + accessToken;

            header.put("Authorization", value);
        }
        return this;
    }

    /**
     * Sends the token as Proxy-Authorization, which getCookies prefers over both Authorization and
     * Cookie.
     */
    public AuthRequestBuilder setTidToken(final String tidToken) {
        if (!TextUtils.isEmpty(tidToken)) {
            setDisplay(Request$DISPLAY.SESSION);
            String value = "Bearer " + tidToken;

            header.put("Proxy-Authorization", value);
        }

        return this;
    }

    public void setClientID(String clientID) {
        setData("client_id", clientID);
    }

    public AuthRequestBuilder setCMDType(String cmdType) {
        setData("cmd_type", cmdType);
        return this;
    }


    /**
     * toOIDCJson returns null if building the JSON fails, and device_info is then stored as null.
     */
    public AuthRequestBuilder setDeviceInfo(DeviceInfo deviceInfo) {
        setData("device_info", deviceInfo.toOIDCJson());
        return this;
    }


    public AuthRequestBuilder setAcrValues(final String ACR) {
        setData("acr_values", ACR);
        return this;
    }

    public AuthRequestBuilder setAcrValues(Request$ACR ACR) {
        setData("acr_values", ACR.getValue());
        return this;
    }


    /**
     * Joins the ACR values with single spaces and drops the trailing space, so two entries give "x
     * y" for values x and y. An empty list stores an empty string.
     */
    public AuthRequestBuilder setAcrValues(ArrayList<Request$ACR> acrList) {
        StringBuilder acrValue = new StringBuilder();
        for (int i = 0; i < acrList.size(); i++) {
            acrValue.append(acrList.get(i).getValue()).append(" ");
        }

        if (acrValue.length() > 0)
            acrValue.delete(acrValue.length() - 1, acrValue.length());
        setData("acr_values", acrValue.toString());
        return this;
    }


    public AuthRequestBuilder setDisplay(Request$DISPLAY display) {
        setData("display", display.getValue());
        return this;
    }


    public AuthRequestBuilder setErrorUri(String uri) {
        setData("error_uri", uri);
        return this;
    }


    /**
     * A max_age of 0 replaces the seeded 3600.
     */
    public AuthRequestBuilder setFidoAuthScopeAndMaxAge() {
        setData("scope", "openid verification profile");
        setData("max_age", "0");
        return this;
    }

    public AuthRequestBuilder setFidoSocpe() {
        setData("scope", "openid verification");
        return this;
    }

    public AuthRequestBuilder setIdentityHint(String identityHint) {
        setData("identity_hint", identityHint);
        return this;
    }

    public AuthRequestBuilder setIss(String iss) {
        setData("iss", iss);
        return this;
    }

    public AuthRequestBuilder setLandingUri(String landingUri) {
        setData("landing_uri", landingUri);
        return this;
    }

    public AuthRequestBuilder setLoginHint(String loginHint) {
        setData("login_hint", loginHint);
        return this;
    }

    /**
     * Stored as the decimal text of maxAge.
     */
    public AuthRequestBuilder setMaxAge(int maxAge) {
        setData("max_age", maxAge + "");
        return this;
    }

    public AuthRequestBuilder setNonce(String nonce) {
        setData("nonce", nonce);
        return this;
    }

    public AuthRequestBuilder setPrompt(Request$PROMPT prompt) {
        setData("prompt", prompt.getValue());
        return this;
    }


    public AuthRequestBuilder setRedirectUri(String redirectUri) {
        setData("redirect_uri", redirectUri);
        return this;
    }


    public AuthRequestBuilder setResponseMode(Request$RESPONSE_MODE responseMode) {
        setData("response_mode", responseMode.getValue());
        return this;
    }


    public AuthRequestBuilder setResponseType(Request$RESPONSE_TYPE responseType) {
        setData("response_type", responseType.getValue());
        return this;
    }


    public AuthRequestBuilder setScope(String scope) {
        setData("scope", scope);
        return this;
    }


    public AuthRequestBuilder setState(String state) {
        setData("state", state);
        return this;
    }


    public AuthRequestBuilder setTargetLinkUri(String targetLinkUri) {
        setData("target_link_uri", targetLinkUri);
        return this;
    }


    public void setAmrInfo(AuthenticatorResult.AMRInfo amrInfo) {
        this.amrInfo = amrInfo;
    }


    public String getAcrValues() {
        return hashMap.get("acr_values");
    }


    /**
     * Returns the first credential header it finds, checked in the order Proxy-Authorization,
     * Authorization, Cookie. The Bearer prefix is kept, and an empty string is returned when none
     * is set.
     */
    public String getCookies() {
        if (header.containsKey("Proxy-Authorization")) {
            return header.get("Proxy-Authorization");
        } else if (header.containsKey("Authorization")) {
            return header.get("Authorization");
        } else if (header.containsKey("Cookie")) {
            return header.get("Cookie");
        }

        return "";
    }


    /**
     * Each value is encoded by ObjectStringifier.encode, pairs are joined with &, and the last &
     * is cut off. The order follows HashMap iteration, not the order of setter calls. The map is
     * never empty, because the constructor seeds state, nonce, scope and max_age.
     */
    public String getParams() {
        StringBuilder sb = new StringBuilder();

        for (String key : hashMap.keySet()) {
            sb.append(key).append("=").append(ObjectStringifier.encode(hashMap.get(key))).append("&");
        }

        return sb.toString().substring(0, sb.toString().length() - 1);
    }


    public HashMap<String, String> getHeader() {
        return header;
    }


    public AuthenticatorResult.AuthenticatorInfo getAuthenticatorData() {
        return authenticatorData;
    }


    /**
     * Returns an empty string instead of null when no authenticator data was given.
     */
    public String getAppId() {
        if (authenticatorData == null) {
            return "";
        }

        return authenticatorData.getAppId();
    }


    public boolean isTokenExist() {
        // A cookie also means an account session is present
        if (header.containsKey("Proxy-Authorization") ||
                (header.containsKey("Authorization")) || header.containsKey("Cookie")) {
            return true;
        }

        return false;
    }


    public String getProviderPackageName() {
        if (authenticatorData == null) {
            return "";
        }

        return authenticatorData.getAppId();
    }


    /**
     * Returns the AMR subject, or an empty string when amrInfo is null.
     */
    public String getTargetUserName() {
        if (amrInfo == null) {
            return "";
        }

        return amrInfo.getSub();
    }


    /**
     * A sync is needed when there is no AMR info, when there is no server list, or when the server
     * lists more AMRs than are held locally. For example, 3 on the server against 2 locally gives
     * true, and 2 against 2 gives false.
     */
    public boolean isNeedSyncAMR() {
        if (getAmrInfo() == null || getAmrInfo().getServerAMRS() == null) {
            return true;
        }

        return getAmrInfo().getServerAMRS().size() > getAmrInfo().getAmrs().size();
    }

    public AuthenticatorResult.AMRInfo getAmrInfo() {
        return amrInfo;
    }

    /**
     * Unlike getParams, this prints the values unencoded.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (hashMap != null) {
            for (String key : hashMap.keySet()) {
                sb.append(key).append("=").append(hashMap.get(key)).append("&");
            }
        }

        sb.delete(sb.length() - 1, sb.length());
        return sb.toString();
    }

}
