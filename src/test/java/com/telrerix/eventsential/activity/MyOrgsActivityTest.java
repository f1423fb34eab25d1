/*
 * Robolectric tests of the list of a user's organizations, run against the shared StubServer.
 * setUp resets the server, then fetches the organization catalogue and waits for it, and each test
 * then signs a user in before opening MyOrgsActivity. Tapping a row hands off to OrgLoaderActivity
 * with the tenant id. Deleting through the long-press action bar deactivates the local
 * SelectedTenant and syncs the change to the server. Adding goes from the add button through
 * OrgAddActivity's search to the loader. Both change paths wait until the local row is no longer
 * marked modified, and only then read the server's copy.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.SelectedTenant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyOrgsActivityTest {

    /**
     * One server serves every test in the class, so setUp resets it to keep one test's changes
     * from reaching the next.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = ApplicationManager.getInstance();
        // The catalogue arrives asynchronously. Waiting until tenant 2 is stored means both
        // organizations exist locally before anyone signs in or searches.
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("the catalogue", () -> app.getDaoSession().getTenantDao().load(2L) != null);
    }

    @Test
    public void switchesToAnotherOrganizationAndRemovesOne() throws Exception {
        signIn("bob@example.com", "bob-pass1");
        MyOrgsActivity myOrgs = open();
        RecyclerView list = myOrgs.findViewById(R.id.orgs);
        // Bob's list shows Contoso first and Northwind second, and the later steps depend on this
        // order: position 1 is tenant 1, position 0 is tenant 2.
        assertEquals("Contoso Users Group", name(list, 0));
        assertEquals("Northwind Association", name(list, 1));

        // Tapping Northwind must start the loader with TenantID 1 and close the list.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent loader = shadowOf(myOrgs).getNextStartedActivity();
        assertEquals(OrgLoaderActivity.class.getName(), loader.getComponent().getClassName());
        assertEquals(1L, loader.getLongExtra("TenantID", 0));
        assertTrue(myOrgs.isFinishing());

        // The first list has finished, so a fresh one is opened for the delete step.
        myOrgs = open();
        list = myOrgs.findViewById(R.id.orgs);
        // The long press starts action mode. Idling the main looper lets its menu be laid out, so
        // the delete item exists in the decor view when actionItem searches for it.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        actionItem(myOrgs.getWindow().getDecorView(), R.id.delete).performClick();

        // Contoso is tenant 2. Its local row is deactivated and removed from the adapter at once,
        // while the upload happens later.
        SelectedTenant contoso = app.getDaoSession().getSelectedTenantDao().load(2L);
        assertFalse(contoso.getIsActive());
        assertEquals(1, list.getAdapter().getItemCount());
        // The modified flag clears only after the change has reached the server, so the server is
        // queried only after this wait.
        Jobs.waitFor("the change sent to the server", () -> !app.getDaoSession().getSelectedTenantDao().load(2L).getIsModified());
        assertFalse(selectedOrgAtServer("bob@example.com", "bob-pass1", 2L).getBoolean("isActive"));
    }

    @Test
    public void addsAnOrganizationFoundBySearch() throws Exception {
        signIn("alice@example.com", "alice-pass1");
        MyOrgsActivity myOrgs = open();
        myOrgs.findViewById(R.id.add).performClick();
        Intent add = shadowOf(myOrgs).getNextStartedActivity();
        assertEquals(OrgAddActivity.class.getName(), add.getComponent().getClassName());

        // The add screen is built from the intent the list started, so it gets exactly the extras
        // the list passed.
        OrgAddActivity orgAdd = Robolectric.buildActivity(OrgAddActivity.class, add).setup().get();
        EditText search = orgAdd.findViewById(R.id.search);
        search.setText("Contoso");
        // The search is triggered as the keyboard's search action. Idling then lets the results be
        // bound before they are counted.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = orgAdd.findViewById(R.id.results);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.getAdapter().getItemCount());
        results.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent loader = shadowOf(orgAdd).getNextStartedActivity();
        assertEquals(OrgLoaderActivity.class.getName(), loader.getComponent().getClassName());
        assertEquals(2L, loader.getLongExtra("TenantID", 0));
        // IsAddingSecondaryOrg marks that the loader adds this organization to an account that
        // already has one.
        assertTrue(loader.getBooleanExtra("IsAddingSecondaryOrg", false));
        // The local selection of tenant 2 is active as soon as the result is tapped, before any
        // server round trip.
        assertTrue(app.getDaoSession().getSelectedTenantDao().load(2L).getIsActive());
        Jobs.waitFor("the change sent to the server", () -> !app.getDaoSession().getSelectedTenantDao().load(2L).getIsModified());
        assertTrue(selectedOrgAtServer("alice@example.com", "alice-pass1", 2L).getBoolean("isActive"));
    }

    /**
     * The login call must succeed directly. The user's selected organizations arrive afterwards,
     * so the helper waits until tenant 1's selection is stored.
     */
    private void signIn(String email, String password) throws Exception {
        assertTrue(ESAccountManager.getInstance().login(app, email, password, null).success);
        Jobs.waitFor("the selected organizations", () -> app.getDaoSession().getSelectedTenantDao().load(1L) != null);
    }

    private MyOrgsActivity open() {
        // As WelcomeActivity opens the list for an account with several organizations.
        Intent intent = new Intent(app, MyOrgsActivity.class).putExtra("AllowClose", false);
        // setup runs create, start and resume. The following idle lets posted work bind the rows,
        // so the view holders are not null when the tests look them up.
        MyOrgsActivity activity = Robolectric.buildActivity(MyOrgsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads the name text of an already laid-out row. A position that is not laid out gives a
     * NullPointerException rather than an assertion failure.
     */
    private static String name(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.name)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for the first ActionMenuItemView whose menu item has the
     * given id. It returns null when none is found.
     */
    private static View actionItem(View root, int id) {
        if (root instanceof ActionMenuItemView && ((ActionMenuItemView) root).getItemData().getItemId() == id) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = actionItem(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Logs in again through NetworkDelegate and reads user.selectedOrgs from the raw reply. It
     * returns the entry whose organizationID matches, and fails the test if none does.
     */
    private JSONObject selectedOrgAtServer(String email, String password, long orgId) throws Exception {
        String reply = (String) NetworkDelegate.getInstance().loginWithESAccount(app, email, password, null).data;
        JSONArray orgs = new JSONObject(reply).getJSONObject("user").getJSONArray("selectedOrgs");
        for (int i = 0; i < orgs.length(); i++) {
            if (orgs.getJSONObject(i).getLong("organizationID") == orgId) return orgs.getJSONObject(i);
        }
        throw new AssertionError("Organization " + orgId + " is not among the server's selected organizations");
    }
}
