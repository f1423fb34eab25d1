/*
 * Follows a community contact's profile through the community login it needs first. hl.api.root is
 * set to the StubServer's hl/ path before each test and cleared after it. The test signs in to the
 * app, then opens Bob's contact. It waits for the login screen's form, submits Alice's community
 * credentials and confirms the link prompt. It then checks the HigherLogic identity locally and on
 * the server, and finally opens the profile Intent the login hands back and waits for Bob's
 * details.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.UserExternalIdentity;
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HLProfileActivityTest {

    /**
     * One StubServer is shared by the class and reset before each test.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    /**
     * The contact key the test asks the community to show; Alice's own member key, asserted below,
     * differs from it.
     */
    private static final String BOB_CONTACT_KEY = "00000000-0000-0000-0000-0000000c0002";

    @Before
    public void setUp() throws Exception {
        server.reset();
        // Set before any activity is built, so anything that reads hl.api.root finds the
        // StubServer's hl/ path.
        System.setProperty("hl.api.root", StubServer.ROOT + "hl/");
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so clearing this one keeps it from reaching other test
        // classes in the same run.
        System.clearProperty("hl.api.root");
    }

    @Test
    public void aContactOpensTheCommunityLoginThenLinksTheMemberAndShowsTheContact() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        // Only the app account is signed in here; the community login comes later, through the UI.
        assertTrue(ESAccountManager.getInstance().login(app, "alice@example.com", "alice-pass1", null).success);

        Intent showBob = new Intent(app, HLProfileActivity.class)
                .putExtra("ContactKey", BOB_CONTACT_KEY).putExtra("Provider", "NWCOMM");
        HLProfileActivity first = Robolectric.buildActivity(HLProfileActivity.class, showBob).setup().get();

        // Not yet logged in to the community: its login screen comes first.
        Intent loginIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(HLLoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        // Built from the captured Intent, so the login screen carries the contact and provider
        // extras on to the profile it reopens.
        final HLLoginActivity login = Robolectric.buildActivity(HLLoginActivity.class, loginIntent).setup().get();
        // The login form stays hidden until the community details arrive, so the fields are filled
        // only after outerContainer shows.
        Jobs.waitFor("the community details", () -> login.findViewById(R.id.outerContainer).getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.usernameInput)).setText("alice.archer");
        ((EditText) login.findViewById(R.id.passwordInput)).setText("hl-pass1");
        login.findViewById(R.id.submitButton).performClick();

        // The yes/no prompt to link the member appears only after the community login succeeds, so
        // the test waits for its fragment tag.
        Jobs.waitFor("the link prompt", () -> login.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment") != null);
        DialogFragment prompt = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The login screen finishes once the link completes, and only then are the stored identity
        // and the server checked.
        Jobs.waitFor("the community link", login::isFinishing);

        UserExternalIdentity stored = app.getDaoSession().getUserExternalIdentityDao().queryBuilder()
                .where(UserExternalIdentityDao.Properties.Auth.eq("HigherLogic")).unique();
        // The stored key is Alice's member key, not Bob's contact key.
        assertEquals("00000000-0000-0000-0000-0000000c0001", stored.getExternalKey());
        JSONArray onServer = new JSONObject((String) NetworkDelegate.getInstance().getMyProfile(app,
                ESAccountManager.getInstance().getToken(app, false).getToken()).data).getJSONArray("externalIdentities");
        assertEquals("NWCOMM", onServer.getJSONObject(0).getString("provider"));

        // Back on the contact, now shown.
        Intent profileIntent = shadowOf(login).getNextStartedActivity();
        // The profile Intent the login starts carries Bob's original contact key.
        assertEquals(BOB_CONTACT_KEY, profileIntent.getStringExtra("ContactKey"));
        final HLProfileActivity shown = Robolectric.buildActivity(HLProfileActivity.class, profileIntent).setup().get();
        // The profile is loaded in the background, so the test waits until the name shows before
        // checking the company.
        Jobs.waitFor("Bob's community profile", () ->
                "Bob Baker".equals(((TextView) shown.findViewById(R.id.name)).getText().toString()));
        assertEquals("Contoso", ((TextView) shown.findViewById(R.id.company)).getText().toString());
    }
}
