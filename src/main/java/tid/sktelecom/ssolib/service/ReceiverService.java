/*
 * Runs as a bound service whose binder lets other apps read and write the shared token store, the
 * device ID and package registration. Each binder method resolves the caller's package from
 * Binder.getCallingUid, opens the database, and asks checkAuthAndUpdate whether the caller passes
 * the native auth check, which on success also records the current day as the caller's auth date.
 * The third-party variant skips that check and instead decrypts its request with a TokenCipher
 * tied to the caller's uid, rejects stale requests, validates them and returns encrypted data.
 * Failures are reported through null, false or "" rather than exceptions in most paths.
 */
package tid.sktelecom.ssolib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.text.ParseException;

import tid.sktelecom.ssolib.ISSOService;
import tid.sktelecom.ssolib.JNIModule;
import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.common.AppUtils;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.JsonUtils;
import tid.sktelecom.ssolib.common.SSOLog;
import tid.sktelecom.ssolib.common.TokenCipher;
import tid.sktelecom.ssolib.RequestValidator;
import tid.sktelecom.ssolib.database.SSODatabase;
import tid.sktelecom.ssolib.model.SSOThirdPartyRequest;

public class ReceiverService extends Service {

    // Overrided Methods
    /**
     * service 최초 생성 시에만 호출된다.
     */
    @Override
    public void onCreate() {
        SSOLog.debug("_ssolib_token_", "");
        super.onCreate();
    }

    /**
     * service 종료 시에 호출된다.
     */
    @Override
    public void onDestroy() {
        SSOLog.debug("end");
        super.onDestroy();
    }

    /**
     * startService로 service를 호출할 때 실행된다.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting the service this way performs no token work; all operations go through the
        // binder returned by onBind.
        SSOLog.debug("_ssolib_token_", "intent="+intent + ", flag=" + flags+ ", startId="+startId);
        if(binder != null) {
            Binder.flushPendingCommands();
            Binder.clearCallingIdentity();
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Each method runs on a binder thread for a remote caller, so Binder.getCallingUid inside it
     * identifies the calling app.
     */
    ISSOService.Stub binder = new ISSOService.Stub() {
        @Override
        public String ssoGetSdkVersion() {
            //SDK 버전을 전달한다.
            return DefaultConstants.sdkVersion;
        }

        @Override
        public String ssoSyncToken(int choice, String token) {
            SSOLog.debug("ssoSyncToken");

            return null;
        }

        @Override
        public String[] ssoGetTokenInfoAllFor3rdPartyApp(String sdkVersion, String encRequest) {
            SSOLog.debug("ssoGetTokenInfoAllFor3rdPartyApp", "sdkVersion=" + sdkVersion);
            long startTime = System.currentTimeMillis();

            Context mContext = ReceiverService.this.getApplicationContext();
            new SSOInterface();
            // The cipher is built from the caller's uid, so both decrypting the request and
            // encrypting the reply use the caller-specific key material.
            TokenCipher cipher = new TokenCipher(mContext, Binder.getCallingUid());
            String decrypted = null;

            try{
                // If decryption throws, decrypted stays null and is passed on to JSON parsing as
                // is.
                decrypted = cipher.decrypt(encRequest);
            }catch (Exception e){
                SSOLog.error(e.toString());
            }

            SSOThirdPartyRequest sdkRequest =
                    JsonUtils.fromJson(decrypted, SSOThirdPartyRequest.class);

            // Rejects a missing request or one whose timestamp is more than 3000 ms older than
            // this call's start: a timestamp 1000 ms old passes, one 3500 ms old returns null. A
            // non-numeric timestamp makes Long.parseLong throw out of this method.
            if (null == sdkRequest || (startTime - Long.parseLong(sdkRequest.getTimestamp()))
                    > 3000L) {
                SSOLog.debug("timestamp expired !!!");
                return null;
            }

            String callerPackageName = AppUtils.getCallerPackage(mContext, Binder.getCallingUid());

            if(null == callerPackageName){
                callerPackageName = "";
            }

            // Authorization here comes only from RequestValidator with the caller's package and
            // the decrypted request; checkAuthAndUpdate is not used and no auth date is recorded.
            boolean isValid = RequestValidator.validateRequest(mContext, callerPackageName, sdkRequest);

            String [] list = null;

            if(isValid) {
                SSODatabase db = SSOInterface.getDBHandler(mContext);
                db.open();

                String allTokens = db.getAllTokens();
                int returnLength = 0;

                if (null != allTokens && allTokens.length() > 0) {
                    // Stored tokens come back as one "|"-joined string; the pipe is escaped
                    // because split takes a regular expression, where a bare | would split between
                    // every character.
                    list = allTokens.split("\\|");
                    returnLength = list.length;
                }

                // One extra slot is reserved for the device ID at index 0, so tokens "a|b|c" give
                // an array of length 4 with tokens at 1 to 3; with no tokens the array has length
                // 1.
                String[] list2 = new String[returnLength + 1];

                String deviceID = AppUtils.getDeviceId(mContext, false);
                try{
                    // If encryption fails the slot is only logged and left null, and the array is
                    // still returned.
                    list2[0] = cipher.encrypt(deviceID);
                }catch (Exception e){
                    SSOLog.error(e.toString());
                }


                SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "success",
                        "receiver:" + getApplicationContext().getApplicationInfo().packageName,
                        "caller:" + callerPackageName + "_getTokenInfoAllFor3rdPartyApp," +
                                (System.currentTimeMillis() - startTime) + "ms");

                if(list != null && list.length > 0) {
                    for (int i = 0; i < list.length; i++) {
                        try {
                            // A token whose encryption throws leaves its slot null while the
                            // remaining tokens are still processed.
                            String encrypted = cipher.encrypt(list[i]);
                            list2[i + 1] = encrypted; // Because of DeviceID
                            SSOLog.debug("_GET_3RD_, encrypted token=" + encrypted);
                        } catch (Exception e) {
                            SSOLog.error("_GET_3RD_, " + e.toString());
                        }
                    }
                }

                return list2;
            }else{
                return null;
            }
        }

        @Override
        public String[] ssoGetTokenInfoAll(String sdkVersion) {
            SSOLog.debug("ssoGetTokenInfoAll", "sdkVersion=" + sdkVersion);
            long startTime = System.currentTimeMillis();

            Context mContext = ReceiverService.this.getApplicationContext();
            String[] list = null;
            SSODatabase db = SSOInterface.getDBHandler(mContext);
            db.open();

            String callerPackageName = AppUtils.getCallerPackage(mContext, Binder.getCallingUid());

            if(null == callerPackageName){
                callerPackageName = "";
            }

            // Only a negative result counts as failure here, so a caller that passes auth but
            // whose auth date update fails (result 0) still gets the tokens.
            if (checkAuthAndUpdate(sdkVersion) < 0) {
                SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "fail",
                        getApplicationContext().getApplicationInfo().packageName,
                        callerPackageName + "_getTokenInfoAll," + (System.currentTimeMillis() - startTime));

                return list;
            }

            String allTokens = db.getAllTokens();

            if (null != allTokens && allTokens.length() > 0) {
                // Unlike the third-party method, these tokens are returned unencrypted and without
                // a device ID slot; null means auth failed or nothing is stored.
                list = allTokens.split("\\|");
            }

            SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "success",
                    "receiver:" + getApplicationContext().getApplicationInfo().packageName,
                    "caller:" + callerPackageName + "_getTokenInfoAll," +
                            (System.currentTimeMillis() - startTime) + "ms");

            return list;
        }

        @Override
        public String[] ssoPutTokenInfoAll(String[] tokenInfos, String sdkVersion) {
            SSOLog.debug("ssoPutTokenInfoAll", "sdkVersion=" + sdkVersion);
            long startTime = System.currentTimeMillis();
            Context mContext = ReceiverService.this.getApplicationContext();
            SSODatabase db = SSOInterface.getDBHandler(mContext);
            db.open();
            String callerPackageName = AppUtils.getCallerPackage(mContext, Binder.getCallingUid());

            if(null == callerPackageName){
                callerPackageName = "";
            }

            if(checkAuthAndUpdate(sdkVersion) < 0){
                SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "fail",
                        getApplicationContext().getApplicationInfo().packageName,
                        callerPackageName + "_putTokenInfoAll," + (System.currentTimeMillis() - startTime));

                return null;
            }

            String[] lst = null;

            // Both outcomes of insertTokens are logged the same way, and the returned array is
            // null in either case.
            if(db.insertTokens(tokenInfos) > 0){
                SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "success",
                        "receiver:" + getApplicationContext().getApplicationInfo().packageName,
                        "caller:" + callerPackageName + "_putTokenInfoAll," +
                                (System.currentTimeMillis() - startTime) + "ms");

            }else{
                SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "success",
                        "receiver:" + getApplicationContext().getApplicationInfo().packageName,
                        "caller:" + callerPackageName + "_putTokenInfoAll," +
                                (System.currentTimeMillis() - startTime) + "ms");
            }
            return lst;
        }

        @Override
        public boolean ssoRegPackage(String sdkVersion) {
            SSOLog.debug("ssoRegPackage : sdkVersion=" + sdkVersion);
            long startTime = System.currentTimeMillis();
            Context mContext = ReceiverService.this.getApplicationContext();
            SSODatabase db = SSOInterface.getDBHandler(mContext);
            db.open();

            String callerPackageName = AppUtils.getCallerPackage(mContext, Binder.getCallingUid());
            if(null == callerPackageName){
                callerPackageName = "";
            }

            boolean ret = false;
            // Registration demands exactly 1, so an auth date update that fails (result 0) makes
            // this return false even though the auth check passed.
            if(checkAuthAndUpdate(sdkVersion) == 1){
                ret = true;
                SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "success",
                        "receiver:" + getApplicationContext().getApplicationInfo().packageName,
                        "caller:" + callerPackageName + "_registPackageName," +
                                (System.currentTimeMillis() - startTime) + "ms");
            }else{
                SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "fail",
                        "receiver:" + getApplicationContext().getApplicationInfo().packageName,
                        "caller:" + callerPackageName + "_registPackageName," +
                                (System.currentTimeMillis() - startTime) + "ms");
            }
            return ret;
        }

        @Override
        public String ssoGetDeviceId(String sdkVersion) {
            try {
                long startTime = System.currentTimeMillis();

                Context context = ReceiverService.this.getApplicationContext();
                String callerPackageName = AppUtils.getCallerPackage(context, Binder.getCallingUid());

                if(null == callerPackageName){
                    callerPackageName = "";
                }

                // Returns "" both when auth fails and when any step below throws, so callers
                // cannot tell the two apart.
                if(checkAuthAndUpdate(sdkVersion) < 0){
                    SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "fail",
                            getApplicationContext().getApplicationInfo().packageName,
                            callerPackageName + "_getDeviceId," + (System.currentTimeMillis() - startTime));

                    return "";
                }

                TokenCipher cipher = new TokenCipher(context, Binder.getCallingUid());
                String deviceID = AppUtils.getDeviceId(context, false);
                // The device ID is encrypted with the caller-uid-bound cipher before leaving the
                // process.
                return cipher.encrypt(deviceID);
            } catch (Exception e) {
                SSOLog.error(e.toString());
            }
            return "";
        }

        @Override
        public boolean ssoPutDeviceId(String encryptedDeviceID, String sdkVersion) {
            try {

                long startTime = System.currentTimeMillis();
                Context context = ReceiverService.this.getApplicationContext();

                String callerPackageName = AppUtils.getCallerPackage(context, Binder.getCallingUid());

                if(null == callerPackageName){
                    callerPackageName = "";
                }

                if(checkAuthAndUpdate(sdkVersion) < 0){
                    SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "fail",
                            getApplicationContext().getApplicationInfo().packageName,
                            callerPackageName + "_putDeviceId," + (System.currentTimeMillis() - startTime));

                    return false;
                }

                TokenCipher cipher = new TokenCipher(context, Binder.getCallingUid());
                // The incoming ID must have been encrypted with key material matching the caller's
                // uid; a decrypt failure is caught below and yields false without saving anything.
                String deviceID = cipher.decrypt(encryptedDeviceID);
                AppUtils.saveDeviceId(context, deviceID);
                return true;
            } catch (Exception e) {
                SSOLog.error(e.toString());
            }
            return false;
        }

        @Override
        public String ssoGetTokenInfo(String loginID, String sdkVersion) {
            SSOLog.debug("ssoGetTokenInfo", "account=" + loginID +", sdkVersion=" + sdkVersion);
            long startTime = System.currentTimeMillis();
            Context mContext = ReceiverService.this.getApplicationContext();
            SSODatabase db = SSOInterface.getDBHandler(mContext);
            db.open();

            String callerPackageName = AppUtils.getCallerPackage(mContext, Binder.getCallingUid());

            if(null == callerPackageName){
                callerPackageName = "";
            }

            if(checkAuthAndUpdate(sdkVersion) < 0){
                SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "fail",
                        getApplicationContext().getApplicationInfo().packageName,
                        callerPackageName +  "_getTokenInfo," + (System.currentTimeMillis() - startTime));

                return null;
            }

            // Success is logged before the lookup, so it is recorded even when getToken finds
            // nothing and null is returned.
            SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "success",
                    getApplicationContext().getApplicationInfo().packageName,
                    callerPackageName + "_getTokenInfo," + (System.currentTimeMillis() - startTime));

            String token = db.getToken(loginID);

            return token;
        }

        @Override
        public boolean ssoDeleteAccount(String tokenInfo, String sdkVersion) {
            SSOLog.debug("ssoDeleteAccount", "tokenInfo=" + tokenInfo +", sdkVersion=" + sdkVersion);
            long startTime = System.currentTimeMillis();

            Context mContext = ReceiverService.this.getApplicationContext();
            SSODatabase db = SSOInterface.getDBHandler(mContext);
            db.open();

            String callerPackageName = AppUtils.getCallerPackage(mContext, Binder.getCallingUid());

            if(null == callerPackageName){
                callerPackageName = "";
            }

            boolean ret = false;

            if(checkAuthAndUpdate(sdkVersion) < 0){
                SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "fail",
                        getApplicationContext().getApplicationInfo().packageName,
                        callerPackageName + "_deleteToken," + (System.currentTimeMillis() - startTime));

                return ret;
            }

            // The false argument is passed straight to deleteToken; the boolean result decides
            // which log line is written and is returned to the caller.
            ret = db.deleteToken(tokenInfo, false);

            if(ret){
                SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "success",
                        "receiver:" + getApplicationContext().getApplicationInfo().packageName,
                        "caller:" + callerPackageName + "_deleteToken," +
                                (System.currentTimeMillis() - startTime) + "ms");
            }else{
                SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "fail",
                        "receiver:" + getApplicationContext().getApplicationInfo().packageName,
                        "caller:" + callerPackageName + "_deleteToken," +
                                (System.currentTimeMillis() - startTime) + "ms");
            }

            return ret;
        }

        @Override
        public boolean ssoPutTokenInfo(String tokenInfo, String sdkVersion) {

            SSOLog.debug("ssoPutTokenInfo", "sdkVersion=" + sdkVersion);
            long startTime = System.currentTimeMillis();

            Context mContext = ReceiverService.this.getApplicationContext();
            SSODatabase db = SSOInterface.getDBHandler(mContext);
            db.open();
            boolean returnFlag = false;

            String callerPackageName = AppUtils.getCallerPackage(mContext, Binder.getCallingUid());

            if(null == callerPackageName){
                callerPackageName = "";
            }

            if(checkAuthAndUpdate(sdkVersion) < 0){
                SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "fail",
                        getApplicationContext().getApplicationInfo().packageName,
                        callerPackageName + "_putTokenInfo," + (System.currentTimeMillis() - startTime));

                return returnFlag;
            }

            String arrTmp[] = null;

            try {
                // 빈 값도 유지되도록 -1 옵션으로 분리한다.
                arrTmp = tokenInfo.split(":", -1);
                // A five-field record such as "id:sess:tok:Y:123" fills the last three insertToken
                // values with "". Any other count reads fields 5 to 7 through
                // AppUtils.decodeValue, so a record with fewer than eight fields throws
                // ArrayIndexOutOfBoundsException and is caught below.
                if(arrTmp.length == 5) {
                    // Field 4 must parse as a long; a non-numeric value throws
                    // NumberFormatException, caught below, and the method returns false. A null
                    // tokenInfo ends the same way through the catch.
                    returnFlag = db.insertToken(arrTmp[0].trim(), arrTmp[1].trim(), arrTmp[2].trim(), arrTmp[3].trim(), Long.valueOf(arrTmp[4]).longValue(), false, "", "", "");
                } else {
                    returnFlag = db.insertToken(arrTmp[0].trim(), arrTmp[1].trim(), arrTmp[2].trim(), arrTmp[3].trim(), Long.valueOf(arrTmp[4]).longValue(), false, AppUtils.decodeValue(arrTmp[5]), AppUtils.decodeValue(arrTmp[6]), AppUtils.decodeValue(arrTmp[7]));
                }

                if(returnFlag){
                    SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "success",
                            "receiver:" + getApplicationContext().getApplicationInfo().packageName,
                            "caller:" + callerPackageName + "_putTokenInfo," +
                                    (System.currentTimeMillis() - startTime) + "ms");
                }else{
                    SSOLog.debug(DefaultConstants.permissionPrefix, "Sync", "fail",
                            "receiver:" + getApplicationContext().getApplicationInfo().packageName,
                            "caller:" + callerPackageName + "_putTokenInfo," +
                                    (System.currentTimeMillis() - startTime) + "ms");
                }

                return returnFlag;
            } catch (Exception e) {
                SSOLog.error(e.getMessage());
            }
            return returnFlag;
        }
    };

    /**
     * Returns -1 when the native check does not return 1 or throws, 1 when it passes and the auth
     * date update succeeds, and 0 when it passes but the update fails; callers differ in whether
     * they accept 0.
     */
    private int checkAuthAndUpdate(String sdkVersion){
        Context context = getApplicationContext();
        int ret = -1;
        String callerPackageName = AppUtils.getCallerPackage(context, Binder.getCallingUid());

        try{
            // A null caller package from getCallerPackage is passed straight to the native check
            // here, unlike the binder methods, which replace null with "".
            ret = JNIModule.AuthCheck(context, callerPackageName);
        }catch (Exception e){
            SSOLog.error(e.toString());
        }

        if(ret == 1){
            //Auth succeeded

            String currentTime = "";
            try {
                if (false) {
                    throw (ParseException) null;
                }
                // The auth date is stored as the current day in yyyyMMdd form; if formatDate
                // throws ParseException, the update still runs with "" as the date.
                currentTime = AppUtils.formatDate("yyyyMMdd", System.currentTimeMillis());
            }catch (ParseException e){
                SSOLog.warn(e.getMessage());
            }

            SSOLog.debug("do update");
            SSODatabase db = SSOInterface.getDBHandler(this);
            return (db.updateAuthDate(callerPackageName, currentTime)) ? 1 : 0;
        }else{
            SSOLog.debug("Auth fail:" + callerPackageName);

            return -1;
        }
    }
}
