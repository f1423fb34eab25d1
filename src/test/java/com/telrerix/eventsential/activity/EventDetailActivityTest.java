/*
 * Follows an event from its detail screen to its home. The test checks the title and description,
 * presses Select, and builds the loader from the Intent that Select started. It waits for the
 * download, turns the directory switch off and presses Continue. It then checks that the home
 * screen is started exactly once, that the event is stored as selected, and that the social
 * switches are stored on the device and also sent to the stub server. Setup signs an account in,
 * fetches the catalogue and waits for event 101.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDetailActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("event 101 in the catalogue", () -> app.getDaoSession().getEventDao().load(101L) != null);
    }

    @Test
    public void joiningDownloadsTheEventStoresTheSocialSwitchesAndOpensItsHome() throws Exception {
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra("EventID", 101L)).setup().get();
        assertEquals("Northwind Summit 2025", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("Three days of talks, workshops and an exhibit hall.",
                ((TextView) detail.findViewById(R.id.description)).getText().toString());
        detail.findViewById(R.id.select).performClick();
        Intent toLoader = shadowOf(detail).getNextStartedActivity();
        assertEquals(EventLoaderActivity.class.getName(), toLoader.getComponent().getClassName());

        final EventLoaderActivity loader = Robolectric.buildActivity(EventLoaderActivity.class, toLoader).setup().get();
        final View proceed = loader.findViewById(R.id.continueButton);
        // Continue becomes visible only after the download completes, and by then the progress bar
        // must read 100.
        Jobs.waitFor("the download", () -> proceed.getVisibility() == View.VISIBLE);
        assertEquals(100, ((ProgressBar) loader.findViewById(R.id.progress)).getProgress());
        // One click turns the directory option off. The checks below expect directory false and
        // messaging left true, both locally and on the server.
        loader.findViewById(R.id.directorySwitch).performClick();
        proceed.performClick();
        Jobs.waitFor("the event home", () -> shadowOf(loader).peekNextStartedActivity() != null);

        Intent home = shadowOf(loader).getNextStartedActivity();
        assertEquals(EventMainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(101L, home.getLongExtra("EventID", 0));
        // Jobs.settle lets the remaining background work finish, so a late second start of the
        // home screen would be caught by the null check that follows.
        Jobs.settle();
        assertNull(shadowOf(loader).getNextStartedActivity()); // the saved switches open the event once
        // Clearing the DAO session drops cached entities, so the loads below read what was
        // actually written to the database.
        app.getDaoSession().clear();
        assertTrue(app.getDaoSession().getEventDao().load(101L).getIsSelected());
        assertFalse(app.getDaoSession().getSocialParticipationDao().queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(101L)).unique().getDirectoryOption());
        // Reads the switches back from the stub server with the current account token, which shows
        // they were sent and not only saved on the device.
        JSONObject atServer = new JSONObject((String) NetworkDelegate.getInstance().getSocialParticipation(app,
                com.telrerix.eventsential.api.ESAccountManager.getInstance().getToken(app, false).getToken(), 101L).data);
        assertFalse(atServer.getBoolean("directoryOption"));
        assertTrue(atServer.getBoolean("messagingOption"));

        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, home).setup().get();
        // The Intent from the loader opens the home on its dashboard.
        assertEquals("Dashboard", main.getSupportActionBar().getTitle().toString());
    }
}
