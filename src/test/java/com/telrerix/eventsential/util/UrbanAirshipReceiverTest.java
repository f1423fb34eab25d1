package com.telrerix.eventsential.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.OrgMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrbanAirshipReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Offline, so the announcement or message refresh the receiver starts makes no request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // A null active network makes getActiveNetworkInfo report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void eventAnnouncementPushOpensTheEventAtItsAnnouncements() {
        Intent push = new Intent("com.urbanairship.push.RECEIVED");
        push.putExtra("type", "announcement");
        push.putExtra("eventId", "42");
        push.putExtra("com.urbanairship.push.ALERT", "Keynote moves to Hall B");
        app.sendBroadcast(push);
        // The broadcast and any work the receiver posts to the main thread run only when the main
        // looper is idled, so the asserts must come after this.
        shadowOf(Looper.getMainLooper()).idle();

        // Event announcements are looked up under id 999999 with no tag.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999999);
        assertEquals("Keynote moves to Hall B", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intents are those the PendingIntent was built from; the last is the screen
        // opened, and any earlier ones make up the back stack beneath it.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent opened = stack[stack.length - 1];
        assertEquals(EventMainActivity.class.getName(), opened.getComponent().getClassName());
        // The string extra "42" arrives in the opened intent as the long extra EventID 42.
        assertEquals(42L, opened.getLongExtra("EventID", 0));
        assertEquals("screen://announcements", opened.getStringExtra("SelectedItemHref"));
    }

    @Test
    public void organizationAnnouncementPushOpensTheOrganizationAtItsAnnouncements() {
        Intent push = new Intent("com.urbanairship.push.RECEIVED");
        push.putExtra("type", "org-announce");
        push.putExtra("organizationId", "7");
        push.putExtra("com.urbanairship.push.ALERT", "The chapter meeting moves online");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        // Organization announcements are looked up under id 999996, apart from event
        // announcements.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999996);
        assertEquals("The chapter meeting moves online", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent opened = stack[stack.length - 1];
        assertEquals(OrgMainActivity.class.getName(), opened.getComponent().getClassName());
        // The string "organizationId" extra "7" becomes the long extra TenantID 7.
        assertEquals(7L, opened.getLongExtra("TenantID", 0));
        assertEquals("screen://announcements", opened.getStringExtra("SelectedItemHref"));
    }

    @Test
    public void messagePushesFromOneSenderInTwoOrganizationsShowTwoNotifications() {
        // An organization's message comes with an event ID of "0", which the receiver reads as no event.
        for (String orgId : new String[] {"7", "8"}) {
            Intent push = new Intent("com.urbanairship.push.RECEIVED");
            push.putExtra("type", "privateMessage");
            push.putExtra("eventId", "0");
            push.putExtra("organizationId", orgId);
            push.putExtra("senderId", "u-bob");
            push.putExtra("com.urbanairship.push.ALERT", "Bob Baker: See you there");
            app.sendBroadcast(push);
            shadowOf(Looper.getMainLooper()).idle();
        }

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (long orgId : new long[] {7, 8}) {
            // Both messages share id 999997, so only the per-organization tag keeps the second
            // notify from replacing the first: tags "O=7/S=u-bob" and "O=8/S=u-bob" each hold one
            // notification.
            Notification notification = shadowOf(notifications).getNotification("O=" + orgId + "/S=u-bob", 999997);
            Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
            // Each notification opens its own organization: the tag for 7 leads to TenantID 7 and
            // the tag for 8 leads to TenantID 8.
            assertEquals(orgId, stack[stack.length - 1].getLongExtra("TenantID", 0));
        }
    }
}
