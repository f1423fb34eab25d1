/*
 * Drives the account screens as a user would, against the local server, and checks each result
 * where it lands. setUp resets the server, loads the organization catalogue and builds
 * EventsActivity for tenant 2. form() then clicks through the pitch screen, building each screen
 * from the intent the previous one started, and returns AccountLoginActivity in the mode the
 * chosen pitch button selects. Results are read from field errors, the latest toast, the local
 * database, or the server itself through NetworkDelegate.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * C1–C3: the login button of an organization's events list opens AccountSalesPitchActivity, whose buttons open
 * this form to log in or create an account; the form's forgot-password mode resets a password.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;
    private EventsActivity events;

    @Before
    public void setUp() throws Exception {
        // Resetting first drops accounts made by earlier tests; without it, the account
        // anAccountIsCreatedAndSignedIn creates would still exist and the failed-login check in
        // emailsThatDifferAreRefusedByTheForm would break.
        server.reset();
        app = ApplicationManager.getInstance();
        app.fetchOrganizationCatalog(app);
        // The catalogue is awaited by polling the database until tenant 2, the one the events list
        // opens, is stored.
        Jobs.waitFor("the catalogue", () -> app.getDaoSession().getTenantDao().load(2L) != null);
        // As AppLoaderActivity opens an organization without the org menu; the list selects it on this device.
        events = Robolectric.buildActivity(EventsActivity.class, new Intent(app, EventsActivity.class).putExtra("TenantID", 2L)).setup().get();
    }

    /** Opens the pitch from the events list's login button, then the form through the pitch's button. */
    private AccountLoginActivity form(int pitchButton) {
        events.findViewById(R.id.login).performClick();
        // Robolectric records started activities instead of launching them, so each screen is
        // built from the intent its predecessor recorded.
        Intent pitch = shadowOf(events).getNextStartedActivity();
        AccountSalesPitchActivity salesPitch = Robolectric.buildActivity(AccountSalesPitchActivity.class, pitch).setup().get();
        salesPitch.findViewById(pitchButton).performClick();
        Intent form = shadowOf(salesPitch).getNextStartedActivity();
        // Both pitch buttons lead to this activity; the tests show that startButton's form takes
        // signup fields and switchToLoginModeButton's form takes a login.
        assertEquals(AccountLoginActivity.class.getName(), form.getComponent().getClassName());
        return Robolectric.buildActivity(AccountLoginActivity.class, form).setup().get();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(AccountLoginActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static String error(AccountLoginActivity form, int layoutId) {
        CharSequence error = ((TextInputLayout) form.findViewById(layoutId)).getError();
        // Returns null when the layout shows no error.
        return error == null ? null : error.toString();
    }

    private void waitForToast() throws Exception {
        // The toast follows the server's answer, so it is polled for rather than read at once.
        Jobs.waitFor("a message", () -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void theRightPasswordSignsInAndSendsTheSelectedOrganizations() throws Exception {
        final AccountLoginActivity form = form(R.id.switchToLoginModeButton);
        type(form, R.id.emailInput1, "alice@example.com");
        type(form, R.id.passwordInput, "alice-pass1");
        form.findViewById(R.id.submitButton).performClick();
        // A successful login finishes the form, and the wait ends once isFinishing is true.
        Jobs.waitFor("the login", form::isFinishing);

        ESAccountManager accounts = ESAccountManager.getInstance();
        assertTrue(accounts.isLoggedIn(app));
        assertEquals("alice@example.com", app.getDaoSession().getUserProfileDao().load("u-alice").getEmailAddress());
        // The server's copy of the profile, fetched with the token the app stored, must list
        // organization 2, the one opened in setUp, among its selected organizations.
        JSONArray selectedOnServer = new JSONObject((String) NetworkDelegate.getInstance()
                .getMyProfile(app, accounts.getToken(app, false).getToken()).data).getJSONArray("selectedOrgs");
        boolean sent = false;
        // The flag collects over every entry, so the position of organization 2 in the list does
        // not matter.
        for (int i = 0; i < selectedOnServer.length(); i++) sent |= selectedOnServer.getJSONObject(i).getLong("organizationID") == 2L;
        assertTrue(sent);
        // Back on the events list it came from.
        assertNull(shadowOf(form).getNextStartedActivity());
        // The form started nothing and the events list is still open, so finishing the form
        // returns to that list.
        assertFalse(events.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheRefusal() throws Exception {
        AccountLoginActivity form = form(R.id.switchToLoginModeButton);
        type(form, R.id.emailInput1, "alice@example.com");
        type(form, R.id.passwordInput, "not-her-password");
        form.findViewById(R.id.submitButton).performClick();
        waitForToast();
        // The refusal comes back as a toast, while the form stays open and the app stays signed
        // out.
        assertEquals(app.getString(R.string.ErrorInvalidLogin), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertFalse(ESAccountManager.getInstance().isLoggedIn(app));
    }

    @Test
    public void anEmptyOrMalformedEmailIsRefusedByTheForm() throws Exception {
        AccountLoginActivity form = form(R.id.switchToLoginModeButton);
        type(form, R.id.passwordInput, "alice-pass1");
        // An empty address and one without an at sign both get the same error label on the first
        // email's layout, and the submit button stays enabled.
        for (String email : new String[] {"", "alice-at-example"}) {
            type(form, R.id.emailInput1, email);
            form.findViewById(R.id.submitButton).performClick();
            assertEquals(app.getString(R.string.SignupEmailRequiredErrorLabel), error(form, R.id.emailLayout1));
            assertTrue(form.findViewById(R.id.submitButton).isEnabled());
        }
    }

    @Test
    public void anAccountIsCreatedAndSignedIn() throws Exception {
        // startButton opens the form for a new account, which takes the address twice plus a first
        // and last name.
        final AccountLoginActivity form = form(R.id.startButton);
        type(form, R.id.emailInput1, "dave@example.com");
        type(form, R.id.emailInput2, "dave@example.com");
        type(form, R.id.passwordInput, "dave-pass1");
        type(form, R.id.firstNameInput, "Dave");
        type(form, R.id.lastNameInput, "Diaz");
        form.findViewById(R.id.submitButton).performClick();
        Jobs.waitFor("the account", form::isFinishing);

        assertTrue(ESAccountManager.getInstance().isLoggedIn(app));
        assertEquals("Dave", ESAccountManager.getInstance().getMyProfile(app).getGivenName());
        // Logging in directly through NetworkDelegate proves the server holds the new account with
        // that password.
        assertTrue(NetworkDelegate.getInstance().loginWithESAccount(app, "dave@example.com", "dave-pass1", null).success);
    }

    @Test
    public void emailsThatDifferAreRefusedByTheForm() throws Exception {
        AccountLoginActivity form = form(R.id.startButton);
        type(form, R.id.emailInput1, "dave@example.com");
        type(form, R.id.emailInput2, "dave@example.org");
        type(form, R.id.passwordInput, "dave-pass1");
        type(form, R.id.firstNameInput, "Dave");
        type(form, R.id.lastNameInput, "Diaz");
        form.findViewById(R.id.submitButton).performClick();
        // The mismatch is reported on the second email's layout, and the failed login that follows
        // shows no account was made at the server.
        assertEquals(app.getString(R.string.SignupEmailsDontMatchErrorLabel), error(form, R.id.emailLayout2));
        assertFalse(NetworkDelegate.getInstance().loginWithESAccount(app, "dave@example.com", "dave-pass1", null).success);
    }

    @Test
    public void anEmailInUseIsRefusedByTheServer() throws Exception {
        AccountLoginActivity form = form(R.id.startButton);
        type(form, R.id.emailInput1, "bob@example.com");
        type(form, R.id.emailInput2, "bob@example.com");
        type(form, R.id.passwordInput, "another-pass");
        type(form, R.id.firstNameInput, "Bob");
        type(form, R.id.lastNameInput, "Again");
        form.findViewById(R.id.submitButton).performClick();
        waitForToast();
        // The expected text is the resource string with its [email] placeholder replaced by the
        // address typed.
        assertEquals(app.getString(R.string.ErrorEmailInUse).replace("[email]", "bob@example.com"), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void aKnownEmailGetsThePasswordReset() throws Exception {
        AccountLoginActivity form = form(R.id.switchToLoginModeButton);
        // The forgot-password button switches the same form, which then takes only the address.
        form.findViewById(R.id.forgotPasswordButton).performClick();
        type(form, R.id.emailInput1, "carol@example.com");
        form.findViewById(R.id.submitButton).performClick();
        waitForToast();
        assertEquals(app.getString(R.string.ForgotPassSuccessful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownEmailGetsNoPasswordReset() throws Exception {
        AccountLoginActivity form = form(R.id.switchToLoginModeButton);
        form.findViewById(R.id.forgotPasswordButton).performClick();
        type(form, R.id.emailInput1, "nobody@example.com");
        form.findViewById(R.id.submitButton).performClick();
        waitForToast();
        // An address the server does not know gets the no-match message instead of the success
        // one.
        assertEquals(app.getString(R.string.ForgotPassFailedNoMatch), ShadowToast.getTextOfLatestToast());
    }
}
