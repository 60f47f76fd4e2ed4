/*
 * Builds and caches the shared DeviceInfo, filling in the package name, a persisted device id and
 * the app version. PreferenceUtil.newInstance must have run before generate, which reads and
 * writes the id through getInstance.
 */
package com.skt.tid.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.skt.tid.TidAuthLib
import java.util.UUID

internal object DeviceInfoGenerator {
	private var isGenerate = false
	private var deviceInfo: DeviceInfo? = null
	private fun createDeviceInfo(): DeviceInfo {
		return DeviceInfo().also {
			deviceInfo = it
		}
	}

	@Synchronized
	@SuppressLint("HardwareIds")
	fun generate(context: Context) {

		createDeviceInfo().also {
			it.packageName = context.packageName
		}.also {
			var deviceID: String? = PreferenceUtil.getInstance().getDeviceId()
			Debug.d("deviceID", "SAVE deviceID : $deviceID")

			// A missing id falls back to Settings.Secure android_id, then to a random UUID, and is
			// saved so later calls reuse it.
			if (deviceID.isNullOrEmpty()) {
				isGenerate = true
				deviceID = Settings.Secure.getString(context.contentResolver, "android_id")
				if (deviceID.isNullOrEmpty()) {
					deviceID = UUID.randomUUID().toString()
				}
				Debug.d("deviceID", "GET deviceID : $deviceID")
				PreferenceUtil.getInstance().setDeviceId(deviceID)

			}
			deviceInfo?.deviceID = deviceID
		}.also {
			it.setAppVersion(TidAuthLib.getInstance(context).appVersion ?: "Unknown")
		}
	}

	/**
	 * Before generate runs, this caches and returns a bare instance with no package name or device
	 * id.
	 */
	fun getDeviceInfo(): DeviceInfo? {
		return deviceInfo ?: createDeviceInfo()
	}
}
