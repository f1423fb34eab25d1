/*
 * Tests the network layer directly, without screens, against a stub server reset before each test.
 * Logins are checked through the account manager. Event downloads are started with
 * ApplicationManager.fetchEventDetails and observed through the broadcasts listenFor records and
 * the greenDAO rows they leave. The tests cover a full download of event 101, a second download
 * that must not overwrite unchanged local rows, and the refusals for event 102 without and with a
 * sign-in.
 */
package com.telrerix.eventsential.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.DashboardItemDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorBoothDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao;
import com.telrerix.eventsential.greendao.dao.SessionTagDao;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.greendao.dao.TimelinePostDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkDelegateTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void loginStoresTokensAndProfileAndRefusesAWrongPassword() {
        ApplicationManager app = ApplicationManager.getInstance();
        ESAccountManager accounts = ESAccountManager.getInstance();

        // A wrong password must fail with status 400 and leave the app signed out; the right one
        // must then store the profile as the only UserProfile row.
        NetworkResponse refused = accounts.login(app, "alice@example.com", "wrong-pass", null);
        assertFalse(refused.success);
        assertEquals(400, refused.statusCode);
        assertFalse(accounts.isLoggedIn(app));

        NetworkResponse response = accounts.login(app, "alice@example.com", "alice-pass1", null);
        assertTrue(response.success);
        assertTrue(accounts.isLoggedIn(app));
        assertNotNull(accounts.getMyProfile(app));
        assertEquals(1, app.getDaoSession().getUserProfileDao().count());
    }

    @Test
    public void anEventDownloadStoresEveryKindOfItemAndTellsTheScreens() throws Exception {
        final ApplicationManager app = ApplicationManager.getInstance();
        assertTrue(ESAccountManager.getInstance().login(app, "alice@example.com", "alice-pass1", null).success);
        // The receiver is registered before any fetch, so no broadcast of the download can be
        // missed.
        final List<String> heard = listenFor(app, "RD_Palermo_EventLoaded", "RD_Palermo_EventDetailsUpdated", "RD_Palermo_AlertsUpdated",
                "RD_Palermo_UpdateStreamUpdated", "RD_Palermo_ScheduleUpdated", "RD_Palermo_Directory", "RD_Palermo_Timeline");
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("event 101 in the catalogue", () -> app.getDaoSession().getEventDao().load(101L) != null);
        app.fetchEventDetails(101L, false, null, null, true, true, 1, null);
        // EventLoaded must be heard both with EventDetailsLoaded set, recorded with "+details",
        // and without it; containsAll ignores order and repeats, so the wait ends once every kind
        // has arrived.
        Jobs.waitFor("the screens' broadcasts", () -> heard.containsAll(Arrays.asList("RD_Palermo_EventLoaded+details",
                "RD_Palermo_EventLoaded", "RD_Palermo_EventDetailsUpdated", "RD_Palermo_AlertsUpdated", "RD_Palermo_UpdateStreamUpdated",
                "RD_Palermo_ScheduleUpdated", "RD_Palermo_Directory", "RD_Palermo_Timeline")));
        // The static map file may land after the broadcasts, so its path is waited for separately
        // before the file is checked.
        Jobs.waitFor("the static map file", () -> app.getDaoSession().getFloorplanDao().load(1501L).getFilePath() != null);

        DaoSession db = app.getDaoSession();
        assertEquals(4, db.getSessionDao().queryBuilder().where(SessionDao.Properties.EventId.eq(101L)).count());
        // unique() requires exactly one speaker link for session 1102 and one tag link for 1104,
        // since greenDAO throws when such a query finds more than one row.
        assertEquals("Dana Diaz", db.getSpeakerDao().load(db.getSessionSpeakerDao().queryBuilder()
                .where(SessionSpeakerDao.Properties.SessionId.eq(1102L)).unique().getSpeakerId()).getName());
        assertEquals("Engineering", db.getTagDao().load(db.getSessionTagDao().queryBuilder()
                .where(SessionTagDao.Properties.SessionId.eq(1104L)).unique().getTagId()).getName());
        assertEquals(2, db.getExhibitorBoothDao().queryBuilder().where(ExhibitorBoothDao.Properties.ExhibitorId.eq(1301L)).count());
        // The map must sit directly in the maps folder of the app's files directory and be
        // non-empty.
        File map = new File(db.getFloorplanDao().load(1501L).getFilePath());
        assertEquals(new File(app.getFilesDir(), "maps"), map.getParentFile());
        assertTrue(map.length() > 0);
        assertEquals("Dynamic", db.getFloorplanDao().load(1502L).getType());
        assertEquals("Take the light rail to Westlake.", db.getInformationDao().load(1601L).getExtractedContent());
        assertEquals(Long.valueOf(1102L), db.getHandoutDao().load(1401L).getSessionId());
        assertEquals("Sponsors", db.getCustomListDefinitionDao().load("cl-101-sponsors").getName());
        assertEquals("cl-101-sponsors", db.getCustomListItemDao().load(1702L).getListDefinitionId());
        assertEquals("Keynote moved", db.getAlertDao().load(2002L).getTitle());
        // The last counts fix how many dashboard items and timeline posts event 101 stores, and
        // that one social profile exists for the given user id.
        assertEquals(7, db.getDashboardItemDao().queryBuilder().where(DashboardItemDao.Properties.EventId.eq(101L)).count());
        assertEquals(1, db.getSocialProfileDao().queryBuilder().where(SocialProfileDao.Properties.EventId.eq(101L),
                SocialProfileDao.Properties.UserId.eq("u-bob")).count());
        assertEquals(2, db.getTimelinePostDao().queryBuilder().where(TimelinePostDao.Properties.EventId.eq(101L)).count());
    }

    @Test
    public void aSecondDownloadStoresOnlyWhatChangedAtTheServer() throws Exception {
        final ApplicationManager app = ApplicationManager.getInstance();
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("event 101 in the catalogue", () -> app.getDaoSession().getEventDao().load(101L) != null);
        final List<String> heard = listenFor(app, "RD_Palermo_EventLoaded");
        app.fetchEventDetails(101L, false, null, null, true, true, 1, null);
        Jobs.waitFor("the download", () -> heard.contains("RD_Palermo_EventLoaded"));

        // Session 1104 is changed only in the local database, while 1103 is changed only at the
        // server through __change-item.
        Session untouched = app.getDaoSession().getSessionDao().load(1104L);
        untouched.setName("Stored here only");
        app.getDaoSession().getSessionDao().update(untouched);
        server.post("__change-item", "{\"eventID\": 101, \"id\": 1103, \"name\": \"Roadmap 2027\", \"location\": \"Room 301\"}");
        // heard is cleared so the wait below ends on the second download's broadcast, not one left
        // from the first.
        heard.clear();
        Event event = app.getDaoSession().getEventDao().load(101L);
        // The second fetch passes the event's stored last version and catch-up range instead of
        // the first call's nulls and 1, with both flags off.
        app.fetchEventDetails(101L, false, null, event.getLastVersion(), false, false, event.getCatchUpFrom(), event.getCaughtUpThrough());
        Jobs.waitFor("the second download", () -> heard.contains("RD_Palermo_EventLoaded"));

        // Clearing the greenDAO session drops cached entities, so the loads below read what the
        // download wrote to the database.
        app.getDaoSession().clear();
        assertEquals("Room 301", app.getDaoSession().getSessionDao().load(1103L).getLocation());
        // 1104 keeps its local name, so the second download rewrote only the session changed at
        // the server.
        assertEquals("Stored here only", app.getDaoSession().getSessionDao().load(1104L).getName());
    }

    @Test
    public void aRestrictedEventAsksForASignInThenForAnAuthorizedAccount() throws Exception {
        final ApplicationManager app = ApplicationManager.getInstance();
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("event 102 in the catalogue", () -> app.getDaoSession().getEventDao().load(102L) != null);
        final List<String> heard = listenFor(app, "RD_Palermo_EventLoaded");

        app.fetchEventDetails(102L, false, null, null, true, true, 1, null);
        Jobs.waitFor("the refusal", () -> !heard.isEmpty());
        // Without a sign-in the first EventLoaded broadcast must fail with reason LoginRequired.
        assertEquals("RD_Palermo_EventLoaded:LoginRequired", heard.get(0));

        heard.clear();
        assertTrue(ESAccountManager.getInstance().login(app, "alice@example.com", "alice-pass1", null).success);
        app.fetchEventDetails(102L, false, null, null, true, true, 1, null);
        Jobs.waitFor("the refusal", () -> !heard.isEmpty());
        // After signing in, the same fetch must fail with AuthFailed and store no sessions for
        // event 102.
        assertEquals("RD_Palermo_EventLoaded:AuthFailed", heard.get(0));
        assertEquals(0, app.getDaoSession().getSessionDao().queryBuilder().where(SessionDao.Properties.EventId.eq(102L)).count());
    }

    /** Records each broadcast heard: its action, "+details" for the details step, ":reason" for a refusal. */
    private static List<String> listenFor(ApplicationManager app, String... actions) {
        // The caller polls this list as broadcasts arrive; the receiver stays registered on the
        // application after the test's waits end.
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing Success extra counts as a failure, and a missing Reason then appears
                // as "null" in the recorded string.
                if (!intent.getBooleanExtra("Success", false)) {
                    heard.add(intent.getAction() + ":" + intent.getStringExtra("Reason"));
                } else {
                    heard.add(intent.getAction() + (intent.getBooleanExtra("EventDetailsLoaded", false) ? "+details" : ""));
                }
            }
        }, filter);
        return heard;
    }
}
