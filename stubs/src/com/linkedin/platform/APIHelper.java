// Stand-in for the LinkedIn SDK's APIHelper: the only request it answers is the signed-in member's profile, which it
// returns (whatever the URL) as the JSON named with LISessionManager.setSignedInMember; with no signed-in session
// it calls onApiError.
package com.linkedin.platform;

import android.content.Context;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

public class APIHelper {

    private static APIHelper instance;

    public static synchronized APIHelper getInstance(Context context) {
        if (instance == null) {
            instance = new APIHelper();
        }
        return instance;
    }

    public void getRequest(Context context, String url, ApiListener listener) {
        LISessionManager sessionManager = LISessionManager.getInstance(context);
        if (!sessionManager.getSession().isValid()) {
            listener.onApiError(new LIApiError("LinkedIn member profile is not available"));
        } else {
            listener.onApiSuccess(new ApiResponse(sessionManager.signedInProfile));
        }
    }
}
