/*
 * Static helpers for the facet checks of a UAF client. They work out the caller's facet id from
 * its signing certificate, compare app ids with that facet, and fetch a remote trusted facets list
 * through ServerConnection, passing the answer on to an HttpCallback. No state is kept, and the
 * methods can be called in any order.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.webkit.URLUtil;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.TrustedFacetsList;
import com.skplanet.fido.uaf.tidclient.network.ResultCallback;
import com.skplanet.fido.uaf.tidclient.network.ServerConnection;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import network.HttpCallback;

/** App ids and facets: the caller's facet id, and the facet lists that app ids publish. */
public final class ClientHelper {
    private static final String FACET_PREFIX = "android:apk-key-hash:";

    private ClientHelper() {
    }

    /** The app id the operation runs under: the given one, or "" when there is none. */
    public static String getAppKey(Context context, String appId) {
        // A null app id becomes the empty string; any other one is returned as is.
        return appId == null ? "" : appId;
    }

    /**
     * The calling app's facet id: android:apk-key-hash: and the base64 SHA-1 of its signing
     * certificate (this app's own when it calls itself without a result).
     */
    public static String getFacetId(Context context) {
        // getCallingPackage is set only when the activity was started for a result. Otherwise, and
        // for a context that is not an Activity, the app's own package is used.
        String caller = context instanceof Activity ? ((Activity) context).getCallingPackage() : null;
        if (caller == null) {
            caller = context.getPackageName();
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(caller, PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed. With NO_PADDING the 20-byte SHA-1 digest gives
            // 27 base64 characters instead of 28, and NO_WRAP keeps them on one line.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
            return FACET_PREFIX + Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            // Any failure, such as an unknown package or a missing digest, returns the bare prefix
            // instead of throwing.
            return FACET_PREFIX;
        }
    }

    /** An app id that names a facet list to fetch. */
    public static boolean isRemoteAppId(String appId) {
        return URLUtil.isNetworkUrl(appId);
    }

    public static boolean isSameFacet(String appId, String facetId) {
        // A null app id never matches; otherwise the comparison is exact and case-sensitive.
        return appId != null && appId.equals(facetId);
    }

    /** The facet is trusted when a UAF 1.x entry of the list names it. */
    public static boolean isTrustedFacet(String appId, String facetId, TrustedFacetsList list) {
        if (list == null || list.trustedFacets == null) {
            return false;
        }
        for (TrustedFacetsList.TrustedFacets facets : list.trustedFacets) {
            // Only entries with version major 1 count. Entries missing a version, major or ids
            // list are skipped, and the facet id must be listed exactly.
            if (facets.version != null && facets.version.getMajor() != null && facets.version.getMajor() == 1
                    && facets.ids != null && facets.ids.contains(facetId)) {
                return true;
            }
        }
        return false;
    }

    /** Fetches the app id's facet list; the callback runs on the main thread. */
    public static void requestTrustedFacets(String url, final HttpCallback callback) {
        ServerConnection.getInstance().get(url, null, new ResultCallback() {
            @Override
            public void onResponse(RpNetworkResponse response) {
                // This path always calls onSuccess, whatever response.code is. The body is passed
                // as UTF-8 bytes, or as an empty array when it is null.
                callback.onSuccess(response.code, response.headers, bytes(response.response));
            }

            @Override
            public void onFailure(RpNetworkError error) {
                // Codes below 100 are not HTTP statuses, so they become a failure carrying the
                // error body as its message. Codes of 100 and up are passed on as HTTP errors with
                // their headers and body.
                if (error.getErrorCode() < 100) {
                    callback.onFailure(new IllegalStateException(error.getErrorBody()));
                } else {
                    callback.onError(error.getErrorCode(), (Map<String, List<String>>) error.getResponseHeader(), bytes(error.getErrorBody()));
                }
            }
        });
    }

    private static byte[] bytes(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }
}
