/*
 * Mutable tracking status: enabled starts true, both times start at 0 and both strings start
 * empty.
 */
package com.vellario.android.catchloc.libs;

class TrackingState {
    boolean enabled = true;
    String lastProvider = "";
    long lastTimeMs = 0;
    long startTimeMs = 0;
    String lastError = "";
}
