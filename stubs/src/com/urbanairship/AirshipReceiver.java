// Stand-in for Urban Airship's AirshipReceiver: turns the push broadcasts into the protected callbacks a subclass
// overrides. com.urbanairship.push.RECEIVED (extras: the push bundle) asks the app's NotificationFactory for a
// notification, posts it with NotificationManager, then calls onPushReceived and, when posted,
// onNotificationPosted. OPENED and DISMISSED (extras: the push bundle plus the int
// com.urbanairship.push.NOTIFICATION_ID) call onNotificationOpened and onNotificationDismissed. CHANNEL_UPDATED
// (extras: String com.urbanairship.push.EXTRA_CHANNEL_ID, boolean
// com.urbanairship.push.EXTRA_CHANNEL_CREATE_REQUEST) calls onChannelCreated or onChannelUpdated.
package com.urbanairship;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

public class AirshipReceiver extends BroadcastReceiver {

    static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";
    static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    static final String EXTRA_CHANNEL_CREATE_REQUEST = "com.urbanairship.push.EXTRA_CHANNEL_CREATE_REQUEST";

    /**
     * Urban Airship's NotificationInfo has getMessage and getNotificationId; these fields have no
     * getters here.
     */
    public static class NotificationInfo {
        private final PushMessage message;
        private final int notificationId;

        NotificationInfo(PushMessage message, int notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();

        if (ACTION_PUSH_RECEIVED.equals(action)) {
            PushMessage message = new PushMessage(extras);
            UAirship airship = UAirship.shared();
            NotificationFactory factory = airship != null ? airship.getPushManager().getNotificationFactory() : null;
            Notification notification = null;
            int notificationId = 0;
            if (factory != null) {
                // Here the receiver asks the factory and posts the notification itself; in Urban
                // Airship the SDK posts it before this broadcast arrives.
                notificationId = factory.getNextId(message);
                notification = factory.createNotification(message, notificationId);
            }
            if (notification != null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);
            }
            onPushReceived(context, message, notification != null);
            if (notification != null) {
                onNotificationPosted(context, new NotificationInfo(message, notificationId));
            }
        } else if (ACTION_NOTIFICATION_OPENED.equals(action) || ACTION_NOTIFICATION_DISMISSED.equals(action)) {
            int notificationId = extras.getInt(EXTRA_NOTIFICATION_ID);
            Bundle pushBundle = new Bundle(extras);
            pushBundle.remove(EXTRA_NOTIFICATION_ID);
            NotificationInfo info = new NotificationInfo(new PushMessage(pushBundle), notificationId);
            if (ACTION_NOTIFICATION_OPENED.equals(action)) {
                // The returned boolean is ignored here; in Urban Airship false lets the SDK launch
                // the app's launcher activity.
                onNotificationOpened(context, info);
            } else {
                onNotificationDismissed(context, info);
            }
        } else if (ACTION_CHANNEL_UPDATED.equals(action)) {
            String channelId = extras.getString(EXTRA_CHANNEL_ID);
            if (extras.getBoolean(EXTRA_CHANNEL_CREATE_REQUEST)) {
                onChannelCreated(context, channelId);
            } else {
                onChannelUpdated(context, channelId);
            }
        }
    }

    protected void onChannelCreated(Context context, String channelId) {
    }

    protected void onChannelUpdated(Context context, String channelId) {
    }

    /**
     * Nothing here calls this; Urban Airship calls it when channel registration fails.
     */
    protected void onChannelRegistrationFailed(Context context) {
    }

    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
    }

    protected void onNotificationPosted(Context context, NotificationInfo notificationInfo) {
    }

    /** Returns whether the receiver handled the opening itself. */
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
        return false;
    }

    protected void onNotificationDismissed(Context context, NotificationInfo notificationInfo) {
    }
}
