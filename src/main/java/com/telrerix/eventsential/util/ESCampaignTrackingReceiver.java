package com.telrerix.eventsential.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.telrerix.eventsential.ApplicationManager;

/**
 *
 * Receives the install referrer, stores it in the settings, announces the
 * update with a broadcast and then passes the intent on to the Google
 * Analytics CampaignTrackingReceiver.
 *
 */

public class ESCampaignTrackingReceiver extends BroadcastReceiver
{
    private static final String TAG = "ESCampTrackRcvr";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive()");

        // Failures here are logged and swallowed so the Google Analytics receiver below still
        // runs.
        try
        {
            Bundle installData = intent.getExtras();
            if(installData != null)
            {
                // A missing referrer extra gives null, which is passed on to the settings as is.
                String installReferrer = installData.getString("referrer");
                Log.v(TAG, "Saving referrer: " + installReferrer);
                SettingsManager.setInstallReferrer(context, installReferrer);

                // Broadcasting on a special channel bearing witness to install referrer modifications
                Intent hookMessage = new Intent("RD_Palermo_InstallReferrerUpdated");
                // Sent through the application, so only receivers listening for this action see
                // it.
                ApplicationManager.getInstance().sendBroadcast(hookMessage);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Failed to retrieve campaign measurement referrer: " + e.getMessage());
        }

        // Let Google Analytics handle the campaign data as well
        CampaignTrackingReceiver gaCampaignTrackingReceiver = new CampaignTrackingReceiver();
        gaCampaignTrackingReceiver.onReceive(context, intent);
    }
}
