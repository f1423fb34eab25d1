package com.telrerix.eventsential.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrbanAirshipReceiverTest {

    @Test
    public void eventAnnouncementPushPostsItsNotification() {
        Application app = RuntimeEnvironment.getApplication();
        // Offline, so the announcement refresh the receiver starts makes no request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Intent push = new Intent("com.urbanairship.push.RECEIVED");
        push.putExtra("type", "announcement");
        push.putExtra("eventId", "42");
        push.putExtra("com.urbanairship.push.ALERT", "Keynote moves to Hall B");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999999);
        assertNotNull(notification);
        assertEquals("Keynote moves to Hall B", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
