/*
 * Collects the phone's manufacturer, model, Android release and a fixed SDK version together with
 * a device identifier, and turns them into JSON for requests. One shared instance is kept in a
 * static field. initialize asks AdIdProvider for an advertising id and stores the instance built
 * in its callback. getDeviceInfo(Context, String) replaces that instance directly, and
 * getDeviceInfo() reads it. Until one of those has stored an instance, getDeviceInfo() hands back
 * a fresh object whose device id is null.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.util.AdIdProvider;
import com.skplanet.fido.uaf.tidclient.util.DeviceIdProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private static boolean isSuccessAdid = false;

    private String deviceID;
    private String manufacturer;
    private String model;
    private String os;
    private String version;
    private String sdk_version;
    private String appID;

    /**
     * Uses the given advertising id as the device id. A null or empty id falls back to the id
     * supplied by DeviceIdProvider for this context.
     */
    DeviceInfo(Context context, String adid) {
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.os = "Android";
        this.version = Build.VERSION.RELEASE;
        this.sdk_version = "1.1.0";

        // Fall back to the locally generated device id when no advertising id is available
        if (TextUtils.isEmpty(adid)) {
            this.deviceID = DeviceIdProvider.getInstance(context).getDeviceId();
        } else {
            this.deviceID = adid;
        }
    }

    /**
     * Leaves deviceID and appID null; it is only reached from getDeviceInfo() when no shared
     * instance has been stored.
     */
    private DeviceInfo() {
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.os = "Android";
        this.version = Build.VERSION.RELEASE;
        this.sdk_version = "1.1.0";
    }

    /**
     * Builds a new instance and overwrites the shared one, so later getDeviceInfo() and isUseAdid
     * calls see this device id.
     */
    public static DeviceInfo getDeviceInfo(Context context, String adid) {
        deviceInfo = new DeviceInfo(context, adid);
        return deviceInfo;
    }

    /**
     * The fallback object is never stored, so each call made before an instance exists gets a new
     * object, and setter changes on it are not seen by later calls.
     */
    public static DeviceInfo getDeviceInfo() {
        return deviceInfo != null ? deviceInfo : new DeviceInfo();
    }

    /**
     * Shared instance, written by initialize's callback and by getDeviceInfo(Context, String), and
     * read by getDeviceInfo() and isUseAdid.
     */
    private static DeviceInfo deviceInfo;

    /**
     * Requests an id only while no instance is stored. The instance exists only after the callback
     * has run, so getDeviceInfo() calls made before that get the unstored fallback without a
     * device id.
     */
    public static synchronized void initialize(final Context context) {
        if (deviceInfo == null) {
            AdIdProvider.requestAdId(context, new AdIdProvider.AdIdCallback() {
                @Override
                public void onAdIdReceived(String adid) {
                    deviceInfo = new DeviceInfo(context, adid);
                }
            });
        }
    }

    /**
     * True when a shared instance exists and its device id is non-empty, whether that id came from
     * the advertising id or from DeviceIdProvider.
     */
    public static boolean isUseAdid() {
        return deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceID());
    }

    public String getAppID() {
        return appID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getOs() {
        return os;
    }

    public String getSdkVersion() {
        return sdk_version;
    }

    public String getVersion() {
        return version;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdk_version = sdkVersion;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns null if any put throws JSONException. The appID key is filled from
     * AdIdProvider.appId, not from the field set by setAppID.
     */
    public String toJson() {
        JSONObject deviceInfo = new JSONObject();

        try {
            deviceInfo.put("deviceId", getDeviceID());
            deviceInfo.put("manufacturer", getManufacturer());
            deviceInfo.put("model", getModel());
            deviceInfo.put("os", getOs());
            deviceInfo.put("version", getVersion());
            deviceInfo.put("sdk_version", getSdkVersion());
            deviceInfo.put("appID", AdIdProvider.appId);
        } catch (JSONException e) {
            return null;
        }

        return deviceInfo.toString();
    }

    /**
     * Same content as toJson, but the id is keyed device_id instead of deviceId.
     * AuthRequestBuilder sends this form as its device_info parameter.
     */
    public String toOIDCJson() {
        JSONObject deviceInfo = new JSONObject();

        try {
            deviceInfo.put("device_id", getDeviceID());
            deviceInfo.put("manufacturer", getManufacturer());
            deviceInfo.put("model", getModel());
            deviceInfo.put("os", getOs());
            deviceInfo.put("version", getVersion());
            deviceInfo.put("sdk_version", getSdkVersion());
            deviceInfo.put("appID", AdIdProvider.appId);
        } catch (JSONException e) {
            return null;
        }

        return deviceInfo.toString();
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "deviceID='" + deviceID + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", os='" + os + '\'' +
                ", version='" + version + '\'' +
                ", sdk_version='" + sdk_version + '\'' +
                '}';
    }
}
