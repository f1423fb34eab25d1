/*
 * Shows one of the account's email addresses, passed in through intent extras, and offers the
 * actions that fit its state: make it primary, delete it, or resend the confirmation. onCreate
 * reads the extras, decides which button group is visible and wires the click listeners. onResume
 * checks the login, the account info and the local UserProfile matching the account email,
 * finishing the screen if any is missing, then sets the status text. Each button starts one of
 * three AsyncTask inner classes whose onPostExecute runs on the UI thread, shows a toast and,
 * after a successful delete or primary change, sets a result code and finishes so the caller can
 * refresh. The profile field is shared between onResume and ChangePrimaryEmailTask.
 */
package com.telrerix.eventsential.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.greendao.dao.UserProfileDao;
import com.telrerix.eventsential.model.Constants;
import com.telrerix.eventsential.model.ESAccountInfo;
import com.telrerix.eventsential.model.ESAuthToken;
import com.telrerix.eventsential.util.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Expects the extras "IsVerified", "IsPrimary" and "EmailAddress". It returns RESULT_CODE_DELETED,
 * or RESULT_CODE_CHANGED_TO_PRIMARY together with the new address under "EmailAddress".
 */
public class ProfileManageEmailActivity extends BaseActivity {

    private static final String TAG = "ProfileManageEmailAct";

    private TextView email, status;
    private LinearLayout verifiedEmailOptionsContainer, pendingEmailOptionsContainer;
    private AppCompatButton verifiedMakePrimaryButton, verifiedDeleteButton, pendingResendConfButton, pendingDeleteButton;
    /**
     * Both flags default to false when the extra is absent. A caller that sends neither therefore
     * gets the pending, non-primary layout with both the resend and delete buttons.
     */
    private boolean isVerified = false, isPrimary = false;
    /**
     * Overwritten in onCreate by the EmailAddress extra. The anonymous click listeners read this
     * field when clicked, not when they are created.
     */
    private String emailAddress = "";

    /**
     * Local record of the logged-in account, loaded in onResume. ChangePrimaryEmailTask reuses it,
     * changes its address and saves it back.
     */
    private UserProfile profile;

    /**
     * Each task field lets its action method refuse to start a second copy while the first is
     * RUNNING. A finished task is simply replaced by a new instance, because an AsyncTask can
     * execute only once.
     */
    private DeleteEmailTask deleteEmailTask = null;
    private ChangePrimaryEmailTask changePrimaryEmailTask = null;
    private ResendConfirmationTask resendConfirmationTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_manage_email);

        email = (TextView) findViewById(R.id.email);
        status = (TextView) findViewById(R.id.status);
        verifiedEmailOptionsContainer = (LinearLayout) findViewById(R.id.verifiedEmailOptionsContainer);
        pendingEmailOptionsContainer = (LinearLayout) findViewById(R.id.pendingEmailOptionsContainer);
        verifiedMakePrimaryButton = (AppCompatButton) findViewById(R.id.verifiedMakePrimaryButton);
        verifiedDeleteButton = (AppCompatButton) findViewById(R.id.verifiedDeleteButton);
        pendingResendConfButton = (AppCompatButton) findViewById(R.id.pendingResendConfirmationButton);
        pendingDeleteButton = (AppCompatButton) findViewById(R.id.pendingDeleteButton);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(toolbar, ContextCompat.getColor(this, R.color.ThemeColor), true);

        isVerified = getIntent().getBooleanExtra("IsVerified", false);
        isPrimary = getIntent().getBooleanExtra("IsPrimary", false);
        emailAddress = getIntent().getStringExtra("EmailAddress");

        // Set up to show the correct action buttons
        if (isVerified) {
            // Four layouts result. Verified and primary shows no action buttons. Verified and not
            // primary shows make-primary and delete. Pending shows resend, plus delete only when
            // the address is not primary.
            pendingEmailOptionsContainer.setVisibility(View.GONE);

            if (isPrimary) {
                verifiedEmailOptionsContainer.setVisibility(View.GONE);
            } else {
                // These options only apply if the email isn't already the primary
                verifiedEmailOptionsContainer.setVisibility(View.VISIBLE);
                verifiedMakePrimaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Make this email the primary and send to the API
                        changePrimaryEmail(emailAddress);
                    }
                });
                verifiedDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayDeletePrompt(emailAddress);
                    }
                });
            }
        } else {  // !isVerified
            verifiedEmailOptionsContainer.setVisibility(View.GONE);
            pendingEmailOptionsContainer.setVisibility(View.VISIBLE);

            pendingResendConfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resendConfirmation(emailAddress);
                }
            });
            // If an email is pending and also IS primary, we can't really delete it.
            // BUT we can still resend confirmation.
            if (isPrimary) {
                pendingDeleteButton.setVisibility(View.GONE);
            } else {
                pendingDeleteButton.setVisibility(View.VISIBLE);
                pendingDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayDeletePrompt(emailAddress);
                    }
                });
            }
        }
        // One pressable tint built from the theme colour is applied to all four buttons, whichever
        // container ended up visible.
        ColorStateList pressableColorStateList = Tools.getPressableColorStateList(ContextCompat.getColor(this, R.color.ThemeColor));
        verifiedMakePrimaryButton.setSupportBackgroundTintList(pressableColorStateList);
        verifiedDeleteButton.setSupportBackgroundTintList(pressableColorStateList);
        pendingResendConfButton.setSupportBackgroundTintList(pressableColorStateList);
        pendingDeleteButton.setSupportBackgroundTintList(pressableColorStateList);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These checks run on every resume, not only at creation. Returning to this screen after
        // the session ended elsewhere therefore closes it.
        if (!ESAccountManager.getInstance().isLoggedIn(this)) {
            Log.e(TAG, "Not logged in; finishing activity");
            finish();
            return;
        }

        // Verify we have our account info, which we will likely need later
        ESAccountInfo accountInfo = ESAccountManager.getInstance().getAccountInfo(this);
        // The account email is the key for the profile lookup below, so an empty one makes that
        // lookup meaningless and the screen closes instead.
        if (accountInfo == null || TextUtils.isEmpty(accountInfo.getEmail())) {
            Log.e(TAG, "Account info not found; finishing activity");
            finish();
            return;
        }

        // Verify our data has loaded
        try {
            // greenDAO's uniqueOrThrow fails both when no row matches and when more than one does.
            // Either case lands in the catch and closes the screen.
            profile = getApplicationManager().getDaoSession().getUserProfileDao().queryBuilder()
                    .where(UserProfileDao.Properties.EmailAddress.isNotNull(),
                            UserProfileDao.Properties.EmailAddress.eq(accountInfo.getEmail()))
                    .uniqueOrThrow();
        } catch (Exception e) {
            Log.e(TAG, "Person record not found: " + e.getMessage());
            // The stack trace is printed only when the exception has no message, since the log
            // line above would then show just "null".
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
            finish();
            return;
        }

        email.setText(emailAddress);
        // The "primary" label comes from comparing against the stored profile address, not from
        // the IsPrimary extra. If they differ, a verified address reads Verified and an unverified
        // one reads Pending.
        if (emailAddress.equals(profile.getEmailAddress())) status.setText(R.string.ProfileEmailPrimary);
        else if (isVerified) status.setText(R.string.ProfileEmailVerified);
        else status.setText(R.string.ProfileEmailPending);
    }

    /**
     * Builds a confirmation dialog with the "[email]" placeholder in the message replaced by the
     * address. Only the positive button starts deleteEmail; the negative and neutral buttons just
     * dismiss it.
     */
    private void displayDeletePrompt(final String email) {
        final MultiButtonDialogFragment fragment = MultiButtonDialogFragment.newInstance();
        final Bundle bundle = new Bundle();
        bundle.putInt("iconId", 0);
        bundle.putString("title", getString(R.string.ProfileDeleteEmailDialogTitle));
        String message = getString(R.string.ProfileDeleteEmailDialogMessage).replace("[email]", email);
        bundle.putString("message", message);
        bundle.putString("yesButtonText", getString(R.string.ProfileDeleteEmailOKButton));
        bundle.putString("noButtonText", getString(android.R.string.cancel));
        fragment.setArguments(bundle);
        fragment.setListener(new MultiButtonDialogFragmentListener() {
            @Override
            public void onPositiveActionSelected() {
                deleteEmail(email);
            }

            @Override
            public void onNegativeActionSelected() {
                // do nothing
            }

            @Override
            public void onNeutralActionSelected() {
                // do nothing
            }
        });
        fragment.show(getSupportFragmentManager(), "YesNoDialogFragment");
    }

    private void deleteEmail(String email) {
        // Same guard as the other two action methods: a new task starts only if none exists or the
        // last one is not RUNNING. A double tap during a request is thus ignored.
        if (deleteEmailTask == null || deleteEmailTask.getStatus() != AsyncTask.Status.RUNNING) {
            deleteEmailTask = new DeleteEmailTask(ProfileManageEmailActivity.this, email);
            deleteEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void changePrimaryEmail(String email) {
        if (changePrimaryEmailTask == null || changePrimaryEmailTask.getStatus() != AsyncTask.Status.RUNNING) {
            changePrimaryEmailTask = new ChangePrimaryEmailTask(ProfileManageEmailActivity.this, email);
            changePrimaryEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void resendConfirmation(String email) {
        if (resendConfirmationTask == null || resendConfirmationTask.getStatus() != AsyncTask.Status.RUNNING) {
            resendConfirmationTask = new ResendConfirmationTask(ProfileManageEmailActivity.this, email);
            resendConfirmationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow finishes without calling setResult, so the caller receives the
        // default RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the delete request off the UI thread. Context and email are captured at construction,
     * so a later change to the activity's field does not affect a running task.
     */
    private class DeleteEmailTask extends AsyncTask<Void, Void, NetworkResponse> {

        private Context context;
        private String email;

        public DeleteEmailTask(Context context, String email) {
            this.context = context;
            this.email = email;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // When offline, no request is made and -999 comes back as the status code, which
            // onPostExecute logs as a failure.
            if (!getApplicationManager().isOnline()) return new NetworkResponse(false, -999);

            String encodedEmail;
            try {
                encodedEmail = URLEncoder.encode(email, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Encoding unsupported: " + e.getMessage());
                encodedEmail = email;    // soft fail--basically won't change
            }
            return ESAccountManager.getInstance().deleteEmail(context, encodedEmail);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (response.success) {
                Toast.makeText(context, R.string.ProfileDeleteEmailSuccessful, Toast.LENGTH_SHORT).show();

                // Remove it from the account info stored on the device
                ESAccountManager.getInstance().removeEmailAddress(email);

                // The result code tells the calling screen to drop this address from its list
                // before this screen closes.
                setResult(Constants.RESULT_CODE_DELETED);
                finish();
            }
            else {
                Toast.makeText(context, R.string.ErrorFailedToDelete, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "DeleteEmailTask failed: " + response.statusCode);
            }
        }
    }

    private class ChangePrimaryEmailTask extends AsyncTask<Void, Integer, NetworkResponse> {

        private Context context;
        private String email;

        public ChangePrimaryEmailTask(Context context, String email) {
            this.context = context;
            this.email = email;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // Same offline short-circuit and -999 code as the delete task.
            if (!getApplicationManager().isOnline()) return new NetworkResponse(false, -999);

            // Verify we have our profile info, which we will likely need later
            if (profile == null) {
                try {
                    profile = getApplicationManager().getDaoSession().getUserProfileDao().queryBuilder()
                            .where(UserProfileDao.Properties.EmailAddress.isNotNull(),
                                    UserProfileDao.Properties.EmailAddress.eq(email))
                            .uniqueOrThrow();
                } catch (Exception e) {
                    Log.e(TAG, "Person record not found: " + e.getMessage());
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }
            }
            if (profile != null) {
                // The primary is changed by writing the chosen address into the profile and
                // pushing the whole profile to the API.
                profile.setEmailAddress(email);

                // Push to the API
                return ESAccountManager.getInstance().pushProfileToAPI(context, profile);
            } else {
                // -1 marks the missing-profile case, separate from the offline -999, in the
                // failure log.
                return new NetworkResponse(false, -1);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (response.success) {
                // Update local profile record
                Log.v(TAG, "ChangePrimaryEmailTask was successful!");
                Toast.makeText(context, "Changed primary email!", Toast.LENGTH_SHORT).show();
                // The local database row is written only after the API accepts the change.
                getApplicationManager().getDaoSession().getUserProfileDao().update(profile);

                // Return the new email address to the caller
                Intent intent = new Intent();
                // The caller receives the new primary address in the same "EmailAddress" extra key
                // this screen was started with.
                intent.putExtra("EmailAddress", email);
                setResult(Constants.RESULT_CODE_CHANGED_TO_PRIMARY, intent);
                finish();
            } else {
                Log.e(TAG, "ChangePrimaryEmailTask failed: " + response.statusCode);
                Toast.makeText(context, R.string.ErrorChangePrimaryEmailFailed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class ResendConfirmationTask extends AsyncTask<Void, Void, NetworkResponse> {

        private Context context;
        private String email;

        public ResendConfirmationTask(Context context, String email) {
            this.context = context;
            this.email = email;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            if (!getApplicationManager().isOnline()) return new NetworkResponse(false, -999);

            // A non-empty auth token is required. Without one the task fails without any network
            // call, and the error is logged here.
            ESAuthToken token = ESAccountManager.getInstance().getToken(context, false);
            if (token != null && !TextUtils.isEmpty(token.getToken())) {
                // Resending the confirmation uses the same call as adding an email
                return NetworkDelegate.getInstance().addEmailAddress(context, token.getToken(), email);
            }
            else {
                Log.e(TAG, "Failed to acquire auth token");
                return new NetworkResponse(false);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (response.success) {
                // The success toast reuses the add-email message with "[email]" filled in. The
                // screen stays open and no result is set, since resending changes nothing locally.
                Toast.makeText(context, getString(R.string.EventAuthAddEmailSentToast).replace("[email]", email),
                        Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(context, R.string.ErrorResendConfirmationFailed, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "ResendConfirmationTask failed: " + response.statusCode);
            }
        }
    }
}
