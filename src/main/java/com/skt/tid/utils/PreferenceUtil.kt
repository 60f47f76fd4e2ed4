/*
 * Wraps the app's default SharedPreferences in one shared instance that stores login state, client
 * and device ids, host URL, migration flag and login history. newInstance must run once before
 * getInstance, whose lateinit field otherwise throws; every write goes through setData and is
 * applied asynchronously.
 */
package com.skt.tid.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.skt.tid.constants.LoginType
import com.skt.tid.utils.extension.isNotNullOrEmpty

class PreferenceUtil private constructor(context: Context) {
	private val pref: SharedPreferences

	fun getDataToString(key: String?): String? {
		return pref.getString(key, null)
	}

	fun removeKey(key: String) {
		pref.edit().remove(key).apply()
	}

	/**
	 * Only String, Int, Boolean, Long and Float values are written; a null or other type leaves
	 * the stored value unchanged, although an empty edit is still applied.
	 */
	fun setData(key: String?, value: Any?) {
		with(pref.edit()) {
			when (value) {
				is String -> putString(key, value)
				is Int -> putInt(key, value)
				is Boolean -> putBoolean(key, value)
				is Long -> putLong(key, value)
				is Float -> putFloat(key, value)
			}
			apply()
		}
	}

	fun getLoginTime(): Long {
		return pref.getLong(PREF_PROVIDER_LOGIN_TIME, 0)
	}

	fun getLoginType(): String? {
		// A missing value defaults to UNKNOWN here and to LOGOUT in isLogin, and both pass through
		// LoginType.getType.
		return LoginType.getType(pref.getString(PREF_PROVIDER_LOGIN_TYPE, LoginType.UNKNOWN.type)).type
	}

	fun setLoginState(loginType: LoginType) {
		// Declared as Long so that setData takes the Long branch, matching the getLong read in
		// getLoginTime; LOGOUT stores 0, and every other type stores the current epoch
		// milliseconds.
		var loginTime: Long = 0
		if (LoginType.LOGOUT != loginType) {
			loginTime = System.currentTimeMillis()
		}
		setData(PREF_PROVIDER_LOGIN_TYPE, loginType.type)
		setData(PREF_PROVIDER_LOGIN_TIME, loginTime)
	}

	fun isLogin(): Boolean {
		return LoginType.getType(
			pref.getString(
				PREF_PROVIDER_LOGIN_TYPE,
				LoginType.LOGOUT.type
			)
		).isLogin()
	}

	fun setMigrated() {
		setData(PREF_PROVIDER_IS_MIGRATED, true)
	}

	fun isMigrated(): Boolean {
		return pref.getBoolean(PREF_PROVIDER_IS_MIGRATED, false)
	}

	fun getClientId(): String? {
		return getDataToString(PREF_PROVIDER_CLIENT_ID)
	}

	fun setClientId(adid: String?) {
		setData(
			PREF_PROVIDER_CLIENT_ID, adid
		)
	}

	fun getDeviceId(): String? {
		val deviceId = getDataToString(PREF_PROVIDER_ADID)
		// A stored EMPTY_AD_ID reads as null, so DeviceInfoGenerator treats it as missing and
		// creates a new id.
		return if (EMPTY_AD_ID != deviceId) {
			deviceId
		} else {
			null
		}
	}

	fun setDeviceId(adid: String?) {
		setData(
			PREF_PROVIDER_ADID, adid
		)
	}

	fun getLoginHistory(): String? {
		return pref.getString(PREF_PROVIDER_LOGIN_HISTORY, null)
	}

	fun setLoginHistory() {
		val challenge = getDataToString(PREF_PROVIDER_LOGIN_CHALLENGE_HISTORY)
		// Promotes the pending challenge history to login history and then deletes the challenge
		// key; with nothing pending, the existing history stays.
		if (challenge.isNotNullOrEmpty()) {
			setData(PREF_PROVIDER_LOGIN_HISTORY, challenge)
			removeKey(PREF_PROVIDER_LOGIN_CHALLENGE_HISTORY)
		}
	}

	fun setLoginChallengeHistory(history: String){
		setData(PREF_PROVIDER_LOGIN_CHALLENGE_HISTORY,history)
	}

	fun getHostUrl(): String? {
		return getDataToString(PREF_PROVIDER_HOST_URL)
	}

	fun setHostUrl(hostUrl: String?) {
		setData(
			PREF_PROVIDER_HOST_URL, hostUrl
		)
	}

	companion object {
		private lateinit var dataStorage: PreferenceUtil
		fun newInstance(context: Context): PreferenceUtil {
			// The first context wins; later calls return the same instance whatever context they
			// pass.
			if (!::dataStorage.isInitialized) {
				dataStorage = PreferenceUtil(context)
			}
			return dataStorage
		}

		fun getInstance(): PreferenceUtil {
			return dataStorage
		}


		private const val PREF_PROVIDER_CLIENT_ID = "PREF_PROVIDER_CLIENT_ID"
		private const val EMPTY_AD_ID = "00000000-0000-0000-0000-000000000000"
		private const val PREF_PROVIDER_LOGIN_TYPE = "PREF_PROVIDER_LOGIN_TYPE"
		private const val PREF_PROVIDER_LOGIN_TIME = "PREF_PROVIDER_LOGIN_TIME"
		private const val PREF_PROVIDER_LOGIN_CHALLENGE_HISTORY = "PREF_PROVIDER_LOGIN_CHALLENGE_HISTORY"
		private const val PREF_PROVIDER_LOGIN_HISTORY = "PREF_PROVIDER_LOGIN_HISTORY"
		private const val PREF_PROVIDER_ADID = "PREF_PROVIDER_ADID"

		private const val PREF_PROVIDER_HOST_URL = "PREF_PROVIDER_HOST_URL"
		private const val PREF_PROVIDER_IS_MIGRATED = "PREF_PROVIDER_IS_MIGRATED"
	}

	init {
		pref = PreferenceManager.getDefaultSharedPreferences(context)
	}
}
