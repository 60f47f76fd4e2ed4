/*
 * Gathers FIDO client data for the relying-party side: it finds a consumer authenticator entry by
 * app id, collects a provider's SDK version and registered keys, builds a default prepare-request
 * builder and checks whether fingerprint use is possible. getProviderFidoData takes one of two
 * paths. When the target package is this app, it reads local authenticator records. Otherwise it
 * asks the other app's content provider through a named call and parses the JSON key entries it
 * returns. The remaining methods are independent static helpers with no shared state.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import authenticator.AuthenticatorChecker;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.store.AuthenticatorRecord;
import com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult;
import com.skplanet.fido.uaf.tidclient.data.OidcApplicationType;
import com.skplanet.fido.uaf.tidclient.data.ProviderAuthenticatorVo;
import com.skplanet.fido.uaf.tidclient.data.ProviderFidoData;
import com.skplanet.fido.uaf.tidclient.data.UriType;

import java.util.List;

import usernames.UserNameProcessor;

public class RpClientHelper {

    /**
     * Walks the list in order and returns the first entry whose uri type counts as consumer and
     * whose app id equals targetAppId, or null when none matches or the list is empty;
     * TextUtils.equals treats two nulls as equal, so a null targetAppId matches an entry with a
     * null app id.
     */
    public static AuthenticatorResult.AuthenticatorInfo findConsumerAuthenticatorInfo(List<AuthenticatorResult.AuthenticatorInfo> authenticatorInfoList, String targetAppId) {

        for(int i = 0 ; i < authenticatorInfoList.size() ; i++) {
            if(UriType.isConsumer(authenticatorInfoList.get(i).getUriType())) {
                if (TextUtils.equals(targetAppId, authenticatorInfoList.get(i).getAppId())) {
                    return authenticatorInfoList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Always returns a ProviderFidoData, never null; when the provider is missing or answers
     * nothing, the caller gets the freshly constructed defaults.
     */
    @SuppressLint("Recycle")
    public static ProviderFidoData getProviderFidoData(Context context, String packageName, String contentProviderUri) {
        ProviderFidoData providerFidoData = new ProviderFidoData();
        if (TextUtils.equals(context.getPackageName(), packageName)) {
            providerFidoData.setSdkVersion(getSdkVersion());
            AuthenticatorChecker checker = new AuthenticatorChecker(context);
            // Each local record is copied into a new vo carrying only user name and authenticator
            // index before being handed to setKeyInformation.
            List<AuthenticatorRecord> list = checker.getAuthenticatorList();
            for (int i = 0; i < list.size(); i++) {
                ProviderAuthenticatorVo providerAuthenticatorVo = new ProviderAuthenticatorVo();
                providerAuthenticatorVo.setUserName(list.get(i).getUserName());
                providerAuthenticatorVo.setAuthenticatorIndex(list.get(i).getAuthenticatorIndex());
                providerFidoData.setKeyInformation(providerAuthenticatorVo);
            }
        } else {
            Uri uri = Uri.parse(contentProviderUri);

            ContentResolver resolver = context.getContentResolver();

            // Acquiring a client is used as an existence check: a null client means no such
            // provider is installed, so nothing is queried.
            ContentProviderClient client = resolver.acquireContentProviderClient(uri);

            if (client != null) {
                // The method string must match what the provider's call handler recognises; the
                // bundle keys read below are "sdkVersion" and "keyInformation".
                Bundle bundle = resolver.call(uri, "getProviderFidoInformation()", null, null);
                client.release();
                // A provider without that method answers no bundle: the defaults stay.
                if (bundle == null) {
                    return providerFidoData;
                }
                providerFidoData.setSdkVersion(bundle.getString("sdkVersion"));
                String[] mInfo = bundle.getStringArray("keyInformation");

                if (mInfo != null && mInfo.length > 0) {
                    // Every array element is a JSON text parsed into a vo; entries that fail to
                    // map or carry an empty user name are skipped.
                    for (String info : mInfo) {
                        AppLogger.i("RpclientHelper", "keyInformation : " + info);
                        Gson gson =  new Gson();
                        ProviderAuthenticatorVo providerAuthenticatorVo = gson.fromJson(info, ProviderAuthenticatorVo.class);
                        AppLogger.i("RpclientHelper", contentProviderUri + " / " +"keyInformation : "+providerFidoData.toString());
                        if (providerAuthenticatorVo != null && (!TextUtils.isEmpty(providerAuthenticatorVo.getUserName()))) {
                            // The user name is normalised by UserNameProcessor before it is
                            // stored, and only its masked form is written to the log.
                            String userName = UserNameProcessor.process(providerAuthenticatorVo.getUserName());
                            AppLogger.i("getProviderFIdoInformation", contentProviderUri + " / " + "Key Information : " + info + " / " + UserNameProcessor.mask(userName));
                            providerAuthenticatorVo.setUserName(userName);
                            providerFidoData.setKeyInformation(providerAuthenticatorVo);
                        }
                    }
                }
            }
        }
        return providerFidoData;
    }

    public static PrepareRequestBuilder createPrepareRequestBuilder(boolean onlyProvider) {
        return new PrepareRequestBuilder().setOIDCApplicationType(OidcApplicationType.SCHEME)
                                          .setOnlyProviderAuthenticator(onlyProvider);
    }

    /**
     * checkFidoState returns every value except UNSUPPORTED_VERSION.
     */
    public enum FIDO_STATE { OK, DISABLE, NO_PERMISSION, NOT_HAS_ENROLLED_FINGERPRINT, UNSUPPORTED_VERSION }

    /**
     * Checks run in a fixed order and the first failure decides: missing permission wins even on a
     * device without hardware, then absent hardware gives DISABLE, then no enrolled finger gives
     * NOT_HAS_ENROLLED_FINGERPRINT.
     */
    public static FIDO_STATE checkFidoState(Context context) {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return FIDO_STATE.NO_PERMISSION;
        } else if(!FingerprintManagerCompat.from(context).isHardwareDetected()) {
            return FIDO_STATE.DISABLE;
        } else {
            if(!FingerprintManagerCompat.from(context).hasEnrolledFingerprints()) {
                return FIDO_STATE.NOT_HAS_ENROLLED_FINGERPRINT;
            }
        }
        return FIDO_STATE.OK;
    }

    /**
     * Reported as the sdk version on the local path of getProviderFidoData.
     */
    public static String getSdkVersion() {
        return "1.1.0";
    }

    public static int getUafVersionCode() {
        return 1;
    }

}
