/*
 * Static helpers that connect the device to the tracking server. Each API method builds a map of
 * form parameters (session, platform, app info, call name), posts it through httpPost and copies
 * the JSON reply into an ApiResult, MemberInfo, LoginResult or similar holder. Location points
 * wait in the local location table until sendLocationInfo uploads them; after an OK reply,
 * markLocationsRegistered and then clearPendingLocations run so the same rows are not sent again.
 * Coordinates travel only as latitude/longitude/time strings encrypted with AesCipher under one
 * fixed passphrase, and decryptLocation reverses that. loadServerSettings fills Constants.config,
 * which other methods here read. Every network call blocks until a reply arrives or the timeout
 * passes.
 */
package com.vellario.android.catchloc.libs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static and is called directly on the class.
 */
@SuppressLint("SimpleDateFormat")
class CmsApi {
	private static SharedPreferences preferences;

	static void doNothing(Context context) {

	}

	/**
	 * Registers a member under a partner. The package label sent with the request comes from the
	 * running app's package name: one name is matched exactly and two are compared in lowercase,
	 * and any other package sends CATCHLOC. The label is stored through MessageDao.saveAppPackage
	 * only when the server answers OK. The returned code is the server's raw result string, and
	 * message is its message field. An empty reply leaves apiResult as constructed. Any thrown
	 * exception, including a missing result key, gives code FAIL with the exception text.
	 */
	static ApiResult createMember(Context context, int partnerSn, String memberKey, String memberName) {

		String mPackage = "CATCHLOC";
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		if (applicationInfo.packageName.equals("com.vellario.android.here") || applicationInfo.packageName.toLowerCase().equals("com.jiran.iamhere")) {
			mPackage = "HERE";
		} else if (applicationInfo.packageName.toLowerCase().equals("com.vellario.android.keyco.global")) {
			mPackage = "KEYCO";
		} else {
			mPackage = "CATCHLOC";
		}

		String strData;
		ApiResult apiResult = new ApiResult();
		JSONObject jsonObject;
		try {
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("session", MessageDao.getSession(context));
			params.put("platform", MessageDao.getPlatform(context));
			params.put("app_info", MessageDao.getAppInfo(context));
			params.put("api", "create_member");
			params.put("package", mPackage);
			params.put("partner_sn", partnerSn+"");
			params.put("member_key", memberKey);
			params.put("member_name", memberName);
			params.put("phone", MessageDao.getPhone(context));
			strData = CmsApi.httpPost("https://cms.tracker.example/apis/api.php", 15000, params);

			// httpPost returns the text it has read, which is empty when the request fails before
			// a reply arrives. These checks treat that case as no answer, so parsing is skipped
			// and apiResult is returned untouched.
			if (strData != null && !strData.equals("") && !strData.equals("ERROR")) {
				jsonObject = new JSONObject(strData);
				if (jsonObject.getString("result").equals("OK")) {
					MessageDao.saveAppPackage(context, mPackage);
					apiResult.success = true;
				} else {
					apiResult.success = false;
				}
				apiResult.code = jsonObject.getString("result");
				apiResult.message = jsonObject.getString("message");
			}
		} catch (Exception e) {
			apiResult.success = false;
			apiResult.code = "FAIL";
			apiResult.message = e.getMessage();
		}

		return apiResult;
	}

	/**
	 * Fetches the location_option_schedule string for a member. A zero partnerSn or usn returns an
	 * empty TextHolder without making a request. Every failure is swallowed, so a network error
	 * and an absent schedule look the same to the caller: both leave textHolder.text at its
	 * initial value.
	 */
	static TextHolder getLocationOption(Context context, int partnerSn, int usn) {
		String strData;
		TextHolder textHolder = new TextHolder();
		JSONObject jsonObjct;

		if (partnerSn == 0 || usn == 0) {
			return textHolder;
		}
		
		try {
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("session", MessageDao.getSession(context));
			params.put("platform", MessageDao.getPlatform(context));
			params.put("app_info", MessageDao.getAppInfo(context));
			params.put("api", "get_location_option");
			params.put("partner_sn", partnerSn+"");
			params.put("usn",usn+"");
			strData = CmsApi.httpPost("https://cms.tracker.example/apis/api.php", 15000, params);
			if (strData != null && !strData.equals("") && !strData.equals("ERROR")) {
				jsonObjct = new JSONObject(strData);
				textHolder.text = jsonObjct.getString("location_option_schedule");
			}
		} catch (Exception e) {

		}

		return textHolder;
	}

	/**
	 * Sends the push registration id for memberUsn with only session, api, usn and reg_id, without
	 * the platform and app_info that most other calls add. Here code is set to SUCCESS or FAIL
	 * from the result flag instead of being copied from the server.
	 */
	static ApiResult registerGcmRegId(Context context, String regId, int memberUsn) {

		String strData;
		ApiResult apiResult = new ApiResult();
		JSONObject jsonObject;

		try {
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("session", MessageDao.getSession(context));
			params.put("api", "reg_gcm_regid");
			params.put("usn", memberUsn+"");
			params.put("reg_id", regId);
			strData = CmsApi.httpPost("https://cms.tracker.example/apis/api.php", 15000, params);

			if (strData != null && !strData.equals("") && !strData.equals("ERROR")) {
				jsonObject = new JSONObject(strData);
				if (jsonObject.getString("result").equals("OK")) {
					apiResult.success = true;
				} else {
					apiResult.success = false;
				}
				apiResult.code = apiResult.success ? "SUCCESS" : "FAIL";
				apiResult.message = jsonObject.getString("message");
			}
		} catch (Exception e) {
			apiResult.success = false;
			apiResult.code = "FAIL";
			apiResult.message = e.getMessage();
		}

		return apiResult;
	}

	/**
	 * Maps the boolean to the Y/N flag the server expects (true gives Y, false gives N) and
	 * reports the server's raw result string as code.
	 */
	static ApiResult setLocationEnable(Context context, int memberUsn, boolean locationEnable) {

		String strData;
		ApiResult apiResult = new ApiResult();
		JSONObject jsonObject;

		try {
			String enableStr = "N";
			if (locationEnable) {
				enableStr = "Y";
			}
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("session", MessageDao.getSession(context));
			params.put("platform", MessageDao.getPlatform(context));
			params.put("app_info", MessageDao.getAppInfo(context));
			params.put("api", "set_location_enable");
			params.put("usn", memberUsn+"");
			params.put("location_enable", enableStr);
			strData = CmsApi.httpPost("https://cms.tracker.example/apis/api.php", 15000, params);

			if (strData != null && !strData.equals("") && !strData.equals("ERROR")) {
				jsonObject = new JSONObject(strData);
				if (jsonObject.getString("result").equals("OK")) {
					apiResult.success = true;
				} else {
					apiResult.success = false;
				}
				apiResult.code = jsonObject.getString("result");
				apiResult.message = jsonObject.getString("message");
			}
		} catch (Exception e) {
			apiResult.success = false;
			apiResult.code = "FAIL";
			apiResult.message = e.getMessage();
		}

		return apiResult;
	}

	/**
	 * Uploads one location report as a single form post to the location server. The report holds
	 * the current fix, the last stored record, every pending row of the location table, recently
	 * seen beacons and cell tower data. Dates sent to the server are in seconds, taken by dividing
	 * millisecond values by 1000, except user_date, which stays in milliseconds. On an OK reply
	 * the pending rows are marked registered and, if any were sent, the table is cleared.
	 */
	static ApiResult sendLocationInfo(Context context, int memberUsn, int memberSn, String memberName, String groupKey, String requestId,
			int partnerSn, int groupSn, String locationEnable, Location location,
			LocationRecord lastLocation, boolean sendLastLocation, boolean mock, HashMap<String, BeaconData> beaconsSamples,
									  int cell_type, int cellId, int lac, int mcc, int mnc, boolean celltower_expire,boolean serviceEnd) {
		long logDate = 0;
		long reg_date = 0;
		long out_date = 0;
		long in_date = 0;
		String provider = "";
		float accuracy = 0.0f;
		float speed = 0.0f;
		String locationAddress = "";
		// Pending rows are read before the service check below, so a disabled service still costs
		// one database query even though nothing is posted.
		ArrayList<LocationLog> locationLogs = getPendingLocations(context,memberUsn);
		String strData;
		ApiResult apiResult = new ApiResult();
		JSONObject jsonObject;

		preferences = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);

		// When AppUtils.isServiceEnabled is false, nothing is posted and no row is changed, so the
		// same pending rows are picked up by the next call.
		if (!AppUtils.isServiceEnabled(context)) {
			return apiResult;
		}

		try {
			JSONArray logInfoArray = new JSONArray();
			JSONArray logBeaconsArray = new JSONArray();
			String locationsJsonString = "";
			String beaconsJsonString = "";
			// timeStam is the one reference time, in milliseconds, for the beacon age filter
			// below.
			long timeStam = new Date().getTime();
			if (locationLogs != null && locationLogs.size() > 0) {
				for (int i = 0; i < locationLogs.size(); i++) {
					// Stored dates are milliseconds; integer division drops the sub-second part,
					// e.g. 1500000000999 becomes 1500000000 seconds.
					long logInDate = locationLogs.get(i).inDate / 1000;
					long logOutDate = locationLogs.get(i).outDate / 1000;
					long logRegDate = locationLogs.get(i).regDate / 1000;
					JSONObject logInfo = new JSONObject();
					// getPendingLocations stores the accuracy column in speed and the speed column
					// in bearing, so these two lines send the accuracy column as Accuracy and the
					// speed column as Speed.
					logInfo.put("Accuracy", locationLogs.get(i).speed);
					logInfo.put("Speed",locationLogs.get(i).bearing);
					logInfo.put("Provider", locationLogs.get(i).provider);
					logInfo.put("InDate", logInDate);
					logInfo.put("OutDate",logOutDate);
					logInfo.put("RegDate",logRegDate);
					// address already holds the encrypted latitude/longitude/in_date string built
					// in getPendingLocations, not a plain address.
					logInfo.put("LocationCrypto",locationLogs.get(i).address);
					// Entries go in at index i, which keeps the ascending in_date order of the
					// pending rows.
					logInfoArray.put(i, logInfo);
				}
				
				locationsJsonString = logInfoArray.toString();
			}

			if (beaconsSamples != null && beaconsSamples.size() > 0) {
				Iterator it = beaconsSamples.entrySet().iterator();
				int idx = 0;
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry)it.next();
					BeaconData beaconData = (BeaconData)pairs.getValue();

					// only beacons seen within the last five minutes
					if (beaconData.lastSeenTime > timeStam - 300000) {
						// With timeStam at 1,000,000, a beacon last seen at 750,000 is kept and
						// one at 650,000 is skipped. IsSOS is always sent as 0 here, whereas
						// getBleStableLocation sends each beacon's own flag.
						JSONObject beaconInfoObject = new JSONObject();
						beaconInfoObject.put("BeaconSn", beaconData.beaconSn);
						beaconInfoObject.put("Type", beaconData.type);
						beaconInfoObject.put("Battery", beaconData.battery);
						beaconInfoObject.put("IsSOS", 0);
						// Rssi and Power are averages over the collected samples, e.g. an rssiSum
						// of -300 over a sampleCount of 5 gives -60.
						beaconInfoObject.put("Rssi", beaconData.rssiSum / beaconData.sampleCount);
						beaconInfoObject.put("Power", beaconData.powerSum / beaconData.sampleCount);
						// idx counts only the beacons that were kept, so the array has no gaps
						// even when some map entries are filtered out.
						logBeaconsArray.put(idx, beaconInfoObject);
						idx++;
					}
				}
				
				// If every beacon is too old, the array is empty and beacon_list is sent as "[]".
				// A null or empty map sends an empty string instead.
				beaconsJsonString = logBeaconsArray.toString();
			}

			String macAddress = "";
			String currentLocationCrypto = "";
			if (location != null) {
				// reg_date is the fix time in seconds. The same value is embedded in the encrypted
				// current location and sent as current_reg_date.
				reg_date = location.getTime() / 1000;
				accuracy = location.getAccuracy();
				provider = location.getProvider();
				speed = location.getSpeed();
				// The plaintext is latitude, longitude and seconds joined with slashes, the layout
				// that decryptLocation splits back apart.
				currentLocationCrypto = AesCipher.encrypt("tmvkzhtkeoqkr", location.getLatitude() + "/" + location.getLongitude() + "/" + reg_date);
			}
			
			// last_update becomes Y only when a last record exists and sendLastLocation is set.
			// Without a last record, every last_* value keeps its empty or zero default.
			String lastRealtime = "N";
			float lastAccuracy = 0.0f;
			String lastProvider = "";
			if (lastLocation != null) {
				if (sendLastLocation) {
					lastRealtime = "Y";
				}
				lastAccuracy = lastLocation.accuracy;
				lastProvider = lastLocation.provider;
				// This plaintext embeds lastLocation.time as stored, without dividing it, while
				// the in and out dates are converted to seconds.
				locationAddress = AesCipher.encrypt("tmvkzhtkeoqkr", lastLocation.latitude + "/" + lastLocation.longitude + "/" + lastLocation.time);
				in_date = lastLocation.inDate / 1000;
				out_date = lastLocation.outDate / 1000;
			}

			String isMockYn = "N";
			
			if (location != null) {
				// location_log_date carries the same seconds value as current_reg_date when a fix
				// is present, and 0 otherwise.
				logDate = location.getTime() / 1000;
			}

			if (mock) {
				isMockYn = "Y";
			}
			
			String celltowerExpire = "N";
			if (celltower_expire) {
				celltowerExpire = "Y";
			}

			// mac_address is read from the fix's extras bundle only when that extra exists;
			// otherwise an empty string is sent.
			if (location != null && location.getExtras() != null && location.getExtras().getString("mac_address") != null) {
				macAddress = location.getExtras().getString("mac_address");
			}

			HashMap<String,String> params = new HashMap<String,String>();
			// This call sends MessageDao.getSessionId, while most other requests here send
			// getSession.
			params.put("session", MessageDao.getSessionId(context));
			params.put("platform", MessageDao.getPlatform(context));
			params.put("app_info", MessageDao.getAppInfo(context));
			params.put("member_key", CatchLocApi.getMemberKey(context));
			params.put("language", AppUtils.getLanguage());
			params.put("api", "set_location_info");
			params.put("partner_sn",partnerSn+"");
			params.put("member_sn",memberSn+"");
			// Appending "" turns a null name, group key or request id into the text "null". A real
			// null value would make URLEncoder throw inside httpPost.
			params.put("member_name",memberName+"");
			params.put("group_key",groupKey+"");
			params.put("request_id", requestId+"");
			params.put("usn",memberUsn+"");
			// user_date is the device clock in milliseconds when the request is built, unlike the
			// second-based dates around it.
			params.put("user_date", "" + new Date().getTime());
			params.put("last_update", lastRealtime);
			params.put("last_accuracy", "" + lastAccuracy);
			params.put("last_location_crypto",locationAddress);
			params.put("last_provider", lastProvider);
			params.put("last_in_date", "" + in_date);
			params.put("last_out_date", "" + out_date);
			params.put("current_accuracy", "" + accuracy);
			params.put("current_provider", "" + provider);
			params.put("current_speed", "" + speed);
			params.put("current_location_crypto", currentLocationCrypto);
			params.put("current_reg_date", "" + reg_date);
			params.put("location_list", locationsJsonString);
			// locationEnable is passed through unchanged. If it is null, the encoding in httpPost
			// throws, the request is not sent and the reply comes back empty.
			params.put("location_status", locationEnable);
			params.put("location_log_date", logDate + "");
			params.put("version_code", ""+115);
			params.put("version_code", ""+115);
			params.put("realtime", "N");
			params.put("fake_location", isMockYn);
			params.put("beacon_list", beaconsJsonString);
			params.put("mac_address",macAddress);
			params.put("cell_type", "" + cell_type);
			params.put("cell_id", "" + cellId);
			params.put("cell_lac", "" + lac);
			params.put("cell_mcc", "" + mcc);
			params.put("cell_mnc", "" + mnc);
			params.put("celltower_expire", celltowerExpire);
			if (serviceEnd) {
				params.put("end_service", "Y");
			} else {
				params.put("end_service", "N");
			}
			// The location upload goes to a separate host and port from the other API calls, with
			// the same 15 second timeout.
			strData = CmsApi.httpPost("https://location.tracker.example:4430/server.location.sdk.common.php", 15000, params);

			// keep the session and member key out of the log
			HashMap<String,String> logParams = new HashMap<String,String>(params);
			// The copy is taken after the post, so removing these keys never changes what was
			// sent.
			logParams.remove("session");
			logParams.remove("member_key");
			AppUtils.debugLog("params :: "+logParams);
			AppUtils.debugLog("data :: "+strData);


			// The OK branch runs markLocationsRegistered before clearPendingLocations; both act on
			// the location table. The clear runs only when this request carried some pending rows.
			if (strData != null && !strData.equals("") && !strData.equals("ERROR")) {
				jsonObject = new JSONObject(strData);
				if (jsonObject.getString("result").equals("OK")) {
					markLocationsRegistered(context,memberUsn);
					// the pending locations are dropped only once the server has them
					if (!locationsJsonString.equals("")) {
						clearPendingLocations(context);
					}
					apiResult.success = true;
				} else {
					apiResult.success = false;
				}
				apiResult.code = jsonObject.getString("result");
				// The message is read from the CALLBACK key, not message. A reply without that key
				// throws after the rows were already marked and cleared, and the result then
				// becomes FAIL.
				apiResult.message = jsonObject.getString("CALLBACK");
			}
		} catch (Exception e) {
			apiResult.success = false;
			apiResult.code = "FAIL";
			apiResult.message = e.getMessage();
		}

		return apiResult;
	}

	/**
	 * Returns the member's row with the newest in_date as a LocationRecord, or null when the
	 * member has no rows. The table holds plain latitude and longitude values, so nothing is
	 * decrypted here. The cursor and the database are both closed before the method returns.
	 */
	static LocationRecord getLatestLocation(Context context, int usn) {
		SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
		String sql = "SELECT * FROM location WHERE usn = " + usn + " ORDER BY in_date DESC LIMIT 1 ";
		Cursor cursor = db.rawQuery(sql, null);
		
		LocationRecord location = null;
		
		// Column indexes are looked up by name, so the code does not depend on the table's column
		// order.
		int idColIndex			= cursor.getColumnIndex("_id");
		int latColIndex			= cursor.getColumnIndex("latitude");
		int lngColIndex 		= cursor.getColumnIndex("longitude");
		int accuracyColIndex	= cursor.getColumnIndex("accuracy");
		int providerColIndex	= cursor.getColumnIndex("provider");
		int indateColIndex 		= cursor.getColumnIndex("in_date");
		int outdateColIndex		= cursor.getColumnIndex("out_date");
		int regdateColIndex		= cursor.getColumnIndex("reg_date");
		int logdateColIndex		= cursor.getColumnIndex("log_date");
		int infoColIndex 		= cursor.getColumnIndex("poi_info");
	
		// moveToNext on a fresh cursor moves to the first row; with LIMIT 1, at most one record is
		// built.
		if (cursor.moveToNext()) {
			double latitude 	= cursor.getDouble(latColIndex);
			double longitude 	= cursor.getDouble(lngColIndex);

			location = new LocationRecord("LOCATION", cursor.getInt(idColIndex), 1, latitude, longitude, cursor.getFloat(accuracyColIndex), cursor.getString(providerColIndex), cursor.getLong(indateColIndex), cursor.getLong(outdateColIndex), cursor.getLong(regdateColIndex), cursor.getLong(logdateColIndex), cursor.getString(infoColIndex));
		}
		
		cursor.close();
		db.close();

		return location;
	}

	/**
	 * Replies to an echo request for the member stored as MEMBER_USN in the mypref preferences. A
	 * missing usn reads as -1 and, like zero, skips the request and returns FAIL with the message
	 * INVALID USN. client_env comes from AppUtils.getClientEnv with the argument "6", and
	 * device_date is the device clock in milliseconds. Unlike most calls here, code is read from
	 * the reply's code key rather than from result.
	 */
	static ApiResult sendEchoMessage(Context context, String type, String message) {

		String strData;
		ApiResult apiResult = new ApiResult();
		JSONObject jsonObject;
		SharedPreferences preferences = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);

		int memberUsn = preferences.getInt("MEMBER_USN", -1);
		String clientEnv = AppUtils.getClientEnv(context, "6");

		if (memberUsn > 0) {
			try {
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("session", MessageDao.getSession(context));
				params.put("platform", MessageDao.getPlatform(context));
				params.put("app_info", MessageDao.getAppInfo(context));
				params.put("api", "response_echo_message");
				params.put("usn", memberUsn + "");
				params.put("type", type);
				params.put("device_date", "" + new Date().getTime());
				params.put("client_env", clientEnv);
				params.put("message", message);
				strData = CmsApi.httpPost("https://cms.tracker.example/apis/api.php", 15000, params);

				if (strData != null && !strData.equals("") && !strData.equals("ERROR")) {
					jsonObject = new JSONObject(strData);
					if (jsonObject.getString("result").equals("OK")) {
						apiResult.success = true;
					} else {
						apiResult.success = false;
					}
					apiResult.code = jsonObject.getString("code");
					apiResult.message = jsonObject.getString("message");
				}
			} catch (Exception e) {
				apiResult.success = false;
				apiResult.code = "FAIL";
				apiResult.message = e.getMessage();
			}
		} else {
			apiResult.success = false;
			apiResult.code = "FAIL";
			apiResult.message = "INVALID USN";
		}

		return apiResult;
	}

	/**
	 * Reads the member's rows that have not been uploaded yet, meaning reg_date is 0 or less,
	 * oldest in_date first. Each row becomes a LocationLog whose address holds the encrypted
	 * latitude/longitude/in_date string, so plain coordinates do not leave this method. When
	 * nothing is pending it returns an empty list, not null.
	 */
	static ArrayList<LocationLog> getPendingLocations(Context context, int memberUsn) {
		ArrayList<LocationLog> pendingLocations = new ArrayList<LocationLog>();
		
		SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
		// reg_date is compared with the text '0'. markLocationsRegistered uses the same condition,
		// so both methods select exactly the same rows.
		String sql = "SELECT * FROM location WHERE usn = " + memberUsn + " AND reg_date <= '0' ORDER BY in_date ASC";
		Cursor cursor = db.rawQuery(sql, null);
		
		int latColIndex			= cursor.getColumnIndex("latitude");
		int lngColIndex 		= cursor.getColumnIndex("longitude");
		int accuracyColIndex 	= cursor.getColumnIndex("accuracy");
		int speedColIndex 		= cursor.getColumnIndex("speed");
		int indateColIndex 		= cursor.getColumnIndex("in_date");
		int outdateColIndex		= cursor.getColumnIndex("out_date");
		int regdateColIndex		= cursor.getColumnIndex("reg_date");
		int providerColIndex	= cursor.getColumnIndex("provider");
	
		while (cursor.moveToNext()) {
			double latitude 	= cursor.getDouble(latColIndex);
			double longitude 	= cursor.getDouble(lngColIndex);
			long indate 		= cursor.getLong(indateColIndex);
			long outdate 		= cursor.getLong(outdateColIndex);
			long regdate 		= cursor.getLong(regdateColIndex);
			String provider 	= cursor.getString(providerColIndex);
			// The time in this plaintext is in_date as stored, not converted to seconds.
			String locationCrypto = AesCipher.encrypt("tmvkzhtkeoqkr",latitude + "/" + longitude + "/" + indate);
			LocationLog locationLog = new LocationLog();
			locationLog.speed = cursor.getFloat(accuracyColIndex);
			locationLog.bearing = cursor.getFloat(speedColIndex);
			locationLog.provider = provider;
			locationLog.inDate = indate;
			locationLog.outDate = outdate;
			locationLog.regDate = regdate;
			locationLog.address = locationCrypto;
			pendingLocations.add(locationLog);
		}
		
		cursor.close();
		db.close();
	
		return pendingLocations;
	}

	/**
	 * Deletes every row of the location table, for all members and whatever their reg_date.
	 * Afterwards getLatestLocation returns null for every usn until new rows are written.
	 */
	static void clearPendingLocations(Context context) {
		SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
		String sql = "DELETE FROM location";
		db.execSQL(sql);
		db.close();
	}

	/**
	 * Copies in_date into reg_date for the member's unsent rows, which removes them from the
	 * getPendingLocations selection. It always returns true; a database error surfaces as an
	 * exception from execSQL instead.
	 */
	static boolean markLocationsRegistered(Context context, int usn) {
		SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
		String sql = "UPDATE location SET reg_date = in_date WHERE usn = " + usn + " AND reg_date <= '0'";
		db.execSQL(sql);
		db.close();
		
		return true;
	}

	/**
	 * Reverses the AesCipher encoding used in this class and splits the plaintext into latitude,
	 * longitude and time. A null or empty input returns a DecodedLocation as constructed. A failed
	 * decryption, or fewer than three slash-separated parts, sets all three fields to zero. For
	 * example, the plaintext 37.5/127.0/1500000000 gives latitude 37.5, longitude 127.0 and time
	 * 1500000000. Parts after the third are ignored.
	 */
	static DecodedLocation decryptLocation(Context context, String locationString) {
		DecodedLocation decodedLocation = new DecodedLocation();

		if (locationString == null) {
			return decodedLocation;
		}

		if (locationString.equals("")) {
			return decodedLocation;
		}
		
		String addressStr = "";
		
		try {
			// A decryption failure is swallowed and leaves addressStr empty. Splitting an empty
			// string yields one element, which falls into the zero branch below.
			addressStr = AesCipher.decrypt("tmvkzhtkeoqkr", locationString);
		} catch (Exception e) {

		}
		
		// decrypted form: latitude/longitude/time
		String[] addresses = addressStr.split("\\/");
		if (addresses == null || addresses.length < 3) {
			decodedLocation.latitude = 0;
			decodedLocation.longitude = 0;
			decodedLocation.time = 0;
		} else {
			// Text that has three or more parts but is not numeric makes parseDouble or parseLong
			// throw NumberFormatException, which this method does not catch.
			decodedLocation.latitude = Double.parseDouble(addresses[0]);
			decodedLocation.longitude = Double.parseDouble(addresses[1]);
			decodedLocation.time = Long.parseLong(addresses[2]);
		}
		
		return decodedLocation;
	}

	/**
	 * Serialises a MessageData into a JSON string using the keys parseMessage reads. reg_date and
	 * location_date go through AppUtils.formatDate, and parseMessage reads them back through
	 * AppUtils.parseDate. If any put throws, for instance on a NaN or infinite coordinate, the
	 * method returns an empty string.
	 */
	static String messageToJson(Context context, MessageData messageData) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("message", messageData.message);
			jsonObject.put("message_type", messageData.messageType);
			jsonObject.put("group_sn", messageData.groupSn);
			jsonObject.put("group_name", messageData.groupName);
			jsonObject.put("usn", messageData.usn);
			jsonObject.put("to_usn", messageData.toUsn);
			jsonObject.put("action_usn", messageData.actionUsn);
			jsonObject.put("name", messageData.name);
			jsonObject.put("to_name", messageData.toName);
			jsonObject.put("phone", messageData.phone);
			jsonObject.put("to_phone", messageData.toPhone);
			jsonObject.put("message_notify", messageData.messageNotify);
			jsonObject.put("reg_date", AppUtils.formatDate(context, messageData.regDate));
			jsonObject.put("img_name", messageData.imgName);
			jsonObject.put("attach_name", messageData.attachName);
			jsonObject.put("attach_path", messageData.attachPath);
			jsonObject.put("latitude", messageData.latitude);
			jsonObject.put("longitude", messageData.longitude);
			jsonObject.put("provider", messageData.provider);
			jsonObject.put("accuracy", messageData.accuracy);
			jsonObject.put("speed", messageData.speed);
			jsonObject.put("location_crypto", messageData.locationCrypto);
			jsonObject.put("location_date", AppUtils.formatDate(context, messageData.locationDate));
			jsonObject.put("mode", messageData.mode);
			jsonObject.put("message_response", messageData.messageResponse);
			jsonObject.put("link", messageData.link);
			jsonObject.put("link_name", messageData.linkName);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		
		return jsonObject.toString();
	}

	/**
	 * Sends a new location interval for memberUsn. On an OK reply the interval is also saved
	 * locally through AppUtils.saveLocationInterval, but only when memberUsn is the member stored
	 * by MessageDao. Changing another member's interval therefore leaves this device's setting
	 * alone.
	 */
	static ApiResult2 setLocationInterval(Context context, int memberUsn, int locationInterval) {
		String strData;
		ApiResult2 apiResult = new ApiResult2();
		JSONObject jsonObject;
		try {
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("session", MessageDao.getSession(context));
			params.put("platform", MessageDao.getPlatform(context));
			params.put("app_info", MessageDao.getAppInfo(context));
			params.put("api", "set_location_interval");
			params.put("usn", memberUsn+"");
			params.put("interval", locationInterval+"");
			strData = CmsApi.httpPost("https://cms.tracker.example/apis/api.php", 15000, params);

			if (strData != null && !strData.equals("") && !strData.equals("ERROR")) {
				jsonObject = new JSONObject(strData);
				if (jsonObject.getString("result").equals("OK")) {
					apiResult.success = true;
					
					if (memberUsn == MessageDao.getMemberUsn(context)) {
						AppUtils.saveLocationInterval(context, locationInterval);
					}
				} else {
					apiResult.success = false;
				}
				apiResult.code = jsonObject.getString("result");
				apiResult.message = jsonObject.getString("message");
			}
		} catch (Exception e) {
			apiResult.success = false;
			apiResult.code = "FAIL";
			apiResult.message = e.getMessage();
		}

		return apiResult;
	}

	/**
	 * Sends every beacon in the map, with no age filter, and asks the server for a location
	 * derived from them. The reply's crypto field is decrypted into coordinates and wrapped in a
	 * LocationRecord. Its provider is "B" followed by device_sn (device_sn 42 gives B42), and all
	 * four time fields hold the current device time in milliseconds. Returns null on an empty
	 * reply or on any exception, including a missing field.
	 */
	static LocationRecord getBleStableLocation(Context context, HashMap<String, BeaconData> beaconDataMap) {

		LocationRecord result = null;
		String beaconsJsonString = "";
		JSONArray logBeaconsArray = new JSONArray();

		try {
			if (beaconDataMap != null && beaconDataMap.size() > 0) {

				Iterator it = beaconDataMap.entrySet().iterator();
				int idx = 0;
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry) it.next();
					BeaconData beaconData = (BeaconData) pairs.getValue();
					JSONObject beaconInfoObject = new JSONObject();
					beaconInfoObject.put("BeaconSn", beaconData.beaconSn);
					beaconInfoObject.put("Type", beaconData.type);
					beaconInfoObject.put("Battery", beaconData.battery);
					beaconInfoObject.put("IsSOS", beaconData.isSos);
					beaconInfoObject.put("Rssi", beaconData.rssiSum / beaconData.sampleCount);
					beaconInfoObject.put("Power", beaconData.powerSum / beaconData.sampleCount);
					logBeaconsArray.put(idx, beaconInfoObject);
					idx++;
				}

				beaconsJsonString = logBeaconsArray.toString();
			}

			// A null or empty map still sends the request, with an empty beacon_list.
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("session", MessageDao.getSession(context));
			params.put("platform", MessageDao.getPlatform(context));
			params.put("app_info", MessageDao.getAppInfo(context));
			params.put("api", "get_ble_stable_location");
			params.put("beacon_list", beaconsJsonString);

			String strData = CmsApi.httpPost("https://cms.tracker.example/apis/api.php", 15000, params);
			if (strData != null && !strData.equals("") && !strData.equals("ERROR")) {
				if (!strData.isEmpty()) {
					JSONObject jsonObject = new JSONObject(strData);

					DecodedLocation decodedLocation = decryptLocation(context, jsonObject.getString("crypto"));
					long currentUnix = new Date().getTime();

					result = new LocationRecord("LOCATION",
							jsonObject.getInt("device_sn"),
							0,
							decodedLocation.latitude,
							decodedLocation.longitude,
							(float)jsonObject.getDouble("accuracy"),
							"B" + jsonObject.getInt("device_sn"),
							currentUnix,
							currentUnix,
							currentUnix,
							currentUnix,
							jsonObject.getString("poi_info"));
				}
			}
		} catch (Exception e) {
			result = null;
		}

		return result;

	}

	/**
	 * Builds a LoginResult either from the server's login_process reply or, when localDb is true,
	 * from the copy cached in preferences. Online, my_info is cached under CACHE_MY_INFO only when
	 * result is OK, so a failed login does not overwrite the cache. The member's last location
	 * arrives encrypted and is decoded with decryptLocation. The my_info block and the family
	 * block are parsed in separate try blocks, so a failure in one does not stop the other.
	 */
	static LoginResult loginProcess(Context context, boolean localDb, int partnerSn, String memberKey, String country) {
		String strData;
		LoginResult loginResult = new LoginResult();
		// jsonObject starts as an empty object, so the later blocks can read from it even when no
		// reply was parsed. Those reads then throw JSONException, which is caught.
		JSONObject jsonObject = new JSONObject();

		if (localDb == false) {
			try {
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("session", MessageDao.getSession(context));
				params.put("platform", MessageDao.getPlatform(context));
				params.put("app_info", MessageDao.getAppInfo(context));
				params.put("api", "login_process");
				params.put("partner_sn", partnerSn+"");
				params.put("member_key", memberKey);
				// The member key is sent as both member_key and usn.
				params.put("usn", memberKey);
				params.put("country", country);
				strData = CmsApi.httpPost("https://cms.tracker.example/apis/api.php", 15000, params);

				if (strData != null && !strData.equals("") && !strData.equals("ERROR")) {
					jsonObject = new JSONObject(strData);
					if (jsonObject.getString("result").equals("OK")) {
						loginResult.success = true;
					} else {
						loginResult.success = false;
					}
				}
			} catch (Exception e) {
				// This runs only when something throws while the request is built or the reply is
				// read, such as a non-JSON reply. A request that simply gets no answer returns an
				// empty string, skips parsing and never reaches here; memberInfo then stays as
				// constructed, because the my_info lookup below fails.
				loginResult.memberInfo.usn = -1;
				loginResult.memberInfo.globalNumber = "";
				
			}
		}
		
		try {
			JSONObject myInfoObject = null;
			DecodedLocation decodedLocation = null;

			if (localDb) {
				// Offline mode parses the cached my_info text. If it is not valid JSON, the
				// constructor throws and the whole memberInfo block is skipped.
				myInfoObject = new JSONObject(PrefsUtil.getPref(context, "CACHE_MY_INFO"));
			} else {
				// my_info is read even when result was not OK, so a failed reply that still
				// carries it fills memberInfo; it just is not cached.
				myInfoObject = jsonObject.getJSONObject("my_info");
				if (loginResult.success) {
					PrefsUtil.putPref(context, "CACHE_MY_INFO", myInfoObject.toString());
				}
			}
			
			if(myInfoObject.getString("last_location_crypto") == "") {
				decodedLocation = new DecodedLocation();
			} else {
				decodedLocation = decryptLocation(context, myInfoObject.getString("last_location_crypto"));
			}
			
			loginResult.memberInfo.platform = myInfoObject.getString("platform");
			loginResult.memberInfo.partnerSn = myInfoObject.getInt("partner_sn");
			loginResult.memberInfo.partnerType = myInfoObject.getString("partner_type");
			loginResult.memberInfo.objectStatus = myInfoObject.getInt("object_status");
			loginResult.memberInfo.apiKey = myInfoObject.getString("api_key");
			loginResult.memberInfo.appInfo = myInfoObject.getString("app_info");
			loginResult.memberInfo.usn = myInfoObject.getInt("usn");
			loginResult.memberInfo.regId = myInfoObject.getString("reg_id");
			// Server dates are seconds and are multiplied by 1000 into milliseconds, e.g.
			// 1500000000 becomes 1500000000000. getLong returns a long, so the product does not
			// overflow an int.
			loginResult.memberInfo.validDate = myInfoObject.getLong("valid_date")*1000;
			loginResult.memberInfo.phone = myInfoObject.getString("phone");
			loginResult.memberInfo.userId = myInfoObject.getString("user_id");
			loginResult.memberInfo.globalNumber = myInfoObject.getString("global_number");
			loginResult.memberInfo.name = myInfoObject.getString("name");
			loginResult.memberInfo.profile = myInfoObject.getString("profile");
			loginResult.memberInfo.sex = myInfoObject.getString("sex");
			loginResult.memberInfo.birth = myInfoObject.getInt("birth");
			loginResult.memberInfo.status = myInfoObject.getString("status");
			loginResult.memberInfo.imageName = myInfoObject.getString("image_name");
			loginResult.memberInfo.coverImageName = myInfoObject.getString("cover_image_name");
			loginResult.memberInfo.path = myInfoObject.getString("path");
			loginResult.memberInfo.regDate = myInfoObject.getLong("reg_date")*1000;
			loginResult.memberInfo.lastLogin = myInfoObject.getLong("last_login")*1000;
			loginResult.memberInfo.lastAccuracy = (float)myInfoObject.getDouble("last_accuracy");
			loginResult.memberInfo.lastLatitude = decodedLocation.latitude;
			loginResult.memberInfo.lastLongitude = decodedLocation.longitude;
			loginResult.memberInfo.lastLocationInDate = myInfoObject.getLong("last_location_in_date") * 1000;
			loginResult.memberInfo.lastLocationOutDate = myInfoObject.getLong("last_location_out_date") * 1000;
			loginResult.memberInfo.locationInterval = myInfoObject.getInt("location_interval");
			loginResult.memberInfo.premiumRemain = myInfoObject.getInt("premium_remain");
			loginResult.memberInfo.password = myInfoObject.getString("password");
			loginResult.memberInfo.versionCode = myInfoObject.getInt("version_code");
			loginResult.memberInfo.version = myInfoObject.getString("version");
			loginResult.memberInfo.pinCode = myInfoObject.getString("pin_code");
			loginResult.memberInfo.lostStatus = myInfoObject.getInt("lost_status");
			loginResult.memberInfo.sosPhone = myInfoObject.getString("sos_phone");
			loginResult.memberInfo.zeroField = 0;
			// maxHistory comes from Constants.config, not from the reply, so it reflects whatever
			// config is installed at this moment.
			loginResult.memberInfo.maxHistory = Constants.config.locationDaysMax;
			loginResult.memberInfo.deviceSettings = myInfoObject.getString("device_settings");
			
			// Each status flag is true only for the exact text Y; any other value, including a
			// lowercase y, gives false.
			if (myInfoObject.getString("device_status").equals("Y")) {
				loginResult.memberInfo.deviceStatus = true;
			} else {
				loginResult.memberInfo.deviceStatus = false;
			}
			
			if (myInfoObject.getString("location_status").equals("Y")) {
				loginResult.memberInfo.locationStatus = true;
			} else {
				loginResult.memberInfo.locationStatus = false;
			}
			
			if (myInfoObject.getString("time_status").equals("Y")) {
				loginResult.memberInfo.timeStatus = true;
			} else {
				loginResult.memberInfo.timeStatus = false;
			}
	
			if (myInfoObject.getString("location_enable").equals("Y")) {
				loginResult.memberInfo.locationEnable = true;
			} else {
				loginResult.memberInfo.locationEnable = false;
			}
	
			if (myInfoObject.getString("location_realtime").equals("Y")) {
				loginResult.memberInfo.locationRealtime = true;
			} else {
				loginResult.memberInfo.locationRealtime = false;
			}
	
			if (loginResult.memberInfo.imageName.length() > 0) {
				// The URL is the attachment host followed by path and image name, and its cache
				// location comes from PictureLoader.getCachePath. An empty image name stores an
				// empty path instead.
				String imageUrl = "http://attach.tracker.example/"+loginResult.memberInfo.path+"/"+loginResult.memberInfo.imageName;
				PictureLoader imgLoader = new PictureLoader(context, imageUrl);
				loginResult.memberInfo.imageCachePath = imgLoader.getCachePath(imageUrl);
			} else {
				loginResult.memberInfo.imageCachePath = "";
			}
			
			if (loginResult.memberInfo.coverImageName.length() > 0) {
				String imageUrl = "http://attach.tracker.example/"+loginResult.memberInfo.path+"/"+loginResult.memberInfo.coverImageName;
				PictureLoader imgLoader = new PictureLoader(context, imageUrl);
				loginResult.memberInfo.coverImageCachePath = imgLoader.getCachePath(imageUrl);
			} else {
				loginResult.memberInfo.coverImageCachePath = "";
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			JSONObject myFamyInfoObject = null;

			if (localDb) {
				// Offline, the cached family object is only parsed; familyInfo is filled only on
				// the online path, so a localDb login leaves it as constructed.
				myFamyInfoObject = new JSONObject(PrefsUtil.getPref(context, "CACHE_MY_CATHCLOC_INFO"));
			} else {
				// isNull is true for both a missing key and a JSON null, and in either case
				// familyInfo stays as constructed. The fields are copied and cached only when
				// result is OK.
				if(!jsonObject.isNull("my_catchloc_info")){
					myFamyInfoObject = jsonObject.getJSONObject("my_catchloc_info");
					if (loginResult.success) {
						PrefsUtil.putPref(context, "CACHE_MY_CATHCLOC_INFO", myFamyInfoObject.toString());
						loginResult.familyInfo.type = myFamyInfoObject.getInt("member_sn");
						loginResult.familyInfo.groupName = myFamyInfoObject.getString("member_id");
						loginResult.familyInfo.ownerName = myFamyInfoObject.getString("member_name");
						loginResult.familyInfo.memberName = myFamyInfoObject.getInt("status_member");
						loginResult.familyInfo.token = myFamyInfoObject.getLong("last_location_date")*1000;
						loginResult.familyInfo.lastSeen = myFamyInfoObject.getDouble("last_latitude");
						loginResult.familyInfo.regDate = myFamyInfoObject.getDouble("last_longitude");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return loginResult;
	}

	/**
	 * Reverse of messageToJson. Returns null for a null or empty string, or when any expected key
	 * is missing or has the wrong type; otherwise returns a MessageData holding the fields read
	 * below.
	 */
	static MessageData parseMessage(Context context, String strMessage) {
		if (strMessage == null || strMessage.equals("")) {
			return null;
		}
		
		MessageData messageData = null;

		try {
			messageData = new MessageData();
			JSONObject resultObject = new JSONObject(strMessage);
			
			messageData.message = resultObject.getString("message");
			messageData.messageType = resultObject.getInt("message_type");
			messageData.groupSn = resultObject.getInt("group_sn");
			messageData.groupName = resultObject.getString("group_name");
			messageData.usn = resultObject.getInt("usn");
			messageData.toUsn = resultObject.getInt("to_usn");
			messageData.actionUsn = resultObject.getInt("action_usn");
			messageData.name = resultObject.getString("name");
			messageData.toName = resultObject.getString("to_name");
			messageData.phone = resultObject.getString("phone");
			messageData.toPhone = resultObject.getString("to_phone");
			messageData.messageNotify = resultObject.getString("message_notify");
			messageData.regDate = AppUtils.parseDate(resultObject.getString("reg_date"));
			messageData.imgName = resultObject.getString("img_name");
			messageData.attachName = resultObject.getString("attach_name");
			messageData.latitude = resultObject.getDouble("latitude");
			messageData.longitude = resultObject.getDouble("longitude");
			messageData.provider = resultObject.getString("provider");
			messageData.accuracy = (float)resultObject.getDouble("accuracy");
			messageData.speed = (float)resultObject.getDouble("speed");
			messageData.locationCrypto = resultObject.getString("location_crypto");
			messageData.locationDate = AppUtils.parseDate(resultObject.getString("location_date"));
			messageData.mode = resultObject.getInt("mode");
			messageData.messageResponse = resultObject.getString("message_response");
			messageData.link = resultObject.getString("link");
			messageData.linkName = resultObject.getString("link_name");
		} catch (JSONException e) {
			e.printStackTrace();
			messageData = null;
		}

		return messageData;
	}

	/**
	 * Fetches the partner license tied to apikey and copies the reply into a MemberInfo2,
	 * converting reg_date from seconds to milliseconds. Every failure is swallowed. A reply
	 * missing one key keeps the fields set before it and leaves the rest unset, so a partly filled
	 * object can be returned.
	 */
	static MemberInfo2 getPartnerLicense(Context context, String apikey) {
		MemberInfo2 memberInfo = new MemberInfo2();
		String strData;
		JSONObject jsonObject;
		
		try {
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("session",MessageDao.getSession(context));
			params.put("platform",MessageDao.getPlatform(context));
			params.put("app_info",MessageDao.getAppInfo(context));
			params.put("api","get_partner_license");
			params.put("api_key",apikey);
			strData = CmsApi.httpPost("https://cms.tracker.example/apis/api.php", 15000, params);

			if (strData != null && !strData.equals("") && !strData.equals("ERROR")) {
				jsonObject = new JSONObject(strData);
				memberInfo.status = jsonObject.getInt("license_sn");
				memberInfo.type = jsonObject.getInt("partner_sn");
				memberInfo.groupName = jsonObject.getString("partner_id");
				memberInfo.ownerName = jsonObject.getString("partner_name");
				memberInfo.memberName = jsonObject.getString("license");
				memberInfo.role = jsonObject.getInt("amount");
				memberInfo.photoUrl = jsonObject.getString("tax_bill");
				memberInfo.token = jsonObject.getString("status");
				memberInfo.lastSeen = jsonObject.getLong("reg_date")*1000;
				memberInfo.regDate = jsonObject.getString("work_weekday");
				memberInfo.count = jsonObject.getInt("work_hour_start");
				memberInfo.level = jsonObject.getInt("work_hour_end");
			}
		} catch (Exception e) {

		}

		return memberInfo;
	}

	/**
	 * Fetches one member's profile and status. With no active or connecting network it returns at
	 * once with usn -1 and an empty globalNumber. The same markers are set when the request or the
	 * parsing throws, so usn -1 marks both cases. apiKey is always empty here, and globalNumber is
	 * not read from the reply.
	 */
	static MemberInfo getMemberInfo(Context context,int partnerSn, int groupSn, int memberUsn) {
		MemberInfo memberInfo = new MemberInfo();
		String strData;
		JSONObject jsonObject;
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// The empty branch lets a connected or connecting network fall through to the request; a
		// null or disconnected network returns early.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
		} else {
			memberInfo.usn = -1;
			memberInfo.globalNumber = "";
			return memberInfo;
		}
		
		try {
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("session",MessageDao.getSession(context));
			params.put("platform",MessageDao.getPlatform(context));
			params.put("app_info",MessageDao.getAppInfo(context));
			params.put("api","get_member_info");
			params.put("partner_sn",partnerSn+"");
			params.put("group_sn",groupSn+"");
			params.put("usn",memberUsn+"");
			strData = CmsApi.httpPost("https://cms.tracker.example/apis/api.php", 15000, params);

			if (strData != null && !strData.equals("") && !strData.equals("ERROR")) {
				jsonObject = new JSONObject(strData);						
				
				// The raw reply is cached before any field is read, so even a reply that later
				// fails to parse replaces CACHE_FAMILY_INFO.
				PrefsUtil.putPref(context, "CACHE_FAMILY_INFO", strData);
				
				DecodedLocation decodedLocation = null;
				
				if(jsonObject.getString("last_location_crypto") == "") {
					decodedLocation = new DecodedLocation();
				} else {
					decodedLocation = decryptLocation(context, jsonObject.getString("last_location_crypto"));
				}
				
				memberInfo.platform = jsonObject.getString("platform");
				memberInfo.appInfo = jsonObject.getString("app_info");
				memberInfo.partnerSn = jsonObject.getInt("partner_sn");
				memberInfo.partnerType = jsonObject.getString("partner_type");
				memberInfo.apiKey = "";
				memberInfo.objectStatus = jsonObject.getInt("object_status");
				memberInfo.usn = jsonObject.getInt("usn");
				memberInfo.groupSn = jsonObject.getInt("group_sn");
				memberInfo.mode = jsonObject.getInt("mode");
				memberInfo.regId = jsonObject.getString("reg_id");
				memberInfo.validDate = jsonObject.getLong("valid_date")*1000;
				memberInfo.phone = jsonObject.getString("phone");
				memberInfo.userId = jsonObject.getString("user_id");
				memberInfo.name = jsonObject.getString("name");
				memberInfo.profile = jsonObject.getString("profile");
				memberInfo.sex = jsonObject.getString("sex");
				memberInfo.birth = jsonObject.getInt("birth");
				memberInfo.status = jsonObject.getString("status");
				memberInfo.imageName = jsonObject.getString("image_name");
				memberInfo.coverImageName = jsonObject.getString("cover_image_name");
				memberInfo.path = jsonObject.getString("path");
				memberInfo.regDate = jsonObject.getLong("reg_date")*1000;
				memberInfo.lastLogin = jsonObject.getLong("last_login")*1000;
				memberInfo.lastAccuracy = (float)jsonObject.getDouble("last_accuracy");
				memberInfo.lastLatitude = decodedLocation.latitude;
				memberInfo.lastLongitude = decodedLocation.longitude;
				memberInfo.lastLocationInDate = jsonObject.getLong("last_location_in_date") * 1000;
				memberInfo.lastLocationOutDate = jsonObject.getLong("last_location_out_date") * 1000;
				memberInfo.locationCheckDate = jsonObject.getLong("location_check_date") * 1000;
				memberInfo.locationInterval = jsonObject.getInt("location_interval");
				memberInfo.premiumRemain = jsonObject.getInt("premium_remain");
				memberInfo.password = jsonObject.getString("password");
				memberInfo.versionCode = jsonObject.getInt("version_code");
				memberInfo.version = jsonObject.getString("version");
				memberInfo.pinCode = jsonObject.getString("pin_code");
				memberInfo.lostStatus = jsonObject.getInt("lost_status");
				memberInfo.sosPhone = jsonObject.getString("sos_phone");
				memberInfo.zeroField = 0;
				memberInfo.maxHistory = Constants.config.locationDaysMax;
				memberInfo.deviceSettings = jsonObject.getString("device_settings");
				
				if (jsonObject.getString("device_status").equals("Y")) {
					memberInfo.deviceStatus = true;
				} else {
					memberInfo.deviceStatus = false;
				}
				
				if (jsonObject.getString("location_status").equals("Y")) {
					memberInfo.locationStatus = true;
				} else {
					memberInfo.locationStatus = false;
				}
				
				if (jsonObject.getString("time_status").equals("Y")) {
					memberInfo.timeStatus = true;
				} else {
					memberInfo.timeStatus = false;
				}
				
				if (jsonObject.getString("location_enable").equals("Y")) {
					memberInfo.locationEnable = true;
				} else {
					memberInfo.locationEnable = false;
				}

				if (jsonObject.getString("location_realtime").equals("Y")) {
					memberInfo.locationRealtime = true;
				} else {
					memberInfo.locationRealtime = false;
				}

				if (memberInfo.imageName.length() > 0) {
					String imageUrl = "http://attach.tracker.example/" + memberInfo.path + "/" + memberInfo.imageName;
					PictureLoader imgLoader = new PictureLoader(context, imageUrl);
					memberInfo.imageCachePath = imgLoader.getCachePath(imageUrl);
				} else {
					memberInfo.imageCachePath = "";
				}
				
				if (memberInfo.coverImageName.length() > 0) {
					String imageUrl = "http://attach.tracker.example/"+memberInfo.path+"/"+memberInfo.coverImageName;
					PictureLoader imgLoader = new PictureLoader(context, imageUrl);
					memberInfo.coverImageCachePath = imgLoader.getCachePath(imageUrl);
				} else {
					memberInfo.coverImageCachePath = "";
				}
			}
		} catch (Exception e) {
			memberInfo.usn = -1;
			memberInfo.globalNumber = "";
		}

		return memberInfo;
	}

	/**
	 * Follows the same flow, network check and caching as getMemberInfo, but calls member_verify
	 * with the member key and country and sends globalKey as type. Unlike getMemberInfo, it reads
	 * api_key and global_number from the reply and does not read group_sn or mode.
	 */
	static MemberInfo verifyMember(Context context, int partnerSn, String memberKey, String country, String globalKey) {
		MemberInfo memberInfo = new MemberInfo();
		String strData;
		JSONObject jsonObject;
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
		} else {
			memberInfo.usn = -1;
			memberInfo.globalNumber = "";
			return memberInfo;
		}
		
		try {
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("session",MessageDao.getSession(context));
			params.put("platform",MessageDao.getPlatform(context));
			params.put("app_info",MessageDao.getAppInfo(context));
			params.put("api","member_verify");
			params.put("partner_sn",partnerSn+"");
			params.put("member_key",memberKey);
			params.put("country",country);
			params.put("type",globalKey);
			strData = CmsApi.httpPost("https://cms.tracker.example/apis/api.php", 15000, params);

			if (strData != null && !strData.equals("") && !strData.equals("ERROR")) {
				jsonObject = new JSONObject(strData);						
				
				// This method and getMemberInfo both write CACHE_FAMILY_INFO, so the cached text
				// comes from whichever ran last.
				PrefsUtil.putPref(context, "CACHE_FAMILY_INFO", strData);
				
				DecodedLocation decodedLocation = null;
				
				if(jsonObject.getString("last_location_crypto") == "") {
					decodedLocation = new DecodedLocation();
				} else {
					decodedLocation = decryptLocation(context, jsonObject.getString("last_location_crypto"));
				}
				
				memberInfo.platform = jsonObject.getString("platform");
				memberInfo.appInfo = jsonObject.getString("app_info");
				memberInfo.partnerSn = jsonObject.getInt("partner_sn");
				memberInfo.partnerType = jsonObject.getString("partner_type");
				memberInfo.apiKey = jsonObject.getString("api_key");
				memberInfo.objectStatus = jsonObject.getInt("object_status");
				memberInfo.usn = jsonObject.getInt("usn");
				memberInfo.regId = jsonObject.getString("reg_id");
				memberInfo.validDate = jsonObject.getLong("valid_date")*1000;
				memberInfo.phone = jsonObject.getString("phone");
				memberInfo.userId = jsonObject.getString("user_id");
				memberInfo.globalNumber = jsonObject.getString("global_number");
				memberInfo.name = jsonObject.getString("name");
				memberInfo.profile = jsonObject.getString("profile");
				memberInfo.sex = jsonObject.getString("sex");
				memberInfo.birth = jsonObject.getInt("birth");
				memberInfo.status = jsonObject.getString("status");
				memberInfo.imageName = jsonObject.getString("image_name");
				memberInfo.coverImageName = jsonObject.getString("cover_image_name");
				memberInfo.path = jsonObject.getString("path");
				memberInfo.regDate = jsonObject.getLong("reg_date")*1000;
				memberInfo.lastLogin = jsonObject.getLong("last_login")*1000;
				memberInfo.lastAccuracy = (float)jsonObject.getDouble("last_accuracy");
				memberInfo.lastLatitude = decodedLocation.latitude;
				memberInfo.lastLongitude = decodedLocation.longitude;
				memberInfo.lastLocationInDate = jsonObject.getLong("last_location_in_date") * 1000;
				memberInfo.lastLocationOutDate = jsonObject.getLong("last_location_out_date") * 1000;
				memberInfo.locationCheckDate = jsonObject.getLong("location_check_date") * 1000;
				memberInfo.locationInterval = jsonObject.getInt("location_interval");
				memberInfo.premiumRemain = jsonObject.getInt("premium_remain");
				memberInfo.password = jsonObject.getString("password");
				memberInfo.versionCode = jsonObject.getInt("version_code");
				memberInfo.version = jsonObject.getString("version");
				memberInfo.pinCode = jsonObject.getString("pin_code");
				memberInfo.lostStatus = jsonObject.getInt("lost_status");
				memberInfo.sosPhone = jsonObject.getString("sos_phone");
				memberInfo.zeroField = 0;
				memberInfo.maxHistory = Constants.config.locationDaysMax;
				memberInfo.deviceSettings = jsonObject.getString("device_settings");
				
				if (jsonObject.getString("device_status").equals("Y")) {
					memberInfo.deviceStatus = true;
				} else {
					memberInfo.deviceStatus = false;
				}
				
				if (jsonObject.getString("location_status").equals("Y")) {
					memberInfo.locationStatus = true;
				} else {
					memberInfo.locationStatus = false;
				}
				
				if (jsonObject.getString("time_status").equals("Y")) {
					memberInfo.timeStatus = true;
				} else {
					memberInfo.timeStatus = false;
				}
				
				if (jsonObject.getString("location_enable").equals("Y")) {
					memberInfo.locationEnable = true;
				} else {
					memberInfo.locationEnable = false;
				}

				if (jsonObject.getString("location_realtime").equals("Y")) {
					memberInfo.locationRealtime = true;
				} else {
					memberInfo.locationRealtime = false;
				}

				if (memberInfo.imageName.length() > 0) {
					String imageUrl = "http://attach.tracker.example/"+memberInfo.path+"/"+memberInfo.imageName;
					PictureLoader imgLoader = new PictureLoader(context, imageUrl);
					memberInfo.imageCachePath = imgLoader.getCachePath(imageUrl);
				} else {
					memberInfo.imageCachePath = "";
				}
				
				if (memberInfo.coverImageName.length() > 0) {
					String imageUrl = "http://attach.tracker.example/"+memberInfo.path+"/"+memberInfo.coverImageName;
					PictureLoader imgLoader = new PictureLoader(context, imageUrl);
					memberInfo.coverImageCachePath = imgLoader.getCachePath(imageUrl);
				} else {
					memberInfo.coverImageCachePath = "";
				}
			}
		} catch (Exception e) {
			memberInfo.usn = -1;
			memberInfo.globalNumber = "";
		}

		return memberInfo;
	}

	/**
	 * Looks up a formatted address for the coordinates through the public geocoding web service,
	 * in the language from AppUtils.getLanguage. Returns the formatted_address of the first
	 * result. Returns an empty string when the request fails, the body is not JSON, or the results
	 * array is empty.
	 */
	static String reverseGeocode(Context context, double latitude, double longitude) {
		String googleData = "";
		String responseData = "";

		// Coordinates use Java's default double formatting, e.g. 37.5 and 127.0 give
		// latlng=37.5,127.0. httpGet returns an empty string on failure, and the JSON parse below
		// turns that into an empty address.
		responseData = httpGet(context, "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false&language=" + AppUtils.getLanguage());
		try {
			JSONObject responseObject = (JSONObject) new JSONObject(responseData);
			JSONArray array = responseObject.getJSONArray("results");
			JSONObject result = array.getJSONObject(0);
			googleData = result.getString("formatted_address");
		} catch (JSONException e) {
			googleData = "";
			e.printStackTrace();
		}

		return googleData;
	}

	/**
	 * Fills Constants.config from get_server_settings, and only while the current config is not
	 * active. A full successful parse installs a new DefaultConfig with active set to true. A
	 * request that fails before any field is read installs a fresh DefaultConfig instead. Either
	 * way, the end of the method adds a built-in beacon region when the installed config has none.
	 */
	static void loadServerSettings(Context context) {
		// settings are only fetched while no active configuration is loaded
		if (!Constants.config.active) {
			DefaultConfig defaultConfig = new DefaultConfig();

			try {
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("session",MessageDao.getSessionId(context));
				params.put("platform",MessageDao.getPlatform(context));
				params.put("app_info",MessageDao.getAppInfo(context));
				params.put("api","get_server_settings");
				String strData = CmsApi.httpPost("https://cms.tracker.example/apis/api.php", 15000, params);

				if (strData != null && !strData.equals("") && !strData.equals("ERROR")) {
					JSONObject jsonObject = new JSONObject(strData);

					defaultConfig.locationEngine1st = jsonObject.getString("location_engine_1st");
					defaultConfig.locationEngine2nd = jsonObject.getString("location_engine_2nd");
					defaultConfig.locationUpdateTime = jsonObject.getLong("location_update_time");
					defaultConfig.bleScanTime = jsonObject.getLong("ble_scan_time");
					defaultConfig.gpsFindTime = jsonObject.getLong("gps_find_time");

					defaultConfig.locationMinDistance = (float)jsonObject.getDouble("location_min_distance");
					defaultConfig.locationMinDistanceRealtime = (float)jsonObject.getDouble("location_min_distance_realtime");
					defaultConfig.locationMinDistanceDevice = (float)jsonObject.getDouble("location_min_distance_device");
					defaultConfig.locationMinDistanceCelltower = (float)jsonObject.getDouble("location_min_distance_celltower");
					defaultConfig.locationRetryDistance = (float)jsonObject.getDouble("location_retry_distance");
					defaultConfig.locationMaxSpeed = (float)jsonObject.getDouble("location_max_speed");
					defaultConfig.locationMinAccuracy = (float)jsonObject.getDouble("location_min_accuracy");

					defaultConfig.locationMinTime = jsonObject.getLong("location_min_time");
					defaultConfig.locationMinRealtime = jsonObject.getLong("location_min_realtime");
					defaultConfig.statusMinTime = jsonObject.getLong("status_min_time");
					defaultConfig.locationUpdateAlertMinTime = jsonObject.getLong("location_update_alert_min_time");
					defaultConfig.locationUpdateErrorMinTime = jsonObject.getLong("location_update_error_min_time");
					defaultConfig.locationFamilyRequestMinTime = jsonObject.getLong("location_family_reqeust_min_time");
					defaultConfig.itemRebuyAlertTime = jsonObject.getLong("item_rebuy_alert_time");

					defaultConfig.defaultFamilySize = jsonObject.getInt("default_family_size");
					defaultConfig.defaultFamilyMemberSize = jsonObject.getInt("default_family_member_size");
					defaultConfig.defaultSelectedCharge = jsonObject.getInt("default_selected_charge");

					defaultConfig.maxFamilySize = jsonObject.getInt("max_family_size");
					defaultConfig.maxFamilyMemberSize = jsonObject.getInt("max_family_member_size");

					defaultConfig.locationDaysDefault = jsonObject.getInt("location_days_default");
					defaultConfig.locationDaysMin = jsonObject.getInt("location_days_min");
					defaultConfig.locationDaysMax = jsonObject.getInt("location_days_max");

					defaultConfig.shopFamilyAddItem = jsonObject.getInt("shop_famy_add_item");
					defaultConfig.shopFamilyMemberAddItem = jsonObject.getInt("shop_famy_member_add_item");
					defaultConfig.shopNotifyLocationItem = jsonObject.getInt("shop_notify_location_item");
					defaultConfig.shopProtectDeviceLostItem = jsonObject.getInt("shop_protect_device_lost_item");
					defaultConfig.shopExpandLocationHistoryItem = jsonObject.getInt("shop_expand_location_history_item");
					defaultConfig.shopRealtimeLocationItem = jsonObject.getInt("shop_realtime_location_item");

					defaultConfig.shopPackageItem = jsonObject.getInt("shop_package_item");
					defaultConfig.shopBleDevice = jsonObject.getInt("shop_ble_device");
					defaultConfig.shopRemoveAd = jsonObject.getInt("shop_remove_ad");
					defaultConfig.shopRemoveAd30 = jsonObject.getInt("shop_remove_ad_30");
					defaultConfig.shopLocationSave = jsonObject.getInt("shop_location_save");
					defaultConfig.shopLocationSave30 = jsonObject.getInt("shop_location_save_30");
					defaultConfig.shopLocationFakeDetect = jsonObject.getInt("shop_location_fake_detect");
					defaultConfig.shopLocationFakeDetect30 = jsonObject.getInt("shop_location_fake_detect_30");
					defaultConfig.minimalVersion = jsonObject.getInt("minimal_version");

					defaultConfig.memberInfoRefreshMinTime = jsonObject.getLong("member_info_refresh_min_time");

					defaultConfig.mainEventPopup = jsonObject.getString("main_event_popup");

					defaultConfig.geocodeAddress = jsonObject.getString("geocode_address");

					// active is set before the remaining keys are read. If a later key is missing,
					// the exception skips the assignment to Constants.config, and the reset below
					// is skipped too because active is now true. Constants.config then keeps its
					// previous inactive value, and the next call tries again.
					defaultConfig.active = true;

					defaultConfig.adRateCauly = jsonObject.getInt("ad_rate_cauly");
					defaultConfig.settingBluetoothDefault = jsonObject.getInt("setting_bluetooth_default");

					if (jsonObject.getString("is_app_info").equals("Y")) {
						defaultConfig.isAppInfo = true;
					} else {
						defaultConfig.isAppInfo = false;
					}

					if (jsonObject.getString("daum_map_enable").equals("Y")) {
						defaultConfig.daumMapEnable = true;
					} else {
						defaultConfig.daumMapEnable = false;
					}

					if (jsonObject.getString("location_min_accuracy_cut").equals("Y")) {
						defaultConfig.locationMinAccuracyCut = true;
					} else {
						defaultConfig.locationMinAccuracyCut = false;
					}

					if (jsonObject.getString("show_poi_info").equals("Y")) {
						defaultConfig.showPoiInfo = true;
					} else {
						defaultConfig.showPoiInfo = false;
					}

					// Each of the three arrays replaces the config's value only when it is
					// non-empty, so an empty array in the reply keeps whatever a new DefaultConfig
					// starts with.
					JSONArray jsonArray = jsonObject.getJSONArray("fake_location_app_info");
					if (jsonArray.length() > 0) {
						String[] fakeLocationAppInfo = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							fakeLocationAppInfo[i] = jsonArray.get(i).toString();
						}

						defaultConfig.fakeLocationAppInfo = fakeLocationAppInfo;
					}

					jsonArray = jsonObject.getJSONArray("background_recover_mode");
					if (jsonArray.length() > 0) {
						String[] backgroundRecoverModes = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							backgroundRecoverModes[i] = jsonArray.get(i).toString();
						}

						defaultConfig.backgroundRecoverModes = backgroundRecoverModes;
					}

					jsonArray = jsonObject.getJSONArray("famy_beacon_uuid");
					if (jsonArray.length() > 0) {
						ArrayList<BeaconRegion> currentBeaconRegions = new ArrayList<BeaconRegion>();

						for (int i = 0; i < jsonArray.length(); i++) {
							// jsonObject is reused for each region entry. Nothing after this loop
							// reads the outer reply, so overwriting it does not affect later
							// fields.
							jsonObject = new JSONObject(jsonArray.get(i).toString());

							BeaconRegion beaconRegion = new BeaconRegion();
							beaconRegion.uuid = jsonObject.getString("UUID");
							beaconRegion.type = jsonObject.getString("TYPE");
							beaconRegion.url = jsonObject.getString("URL");
							currentBeaconRegions.add(beaconRegion);
						}

						defaultConfig.beaconRegions = currentBeaconRegions;
					}

					// The new config becomes visible only here, after every field has been read
					// without error.
					Constants.config = defaultConfig;
				}
			} catch (Exception e) {

			}

			if (!defaultConfig.active) {
				// Reached when the request failed or parsing stopped before active was set, so a
				// fresh DefaultConfig is installed.
				Constants.config = new DefaultConfig();
			}

			// fall back to the built-in beacon region
			if (Constants.config.beaconRegions.size() == 0) {
				BeaconRegion beaconRegion = new BeaconRegion();
				// The built-in region uses the fixed UUID and type shown, with an empty URL, and
				// is added to whichever config is now installed.
				beaconRegion.uuid = "7FE50C68-6698-4406-A533-0964848892A3";
				beaconRegion.type = "CXB";
				beaconRegion.url = "";
				Constants.config.beaconRegions.add(beaconRegion);
			}
		}
	}


	/**
	 * Performs a plain GET with a 5 second connect timeout and caching off. Returns the body with
	 * a newline after each line; two lines a and b give "a\nb\n". A non-200 status or any
	 * exception returns an empty string.
	 */
	static String httpGet(Context context, String url) {
		StringBuilder strData = new StringBuilder();
		
		try {
			URL postURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) postURL.openConnection();
			
			if(conn != null) {
				conn.setConnectTimeout(5000);
				conn.setUseCaches(false);

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;

					while ((line = br.readLine()) != null) {
						strData.append(line + "\n");
					}

					br.close();
				}
				conn.disconnect();
			}
		} catch(Exception ex) {
			return "";
		}
		
		return strData.toString();
	}

	/**
	 * Posts params as a URL-encoded form body that always starts with a fixed api_system pair, and
	 * returns the reply text with a newline after each line. Both the connect and the read use
	 * timeoutMS. A non-200 status, or an exception before the reply is read, returns an empty
	 * string; the method never returns null.
	 */
	static String httpPost(String url,int timeoutMS, HashMap<String, String> params) {
		StringBuilder dataReturn = new StringBuilder();
		
		try {
			URL postURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) postURL.openConnection();
			
			if(conn == null) {
				return "";
			}

			StringBuilder queryData = new StringBuilder();
			// For params {api=get, usn=7}, the body is the api_system pair followed by
			// &api=get&usn=7, with the pairs in HashMap iteration order. URLEncoder turns spaces
			// into + and escapes & and = inside values, so a value such as a&b cannot split a
			// pair.
			queryData.append(URLEncoder.encode("api_system", "UTF-8"));
			queryData.append("=");
			queryData.append(URLEncoder.encode("CATCHLOCSDK", "UTF-8"));

			if (params!=null && params.size()>0) {
				for (Map.Entry<String, String> param : params.entrySet())
				{
			 	    queryData.append("&");
			 	    queryData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
			 	    queryData.append("=");
			 	    // A null value makes URLEncoder.encode throw. The catch below turns that into
			 	    // an empty reply, and the request is never sent.
			 	    queryData.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			}
			
			// These settings must come before getOutputStream, which opens the connection; calling
			// setRequestMethod or setDoOutput after connecting throws IllegalStateException.
			conn.setConnectTimeout(timeoutMS);
			conn.setReadTimeout(timeoutMS);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			OutputStream oS = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(oS, "UTF-8"));
			
			writer.write(queryData.toString());
			writer.flush();
			writer.close();
			oS.close();
			
			// getResponseCode waits for the server's answer after the body is written, and the
			// body is read only for status 200.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				
			    BufferedReader bufferedReaderIS = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			    String line = null;
	            while ((line = bufferedReaderIS.readLine()) != null) {
	            	dataReturn.append(line+"\n");
	            }

	            bufferedReaderIS.close();
	            conn.disconnect();
			}
		}
		catch(Exception ex) {

		}
		
		return dataReturn.toString();
	}

	/**
	 * Deletes rows from both location and location_log whose in_date is at or before time. time is
	 * compared directly with the stored in_date values, so it must use the same unit they do.
	 */
	static void deleteLocalLocations(Context context, long time) {
		SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
		String sql = "DELETE FROM location WHERE in_date <= " + time;
		db.execSQL(sql);
		sql = "DELETE FROM location_log WHERE in_date <= " + time;
		db.execSQL(sql);
		db.close();
	}
}
