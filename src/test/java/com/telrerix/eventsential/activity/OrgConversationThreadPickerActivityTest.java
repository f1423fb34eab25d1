/*
 * Tests the picker that lists the conversation threads Alice has with Bob, one for organization 1
 * and one for event 101. setUp signs in, opens the event and the organization, and waits until
 * Bob's messages m-1 and m-2 are stored. It then fetches known contacts and waits until Bob is
 * marked known. Only then does it build the picker with ContextTenantID 1 and UserID u-bob. The
 * tests tap a row and check the intent it starts. The organization row is followed into
 * ConversationDetailActivity to check that the conversation shows its message.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao;
import com.telrerix.eventsential.model.ConversationMessage;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrgConversationThreadPickerActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;
    private OrgConversationThreadPickerActivity picker;
    private ListView threads;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
        SignedIn.openOrg(app, 1L);
        // Both messages arrive asynchronously. The picker is built only after this wait, so both
        // threads already exist in the database when it is created.
        Jobs.waitFor("Bob's event and organization messages", () -> app.getDaoSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Id.in("m-1", "m-2")).count() == 2);
        // Bob must be a stored known contact of tenant 1 before the picker is built.
        ESAccountManager.getInstance().fetchKnownContacts(app, 1L);
        Jobs.waitFor("Bob among the known contacts", () -> app.getDaoSession().getTenantSocialProfileDao().queryBuilder()
                .where(TenantSocialProfileDao.Properties.UserId.eq("u-bob"), TenantSocialProfileDao.Properties.IsKnownContact.eq(true)).count() > 0);

        Intent intent = new Intent(app, OrgConversationThreadPickerActivity.class).putExtra("ContextTenantID", 1L).putExtra("UserID", "u-bob");
        picker = Robolectric.buildActivity(OrgConversationThreadPickerActivity.class, intent).setup().get();
        threads = picker.findViewById(R.id.listView);
    }

    @Test
    public void theEventThreadChosenOpensInTheEvent() {
        // Two rows: the organization thread at position 0 and the event thread at position 1.
        assertEquals(2, threads.getAdapter().getCount());
        assertEquals("Northwind Summit 2025", rowName(1));
        // The click uses a freshly built row view, with position and id both 1.
        threads.performItemClick(threads.getAdapter().getView(1, null, threads), 1, 1);

        Intent opened = shadowOf(picker).getNextStartedActivity();
        assertEquals(ConversationDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("u-bob", opened.getStringExtra("UserID"));
        // The event thread opens the conversation with EventID 101 and Bob's user id.
        assertEquals(101L, opened.getLongExtra("EventID", 0));
    }

    @Test
    public void theOrganizationThreadChosenOpensWithItsMessages() {
        assertEquals("Northwind Association", rowName(0));
        threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, 0);

        Intent opened = shadowOf(picker).getNextStartedActivity();
        // The organization thread instead carries TenantID 1.
        assertEquals(1L, opened.getLongExtra("TenantID", 0));
        ConversationDetailActivity conversation = Robolectric.buildActivity(ConversationDetailActivity.class, opened).setup().get();
        ListAdapter messages = ((ListView) conversation.findViewById(R.id.listView)).getAdapter();
        boolean shown = false;
        // A null adapter skips the loop, so the assertion then fails rather than throwing.
        for (int i = 0; messages != null && i < messages.getCount(); i++) {
            shown |= "Welcome to Northwind, Bob!".equals(((ConversationMessage) messages.getItem(i)).getMessage().getContent());
        }
        assertTrue(shown);
    }

    /**
     * Builds the row through the adapter without a recycled view and reads its name field.
     */
    private String rowName(int position) {
        return ((TextView) threads.getAdapter().getView(position, null, threads).findViewById(R.id.name)).getText().toString();
    }
}
