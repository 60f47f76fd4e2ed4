/*
 * Holds device and app details and serializes them to a JSON string. Construction fills in the
 * manufacturer, model, OS name, OS version and SDK version; the device id, package name, app
 * version and key hash are set afterwards by callers.
 */
package com.skt.tid.utils

import android.os.Build
import com.skt.tid.TidAuthLib
import com.skt.tid.utils.extension.isNotNullOrEmpty
import org.json.JSONException
import org.json.JSONObject

class DeviceInfo {
	var deviceID: String? = null
	var manufacturer: String? = null
	var model: String? = null
	var os: String? = null
	var version: String? = null
	var sdkVersion: String? = null
	var appID: String? = null
	private var appVersion: String? = null
	var appKeyHash: String? = null
	var packageName: String? = null
		get() {
			// A null or empty package name reads as an empty string.
			if (field.isNullOrEmpty())
				return ""
			return field
		}

	init {
		manufacturer = Build.MANUFACTURER
		model = TidAuthLib.modelName
		os = OS_TYPE
		version = TidAuthLib.osVersion
		sdkVersion = "2.7.6"
	}

	fun setAppVersion(appVersion: String) {
		this.appVersion = appVersion
	}

	fun isUseAdid(): Boolean {
		return deviceID.isNotNullOrEmpty()
	}

	fun toJson(): String? {
		var `object` = JSONObject()
		return try {
			// The OS name goes under both os and platform; org.json's put with a null value
			// removes the key, so unset fields are left out.
			`object`.put("os", os)
			`object`.put("platform", os)
			`object`.put("device_id", deviceID)
			`object`.put("manufacturer", manufacturer)
			`object`.put("model", model)
			`object`.put("version", version)
			`object`.put("sdk_version", sdkVersion)
			if (!appKeyHash.isNullOrBlank()) {
				`object`.put("app_key_hash", appKeyHash)
			}
			// Text matching the pattern is rewritten to the longer .oidc package name.
			`object`.put("package_name", packageName?.replace(Regex("com.tmap.auto.volvoxtmap"), "com.skt.tmap.auto.volvoxtmap.oidc"))
			`object`.put("app_version", appVersion)
			`object`.toString()
		} catch (e: JSONException) {
			null
		}
	}

	override fun toString(): String {
		return "DeviceInfo{" + "deviceID='" + deviceID + '\'' + ", manufacturer='" + manufacturer + '\'' + ", model='" + model + '\'' + ", os='" + os + '\'' + ", version='" + version + '\'' + ", sdk_version='" + sdkVersion + '\'' + '}'
	}

	companion object {
		private const val OS_TYPE = "Android"
	}
}
