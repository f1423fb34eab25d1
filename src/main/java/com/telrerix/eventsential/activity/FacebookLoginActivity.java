package com.telrerix.eventsential.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.greendao.UserExternalIdentity;
import com.telrerix.eventsential.util.Tools;

import org.json.JSONObject;

/**
 * Lets the user sign in with Facebook and links the returned profile (name, id, link) to their
 * account through ESAccountManager. On success the identity is stored locally and the activity
 * closes.
 */
public class FacebookLoginActivity extends BaseActivity {

    private static final String TAG = "FacebookLoginAct";

    private ImageButton close;
    private LoginButton loginButton;
    private LinearLayout linking;
    private CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_facebook_login);

        close = (ImageButton) findViewById(R.id.close);
        loginButton = (LoginButton) findViewById(R.id.loginButton);
        linking = (LinearLayout) findViewById(R.id.linking);

        // Init buttons
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Init Facebook integration
        callbackManager = CallbackManager.Factory.create();

        // Set permissions required for Facebook graph API access
        loginButton.setReadPermissions("public_profile");

        // Handle callbacks after Facebook authentication completes
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Obtain and pass access token so we can call routes to get user info
                AccessToken at = loginResult.getAccessToken();

                getUserInfo(at);
            }

            @Override
            public void onCancel() {
                // Do nothing
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Failed to log in to Facebook : " + error.getMessage());

                // getMessage() can be null, in which case the log line above only shows "null", so
                // the stack trace is printed to keep some detail.
                if (error.getMessage() == null)
                    error.printStackTrace();

                // Display an error to the user
                Toast.makeText(FacebookLoginActivity.this, R.string.FacebookLinkFailed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The login button's result comes back through this activity. Without forwarding it to
     * callbackManager, none of the callbacks registered in onCreate would run.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Callback on activity result in order to get access token if one was obtained
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the Graph API for the token user's id, name and link and hands them to
     * updateExternalIdentity. A null or expired token shows the failure toast and makes no
     * request.
     */
    private void getUserInfo(AccessToken accessToken) {
        // Only call Facebook graph API if we have a valid access token
        if ((accessToken != null) && !accessToken.isExpired()) {
            // Make Facebook graph API call
            linking.setVisibility(View.VISIBLE);
            // The progress view replaces the login button while the request and the follow-up web
            // call run; onPostExecute reverses this.
            loginButton.setVisibility(View.GONE);

            GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject user, GraphResponse response) {
                    // Report any errors in the graph API response
                    FacebookRequestError err = response.getError();
                    // An error object with code 0 is not treated as a failure, so parsing goes on.
                    if ((err != null) && (err.getErrorCode() != 0)) {
                        Log.e(TAG, "Facebook graph API request failed:" + err.getErrorMessage());
                        linking.setVisibility(View.GONE);
                        loginButton.setVisibility(View.VISIBLE);
                        Toast.makeText(FacebookLoginActivity.this, R.string.FacebookLinkFailed, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Log.v(TAG, "Graph API response: " + user.toString());

                    // Obtain user name and ID
                    String name = Tools.optString(user, "name");
                    // The profile link is optional; only name and id must be non-empty before the
                    // identity update is sent.
                    String externalKey = Tools.optString(user, "id");
                    String profileUrl = Tools.optString(user, "link");

                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(externalKey)) {
                        Log.e(TAG, "Unable to obtain name or user ID from Facebook graph API response");
                        return;
                    }

                    // Make web service call to add or update external identity associated with user
                    updateExternalIdentity(name, externalKey, profileUrl);
                }
            });
            // Limits the /me response to the three fields read in onCompleted.
            Bundle fields = new Bundle();
            fields.putString("fields", "id,name,link");
            request.setParameters(fields);
            request.executeAsync();
        }
        else {
            Log.e(TAG, "Cannot call graph API: access token is invalid or expired");

            // Let the user know that we were unable to log into Facebook
            Toast.makeText(this, R.string.FacebookLinkFailed, Toast.LENGTH_SHORT).show();
        }
    }


    /*
     * Perform routes call to associate information from an external profile with the user
     */
    private void updateExternalIdentity(String name, String externalKey, String profileUrl) {
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of on the serial default
        // executor, so it does not wait behind other AsyncTasks.
        new UpdateExternalIdentityTask(this, "Facebook", null, name, externalKey, profileUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the external identity to the server off the UI thread. A successful save finishes the
     * activity; other outcomes bring the login button back for another try.
     */
    public class UpdateExternalIdentityTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private String auth;
        private String provider;
        private String externalName;
        private String externalKey;
        private String profileUrl;

        public UpdateExternalIdentityTask(Context context, String auth, String provider, String externalName, String externalKey, String profileUrl) {
            this.context = context;
            this.auth = auth;
            this.provider = provider;
            this.externalName = externalName;
            this.externalKey = externalKey;
            this.profileUrl = profileUrl;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            return ESAccountManager.getInstance().addOrUpdateExternalIdentity(context, auth, provider, externalName, externalKey, profileUrl);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            linking.setVisibility(View.GONE);

            if (response.success) {
                // A failed cast of response.data or a failed database write lands in the catch
                // below and shows the failure toast.
                try {
                    // Save the new (or updated) external identity in our local database
                    UserExternalIdentity extId = (UserExternalIdentity) response.data;
                    if (extId != null) {
                        // insertOrReplace overwrites an existing row with the same key, so linking
                        // again updates the stored identity instead of failing on a duplicate.
                        getApplicationManager().getDaoSession().getUserExternalIdentityDao().insertOrReplace(extId);
                        Log.v(TAG, "Updated local external identity record successfully");

                        Toast.makeText(FacebookLoginActivity.this, R.string.FacebookLinkedSuccessfully, Toast.LENGTH_SHORT).show();

                        // Finish the activity and return to the main application
                        finish();
                        return;
                    }
                }
                catch(Exception e) {
                    // The response object may not contain a valid external identity (even if the routes call indicated success)
                    Log.e(TAG, "No valid external identity found in response");

                    // Display an error to the user
                    Toast.makeText(FacebookLoginActivity.this, R.string.FacebookLinkFailed, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                String message;
                // Status codes -999 and -996 get the no-connection and internet-permission
                // messages. Any other code falls back to the generic link failure text.
                switch (response.statusCode) {
                    case -999:
                        message = getString(R.string.ErrorNoConnection);
                        break;

                    case -996:
                        message = getString(R.string.ErrorPermissionDeniedInternet);
                        break;

                    default:
                        message = getString(R.string.FacebookLinkFailed);
                        break;
                }

                Toast.makeText(FacebookLoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            // Reached on every path except a successful save, which finishes the activity and
            // returns early.
            loginButton.setVisibility(View.VISIBLE);
        }
    }
}
