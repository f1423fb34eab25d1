/*
 * A Robolectric test checks the organization's conversations screen against a class-wide
 * StubServer. After signing in and loading the catalog and messages, the one conversation row must
 * open the thread picker for its user. The same user picked through the compose flow must lead
 * there too. The compose picker runs as a separate activity, and its result is handed back to the
 * main activity by hand, so the test covers both ends of the result exchange.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.OrgConversationThreadPickerActivity;
import com.telrerix.eventsential.activity.OrgMainActivity;
import com.telrerix.eventsential.activity.OrgMessageComposePickerActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OrgConversationsFragmentTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void theConversationFromTheServerAndANewOneWithThatPersonGoToTheThreadPicker() throws Exception {
        final ApplicationManager app = ApplicationManager.getInstance();
        // Sign-in must succeed before the catalog fetch, because the messages awaited next belong
        // to the signed-in account.
        assertTrue(ESAccountManager.getInstance().login(app, "alice@example.com", "alice-pass1", null).success);
        app.fetchOrganizationCatalog(app);
        // Both the tenant and message m-2 must be stored, so the conversation list is complete
        // when the screen opens.
        Jobs.waitFor("the organization and Alice's messages", () -> app.getDaoSession().getTenantDao().load(1L) != null
                && app.getDaoSession().getMessageDao().load("m-2") != null);
        app.setSelectedOrg(app.getDaoSession().getTenantDao().load(1L));

        Intent intent = new Intent(app, OrgMainActivity.class).putExtra("TenantID", 1L).putExtra("ContextTenantID", 1L)
                .putExtra("SelectedItemHref", "screen://conversations");
        OrgMainActivity main = Robolectric.buildActivity(OrgMainActivity.class, intent).setup().get();
        ListView list = main.findViewById(R.id.listView);
        // There is one conversation, and its row shows the other person's name.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Baker", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // Bob also has a thread in the organization's event, so either way the thread is chosen first.
        list.performItemClick(row, 0, 0);
        // Opening the row starts the thread picker for user u-bob, not a thread directly.
        Intent picked = shadowOf(main).getNextStartedActivity();
        assertEquals(OrgConversationThreadPickerActivity.class.getName(), picked.getComponent().getClassName());
        assertEquals("u-bob", picked.getStringExtra("UserID"));

        // The compose picker's first row is expected to be this contact, so the test waits until
        // the profile is stored as a known contact.
        Jobs.waitFor("Bob among the known contacts", () -> app.getDaoSession().getTenantSocialProfileDao().queryBuilder()
                .where(TenantSocialProfileDao.Properties.UserId.eq("u-bob"), TenantSocialProfileDao.Properties.IsKnownContact.eq(true)).count() > 0);
        main.findViewById(R.id.fabCompose).performClick();
        // The compose button starts the picker for a result; the picker is built from that intent,
        // and its first row is clicked.
        ShadowActivity.IntentForResult compose = shadowOf(main).getNextStartedActivityForResult();
        OrgMessageComposePickerActivity picker = Robolectric.buildActivity(OrgMessageComposePickerActivity.class, compose.intent).setup().get();
        ListView contacts = picker.findViewById(R.id.listView);
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        // The picker's result code and data are delivered to the main activity by hand, as the
        // framework would on return.
        shadowOf(main).receiveResult(compose.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The composed pick must lead to the same thread picker for the same user.
        picked = shadowOf(main).getNextStartedActivity();
        assertEquals(OrgConversationThreadPickerActivity.class.getName(), picked.getComponent().getClassName());
        assertEquals("u-bob", picked.getStringExtra("UserID"));
    }
}
