/*
 * Tests the screen that lists one organization's events and its preview-code entry. setUp loads
 * the organization catalogue into the local database and waits for event 201 to arrive. Only then
 * does it open organization 2's event list, because the list is read from that stored data. One
 * test switches to the past tab and follows a card to the detail screen. The other enters a
 * preview code through the popup menu and dialog, then checks that the private event and its
 * organization are stored.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class EventsActivityTest {

    /**
     * One StubServer is shared by the class and reset before each test.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;
    private EventsActivity events;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = ApplicationManager.getInstance();
        // The catalogue fetch finishes in the background, so the activity is built only after
        // event 201 is in the event DAO; built sooner, its lists could come up empty.
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("event 201 in the catalogue", () -> app.getDaoSession().getEventDao().load(201L) != null);
        // As AppLoaderActivity opens an organization without the organization menu.
        Intent open = new Intent(app, EventsActivity.class).putExtra("TenantID", 2L);
        // TenantID 2 selects the organization whose events the list shows; the preview test below
        // relies on this being a different organization from event 103's.
        events = Robolectric.buildActivity(EventsActivity.class, open).setup().get();
    }

    @Test
    public void listsTheOrganizationsPastEventsAndOpensOne() {
        RecyclerView list = events.findViewById(R.id.events);
        // The screen opens on upcoming events, and organization 2 has none, so only the empty-list
        // text shows.
        assertEquals(events.getString(R.string.EventsNoUpcoming), ((TextView) events.findViewById(R.id.noItemsText)).getText().toString());

        events.findViewById(R.id.tabPast).performClick();
        // Idling the main looper runs the work the tab click posted, so the adapter holds past
        // events before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // The adapter's item id is the event id, which ties the single row to event 201.
        assertEquals(201L, list.getAdapter().getItemId(0));

        // Robolectric records the Intent instead of starting the detail screen, and the test
        // checks that its EventID extra is 201.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performClick();
        Intent detail = shadowOf(events).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(201L, detail.getLongExtra("EventID", 0));
    }

    @Test
    public void aPreviewCodeAddsItsPrivateEvent() throws Exception {
        // The preview button opens a PopupMenu; its preview item leads to a dialog that asks for a
        // code.
        events.findViewById(R.id.previewButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.preview));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editText)).setText("EVPREV03");
        // The positive button submits the code typed into the dialog's editText.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The preview event is fetched and stored in the background, so the test waits on the DAO
        // before checking it.
        Jobs.waitFor("the preview event", () -> app.getDaoSession().getEventDao().load(103L) != null);
        // The event belongs to tenant 1, while this list shows tenant 2.
        assertEquals(1L, app.getDaoSession().getEventDao().load(103L).getTenantId().longValue());
        // unique() also shows that tenant 1 is recorded exactly once among the selected tenants.
        assertNotNull(app.getDaoSession().getSelectedTenantDao().queryBuilder().where(SelectedTenantDao.Properties.TenantId.eq(1L)).unique());
        // The event belongs to another organization than this list's, so it is stored but not entered.
        assertNull(shadowOf(events).getNextStartedActivity());
    }
}
