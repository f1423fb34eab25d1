/*
 * Turns incoming push messages into the app's own notifications. onPushReceived reads the type and
 * the event or organization context from the push bundle. For the three known types
 * ("privateMessage", "announcement", "org-announce") it builds a notification and starts a
 * background refresh of the matching messages or announcements. It sets a tap intent whose back
 * stack leads to the event or organization screen, then posts the result through
 * NotificationManagerCompat. Private messages also get a tag built from sender and context, so a
 * newer message from the same conversation replaces the older one. The channel callbacks and
 * notification lifecycle overrides only log or defer to AirshipReceiver.
 */
package com.telrerix.eventsential.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.ConversationDetailActivity;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.OrgMainActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.TenantSocialProfile;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao;
import com.telrerix.eventsential.model.Constants;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

import de.greenrobot.dao.DaoException;

/**
 * Implement the AirshipReceiver to set custom notifications of push notifications.
 */
public class UrbanAirshipReceiver extends AirshipReceiver {

    //Logging
    public static final String TAG = "UrbanAirshipReceiver";

    @Override
    protected void onChannelUpdated(@NonNull Context context, @NonNull String channelId) {
        super.onChannelUpdated(context, channelId);
        Log.d(TAG, "UA channel updated. Channel ID: " + channelId);
    }

    @Override
    protected void onChannelCreated(@NonNull Context context, @NonNull String channelId) {
        super.onChannelCreated(context, channelId);
        Log.d(TAG, "UA channel created. Channel ID: " + channelId);
    }

    @Override
    protected void onChannelRegistrationFailed(@NonNull Context context) {

        Log.i(TAG, "UA channel registration failed.");
    }


    @Override
    protected void onPushReceived(@NonNull Context context, @NonNull PushMessage message, boolean notificationPosted) {
        super.onPushReceived(context, message, notificationPosted);

        Log.i(TAG, "Push received. Message: " + message + "; posted: " + notificationPosted);

        // The outer catch turns any failure while building or posting into a log line, so a
        // malformed push never escapes the receiver.
        try {
            Bundle notificationInfo = message.getPushBundle();

            // getString returns null for a missing key; TextUtils.isEmpty below treats null and ""
            // alike, so either ends processing.
            String notificationType = notificationInfo.getString("type");

            if (TextUtils.isEmpty(notificationType)) {
                Log.e(TAG, "No notification type specified, unable to process.");
                return;
            }

            //Extract event and organization ID, if they were context of this notification.
            String rawEventId = notificationInfo.getString("eventId");
            String rawTenantId = notificationInfo.getString("organizationId");

            Long eventId = null;
            Long orgId = null;

            // "0" counts as no context, the same as a missing value. A value such as "abc" fails
            // Long.valueOf, is logged, and leaves the ID null rather than aborting.
            if (!TextUtils.isEmpty(rawEventId) && !rawEventId.equals("0")) {
                try {
                    eventId = Long.valueOf(rawEventId);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse event ID: " + rawEventId);
                }
            }

            if (!TextUtils.isEmpty(rawTenantId) && !rawTenantId.equals("0")) {
                try {
                    orgId = Long.valueOf(rawTenantId);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse organization ID: " + rawTenantId);
                }
            }

            // At least one context is required. When both parse, every branch below prefers the
            // event: picture lookup, refresh, intent extras and parent stack.
            if (eventId == null && orgId == null) {
                Log.e(TAG, "No event ID or organization ID was found.");
                return;
            }

            Notification notification = null;
            String notificationTag = null;
            // These stay null and 0 when the type matches no branch, and that is what routes to
            // the "Unrecognized notification type" log at the end.
            int notificationId = 0;
            
            if (notificationType.equalsIgnoreCase("privateMessage")) {
                // The type string doubles as the builder's channel ID, and setChannelId below sets
                // the same value again.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notificationType).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true);

                String senderId = notificationInfo.getString("senderId");

                //Attempt an ad hoc split of the text up to the first colon and whitespace, just as a last resort.
                String alert = message.getAlert();
                String[] splitSenderFromMessage = null;
                if (alert != null) {
                    // With limit 2 only the first ": " splits. "Host: see you: soon" gives
                    // ["Host", "see you: soon"]. An alert without ": " yields one element, so both
                    // fallbacks go to string resources.
                    splitSenderFromMessage = alert.split(":\\s", 2);
                }

                String senderName;

                // Explicit bundle keys win over the parsed alert. A key that is present is used as
                // is, even if its value is null or empty.
                if (notificationInfo.containsKey("senderName")) {
                    senderName = notificationInfo.getString("senderName");
                } else if (splitSenderFromMessage != null && splitSenderFromMessage.length == 2) {
                    senderName = splitSenderFromMessage[0];
                } else {
                    senderName = context.getString(R.string.NotificationMessageSingleTitle);
                }

                String messageText;

                if (notificationInfo.containsKey("messageText")) {
                    messageText = notificationInfo.getString("messageText");
                } else if (splitSenderFromMessage != null && splitSenderFromMessage.length == 2) {
                    messageText = splitSenderFromMessage[1];
                } else {
                    messageText = context.getString(R.string.NotificationMessageGenericContent);
                }

                notificationBuilder.setContentTitle(senderName).setContentText(messageText).setSmallIcon(R.drawable.ic_stat_message).setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_MESSAGE).setChannelId("privateMessage");

                //Tag key is of the format: "E=eventId/S=senderId" or "O=orgId/S=senderId" or "S=senderId"
                String tagKey = null;
                // The context is the one read above, so an ID of "0" counts as absent here too.
                if (!TextUtils.isEmpty(senderId) && eventId != null) {
                    // The raw strings are used, not the parsed Longs, so eventId "42" and senderId
                    // "7" give "E=42/S=7". An empty senderId leaves the tag null, and all such
                    // messages share one untagged slot.
                    tagKey = "E=[eventId]/S=[senderId]".replace("[eventId]", rawEventId).replace("[senderId]", senderId);
                } else if (!TextUtils.isEmpty(senderId) && orgId != null) {
                    tagKey = "O=[orgId]/S=[senderId]".replace("[orgId]", rawTenantId).replace("[senderId]", senderId);
                } else if (!TextUtils.isEmpty(senderId)) {
                    tagKey = "S=[senderId]".replace("[senderId]", senderId);
                }

                //Tag the notification with the sender and specified context so that if additional messages come in, it will replace this message rather than create a second one.
                notificationTag = tagKey;

                //Try and get the user picture URL of the sender so that it can be loaded.
                String pictureUrl = null;
                if (eventId != null) {
                    SocialProfile socialProfile = null;
                    try {
                        // unique() throws DaoException when more than one row matches. That is
                        // caught here, so the notification is still posted without a picture.
                        socialProfile = ApplicationManager.getInstance().getDaoSession().getSocialProfileDao().queryBuilder().where(SocialProfileDao.Properties.EventId.eq(eventId), SocialProfileDao.Properties.UserId.eq(senderId), SocialProfileDao.Properties.Type.eq("Profile")).unique();
                        if (socialProfile != null) {
                            pictureUrl = socialProfile.getPictureUrl();
                        }
                    } catch (DaoException e) {
                        Log.e(TAG, "Message sender's social profile was not unique: " + e.getMessage());
                    }
                } else {
                    // This organization lookup has no local DaoException catch. A non-unique match
                    // falls to the outer catch, and no notification is posted for that push.
                    TenantSocialProfile socialProfile = ApplicationManager.getInstance().getDaoSession().getTenantSocialProfileDao().queryBuilder().where(TenantSocialProfileDao.Properties.TenantId.eq(orgId), TenantSocialProfileDao.Properties.UserId.eq(senderId)).unique();
                    if (socialProfile != null) {
                        pictureUrl = socialProfile.getPictureUrl();
                    }
                }

                if (!TextUtils.isEmpty(pictureUrl)) {
                    //Request the picture at the notification's large icon size.
                    try {
                        Resources resources = context.getResources();
                        // getDimension returns pixels as a float; the cast truncates, so 64.5
                        // becomes 64.
                        int largeIconHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
                        int largeIconWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);

                        String scaledPictureUrl;
                        // The size query is appended with "&" when the URL already has a query,
                        // otherwise with "?". With 64-pixel icons, "p.png?v=2" becomes
                        // "p.png?v=2&width=64&height=64" and "p.png" becomes
                        // "p.png?width=64&height=64".
                        if (pictureUrl.contains("?")) {
                            scaledPictureUrl = pictureUrl + "&width=" + largeIconWidth + "&height=" + largeIconHeight;
                        } else {
                            scaledPictureUrl = pictureUrl + "?width=" + largeIconWidth + "&height=" + largeIconHeight;
                        }

                        // Picasso's get() loads synchronously on this thread. The oval transform
                        // is applied first, then the bitmap is forced to exactly the icon size
                        // without filtering. Any load failure is logged and the notification goes
                        // out without a large icon.
                        Bitmap largeIcon = Bitmap.createScaledBitmap(PicassoHttp.getInstance(context).load(scaledPictureUrl).transform(new RoundedTransformationBuilder().oval(true).build()).get(), largeIconWidth, largeIconHeight, false);
                        notificationBuilder.setLargeIcon(largeIcon);

                    } catch (Exception e) {
                        Log.e(TAG, "Failed to load notification picture: " + e.getMessage());
                    }
                }

                //Go ahead and try and refresh the conversation archive in the event that the notifications was received early and it wasn't yet in the app.
                //This will also help ensure the messages are all saved even if the app is killed before the user ever enters it.
                if (eventId != null) {
                    // This refresh also stores messages while the app is not open, so the
                    // conversation exists when the notification is tapped.
                    ApplicationManager.getInstance().fetchEventMessages(context, eventId);
                } else {
                    ApplicationManager.getInstance().fetchOrgMessages(context, orgId);
                }

                Intent contentIntent = new Intent(context, ConversationDetailActivity.class);
                if (eventId != null) {
                    contentIntent.putExtra("EventID", eventId);
                    contentIntent.putExtra("ContextEventID", eventId);
                } else {
                    contentIntent.putExtra("TenantID", orgId);
                    contentIntent.putExtra("ContextTenantID", orgId);
                }
                // Both the plain and the "Context" extra carry the same ID for whichever context
                // was chosen.
                contentIntent.putExtra("UserID", senderId);
                contentIntent.putExtra("FromNotification", true);

                // addParentStack adds the parent chain declared for that activity, so Back from
                // the opened conversation returns to the event or organization main screen.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                if (eventId != null) {
                    stackBuilder.addParentStack(EventMainActivity.class);
                } else {
                    stackBuilder.addParentStack(OrgMainActivity.class);
                }

                stackBuilder.addNextIntent(contentIntent);

                //Use the tag as the pending intent's request code so each conversation gets its own pending intent.
                if (!TextUtils.isEmpty(notificationTag)) {
                    // The tag's hashCode serves as the request code, so different conversations
                    // get separate pending intents. FLAG_CANCEL_CURRENT then replaces any earlier
                    // intent for the same conversation. hashCode may be negative, which a request
                    // code allows.
                    notificationId = notificationTag.hashCode();
                } else {
                    notificationId = 0;
                }

                notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_CANCEL_CURRENT));

                notification = notificationBuilder.build();
                // The request code is overwritten with the shared messages ID. Conversations are
                // told apart only by the tag passed to notify, so (tag, ID) is the key that
                // replaces a notification.
                notificationId = Constants.NOTIFICATION_ID_MESSAGES;
            } else if (notificationType.equalsIgnoreCase("announcement")) {
                //Announcements must have an event context
                if (eventId == null) {
                    Log.e(TAG, "Event ID wasn't found, could not process event announcement push notification");

                    return;
                }

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notificationType).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true);

                //Go ahead and try and refresh the announcements in the event that the notification was received early and they weren't yet in the app.
                try {
                    // A failed fetch is only logged. The notification is still built and posted.
                    ApplicationManager.getInstance().fetchEventAnnouncements(eventId);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to retrieve new event announcements: " + e.getMessage());
                }

                // The alert text is shown unchanged, because announcements have no sender/message
                // split.
                notificationBuilder.setContentTitle(context.getString(R.string.EventNotificationSingleTitle)).setContentText(message.getAlert()).setSmallIcon(R.drawable.ic_stat_notification).setPriority(NotificationCompat.PRIORITY_DEFAULT).setCategory(NotificationCompat.CATEGORY_EMAIL).setChannelId("announcement");

                Intent contentIntent = new Intent(context, EventMainActivity.class);
                contentIntent.putExtra("EventID", eventId);
                contentIntent.putExtra("ContextEventID", eventId);
                contentIntent.putExtra("SelectedItemHref", "screen://announcements");

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                stackBuilder.addParentStack(EventMainActivity.class);

                stackBuilder.addNextIntent(contentIntent);

                // A fixed request code of 0 with FLAG_UPDATE_CURRENT keeps a single pending
                // intent. Its extras are updated to the newest announcement's event, which earlier
                // announcement notifications will then open too.
                notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

                notification = notificationBuilder.build();
                // No tag is used for announcements, so each new one replaces the previous
                // notification with this ID.
                notificationId = Constants.NOTIFICATION_ID_EVENT_ALERTS;
            } else if (notificationType.equalsIgnoreCase("org-announce")) {
                //Organization announcements must have an organization context
                if (orgId == null) {
                    Log.e(TAG, "Organization ID wasn't found, could not process organization announcement push notification");

                    return;
                }

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notificationType).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true);

                //Go ahead and try and refresh the announcements in the event that the notification was received early and they weren't yet in the app.
                try {
                    // Here the refresh goes through ESAccountManager with the context, unlike the
                    // event path; a failure is only logged.
                    ESAccountManager.getInstance().fetchOrganizationAnnouncements(context, orgId);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to fetch organization announcements: " + e.getMessage());
                }

                notificationBuilder.setContentTitle(context.getString(R.string.OrgNotificationSingleTitle)).setContentText(message.getAlert()).setSmallIcon(R.drawable.ic_stat_notification).setPriority(NotificationCompat.PRIORITY_DEFAULT).setCategory(NotificationCompat.CATEGORY_EMAIL).setChannelId("org-announce");

                Intent contentIntent = new Intent(context, OrgMainActivity.class);
                contentIntent.putExtra("TenantID", orgId);
                contentIntent.putExtra("ContextTenantID", orgId);
                contentIntent.putExtra("SelectedItemHref", "screen://announcements");

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                stackBuilder.addParentStack(EventMainActivity.class);

                stackBuilder.addNextIntent(contentIntent);

                notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

                notification = notificationBuilder.build();
                // Organization announcements have their own ID, so they never replace event
                // announcements or messages.
                notificationId = Constants.NOTIFICATION_ID_ORG_ALERTS;
            }

            // Both checks must pass. An unmatched type leaves the ID at 0 and the notification
            // null, which lands on the error log.
            if (notificationId > 0 && notification != null) {
                NotificationManagerCompat.from(context).notify(notificationTag, notificationId, notification);
            } else {
                Log.e(TAG, "Unrecognized notification type: " + notificationType);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to generate notification: " + e.getMessage());
        }
    }

    @Override
    protected void onNotificationPosted(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        super.onNotificationPosted(context, notificationInfo);
    }

    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        return super.onNotificationOpened(context, notificationInfo);
    }

    @Override
    protected void onNotificationDismissed(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        super.onNotificationDismissed(context, notificationInfo);
    }
}
