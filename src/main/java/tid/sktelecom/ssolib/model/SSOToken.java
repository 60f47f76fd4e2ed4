/*
 * Holds one account's token record as plain strings so it can be serialized and sorted. Values
 * arrive either one at a time through the setters or all at once through the varargs constructor,
 * and the getters return them unchanged. Sorting a list of these records uses compareTo, which
 * orders them by the createDate text alone.
 */
package tid.sktelecom.ssolib.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Token관리 DB에서 사용할 저장 단위이다.<p>
 * Token에 loginID, sessionID, realYN, ssoMdnID, emailVerifiedYN, mdnVerifiedYN, createDate정보를 포함한다.
 */
public class SSOToken implements Serializable, Comparable<SSOToken> {

    /**
     * The setters for most fields below turn null or empty input into "", but ssoMdnId,
     * emailVerifiedYn, mdnVerifiedYn and mType are stored exactly as given, so their getters can
     * return null.
     */
    private String mLoginID;
    private String mSessionID;
    private String mSSOToken;
    private String mRealYN;
    private String mLocalAutoLoginYn;
    private String mVisibleType;
    private String mTokenRefreshYn;
    private String ssoMdnId;
    private String emailVerifiedYn;
    private String mdnVerifiedYn;
    private String mType;
    private String mCreateDate;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public void setCreateDate(String createDate) {
        this.mCreateDate = TextUtils.isEmpty(createDate) ? "" : createDate;
    }

    public String getEmailVerifiedYn() {
        return emailVerifiedYn;
    }

    public void setEmailVerifiedYn(String emailVerifiedYn) {
        this.emailVerifiedYn = emailVerifiedYn;
    }

    public String getLocalAutoLoginYn() {
        return mLocalAutoLoginYn;
    }

    public void setLocalAutoLoginYn(String localAutoLoginYn) {
        this.mLocalAutoLoginYn = TextUtils.isEmpty(localAutoLoginYn) ? "" : localAutoLoginYn;
    }

    public String getLoginID() {
        return mLoginID;
    }

    public void setLoginID(String loginID) {
        this.mLoginID = TextUtils.isEmpty(loginID) ? "" : loginID;
    }

    public String getMdnVerifiedYn() {
        return mdnVerifiedYn;
    }

    public void setMdnVerifiedYn(String mdnVerifiedYn) {
        this.mdnVerifiedYn = mdnVerifiedYn;
    }

    public String getRealYN() {
        return mRealYN;
    }

    public void setRealYN(String realYN) {
        this.mRealYN = TextUtils.isEmpty(realYN) ? "" : realYN;
    }

    public String getSSOToken() {
        return mSSOToken;
    }

    public void setSSOToken(String token) {
        this.mSSOToken = TextUtils.isEmpty(token) ? "" : token;
    }

    public String getSessionID() {
        return mSessionID;
    }

    public void setSessionID(String sessionID) {
        this.mSessionID = TextUtils.isEmpty(sessionID) ? "" : sessionID;
    }

    public String getSsoMdnId() {
        return ssoMdnId;
    }

    public void setSsoMdnId(String ssoMdnId) {
        this.ssoMdnId = ssoMdnId;
    }

    public String getVisibleType() {
        return mVisibleType;
    }

    public void setVisibleType(String visibleType) {
        this.mVisibleType = TextUtils.isEmpty(visibleType) ? "" : visibleType;
    }

    public String getTokenRefreshYn() {
        return mTokenRefreshYn;
    }

    public void setTokenRefreshYn(String tokenRefreshYn) {
        this.mTokenRefreshYn = TextUtils.isEmpty(tokenRefreshYn) ? "" : tokenRefreshYn;
    }

    public SSOToken(){}

    /**
     * Needs at least nine items in the order assigned below; fewer makes the array access throw
     * ArrayIndexOutOfBoundsException. Unlike the setters it keeps null values as they are, and it
     * never sets the visible type, token refresh flag or type, which stay null.
     */
    public SSOToken(String... items){
        mLoginID = items[0];
        mSessionID = items[1];
        mSSOToken = items[2];
        mRealYN = items[3];
        mLocalAutoLoginYn = items[4];
        ssoMdnId = items[5];
        emailVerifiedYn = items[6];
        mdnVerifiedYn = items[7];
        mCreateDate = items[8];
    }

    @Override
    public int compareTo(SSOToken another) {
        String anotherCreateDate = another.mCreateDate;

        // The same reference, including both null, gives 0, and a null own date sorts first.
        // Otherwise the operands are swapped, so the order is descending string order: a record
        // with date "2" comes before one with "1".
        return (mCreateDate == anotherCreateDate) ? 0
                : (mCreateDate == null) ? -1
                : (anotherCreateDate == null) ? 1
                : anotherCreateDate.compareTo(mCreateDate);
    }
}
