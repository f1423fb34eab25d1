/*
 * Tests two account-manager rules against the stub server. The first signs in, signs in again
 * through the re-login form, then makes both a profile request and the login the app then tries
 * fail. It expects the re-login prompt not to be asked for again. The second checks that a logout
 * drops the stored account info.
 */
package com.telrerix.eventsential.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.AccountLoginActivity;
import com.telrerix.eventsential.activity.SignedIn;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ESAccountManagerTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void credentialsRefusedJustAfterAReloginAskForNoSecondOne() throws Exception {
        ApplicationManager app = SignedIn.asAlice();
        // Alice logs in again through the prompt, as BaseActivity opens it.
        AccountLoginActivity form = Robolectric.buildActivity(AccountLoginActivity.class,
                new Intent(app, AccountLoginActivity.class).putExtra("IsReloginPrompt", true)).setup().get();
        ((EditText) form.findViewById(R.id.emailInput1)).setText("alice@example.com");
        ((EditText) form.findViewById(R.id.passwordInput)).setText("alice-pass1");
        form.findViewById(R.id.submitButton).performClick();
        // The form closes once the re-login is done, and settle lets any work it started finish
        // before failures are queued.
        Jobs.waitFor("the re-login", form::isFinishing);
        Jobs.settle();

        // A request issued before the re-login is refused, and so are the credentials the app then tries.
        server.post("__fail", "{\"path\": \"accounts/me\", \"status\": 401}");
        server.post("__fail", "{\"path\": \"accounts/login\", \"status\": 400}");
        ESAccountManager.getInstance().updateProfile(app);
        Jobs.settle();

        // The refusals came just after a re-login, so the prompt must not be requested.
        assertFalse(ESAccountManager.getInstance().shouldShowReloginPrompt(app));
    }

    @Test
    public void aLogoutForgetsTheAccountSoNoLaterRequestSignsItBackIn() throws Exception {
        ApplicationManager app = SignedIn.asAlice();
        assertNotNull(ESAccountManager.getInstance().getAccountInfo(app));

        // The account info is read right after the call with no wait, so the logout must clear it
        // before returning.
        ESAccountManager.getInstance().terminateUserSession(app, "logout");
        assertNull(ESAccountManager.getInstance().getAccountInfo(app));
    }
}
