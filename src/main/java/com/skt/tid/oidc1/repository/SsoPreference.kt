/*
 * Records a first-time flag by writing the string "true" under PREF_IS_FIRST_TIME_V4 in the
 * private com.sktelecom.pref preferences, logging failures instead of throwing.
 */
package com.skt.tid.oidc1.repository

import android.content.Context
import android.util.Log

class SsoPreference internal constructor(private val context: Context) {
	fun markFirstTime() {
		try {
			val prefs = context.getSharedPreferences("com.sktelecom.pref", Context.MODE_PRIVATE)
			prefs.edit().apply {
				putString("PREF_IS_FIRST_TIME_V4", "true")
			}.apply()
		} catch (e: Exception) {
			Log.e("SSOPreference", e.message.toString())
		}
	}
}
