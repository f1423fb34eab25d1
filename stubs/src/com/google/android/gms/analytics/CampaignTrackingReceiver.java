// Stand-in for Google Analytics' CampaignTrackingReceiver: onReceive logs the install referrer; nothing is sent to
// Google.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static final String TAG = "GoogleAnalytics";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Campaign referrer: " + intent.getStringExtra("referrer"));
    }
}
