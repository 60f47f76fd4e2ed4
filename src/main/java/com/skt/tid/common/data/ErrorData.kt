/*
 * Gson models of the error reports. ErrorList nests the error code, the versions, client and
 * device data and optional context. ConvertData wraps a batch of stored reports, whose row ids are
 * @Transient and so never serialised.
 */
package com.skt.tid.common.data

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** The stored logs selected for one send: their row ids (not sent) and the logs themselves. */
class ConvertData(
    @Transient val id: List<Long>?,
    @SerializedName("error_list") val errorList: List<JsonObject>
)

/** One error report. */
class ErrorList(
    @SerializedName("error") val error: Error,
    @SerializedName("version_info") val versionInfo: VersionInfo,
    @SerializedName("sdk_info") val sdkInfo: SdkInfo,
    @SerializedName("device_info") val deviceInfo: DeviceInfo,
    @SerializedName("optional") val optional: Optional
)

/**
 * The error code and its sub code, both sent as strings.
 */
class Error(
    @SerializedName("code") val code: String,
    @SerializedName("sub_code") val subCode: String
)

/**
 * The host app's package version next to the SDK's version.
 */
class VersionInfo(
    @SerializedName("package_version") val packageVersion: String,
    @SerializedName("sdk_version") val sdkVersion: String
)

/**
 * The client the SDK runs for, plus two login flags that are sent as JSON booleans.
 */
class SdkInfo(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("client_name") val clientName: String,
    @SerializedName("is_chnl_login") val isChnlLogin: Boolean,
    @SerializedName("is_real_name") val isRealName: Boolean
)

/** The SDK's device id and the platform's (ANDROID_ID). */
class DeviceInfo(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("android_id") val androidId: String
)

/**
 * Fields set one by one after construction. Gson leaves null fields out by default, so fields that
 * were never set are not sent.
 */
class Optional {
    @SerializedName("error_content") var errorContent: String? = null
    @SerializedName("login_id") var loginId: String? = null
    @SerializedName("request_uri") var requestURI: String? = null
    @SerializedName("fido_device_id") var fidoDeviceId: String? = null
    @SerializedName("access_token_info") var accessTokenInfo: String? = null
    @SerializedName("request_data") var requestData: String? = null
    @SerializedName("browser_pkg_name") var browserPkgName: String? = null
    @SerializedName("in_app_browser_ver") var inAppBrowserVer: String? = null
}
