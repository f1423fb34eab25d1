/*
 * Shows a login form for a community whose details it fetches first, then signs the user in and
 * can link that account to the user's local profile. Each onResume starts
 * FetchHLCommunityDetailsTask while no community is loaded; its result is stored in community and
 * setUpView then shows and brands the form. The submit button runs attemptLogin, which starts
 * AuthenticateTask; on success this either runs UpdateExternalIdentityTask, finishes, or shows a
 * yes/no prompt, depending on autoLinkProfile and on existing local links. All three tasks share
 * one loading dialog, found by the tag "LoadingDialogFragment", and the submit button stays
 * disabled from submit until a failure path enables it again.
 */
package com.telrerix.eventsential.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.HLAuthenticationManager;
import com.telrerix.eventsential.api.HLNetworkDelegate;
import com.telrerix.eventsential.api.HLUserDataManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.UserExternalIdentity;
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao;
import com.telrerix.eventsential.model.HLAccountInfo;
import com.telrerix.eventsential.model.HLCommunity;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.Tools;

import org.json.JSONObject;

/**
 * Each task is an inner class, so its onPostExecute can read and change this activity's fields and
 * views on the main thread.
 */
public class HLLoginActivity extends BaseActivity {
    private static final String TAG = "HLLoginAct";

    /**
     * Stays null until a fetch parses the community details; setUpView and attemptLogin both
     * return early while it is null, so no login can start without an iamKey.
     */
    private HLCommunity community = null;

    /**
     * Both values come from intent extras and are passed on to the tasks and to the profile
     * screen.
     */
    private String intentProvider;
    private String intentContactKey;
    /**
     * Defaults to true when the caller does not send the "AutoLinkProfile" extra.
     */
    private boolean autoLinkProfile = false;

    private RelativeLayout outerContainer;
    private RelativeLayout header;
    private ImageView logo;
    private ImageButton close;
    private TextView rider;
    private EditText username;
    private EditText password;
    private AppCompatButton submitButton;

    /**
     * Holds the last fetch so onResume can see whether one is still running.
     */
    private FetchHLCommunityDetailsTask fetchHLCommunityDetailsTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hl_login);

        intentProvider = getIntent().getStringExtra("Provider");
        intentContactKey = getIntent().getStringExtra("ContactKey");
        // A missing extra yields true, so the login result is linked without asking unless the
        // caller passes false.
        autoLinkProfile = getIntent().getBooleanExtra("AutoLinkProfile", true);

        outerContainer = (RelativeLayout) findViewById(R.id.outerContainer);
        header = (RelativeLayout) findViewById(R.id.header);
        logo = (ImageView) findViewById(R.id.logo);
        close = (ImageButton) findViewById(R.id.close);
        rider = (TextView) findViewById(R.id.rider);
        username = (EditText) findViewById(R.id.usernameInput);
        password = (EditText) findViewById(R.id.passwordInput);
        submitButton = (AppCompatButton) findViewById(R.id.submitButton);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // In landscape the logo and rider text are hidden; any other orientation shows both again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            logo.setVisibility(View.GONE);
            rider.setVisibility(View.GONE);
        } else {
            logo.setVisibility(View.VISIBLE);
            rider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // start a fetch unless the details are loaded or one is already running
        if (community == null && (fetchHLCommunityDetailsTask == null
                || fetchHLCommunityDetailsTask.getStatus() != AsyncTask.Status.RUNNING)) {
            // A finished or failed task is replaced, so a fetch that failed and left community
            // null is retried on the next resume.
            fetchHLCommunityDetailsTask = new FetchHLCommunityDetailsTask(this, intentProvider);
            fetchHLCommunityDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Runs at once, so the form stays hidden while community is null; the fetch's
        // onPostExecute calls it again once the details arrive.
        setUpView();
    }


    /**
     * Hides the whole form until community details exist, then applies the community's logo, name
     * and colour and wires the close and submit buttons.
     */
    private void setUpView() {
        if (community == null) {
            outerContainer.setVisibility(View.GONE);
            return;
        } else {
            outerContainer.setVisibility(View.VISIBLE);
        }

        // Puts the person and lock icons at the start of the two input fields.
        username.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_person, 0, 0, 0);
        password.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0);

        if (!TextUtils.isEmpty(community.getLogoUrl())) {
            PicassoHttp
                    .getInstance(getApplicationContext())
                    .load(community.getLogoUrl())
                    .into(logo);
        }

        if (!TextUtils.isEmpty(community.getName())) {
            // The string resource holds a "[name]" placeholder that is replaced with the community
            // name.
            String welcomeText = getString(R.string.HLLoginFormRider).replace("[name]", community.getName());
            rider.setText(welcomeText);
            rider.setVisibility(View.VISIBLE);
        } else {
            rider.setVisibility(View.GONE);
        }

        // default:
        int bgColor = ContextCompat.getColor(this, R.color.ThemeColor);

        // check branding:
        if (community.getMainColor() > 0) {
            // The community colour replaces the theme default only when getMainColor() is above
            // zero.
            bgColor = community.getMainColor();
        }

        rider.setBackgroundColor(bgColor);
        // The status bar is set to black whatever the branding colour is.
        setUpStatusBar(Color.BLACK);

        // tint submit button:
        ColorStateList csl = Tools.getPressableColorStateList(bgColor);
        submitButton.setSupportBackgroundTintList(csl);
        close.setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);

        // Listeners are set each time setUpView runs; each call replaces the previous listener, so
        // repeated calls do not stack handlers.
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }


    /**
     * Checks that community details are loaded and the device is online, then builds credentials
     * from the two fields and starts AuthenticateTask if they pass isValid.
     */
    private void attemptLogin() {
        if (community == null) {
            return;
        }

        if (!getApplicationManager().isOnline()) {
            Toast.makeText(this, R.string.ErrorUnableToConnectFatal, Toast.LENGTH_SHORT).show();
            return;
        }

        HLAccountInfo credentials = new HLAccountInfo(username.getText().toString(), password.getText().toString());

        if (credentials.isValid()) {
            // Blocks double submits while the login runs; the failure paths of the tasks enable
            // the button again.
            submitButton.setEnabled(false);
            // The community's iamKey is needed for authentication, which is why this method
            // returns early when community is null.
            AuthenticateTask loginTask = new AuthenticateTask(this, credentials, community.getIamKey(), intentProvider);
            loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this, R.string.ErrorHLInvalidLogin, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Opens the profile screen only when a redirect is asked for and a contact key came with the
     * intent; the activity finishes in both cases.
     */
    private void closeActivity(boolean redirectToProfile) {
        if (redirectToProfile && !TextUtils.isEmpty(intentContactKey)) {
            final Intent profileIntent = new Intent(this, HLProfileActivity.class);
            profileIntent.putExtra("ContactKey", intentContactKey);
            profileIntent.putExtra("Provider", intentProvider);
            startActivity(profileIntent);
        }

        finish();
    }


    /**
     * Asks whether to link the community account; yes starts the link update, no closes and opens
     * the profile screen.
     */
    private void displayLinkPrompt(final String provider, final String name, final String externalKey, final String externalUrl) {
        final MultiButtonDialogFragment yesNoDialog = MultiButtonDialogFragment.newInstance();
        final Bundle args = new Bundle();

        args.putInt("iconId", 0);
        args.putString("title", getString(R.string.ProfileExternalIdentityLinkDialogTitle));
        args.putString("message", getString(R.string.ProfileExternalIdentityLoginLinkDialogMessage));
        args.putString("yesButtonText", getString(R.string.ProfileExternalIdentityLoginLinkDialogOKButton));
        args.putString("noButtonText", getString(R.string.ProfileExternalIdentityLoginLinkDialogNoButton));
        yesNoDialog.setArguments(args);

        // The listener calls back into this activity, so the chosen action runs with the values
        // captured in the final parameters.
        yesNoDialog.setListener(new MultiButtonDialogFragmentListener() {
            @Override
            public void onPositiveActionSelected() {
                // call update local profile
                updateExternalIdentity(provider, name, externalKey, externalUrl);
            }

            @Override
            public void onNegativeActionSelected() {
                closeActivity(true);
            }

            @Override
            public void onNeutralActionSelected() {
                // we don't use this button
            }
        });

        yesNoDialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
    }


    private void updateExternalIdentity(String provider, String externalName, String externalKey, String externalUrl) {
        // The auth type is fixed to "HigherLogic", the same value the details fetch sends to the
        // provider lookup.
        UpdateExternalIdentityTask task = new UpdateExternalIdentityTask(this, "HigherLogic", provider, externalName, externalKey, externalUrl);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Sends the linked account's name, key and profile URL to the account service and stores the
     * identity it returns in the local database.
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
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);
            // Removes the loading dialog left open by AuthenticateTask; the getActivity check
            // skips a fragment that is no longer attached, and commitAllowingStateLoss avoids an
            // exception if the activity state was already saved.
            LoadingDialogFragment loadingFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
            if (loadingFragment != null && loadingFragment.getActivity() != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(loadingFragment)
                        .commitAllowingStateLoss();
            }

            // A successful response must carry a UserExternalIdentity; a wrong type throws, is
            // caught, and shows a save error.
            if (networkResponse.success) {
                try {
                    UserExternalIdentity newIdentity = (UserExternalIdentity) networkResponse.data;
                    if (newIdentity != null) {
                        // insertOrReplace overwrites any local record that has the same key rather
                        // than adding a duplicate.
                        getApplicationManager().getDaoSession().getUserExternalIdentityDao().insertOrReplace(newIdentity);
                        Log.v(TAG, "Updated local external identity record successfully");

                        Toast.makeText(HLLoginActivity.this, R.string.HLProfileLinkSuccessful, Toast.LENGTH_SHORT).show();
                        // Successful saves return early, so the button is not enabled again on the
                        // activity that is closing.
                        closeActivity(true);
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "No valid external identity found in response");
                    Toast.makeText(HLLoginActivity.this, R.string.ErrorFailedToSave, Toast.LENGTH_SHORT).show();
                }
            } else {
                String message;
                // determine network error
                switch (networkResponse.statusCode) {
                    case -999: // no network
                        message = getString(R.string.ErrorNoConnection);
                        break;
                    case -996: // internet permission denied
                        message = getString(R.string.ErrorPermissionDeniedInternet);
                        break;
                    default:
                        message = getString(R.string.ErrorFailedToSave);
                        break;
                }
                Toast.makeText(HLLoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            // Reached on every path except a successful save, so the user can submit again.
            submitButton.setEnabled(true);
        }
    }



    /**
     * Gets a token for the credentials and, if one is returned, loads the user's profile; the
     * result decides whether to link, finish or show an error.
     */
    public class AuthenticateTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private HLAccountInfo creds;
        private String iamKey;
        private String provider;

        public AuthenticateTask(Context context, HLAccountInfo credentials, String iamKey, String provider) {
            this.context = context;
            this.creds = credentials;
            this.iamKey = iamKey;
            this.provider = provider;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading dialog fragment
            LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoggingIn));
            // Uses the shared tag, so the other tasks can find and remove this dialog later.
            loadingDialogFragment.show(getSupportFragmentManager(), "LoadingDialogFragment");
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // login
            if (HLAuthenticationManager.getInstance().getToken(context, iamKey, provider, creds) != null) {
                return HLNetworkDelegate.getInstance().getMyProfile(context, provider, iamKey);
            } else {
                return new NetworkResponse(false);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            if (networkResponse.success) {
                // save credentials
                HLUserDataManager.setCredentials(HLLoginActivity.this, provider, creds);

                JSONObject json;

                try {
                    // The profile data is expected as a JSON string; a wrong type or bad JSON is
                    // caught and logged.
                    String data = (String) networkResponse.data;
                    json = new JSONObject(data);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse HL profile JSON: " + e.getMessage());
                    return;
                }

                // The three profile fields are read from the profile JSON; the key decides below
                // whether linking can proceed.
                String externalName = Tools.optString(json, "DisplayName");
                String externalKey = Tools.optString(json, "ContactKey");
                String externalUrl = Tools.optString(json, "LinkToProfile");

                if (!TextUtils.isEmpty(externalKey)) { // only process if we have the key
                    // Auto-link goes straight to the update task, which removes the loading dialog
                    // when it completes.
                    if (autoLinkProfile) {
                        // call update local profile
                        updateExternalIdentity(provider, externalName, externalKey, externalUrl);

                    } else {
                        // check if already linked:
                        long existingLinks = getApplicationManager().getDaoSession().getUserExternalIdentityDao().queryBuilder()
                                .where(UserExternalIdentityDao.Properties.Provider.eq(provider))
                                .count();

                        if (existingLinks > 0) {
                            Log.v(TAG, "Community is already linked to user's profile, no action necessary");

                            // close the loading dialog fragment:
                            LoadingDialogFragment loadingFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
                            if (loadingFragment != null && loadingFragment.getActivity() != null) {
                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .remove(loadingFragment)
                                        .commitAllowingStateLoss();
                            }

                            // community is not null here, because attemptLogin only starts this
                            // task once it is set.
                            String message = getString(R.string.HLLoginSuccessful).replace("[name]", community.getName());
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                            // Already-linked users just close the form, without the redirect to
                            // the profile screen.
                            finish();
                        } else {
                            // display dialog prompt with option:
                            displayLinkPrompt(provider, externalName, externalKey, externalUrl);
                        }
                    }
                } else {
                    // close the loading dialog fragment:
                    LoadingDialogFragment loadingFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
                    if (loadingFragment != null && loadingFragment.getActivity() != null) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .remove(loadingFragment)
                                .commitAllowingStateLoss();
                    }

                    // A successful login whose profile has no contact key is reported the same way
                    // as bad credentials.
                    Toast.makeText(context, R.string.ErrorHLInvalidLogin, Toast.LENGTH_SHORT).show();

                    submitButton.setEnabled(true); // allow for retry
                }

            } else {
                // close the loading dialog fragment:
                LoadingDialogFragment loadingFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
                if (loadingFragment != null && loadingFragment.getActivity() != null) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .remove(loadingFragment)
                            .commitAllowingStateLoss();
                }

                // determine network error
                String message;
                // Same mapping as in the link task, except that the default case reports an
                // invalid login.
                switch (networkResponse.statusCode) {
                    case -999: // no network
                        message = getString(R.string.ErrorNoConnection);
                        break;
                    case -996: // internet permission denied
                        message = getString(R.string.ErrorPermissionDeniedInternet);
                        break;
                    default:
                        message = getString(R.string.ErrorHLInvalidLogin);
                        break;
                }

                Toast.makeText(HLLoginActivity.this, message, Toast.LENGTH_SHORT).show();

                submitButton.setEnabled(true); // allow for retry
            }
        }
    }



    /**
     * Fetches Higher Logic community details and populates the {@link #community} data member.
     * The details are then used to set-up the login form.
     */
    private class FetchHLCommunityDetailsTask extends AsyncTask<Void, Void, NetworkResponse> {
        /**
         * The context goes to the network call and the provider names the community whose details
         * are fetched.
         */
        private Context context;
        private String provider;

        public FetchHLCommunityDetailsTask(Context context, String provider) {
            this.context = context;
            this.provider = provider;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // open loading dialog
            LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(getString(R.string.HLLoadingCommunityDetails));
            // Shares the tag used by the login tasks, so only one dialog is looked up by that
            // name.
            loadingDialogFragment.show(getSupportFragmentManager(), "LoadingDialogFragment");
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // Asks for the details of this provider under the fixed "HigherLogic" identity type.
            return NetworkDelegate.getInstance().getExternalIdentityProviderDetails(context, "HigherLogic", provider);
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            // close loading dialog
            LoadingDialogFragment loadingDialog = (LoadingDialogFragment)
                    getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
            if (loadingDialog != null) {
                // This task dismisses the dialog, while the login tasks remove it with a fragment
                // transaction; both act on the fragment found by the shared tag.
                loadingDialog.dismissAllowingStateLoss();
            }

            if (networkResponse.success) {
                try {
                    // Bad JSON or a non-string payload is caught below, leaving community null and
                    // the form hidden.
                    JSONObject r = new JSONObject((String) networkResponse.data);

                    HLCommunity parsedCommunity = new HLCommunity();
                    parsedCommunity.setName(Tools.optString(r, "name"));
                    parsedCommunity.setTenantCode(Tools.optString(r, "tenantCode"));
                    parsedCommunity.setIamKey(Tools.optString(r, "iamKey"));
                    parsedCommunity.setTenantKey(Tools.optString(r, "tenantKey"));
                    parsedCommunity.setSiteUrl(Tools.optString(r, "siteURL"));
                    parsedCommunity.setLogoUrl(Tools.optString(r, "logoURL"));
                    // OR-ing with 0xFF000000 forces full alpha: a mainColorCode of 0x1A2B3C
                    // becomes 0xFF1A2B3C, and a missing key gives optInt's 0, which becomes opaque
                    // black 0xFF000000.
                    parsedCommunity.setMainColor(0xFF000000 | r.optInt("mainColorCode"));
                    parsedCommunity.setHighlightColor(0xFF000000 | r.optInt("highlightColorCode"));

                    // Assigned before setUpView, because setUpView reads the field and returns
                    // early while it is null.
                    community = parsedCommunity;

                    setUpView();

                } catch (Exception ex) {
                    Log.e(TAG, "Failed to retrieve Higher Logic community details: " + ex.getMessage());
                    Toast.makeText(HLLoginActivity.this,
                            R.string.ErrorFailedToLoadCommunity, Toast.LENGTH_SHORT).show();
                }

            } else { // network failed
                // A network failure only logs: the form stays hidden and the next onResume starts
                // another fetch.
                Log.e(TAG, "FetchHLCommunityDetailsTask failed: " + networkResponse.statusCode);
            }
        }
    }

}
