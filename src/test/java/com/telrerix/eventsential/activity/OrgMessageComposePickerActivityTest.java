/*
 * Tests the picker that chooses the recipient of a new organization message. It finishes with
 * RESULT_OK and the chosen UserID. setUp signs Alice in, opens organization 1 and prepares the
 * intent, with ContextTenantID 1, that every test builds its own picker from. A recipient comes
 * either from the stored known contacts or from OrgContactSearchActivity, which the picker starts
 * for a result. With no known contacts, the picker shows its empty view.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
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
public class OrgMessageComposePickerActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;
    private Intent intent;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
        SignedIn.openOrg(app, 1L);
        intent = new Intent(app, OrgMessageComposePickerActivity.class).putExtra("ContextTenantID", 1L);
    }

    @Test
    public void aKnownContactPickedIsReturned() throws Exception {
        // Known contacts are fetched before the picker is built. The wait expects exactly one
        // matching row, so Bob is the only contact listed.
        ESAccountManager.getInstance().fetchKnownContacts(app, 1L);
        Jobs.waitFor("Bob among the known contacts", () -> app.getDaoSession().getTenantSocialProfileDao().queryBuilder()
                .where(TenantSocialProfileDao.Properties.TenantId.eq(1L), TenantSocialProfileDao.Properties.UserId.eq("u-bob"),
                        TenantSocialProfileDao.Properties.IsKnownContact.eq(true)).count() == 1);

        OrgMessageComposePickerActivity picker = Robolectric.buildActivity(OrgMessageComposePickerActivity.class, intent).setup().get();
        ListView contacts = picker.findViewById(R.id.listView);
        assertEquals(1, contacts.getAdapter().getCount());
        // Tapping the only contact returns it immediately.
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("u-bob", shadowOf(picker).getResultIntent().getStringExtra("UserID"));
    }

    @Test
    public void aPersonFoundBySearchIsReturned() throws Exception {
        OrgMessageComposePickerActivity picker = Robolectric.buildActivity(OrgMessageComposePickerActivity.class, intent).setup().get();
        // The search menu item starts the contact search for a result. The recorded request keeps
        // the intent used to start it.
        shadowOf(picker).clickMenuItem(R.id.search);
        ShadowActivity.IntentForResult search = shadowOf(picker).getNextStartedActivityForResult();

        // The search screen is built from that same intent.
        OrgContactSearchActivity searchActivity = Robolectric.buildActivity(OrgContactSearchActivity.class, search.intent).setup().get();
        ((EditText) searchActivity.findViewById(R.id.query)).setText("carol");
        searchActivity.findViewById(R.id.search).performClick();
        final ListView found = searchActivity.findViewById(R.id.listView);
        // The adapter can be null until results arrive, so both conditions are polled.
        Jobs.waitFor("Carol found", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);

        // Robolectric does not pass results between the two activities. The search's result code
        // and data are handed to the picker by hand, matched to the original request intent.
        shadowOf(picker).receiveResult(search.intent, shadowOf(searchActivity).getResultCode(), shadowOf(searchActivity).getResultIntent());
        assertTrue(picker.isFinishing());
        assertEquals("u-carol", shadowOf(picker).getResultIntent().getStringExtra("UserID"));
    }

    @Test
    public void withNoKnownContactsYetThePickerPointsToTheSearch() {
        // Without a known-contacts fetch nothing is stored, so the noItems view is visible and the
        // list stays empty.
        OrgMessageComposePickerActivity picker = Robolectric.buildActivity(OrgMessageComposePickerActivity.class, intent).setup().get();

        assertEquals(View.VISIBLE, picker.findViewById(R.id.noItems).getVisibility());
        assertEquals(0, ((ListView) picker.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
