/*
 * Links a Twitter account to the user's account. The Twitter SDK login button drives the sign-in
 * and needs onActivityResult forwarded to it. On success, the Twitter user name and numeric ID are
 * sent to ESAccountManager by a background task, and a linking indicator replaces the button while
 * the request runs. A successful reply carrying an identity is stored locally and closes the
 * activity; failures show a toast and bring the button back for another attempt. The close button
 * finishes without linking.
 */
package com.telrerix.eventsential.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.greendao.UserExternalIdentity;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class TwitterLoginActivity extends EventBaseActivity {

    private static final String TAG = "TwitterLoginAct";

    private ImageButton close;
    private TwitterLoginButton loginButton;
    private LinearLayout linking;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_twitter_login);

        close = (ImageButton) this.findViewById(R.id.close);
        loginButton = (TwitterLoginButton) this.findViewById(R.id.loginButton);
        linking = (LinearLayout) this.findViewById(R.id.linking);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // success receives the authenticated session, and only its user name and ID are used.
        // failure only reports the SDK's message and leaves the button in place, so the user can
        // try again.
        loginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
                TwitterSession session = result.data;
                updateExternalIdentity(session.getUserName(), session.getUserId());
            }

            @Override
            public void failure(TwitterException exception) {
                exception.printStackTrace();
                Toast.makeText(TwitterLoginActivity.this, exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (CONTEXT_INVALID) {
            finish();
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Make sure that the loginButton hears the result from any
        // Activity that it triggered.
        loginButton.onActivityResult(requestCode, resultCode, data);
    }

    private void updateExternalIdentity(String userName, long userId) {
        // The numeric Twitter ID becomes a string to serve as the external key, and no profile URL
        // is sent. THREAD_POOL_EXECUTOR runs the task on the shared pool rather than the serial
        // default executor, so it does not queue behind other AsyncTasks.
        new UpdateExternalIdentityTask(this, "Twitter", null, userName, String.valueOf(userId), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Non-static inner task: it uses the activity's views and getApplicationManager directly, so
     * it holds a reference to the activity until it completes. The six constructor values are
     * stored and passed in the same order to addOrUpdateExternalIdentity.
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
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread, so the button is hidden before the request
            // starts and cannot be pressed again while it is in flight.
            linking.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
        }

        @Override
        protected NetworkResponse doInBackground(Void... voids) {
            // Runs off the UI thread; the network call happens here and its NetworkResponse is
            // handed to onPostExecute.
            return ESAccountManager.getInstance().addOrUpdateExternalIdentity(context, auth, provider, externalName, externalKey, profileUrl);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // The indicator is hidden on every outcome. The button is only restored at the end,
            // which the stored-identity path skips by returning after finish.
            linking.setVisibility(View.GONE);

            if (response.success) {
                // The cast sits inside the try, so response data of another type lands in the
                // catch, which logs and shows the link-failed toast.
                try {
                    // Get the UserExternalIdentity object from the response
                    final UserExternalIdentity obj = (UserExternalIdentity) response.data;
                    // A success whose data is null skips this block and falls through to
                    // re-showing the button, with no message.
                    if (obj != null) {
                        // Persist the UserExternalIdentity in the local DB
                        getApplicationManager().getDaoSession().getUserExternalIdentityDao().insertOrReplace(obj);
                        Log.v(TAG, "Updated local external identity record successfully");

                        Toast.makeText(context, R.string.TwitterLinkedSuccessfully, Toast.LENGTH_SHORT).show();

                        // Then, close this activity
                        finish();
                        return;
                    }

                } catch (Exception ex) {

                    // Response data was not a valid external identity
                    Log.e(TAG, "No valid external identity found in response");

                    // Report error and ask to try again
                    Toast.makeText(context, R.string.TwitterLinkFailed, Toast.LENGTH_SHORT).show();
                }

            } else {

                int errorResId = R.string.TwitterLinkFailed;

                // The two negative status codes get their own messages; every other code keeps the
                // general link-failed text.
                switch (response.statusCode) {
                    case -999:
                        errorResId = R.string.ErrorUnableToConnectFatalShort;
                        break;

                    case -996:
                        errorResId = R.string.ErrorPermissionDeniedInternet;
                        break;

                    // Otherwise, a general Twitter Link error
                    default:
                        errorResId = R.string.TwitterLinkFailed;
                }

                Toast.makeText(context, getString(errorResId), Toast.LENGTH_SHORT).show();
            }

            // Reached after any failure or a null identity, letting the user start the login
            // again.
            loginButton.setVisibility(View.VISIBLE);
        }
    }

}
