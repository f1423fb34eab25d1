/*
 * Lets the user add an email address to their account and verify it before returning to an event's
 * detail screen. onCreate loads the event named by the "EventID" extra, wires up two stacked forms
 * and, if an "EmailAddress" extra is present, sends at once. sendVerificationEmail validates the
 * text, checks the session and starts AddEmailTask. After the first success, that task cross-fades
 * from the input form to the verify form and switches isInputForm off. From then on the same
 * method serves as "resend", and ConfirmEmailTask re-pulls the profile to see whether the address
 * has been marked verified. Both tasks read the shared emailAddress field.
 */
package com.telrerix.eventsential.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.model.ESAuthToken;
import com.telrerix.eventsential.util.Tools;

public class EventAuthAddEmailActivity extends EventBaseActivity {
    private static final String TAG = "EvAuthAddEmailAct";

    /**
     * Stays 0 when the intent has no "EventID" extra. Any exception from the lookup in onCreate,
     * including finding no matching row, finishes the activity.
     */
    private Long eventId = 0L;
    private Event event = null;
    /**
     * Set from the text field by sendVerificationEmail and read later by both background tasks
     * when they run. It is reset to null whenever validation or the session check fails.
     */
    private String emailAddress = null;
    /**
     * True until the first AddEmailTask succeeds. It selects which spinner and button the task
     * toggles, whether the form transition runs, and which default error message is shown.
     */
    private boolean isInputForm = true;

    private RelativeLayout inputForm;
    private EditText emailInput;
    private AppCompatButton addEmailButton;
    private ProgressBar addEmailSpinner;

    private RelativeLayout verifyForm;
    private TextView verifyHeader;
    private AppCompatButton verifyButton;
    private AppCompatButton resendButton;
    private ProgressBar verifySpinner;
    private ProgressBar resendSpinner;

    private TextView instructionsHeader;
    private TextView instructionsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_eventauth_addemail);

        eventId = getIntent().getLongExtra("EventID", 0);
        emailAddress = getIntent().getStringExtra("EmailAddress");
        try {
            // uniqueOrThrow makes a missing or ambiguous event land in the catch block, so the
            // rest of onCreate can assume event is non-null.
            event = getApplicationManager().getDaoSession().getEventDao().queryBuilder()
                    .where(EventDao.Properties.Id.eq(eventId)).uniqueOrThrow();
        } catch (Exception e) {
            Log.e(TAG, "Unable to load event");
            Toast.makeText(this, R.string.ErrorUnableToLoadEvent, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //Set up ActionBar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        int brandingColor = getBrandingColor();
        ActionBar bar = setUpActionBar(mToolbar, brandingColor, true);
        if (bar != null) {
            bar.setTitle(R.string.EventDownloadEmailPromptTitle);
        }

        //Assign helper variables to controls
        inputForm = (RelativeLayout) findViewById(R.id.inputForm);
        verifyForm = (RelativeLayout) findViewById(R.id.verifyForm);
        emailInput = (EditText) findViewById(R.id.emailInput);
        addEmailButton = (AppCompatButton) findViewById(R.id.addEmailButton);
        addEmailSpinner = (ProgressBar) findViewById(R.id.addEmailSpinner);
        verifyHeader = (TextView) findViewById(R.id.verifyHeader);
        verifyButton = (AppCompatButton) findViewById(R.id.verifyButton);
        resendButton = (AppCompatButton) findViewById(R.id.resendButton);
        verifySpinner = (ProgressBar) findViewById(R.id.verifySpinner);
        resendSpinner = (ProgressBar) findViewById(R.id.resendSpinner);
        instructionsHeader = (TextView) findViewById(R.id.instructionsHeader);
        instructionsText = (TextView) findViewById(R.id.instructionsText);

        //Tint spinners with the branding color
        addEmailSpinner.getIndeterminateDrawable().setColorFilter(brandingColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        verifySpinner.getIndeterminateDrawable().setColorFilter(brandingColor, android.graphics.PorterDuff.Mode.SRC_ATOP);

        //If instructions are provided, display them
        if (event.getAuthInstructions() != null && !event.getAuthInstructions().equals("null")) {
            instructionsText.setText(event.getAuthInstructions());
            instructionsText.setVisibility(View.VISIBLE);
            instructionsHeader.setVisibility(View.VISIBLE);
        } else {
            instructionsText.setVisibility(View.GONE);
            instructionsHeader.setVisibility(View.GONE);
        }

        //Set click listeners
        addEmailButton.setSupportBackgroundTintList(Tools.getPressableColorStateList(brandingColor));
        addEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationEmail();
            }
        });
        verifyButton.setSupportBackgroundTintList(Tools.getPressableColorStateList(brandingColor));
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmEmail();
            }
        });
        resendButton.setTextColor(brandingColor);
        // Resend reuses the same method as the add button; AddEmailTask tells the two apart only
        // through isInputForm.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationEmail();
            }
        });
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the IME "done" action, on any callback without a key event, or on the
                // Enter key. In each case it routes through the add button so that behaviour stays
                // identical to a tap.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    addEmailButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // An address passed in the intent is pre-filled and submitted immediately, without waiting
        // for the user to tap the button.
        if (!TextUtils.isEmpty(emailAddress)) {
            emailInput.setText(emailAddress);
            sendVerificationEmail();
        }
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
     * Runs on the UI thread. It validates, checks the session, may exit early, and otherwise fills
     * the verify header and hands off to AddEmailTask.
     */
    private void sendVerificationEmail() {
        //Hide keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard first so it is dismissed even when validation then rejects the input.
        inputMethodManager.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);

        //Validate input
        emailAddress = emailInput.getText().toString();
        if (TextUtils.isEmpty(emailAddress) || !emailAddress.contains("@") || !emailAddress.contains(".")) {
            emailAddress = null;
            Toast.makeText(this, R.string.ErrorEnterYourEmail, Toast.LENGTH_SHORT).show();
            return;
        }

        //Verify user is properly logged in
        ESAccountManager accountManager = ESAccountManager.getInstance();
        UserProfile userProfile = accountManager.getMyProfile(this);
        // A profile with its own non-empty email address is required before another address can be
        // added. Without one, the user gets the invalid-session message.
        if (userProfile == null || TextUtils.isEmpty(userProfile.getEmailAddress())) {
            emailAddress = null;
            Toast.makeText(this, R.string.ErrorInvalidSession, Toast.LENGTH_SHORT).show();
            return;
        }

        //Return early if email address is already in user's account and already verified
        if (accountManager.hasEmailAddress(emailAddress) && accountManager.isEmailAddressVerified(emailAddress)) {
            returnToEventDetails();
            return;
        }

        //Assemble contact information for verify form
        String verifyHeaderLabel = getString(R.string.EventAuthAddEmailSentText).replace("[email]", emailAddress);
        verifyHeader.setText(verifyHeaderLabel);

        //Kick off "add email address" task in background
        new AddEmailTask(EventAuthAddEmailActivity.this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only re-reads the profile from the server; it does not send any code or token of its own.
     */
    private void confirmEmail() {
        new ConfirmEmailTask(EventAuthAddEmailActivity.this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void returnToEventDetails() {
        // Starts a fresh EventDetailActivity carrying the same event id and finishes this one,
        // instead of popping back to an earlier instance.
        Intent i = new Intent(EventAuthAddEmailActivity.this, EventDetailActivity.class);
        i.putExtra("EventID", eventId);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back uses the same route as the toolbar's home button.
        returnToEventDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnToEventDetails();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the server-side verification state for emailAddress. onPreExecute and onPostExecute
     * swap the verify button and its spinner around the network call.
     */
    private class ConfirmEmailTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;

        ConfirmEmailTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            verifyButton.setVisibility(View.INVISIBLE);
            verifySpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            if (!getApplicationManager().isOnline()) {
                // -999 marks "offline". onPostExecute maps it to the no-connection message.
                return new NetworkResponse(false, -999);
            } else {
                // The refreshed profile is what isEmailAddressVerified consults in onPostExecute.
                return ESAccountManager.getInstance().pullProfileFromAPI(context);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // Controls are restored before the result is examined, so the button comes back on
            // success and on failure alike.
            verifyButton.setVisibility(View.VISIBLE);
            verifySpinner.setVisibility(View.INVISIBLE);
            if (response.success) {
                // A successful pull is not enough: the address must also now be reported as
                // verified, otherwise the "not confirmed" message is shown and the user stays on
                // the verify form.
                if (ESAccountManager.getInstance().isEmailAddressVerified(emailAddress)) {
                    Toast.makeText(context, R.string.EventAuthAddEmailVerified, Toast.LENGTH_SHORT).show();
                    returnToEventDetails();
                } else {
                    Toast.makeText(context, R.string.ErrorEmailNotConfirmed, Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e(TAG, "ConfirmEmailTask failed: " + response.statusCode);
                String appropriateErrorMessage;
                // 401, -999 and -996 get specific messages; any other failure code shows the
                // generic "not confirmed" text.
                switch (response.statusCode) {
                    case 401:
                        appropriateErrorMessage = getString(R.string.ErrorInvalidSession);
                        break;
                    case -999:
                        appropriateErrorMessage = getString(R.string.ErrorNoConnection);
                        break;
                    case -996:
                        appropriateErrorMessage = getString(R.string.ErrorPermissionDeniedInternet);
                        break;
                    default:
                        appropriateErrorMessage = getString(R.string.ErrorEmailNotConfirmed);
                        break;
                }
                Toast.makeText(context, appropriateErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends emailAddress to the server to add it to the account. The same task serves both the
     * first submission (isInputForm true) and later resends.
     */
    private class AddEmailTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;

        AddEmailTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // In input mode the add button, spinner and text field are toggled; in verify mode
            // only the resend button and its spinner are.
            if (isInputForm) {
                addEmailSpinner.setVisibility(View.VISIBLE);
                addEmailButton.setVisibility(View.INVISIBLE);
                // Locks the text so emailAddress cannot be edited while the request runs. It is
                // re-enabled only on failure, so after success the address stays fixed for later
                // resends.
                emailInput.setEnabled(false);
            } else {
                resendButton.setVisibility(View.INVISIBLE);
                resendSpinner.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            if (!getApplicationManager().isOnline()) {
                return new NetworkResponse(false, -999);
            } else {
                ESAuthToken token = ESAccountManager.getInstance().getToken(context, false);
                if (token == null || TextUtils.isEmpty(token.getToken())) {
                    Log.e(TAG, "Failed to acquire auth token");
                    // A missing or empty token is reported as a failure without a specific status
                    // code, so the switch in onPostExecute shows its mode-dependent default
                    // message.
                    return new NetworkResponse(false);
                }
                return NetworkDelegate.getInstance().addEmailAddress(context, token.getToken(), emailAddress);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // Progress controls are restored first, regardless of the outcome.
            if (isInputForm) {
                addEmailSpinner.setVisibility(View.INVISIBLE);
                addEmailButton.setVisibility(View.VISIBLE);
            } else {
                resendSpinner.setVisibility(View.INVISIBLE);
                resendButton.setVisibility(View.VISIBLE);
            }
            if (response.success) {
                if (isInputForm) {
                    // Records the address locally as unverified. The early-return check in
                    // sendVerificationEmail therefore does not skip a later resend for it.
                    ESAccountManager.getInstance().addEmailAddress(emailAddress, false);
                    // Flipped before the animation starts, so a resend tapped during the
                    // transition already takes the verify-mode path.
                    isInputForm = false;
                    verifyForm.setVisibility(View.VISIBLE);
                    // The verify form is made visible at alpha 0 so it starts transparent when the
                    // fade-in begins.
                    verifyForm.setAlpha(0);
                    ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(verifyForm, View.ALPHA, 0, 1);
                    ObjectAnimator shiftInAnimation = ObjectAnimator.ofFloat(verifyForm, View.TRANSLATION_X, 100, 0);
                    ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(inputForm, View.ALPHA, 1, 0);
                    ObjectAnimator shiftOutAnimation = ObjectAnimator.ofFloat(inputForm, View.TRANSLATION_X, 0, -100);
                    // Only the fade-out needs a listener. Setting the input form to GONE at the
                    // end removes it from layout and touch handling once it is invisible.
                    fadeOutAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            //Unused
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            inputForm.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            //Unused
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            //Unused
                        }
                    });
                    AnimatorSet cardTransitionSet = new AnimatorSet();
                    // Over 500 ms, the verify form fades in while sliding from 100 px right to its
                    // place, and the input form fades out while sliding 100 px left.
                    cardTransitionSet.setDuration(500);
                    cardTransitionSet.playTogether(
                            fadeInAnimation, shiftInAnimation,
                            fadeOutAnimation, shiftOutAnimation
                    );
                    cardTransitionSet.start();
                } else {
                    // A successful resend shows only a toast with the address filled in, since the
                    // verify form is already on screen.
                    String confirmationMessage = getString(R.string.EventAuthAddEmailSentToast).replace("[email]", emailAddress);
                    Toast.makeText(context, confirmationMessage, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (isInputForm) {
                    // Only the input form's field was disabled in onPreExecute, so only it needs
                    // re-enabling so the user can correct the address.
                    emailInput.setEnabled(true);
                }
                Log.e(TAG, "AddEmailTask failed: "+response.statusCode);
                String appropriateErrorMessage;
                switch (response.statusCode) {
                    case 401:
                        appropriateErrorMessage = getString(R.string.ErrorInvalidSession);
                        break;
                    // Only this task maps 409, meaning the address is already in use. The
                    // message's [email] placeholder is filled with that address.
                    case 409:
                        appropriateErrorMessage = getString(R.string.ErrorEmailInUse).replace("[email]", emailAddress);
                        break;
                    case -999:
                        appropriateErrorMessage = getString(R.string.ErrorNoConnection);
                        break;
                    case -996:
                        appropriateErrorMessage = getString(R.string.ErrorPermissionDeniedInternet);
                        break;
                    default:
                        // The fallback message depends on the mode: "failed to add" for the first
                        // submission, "failed to resend" afterwards.
                        if (isInputForm) {
                            appropriateErrorMessage = getString(R.string.ErrorFailedToAdd);
                        } else {
                            appropriateErrorMessage = getString(R.string.ErrorFailedToResendVerificationEmail);
                        }
                        break;
                }
                Toast.makeText(context, appropriateErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
