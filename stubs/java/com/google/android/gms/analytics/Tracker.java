/*
 * Stand-in for the analytics service's Tracker (com.google.android.gms.analytics), which comes
 * only as an Android library archive. It sends nothing anywhere: each hit is written to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String mTrackingId;
    private String mScreenName = "";

    public Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /** Writes the hit, with the current screen, to the log. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(params);
        hit.put("screen", mScreenName);
        hit.put("tid", mTrackingId);
        Log.i("Tracker", hit.toString());
    }
}
