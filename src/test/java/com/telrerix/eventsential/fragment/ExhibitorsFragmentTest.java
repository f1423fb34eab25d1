/*
 * Robolectric tests drive the exhibitors screen of event 101 from start to finish against a
 * StubServer shared by the class. One test covers sort, search, tag filter with snackbar undo, and
 * flagging onto the selected tab, then builds the detail activity from the intent the list
 * started, so website, handout, notes, share and booth-highlight checks all run on that same
 * exhibitor. The tablet test checks notes typed in the inline detail pane, and the last test
 * deletes an exhibitor's booths locally to check which map the My list floorplan falls back to.
 * Every test starts from setUp's reset server, signed-in user and opened event.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.NoteEntryActivity;
import com.telrerix.eventsential.activity.SignedIn;
import com.telrerix.eventsential.activity.WebViewActivity;
import com.telrerix.eventsential.activity.ExhibitorDetailActivity;
import com.telrerix.eventsential.activity.FloorplanActivity;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.dao.ExhibitorBoothDao;
import com.telrerix.eventsential.model.FilterListItem;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorsFragmentTest {

    /**
     * One StubServer lives for the whole class; each test gets a clean state from reset in setUp,
     * not from a new server.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        // Reset runs before sign-in so server-side changes made by an earlier test cannot reach
        // this test's event download.
        server.reset();
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
        // The tests read the list right after activity setup without waiting, so opening the event
        // and settling jobs must come first.
        Jobs.settle();
    }

    @Test
    public void exhibitorsSortFilterSearchFlagAndOpenTheirDetail() throws Exception {
        // The two event extras both name event 101, and the href picks the exhibitors screen;
        // setup() runs create through resume, so the adapter is filled before the first assert.
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class)
                .putExtra("EventID", 101L).putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://exhibitors")).setup().get();
        final ListView list = main.findViewById(R.id.exhibitorsListView);
        // The default order is by name; the same first entry is expected again after switching
        // back from booth order below.
        assertEquals("Adventure Works", name(list, 0));

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.sortByBooth, 0);
        assertEquals("Tailspin Toys", name(list, 0));
        menu.performIdentifierAction(R.id.sortByName, 0);
        assertEquals("Adventure Works", name(list, 0));

        // setQuery with submit true runs the search; the count is polled rather than asserted at
        // once, so a filter that finishes later still passes, going from two exhibitors to one.
        menu.findItem(R.id.search).expandActionView();
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("model aircraft", true);
        Jobs.waitFor("one exhibitor found", () -> list.getAdapter().getCount() == 1);
        assertEquals("Tailspin Toys", name(list, 0));
        // Collapsing the search view brings back the full list of two exhibitors.
        menu.findItem(R.id.search).collapseActionView();
        assertEquals(2, list.getAdapter().getCount());

        assertTrue(menu.findItem(R.id.filter).isVisible());
        menu.performIdentifierAction(R.id.filter, 0);
        // Idling the main looper runs the posted work that shows the filter panel, so its list
        // view can be found on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        ListView tags = main.findViewById(R.id.filterListView);
        // The tag at adapter position 2 must be the one clicked; performItemClick passes 2 as both
        // position and id.
        assertEquals("Hobby", ((FilterListItem) tags.getAdapter().getItem(2)).getLabel());
        tags.performItemClick(tags.getChildAt(2), 2, 2);
        // Closing the panel applies the checked tag and leaves one exhibitor; the snackbar's
        // button then undoes the filter and both come back.
        main.findViewById(R.id.filterCloseButton).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Tailspin Toys", name(list, 0));
        main.findViewById(R.id.snackbar).findViewById(R.id.button).performClick();
        assertEquals(2, list.getAdapter().getCount());

        // A freshly built row for position 0 is used only to reach its toggle; the click must
        // store interest level 1 for exhibitor 1301 in the local DAO.
        list.getAdapter().getView(0, null, list).findViewById(R.id.exhibitorToggle).performClick();
        assertEquals(Integer.valueOf(1), app.getDaoSession().getExhibitorDao().load(1301L).getInterestLevel());
        // The last broadcast the application sent is taken as the one the flag caused, so its
        // action and EventID extra are checked.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("RD_Palermo_ExhibitorsUpdated", update.getAction());
        assertEquals(101L, update.getLongExtra("EventID", 0));
        // The selected tab shows only flagged exhibitors, so exactly the one flagged above
        // remains.
        main.findViewById(R.id.exhibitorsTabSelected).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Adventure Works", name(list, 0));

        assertTrue(menu.findItem(R.id.floorplan).isVisible());
        // From the selected tab the floorplan item must send MapFilter 1, the flagged exhibitor's
        // id, and both map ids holding its booths; the map ids are compared as sets, so their
        // order is free.
        menu.performIdentifierAction(R.id.floorplan, 0);
        Intent maps = shadowOf(main).getNextStartedActivity();
        assertEquals(FloorplanActivity.class.getName(), maps.getComponent().getClassName());
        assertEquals(1, maps.getIntExtra("MapFilter", 0));
        assertArrayEquals(new long[] {1301L}, maps.getLongArrayExtra("ExhibitorID"));
        assertEquals(new HashSet<>(Arrays.asList("7001", "7002")), new HashSet<>(Arrays.asList(maps.getStringArrayExtra("MapIds"))));

        // The detail intent for the first row must carry exhibitor id 1301, the one flagged above.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ExhibitorDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1301L, detail.getLongExtra("ExhibitorID", 0));

        // The controller is kept so this detail activity can be paused and resumed around the note
        // editor below.
        ActivityController<ExhibitorDetailActivity> controller = Robolectric.buildActivity(ExhibitorDetailActivity.class, detail).setup();
        ExhibitorDetailActivity exhibitor = controller.get();
        // The title is looked up inside the custom-items container, which limits the match to that
        // section of the layout.
        assertEquals("Woodgrove Bank", ((TextView) exhibitor.findViewById(R.id.customItemsContainer).findViewById(R.id.title)).getText().toString());
        exhibitor.findViewById(R.id.exhibitorWebsiteRow).performClick();
        assertEquals("https://adventure-works.example/", shadowOf(exhibitor).getNextStartedActivity().getStringExtra("URL"));
        LinearLayout handouts = exhibitor.findViewById(R.id.resourcesItemsContainer);
        assertEquals(1, handouts.getChildCount());
        handouts.getChildAt(0).performClick();
        // The expected handout address is built from StubServer.ROOT, so the check follows
        // wherever the stub server runs.
        assertEquals(StubServer.ROOT + "files/handout-1402.pdf", shadowOf(exhibitor).getNextStartedActivity().getDataString());

        exhibitor.findViewById(R.id.notesLink).performClick();
        Intent noteEntry = shadowOf(exhibitor).getNextStartedActivity();
        assertEquals(NoteEntryActivity.class.getName(), noteEntry.getComponent().getClassName());
        // The detail is paused while the note editor runs, matching the order a real return from
        // that screen would take.
        controller.pause();
        ActivityController<NoteEntryActivity> notes = Robolectric.buildActivity(NoteEntryActivity.class, noteEntry).setup();
        ((EditText) notes.get().findViewById(R.id.notes)).setText("Ask about tents");
        // No save control is pressed: the typed note must be stored while the editor pauses, stops
        // or is destroyed, and the resumed detail must then show it on the notes link.
        notes.pause().stop().destroy();
        controller.resume();
        assertEquals("Ask about tents", ((TextView) exhibitor.findViewById(R.id.notesLink)).getText().toString());

        Menu exhibitorMenu = ((Toolbar) exhibitor.findViewById(R.id.toolbar)).getMenu();
        exhibitorMenu.performIdentifierAction(R.id.shareAsText, 0);
        // Sharing starts a chooser, so the intent being shared is taken from its EXTRA_INTENT; the
        // text must begin with the name line and the description line.
        Intent share = shadowOf(exhibitor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Adventure Works\nOutdoor gear."));

        assertTrue(exhibitorMenu.findItem(R.id.floorplanHighlight).isVisible());
        exhibitorMenu.performIdentifierAction(R.id.floorplanHighlight, 0);
        // The booth list is the first child of the appcompat custom panel in the latest dialog;
        // picking position 1, the second booth, must open map 7002 in the web view with booth B03
        // in the query.
        ListView booths = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        booths.performItemClick(booths.getAdapter().getView(1, null, booths), 1, 1);
        Intent map = shadowOf(exhibitor).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("https://maps.northwind.example/hall/7002?booths=B03", map.getStringExtra("URL"));
    }

    /**
     * The tablet qualifiers give a large landscape layout where the list and the detail pane share
     * one screen.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletNotesTypedInlineAreStoredWhenAnotherExhibitorIsPicked() throws Exception {
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class)
                .putExtra("EventID", 101L).putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://exhibitors")).setup().get();
        ListView list = main.findViewById(R.id.exhibitorsListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Idling lets the pane's content change take effect before the pane is read.
        shadowOf(Looper.getMainLooper()).idle();
        View pane = main.findViewById(R.id.detailFragmentStub);
        assertEquals("Adventure Works", ((TextView) pane.findViewById(R.id.exhibitorName)).getText().toString());

        ((EditText) pane.findViewById(R.id.notes)).setText("Ask about tents");
        // Picking another exhibitor replaces the pane's content; here the switch, not a pause,
        // must store the note typed for the first one.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tailspin Toys", ((TextView) pane.findViewById(R.id.exhibitorName)).getText().toString());

        // Clearing the DAO session drops cached entities, so load reads exhibitor 1301's notes
        // from the database rather than an object held in memory.
        app.getDaoSession().clear();
        assertEquals("Ask about tents", app.getDaoSession().getExhibitorDao().load(1301L).getNotes());
    }

    @Test
    public void myListsMapFallsBackToTheDefaultMapForAnExhibitorWithoutBooths() throws Exception {
        // The delete runs without detaching cached entities, so the session clear on the next line
        // is what keeps later reads from seeing the old booths.
        app.getDaoSession().getExhibitorBoothDao().queryBuilder().where(ExhibitorBoothDao.Properties.ExhibitorId.eq(1301L))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        app.getDaoSession().clear();
        // Flagging before the screen opens puts exhibitor 1301 on the selected tab from the start.
        app.updateExhibitorFlag(1301L, 101L, 1);
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class)
                .putExtra("EventID", 101L).putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://exhibitors")).setup().get();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        main.findViewById(R.id.exhibitorsTabSelected).performClick();
        menu.performIdentifierAction(R.id.floorplan, 0);
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), map.getComponent().getClassName());
        // With no booths for the only flagged exhibitor, the map opens on hall 7001 with an empty
        // booths value.
        assertEquals("https://maps.northwind.example/hall/7001?booths=", map.getStringExtra("URL"));

        // Listed after it, an exhibitor with a booth adds that booth's map.
        app.updateExhibitorFlag(1302L, 101L, 1);
        // Switching to all exhibitors and back rebuilds the selected list with 1302 in it; the URL
        // keeps map 7001 and now gains booth A10.
        main.findViewById(R.id.exhibitorsTabAllExhibitors).performClick();
        main.findViewById(R.id.exhibitorsTabSelected).performClick();
        menu.performIdentifierAction(R.id.floorplan, 0);
        map = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("https://maps.northwind.example/hall/7001?booths=A10", map.getStringExtra("URL"));
    }

    /**
     * The name comes from the adapter's item, not the row view, so it does not depend on row
     * layout; an item that is not an Exhibitor fails with ClassCastException.
     */
    private static String name(ListView list, int position) {
        return ((Exhibitor) list.getAdapter().getItem(position)).getName();
    }
}
