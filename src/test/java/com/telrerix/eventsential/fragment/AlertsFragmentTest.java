/*
 * Robolectric tests for the event announcements screen and the announcement detail screen, run
 * against a stub server that is reset before each test. The first test downloads the catalogue,
 * then event 101's details, and waits until two announcements are stored. It then marks the event
 * selected and opens the event main activity on the announcements screen. It follows a tap on the
 * top row through to the detail activity and checks the row order and the drawer badge before and
 * after. The second test opens the detail activity for an id it never downloads and expects the
 * unable-to-load toast.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.AlertDetailActivity;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.dao.AlertDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertsFragmentTest {

    /**
     * One stub server serves every test in the class as a class rule, so setUp resets it to give
     * each test the same responses.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void listsTheEventsAnnouncementsAndATapMarksOneReadAndTheBadgeDrops() throws Exception {
        final ApplicationManager app = ApplicationManager.getInstance();
        final AlertDao alertDao = app.getDaoSession().getAlertDao();
        app.fetchOrganizationCatalog(app);
        // The event details fetch waits until the event itself is stored from the catalogue, so
        // the details have a local event row to belong to.
        Jobs.waitFor("event 101 in the catalogue", () -> app.getDaoSession().getEventDao().load(101L) != null);
        app.fetchEventDetails(101L, false, null, null, true, true, 1, null);
        Jobs.waitFor("the announcements of event 101", () ->
                alertDao.queryBuilder().where(AlertDao.Properties.EventId.eq(101L)).count() == 2);
        Event event = app.getDaoSession().getEventDao().load(101L);
        event.setIsSelected(true);
        app.getDaoSession().getEventDao().update(event);

        // As an announcement notification opens the event.
        Intent open = new Intent(app, EventMainActivity.class).putExtra("EventID", 101L).putExtra("ContextEventID", 101L)
                .putExtra("SelectedItemHref", "screen://announcements");
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, open).setup().get();
        final ListView list = main.findViewById(R.id.alertsListView);
        assertEquals(2, list.getAdapter().getCount());
        // While both announcements are unread, 2002 is at the top; after it is read, 2001 moves
        // up.
        assertEquals(2002L, ((Alert) list.getAdapter().getItem(0)).getId().longValue());
        // The badge counts unread announcements: "2" here, and "1" once 2002 has been read.
        assertEquals("2", Drawer.badge(main, "Announcements"));

        // The click passes a freshly built row view for position 0 with id 0, as a real tap on the
        // first row would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(AlertDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2002L, detail.getLongExtra("AlertID", 0));

        // Only the tap's intent is checked above; building the detail activity from that intent is
        // what sets the seen flag asserted next.
        Robolectric.buildActivity(AlertDetailActivity.class, detail).setup();
        assertTrue(alertDao.load(2002L).getSeen());
        // Back on the list, the read announcement goes below the unread one.
        Jobs.waitFor("the list to put the unread announcement first", () ->
                ((Alert) list.getAdapter().getItem(0)).getId() == 2001L);
        assertEquals("1", Drawer.badge(main, "Announcements"));
    }

    @Test
    public void anAnnouncementNoLongerStoredOpensWithTheUnableToLoadMessage() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        // This test downloads nothing, so announcement 2002 is not in the store when its detail
        // screen opens.
        Robolectric.buildActivity(AlertDetailActivity.class, new Intent(app, AlertDetailActivity.class).putExtra("AlertID", 2002L)).setup();
        assertEquals(app.getString(R.string.ErrorUnableToLoadItem), ShadowToast.getTextOfLatestToast());
    }
}
