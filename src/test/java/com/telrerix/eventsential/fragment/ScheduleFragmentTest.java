/*
 * Robolectric tests check the schedule of event 101 against a class-wide StubServer. They cover
 * tag filter and undo, search over names, rooms and appointments, agenda flags on parent and child
 * sessions, the jump-to-now control on both the schedule and the session picker, and an agenda
 * restored from the server after the local database is reset. setUp first moves session 1104 to
 * start tomorrow, so the "up next" and jump checks have a future session whatever day the tests
 * run. The helpers names and row read rows through the adapter's getView, so the tests see what
 * each row would display.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.SessionPickerActivity;
import com.telrerix.eventsential.activity.SignedIn;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.dao.SessionDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    /**
     * The exact display names are used in list comparisons; only these two top-level sessions show
     * on the all-sessions tab.
     */
    private static final String KEYNOTE = "Opening Keynote Block";
    private static final String WORKSHOP = "Hands-on Workshop: Data Pipelines";

    private ApplicationManager app;
    private EventMainActivity main;

    @Before
    public void setUp() throws Exception {
        server.reset();
        // The format writes a literal Z, so the time zone is set to UTC to make the text truly
        // UTC.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // An example is now plus 86,400,000 ms for the start and an hour more for the end; posting
        // this before sign-in means the downloaded event already holds the moved time.
        long tomorrow = System.currentTimeMillis() + 24 * 3600 * 1000L;
        server.post("__change-item", "{\"eventID\": 101, \"id\": 1104, \"startTime\": \"" + iso.format(new Date(tomorrow))
                + "\", \"endTime\": \"" + iso.format(new Date(tomorrow + 3600 * 1000L)) + "\"}");
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
    }

    @Test
    public void theScheduleFiltersSearchesAndPutsSessionsOnMyAgendaAndAtTheServer() throws Exception {
        ListView list = openSchedule();
        // The all-sessions tab is checked by default.
        assertTrue(((ToggleButton) main.findViewById(R.id.scheduleTabButtonAllSessions)).isChecked());
        assertEquals(Arrays.asList(KEYNOTE, WORKSHOP), names(list));
        // Session 1104, moved to tomorrow, is the workshop and carries the up-next marker.
        assertEquals(View.VISIBLE, row(list, WORKSHOP).findViewById(R.id.upNext).getVisibility());

        Menu menu = shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.filter).isVisible());
        shadowOf(main).clickMenuItem(R.id.filter);
        shadowOf(Looper.getMainLooper()).idle();
        ListView tags = main.findViewById(R.id.filterListView);
        // Only child views currently laid out are searched, so the tag must be on screen; the
        // click passes the absolute position, first visible plus i, with id 0.
        for (int i = 0; i < tags.getChildCount(); i++) {
            View tag = tags.getChildAt(i);
            if ("Engineering".equals(((TextView) tag.findViewById(R.id.checkedTextView)).getText().toString())) {
                tags.performItemClick(tag, tags.getFirstVisiblePosition() + i, 0);
            }
        }
        main.findViewById(R.id.filterCloseButton).performClick();
        assertEquals(Arrays.asList(WORKSHOP), names(list));
        // The snackbar's button undoes the tag filter and brings back both sessions.
        main.findViewById(R.id.snackbar).findViewById(R.id.button).performClick();
        assertEquals(Arrays.asList(KEYNOTE, WORKSHOP), names(list));

        MenuItem search = menu.findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("roadmap", true);
        // The search matches a child session and lists it as its own row.
        assertEquals(Arrays.asList("Roadmap 2026"), names(list));
        // Searching the rooms lists every session; the next one to start is out of view, and the jump control shows.
        ((SearchView) search.getActionView()).setQuery("room", true);
        // A search on rooms returns four rows, and the up-next workshop sits below the visible
        // rows, so the jump control is shown.
        assertEquals(Arrays.asList(KEYNOTE, "The Year in Review", "Roadmap 2026", WORKSHOP), names(list));
        assertEquals(View.VISIBLE, main.findViewById(R.id.jumpToNowBottom).getVisibility());
        search.collapseActionView();
        assertEquals(Arrays.asList(KEYNOTE, WORKSHOP), names(list));

        // Flagging the workshop takes one toggle; flagging the keynote opens a dialog, and its
        // positive button also adds the keynote's parts.
        row(list, WORKSHOP).findViewById(R.id.sessionToggle).performClick();
        row(list, KEYNOTE).findViewById(R.id.sessionToggle).performClick();
        AlertDialog addChildren = (AlertDialog) ShadowDialog.getLatestDialog();
        addChildren.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.scheduleTabButtonMySchedule).performClick();
        // The My schedule tab lists the keynote's two parts and the workshop, but not the keynote
        // row itself.
        assertEquals(Arrays.asList("The Year in Review", "Roadmap 2026", WORKSHOP), names(list));

        // The agenda the server holds matches the device's once the app reconciles.
        app.reconcileAgenda(101L);
        // Reconciling is followed by a settle, so the server's copy is read only after every job
        // has finished.
        Jobs.settle();
        Map<Long, Integer> device = new HashMap<>();
        for (Session session : app.getDaoSession().getSessionDao().queryBuilder().where(SessionDao.Properties.EventId.eq(101L)).list()) {
            // Only sessions at interest level 1 count, so the map matches the server side, which
            // is built the same way.
            if (session.getInterestLevel() == 1) device.put(session.getId(), 1);
        }
        // Four entries are expected: the keynote, its two parts, and the workshop.
        assertEquals(4, device.size());
        assertEquals(device, serverSelections());
    }

    @Test
    public void takingEveryPartOfASessionOffTheAgendaTakesTheSessionOffToo() throws Exception {
        SessionDao sessions = app.getDaoSession().getSessionDao();
        List<Session> parts = sessions.queryBuilder().where(SessionDao.Properties.ParentSessionId.eq(1101L)).list();
        // Flagging all parts of session 1101 must raise the parent to level 1.
        app.bulkUpdateSessionFlags(parts, 1101L, 101L, 1);
        assertEquals(1, sessions.load(1101L).getInterestLevel().intValue());

        // Running the query again gives the current parts; setting all of them to 0 must lower the
        // parent to 0 as well.
        app.bulkUpdateSessionFlags(sessions.queryBuilder().where(SessionDao.Properties.ParentSessionId.eq(1101L)).list(), 1101L, 101L, 0);
        assertEquals(0, sessions.load(1101L).getInterestLevel().intValue());
    }

    @Test
    public void aSearchTypedWithCapitalsFindsTheSession() throws Exception {
        ListView list = openSchedule();
        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Roadmap", true);
        assertEquals(Arrays.asList("Roadmap 2026"), names(list));
    }

    @Test
    public void aSearchFindsAnAppointmentByItsName() throws Exception {
        // The appointment starts two hours from now and lasts an hour, and it is settled before
        // the screen opens so the schedule includes it.
        app.addOrUpdateAppointment(new Appointment(null, UUID.randomUUID().toString(), null, 101L, "Coffee with Bob", "", "Lobby",
                new Date(System.currentTimeMillis() + 2 * 3600 * 1000L), new Date(System.currentTimeMillis() + 3 * 3600 * 1000L),
                null, null, true, false, new Date(), true));
        Jobs.settle();
        ListView list = openSchedule();
        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Coffee", true);
        assertEquals(Arrays.asList("Coffee with Bob"), names(list));
    }

    @Test
    public void theJumpControlShowsWhileTheNextSessionIsJustBelowTheRowsInView() throws Exception {
        ListView list = openSchedule();
        assertEquals(Arrays.asList(KEYNOTE, WORKSHOP), names(list));
        // onScroll takes the first visible, visible count and total; with 0, 2, 2 both rows are in
        // view and the control stays gone.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 2, 2);
        assertEquals(View.GONE, main.findViewById(R.id.jumpToNowBottom).getVisibility());
        // Only the keynote in view: the workshop, next to start, is the row just below it.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 1, 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.jumpToNowBottom).getVisibility());
    }

    @Test
    public void theSessionPickersJumpControlShowsWhileTheNextSessionIsJustBelowTheRowsInView() throws Exception {
        SessionPickerActivity picker = Robolectric.buildActivity(SessionPickerActivity.class, new Intent(app, SessionPickerActivity.class)).setup().get();
        ListView list = picker.findViewById(R.id.scheduleListView);
        // upNext is the workshop's index and must be above 0, so at least one row can lie above
        // it.
        int upNext = names(list).indexOf(WORKSHOP);
        assertTrue(upNext > 0);
        // The visible count equals upNext, so rows 0 to upNext minus 1 are in view and the
        // workshop is the row just below.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, upNext, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.jumpToNowBottom).getVisibility());
    }

    @Test
    public void myAgendaComesBackAfterAReinstall() throws Exception {
        // Session 1104 and an appointment are stored and settled before the database reset, so
        // only the server can bring them back.
        app.updateSessionFlag(1104L, 101L, 1);
        app.addOrUpdateAppointment(new Appointment(null, UUID.randomUUID().toString(), null, 101L, "Coffee with Bob", "", "Lobby",
                new Date(System.currentTimeMillis() + 2 * 3600 * 1000L), new Date(System.currentTimeMillis() + 3 * 3600 * 1000L),
                null, null, true, false, new Date(), true));
        Jobs.settle();

        app.resetDatabase();
        SignedIn.openEvent(app, 101L);

        ListView list = openSchedule();
        // After the reset the My schedule tab must be checked, showing the appointment and then
        // the workshop.
        assertTrue(((ToggleButton) main.findViewById(R.id.scheduleTabButtonMySchedule)).isChecked());
        assertEquals(Arrays.asList("Coffee with Bob", WORKSHOP), names(list));
    }

    private ListView openSchedule() {
        // The activity is kept in the main field so tests can reach its views and options menu
        // after this returns.
        main = Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class).putExtra("EventID", 101L)
                .putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://schedule")).setup().get();
        return main.findViewById(R.id.scheduleListView);
    }

    private Map<Long, Integer> serverSelections() throws Exception {
        String token = ESAccountManager.getInstance().getToken(app, false).getToken();
        // The agenda call passes an empty JSON object and reads the selections from the reply's
        // agenda object.
        JSONObject agenda = new JSONObject((String) NetworkDelegate.getInstance().reconcileAgenda(app, 101L, token, "{}").data);
        JSONArray selections = agenda.getJSONObject("agenda").getJSONArray("selections");
        Map<Long, Integer> atServer = new HashMap<>();
        for (int i = 0; i < selections.length(); i++) {
            if (selections.getJSONObject(i).getInt("interestLevel") == 1) atServer.put(selections.getJSONObject(i).getLong("agendaItemID"), 1);
        }
        return atServer;
    }

    static List<String> names(ListView list) {
        // Idling first lets pending list updates apply before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.sessionName)).getText().toString());
        }
        return names;
    }

    /**
     * Unlike names, this does not idle the looper, and the tests call it only after names has run;
     * a missing row fails the test with its name.
     */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.sessionName)).getText().toString())) return row;
        }
        throw new AssertionError("No row " + name);
    }
}
