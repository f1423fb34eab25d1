/*
 * Checks the organization's events list: upcoming and past tabs, filtering by search text, adding
 * a preview event by its code, opening an event, rejecting an unknown code, and the update button
 * bringing new events in. setUp downloads organization 1 and opens it at its entry screen;
 * searchView reaches the toolbar's SearchView and ids reads the list's item ids after the main
 * looper goes idle.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.OrgHome;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.EventDetailActivity;
import com.telrerix.eventsential.activity.OrgMainActivity;
import com.telrerix.eventsential.greendao.Event;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsFragmentTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;
    private OrgMainActivity org;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = ApplicationManager.getInstance();
        OrgHome.download(app, 1L);
        // The organization opens at its entry item, its events.
        org = OrgHome.open(app, 1L, null);
    }

    @Test
    public void listsUpcomingAndPastEventsSearchesAddsAPreviewEventAndOpensAnEvent() throws Exception {
        RecyclerView list = org.findViewById(R.id.events);
        // The catalogue's events are all over by now.
        assertEquals(org.getString(R.string.EventsNoUpcoming), ((TextView) org.findViewById(R.id.noItemsText)).getText().toString());
        org.findViewById(R.id.tabPast).performClick();
        // The past tab lists the events in this order: 102, 104, then 101.
        assertEquals(List.of(102L, 104L, 101L), ids(list));

        SearchView search = searchView();
        // Without submitting, the query only filters the list already shown.
        search.setQuery("retreat", false);
        assertEquals(List.of(102L), ids(list));

        // Submitting a code looks up a preview event on the server; it is stored as event 103,
        // marked preview, and belongs to organization 1.
        search.setQuery("EVPREV03", true);
        Jobs.waitFor("the preview event", () -> app.getDaoSession().getEventDao().load(103L) != null);
        Event preview = app.getDaoSession().getEventDao().load(103L);
        assertTrue(preview.getIsPreview());
        assertEquals(1L, preview.getTenantId().longValue());
        search.setQuery("", false);
        assertEquals(List.of(103L, 102L, 104L, 101L), ids(list)); // the list shows it as it is stored

        // Position 1 holds event 102, as the unfiltered list above shows.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card).performClick();
        Intent detail = shadowOf(org).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(102L, detail.getLongExtra("EventID", 0));
    }

    @Test
    public void searchingFindsAnEventWhateverTheCaseOfTheQuery() throws Exception {
        RecyclerView list = org.findViewById(R.id.events);
        org.findViewById(R.id.tabPast).performClick();
        searchView().setQuery("Board Retreat", false);
        // A query cased differently from the stored name still matches event 102.
        assertEquals(List.of(102L), ids(list));
    }

    @Test
    public void anUnknownPreviewCodeAddsNothing() throws Exception {
        long events = app.getDaoSession().getEventDao().count();
        searchView().setQuery("NOSUCH01", true);
        String error = org.getString(R.string.ErrorUnableToLoadPreviewEvent);
        Jobs.waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The event count is unchanged: a failed preview lookup stores nothing.
        assertEquals(events, app.getDaoSession().getEventDao().count());
    }

    @Test
    public void theOrganizationsUpdateButtonBringsItsNewEventsIntoTheList() throws Exception {
        // Event 104 was not yet in the organization when its list was shown.
        app.getDaoSession().getEventDao().deleteByKey(104L);
        org = OrgHome.open(app, 1L, null);
        RecyclerView list = org.findViewById(R.id.events);
        org.findViewById(R.id.tabPast).performClick();
        assertEquals(List.of(102L, 101L), ids(list));

        // The update button sits in the navigation drawer, not on the events screen.
        View update = ((ListView) org.findViewById(R.id.nav_menu)).findViewById(R.id.updateButton);
        update.performClick();
        // The button becoming visible again is taken as the end of the update before the list is
        // read.
        Jobs.waitFor("the update to finish", () -> update.getVisibility() == View.VISIBLE);
        assertEquals(List.of(102L, 104L, 101L), ids(list));
    }

    private SearchView searchView() {
        // The item must be expanded before its action view is used, or there is no SearchView to
        // query.
        Menu menu = shadowOf(org).getOptionsMenu();
        menu.findItem(R.id.search).expandActionView();
        return (SearchView) menu.findItem(R.id.search).getActionView();
    }

    private static List<Long> ids(RecyclerView list) {
        // Idling the main looper applies pending adapter updates, such as a new filter, before the
        // item ids are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) ids.add(list.getAdapter().getItemId(i));
        return ids;
    }
}
