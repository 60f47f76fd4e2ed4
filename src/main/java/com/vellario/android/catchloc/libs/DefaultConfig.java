/*
 * Default tuning values for tracking, distances, accuracy, time limits, family sizes and shop item
 * codes, held as package-private mutable fields. A single instance sits in Constants.config, so a
 * change made through it is visible to every reader of that field. Each instance builds its own
 * TrackingState and an empty beacon region list.
 */
package com.vellario.android.catchloc.libs;

import java.util.ArrayList;

class DefaultConfig {

    /**
     * Starts false and is not changed anywhere in this class.
     */
    boolean active = false;
    String locationEngine1st = "CLIENT";
    String locationEngine2nd = "MANAGER";

    /**
     * Read as milliseconds, like pollIntervalMs below, 25000 is 25 seconds and 10000 is 10
     * seconds.
     */
    long locationUpdateTime = 25000L;
    long bleScanTime = 25000;
    long gpsFindTime = 10000;
    float locationMinDistance = 50f;
    float locationMinDistanceRealtime = 20f;
    float locationMinDistanceDevice = 5f;
    float locationMinDistanceCelltower = 0f;
    float locationRetryDistance = 500f;
    float locationMaxSpeed = 30f;
    float locationMinAccuracy = 50f;
    boolean locationMinAccuracyCut = false;

    /**
     * Read as milliseconds these come to 10 min, 1 min, 15 min, 2 h, 30 min, 30 min and 5 days.
     */
    long locationMinTime = 600000L;
    long locationMinRealtime = 60000L;
    long statusMinTime = 900000L;
    long locationUpdateAlertMinTime = 7200000L;
    long locationUpdateErrorMinTime = 1800000L;
    long locationFamilyRequestMinTime = 1800000L;
    long itemRebuyAlertTime = 432000000L;

    int defaultFamilySize = 1;
    int defaultFamilyMemberSize = 3;
    int maxFamilySize = 10;
    int maxFamilyMemberSize = 10;
    int locationDaysDefault = 1;
    int locationDaysMin = 3;
    int locationDaysMax = 10;

    /**
     * Item codes run 1 to 6 and then 13 to 20, each distinct, so code comparing them should test
     * for equality rather than ranges.
     */
    int shopFamilyAddItem = 1;
    int shopFamilyMemberAddItem = 2;
    int shopNotifyLocationItem = 3;
    int shopProtectDeviceLostItem = 4;
    int shopExpandLocationHistoryItem = 5;
    int shopRealtimeLocationItem = 6;

    int shopPackageItem = 13;
    int shopBleDevice = 14;
    int shopRemoveAd = 15;
    int shopRemoveAd30 = 16;
    int shopLocationSave = 17;
    int shopLocationSave30 = 18;
    int shopLocationFakeDetect = 19;
    int shopLocationFakeDetect30 = 20;
    int minimalVersion = 101;

    String statsAgency = "KOSTAT";

    /**
     * 600000, read as milliseconds, is 10 minutes.
     */
    long memberInfoRefreshMinTime = 600000;
    boolean isAppInfo = false;
    String mainEventPopup = "";

    // Mock location app packages
    String[] fakeLocationAppInfo = {
        "kr.woot0pia.gps",
        "com.tistory.maxxgreen.app.virtuallocation",
        "com.lexa.fakegps",
        "com.incorporateapps.fakegps.fre",
        "com.gpslocation.prankapp",
        "com.ocd.dev.gpsforger",
        "in.andro.locationforgerfornoroot",
        "com.fakegps.mock",
        "com.my.fake.location"
    };

    int defaultSelectedCharge = 100;

    /**
     * Both objects belong to this instance; beaconRegions starts empty and is filled by other
     * code.
     */
    TrackingState trackingState = new TrackingState();
    java.util.ArrayList<com.vellario.android.catchloc.libs.BeaconRegion> beaconRegions = new java.util.ArrayList<>();

    boolean daumMapEnable = true;
    int adRateCauly = 50;
    int settingBluetoothDefault = 0;
    boolean showPoiInfo = false;
    long pollIntervalMs = 60000L;
    long retryIntervalMs = 60000L;
    String[] backgroundRecoverModes = {"LG-F600K"};
}
