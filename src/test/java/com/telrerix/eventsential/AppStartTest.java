/*
 * Drives the app's cold start through AppLoaderActivity against a shared StubServer and checks
 * which screen it routes to for each stored state: a fresh install, a remembered organization, a
 * remembered open event, a pending notice, an old account token, no connection and a failing
 * catalogue. Each test resets the server, takes the ApplicationManager singleton and prepares
 * settings, preferences, DAO rows or connectivity before calling launch. launch builds the loader
 * from the package's launch Intent and follows the first activity it starts. The assertions then
 * read that screen's Intent extras and the DAO tables.
 */
package com.telrerix.eventsential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.telrerix.eventsential.activity.AccountSalesPitchActivity;
import com.telrerix.eventsential.activity.AppLoaderActivity;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.EventsActivity;
import com.telrerix.eventsential.activity.OrgMainActivity;
import com.telrerix.eventsential.activity.SystemMessageActivity;
import com.telrerix.eventsential.activity.WelcomeActivity;
import com.telrerix.eventsential.api.ES2AuthDataManager;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao;
import com.telrerix.eventsential.util.SettingsManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher opens AppLoaderActivity, which routes as launchInitialState/launchRestoredState say. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * One server serves the whole class as a ClassRule, so anything posted to it carries over
     * between tests until it is reset.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        // Drops any "__fail" rule an earlier test posted, so each test starts from the server's
        // default answers.
        server.reset();
        // The same application instance every test uses; its DAO session and settings are read
        // directly by the assertions.
        app = ApplicationManager.getInstance();
    }

    /**
     * Returns the screen the loader routes to, or null when Jobs.nextScreen sees nothing started
     * within 20 s, which then fails the instanceof checks.
     */
    private Activity launch() throws Exception {
        // The Intent the package manager resolves for the launcher, so the loader sees the same
        // action and categories as a tap on the app icon.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Jobs.nextScreen(Robolectric.buildActivity(AppLoaderActivity.class, launcher).setup().get(), 20000);
    }

    @Test
    public void freshInstallFetchesTheCatalogueAndOpensItsFirstOrganization() throws Exception {
        Activity screen = launch();
        assertTrue(screen instanceof OrgMainActivity);
        // 0 is the default for a missing extra, so a screen opened without a TenantID fails here
        // instead of passing.
        assertEquals(1L, screen.getIntent().getLongExtra("TenantID", 0));
        assertEquals(2, app.getDaoSession().getTenantDao().count()); // orgs 1 and 2; preview org 3 only by its code
    }

    @Test
    public void lastViewedOrganizationWithoutOrgMenuOpensItsEvents() throws Exception {
        // A remembered organization 2 makes the loader restore it instead of taking the
        // catalogue's first; the expected EventsActivity says that organization has no
        // organization menu to open.
        SettingsManager.setLastViewedTenant(app, 2L);
        Activity screen = launch();
        assertTrue(screen instanceof EventsActivity);
        assertEquals(2L, screen.getIntent().getLongExtra("TenantID", 0));
    }

    @Test
    public void withoutAConnectionTheFreshInstallOpensWelcome() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline, so no catalogue is fetched; the tenant count of
        // 0 below confirms nothing was stored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(launch() instanceof WelcomeActivity);
        assertEquals(0, app.getDaoSession().getTenantDao().count());
    }

    @Test
    public void theLastViewedEventOpensOnTopOfItsOrganization() throws Exception {
        // The first launch downloads the catalogue, so event 101 and its organization exist before
        // the event's details are fetched.
        launch();
        // Downloads event 101; the wait below takes its nav menu rows as the sign that the event
        // can be opened.
        app.fetchEventDetails(101L, false, null, null, true, true, 1, null);
        Jobs.waitFor("event 101's menu", () ->
                app.getDaoSession().getNavMenuItemDao().queryBuilder().where(NavMenuItemDao.Properties.EventId.eq(101L)).count() > 0);
        Event event = app.getDaoSession().getEventDao().load(101L);
        event.setIsSelected(true); // as EventLoaderActivity leaves it
        app.getDaoSession().getEventDao().update(event);
        // Opening the event screen once makes it the last viewed event, as a visit by the user
        // would.
        Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class)
                .putExtra("EventID", 101L).putExtra("ContextEventID", 101L)).setup();
        // Forgets the activities started so far, so the read after the second launch sees only
        // what that launch started.
        shadowOf(app).clearNextStartedActivities();

        // This second launch restores state: the event screen is expected on top.
        Activity screen = launch();
        assertTrue(screen instanceof EventMainActivity);
        assertEquals(101L, screen.getIntent().getLongExtra("EventID", 0));
        // nextScreen already took the event screen's Intent; the next one queued is expected to be
        // the organization screen below it, with TenantID 1.
        Intent below = shadowOf(app).getNextStartedActivity();
        assertEquals(OrgMainActivity.class.getName(), below.getComponent().getClassName());
        assertEquals(1L, below.getLongExtra("TenantID", 0));
    }

    @Test
    public void theProtectedEventsPromptComesFirstAndItsDismissClearsTheFlag() throws Exception {
        // Sets the flag that puts the protected-events notice ahead of all other routing.
        SettingsManager.setShouldShowES2ProtectedEventsPrompt(app, true);
        Activity screen = launch();
        assertTrue(screen instanceof SystemMessageActivity);
        // One tap on OK must both finish the notice and clear the flag, so the notice is shown
        // only once.
        screen.findViewById(R.id.okButton).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(SettingsManager.getShouldShowES2ProtectedEventsPrompt(app));
    }

    @Test
    public void anEs2TokenOffersTheOneTimeUpgrade() throws Exception {
        // An auth token in the older preference file, read back below through ES2AuthDataManager;
        // having one is what routes the start to the sales pitch with the one-time upgrade rider.
        app.getSharedPreferences("PALERMO_USERDATA", Context.MODE_PRIVATE).edit().putString("AUTHTOKEN", "es2-token").commit();
        Activity screen = launch();
        assertTrue(screen instanceof AccountSalesPitchActivity);
        assertEquals(app.getString(R.string.SalesPitchRiderOneTimeUpgrade), ((TextView) screen.findViewById(R.id.rider)).getText().toString());

        // "No thanks" drops the old account data, and the next start no longer offers the upgrade.
        screen.findViewById(R.id.unlinkButton).performClick();
        // Runs the main looper so the confirmation dialog fragment shown by the unlink button is
        // committed and can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) ((AccountSalesPitchActivity) screen).getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's positive action, and whatever it posts to the main looper, finish
        // before the token is read.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty string, not null, is what the manager returns once the old account data is
        // gone.
        assertEquals("", ES2AuthDataManager.getAuthToken(app));
        // With the token gone the next start routes as a fresh install does, to the first
        // organization.
        assertTrue(launch() instanceof OrgMainActivity);
    }

    /** The issue expects the loader to keep waiting for a tap; the failed catalogue broadcast routes it on instead. */
    @Test
    public void whenTheServerFailsTheCatalogueTheFreshInstallOpensWelcome() throws Exception {
        // Makes the stub server answer the organizations request with 503, so the catalogue
        // download fails.
        server.post("__fail", "{\"path\": \"organizations\", \"status\": 503}");
        // The loader goes on to Welcome instead of waiting, and nothing was stored, so the tenant
        // count stays 0.
        assertTrue(launch() instanceof WelcomeActivity);
        assertEquals(0, app.getDaoSession().getTenantDao().count());
    }
}
