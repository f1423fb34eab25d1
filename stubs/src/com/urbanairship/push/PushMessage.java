// Stand-in for Urban Airship's PushMessage: wraps the push bundle; the alert text is its
// "com.urbanairship.push.ALERT" entry.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    @Override
    public String toString() {
        return pushBundle.toString();
    }
}
