// Stand-in for Urban Airship's UAirship: takeOff builds the instance from the config and, as the SDK's take-off is
// asynchronous, calls the ready callback once takeOff has returned (posted to the main looper); shared() returns
// the instance. Its managers keep what the app sets; no push service is reached.
package com.urbanairship;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.location.UALocationManager;
import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;

public class UAirship {

    private static UAirship sharedAirship;

    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();
    private final UALocationManager locationManager = new UALocationManager();
    private final NamedUser namedUser = new NamedUser();

    private UAirship(AirshipConfigOptions options) {
        this.options = options;
    }

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    public static void takeOff(Application application, AirshipConfigOptions options, final OnReadyCallback readyCallback) {
        final UAirship airship = new UAirship(options);
        // A second takeOff replaces the instance here; Urban Airship logs an error and ignores it.
        sharedAirship = airship;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                readyCallback.onAirshipReady(airship);
            }
        });
    }

    /** The instance takeOff built, or null before takeOff. */
    public static UAirship shared() {
        // Urban Airship's shared() blocks until take-off ends and throws before takeOff.
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public UALocationManager getLocationManager() {
        return locationManager;
    }

    public NamedUser getNamedUser() {
        return namedUser;
    }
}
