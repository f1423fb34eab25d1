/*
 * An Urban Airship notification factory whose createNotification always returns null, so no
 * Notification object is built for a push handed to it. An id is still drawn for each message from
 * the library's NotificationIdGenerator.
 */
package com.telrerix.eventsential.util;

import android.app.Notification;
import android.content.Context;
import android.support.annotation.NonNull;

import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;
import com.urbanairship.util.NotificationIdGenerator;

/**
 *
 * Notification factory that never builds a notification, so incoming pushes
 * are not shown to the user.
 *
 */

public class NullNotificationFactory extends NotificationFactory
{
    private static final String TAG = "UANotifFact";
    private Context context;

    public NullNotificationFactory(Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public int getNextId(@NonNull PushMessage message)
    {
        // The id comes from the shared generator, not from the message, so each call advances that
        // sequence even though nothing is shown.
        return NotificationIdGenerator.nextID();
    }

    @Override
    public Notification createNotification(@NonNull PushMessage message,
                                               final int notificationId)
    {
        return null;
    }
}
