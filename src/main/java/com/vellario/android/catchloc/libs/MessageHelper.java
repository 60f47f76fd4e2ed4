/*
 * Stores and reads location messages and schedule settings. loadMessages selects type 50002 rows
 * from the message table and unpacks each row's JSON message column into a MessageItem.
 * insertLocationMessage fetches a member's latest location through CmsApi, builds the display text
 * and a status letter, and inserts a row of that same type. The JSON keys it writes are the ones
 * loadMessages reads back, so the two must change together. loadLocationSettings parses a JSON
 * array from "mypref" into NotifySchedule objects.
 */
package com.vellario.android.catchloc.libs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHelper {
	
	/**
	 * 알림이 제어되고 있는지 확인
	 */
	public static boolean isNotificationEnabled(Context context) {
		SharedPreferences pref = context.getSharedPreferences("mypref", Activity.MODE_PRIVATE);
		// Defaults to true when this key was never written.
		return pref.getBoolean("SETIING_NOTIFICATION_ENABLE", true);
	}
	
	/**
	 * 메시지 정보 가져오기
	 */
	public static ArrayList<MessageItem> loadMessages(Context context, int group_sn, int usn, String status, int limit) {
		SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
		ArrayList<MessageItem> list = new ArrayList<MessageItem>();
		String query = "";
		String[] args = null;
		
		String addQuery = "";
		// The member filter is added only when both ids are positive; group_sn 3 with usn 0
		// returns every member's rows.
		if (group_sn > 0 && usn > 0) addQuery = "AND group_sn = "+ group_sn +" AND usn = "+ usn;
		
		// 특정 상태의 메시지만 가져오기
		if (status != null && !status.equals("")) {
			query = "SELECT * FROM message "
					+ "WHERE status = ? "				// 기본 조건 추가	
					+ "AND type = 50002 "	// 위치정보 수신
					+ addQuery
					+ " ORDER BY reg_date DESC "
					+ "LIMIT "+ limit +" ";
			// Status is bound as an argument while limit is concatenated into the SQL text.
			args = new String[] { status };
		}
		else {
			query = "SELECT * FROM message "
					+ "WHERE type = 50002 "// 위치정보 수신
					+ addQuery
					+ " ORDER BY reg_date DESC "
					+ "LIMIT "+ limit +" ";
		}
		
		// args is null in the branch without a placeholder.
		Cursor cr = db.rawQuery(query, args);
		
		int idx_group_sn = cr.getColumnIndex("group_sn");
		int idx_usn = cr.getColumnIndex("usn");
		int idx_message = cr.getColumnIndex("message");
		int idx_reg_date = cr.getColumnIndex("reg_date");
		
		while (cr.moveToNext()) {
			MessageItem row = new MessageItem();
			row.groupSn = cr.getInt(idx_group_sn);
			row.usn = cr.getInt(idx_usn);
			row.regDate = cr.getLong(idx_reg_date);
			
			JSONObject json;
			try {
				// getString and the other getters throw on a missing key. Parsing then stops at
				// that key, yet the row is still added with groupSn, usn, regDate and any fields
				// read before it.
				json = new JSONObject(cr.getString(idx_message));
				row.name = json.getString("name");
				row.imgName = json.getString("img_name");
				row.message = json.getString("message");
				row.accuracy = (float) json.getDouble("accuracy");
				row.latitude = json.getDouble("latitude");
				row.longitude = json.getDouble("longitude");
				row.mode = json.getInt("mode");
				row.path = json.getString("path");
				row.status = json.getString("status");
				row.address = json.getString("address");
				row.locationDate = json.getLong("location_date");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			list.add(row);
		}
		
		cr.close();
		db.close();
		
		return list;
	}
	
	/**
	 * 위치정보 예약 설정 값 가져오기
	 */
	public static ArrayList<NotifySchedule> loadLocationSettings(Context context, boolean isEnableOnly) {
		ArrayList<NotifySchedule> list = new ArrayList<NotifySchedule>();
		
		// 예약 설정 정보가 있는 경우
		SharedPreferences pref = context.getSharedPreferences("mypref", Activity.MODE_PRIVATE);
		// A missing or empty setting yields an empty list.
		String settings = pref.getString("SETTING_NOTIFY_LOCATION", "");
		if (settings != null && !settings.equals("")) {
			try {
				JSONArray json_array = new JSONArray(settings);
				if (json_array.length() > 0) {
					NotifySchedule notiItem;
					
					for (int i = 0; i < json_array.length(); i++) {
						JSONObject json_obj = json_array.getJSONObject(i);
						
						// Both branches build the same object; isEnableOnly only skips entries
						// whose is_enable is false.
						if (isEnableOnly) {
							if (json_obj.getBoolean("is_enable") == true) {
								// 사용하는 설정만
								notiItem = new NotifySchedule();
								notiItem.usn = json_obj.getInt("usn");
								notiItem.groupSn = json_obj.getInt("group_sn");
								notiItem.enabled = json_obj.getBoolean("is_enable");
								notiItem.interval = json_obj.getInt("interval");
								notiItem.weekday = json_obj.getInt("weekday");
								notiItem.start = json_obj.getInt("start");
								notiItem.end = json_obj.getInt("end");
								
								list.add(notiItem);
							}
						}
						else {
							// 기록된 설정 모두
							notiItem = new NotifySchedule();
							notiItem.usn = json_obj.getInt("usn");
							notiItem.groupSn = json_obj.getInt("group_sn");
							notiItem.enabled = json_obj.getBoolean("is_enable");
							notiItem.interval = json_obj.getInt("interval");
							notiItem.weekday = json_obj.getInt("weekday");
							notiItem.start = json_obj.getInt("start");
							notiItem.end = json_obj.getInt("end");
							
							list.add(notiItem);
						}
					}
				}
			} catch (JSONException e) {
				// A JSONException ends the loop, and entries added before the bad one stay in the
				// returned list.
				e.printStackTrace();
			}
		}
		
		return list;
	}

	/**
	 * 위치정보 저장
	 */
	public static ApiResult insertLocationMessage(Context context, int GroupSn, int MemberUsn) {
		// The database is opened before the lookup and closed in both branches below.
		SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
		String query = "";
		
		ApiResult output = new ApiResult();
		// 멤버 위치정보 가져오기
		MemberInfo member = CmsApi.getMemberInfo(context, 0, GroupSn, MemberUsn);
		
		Date now = new Date();
		
		// 정상적으로 위치정보 수신한 경우
		if (member != null && member.locationCount > 0) {
			
			String address = "";
			address = CmsApi.reverseGeocode(context, member.latitude, member.longitude);
			
			String message = "";
			String status = "";
			
			// 상대가 위치정보 제공중단 상태인 경우
			if (member.mode > 1) {
				// Every message starts with the same string resource followed by the current time
				// formatted by AppUtils.formatDate.
				message = context.getString(AppUtils.getResourceId(context, "string", "catchloclibs_string_022"))
						+ AppUtils.formatDate(context, now.getTime(), 16);
				message += "\n\n";
				message += context.getString(AppUtils.getResourceId(context, "string", "catchloclibs_string_024"));
				status = "X";
			}
			else {
				// 30분 이내의 위치정보 전송이 되었고, 푸시설정이 되어 있는 경우
				if (member.locationDate > (now.getTime() - 1800000L) 
					&& (member.pushEnabled == true && member.vibrateEnabled == true)) {
					// 좋은 위치정보 수신
					message = context.getString(AppUtils.getResourceId(context, "string", "catchloclibs_string_022"))
							+ AppUtils.formatDate(context, now.getTime(), 16);
					message += "\n\n";
					message += context.getString(AppUtils.getResourceId(context, "string", "catchloclibs_string_023")) + address;
					
					status = "C";
				}
				else {
					// 위치정보 예약 수신
					message = context.getString(AppUtils.getResourceId(context, "string", "catchloclibs_string_022"))
							+ AppUtils.formatDate(context, now.getTime(), 16);
					message += "\n\n";
					message += member.name + context.getString(AppUtils.getResourceId(context, "string", "catchloclibs_string_025"));
					
					status = "N";
				}
			}
			
			JSONObject json_obj = new JSONObject();
			
			try {
				json_obj.put("group_sn", GroupSn);
				
				json_obj.put("name", member.name);
				json_obj.put("img_name", member.imgName);
				json_obj.put("path", member.path);
				json_obj.put("mode", member.mode);
				json_obj.put("accuracy", member.accuracy);
				json_obj.put("latitude", member.latitude);
				json_obj.put("longitude", member.longitude);
				json_obj.put("address", address);
				json_obj.put("message", message);
				json_obj.put("status", status);
				json_obj.put("location_date", member.locationDate);
			} catch (JSONException e) {
				// A failed put leaves the object partly filled, and it is still inserted below.
				e.printStackTrace();
			}
			
			// 데이터 추가
			query = "INSERT INTO message VALUES "
					+ "(null, "+ GroupSn +", "+ MemberUsn +", "+ MemberUsn +", 50002, "
					+ "20002, 'R', '', '"+ json_obj.toString().replace("'","\u2032") +"', "+ now.getTime() +" , 0, 0 )";
			
			db.execSQL(query);
			db.close();
			
			// code is left unset on both outcomes; callers read success, message and name.
			output.success = true;
			output.message = message;
			output.name = member.name;
		}
		else {
			db.close();
			output.success = false;
		}
		
		return output;
	}
}
