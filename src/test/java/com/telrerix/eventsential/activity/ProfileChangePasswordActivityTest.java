/*
 * Robolectric tests for the password-change screen, run against a stub server that is reset before
 * each test so the fixture account starts with its original password. setUp reaches the screen the
 * way a user would: it clicks the profile screen's change-password button and builds the activity
 * from the intent that click recorded. The submit helper fills the three fields and presses
 * submit. Each test then waits on the background job or idles the main looper, and checks toasts,
 * whether the screen finished, and which password the server now accepts by logging in again.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileChangePasswordActivityTest {

    /**
     * One server is shared by every test in the class; setUp resets it instead of starting a new
     * one per test.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;
    private ProfileChangePasswordActivity activity;

    @Before
    public void setUp() throws Exception {
        // Without this reset, a password changed by an earlier test would stay in place and the
        // old-password logins asserted below would fail.
        server.reset();
        app = SignedIn.asAlice();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)).setup().get();
        // The click only records the started intent on the profile's shadow; the next line builds
        // the activity from it, so the test fails if the button starts nothing.
        profile.findViewById(R.id.changePassword).performClick();
        activity = Robolectric.buildActivity(ProfileChangePasswordActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theNewPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        submit("alice-pass1", "alice-pass2", "alice-pass2");
        // The change runs off the main thread, and the screen finishing is the success signal, so
        // the test polls isFinishing instead of sleeping.
        Jobs.waitFor("the password changed", activity::isFinishing);
        assertEquals(app.getString(R.string.PasswordChangeSuccessful), ShadowToast.getTextOfLatestToast());

        ESAccountManager accounts = ESAccountManager.getInstance();
        // Trying both passwords shows the server replaced the old one rather than accepting
        // either.
        assertFalse(accounts.login(app, "alice@example.com", "alice-pass1", null).success);
        assertTrue(accounts.login(app, "alice@example.com", "alice-pass2", null).success);
    }

    @Test
    public void newPasswordsThatDifferAreNotSent() {
        submit("alice-pass1", "alice-pass2", "alice-pass3");
        // Idling the main looper runs any posted UI work before the assertions; nothing should run
        // in the background, so there is no wait on a job.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(((TextInputLayout) activity.findViewById(R.id.newPassConfirmLayout)).getError());
        // No loading dialog means no request was started for mismatched passwords.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment"));
        assertFalse(activity.isFinishing());
        assertTrue(ESAccountManager.getInstance().login(app, "alice@example.com", "alice-pass1", null).success);
    }

    @Test
    public void aWrongOldPasswordIsRefused() throws Exception {
        submit("not-alice", "alice-pass2", "alice-pass2");
        final String failed = app.getString(R.string.ErrorChangePasswordFailed);
        // A refused change leaves the screen open, so the failure toast's text is the only signal
        // to wait for.
        Jobs.waitFor("the refusal", () -> failed.equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(activity.isFinishing());
        // The submit button must be enabled again so the user can retry.
        assertTrue(activity.findViewById(R.id.submitButton).isEnabled());
        assertTrue(ESAccountManager.getInstance().login(app, "alice@example.com", "alice-pass1", null).success);
        for (int field : new int[] {R.id.oldPassInput, R.id.newPassInput, R.id.newPassConfirmInput}) {
            // Index 0 of getCompoundDrawables is the left drawable; each field must still show the
            // lock icon built from that resource after the refusal.
            Drawable icon = ((EditText) activity.findViewById(field)).getCompoundDrawables()[0];
            assertEquals(R.drawable.input_lock, shadowOf(icon).getCreatedFromResId());
        }
    }

    private void submit(String oldPassword, String newPassword, String confirmation) {
        ((EditText) activity.findViewById(R.id.oldPassInput)).setText(oldPassword);
        ((EditText) activity.findViewById(R.id.newPassInput)).setText(newPassword);
        ((EditText) activity.findViewById(R.id.newPassConfirmInput)).setText(confirmation);
        // The click comes last so the handler reads all three values set above.
        activity.findViewById(R.id.submitButton).performClick();
    }
}
