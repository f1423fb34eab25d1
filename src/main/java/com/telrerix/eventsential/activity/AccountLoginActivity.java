/*
 * Runs the account screen, where one form serves four modes (sign-up, login, password reset and a
 * forced re-login for the current user) and each submit is sent through a background task.
 * onCreate reads the launch extras, wires the buttons and picks a starting mode; setFormMode then
 * shows or hides fields, and every submit passes through validateFormInput before the task for the
 * current formMode is started. Each task shows a shared loading dialog, calls the account or
 * network layer off the main thread, and in onPostExecute re-enables the submit button, closes the
 * dialog by tag and either finishes or shows a toast. In re-login mode, closing or pressing back
 * opens a logout prompt instead of leaving the screen, and confirming it runs ClearUserDataTask,
 * which restarts the app at AppLoaderActivity.
 */
package com.telrerix.eventsential.activity;

import android.animation.LayoutTransition;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ES2AuthDataManager;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.model.ESAccountInfo;
import com.telrerix.eventsential.util.SettingsManager;
import com.telrerix.eventsential.util.SimpleLayoutTransition;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountLoginActivity extends BaseActivity {

    /**
     * Log tag shared by the activity and all its inner tasks.
     */
    private static final String TAG = "AcctSignupAct";


    /**
     * Selects which fields, notes and buttons setFormMode shows, which checks validateFormInput
     * runs, and which task the submit button starts. RELOGIN behaves like LOGIN on submit but adds
     * the logout button and requires the same user to log back in.
     */
    private enum FormMode {
        LOGIN,
        SIGNUP,
        RESET,
        RELOGIN
    }


    /**
     * Kept in a field so logOut can check whether a previous clear is still RUNNING before
     * starting another one; null until the first logout.
     */
    private ClearUserDataTask               clearUserDataTask;

    private ImageButton                     close;
    private TextView                        rider;
    private ImageView                       logo;
    private RelativeLayout                  container;
    private TextInputEditText               email1;
    private TextInputEditText               email2;
    private TextInputEditText               password;
    private TextInputEditText               firstName;
    private TextInputEditText               lastName;
    private TextView                        emailNote1;
    private TextView                        emailNote2;
    private TextView                        passNote;
    private TextView                        nameNote;
    private TextView                        privacyPolicy;
    private AppCompatButton                 switchToLoginModeButton;
    private AppCompatButton                 switchToSignupModeButton;
    private AppCompatButton                 forgotPasswordButton;
    private AppCompatButton                 whatsMyAccountButton;
    private AppCompatButton                 submitButton;
    private AppCompatButton                 logoutButton;
    private TextInputLayout                 emailLayout1;
    private TextInputLayout                 emailLayout2;
    private TextInputLayout                 passwordLayout;
    private TextInputLayout                 firstNameLayout;
    private TextInputLayout                 lastNameLayout;


    /**
     * Error messages chosen by validateFormInput for the current mode and then shown on the
     * matching TextInputLayout. resetValidation sets them back to null.
     */
    private String                          emailErrorText1 = null;
    private String                          emailErrorText2 = null;
    private String                          passErrorText = null;
    private String                          nameErrorText = null;

    /**
     * Filled only in re-login mode from the stored profile. The id is compared with the account id
     * after login, and the display name is put into the wrong-user message.
     */
    private String                          reloginUserId = null;
    private String                          reloginDisplayName = null;
    /**
     * Taken from the launch extras, where 0 means none. After a successful login a positive
     * tenantId triggers fetchOrganizationDetails, and a positive eventId reopens that event in the
     * restricted-event flow.
     */
    private long                            tenantId = 0L;
    private long                            eventId = 0L;

    /**
     * Per-field failure flags set by validateFormInput. hasErrors is the overall result, and the
     * others decide which fields get the failure icon and error text.
     */
    private boolean                         hasErrors = false;
    private boolean                         emailError1 = false;
    private boolean                         emailError2 = false;
    private boolean                         passError = false;
    private boolean                         fNameError = false;
    private boolean                         lNameError = false;

    /**
     * Launch flags read once in onCreate. isOneTimeUpgrade pre-fills the email and passes the old
     * auth token to sign-up or login. isReloginPrompt locks the form into RELOGIN and changes how
     * closing behaves. isAuthenticatingForRestrictedEvent postpones the catalog fetch and reopens
     * the event instead.
     */
    private boolean                         isOneTimeUpgrade = false;
    private boolean                         isReloginPrompt = false;
    private boolean                         isAuthenticatingForRestrictedEvent = false;

    /**
     * Current mode. The submit handler reads it to choose between doSignup, doLogin and
     * doPasswordReset, so it must always match what setFormMode last laid out.
     */
    private FormMode formMode = FormMode.LOGIN;


    /**
     * Builds the form, reads the launch extras and chooses the first mode. Re-login needs a stored
     * profile, so the method finishes early without wiring any listener if none is found.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accountsignup);
        setUpStatusBar(ContextCompat.getColor(this, R.color.SystemHeaderBackground));

        isOneTimeUpgrade = getIntent().getBooleanExtra("IsOneTimeUpgrade", false);
        isReloginPrompt = getIntent().getBooleanExtra("IsReloginPrompt", false);
        isAuthenticatingForRestrictedEvent = getIntent().getBooleanExtra("IsAuthenticatingForRestricted", false);
        eventId = getIntent().getLongExtra("EventID", 0L);
        tenantId = getIntent().getLongExtra("TenantID", 0L);

        container = (RelativeLayout) findViewById(R.id.formFieldContainer);
        logo = (ImageView) findViewById(R.id.esLogo);
        close = (ImageButton) findViewById(R.id.close);
        rider = (TextView) findViewById(R.id.rider);
        email1 = (TextInputEditText) findViewById(R.id.emailInput1);
        email2 = (TextInputEditText) findViewById(R.id.emailInput2);
        password = (TextInputEditText) findViewById(R.id.passwordInput);
        firstName = (TextInputEditText) findViewById(R.id.firstNameInput);
        lastName = (TextInputEditText) findViewById(R.id.lastNameInput);
        emailNote1 = (TextView) findViewById(R.id.emailNote1);
        emailNote2 = (TextView) findViewById(R.id.emailNote2);
        passNote = (TextView) findViewById(R.id.passwordNote);
        nameNote = (TextView) findViewById(R.id.nameNote);
        privacyPolicy = (TextView) findViewById(R.id.privacyPolicy);
        switchToLoginModeButton = (AppCompatButton) findViewById(R.id.switchToLoginModeButton);
        switchToSignupModeButton = (AppCompatButton) findViewById(R.id.switchToSignupModeButton);
        forgotPasswordButton = (AppCompatButton) findViewById(R.id.forgotPasswordButton);
        whatsMyAccountButton = (AppCompatButton) findViewById(R.id.whatsMyAccountButton);
        submitButton = (AppCompatButton) findViewById(R.id.submitButton);
        logoutButton = (AppCompatButton) findViewById(R.id.logoutButton);
        emailLayout1 = (TextInputLayout) findViewById(R.id.emailLayout1);
        emailLayout2 = (TextInputLayout) findViewById(R.id.emailLayout2);
        passwordLayout = (TextInputLayout) findViewById(R.id.passwordLayout);
        firstNameLayout = (TextInputLayout) findViewById(R.id.firstNameLayout);
        lastNameLayout = (TextInputLayout) findViewById(R.id.lastNameLayout);

        // Sets the default left icons. resetValidation and the error path of validateFormInput
        // reapply these same icons, adding the failure icon on the right when a field is invalid.
        email1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_mail, 0, 0, 0);
        email2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_mail, 0, 0, 0);
        password.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0);
        firstName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_person, 0, 0, 0);
        lastName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_person, 0, 0, 0);

        // Fields that appear are delayed by 500 ms so they animate in after the other views move.
        // The mode-switch handlers set the CHANGE_APPEARING delay to 0 on this same transition.
        SimpleLayoutTransition transition = new SimpleLayoutTransition(this);
        transition.setStartDelay(LayoutTransition.APPEARING, 500L);
        container.setLayoutTransition(transition);

        ViewCompat.setBackgroundTintList(submitButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.ThemeColor)));
        ViewCompat.setBackgroundTintList(logoutButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.SystemRed)));

        // For the one-time upgrade, the email saved by the older sync login is pre-filled so the
        // user only has to type a password. An empty stored value leaves the field blank.
        if(isOneTimeUpgrade) {
            final String email = ES2AuthDataManager.getSyncEmail(this);
            if (!TextUtils.isEmpty(email))
                email1.setText(email);
        }

        // Re-login must confirm the same user, so the current profile's id and name are kept for
        // LoginTask and its failure message. With no profile there is nothing to compare against,
        // so the screen closes at once.
        if(isReloginPrompt) {
            final UserProfile profile = ESAccountManager.getInstance().getMyProfile(this);
            if (profile == null) {
                Log.e(TAG, "Unable to locate user's existing profile data; closing relogin prompt");
                finish();
                return;
            } else {
                reloginUserId = profile.getId();
                // Builds the name used in the wrong-user message, for example "Ana" and "Ruiz"
                // become "Ana Ruiz".
                reloginDisplayName = profile.getGivenName()+" "+profile.getFamilyName();
            }
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
            }
        });

        // Going back to login clears old validation state first, so error icons from another mode
        // don't carry over. In re-login mode this button leads back to RELOGIN, not LOGIN, so the
        // logout button and the identity check remain.
        switchToLoginModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LayoutTransition transition = container.getLayoutTransition();
                transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
                container.setLayoutTransition(transition);
                resetValidation();
                if(isReloginPrompt)
                    setFormMode(FormMode.RELOGIN);
                else
                    setFormMode(FormMode.LOGIN);
            }
        });

        // Switches to reset mode, where only the email field is used. Earlier errors are cleared
        // first.
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LayoutTransition transition = container.getLayoutTransition();
                transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
                container.setLayoutTransition(transition);
                resetValidation();
                setFormMode(FormMode.RESET);
            }
        });

        // Opens an in-app web page that explains which account to use, titled with the matching
        // label.
        whatsMyAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountLoginActivity.this, WebViewActivity.class);
                intent.putExtra("URL", "https://www.vendor.example/MyAppAccount.aspx");
                intent.putExtra("Title", getString(R.string.LoginFormWhatsMyAccountLabel));
                startActivity(intent);
            }
        });

        switchToSignupModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LayoutTransition transition = container.getLayoutTransition();
                transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
                container.setLayoutTransition(transition);
                resetValidation();
                setFormMode(FormMode.SIGNUP);
            }
        });

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountLoginActivity.this, WebViewActivity.class);
                intent.putExtra("URL", "https://www.vendor.example/privacy");
                intent.putExtra("Title", getString(R.string.LoginFormPrivacyPolicy));
                startActivity(intent);
            }
        });

        // Nothing is sent until the form passes validation for the current mode. The button is
        // then disabled so a second tap can't start a duplicate task, and each task's
        // onPostExecute enables it again. The keyboard is hidden so toasts and the loading dialog
        // are not covered.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateFormInput()) {
                    submitButton.setEnabled(false);
                    final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    if(imm != null) {
                        imm.hideSoftInputFromWindow(submitButton.getWindowToken(), 0);
                    }
                    switch (formMode) {
                        case SIGNUP:
                            doSignup();
                            break;
                        case LOGIN:
                            doLogin();
                            break;
                        // Re-login uses the same login request. The check that the same user
                        // logged in happens inside LoginTask.
                        case RELOGIN:
                            doLogin();
                            break;
                        case RESET:
                            doPasswordReset();
                            break;
                    }
                }
            }
        });

        // In re-login mode this button is the only one visible with it, and closeWindow routes it
        // to the logout confirmation.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
            }
        });

        // A missing or empty action falls back to sign-up. Any value other than "AccountLogin" or
        // "AccountReset" also ends in SIGNUP. A re-login prompt overrides whatever action was
        // passed.
        String action = getIntent().getStringExtra("AccountAction");
        if(TextUtils.isEmpty(action))
            action = "AccountSignup";
        if(isReloginPrompt) {
            setFormMode(FormMode.RELOGIN);
        } else if(action.equals("AccountLogin")){
            setFormMode(FormMode.LOGIN);
        } else if(action.equals("AccountReset")){
            setFormMode(FormMode.RESET);
        } else {
            setFormMode(FormMode.SIGNUP);
        }
    }

    /**
     * Shared by the close button, the logout button and back presses. During re-login the user can
     * only leave by confirming a logout; otherwise the keyboard is hidden and the screen finishes.
     */
    private void closeWindow() {
        if(isReloginPrompt) {
            displayLogoutPrompt();
        } else {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(close.getWindowToken(), 0);
            finish();
        }
    }

    /**
     * Returns every field to the neutral state: flags cleared, default icons, no error text, and
     * all four notes visible. validateFormInput calls this first, so each validation starts from a
     * clean state before hiding the notes that apply.
     */
    private void resetValidation() {
        hasErrors = false;
        emailError1 = false;
        emailError2 = false;
        passError = false;
        fNameError = false;
        lNameError = false;
        email1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_mail, 0, 0, 0);
        email2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_mail, 0, 0, 0);
        password.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0);
        firstName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_person, 0, 0, 0);
        lastName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_person, 0, 0, 0);
        emailLayout1.setError(null);
        emailLayout2.setError(null);
        passwordLayout.setError(null);
        firstNameLayout.setError(null);
        lastNameLayout.setError(null);
        emailErrorText1 = null;
        emailErrorText2 = null;
        passErrorText = null;
        nameErrorText = null;
        emailNote1.setVisibility(View.VISIBLE);
        emailNote2.setVisibility(View.VISIBLE);
        passNote.setVisibility(View.VISIBLE);
        nameNote.setVisibility(View.VISIBLE);
    }

    /**
     * Lays out the form for one mode by setting visibility, rider text, submit label and keyboard
     * focus order, and stores the mode for the submit handler. Every branch also resets the
     * CHANGE_APPEARING delay to 0, so this method gives the same timing even when called without a
     * switch button.
     */
    private void setFormMode(FormMode mode) {
        formMode = mode;
        if(mode == FormMode.SIGNUP) {
            final LayoutTransition transition = container.getLayoutTransition();
            transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
            container.setLayoutTransition(transition);
            rider.setText(R.string.LoginFormSignupRider);
            password.setVisibility(View.VISIBLE);
            firstName.setVisibility(View.VISIBLE);
            lastName.setVisibility(View.VISIBLE);
            emailNote1.setText(R.string.SignupEmailNoteLabel);
            emailNote1.setVisibility(View.VISIBLE);
            emailLayout2.setVisibility(View.VISIBLE);
            passNote.setVisibility(View.VISIBLE);
            nameNote.setVisibility(View.VISIBLE);
            forgotPasswordButton.setVisibility(View.GONE);
            whatsMyAccountButton.setVisibility(View.GONE);
            switchToSignupModeButton.setVisibility(View.GONE);
            switchToLoginModeButton.setVisibility(View.VISIBLE);
            submitButton.setText(R.string.LoginFormSignupButtonLabel);
            logoutButton.setVisibility(View.GONE);
            // In sign-up, Next moves from the first email to the confirmation email, and from the
            // password to the first name.
            email1.setNextFocusDownId(R.id.emailInput2);
            password.setNextFocusDownId(R.id.firstNameInput);
        } else if(mode == FormMode.LOGIN) {
            final LayoutTransition transition = container.getLayoutTransition();
            transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
            container.setLayoutTransition(transition);
            rider.setText(R.string.LoginFormLoginRider);
            firstName.setVisibility(View.GONE);
            lastName.setVisibility(View.GONE);
            emailNote1.setVisibility(View.GONE);
            emailLayout2.setVisibility(View.GONE);
            emailNote2.setVisibility(View.GONE);
            password.setVisibility(View.VISIBLE);
            passNote.setVisibility(View.GONE);
            nameNote.setVisibility(View.GONE);
            forgotPasswordButton.setVisibility(View.VISIBLE);
            whatsMyAccountButton.setVisibility(View.VISIBLE);
            switchToLoginModeButton.setVisibility(View.GONE);
            switchToSignupModeButton.setVisibility(View.VISIBLE);
            submitButton.setText(R.string.LoginFormLoginButtonLabel);
            logoutButton.setVisibility(View.GONE);
            // Login skips the hidden name and confirmation fields: Next moves from email to
            // password and then to the submit button.
            email1.setNextFocusDownId(R.id.passwordInput);
            password.setNextFocusDownId(R.id.submitButton);
        } else if(mode == FormMode.RESET) {
            final LayoutTransition transition = container.getLayoutTransition();
            transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
            container.setLayoutTransition(transition);
            rider.setText(R.string.ForgotPassRider);
            emailNote1.setText(R.string.ForgotPassNoteLabel);
            emailNote1.setVisibility(View.VISIBLE);
            emailLayout2.setVisibility(View.GONE);
            emailNote2.setVisibility(View.GONE);
            password.setVisibility(View.GONE);
            passNote.setVisibility(View.GONE);
            firstName.setVisibility(View.GONE);
            lastName.setVisibility(View.GONE);
            nameNote.setVisibility(View.GONE);
            forgotPasswordButton.setVisibility(View.GONE);
            whatsMyAccountButton.setVisibility(View.GONE);
            switchToLoginModeButton.setVisibility(View.VISIBLE);
            // Reset reuses the switch-to-login button with a different label as its way back to
            // login.
            switchToLoginModeButton.setText(R.string.ForgotPassLoginLinkLabel);
            switchToSignupModeButton.setVisibility(View.GONE);
            submitButton.setText(R.string.ForgotPassButtonLabel);
            logoutButton.setVisibility(View.GONE);
            // Reset has only the email field, so Next goes straight to submit.
            email1.setNextFocusDownId(R.id.submitButton);
        } else if(mode == FormMode.RELOGIN) {
            final LayoutTransition transition = container.getLayoutTransition();
            transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
            container.setLayoutTransition(transition);
            rider.setText(getString(R.string.LoginFormReloginRider));
            firstName.setVisibility(View.GONE);
            lastName.setVisibility(View.GONE);
            emailNote1.setVisibility(View.GONE);
            emailLayout2.setVisibility(View.GONE);
            emailNote2.setVisibility(View.GONE);
            password.setVisibility(View.VISIBLE);
            passNote.setVisibility(View.GONE);
            nameNote.setVisibility(View.GONE);
            // Same layout as LOGIN, except that sign-up can't be reached and the logout button is
            // shown as the way to leave the prompt.
            forgotPasswordButton.setVisibility(View.VISIBLE);
            whatsMyAccountButton.setVisibility(View.VISIBLE);
            switchToLoginModeButton.setVisibility(View.GONE);
            switchToSignupModeButton.setVisibility(View.GONE);
            submitButton.setText(R.string.LoginFormReloginButtonLabel);
            logoutButton.setVisibility(View.VISIBLE);
            email1.setNextFocusDownId(R.id.passwordInput);
            password.setNextFocusDownId(R.id.submitButton);
        }
    }

    /**
     * Checks the fields the current mode uses. It returns true when none fail, and otherwise marks
     * each failing field and returns false. An email passes if it is non-empty and contains both
     * "@" and "." anywhere, so "x.y@z" passes and "user@host" fails. Names and password only need
     * to be non-empty.
     */
    private boolean validateFormInput() {
        resetValidation();
        final String email1Input = email1.getText().toString();
        final String email2Input = email2.getText().toString();
        final String passInput = password.getText().toString();
        final String fNameInput = firstName.getText().toString();
        final String lNameInput = lastName.getText().toString();

        if(formMode == FormMode.SIGNUP) { //Validate signup input:
            if(TextUtils.isEmpty(email1Input) || !email1Input.contains("@") || !email1Input.contains(".")) {
                emailError1 = true;
                hasErrors = true;
            }
            // A malformed confirmation email gets the 'required' message. The mismatch check below
            // then skips it, because emailError2 is already set.
            if(TextUtils.isEmpty(email2Input) || !email2Input.contains("@") || !email2Input.contains(".")) {
                emailErrorText2 = getString(R.string.SignupEmailRequiredErrorLabel);
                emailError2 = true;
                hasErrors = true;
            }
            if(!TextUtils.isEmpty(email1Input) && !TextUtils.isEmpty(email2Input) && !emailError2 && !email1Input.equals(email2Input)) {
                emailErrorText2 = getString(R.string.SignupEmailsDontMatchErrorLabel);
                emailError2 = true;
                hasErrors = true;
            }
            if(TextUtils.isEmpty(passInput)) {
                passError = true;
                hasErrors = true;
            }
            if(TextUtils.isEmpty(fNameInput)) {
                fNameError = true;
                hasErrors = true;
            }
            if(TextUtils.isEmpty(lNameInput)) {
                lNameError = true;
                hasErrors = true;
            }
            // Messages are chosen after the checks. They are only shown for fields whose flag is
            // set, so picking them when there is no error does no harm.
            emailErrorText1 = getString(R.string.SignupEmailRequiredErrorLabel);
            passErrorText = getString(R.string.SignupPasswordErrorNoteLabel);
            nameErrorText = getString(R.string.SignupNameErrorNoteLabel);
            // The helper notes are hidden whether or not errors were found, so once the user
            // submits they never stand beside the error text.
            nameNote.setVisibility(View.GONE);
            passNote.setVisibility(View.GONE);
            emailNote1.setVisibility(View.GONE);
        } else if(formMode == FormMode.LOGIN || formMode == FormMode.RELOGIN) { //Validate login input:
            if(TextUtils.isEmpty(email1Input) || !email1Input.contains("@") || !email1Input.contains(".")) {
                emailError1 = true;
                hasErrors = true;
            }
            if(TextUtils.isEmpty(passInput)) {
                passError = true;
                hasErrors = true;
            }
            emailErrorText1 = getString(R.string.SignupEmailRequiredErrorLabel);
            passErrorText = getString(R.string.SignupPasswordRequiredErrorLabel);
            nameErrorText = null;
            nameNote.setVisibility(View.GONE);
            passNote.setVisibility(View.GONE);
            emailNote1.setVisibility(View.GONE);
            emailNote2.setVisibility(View.GONE);
        } else if(formMode == FormMode.RESET) { //Validate reset input:
            // Reset checks only the email, with a message specific to reset.
            if(TextUtils.isEmpty(email1Input) || !email1Input.contains("@") || !email1Input.contains(".")) {
                emailError1 = true;
                hasErrors = true;
            }
            emailErrorText1 = getString(R.string.ForgotPassErrorNoteLabel);
            passErrorText = null;
            nameErrorText = null;
            nameNote.setVisibility(View.GONE);
            passNote.setVisibility(View.GONE);
            emailNote1.setVisibility(View.GONE);
        }

        //Update UI to present any detected validation errors:
        if(!hasErrors)
            return true;
        else {
            // Default icons are reapplied first, so a field that passed this time loses the
            // failure icon from an earlier attempt.
            email1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_mail, 0, 0, 0);
            email2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_mail, 0, 0, 0);
            password.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0);
            firstName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_person, 0, 0, 0);
            lastName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_person, 0, 0, 0);
            if (emailError1) {
                email1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_mail, 0, R.drawable.ic_validation_failure, 0);
                emailLayout1.setError(emailErrorText1);
                emailNote1.setVisibility(View.GONE);
            } else
                emailLayout1.setError(null);
            if (emailError2) {
                email2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_mail, 0, R.drawable.ic_validation_failure, 0);
                emailLayout2.setError(emailErrorText2);
                emailNote2.setVisibility(View.GONE);
            } else
                emailLayout2.setError(null);
            // Password and name errors are only shown in modes that display those fields. This
            // keeps hidden fields from getting error text even if their flags are set.
            if (passError && formMode != FormMode.RESET) {
                password.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, R.drawable.ic_validation_failure, 0);
                passwordLayout.setError(passErrorText);
                passNote.setVisibility(View.GONE);
            } else
                passwordLayout.setError(null);
            if (fNameError && formMode == FormMode.SIGNUP) {
                firstName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_person, 0, R.drawable.ic_validation_failure, 0);
                firstNameLayout.setError(nameErrorText);
                nameNote.setVisibility(View.GONE);
            } else
                firstNameLayout.setError(null);
            if (lNameError && formMode == FormMode.SIGNUP) {
                lastName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_person, 0, R.drawable.ic_validation_failure, 0);
                lastNameLayout.setError(nameErrorText);
                nameNote.setVisibility(View.GONE);
            } else
                lastNameLayout.setError(null);
            return false;
        }
    }

    /**
     * During the one-time upgrade the old auth token goes with the sign-up, so the account layer
     * can link the older account. Otherwise it is null, and CreateAccountTask then skips the
     * migration cleanup.
     */
    private void doSignup() {
        final String oldAuthToken = isOneTimeUpgrade ? ES2AuthDataManager.getAuthToken(this) : null;
        final CreateAccountTask signupTask = new CreateAccountTask(this,
                                                                   email1.getText().toString(),
                                                                   password.getText().toString(),
                                                                   firstName.getText().toString(),
                                                                   lastName.getText().toString(),
                                                                   oldAuthToken);
        // Runs on the thread pool instead of the serial default executor, so this request isn't
        // queued behind other AsyncTasks.
        signupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same token rule as sign-up. LoginTask clears the old auth data only when this token is
     * non-empty.
     */
    private void doLogin() {
        final String oldAuthToken = isOneTimeUpgrade ? ES2AuthDataManager.getAuthToken(this) : null;
        final LoginTask loginTask = new LoginTask(this,
                email1.getText().toString(),
                password.getText().toString(),
                oldAuthToken);
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends only the typed email. The result is reported by toast, and the screen stays open.
     */
    private void doPasswordReset() {
        final ResetPasswordTask resetTask = new ResetPasswordTask(this, email1.getText().toString());
        resetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    //-----------------------------------------------------------------------------------------------------------
    //Logout
    //-----------------------------------------------------------------------------------------------------------


    private void displayLogoutPrompt() {
        // Builds a two-button confirmation. Both answers look up the dialog by the tag used in
        // show() and dismiss it. Only the positive answer goes on to logOut, so cancelling leaves
        // the user on the re-login form.
        final MultiButtonDialogFragment yesNoFragment = MultiButtonDialogFragment.newInstance();
        final Bundle args = new Bundle();
        args.putInt("iconId", 0);
        args.putString("title", getString(R.string.DialogReloginCancelTitle));
        args.putString("message", getString(R.string.DialogReloginCancelMessage));
        args.putString("yesButtonText", getString(R.string.LogOut));
        args.putString("noButtonText", getString(R.string.Cancel));
        yesNoFragment.setArguments(args);
        yesNoFragment.setListener(new MultiButtonDialogFragmentListener() {
            @Override
            public void onPositiveActionSelected() {
                try {
                    // A failed lookup or dismiss is only logged, so logOut still runs when the
                    // dialog can't be closed.
                    MultiButtonDialogFragment frag = (MultiButtonDialogFragment) getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
                    if(frag != null)
                        frag.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, "Could not close dialog fragment");
                }
                logOut();
            }

            @Override
            public void onNegativeActionSelected() {
                try {
                    MultiButtonDialogFragment frag = (MultiButtonDialogFragment) getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
                    if(frag != null)
                        frag.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, "Could not close dialog fragment");
                }
            }

            @Override
            public void onNeutralActionSelected() {
            }
        });
        yesNoFragment.show(getSupportFragmentManager(), "YesNoDialogFragment");
    }

    /**
     * A logout is not started while an earlier one is still RUNNING, so repeated confirmations
     * don't clear the data twice. The reason text goes to terminateUserSession.
     */
    private void logOut() {
        if(clearUserDataTask == null || clearUserDataTask.getStatus() != AsyncTask.Status.RUNNING) {
            clearUserDataTask = new ClearUserDataTask(this, "User canceled out of re-login prompt");
            // Uses the default execute(), unlike the form tasks, which use the thread pool.
            clearUserDataTask.execute();
        }
    }

    /**
     * Ends the user session in the background while a loading dialog is shown. On success it
     * restarts the app from a fresh task; on failure it wipes the app data where the platform
     * allows it.
     */
    private class ClearUserDataTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String reason;

        public ClearUserDataTask(Context context, String reason) {
            this.context = context;
            this.reason = reason;
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            LoadingDialogFragment ldf = LoadingDialogFragment.newInstance(
                    getString(R.string.DialogMessageLoggingOut));
            ldf.show(getSupportFragmentManager(), "LoadingDialogFragment");
        }

        @Override
        protected Boolean doInBackground(Void... q) {
            Log.d(TAG, "Terminating user session...");
            return ESAccountManager.getInstance().terminateUserSession(context, reason);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The loading dialog is found by the tag used in onPreExecute. It is dismissed
            // allowing state loss, so this doesn't throw if the activity's state has already been
            // saved.
            LoadingDialogFragment f = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
            if(f != null) {
                f.dismissAllowingStateLoss();
            }
            // A null result counts as failure. On success the old task stack is cleared and
            // AppLoaderActivity starts in a new task, then finishAffinity closes this activity and
            // the others in its task.
            if(success != null && success) {
                Intent intent = new Intent(context, AppLoaderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Toast.makeText(context, R.string.ToastLoggedOut, Toast.LENGTH_SHORT).show();
                finishAffinity();
            } else {
                Log.e(TAG, "Failed to clear user data.");
                // On KitKat and later, clearApplicationUserData wipes all of the app's data as a
                // fallback. Older versions only show an error toast and keep the user on the
                // prompt.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                } else {
                    Toast.makeText(context, R.string.ErrorFailedToLogOut, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    //-----------------------------------------------------------------------------------------------------------
    //Lifecycle Overrides
    //-----------------------------------------------------------------------------------------------------------


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // In landscape the logo and rider text are hidden to leave vertical room for the form;
        // portrait shows them again.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            logo.setVisibility(View.GONE);
            rider.setVisibility(View.GONE);
        } else {
            logo.setVisibility(View.VISIBLE);
            rider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through closeWindow, so during re-login it opens the logout prompt
        // instead of leaving.
        closeWindow();
    }


    //-----------------------------------------------------------------------------------------------------------
    //Async Task Classes
    //-----------------------------------------------------------------------------------------------------------


    private class CreateAccountTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String email;
        private String password;
        private String firstName;
        private String lastName;
        private String oldAuthToken;
        /**
         * Written in doInBackground and read in onPostExecute. If it is still null, no toast is
         * shown.
         */
        private String failureMessage = null;

        public CreateAccountTask(Context context, String email, String password, String firstName, String lastName, String oldAuthToken) {
            super();
            this.context = context;
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.oldAuthToken = oldAuthToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is shown only when online. When offline, doInBackground returns
            // early and onPostExecute finds no dialog to dismiss.
            if(getApplicationManager().isOnline()) {
                final LoadingDialogFragment f = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageCreatingAccount));
                f.show(getSupportFragmentManager(), "LoadingDialogFragment");
            }
        }

        @Override
        protected Boolean doInBackground(Void... q) {
            if(!getApplicationManager().isOnline()) {
                Log.e(TAG, "CreateAccountTask failed: offline");
                failureMessage = getString(R.string.ErrorUnableToConnectFatal);
                return false;
            }
            // On failure the status code decides the message. A 400 tries to show the server's
            // first password error, a 409 names the email already in use, and any other code gives
            // a generic service message.
            final NetworkResponse response = ESAccountManager.getInstance().createAccount(context, email, password, firstName, lastName, oldAuthToken);
            if(response.success) {
                return true;
            } else {
                switch(response.statusCode) {
                    case 400: //Service rejected the sign up request
                        if(response.data != null) {
                            try {
                                // Reads the first entry of modelState.password from the response
                                // body. If any part is missing, parsing throws and the catch uses
                                // the generic validation message. An empty first entry leaves
                                // failureMessage null, so no toast is shown.
                                final JSONObject json = new JSONObject((String) response.data);
                                final JSONObject modelState = json.optJSONObject("modelState");
                                final JSONArray passwordErrors = modelState.optJSONArray("password");
                                final String errorMessage = passwordErrors.getString(0);
                                if(!TextUtils.isEmpty(errorMessage)) {
                                    failureMessage = errorMessage;
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to parse account creation failure message");
                                failureMessage = getString(R.string.ErrorValidationFailure);
                            }
                        } else {
                            Log.d(TAG, "Data was null");
                            failureMessage = getString(R.string.ErrorValidationFailure);
                        }
                        break;
                    case 409: //Email already in use
                        // The "[email]" placeholder in the string is replaced with the address the
                        // user typed.
                        failureMessage = getString(R.string.ErrorEmailInUse).replace("[email]", email);
                        break;
                    default: //Internal or unexpected/unhandled error.
                        failureMessage = getString(R.string.ErrorServiceUnavailable);
                        break;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            LoadingDialogFragment f = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
            if(f != null) {
                f.dismissAllowingStateLoss();
            }
            // The button is enabled again before the result is handled, so the user can retry
            // after a failure.
            submitButton.setEnabled(true);
            if(success) {
                // After an upgrade sign-up, the migration is marked as done and the old auth data
                // is cleared, so the older credentials are not used again.
                if(oldAuthToken != null) {
                    SettingsManager.setHasPerformedES2SyncAccountMigration(context, true);
                    ES2AuthDataManager.clearES2AuthenticationData(context);
                }
                // After sign-up the navigation menu is marked for rebuilding and the selected
                // event, if any, is fetched again, so the rest of the app picks up the new
                // session. The screen then closes.
                getApplicationManager().setRebuildNavMenu(true);
                final Event event = getApplicationManager().getSelectedEvent();
                if(event != null)
                    getApplicationManager().fetchEventDetails(event.getId(), event.getIsPreview(), event.getPreviewCode(), event.getLastVersion(), false, true, event.getCatchUpFrom(), event.getCaughtUpThrough());
                finish();
            } else {
                if(!TextUtils.isEmpty(failureMessage)) {
                    Toast.makeText(context, failureMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Logs in in the background and returns the raw NetworkResponse, which onPostExecute turns
     * into follow-up work or an error toast. The follow-up fetches run in doInBackground; the UI
     * and settings work runs in onPostExecute.
     */
    private class LoginTask extends AsyncTask<Void, Void, NetworkResponse>  {
        private Context context;
        private String email;
        private String password;
        private String oldAuthToken;
        /**
         * Set only when a re-login succeeds on the server but as another user. onPostExecute
         * checks it before the status code so the wrong-user message wins.
         */
        private boolean reloginFailed = false;

        public LoginTask(Context context, String email, String password, String oldAuthToken) {
            super();
            this.context = context;
            this.email = email;
            this.password = password;
            this.oldAuthToken = oldAuthToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(getApplicationManager().isOnline()) {
                final LoadingDialogFragment f = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoggingIn));
                f.show(getSupportFragmentManager(), "LoadingDialogFragment");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Void... q) {
            if(!getApplicationManager().isOnline()) {
                // Offline is reported with the same -999 code that onPostExecute maps to the
                // no-connection message. No request is made.
                return new NetworkResponse(false, -999);
            }
            NetworkResponse response = ESAccountManager.getInstance().login(context, email, password, oldAuthToken);
            if(response.success) {
                // The id comparison ignores case. A missing account or empty id counts as a
                // mismatch, and the response is replaced by a failure, so the follow-up fetches
                // below are skipped.
                if(isReloginPrompt) { //Verify that user logged in as the same user that is attempting to re-login
                    final ESAccountInfo account = ESAccountManager.getInstance().getAccountInfo(context);
                    if(account == null || TextUtils.isEmpty(account.getId()) || !account.getId().equalsIgnoreCase(reloginUserId)) {
                        reloginFailed = true;
                        return new NetworkResponse(false);
                    }
                }
                // These refreshes run only after a successful login: organization details when a
                // tenant was passed, then the selected event's details with the new session.
                if(tenantId > 0L)
                    getApplicationManager().fetchOrganizationDetails(tenantId);
                //Re-fetch Event Details
                final Event event = getApplicationManager().getSelectedEvent();
                if(event != null) {
                    getApplicationManager().fetchEventDetails(event.getId(),
                            event.getIsPreview(), event.getPreviewCode(), event.getLastVersion(),
                            false, true, event.getCatchUpFrom(), event.getCaughtUpThrough());
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            LoadingDialogFragment f = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
            if(f != null) {
                f.dismissAllowingStateLoss();
            }
            submitButton.setEnabled(true);
            // On success: rebuild the nav menu, refresh the profile, finish the upgrade migration
            // if an old token was sent, record a re-login, and either fetch the catalog or defer
            // it for a restricted event. The screen then closes.
            if(response != null && response.success) {
                getApplicationManager().setRebuildNavMenu(true);
                if(!isAuthenticatingForRestrictedEvent) {
                    //Automatically fetch org. catalog
                    getApplicationManager().fetchOrganizationCatalog(getApplicationContext());
                }
                ESAccountManager.getInstance().updateProfile(AccountLoginActivity.this.getApplicationContext());
                // Uses an emptiness check, so both null and "" skip the migration step.
                if(!TextUtils.isEmpty(oldAuthToken)) {
                    SettingsManager.setHasPerformedES2SyncAccountMigration(context, true);
                    ES2AuthDataManager.clearES2AuthenticationData(context);
                }
                if(isReloginPrompt)
                    ESAccountManager.getInstance().logSuccessfulRelogin();
                // For a restricted event the catalog update is left for the next event open, and
                // the event is opened again through EventLoaderActivity when an id was passed. An
                // id of 0 only finishes this screen.
                if(!isAuthenticatingForRestrictedEvent) {
                    Log.v(TAG, "Fetching organization catalog");
                    //Automatically fetch org. catalog
                    getApplicationManager().fetchOrganizationCatalog(getApplicationContext());
                } else {
                    Log.v(TAG, "Deferring organization catalog update");
                    getApplicationManager().setShouldUpdateOrgCatalogOnNextEventOpened(true);
                    if(eventId > 0L) {
                        Intent eventLoader = new Intent(context, EventLoaderActivity.class);
                        eventLoader.putExtra("EventID", eventId);
                        eventLoader.putExtra("IsAuthenticatingForRestricted", true);
                        startActivity(eventLoader);
                    }
                }
                finish();
            } else {
                final String errorMessage;
                // The "[name]" placeholder is replaced with the profile name captured in onCreate.
                // Other failures map the status code to a message, and a null response is treated
                // as no connection.
                if(reloginFailed) { //User logged in with a different user ID during re-login
                    errorMessage = getString(R.string.ReloginUserLoggedInAsDifferentUser).replace("[name]", reloginDisplayName);
                } else if (response != null) {
                    switch (response.statusCode) {
                        case -999: //No connection
                            errorMessage = getString(R.string.ErrorNoConnection);
                            break;
                        case 400: //Service rejected the login request
                            errorMessage = getString(R.string.ErrorInvalidLogin);
                            break;
                        case -996: //Internet permission denied
                            errorMessage = getString(R.string.ErrorPermissionDeniedInternet);
                            break;
                        default: //Internal or unexpected/unhandled error.
                            errorMessage = getString(R.string.ErrorServiceUnavailable);
                            break;
                    }
                } else {
                    errorMessage = getString(R.string.ErrorNoConnection);
                }
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks the service to send a password reset for the typed email and reports the result by
     * toast. It shows no loading dialog and leaves the form open whatever the result.
     */
    private class ResetPasswordTask extends AsyncTask<Void, Void, NetworkResponse>  {
        private Context context;
        private String email;

        public ResetPasswordTask(Context context, String email) {
            super();
            this.context = context;
            this.email = email;
        }

        @Override
        protected NetworkResponse doInBackground(Void... q) {
            // Offline returns the -999 code without a request, which onPostExecute maps to the
            // no-connection message.
            if(!getApplicationManager().isOnline()) {
                Log.e(TAG, "ResetPasswordTask failed: offline");
                return new NetworkResponse(false, -999);
            }
            return NetworkDelegate.getInstance().resetESAccountPassword(context, email);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // All handling is wrapped, so an exception here, including a null response, is logged
            // and no toast is shown.
            try {
                submitButton.setEnabled(true);
                // Success only confirms that the request was accepted. The user stays in reset
                // mode and can go back to login with the relabelled link.
                if(response.success) {
                    Toast.makeText(context, R.string.ForgotPassSuccessful, Toast.LENGTH_SHORT).show();
                } else {
                    String errorMessage;
                    switch(response.statusCode) {
                        case -999: //No connection
                            errorMessage = getString(R.string.ErrorNoConnection);
                            break;
                        case -996: //Internet permission denied
                            errorMessage = getString(R.string.ErrorPermissionDeniedInternet);
                            break;
                        // A 404 gets its own message, separate from the generic service error.
                        case 404:
                            errorMessage = getString(R.string.ForgotPassFailedNoMatch);
                            break;
                        default:
                            errorMessage = getString(R.string.ErrorServiceUnavailable);
                            break;
                    }
                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception caught in ResetPasswordTask.onPostExecute(): "+ex.getMessage());
            }
        }
    }
}
