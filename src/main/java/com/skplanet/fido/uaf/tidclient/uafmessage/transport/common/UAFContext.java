/*
 * Mutable, serializable holder for the data of one UAF operation: user name, app id, policy id,
 * device info, transaction data and id, authenticator AAIDs, package name, transactions and match
 * criteria. The constructors chain, each adding one field to the one before it, and every other
 * field is set through setters. No method checks or derives values, so any field that is not
 * supplied stays null.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UAFContext implements Serializable {
    private String username;
    private String appID;
    private ArrayList<String> aaid;
    private DeviceInfo deviceInfo;
    private String transactionData;
    private String transactionID;
    /**
     * Boxed, so a missing policy stays null instead of defaulting to 0.
     */
    private Integer policyID;
    private String packageName;
    private List<Transactions> transactions;
    private List<FidoKeyData> matchCriteria;

    /**
     * Leaves every field null, to be filled through the setters.
     */
    public UAFContext() {
    }

    public UAFContext(String appID, String username, Integer policyID, DeviceInfo deviceInfo, String transactionData) {
        this.appID = appID;
        this.username = username;
        this.policyID = policyID;
        this.deviceInfo = deviceInfo;
        this.transactionData = transactionData;
    }

    /**
     * Delegates to the five-argument constructor, so aaid, packageName, transactions and
     * matchCriteria stay null.
     */
    public UAFContext(String appID, String username, Integer policyID, DeviceInfo deviceInfo, String transactionData, String transactionID) {
        this(appID, username, policyID, deviceInfo, transactionData);
        this.transactionID = transactionID;
    }

    /**
     * Chains through both shorter constructors, so all seven arguments are set and only
     * packageName, transactions and matchCriteria stay null.
     */
    public UAFContext(String appID, String username, Integer policyID, DeviceInfo deviceInfo, String transactionData, String transactionID, ArrayList<String> aaid) {
        this(appID, username, policyID, deviceInfo, transactionData, transactionID);
        this.aaid = aaid;
    }

    /**
     * Returns the stored list itself, so any change the caller makes to it shows up in this
     * context.
     */
    public ArrayList<String> getAaid() {
        return aaid;
    }

    public String getAppID() {
        return appID;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public List<FidoKeyData> getMatchCriteria() {
        return matchCriteria;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getPolicyID() {
        return policyID;
    }

    public String getTransactionData() {
        return transactionData;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public List<Transactions> getTransactions() {
        return transactions;
    }

    public String getUsername() {
        return username;
    }

    public void setAaid(ArrayList<String> aaid) {
        this.aaid = aaid;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setMatchCriteria(List<FidoKeyData> matchCriteria) {
        this.matchCriteria = matchCriteria;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPolicyID(Integer policyID) {
        this.policyID = policyID;
    }

    public void setTransactionData(String transactionData) {
        this.transactionData = transactionData;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setTransactions(List<Transactions> transactions) {
        this.transactions = transactions;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Leaves out appID and matchCriteria. deviceInfo is printed through DeviceInfo.toString, which
     * also leaves out its appID.
     */
    @Override
    public String toString() {
        return "UAFContext{" +
                "username='" + username + '\'' +
                ", policyID=" + policyID +
                ", transactionData='" + transactionData + '\'' +
                ", deviceInfo='" + deviceInfo + '\'' +
                ", transactionID='" + transactionID + '\'' +
                ", transactions='" + transactions + '\'' +
                ", aaid='" + aaid + '\'' +
                ", packageName='" + packageName + '\'' +
                '}';
    }
}
