package com.skplanet.fido.uaf.tidclient;

import android.content.Context;

/**
 * The FIDO relying-party client: the RP server it talks to and the RP client id it was initialised
 * with (a page sets both through the SSO bridge task initFido).
 */
public class RpClient {
    private static String host;
    private static String rpClientId;
    private static Context context;

    private RpClient() {
    }

    public static synchronized void setHost(String hostUrl) {
        host = hostUrl;
    }

    public static synchronized String getHost() {
        return host;
    }

    public static synchronized void initialize(Context ctx, String clientId) {
        context = ctx.getApplicationContext();
        rpClientId = clientId;
    }

    public static synchronized boolean isInitialized() {
        return context != null && rpClientId != null && host != null;
    }
}
