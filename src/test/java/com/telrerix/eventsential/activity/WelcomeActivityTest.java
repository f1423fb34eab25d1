/*
 * Tests the welcome screen's search without a sign-in. setUp stores the two-organization catalogue
 * and opens the screen; search types a query and runs the search action. Keywords are matched
 * against stored organizations. Eight-character codes are fetched as event or organization
 * previews, stored, then listed. Failures show as a toast and the noResults view. The last test
 * sends an install referrer broadcast and expects a confirmation screen for one organization.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.util.SettingsManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** B2: AppLoaderActivity opens Welcome with the catalogue stored; a search or preview code finds an organization to confirm. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;
    private WelcomeActivity welcome;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = ApplicationManager.getInstance();
        app.fetchOrganizationCatalog(app);
        // The screen is built only after both catalogue organizations are stored, so searches see
        // the whole catalogue.
        Jobs.waitFor("the catalogue", () -> app.getDaoSession().getTenantDao().count() == 2);
        welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class)).setup().get();
    }

    private void search(String text) {
        EditText field = welcome.findViewById(R.id.search);
        // The field is clicked before typing and the search is sent through onEditorAction as the
        // keyboard would; idling the main looper runs the work the search posts.
        field.performClick();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView results() {
        return welcome.findViewById(R.id.results);
    }

    private String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void aKeywordSearchListsTheMatchingOrganizationsAndConfirmingOpensOne() throws Exception {
        search("northwind contoso");
        // The two-word query matches both catalogue organizations, and the cards are read by
        // layout position in the asserted order.
        assertEquals(2, results().getAdapter().getItemCount());
        assertEquals("Contoso Users Group", text(results().getChildAt(0), R.id.orgName));
        View northwind = results().getChildAt(1);
        assertEquals("Northwind Association", text(northwind, R.id.orgName));

        // The card opens the confirmation screen, whose OK button starts OrgLoaderActivity;
        // Jobs.nextScreen runs the loader with the 20000 argument and returns the screen it moves
        // to, which must be the main screen of tenant 1.
        northwind.findViewById(R.id.card).performClick();
        Intent confirm = shadowOf(welcome).getNextStartedActivity();
        assertEquals(OnboardingConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        Activity confirmation = Robolectric.buildActivity(OnboardingConfirmActivity.class, confirm).setup().get();
        assertEquals("Northwind Association", ((TextView) confirmation.findViewById(R.id.orgName)).getText().toString());

        confirmation.findViewById(R.id.okButton).performClick();
        Intent load = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(OrgLoaderActivity.class.getName(), load.getComponent().getClassName());
        Activity org = Jobs.nextScreen(Robolectric.buildActivity(OrgLoaderActivity.class, load).setup().get(), 20000);
        assertTrue(org instanceof OrgMainActivity);
        assertEquals(1L, org.getIntent().getLongExtra("TenantID", 0));
    }

    @Test
    public void anEventPreviewCodeStoresTheEventAndItsOrganization() throws Exception {
        search("EVPREV03");
        // The preview lookup is asynchronous, so the test waits for the single result, then checks
        // event 103 kept its code and tenant 1 was stored as selected.
        Jobs.waitFor("the preview event", () -> results().getAdapter().getItemCount() == 1);
        assertEquals("EVPREV03", app.getDaoSession().getEventDao().load(103L).getPreviewCode());
        assertNotNull(app.getDaoSession().getSelectedTenantDao().load(1L));
        assertEquals("Northwind Association", text(results().getChildAt(0), R.id.orgName));
        assertEquals("Northwind Winter Meetup (preview)", text(results().getChildAt(0), R.id.eventTitle1));
    }

    @Test
    public void anEventPreviewWhoseOrganizationIsNotStoredShowsItsErrorAndASearchStillWorks() throws Exception {
        // Takes the stub's own preview answer for the code and edits it so the organization is
        // given only as id 77, adding an end date and keywords containing "winter".
        JSONObject preview = new JSONObject((String) NetworkDelegate.getInstance().verifyPreviewEvent(app, "EVPREV03").data);
        preview.remove("organization");
        preview.put("organizationID", 77).put("endDate", "2099-12-31").put("searchKeywords", "winter meetup");
        // The edited body is sent to the stub's __fail path together with the preview path and
        // status 200, ahead of the search that meets it.
        server.post("__fail", new JSONObject().put("path", "previews/events/EVPREV03").put("status", 200).put("body", preview).toString());

        search("EVPREV03");
        Jobs.waitFor("the error", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.ErrorUnableToLoadPreviewEvent), ShadowToast.getTextOfLatestToast());
        // The event stays stored even though its organization couldn't be, and a later keyword
        // search matching it lists nothing.
        assertNotNull(app.getDaoSession().getEventDao().load(103L));

        search("winter");
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.noResults).getVisibility());
    }

    @Test
    public void anOrganizationPreviewCodeStoresTheOrganizationWhoseUpcomingEventsASearchLists() throws Exception {
        search("90000003");
        Jobs.waitFor("the preview organization", () -> results().getAdapter().getItemCount() == 1);
        // An all-digit code of the same length is taken as an organization preview, and tenant 3
        // is stored with that code.
        assertEquals("90000003", app.getDaoSession().getTenantDao().load(3L).getPreviewCode());
        assertEquals("Fabrikam Labs", text(results().getChildAt(0), R.id.orgName));

        // The catalogue's other events are over; the stored organization's upcoming one is listed under it.
        search("robotics");
        // Only the previewed organization is listed, with its upcoming event in the first event
        // title.
        assertEquals(1, results().getAdapter().getItemCount());
        assertEquals("Fabrikam Labs", text(results().getChildAt(0), R.id.orgName));
        assertEquals("Fabrikam Robotics Day", text(results().getChildAt(0), R.id.eventTitle1));
    }

    @Test
    public void aCodeOfTheWrongLengthFindsNothing() throws Exception {
        // A seven-character code lists nothing and shows no toast, unlike the unknown
        // eight-character code in the next test.
        search("EVPREV3");
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.noResults).getVisibility());
        assertEquals(0, results().getAdapter().getItemCount());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aCodeTheServerDoesNotKnowShowsItsError() throws Exception {
        // A well-formed code the server doesn't know shows the preview error and leaves noResults
        // visible.
        search("EVPREV99");
        Jobs.waitFor("the error", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.ErrorUnableToLoadPreviewEvent), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.noResults).getVisibility());
    }

    /** A6: the install referrer arrives through the manifest's receiver while Welcome is showing. */
    @Test
    public void anInstallReferrerNamingAnOrganizationOpensItsConfirmation() throws Exception {
        // Setting the package limits delivery to this app; idling the main looper runs the
        // delivery and the screen's reaction to it.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dnewsletter%26utm_content%3Dorg_2"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent confirm = shadowOf(welcome).getNextStartedActivity();
        assertEquals(OnboardingConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // The referrer must lead to TenantID 2 on the confirmation intent.
        assertEquals(2L, confirm.getLongExtra("TenantID", 0));
        assertNull(SettingsManager.getInstallReferrer(app)); // acted on once
    }
}
