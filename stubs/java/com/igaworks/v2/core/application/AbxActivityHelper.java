package com.igaworks.v2.core.application;

import android.app.Application;

/**
 * Stand-in for the attribution (ad) SDK, which no registry serves and which is not rebuilt: starting
 * it does nothing, and nothing is sent.
 */
public final class AbxActivityHelper {

    private AbxActivityHelper() {
    }

    public static void initializeSdk(Application application, String appKey, String secretKey) {
    }
}
