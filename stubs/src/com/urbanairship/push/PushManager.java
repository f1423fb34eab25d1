// Stand-in for Urban Airship's PushManager: keeps the enabled flags, tags and notification factory the app sets;
// AirshipReceiver asks it for the factory when a push arrives.
package com.urbanairship.push;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.HashSet;
import java.util.Set;

public class PushManager {

    private boolean pushEnabled;
    private boolean userNotificationsEnabled;
    private NotificationFactory notificationFactory;
    private Set<String> tags = new HashSet<>();

    public void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public void setNotificationFactory(NotificationFactory factory) {
        notificationFactory = factory;
    }

    public NotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    public void setTags(Set<String> tags) {
        // Copied as given; Urban Airship's setTags also normalizes them and updates the channel.
        this.tags = new HashSet<>(tags);
    }

    public Set<String> getTags() {
        return tags;
    }
}
