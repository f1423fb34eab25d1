/*
 * A Robolectric test checks the organization's announcements screen against a class-wide
 * StubServer. It loads the organization catalog and tenant 1's announcements, then opens
 * OrgMainActivity as a notification would. It checks the list order, the drawer's unread badge,
 * that opening an alert marks it seen, and that the unread-only menu item hides it. No one is
 * signed in here: the test works on the ApplicationManager singleton directly.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.OrgAlertDetailActivity;
import com.telrerix.eventsential.activity.OrgMainActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.TenantAlert;
import com.telrerix.eventsential.greendao.dao.TenantAlertDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OrgAlertsFragmentTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        // Only the server is reset; each test does its own loading, so no sign-in or event runs
        // here.
        server.reset();
    }

    @Test
    public void theOrganizationsAnnouncementsAreListedOpenedAndMarkedRead() throws Exception {
        final ApplicationManager app = ApplicationManager.getInstance();
        app.fetchOrganizationCatalog(app);
        // Tenant 1 must be stored before it is loaded and passed to setSelectedOrg, so the catalog
        // fetch is awaited first.
        Jobs.waitFor("organization 1 in the catalogue", () -> app.getDaoSession().getTenantDao().load(1L) != null);
        app.setSelectedOrg(app.getDaoSession().getTenantDao().load(1L));
        ESAccountManager.getInstance().fetchOrganizationAnnouncements(app, 1L);
        // Exactly two active alerts for tenant 1 must be stored before the screen opens, so the
        // list has its final rows to show.
        Jobs.waitFor("the announcements from the server", () -> app.getDaoSession().getTenantAlertDao().queryBuilder()
                .where(TenantAlertDao.Properties.TenantId.eq(1L), TenantAlertDao.Properties.IsActive.eq(true)).count() == 2);

        // As an org-announce notification opens the organization.
        Intent open = new Intent(app, OrgMainActivity.class).putExtra("TenantID", 1L).putExtra("ContextTenantID", 1L)
                .putExtra("SelectedItemHref", "screen://announcements");
        ActivityController<OrgMainActivity> controller = Robolectric.buildActivity(OrgMainActivity.class, open).setup();
        OrgMainActivity main = controller.get();
        final ListView list = main.findViewById(R.id.alertsListView);
        // The two active announcements, below them a row that asks the server for more: it has none, and the row goes.
        Jobs.waitFor("the end of the list from the server", () -> list.getAdapter().getCount() == 2);
        // Alert 1003 is expected above 1001.
        assertEquals(1003L, ((TenantAlert) list.getAdapter().getItem(0)).getId().longValue());
        assertEquals(1001L, ((TenantAlert) list.getAdapter().getItem(1)).getId().longValue());
        // Both alerts are unread at this point, so the drawer badge reads 2.
        assertEquals("2", Drawer.badge(main, "Announcements"));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(OrgAlertDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1003L, detail.getLongExtra("AlertID", 0));
        // The list activity is paused while the detail activity is built from the intent; building
        // the detail is what must mark alert 1003 seen.
        controller.pause();
        Robolectric.buildActivity(OrgAlertDetailActivity.class, detail).setup();
        assertTrue(app.getDaoSession().getTenantAlertDao().load(1003L).getSeen());
        controller.resume();
        // Resume must refresh the badge, which drops to 1 now that one alert is seen.
        assertEquals("1", Drawer.badge(main, "Announcements"));

        // Showing unread ones only leaves the other announcement.
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.showAll, 0);
        // The menu item switches the list to unread alerts, so only 1001 remains.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1001L, ((TenantAlert) list.getAdapter().getItem(0)).getId().longValue());
    }
}
