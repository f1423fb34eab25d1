/*
 * Drives the social networks screen, opened from the profile overview by a signed-in alice,
 * against the class's stub server. setUp waits until the provider list holds the four rows the
 * test expects. The tests then link a provider by driving its sign-in screen and unlink it by
 * answering the yes/no prompt. Each step is checked three ways: the row text, the stored
 * UserExternalIdentity and the identities the server reports. Rows are found by label through the
 * adapter, which builds a fresh view for each lookup, so a lookup reflects the adapter's current
 * data.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.HLAuthenticationManager;
import com.telrerix.eventsential.api.HLUserDataManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.UserExternalIdentity;
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao;
import com.telrerix.eventsential.model.HLAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ProfileSocialNetworksActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;
    private ActivityController<ProfileSocialNetworksActivity> controller;
    private ListView providers;

    @Before
    public void setUp() throws Exception {
        server.reset();
        // Points the hl.api.root property at the stub server's hl/ path for the length of one
        // test; tearDown clears it so other test classes don't see it.
        System.setProperty("hl.api.root", StubServer.ROOT + "hl/");
        app = SignedIn.asAlice();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)).setup().get();
        profile.findViewById(R.id.socialNetworks).performClick();
        controller = Robolectric.buildActivity(ProfileSocialNetworksActivity.class, shadowOf(profile).getNextStartedActivity()).setup();
        providers = controller.get().findViewById(R.id.listView);
        // The list fills from the server in the background, so setUp waits until the adapter
        // exists and holds four providers.
        Jobs.waitFor("the providers from the server", () -> providers.getAdapter() != null && providers.getAdapter().getCount() == 4);
    }

    @After
    public void tearDown() {
        System.clearProperty("hl.api.root");
    }

    @Test
    public void twitterIsLinkedThroughItsSignInAndUnlinked() throws Exception {
        final TwitterLoginActivity twitter = Robolectric.buildActivity(TwitterLoginActivity.class, tap("Twitter")).setup().get();
        TwitterLoginButton button = twitter.findViewById(R.id.loginButton);
        // The button is handed a signed-in session, user alicetweets with id 4242, in place of a
        // real sign-in before it is clicked.
        button.setSignedInUser(new TwitterSession("alicetweets", 4242L));
        button.performClick();
        Jobs.waitFor("the Twitter link", twitter::isFinishing);
        // Pausing and resuming lets the list show the new link before the row is read.
        controller.pause().resume();

        assertEquals("alicetweets", row("Twitter").getText().toString());
        // The numeric id, not the user name, is kept as the external key, as text.
        assertEquals("4242", identity("Twitter").getExternalKey());
        assertEquals("4242", identitiesOnServer().getJSONObject(0).getString("externalKey"));

        // Tapping a linked row brings up the unlink prompt, so the returned intent is not used.
        tap("Twitter");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done once no identity is left in the local store.
        Jobs.waitFor("the Twitter link removed", () -> app.getDaoSession().getUserExternalIdentityDao().count() == 0);
        assertEquals(app.getString(R.string.ProfileExternalIdentityNotConfigured), row("Twitter").getText().toString());
        assertEquals(0, identitiesOnServer().length());
    }

    @Test
    public void theCommunityIsLinkedWithItsUserNameAndPassword() throws Exception {
        Intent intent = tap("Northwind Community");
        // The community row passes its provider code NWCOMM to the sign-in screen.
        assertEquals("NWCOMM", intent.getStringExtra("Provider"));
        ActivityController<HLLoginActivity> screen = Robolectric.buildActivity(HLLoginActivity.class, intent).setup();
        final HLLoginActivity login = screen.get();
        Jobs.waitFor("the community details", () -> login.findViewById(R.id.outerContainer).getVisibility() == View.VISIBLE);
        // Details once loaded are not fetched again when the screen comes back.
        assertEquals(0, Jobs.holdingTasks(() -> screen.pause().resume()).size());
        ((EditText) login.findViewById(R.id.usernameInput)).setText("alice.archer");
        ((EditText) login.findViewById(R.id.passwordInput)).setText("hl-pass1");
        login.findViewById(R.id.submitButton).performClick();
        Jobs.waitFor("the community link", login::isFinishing);
        controller.pause().resume();

        // The stored identity's auth is HigherLogic, while the server reports the provider as
        // NWCOMM; the row shows the member's name.
        assertEquals("00000000-0000-0000-0000-0000000c0001", identity("HigherLogic").getExternalKey());
        assertEquals("NWCOMM", identitiesOnServer().getJSONObject(0).getString("provider"));
        assertEquals("Alice Archer", row("Northwind Community").getText().toString());

        // The password is kept for signing in again once the token is old, and not as it was typed.
        assertFalse(app.getSharedPreferences("HLCRED", Context.MODE_PRIVATE).getAll().toString().contains("hl-pass1"));
        // Copies the saved token with a creation date at the epoch, so that any token made now is
        // later. validateSession must come back with a newer token, which the test takes as
        // signing in again with the kept credentials.
        HLAuthToken token = HLUserDataManager.getAuthToken(app, "NWCOMM");
        HLAuthToken old = new HLAuthToken(token.getToken(), token.getIamKey(), "NWCOMM", new Date(0));
        assertTrue(HLAuthenticationManager.getInstance().validateSession(app, old).getCreatedOn().after(old.getCreatedOn()));
    }

    /** Taps the provider's row and returns the sign-in screen it starts, if any. */
    private Intent tap(String name) {
        // Each row view is built anew by the adapter only to read its label; performItemClick then
        // runs the list's click handling at that position.
        for (int i = 0; i < providers.getAdapter().getCount(); i++) {
            View row = providers.getAdapter().getView(i, null, providers);
            if (name.equals(((TextView) row.findViewById(R.id.label)).getText().toString())) {
                providers.performItemClick(row, i, i);
            }
        }
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private TextView row(String name) {
        for (int i = 0; i < providers.getAdapter().getCount(); i++) {
            View row = providers.getAdapter().getView(i, null, providers);
            if (name.equals(((TextView) row.findViewById(R.id.label)).getText().toString())) {
                return row.findViewById(R.id.value);
            }
        }
        // A missing provider fails the test with its name rather than with a null pointer.
        throw new AssertionError("No row for " + name);
    }

    /**
     * unique gives null when no identity has this auth and throws when more than one does.
     */
    private UserExternalIdentity identity(String auth) {
        return app.getDaoSession().getUserExternalIdentityDao().queryBuilder()
                .where(UserExternalIdentityDao.Properties.Auth.eq(auth)).unique();
    }

    /**
     * Reads the profile from the server with the current token and returns its externalIdentities
     * array.
     */
    private JSONArray identitiesOnServer() throws Exception {
        return new JSONObject((String) NetworkDelegate.getInstance().getMyProfile(app,
                ESAccountManager.getInstance().getToken(app, false).getToken()).data).getJSONArray("externalIdentities");
    }
}
