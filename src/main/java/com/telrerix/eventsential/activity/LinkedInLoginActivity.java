package com.telrerix.eventsential.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.internals.LIAppVersion;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.greendao.UserExternalIdentity;
import com.telrerix.eventsential.util.Tools;

import org.json.JSONObject;

/**
 * Links a LinkedIn account. The LinkedIn app signs the member in, then the member's name, id and
 * public profile URL are sent as an external identity. The LinkedIn SDK signs in through the
 * LinkedIn app, so the button only works when a current one is installed.
 */
public class LinkedInLoginActivity extends BaseActivity {

    private static final String TAG = "LinkedInLoginAct";

    private static final String PROFILE_URL =
            "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,public-profile-url)?format=json";

    private ImageButton close;
    private Button loginButton;
    private LinearLayout linking;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_linkedin_login);

        close = (ImageButton) findViewById(R.id.close);
        loginButton = (Button) findViewById(R.id.loginButton);
        linking = (LinearLayout) findViewById(R.id.linking);

        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signIn();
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

    /**
     * The SDK's sign-in answers through this activity's result, which must be forwarded to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);
    }

    private void signIn() {
        if (!LIAppVersion.isLIAppCurrent(this)) {
            Toast.makeText(this, R.string.LinkedInAppRequired, Toast.LENGTH_SHORT).show();
            return;
        }

        LISessionManager.getInstance(getApplicationContext()).init(this, Scope.build(Scope.R_BASICPROFILE), new AuthListener() {
            @Override
            public void onAuthSuccess() {
                getUserInfo();
            }

            @Override
            public void onAuthError(LIAuthError error) {
                Log.e(TAG, "Failed to log in to LinkedIn: " + error.toString());
                Toast.makeText(LinkedInLoginActivity.this, R.string.LinkedInLinkFailed, Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    /**
     * Asks the LinkedIn API for the signed-in member's id, name and public profile URL and hands
     * them to updateExternalIdentity.
     */
    private void getUserInfo() {
        linking.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);

        APIHelper.getInstance(getApplicationContext()).getRequest(this, PROFILE_URL, new ApiListener() {
            @Override
            public void onApiSuccess(ApiResponse response) {
                JSONObject member = response.getResponseDataAsJson();
                String externalKey = Tools.optString(member, "id");
                String name = (Tools.optString(member, "firstName", "") + " " + Tools.optString(member, "lastName", "")).trim();
                String profileUrl = Tools.optString(member, "publicProfileUrl");

                if (TextUtils.isEmpty(externalKey) || TextUtils.isEmpty(name)) {
                    Log.e(TAG, "Unable to obtain name or member ID from LinkedIn API response");
                    onLinkFailed();
                    return;
                }

                updateExternalIdentity(name, externalKey, profileUrl);
            }

            @Override
            public void onApiError(LIApiError error) {
                Log.e(TAG, "LinkedIn API request failed: " + error.getMessage());
                onLinkFailed();
            }
        });
    }

    private void onLinkFailed() {
        linking.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
        Toast.makeText(this, R.string.LinkedInLinkFailed, Toast.LENGTH_SHORT).show();
    }

    private void updateExternalIdentity(String name, String externalKey, String profileUrl) {
        new UpdateExternalIdentityTask(this, "LinkedIn", null, name, externalKey, profileUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the external identity to the server off the UI thread. A successful save finishes the
     * activity; other outcomes bring the sign-in button back for another try.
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
                try {
                    UserExternalIdentity extId = (UserExternalIdentity) response.data;
                    if (extId != null) {
                        getApplicationManager().getDaoSession().getUserExternalIdentityDao().insertOrReplace(extId);
                        Log.v(TAG, "Updated local external identity record successfully");

                        Toast.makeText(LinkedInLoginActivity.this, R.string.LinkedInLinkedSuccessfully, Toast.LENGTH_SHORT).show();

                        finish();
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "No valid external identity found in response");
                    Toast.makeText(LinkedInLoginActivity.this, R.string.LinkedInLinkFailed, Toast.LENGTH_SHORT).show();
                }
            } else {
                String message;
                switch (response.statusCode) {
                    case -999:
                        message = getString(R.string.ErrorNoConnection);
                        break;

                    case -996:
                        message = getString(R.string.ErrorPermissionDeniedInternet);
                        break;

                    default:
                        message = getString(R.string.LinkedInLinkFailed);
                        break;
                }

                Toast.makeText(LinkedInLoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            loginButton.setVisibility(View.VISIBLE);
        }
    }
}
