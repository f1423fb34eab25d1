/*
 * Checks what ApplicationManager does when the process starts on older data and what one run of
 * its update timer's sync fetches, against a StubServer reset before each test. Tests build state
 * straight through the DAO session, SettingsManager and NetworkDelegate, then either call onCreate
 * and launch AppLoaderActivity or run the timer's task once with tick, and wait with Jobs until
 * the asynchronous work lands. The sync tests share one order of setup: aliceWithTheEventOpen
 * signs in and opens event 302, makeEverythingDue ages every timestamp the sync compares, and
 * expireTheToken ages the access token. Server failures and item changes are injected by posting
 * "__fail" and "__change-item" rules.
 */
package com.telrerix.eventsential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.telrerix.eventsential.activity.AccountLoginActivity;
import com.telrerix.eventsential.activity.AppLoaderActivity;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.SignedIn;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.CustomListItem;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.TenantAlertDao;
import com.telrerix.eventsential.model.ESAuthToken;
import com.telrerix.eventsential.util.NullNotificationFactory;
import com.telrerix.eventsential.util.SettingsManager;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A1 and A2: what the application does when the process starts, and the sync its update timer runs. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {

    /**
     * One server for the class; rules posted to it last until reset.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        // Removes failure and change rules left by an earlier test.
        server.reset();
        app = ApplicationManager.getInstance();
    }

    @Test
    public void anUpgradedAppMigratesItsDataStartsPushAndSyncs() throws Exception {
        // What an older version left: the catalogue with event 101 and protected event 102 selected on the
        // device, the account and its tokens in plain preferences, and none of the newer settings.
        app.fetchOrganizationCatalog(app);
        // Waits only for event 102, but the loop below loads 101 as well, so both must come from
        // this one catalogue download.
        Jobs.waitFor("the catalogue", () -> app.getDaoSession().getEventDao().load(102L) != null);
        for (long id : new long[] {101L, 102L}) {
            Event event = app.getDaoSession().getEventDao().load(id);
            event.setIsSelected(true);
            app.getDaoSession().getEventDao().update(event);
        }
        // Gets real tokens from the stub server through NetworkDelegate; the lines below write
        // them, with the profile id, email and password, into the preference files and keys the
        // older version used.
        JSONObject token = new JSONObject((String) NetworkDelegate.getInstance()
                .loginWithESAccount(app, "alice@example.com", "alice-pass1", null).data).getJSONObject("token");
        app.getSharedPreferences("PALERMO_ACCOUNT", 0).edit().putString("ESPROFILEID", "u-alice")
                .putString("ESPROFILEEMAIL", "alice@example.com").putString("ESPROFILEPASSWORD", "alice-pass1").commit();
        app.getSharedPreferences("PALERMO_AUTH", 0).edit().putString("ESAUTHTOKEN", token.getString("access_token"))
                .putString("ESAUTHREFRESHTOKEN", token.getString("refresh_token")).commit();
        // Resets SettingsManager's settings while, as the assertions show, leaving the older
        // preference files written above for onCreate to migrate.
        SettingsManager.clearAllData(app);

        // The new version's process starts on that data, and the launcher shows its first screen.
        app.onCreate();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The loader is built but not followed; what is checked is the state that onCreate and the
        // loader's start leave behind.
        Robolectric.buildActivity(AppLoaderActivity.class, launcher).setup();

        ESAccountManager accounts = ESAccountManager.getInstance();
        // The account from the old preferences must now be signed in through ESAccountManager,
        // with the same email.
        assertTrue(accounts.isLoggedIn(app));
        assertEquals("alice@example.com", accounts.getAccountInfo(app).getEmail());
        // A selected-tenant row for organization 1 must exist after the migration.
        assertNotNull(app.getDaoSession().getSelectedTenantDao().load(1L));
        Event protectedEvent = app.getDaoSession().getEventDao().load(102L);
        // The protected event's selection moves from the device flag to the API flag: IsSelected
        // false, IsSelectedInApi true.
        assertFalse(protectedEvent.getIsSelected());
        assertTrue(protectedEvent.getIsSelectedInApi());

        Set<String> channels = new HashSet<>();
        for (NotificationChannel channel : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels()) {
            channels.add(channel.getId());
        }
        // Exactly these three channel ids: a missing or extra channel fails the set comparison.
        assertEquals(new HashSet<>(Arrays.asList("privateMessage", "announcement", "org-announce")), channels);

        PushManager push = UAirship.shared().getPushManager();
        assertTrue(push.isPushEnabled());
        // Push is on with NullNotificationFactory installed; the event_101 tag follows from event
        // 101 being selected, and the named user is the migrated profile id.
        assertTrue(push.getNotificationFactory() instanceof NullNotificationFactory);
        assertTrue(push.getTags().contains("event_101"));
        assertEquals("u-alice", UAirship.shared().getNamedUser().getId());

        // The migrated account's profile is refreshed, and the timer's first sync fetches the messages.
        Jobs.waitFor("the profile", () -> app.getDaoSession().getUserProfileDao().load("u-alice") != null);
        // Passes only once the timer's first sync has stored a positive messages timestamp, which
        // shows the timer was started by onCreate.
        Jobs.waitFor("the timer's sync", () -> SettingsManager.getLastCheckedAllMessagesTimestamp(app) > 0);
    }

    /**
     * Alice signed in, and the upcoming event 302 downloaded and open: the app is in use, so the sync runs. The
     * catalogue's events are over; 302 is the preview organization's, stored as Welcome stores it from its code.
     */
    private ActivityController<EventMainActivity> aliceWithTheEventOpen() throws Exception {
        // Signs in through ESAccountManager, so the tokens and credentials are stored for the
        // sync's refresh and its fallback login.
        assertTrue(ESAccountManager.getInstance().login(app, "alice@example.com", "alice-pass1", null).success);
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("the catalogue", () -> app.getDaoSession().getTenantDao().load(1L) != null);
        // Stores the preview organization's details as answered for its preview code, which is how
        // event 302 gets into the database.
        app.parseOrganizationDetails(new JSONObject((String) NetworkDelegate.getInstance().verifyPreviewOrganizationContent(app, "90000003").data));
        // Downloads event 302; its nav menu rows are taken as the sign that the download has been
        // stored.
        app.fetchEventDetails(302L, false, null, null, true, true, 1, null);
        Jobs.waitFor("event 302's menu", () ->
                app.getDaoSession().getNavMenuItemDao().queryBuilder().where(NavMenuItemDao.Properties.EventId.eq(302L)).count() > 0);
        Event event = app.getDaoSession().getEventDao().load(302L);
        // Selected and opened, event 302 is the event the sync treats as in use.
        event.setIsSelected(true);
        app.getDaoSession().getEventDao().update(event);
        ActivityController<EventMainActivity> open = Robolectric.buildActivity(EventMainActivity.class,
                new Intent(app, EventMainActivity.class).putExtra("EventID", 302L).putExtra("ContextEventID", 302L)).setup();
        // Lets every AsyncTask the screen started finish, so none posts its result during the
        // test's own checks.
        Jobs.settle();
        // Returned so a test can pause and resume the screen, as the re-login test does.
        return open;
    }

    /** Runs the task of the app's update timer once, as the timer does every minute. */
    private void tick() throws Exception {
        // The timer's task is a private field, read by reflection so the test runs it at once on
        // its own thread instead of waiting on the timer; renaming the field breaks every sync
        // test.
        Field task = ApplicationManager.class.getDeclaredField("updateDataTask");
        task.setAccessible(true);
        ((TimerTask) task.get(app)).run();
    }

    private String token() {
        // The current access token's string, compared before and after a sync to tell that a new
        // token replaced it.
        return ESAccountManager.getInstance().getToken(app, true).getToken();
    }

    /** Time passes: the app's access token reaches its expiry. */
    private String expireTheToken() {
        ESAuthToken token = ESAccountManager.getInstance().getToken(app, true);
        // Setting the expiry to now makes the token read as expired at the next sync; its string
        // is returned so a test can wait for a different one.
        token.setExpiry(new Date());
        return token.getToken();
    }

    /** Marks the open event, organization 1, the messages and the catalogue as last updated an hour ago. */
    private long makeEverythingDue() {
        // 3600 * 1000 is one hour in milliseconds, 3,600,000, well inside int range.
        long anHourAgo = System.currentTimeMillis() - 3600 * 1000;
        Event event = app.getDaoSession().getEventDao().load(302L);
        event.setLastUpdated(new Date(anHourAgo));
        app.getDaoSession().getEventDao().update(event);
        Tenant org = app.getDaoSession().getTenantDao().load(1L);
        org.setLastUpdated(new Date(anHourAgo));
        app.getDaoSession().getTenantDao().update(org);
        SettingsManager.setLastCheckedAllMessagesTimestamp(app, anHourAgo);
        SettingsManager.setLastUpdatedOrgCatalog(app, anHourAgo);
        // Anything the sync refreshes gets a later time than this value, which is what the tests
        // compare against.
        return anHourAgo;
    }

    @Test
    public void theSyncRefreshesTheExpiredTokenAndWhatIsDue() throws Exception {
        aliceWithTheEventOpen();
        final long anHourAgo = makeEverythingDue();
        final String expired = expireTheToken();
        // No announcements for organization 1 before the tick, so the later wait proves the sync
        // fetched them.
        assertEquals(0, app.getDaoSession().getTenantAlertDao().queryBuilder().where(TenantAlertDao.Properties.TenantId.eq(1L)).count());

        tick();
        // A new token string is not enough: the profile request below must also accept it with
        // status 200.
        Jobs.waitFor("a new token", () -> !token().equals(expired));
        assertEquals(200, NetworkDelegate.getInstance().getMyProfile(app, token()).statusCode);
        assertTrue(app.getDaoSession().getEventDao().load(302L).getLastUpdated().getTime() > anHourAgo);
        Jobs.waitFor("organization 1's announcements", () ->
                app.getDaoSession().getTenantAlertDao().queryBuilder().where(TenantAlertDao.Properties.TenantId.eq(1L)).count() > 0);
        Jobs.waitFor("the messages", () -> SettingsManager.getLastCheckedAllMessagesTimestamp(app) > anHourAgo);
        Jobs.waitFor("the catalogue", () -> SettingsManager.getLastUpdatedOrgCatalog(app) > anHourAgo);
    }

    @Test
    public void aRefusedRefreshLogsInAgainWithTheStoredCredentials() throws Exception {
        aliceWithTheEventOpen();
        final String expired = expireTheToken();
        // A 400 on the refresh path makes the refresh fail, so the sync must fall back to logging
        // in with the stored email and password.
        server.post("__fail", "{\"path\": \"accounts/token/refresh\", \"status\": 400}");

        tick();
        Jobs.waitFor("a new token", () -> !token().equals(expired));
        assertEquals(200, NetworkDelegate.getInstance().getMyProfile(app, token()).statusCode);
        // A successful fallback login must leave the re-login prompt unset.
        assertFalse(ESAccountManager.getInstance().shouldShowReloginPrompt(app));
    }

    @Test
    public void whenTheStoredCredentialsAreRefusedTooTheUserIsAskedToLogInAgain() throws Exception {
        ActivityController<EventMainActivity> open = aliceWithTheEventOpen();
        expireTheToken();
        server.post("__fail", "{\"path\": \"accounts/token/refresh\", \"status\": 400}");
        // With both the refresh and the login refused no token can be had, and the app is expected
        // to raise the re-login prompt instead.
        server.post("__fail", "{\"path\": \"accounts/login\", \"status\": 400}");

        tick();
        Jobs.waitFor("the re-login prompt", () -> ESAccountManager.getInstance().shouldShowReloginPrompt(app));
        // Clears earlier started activities so the Intent read below is the one started on resume.
        shadowOf(app).clearNextStartedActivities();
        // The prompt is started when a screen resumes, so pausing and resuming the open event
        // screen triggers it.
        open.pause().resume();
        Intent prompt = shadowOf(open.get()).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), prompt.getComponent().getClassName());
        assertTrue(prompt.getBooleanExtra("IsReloginPrompt", false));
        // Building the form from the prompt's own Intent checks that IsReloginPrompt switches the
        // submit button to the re-login label.
        AccountLoginActivity form = Robolectric.buildActivity(AccountLoginActivity.class, prompt).setup().get();
        assertEquals(app.getString(R.string.LoginFormReloginButtonLabel), ((TextView) form.findViewById(R.id.submitButton)).getText().toString());
    }

    @Test
    public void aBackgroundTaskGetsTheTokenWhileTheApplicationIsLocked() throws Exception {
        // A login holds the account's lock and waits for the application; a download asking for the token
        // meanwhile must not wait for the application, or the two deadlock.
        assertTrue(ESAccountManager.getInstance().login(app, "alice@example.com", "alice-pass1", null).success);
        // getESAuthToken is private, so it is called by reflection.
        Method getESAuthToken = ApplicationManager.class.getDeclaredMethod("getESAuthToken");
        getESAuthToken.setAccessible(true);
        FutureTask<Object> download = new FutureTask<>(() -> getESAuthToken.invoke(app));
        // Holding the application object's monitor stands in for a login in progress; if
        // getESAuthToken waited on that monitor, it would block until this block ends, and the 10
        // s timeout turns that into a failure instead of a hang.
        synchronized (app) {
            // The call runs on another thread because the test thread already holds the monitor
            // and, the monitor being reentrant, would never block on it.
            new Thread(download).start();
            try {
                assertEquals(token(), download.get(10, TimeUnit.SECONDS));
            } catch (TimeoutException e) {
                throw new AssertionError("the token waited for the application's lock");
            }
        }
    }

    @Test
    public void nothingSyncsWhileOffline() throws Exception {
        aliceWithTheEventOpen();
        long anHourAgo = makeEverythingDue();
        String expired = expireTheToken();
        // A null active network reads as offline; each check below expects a value exactly as it
        // was set, proving nothing was fetched or refreshed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        tick();
        // No task started by the tick may still be pending when the values are compared.
        Jobs.settle();
        assertEquals(expired, token());
        assertEquals(anHourAgo, app.getDaoSession().getEventDao().load(302L).getLastUpdated().getTime());
        assertEquals(anHourAgo, SettingsManager.getLastCheckedAllMessagesTimestamp(app));
        assertEquals(anHourAgo, SettingsManager.getLastUpdatedOrgCatalog(app));
    }

    @Test
    public void anUndecidedEventHoldingDataIsSelectedByTheSyncAndTaggedForPush() throws Exception {
        // Upcoming event 302 downloaded, and left by an older version neither selected nor unselected.
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
        app.parseOrganizationDetails(new JSONObject((String) NetworkDelegate.getInstance().verifyPreviewOrganizationContent(app, "90000003").data));
        app.fetchEventDetails(302L, false, null, null, true, true, 1, null);
        // A session row of event 302 appearing is taken as the sign that its details are stored.
        Jobs.waitFor("event 302's sessions", () -> app.getDaoSession().getSessionDao().load(5201L) != null);
        Jobs.settle();
        Event undecided = app.getDaoSession().getEventDao().load(302L);
        // Both values are nulled, as an older version could leave them, while the event keeps its
        // downloaded data.
        undecided.setIsSelected(null);
        undecided.setLastUpdated(null);
        app.getDaoSession().getEventDao().update(undecided);
        // Event 101 is opened, not 302, so the app is in use while 302 stays in the background.
        Robolectric.buildActivity(EventMainActivity.class,
                new Intent(app, EventMainActivity.class).putExtra("EventID", 101L).putExtra("ContextEventID", 101L)).setup();
        Jobs.settle();

        tick();
        Jobs.settle();
        // The event_302 push tag, and the stored IsSelected true below, show that the sync decided
        // the event.
        assertTrue(UAirship.shared().getPushManager().getTags().contains("event_302"));
        // Clearing the DAO session's cached entities makes the load below read the database, not
        // the object updated above.
        app.getDaoSession().clear();
        assertTrue(app.getDaoSession().getEventDao().load(302L).getIsSelected());
    }

    @Test
    public void reconcilingTakesOffTheDeviceAgendaWhatTheServersAgendaDoesNotHold() throws Exception {
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
        // On the device's agenda and sent long ago: a session and a sponsor; Alice's agenda at the server holds neither.
        Session session = app.getDaoSession().getSessionDao().load(1104L);
        // Interest level 1 with IsModified false marks the item as on the agenda and already sent,
        // the state in which reconciling may take it off.
        session.setInterestLevel(1);
        session.setIsModified(false);
        app.getDaoSession().getSessionDao().update(session);
        CustomListItem sponsor = app.getDaoSession().getCustomListItemDao().load(1701L);
        sponsor.setInterestLevel(1);
        sponsor.setIsModified(false);
        app.getDaoSession().getCustomListItemDao().update(sponsor);

        // Reconciles event 101's agenda with the server's copy; settle lets its tasks and their
        // results finish before the reads.
        app.reconcileAgenda(101L);
        Jobs.settle();
        // As the app reads them after a restart.
        app.getDaoSession().clear();
        // intValue would throw if the level had been set to null; the expected value is 0.
        assertEquals(0, app.getDaoSession().getSessionDao().load(1104L).getInterestLevel().intValue());
        assertEquals(0, app.getDaoSession().getCustomListItemDao().load(1701L).getInterestLevel().intValue());
    }

    @Test
    public void anExhibitorOnMyListStaysThereWhenTheOrganizersChangeIt() throws Exception {
        // Signed out, so the choice stays on the device, still to be sent.
        Event event = SignedIn.openEvent(app, 101L);
        // Interest level 1 on exhibitor 1301, kept on the device as modified because no account is
        // signed in to send it.
        app.updateExhibitorFlag(1301L, 101L, 1);
        // The server now answers exhibitor 1301 with a new name, so the next download rewrites
        // that row.
        server.post("__change-item", "{\"eventID\": 101, \"id\": 1301, \"name\": \"Adventure Works Outfitters\"}");

        // The refresh the sync asks for.
        app.fetchEventDetails(101L, event.getIsPreview(), event.getPreviewCode(), event.getLastVersion(), false, true,
                event.getCatchUpFrom(), event.getCaughtUpThrough());
        // Waiting for the new name shows the row was rewritten; the interest level and IsModified
        // flag must survive that rewrite.
        Jobs.waitFor("the changed exhibitor", () -> "Adventure Works Outfitters".equals(app.getDaoSession().getExhibitorDao().load(1301L).getName()));
        Exhibitor exhibitor = app.getDaoSession().getExhibitorDao().load(1301L);
        assertEquals(1, exhibitor.getInterestLevel().intValue());
        assertTrue(exhibitor.getIsModified());
    }

    @Test
    public void anEventWhoseDownloadCameBackUnreadableIsStillRefreshedByTheNextSync() throws Exception {
        Event event = SignedIn.openEvent(app, 101L);
        // Once, the event's download is answered by a page that is not the server's, as a hotel's Wi-Fi portal does.
        server.post("__fail", "{\"path\": \"events/101\", \"status\": 200, \"body\": \"<html>Sign in to the Wi-Fi</html>\"}");
        // This fetch gets the HTML page in place of the event's data.
        app.fetchEventDetails(101L, event.getIsPreview(), event.getPreviewCode(), event.getLastVersion(), false, true,
                event.getCatchUpFrom(), event.getCaughtUpThrough());
        // Lets the failed download run through before the failure rule is removed.
        Jobs.settle();
        // Drops the failure rule, so the next request for the event is answered normally.
        server.reset();
        server.post("__change-item", "{\"eventID\": 101, \"id\": 1301, \"name\": \"Adventure Works Outfitters\"}");

        // The sync's next refresh of the event.
        event = app.getDaoSession().getEventDao().load(101L);
        // The event is reloaded first, so this fetch uses whatever version and catch-up values the
        // failed download left; they must still bring in the changed exhibitor.
        app.fetchEventDetails(101L, event.getIsPreview(), event.getPreviewCode(), event.getLastVersion(), false, true,
                event.getCatchUpFrom(), event.getCaughtUpThrough());
        Jobs.settle();
        assertEquals("Adventure Works Outfitters", app.getDaoSession().getExhibitorDao().load(1301L).getName());
    }
}
