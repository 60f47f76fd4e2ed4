/*
 * Gathers the key/value results of a web-view flow into one map, rebuilds the login-ID list from
 * stored or server tokens by real-name flag and display type, then passes the map to the
 * subclass's onCompleted. A RequestHolder, created as an inner instance, sets the context, request
 * type, real-name flag and an optional preset result map on the enclosing callback. These values
 * must be in place before onResult runs, because without a context the list step is skipped.
 * onResult is the single entry point, and addAccount and addSSOToken append to the list it creates
 * on each call.
 */
package tid.sktelecom.ssolib.callback;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.preference.PrefHelper;
import tid.sktelecom.ssolib.common.SSOLog;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * 웹뷰에서 취합된 시나리오의 결과를 Callback으로 반환해 주기 위한 common class인 AddedResultCallback의 정보를 나타냅니다.
 */
public abstract class AddedResultCallback implements SSOInterface.ResultCallback{

    /**
     * Picks the token source: server mode reads a list already stored in the result map, the other
     * mode reads the local DB.
     */
    public enum RequestType{
        SSO_LOGIN_ID_LIST,
        SERVER_SSO_LOGIN_ID_LIST
    }
    /**
     * Set only through RequestHolder; while null, onResult merges and forwards the results without
     * touching the account list.
     */
    Context mContext;
    RequestType requestType;
    boolean isRealName;
    /**
     * Recreated on every onResult call; addAccount appends to it, so it must exist before any
     * addAccount call.
     */
    private List<Map<String, String>> resultTokenList;
    private final String SSO_LOGIN_ID_LIST = "sso_login_id_list";
    private final String SSO_LOGIN_ID = "sso_login_id";
    private final String SSO_REAL_YN = "sso_real_yn";
    /**
     * Starts empty, but setExtraResult can replace it, even with null, which onResult then swaps
     * for a new map.
     */
    HashMap<String, Object> extraResult = new HashMap<>();

    /**
     * RequestHolder 내부 클래스입니다.
     */
    public class RequestHolder{
        /**
         * RequestHolder 생성자입니다.
         * @param context Context 타입의 context
         * @param requestType RequestType 타입의 requestType
         * @param isRealName boolean 타입의 isRealName
         */
        public RequestHolder(Context context, RequestType requestType, boolean isRealName){
            // Writes the enclosing instance's fields, so a holder configures the callback it was
            // created from.
            mContext = context;
            AddedResultCallback.this.requestType = requestType;
            AddedResultCallback.this.isRealName = isRealName;
        }

        /**
         * 결과 값을 설정하기 위해 호출되는 함수입니다.
         * @param extraResult {@link HashMap} 타입의 extraResult
         */
        public void setExtraResult(HashMap<String, Object> extraResult){
            // Stores the caller's map reference, so the puts in onResult also show up in that map.
            AddedResultCallback.this.extraResult = extraResult;
        }
    }

    /**
     * 취합된 결과를 전달받기 위한 method 입니다.
     * @param extraResult {@link HashMap} 타입의 extraResult
     */
    public abstract void onCompleted(HashMap<String, Object> extraResult);

    /**
     * 전달받은 결과를 extraResult에 합치고, 로그인 계정 리스트를 실명 여부와 표시 유형에 따라 정리한 뒤 onCompleted를 호출합니다.
     * @param hashMap {@link HashMap} 타입의 hashMap
     */
    @Override
    public void onResult(HashMap<String, String> hashMap) {
        // Covers a null map passed to setExtraResult.
        if(extraResult == null){
            extraResult = new HashMap<>();
        }
        // Incoming keys overwrite preset entries with the same key.
        for(String key : hashMap.keySet()){
            extraResult.put(key, hashMap.get(key));
        }
        if(mContext != null) {
            resultTokenList = new ArrayList<>();
            PrefHelper prefHelper = new PrefHelper(mContext);
            // Empty when unset, which matches neither S1 nor S2.
            String displayType = prefHelper.getString("PREF_VISIBLE_TYPE", "");
            List<SSOToken> ssoTokenList = null;
            if (RequestType.SERVER_SSO_LOGIN_ID_LIST == requestType) {
                // In server mode the token list is read back from the merged map under
                // sso_login_id_list, so it has to be stored there before this call.
                ssoTokenList = (List<SSOToken>) extraResult.get(SSO_LOGIN_ID_LIST);
            }else{
                ssoTokenList = SSOInterface.getDBHandler(mContext).getSSOTokenList();
            }
            if (ssoTokenList != null) {
                // Counting both kinds decides whether the list is mixed; any realYN other than "Y"
                // (case-insensitive) counts as other.
                int realCnt = 0, otherCnt = 0;
                for (int i = 0; i < ssoTokenList.size(); i++) {
                    if (ssoTokenList.get(i).getRealYN().equalsIgnoreCase("Y")) {
                        realCnt++;
                    } else {
                        otherCnt++;
                    }
                }
                // With only one kind present, every token is listed whatever the flags; e.g. 3
                // real and 0 other yields the 3 real ones.
                if (realCnt == 0 || otherCnt == 0) {
                    if (realCnt > 0) {
                        addAccount(ssoTokenList, "Y");
                    }
                    if (otherCnt > 0) {
                        addAccount(ssoTokenList, "N");
                    }
                } else {
                    // Mixed list: a real-name request with S2 lists real then other accounts, S1
                    // lists only real ones, a non-real-name request lists both, and a real-name
                    // request with any other display type leaves the list empty. E.g. 2 real and 1
                    // other with S1 gives 2 entries.
                    if (isRealName && displayType.equalsIgnoreCase("S2")) {
                        if (realCnt > 0) {
                            addAccount(ssoTokenList, "Y");
                        }
                        if (otherCnt > 0) {
                            addAccount(ssoTokenList, "N");
                        }
                    } else if (isRealName && displayType.equalsIgnoreCase("S1")) {
                        if (realCnt > 0) {
                            addAccount(ssoTokenList, "Y");
                        }
                    } else {
                        if (!isRealName) {
                            if (realCnt > 0) {
                                addAccount(ssoTokenList, "Y");
                            }
                            if (otherCnt > 0) {
                                addAccount(ssoTokenList, "N");
                            }
                        }
                    }
                }
                // Replaces the value under the same key, so onCompleted sees maps of sso_login_id
                // and sso_real_yn rather than SSOToken objects; with a null token list the key is
                // left unchanged.
                extraResult.put(SSO_LOGIN_ID_LIST, resultTokenList);
            }
        }
        // Reached on every path, including when mContext is null.
        onCompleted(extraResult);
    }

    /**
     * Keeps source order within a group, so calling with "Y" and then "N" puts real-name accounts
     * first.
     */
    private void addAccount(final List<SSOToken> ssoTokenList, final String realYN) {
        for(SSOToken token : ssoTokenList){
            if(realYN.equalsIgnoreCase(token.getRealYN())){
                resultTokenList.add(addSSOToken(token));
            }
        }
    }

    /**
     * SSOToken을 입력받아 HashMap 타입의 자료형을 만들기 위해 호출되는 함수입니다.
     * @param  token 로그인 ID와 실명 여부를 담고있는 token 변수
     * @return {@link HashMap} 타입의 result, token이 null이면 null
     */
    private HashMap<String, String> addSSOToken(SSOToken token){
        if(token != null) {
            HashMap<String, String> result = new HashMap<>();
            result.put(SSO_LOGIN_ID, token.getLoginID());
            result.put(SSO_REAL_YN, token.getRealYN());
            SSOLog.logWithTag(SSOLog.getTag(), "sso_login_id:" + token.getLoginID() + ", real_name_yn:" + token.getRealYN());
            return result;
        }else{
            return null;
        }
    }
}
