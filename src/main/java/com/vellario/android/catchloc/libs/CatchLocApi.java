/*
 * Static session state for the library, kept in fields and in the "mypref" SharedPreferences. The
 * state is the member key, partner key, group key, request id, member name and a cached partner
 * license. login fills this state, blanks the partner preferences, and syncs through MessageDao,
 * registering the member through CmsApi when the sync state is 0. It then checks the partner key
 * and license, stores the final settings and starts tracking, alarms and push. getMemberKey and
 * getPartnerKey lazily reload from the preferences that login writes. Every failure path in login
 * clears both key fields so the next getter call rereads them.
 */
package com.vellario.android.catchloc.libs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressLint("NewApi")
public class CatchLocApi {

	/**
	 * Null or "" means the next getMemberKey call reads PARTNER_MEMBER_KEY; login always
	 * overwrites it with the device hash.
	 */
	private static String memberKey = null;
	private static String partnerKey = null;
	private static String groupKey = null;
	private static String requestId = null;
	private static String memberName = null;
	
	/**
	 * Cached license; login resets it to null, and getLicense fetches it only while it is still
	 * null.
	 */
	private static MemberInfo2 partnerLicense = null;

	/**
	 * 모든 작업에 사용될 고유 멤버 키값 전달하기
	 */
	public static String getMemberKey(Context context) {
		// 파트너 멤버키 가져오기
		if (memberKey == null || memberKey.equals("")) {
			SharedPreferences pref = context.getSharedPreferences("mypref", Activity.MODE_PRIVATE);
			// When the key was never stored this stays "", so each later call reads the
			// preferences again.
			memberKey = pref.getString("PARTNER_MEMBER_KEY", "");
		}
		
		return memberKey;
	}

	/**
	 * 고유값 계산
	 */
	public static String getDeviceHash(Context context) {
		String strInfo;
		String strHash = "";

		// The hash input is "<package>|<advertising id>". If the ID lookup throws, advertiseId
		// stays "", and the hash then depends only on the package name.
		String packageName = context.getApplicationInfo().packageName;
		String advertiseId = "";
		try {
			// getAdvertisingIdInfo blocks and throws when called on the main thread; the catch
			// below then leaves advertiseId empty.
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			advertiseId = info.getId();
		}
		catch (Exception e) {
			// 에러가 발생하더라도 멈추지 않도록
		}
		
		strInfo = packageName+"|"+advertiseId;
		
		byte[] strBytes = strInfo.getBytes();
		try {
			MessageDigest sh = MessageDigest.getInstance("SHA1");
			sh.update(strBytes, 0, strBytes.length);
			// The 20-byte SHA-1 is read as a positive number, so toString(16) drops leading zeros.
			// A digest starting with byte 0x0A gives 39 hex characters instead of 40.
			strHash = new BigInteger(1, sh.digest()).toString(16) ;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Returns "" only when SHA1 is unavailable.
		return strHash;
	}
	
	/**
	 * 애플리케이션 고유 식별키를 전달하기
	 */
	public static String getPartnerKey(Context context) {
		// 파트너 키 가져오기
		if (partnerKey == null || partnerKey.equals("")) {
			SharedPreferences pref = context.getSharedPreferences("mypref", Activity.MODE_PRIVATE);
			partnerKey = pref.getString("PARTNER_API_KEY", "");
		}
		
		return partnerKey;
	}

	/**
	 * CatchLoc에 로그인하기
	 */
	public static ApiResult login(Context context, String partnerKey, String groupKey, String memberName, String requestId, boolean restart)  {
		SharedPreferences pref = context.getSharedPreferences("mypref", Activity.MODE_PRIVATE); 
		SharedPreferences.Editor prefEdit = pref.edit();
        
		// Arguments replace the whole cached session, and the license is cleared so the checks
		// below fetch it again.
		CatchLocApi.partnerKey = partnerKey;
		CatchLocApi.memberKey = CatchLocApi.getDeviceHash(context);
		CatchLocApi.partnerLicense = null;

		CatchLocApi.groupKey = groupKey;
		CatchLocApi.requestId = requestId;
		CatchLocApi.memberName = memberName;
		
		
		ApiResult apiResult = new ApiResult();

		// 설정된 정보가 제대로 넘어오는지 확인 (키 값은 기록하지 않는다)
		AppUtils.log("mGroupKey : "+ CatchLocApi.groupKey);
		AppUtils.log("mPartnerKey : "+ (CatchLocApi.partnerKey == null || CatchLocApi.partnerKey.equals("") ? "(empty)" : "(set)"));
		AppUtils.log("mMemberKey : "+ (CatchLocApi.memberKey == null || CatchLocApi.memberKey.equals("") ? "(empty)" : "(set)"));

		// '사용중' 상태로 설정
		AppUtils.setServiceEnabled(context, true);
		
		// 멤버 정보 기록
		prefEdit.putString("PARTNER_API_KEY", "");
		// Partner fields are blanked here and refilled only on success, so a failed login leaves
		// them empty. The ""+ prefix turns a null memberName, requestId or groupKey into the text
		// "null".
		prefEdit.putString("PARTNER_ID", "");
		prefEdit.putString("PARTNER_NAME", "");
		prefEdit.putString("MEMBER_NAME", ""+memberName);
		prefEdit.putString("REQUEST_ID", ""+requestId);
		prefEdit.putString("GROUP_KEY", ""+CatchLocApi.groupKey);
		prefEdit.putString("PARTNER_MEMBER_KEY", CatchLocApi.memberKey);
		prefEdit.commit();
		
		// Runs before the member key check, using the sync state from before MessageDao.refresh.
		CmsApi.setLocationInterval(context, MessageDao.getSyncState(context), 0);


		// 먼저 멤버키 여부 확인하고 넘어간다. 
        if (!(CatchLocApi.memberKey != null && !CatchLocApi.memberKey.equals(""))) {
			// Clearing both keys makes getMemberKey reload PARTNER_MEMBER_KEY, which was just
			// committed with the same empty hash.
			apiResult.success = false;
			apiResult.code = "NOT_SET_MEMBER_KEY";
			apiResult.message = "User identification key [MEMBER_KEY] has not been set.";
			
			CatchLocApi.partnerKey = null;
			CatchLocApi.memberKey = null;
		
			return apiResult;
		}
		
		
		if (CatchLocApi.partnerKey != null && !CatchLocApi.partnerKey.equals("")) {
			// Fetched only when a partner key was passed; otherwise the check after registration
			// tries the stored key.
			CatchLocApi.partnerLicense = CmsApi.getPartnerLicense(context, CatchLocApi.partnerKey);
		}
		
		// 로컬 DB데이터 동기화
		MessageDao.refresh(context, false);
		
		
		// 연동 중 오류가 발생한 경우
		if (MessageDao.getSyncState(context) < 0) {
			apiResult.success = false;
			apiResult.code = "COMMON_ERROR_SYSTEM";
			apiResult.message = "[1] This is a system error. After a while, please try again.";
			
			CatchLocApi.partnerKey = null;
			CatchLocApi.memberKey = null;
			
			return apiResult;
		}
		else if (MessageDao.getSyncState(context) == 0) {
			// 서버등록
			CmsApi.createMember(context, getLicense(context).type, memberKey, memberKey);

			// 로컬 DB데이터 동기화
			MessageDao.refresh(context, false);
			
			// 연동이 안되어 있는 경우
			if (MessageDao.getSyncState(context) <= 0) {
				apiResult.success = false;
				apiResult.code = "COMMON_ERROR_SYSTEM";
				apiResult.message = "[2] This is a system error. After a while, please try again.";
				
				CatchLocApi.partnerKey = null;
				CatchLocApi.memberKey = null;
				
				return apiResult;
			}
			
			// On a first registration without restart, the service flag goes back to false, but
			// the rest of login still runs.
			if (!restart) {
				AppUtils.setServiceEnabled(context, false);
			}
			
		}


		// 서버등록 이후에 파트너키를 최종적으로 확인하고 넘어간다. 
        if (CatchLocApi.partnerKey == null || CatchLocApi.partnerKey.equals("")) {
			// The result is prefilled as NOT_SET_API_KEY but returned only when
			// MessageDao.loadSettings also lacks a key. Otherwise that stored key and its license
			// are adopted and login continues.
			apiResult.success = false;
			apiResult.code = "NOT_SET_API_KEY";
			apiResult.message = "[3] Partner identification key [API_KEY] has not been set.";
			
			CatchLocApi.partnerKey = MessageDao.loadSettings(context).partnerKey;
			if (CatchLocApi.partnerKey == null || CatchLocApi.partnerKey.equals("")) {
				return apiResult;
			}
			CatchLocApi.partnerLicense = CmsApi.getPartnerLicense(context, CatchLocApi.partnerKey);
		}


		// 서버 설정 리셋
		CmsApi.loadServerSettings(context);


		// 캐치로케이션 라이선스를 최종고 확인하고 넘어간다.
		if (CatchLocApi.partnerLicense.status == 0) {
			apiResult.success = false;
			apiResult.code = "NO_CATHCLOC_LICENSE";
			apiResult.message = "Here is no CatchLoc license. Please check the API KEY.";
			
			CatchLocApi.partnerKey = null;
			CatchLocApi.memberKey = null;
			
			return apiResult;
		}



		// 정상적으로 연동이 완료된 경우에



		long intervalMinute = MessageDao.loadSettings(context).intervalMinutes;
		boolean use_location = MessageDao.loadSettings(context).locationEnabled;
		
		// 간격 초기화하기
		long mInterval = 10000;
		if (intervalMinute != 0) {
			mInterval = intervalMinute * 60 * 1000;
		}

		// 라이브러리 설정 인스턴스 설정
		// 최초 연동상태가 업데이트된것을 그대로 설정값으로 사용
		prefEdit.putBoolean("SETTING_LOCATION_ENABLE", use_location);
		prefEdit.putLong("SETTING_LOCATION_INTERVAL", mInterval);
		prefEdit.commit();
		

		// 서버 연동 설정값을 업데이트한다.
		prefEdit.putString("PARTNER_API_KEY", CatchLocApi.partnerKey);
		prefEdit.putString("PARTNER_ID", CatchLocApi.partnerLicense.groupName);
		prefEdit.putString("PARTNER_NAME", CatchLocApi.partnerLicense.ownerName);
		prefEdit.putString("PARTNER_MEMBER_KEY", CatchLocApi.memberKey);
		prefEdit.commit();
		
		
		
		// 위치 정보 조회 시작
		AppUtils.startTracking(context);

		// 예약 작업 설정하기
		AppUtils.restartAlarm(context);
		
		// GCM 서비스 동작
		if (PushHandler.isGcmEnabled(context)) {
			PushHandler.registerGcm(context);
		}
		
		
		apiResult.success = true;
		apiResult.code = "SUCCESS";
		apiResult.message = "CatchLoc will begin collecting location.";

		return apiResult;
	}
	
	/**
	 * CatchLoc에서 로그아웃하기
	 */
	public static void logout(Context context)  {
		
		// Logout leaves the cached keys and stored preferences untouched, so the getters keep
		// returning the previous session's values.
		AppUtils.setServiceEnabled(context, false);
		
		SharedPreferences pref = context.getSharedPreferences("mypref", Activity.MODE_PRIVATE); 

		AppUtils.stopTracking(context);

		// BroadcastReceiver 중지
		try {
			// Any exception from unregisterReceiver is ignored.
			context.unregisterReceiver(new MyLocationReceiver());
		}
		catch (Exception e) {}
		
	}

	
	
	/**
	 * 파트너 데이터 제공
	 */
	static MemberInfo2 getLicense(Context context) {
		
		// Fetched once and reused until login resets it to null.
		if (CatchLocApi.partnerLicense == null) {
			CatchLocApi.partnerLicense = CmsApi.getPartnerLicense(context, CatchLocApi.getPartnerKey(context));
		}
		
		return CatchLocApi.partnerLicense;
	}

}
