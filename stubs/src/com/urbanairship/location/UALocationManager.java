// Stand-in for Urban Airship's UALocationManager: keeps the location flags the app sets; no location is tracked.
package com.urbanairship.location;

public class UALocationManager {

    private boolean locationUpdatesEnabled;
    private boolean backgroundLocationAllowed;

    public void setLocationUpdatesEnabled(boolean enabled) {
        // No getters here, unlike Urban Airship's.
        locationUpdatesEnabled = enabled;
    }

    public void setBackgroundLocationAllowed(boolean allowed) {
        backgroundLocationAllowed = allowed;
    }
}
