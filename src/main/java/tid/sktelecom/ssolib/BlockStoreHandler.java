/*
 * Keeps this SDK's restore data (device id, unified device id and access token) in the Block Store
 * entry, which it may share with other JSON keys. backupTidData reads the current bytes and either
 * writes its data as the nested "tidSDKData" object of an existing JSON object or overwrites the
 * entry outright. restoreFromBlockStore reads the entry again and strips that key. Every write
 * goes through putToBlockStore. Failures go to handleBlockStoreError, which adds device details to
 * the data and reports it silently. All reads and writes are asynchronous and act only inside
 * success listeners, so a failed retrieval produces no write and no report.
 */
package tid.sktelecom.ssolib;

import com.google.android.gms.tasks.OnSuccessListener;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.StoreBytesData;

import java.nio.charset.Charset;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.json.JSONTokener;

import tid.sktelecom.ssolib.common.AppUtils;
import tid.sktelecom.ssolib.common.SSOLog;

class BlockStoreHandler {

    /**
     * Gson serialises the wrapper as {"tidSDKData":{...}}, the same nested shape that
     * backupTidData later merges into an existing object, so the key name must stay in step with
     * the strings used below.
     */
    static class BlockStoreData {
        private TidSDKData tidSDKData;

        public BlockStoreData(String deviceId, String unifiedDeviceId, String accessToken) {
            tidSDKData = new TidSDKData(deviceId, unifiedDeviceId, accessToken);
        }

        public String toJson() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }

        /**
         * Gson uses these field names as JSON keys, so renaming a field changes what is stored and
         * what handleBlockStoreError can read back; fields left null are omitted from the output.
         */
        static class TidSDKData {
            private String sdk_restore_device_id;
            private String sdk_restore_unified_device_id;
            private String sdk_restore_token;
            private String versionRelease;
            private String versionSDK;
            private String manufacturer;
            private String model;
            private String buildNumber;
            private String storeVersion;
            private String serviceVersion;
            private String errorString;

            public TidSDKData(String deviceId, String unifiedDeviceId, String accessToken) {
                this.sdk_restore_device_id = deviceId;
                this.sdk_restore_unified_device_id = unifiedDeviceId;
                this.sdk_restore_token = accessToken;
            }

            /**
             * Device fields are only filled when building an error report. Both package lookups
             * share one try block, so if the first package is absent the second version is never
             * read and stays null.
             */
            public void collectDeviceInfo(Context context) {
                this.versionRelease = Build.VERSION.RELEASE;
                this.versionSDK = "" + Build.VERSION.SDK_INT;
                this.manufacturer = Build.MANUFACTURER;
                this.model = Build.MODEL;
                this.buildNumber = Build.DISPLAY;

                try {
                    this.storeVersion = context.getPackageManager().getPackageInfo("com.android.vending", 0).versionName;
                    this.serviceVersion = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
                } catch (PackageManager.NameNotFoundException ignore) {
                }

            }

            public String getUnifiedDeviceId() {
                return sdk_restore_unified_device_id;
            }

            public String getAccessToken() {
                return sdk_restore_token;
            }


            public String toJson() {
                Gson gson = new Gson();
                return gson.toJson(this);
            }

            /**
             * Lists only the three restore fields, leaving out device info and errorString.
             */
            @Override
            public String toString() {
                StringBuffer buffer = new StringBuffer();
                buffer.append("sdk_restore_device_id:"+sdk_restore_device_id+",")
                        .append("sdk_restore_unified_device_id:"+sdk_restore_unified_device_id+",")
                        .append("sdk_restore_token:"+ sdk_restore_token)
                ;
                return buffer.toString();
            }

            public void setErrorString(String data) {
                this.errorString = data;
            }

            public String getDeviceId() {
                return this.sdk_restore_device_id;
            }
        }
    }

    /**
     * This is only a cheap shape test after trimming; "{}" or "{x}" pass it, and the real parse
     * happens afterwards.
     */
    private static boolean isJsonObjectString(String received) {
        return received.trim().startsWith("{") && received.trim().endsWith("}");
    }

    /**
     * Does nothing when the token for loginId, the device id or unifiedDeviceId is empty, so a
     * partial record is never written.
     */
    public static void backupTidData(final Context context, final String unifiedDeviceId, final String loginId) {
        String accessToken = SSOInterface.getDBHandler(context).getAccessToken(loginId);
        String deviceId = AppUtils.getDeviceId(context, false);

        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(unifiedDeviceId)) {
            return;
        }

        final BlockStoreData blockStoreData = new BlockStoreData(deviceId, unifiedDeviceId, accessToken);

        Blockstore.getClient(context).retrieveBytes().addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // An empty byte array decodes to "", which is treated as a first write of the
                // wrapper JSON.
                String existingData = new String(bytes, Charset.forName("UTF8"));
                try{
                    if (TextUtils.isEmpty(existingData)) {
                        putToBlockStore(context, blockStoreData.toJson());
                        return;
                    }
                    if (isJsonObjectString(existingData)) {
                        JSONTokener tokener = new JSONTokener(existingData);
                        Object parsedValue = tokener.nextValue();

                        // An object entry keeps its other keys and gets tidSDKData as a nested
                        // object, as on the first write. Anything else is replaced by this SDK's
                        // data alone.
                        if (parsedValue instanceof JSONObject) {
                            ((JSONObject) parsedValue).remove("tidSDKData");
                            ((JSONObject) parsedValue).put("tidSDKData", new JSONObject(blockStoreData.tidSDKData.toJson()));
                            putToBlockStore(context, ((JSONObject) parsedValue).toString());
                        } else {
                            putToBlockStore(context, blockStoreData.toJson());
                        }
                    } else {
                        putToBlockStore(context, blockStoreData.toJson());
                    }
                } catch(Exception e) {
                    SSOLog.error(e.getMessage());
                    // The raw existing entry is passed on so the report can carry it, parsed or as
                    // errorString.
                    handleBlockStoreError(context, new ErrorResult.MuteErrorResult(ErrorType.COMMON_ERROR_BLOCK_PUT), e, existingData);
                }
            }
        });
    }

    /**
     * Only the synchronous build and submit steps are covered by the catch; a write that fails
     * later inside the task has no listener and goes unreported.
     */
    static void putToBlockStore(final Context context, final String data) {
        try {
            StoreBytesData request = new StoreBytesData.Builder().setBytes(data.getBytes(Charset.forName("UTF8"))).build();
            Blockstore.getClient(context).storeBytes(request).addOnSuccessListener(new OnSuccessListener<Integer>() {
                @Override
                public void onSuccess(Integer integer) {
                    SSOLog.info("BlockStore stored: " + integer + " bytes");
                }
            });
        } catch (Exception e) {
            handleBlockStoreError(context, new ErrorResult.MuteErrorResult(ErrorType.COMMON_ERROR_BLOCK_PUT), e, data);
        }

    }

    // Removes the tidSDKData entry from the stored data
    public static void restoreFromBlockStore(final Context context) {
        // An object holding a non-empty tidSDKData keeps its other keys, e.g.
        // {"a":1,"tidSDKData":{...}} becomes {"a":1}. Any other content, including an object
        // without that key such as {"a":1}, is replaced with empty bytes, because optString yields
        // "" for a missing key.
        Blockstore.getClient(context).retrieveBytes().addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {

                String existingData = new String(bytes, Charset.forName("UTF8"));

                if (TextUtils.isEmpty(existingData)) {
                    return;
                }

                try{
                    if (isJsonObjectString(existingData)) {
                        JSONTokener tokener = new JSONTokener(existingData);
                        Object parsedValue = tokener.nextValue();

                        if (parsedValue instanceof JSONObject && !"".equals(((JSONObject) parsedValue).optString("tidSDKData"))) {
                            ((JSONObject) parsedValue).remove("tidSDKData");
                            putToBlockStore(context, ((JSONObject) parsedValue).toString());
                        } else {
                            putToBlockStore(context, "");
                        }
                    } else {
                        putToBlockStore(context, "");
                    }
                } catch (Exception e) {
                    SSOLog.error(e.getMessage());
                    handleBlockStoreError(context, new ErrorResult.MuteErrorResult(ErrorType.COMMON_ERROR_BLOCK_PUT), e, existingData);
                }
            }
        });

    }

    /**
     * Tries to read existingData as a flat TidSDKData. For the nested wrapper form the top-level
     * keys do not match the fields, so Gson leaves them null. Text Gson cannot parse falls back to
     * an empty record that carries the raw text as errorString.
     */
    static void handleBlockStoreError(Context context, ErrorResult.MuteErrorResult errorResult, Throwable e, String existingData) {
        BlockStoreData.TidSDKData data;
        if (TextUtils.isEmpty(existingData)) {
            data = new BlockStoreData.TidSDKData(null, null, null);
        } else {
            try {
                data = new Gson().fromJson(existingData, BlockStoreData.TidSDKData.class);
            } catch (Exception exception) {
                SSOLog.error(exception.getMessage());
                data = new BlockStoreData.TidSDKData(null, null, null);
                data.setErrorString(existingData);
            }
        }

        // Gson returns null for whitespace-only input, which passes the isEmpty test above; in
        // that case no report is sent.
        if (data != null) {
            data.collectDeviceInfo(context);
            errorResult.report(context, e, data.toJson());
        }

    }
}
