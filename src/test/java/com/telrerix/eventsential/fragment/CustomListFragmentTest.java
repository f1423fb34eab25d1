/*
 * Robolectric tests for the custom list screen of event 101, backed by a stub server reset before
 * each test. setUp signs in, opens the event and waits until the two items of the
 * "cl-101-sponsors" list are stored. Each test opens the event main activity on the custom-list
 * screen and finds the fragment by its tag. The phone test covers the agenda toggle, the scope
 * tabs, the tag filter, search and an item tap. The sw600dp tests tap items in turn and read the
 * tablet's detail pane. The helpers read item names from the list adapter and find a filter row by
 * its label.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.CustomListDetailActivity;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.SignedIn;
import com.telrerix.eventsential.greendao.CustomListItem;
import com.telrerix.eventsential.model.FilterListItem;
import com.telrerix.eventsential.greendao.dao.CustomListItemDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomListFragmentTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
        // Tests read the two stored items by id (1701 and 1702) straight after this wait, so it
        // must see both of them.
        Jobs.waitFor("the sponsors", () -> app.getDaoSession().getCustomListItemDao().queryBuilder()
                .where(CustomListItemDao.Properties.ListDefinitionId.eq("cl-101-sponsors")).count() == 2);
    }

    @Test
    public void listsTheMenusCustomListWithItsTabsTagFilterSearchAndAgendaToggle() throws Exception {
        // As the event's menu opens its "Sponsors" item.
        Intent open = new Intent(app, EventMainActivity.class).putExtra("EventID", 101L).putExtra("ContextEventID", 101L)
                .putExtra("SelectedItemHref", "screen://custom-list");
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, open).setup().get();
        CustomListFragment fragment = (CustomListFragment) main.getSupportFragmentManager().findFragmentByTag("CustomListFragment");
        // After each scope tab tap the test reads fragment.listView again instead of reusing this
        // reference.
        ListView list = fragment.listView;
        assertEquals(List.of("Woodgrove Bank", "Litware"), names(list));

        // The agenda toggle of Litware, then the tab of the selected items.
        list.getAdapter().getView(2, null, list).findViewById(R.id.toggle).performClick();
        // Adapter position 2 is the second item, id 1702, because position 0 holds a row that is
        // not an item; its toggle sets the interest level to 1.
        assertEquals(1, app.getDaoSession().getCustomListItemDao().load(1702L).getInterestLevel().intValue());
        // The selected-items tab then lists only the item whose toggle was just set.
        fragment.getView().findViewById(R.id.scopeSelected).performClick();
        assertEquals(List.of("Litware"), names(fragment.listView));
        fragment.getView().findViewById(R.id.scopeAll).performClick();
        list = fragment.listView;
        assertEquals(List.of("Woodgrove Bank", "Litware"), names(list));

        // The tag filter: the "Platinum" tag of the "Tier" group.
        Menu menu = shadowOf(main).getOptionsMenu();
        // The filter is opened by calling onMenuItemSelected on the options panel with the menu's
        // filter item, as a tap on the menu entry would.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.filter));
        ListView tags = fragment.getView().findViewById(R.id.filterListView);
        // Idling the main looper lets the tag list fill its adapter before a position is looked up
        // in it.
        shadowOf(Looper.getMainLooper()).idle();
        int platinum = position(tags.getAdapter(), "Platinum");
        // The row index doubles as position and id, and getChildAt assumes the row's child view
        // has the same index as its adapter position.
        tags.performItemClick(tags.getChildAt(platinum), platinum, platinum);
        fragment.getView().findViewById(R.id.filterCloseButton).performClick();
        assertEquals(List.of("Woodgrove Bank"), names(fragment.listView));
        // Tapping this button brings both items back, showing the tag filter is no longer applied.
        fragment.getView().findViewById(R.id.button).performClick();
        assertEquals(List.of("Woodgrove Bank", "Litware"), names(fragment.listView));

        // Search finds an item by the name of a related session too.
        menu.findItem(R.id.search).expandActionView();
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("keynote", false);
        // The list is held in a final local so the polling lambda can read it; names idles the
        // looper on every poll.
        final ListView shown = fragment.listView;
        // The search result arrives after a delay, so the test polls; it matches the first item
        // only through the name of a related session.
        Jobs.waitFor("the search result", () -> names(shown).equals(List.of("Woodgrove Bank")));

        // Position 1 is the first item row, so the started intent carries id 1701.
        shown.performItemClick(shown.getAdapter().getView(1, null, shown), 1, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomListDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1701L, detail.getLongExtra("id", 0));
    }

    /**
     * The sw600dp qualifier selects the tablet layout, which has the detail pane stub.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletEachTappedItemOpensInTheDetailPane() throws Exception {
        Intent open = new Intent(app, EventMainActivity.class).putExtra("EventID", 101L).putExtra("ContextEventID", 101L)
                .putExtra("SelectedItemHref", "screen://custom-list");
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, open).setup().get();
        ListView list = ((CustomListFragment) main.getSupportFragmentManager().findFragmentByTag("CustomListFragment")).listView;
        assertEquals(List.of("Woodgrove Bank", "Litware"), names(list));
        for (int i : new int[] {1, 2}) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            // Idling after each tap lets the pane's new contents be committed before the name is
            // read from it.
            shadowOf(Looper.getMainLooper()).idle();
            TextView name = main.findViewById(R.id.detailFragmentStub).findViewById(R.id.name);
            assertEquals(((CustomListItem) list.getAdapter().getItem(i)).getName(), name.getText().toString());
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheDetailPaneShowsTheLabelledFieldOfAnItemTappedAfterOneWithoutIt() throws Exception {
        // With custom1 cleared on the first item, the pane first shows an item without the field
        // and then one with it, so the field must be made visible again.
        CustomListItem woodgrove = app.getDaoSession().getCustomListItemDao().load(1701L);
        woodgrove.setCustom1(null);
        app.getDaoSession().getCustomListItemDao().update(woodgrove);
        Intent open = new Intent(app, EventMainActivity.class).putExtra("EventID", 101L).putExtra("ContextEventID", 101L)
                .putExtra("SelectedItemHref", "screen://custom-list");
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, open).setup().get();
        ListView list = ((CustomListFragment) main.getSupportFragmentManager().findFragmentByTag("CustomListFragment")).listView;
        for (int i : new int[] {1, 2}) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView custom1 = main.findViewById(R.id.detailFragmentStub).findViewById(R.id.custom1);
        assertEquals(View.VISIBLE, custom1.getVisibility());
        // The pane shows the field with its label, "Level: " followed by the stored value.
        assertEquals("Level: Gold", custom1.getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheDetailPaneShowsTheRelatedItemsOfEachTappedItem() throws Exception {
        // Setting the related ids to "1104" links the second item to one session and no speakers.
        CustomListItem litware = app.getDaoSession().getCustomListItemDao().load(1702L);
        litware.setRelatedItemIds("1104");
        app.getDaoSession().getCustomListItemDao().update(litware);
        Intent open = new Intent(app, EventMainActivity.class).putExtra("EventID", 101L).putExtra("ContextEventID", 101L)
                .putExtra("SelectedItemHref", "screen://custom-list");
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, open).setup().get();
        ListView list = ((CustomListFragment) main.getSupportFragmentManager().findFragmentByTag("CustomListFragment")).listView;
        for (int i : new int[] {1, 2}) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View pane = main.findViewById(R.id.detailFragmentStub);
        ViewGroup sessions = pane.findViewById(R.id.sessionsItemsContainer);
        // Only the last tapped item's single related session is listed, and the empty speakers
        // container is hidden.
        assertEquals(1, sessions.getChildCount());
        assertEquals("Hands-on Workshop: Data Pipelines", ((TextView) sessions.getChildAt(0).findViewById(R.id.sessionName)).getText().toString());
        assertEquals(View.GONE, pane.findViewById(R.id.speakersItemsContainer).getVisibility());
    }

    /**
     * Idles the main looper first so pending adapter updates land. It keeps only CustomListItem
     * rows, so an item's index in the returned list is one less than its adapter position here.
     */
    private static List<String> names(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof CustomListItem) names.add(((CustomListItem) rows.getItem(i)).getName());
        }
        return names;
    }

    /**
     * Every row is cast to FilterListItem, so the adapter must hold only those. A label that is
     * not found fails the test with an AssertionError naming it.
     */
    private static int position(ListAdapter rows, String name) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (name.equals(((FilterListItem) rows.getItem(i)).getLabel())) return i;
        }
        throw new AssertionError("No filter row " + name);
    }
}
