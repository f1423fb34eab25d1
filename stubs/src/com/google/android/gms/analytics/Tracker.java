// Stand-in for Google Analytics' Tracker: send and setScreenName write the hit to android.util.Log (none while the
// app is opted out); nothing is sent to Google.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
        Log.i(TAG, trackingId + " screen: " + screenName);
    }

    public void send(Map<String, String> params) {
        if (!analytics.appOptOut) {
            Log.i(TAG, trackingId + " hit on screen " + screenName + ": " + params);
        }
    }
}
