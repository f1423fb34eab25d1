// Stand-in for Urban Airship's NotificationFactory: the app's factory decides the id and the notification for a
// push (null: none is posted); AirshipReceiver posts what it makes.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;

public abstract class NotificationFactory {

    /**
     * Context ignored; Urban Airship's keeps it for getContext().
     */
    public NotificationFactory(Context context) {
    }

    public abstract int getNextId(PushMessage message);

    public abstract Notification createNotification(PushMessage message, int notificationId);
}
