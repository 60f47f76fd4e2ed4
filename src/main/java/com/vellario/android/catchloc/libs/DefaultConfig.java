package com.vellario.android.catchloc.libs;

import java.util.ArrayList;

class DefaultConfig {

    boolean active = false;
    String clientRole = "CLIENT";
    String managerRole = "MANAGER";

    long connectTimeoutMs = 25000L;
    long requestTimeoutMs = 25000;
    long fastIntervalMs = 10000;
    float minDistanceM = 50f;
    float minAccuracyM = 20f;
    float smallDistanceM = 5f;
    float bearingDelta = 0f;
    float maxDistanceM = 500f;
    float gpsAccuracyM = 30f;
    float jumpDistanceM = 50f;
    boolean mockDetected = false;

    long longIntervalMs = 600000L;
    long oneMinuteMs = 60000L;
    long fifteenMinuteMs = 900000L;
    long twoHourMs = 7200000L;
    long thirtyMinuteMs = 1800000L;
    long staleLocationMs = 1800000L;
    long fiveDayMs = 432000000L;

    int defaultMode = 1;
    int retryCount = 3;
    int batchSize = 10;
    int queueLimit = 10;
    int priorityLevel = 1;
    int maxAttempts = 3;
    int maxHistory = 10;

    int codeOk = 1;
    int codeRetry = 2;
    int codeDenied = 3;
    int codeTimeout = 4;
    int codeCancel = 5;
    int codeError = 6;

    int statusCode13 = 13;
    int statusCode14 = 14;
    int statusCode15 = 15;
    int statusCode16 = 16;
    int statusCode17 = 17;
    int statusCode18 = 18;
    int statusCode19 = 19;
    int statusCode20 = 20;
    int statusCode101 = 101;

    String statsAgency = "KOSTAT";

    long syncIntervalMs = 600000;
    boolean paused = false;
    String pendingPayload = "";

    // Mock location app packages
    String[] mockAppPackages = {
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

    int maxLocations = 100;

    TrackingState trackingState = new TrackingState();
    java.util.ArrayList<com.vellario.android.catchloc.libs.BeaconRegion> listeners = new java.util.ArrayList<>();

    boolean autoStart = true;
    int cacheSize = 50;
    int failureCount = 0;
    boolean debugMode = false;
    long pollIntervalMs = 60000L;
    long retryIntervalMs = 60000L;
    String[] blockedModels = {"LG-F600K"};
}
