/*
 * Collects the old password and the new password twice, checks locally that all three are filled
 * in and that the two new entries match, then changes the password on a background task.
 * resetValidation clears the shared error flags and texts before validateFormInput sets them
 * again, so each submit is judged on its own. A loading dialog covers the network call. Failure
 * produces a toast and re-enables submit, while success shows a toast and finishes.
 */
package com.telrerix.eventsential.activity;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.util.SimpleLayoutTransition;

/**
 * Acivity for validating and submitting the form for changing the user's password. The user must
 * provide the old password and new password twice to confirm the new password.
 * 
 */
public class ProfileChangePasswordActivity extends BaseActivity {
    private static final String TAG = "ProfileAcctPassActivity";
    private RelativeLayout container;
    private EditText oldPass, newPass, newPassConfirm;
    private TextView oldPassNote, newPassNote, newPassConfirmNote;
    private AppCompatButton submitButton;
    private TextInputLayout oldPassLayout, newPassLayout, newPassConfirmLayout;
    /**
     * Kept so changePassword can refuse to start a second request while one is still running.
     */
    private ChangePasswordTask changePasswordTask;

    /**
     * Per-field error messages and flags. Each validation pass rebuilds them, and
     * validateFormInput only ever sets the flags to true, so they must be cleared first.
     */
    private String oldPassErrorText = null, newPassErrorText = null, newPassConfirmErrorText = null;
    private boolean hasErrors = false;
    private boolean oldPassError = false, newPassError = false, newPassConfirmError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_change_password);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar), ContextCompat.getColor(this, R.color.ThemeColor), true);

        // Get references to all ui elements.
        container = (RelativeLayout) findViewById(R.id.formFieldContainer);
        oldPass = (EditText) findViewById(R.id.oldPassInput);
        newPass = (EditText) findViewById(R.id.newPassInput);
        newPassConfirm = (EditText) findViewById(R.id.newPassConfirmInput);

        oldPassNote = (TextView) findViewById(R.id.oldPassNote);
        newPassNote = (TextView) findViewById(R.id.newPassNote);
        newPassConfirmNote = (TextView) findViewById(R.id.newPassConfirmNote);

        submitButton = (AppCompatButton) findViewById(R.id.submitButton);

        // Init layouts to support error messaging
        oldPassLayout = (TextInputLayout) findViewById(R.id.oldPassLayout);
        newPassLayout = (TextInputLayout) findViewById(R.id.newPassLayout);
        newPassConfirmLayout = (TextInputLayout) findViewById(R.id.newPassConfirmLayout);

        // Init icons.
        oldPass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0);
        newPass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0);
        newPassConfirm.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0);

        // Views appearing in the form container, such as error text, animate in after a 500 ms
        // delay.
        LayoutTransition layoutChange = new SimpleLayoutTransition(this);
        layoutChange.setStartDelay(LayoutTransition.APPEARING, 500);
        container.setLayoutTransition(layoutChange);

        // Set color resources programmatically.
        ViewCompat.setBackgroundTintList(submitButton,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.ThemeColor)));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission happens only after local validation passes. The button is then
                // disabled, and onPostExecute re-enables it only on failure, so repeated taps
                // can't queue duplicate requests.
                if (validateFormInput()) {
                    changePassword(oldPass.getText().toString(), newPass.getText().toString());
                    submitButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Returns true only when all three fields are non-empty and the new password equals its
     * confirmation. For example, old "a", new "x", confirm "y" flags both new fields and returns
     * false. The old password is only checked for emptiness; the server decides if it is correct.
     */
    private boolean validateFormInput() {
        resetValidation();
        String oldPassInput = oldPass.getText().toString();
        String newPassInput = newPass.getText().toString();
        String newPassConfirmInput = newPassConfirm.getText().toString();

        if (TextUtils.isEmpty(oldPassInput)) {
            oldPassError = true;
            hasErrors = true;
        }

        if (TextUtils.isEmpty(newPassInput)) {
            newPassError = true;
            hasErrors = true;
        }

        if (TextUtils.isEmpty(newPassConfirmInput)) {
            newPassConfirmError = true;
            hasErrors = true;
        }

        // A mismatch is tested only when both new fields are filled, so an empty field is reported
        // as empty and its partner is left unflagged.
        if (!TextUtils.isEmpty(newPassConfirmInput) && !TextUtils.isEmpty(newPassInput)) {
            if (!newPassInput.equals(newPassConfirmInput)) {
                newPassError = true;
                newPassConfirmError = true;
                hasErrors = true;
            }
        }

        oldPassErrorText = getString(R.string.ChangePassOldPassErrorLabel);
        newPassErrorText = getString(R.string.SignupPasswordErrorNoteLabel);
        newPassConfirmErrorText = getString(R.string.SignupNameErrorNoteLabel);

        // The helper notes, made visible by resetValidation, are hidden on every pass, whatever
        // the outcome.
        oldPassNote.setVisibility(View.GONE);
        newPassNote.setVisibility(View.GONE);
        newPassConfirmNote.setVisibility(View.GONE);

        if (!hasErrors) {
            // We'll let the server handle validation of the old pass (if it's even correct).
            return true;
        } else {
            Log.d(TAG, "Has errors");

            // Set all to success state icon by default - to clear any errors that were presented
            // before.
            oldPass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0,
                    R.drawable.ic_validation_success, 0);

            newPass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0,
                    R.drawable.ic_validation_success, 0);

            newPassConfirm.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0,
                    R.drawable.ic_validation_success, 0);

            if (oldPassError) {
                Log.d(TAG, "oldPassError");
                oldPass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0,
                        R.drawable.ic_validation_failure, 0);
                oldPassLayout.setError(oldPassErrorText);
                oldPassNote.setVisibility(View.GONE);
            } else {
                oldPassLayout.setError(null);
            }

            // The individual newPassError and newPassConfirmError checks below run after this
            // block and repeat its work. Their result is the final state for the icons and error
            // text of both new-password fields.
            if (newPassError && newPassConfirmError) {
                Log.d(TAG, "newPassError + newPassConfirmError");
                newPass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0,
                        R.drawable.ic_validation_failure, 0);

                newPassConfirm.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0,
                        R.drawable.ic_validation_failure, 0);

                newPassLayout.setError(newPassErrorText);
                newPassConfirmLayout.setError(newPassConfirmErrorText);
                newPassNote.setVisibility(View.GONE);
                newPassConfirmNote.setVisibility(View.GONE);

            } else {
                newPassLayout.setError(null);
                newPassConfirmLayout.setError(null);
            }

            if (newPassError) {
                Log.d(TAG, "newPassError");
                newPass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0,
                        R.drawable.ic_validation_failure, 0);
                newPassLayout.setError(newPassErrorText);
                newPassNote.setVisibility(View.GONE);
            } else {
                newPassLayout.setError(null);
            }

            if (newPassConfirmError) {
                Log.d(TAG, "newPassConfirmError");
                newPassConfirm.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0,
                        R.drawable.ic_validation_failure, 0);

                newPassConfirmLayout.setError(newPassConfirmErrorText);
                newPassConfirmNote.setVisibility(View.GONE);
            } else {
                newPassConfirmLayout.setError(null);
            }

            return false;
        }
    }

    /**
     * Restores the plain lock icon, clears every error flag, error text and layout error, and
     * shows the helper notes again. Validation relies on starting from this clean state.
     */
    private void resetValidation() {
        hasErrors = false;
        oldPassError = false;
        newPassError = false;
        newPassConfirmError = false;

        oldPass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0);
        newPass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0);
        newPassConfirm.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0);

        oldPassLayout.setError(null);
        newPassLayout.setError(null);
        newPassConfirmLayout.setError(null);

        oldPassErrorText = null;
        newPassErrorText = null;
        newPassConfirmErrorText = null;

        oldPassNote.setVisibility(View.VISIBLE);
        newPassNote.setVisibility(View.VISIBLE);
        newPassConfirmNote.setVisibility(View.VISIBLE);
    }

    /**
     * A new task starts only when none exists or the last one is no longer RUNNING.
     * THREAD_POOL_EXECUTOR runs it in parallel instead of on AsyncTask's default serial executor.
     */
    private void changePassword(String oldPassword, String newPassword) {
        if (changePasswordTask == null || changePasswordTask.getStatus() != AsyncTask.Status.RUNNING) {
            changePasswordTask = new ChangePasswordTask(this, oldPassword, newPassword);
            changePasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * onPreExecute shows a loading dialog under the tag "LoadingDialogFragment". onPostExecute
     * looks the dialog up by that same tag to dismiss it, so the two tags must match.
     */
    private class ChangePasswordTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private String oldPass, newPass;

        public ChangePasswordTask(Context context, String oldPass, String newPass) {
            this.context = context;
            this.oldPass = oldPass;
            this.newPass = newPass;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingDialogFragment d =
                    LoadingDialogFragment.newInstance(getString(R.string.DialogMessageChangingPassword));
            d.show(getSupportFragmentManager(), "LoadingDialogFragment");
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // When offline, no request is made. The task returns an unsuccessful response with
            // status -999, which onPostExecute turns into the no-connection message.
            if (!getApplicationManager().isOnline()) {
                Log.e(TAG, "ChangePasswordTask failed: offline");
                return new NetworkResponse(false, -999);
            } else {
                return ESAccountManager.getInstance().changePassword(context, oldPass, newPass);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);
            LoadingDialogFragment d = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag(
                    "LoadingDialogFragment");

            // dismissAllowingStateLoss avoids the exception a normal dismiss throws when the
            // activity has already saved its instance state.
            if (d != null) {
                d.dismissAllowingStateLoss();
            }

            // A null result is treated like a lost connection. Status -999 means no connection,
            // -996 means the internet permission was denied, and any other code shows the generic
            // change-password failure.
            if (result == null || !result.success) {
                // Something went wrong!
                submitButton.setEnabled(true);
                String error;

                if (result != null) {
                    switch (result.statusCode) {
                        case -999:
                            error = getString(R.string.ErrorNoConnection);
                            break;
                        case -996:
                            error = getString(R.string.ErrorPermissionDeniedInternet);
                            break;
                        default:
                            error = getString(R.string.ErrorChangePasswordFailed);
                            break;
                    }
                } else {
                    error = getString(R.string.ErrorNoConnection);
                }

                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();

            } else {
                // Successfully make a change
                Toast.makeText(getApplicationContext(), R.string.PasswordChangeSuccessful, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen at once, without asking, and drops whatever was
        // typed.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
