// Stand-in for the LinkedIn SDK's LISessionManager: LinkedIn sign-in can't be had, so init calls the listener's
// onAuthError unless a signed-in member was named with setSignedInMember (only tests call it); then the session
// gets that member's token and onAuthSuccess is called. init answers at once, so onActivityResult has nothing to do.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

import org.json.JSONObject;

public class LISessionManager {

    private static LISessionManager instance;

    private final LISession session = new LISession();
    private String signedInToken;
    JSONObject signedInProfile;

    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    /**
     * The activity, scope and dialog flag are ignored here; the LinkedIn SDK uses them to open the
     * LinkedIn app for the requested permissions or to offer its store page.
     */
    public void init(Activity activity, Scope scope, AuthListener listener, boolean showGoToAppStoreDialog) {
        if (signedInToken == null) {
            listener.onAuthError(new LIAuthError("LinkedIn sign-in is not available"));
        } else {
            session.setAccessToken(new AccessToken(signedInToken));
            listener.onAuthSuccess();
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public LISession getSession() {
        return session;
    }

    /** Names the member the next init signs in, with the profile APIHelper returns for them (tests only). */
    public void setSignedInMember(String accessToken, JSONObject profile) {
        signedInToken = accessToken;
        signedInProfile = profile;
    }
}
