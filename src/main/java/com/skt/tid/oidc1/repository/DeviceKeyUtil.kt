package com.skt.tid.oidc1.repository

import android.content.Context
import android.provider.Settings
import android.util.Base64
import android.util.Log

/**
 * 디바이스 키 처리 유틸
 */
internal object DeviceKeyUtil {

    /**
     * The ANDROID_ID is joined to a fixed suffix and cut to its first 32 characters. It is then
     * Base64 encoded with NO_WRAP, so the output has no line breaks.
     */
    fun getDeviceKey(context : Context) : String {
        var deviceId : String? = null

        try {
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (exception : Exception) {
            Log.w("DatabaseHandler", exception.message.toString())
        }

        // A null id gives the text "null" as the prefix, so a key is still returned.
        val rawKey = (deviceId + "DEVICE_KEY_SALT_PLACEHOLDER_0000000000000000").substring(0, 32).toByteArray()

        return String(Base64.encode(rawKey, Base64.NO_WRAP))
    }




}
