// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics): hands out trackers that log their hits
// and keeps the app's opt-out; nothing is sent to Google.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    boolean appOptOut;

    /**
     * The context is ignored here; the library builds its instance from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }
}
