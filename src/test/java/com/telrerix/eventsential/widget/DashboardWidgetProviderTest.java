/*
 * Checks that DashboardWidgetProvider.buildRemoteViews draws organization 1's dashboard from
 * stored data. The test loads the catalogue, then organization 1's details, and waits until two
 * active announcements are stored. It then stores widget row 7 bound to organization 1, as the
 * configuration screen would. Finally it inflates the built RemoteViews into a real view and reads
 * the title, the labels and the announcement count.
 */
package com.telrerix.eventsential.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.greendao.Widget;
import com.telrerix.eventsential.greendao.dao.TenantAlertDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardWidgetProviderTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void showsTheDashboardOfTheWidgetsOrganization() throws Exception {
        final ApplicationManager app = ApplicationManager.getInstance();
        app.fetchOrganizationCatalog(app);
        // The details fetch for organization 1 is only started once tenant 1 is stored.
        Jobs.waitFor("organization 1 in the catalogue", () -> app.getDaoSession().getTenantDao().load(1L) != null);
        app.fetchOrganizationDetails(1L);
        // Only active announcements of tenant 1 are counted; two of them give the "2" asserted
        // below.
        Jobs.waitFor("the announcements of organization 1", () -> app.getDaoSession().getTenantAlertDao().queryBuilder()
                .where(TenantAlertDao.Properties.TenantId.eq(1L), TenantAlertDao.Properties.IsActive.eq(true)).count() == 2);
        // As DashboardWidgetConfigurationActivity stores the widget's organization.
        app.getDaoSession().getWidgetDao().insertOrReplace(new Widget(7L, "Dashboard", 1L));

        // Widget id 7 must match the Widget row just stored, so the provider finds organization 1.
        RemoteViews views = DashboardWidgetProvider.buildRemoteViews(app, 250, 7);
        // apply inflates the RemoteViews into a View under a FrameLayout parent, so the texts can
        // be read back.
        View widget = views.apply(app, new FrameLayout(app));

        assertEquals("Northwind Association", text(widget, R.id.widgetTitle));
        assertEquals("Announcements", text(widget, R.id.widgetAnnouncementsLabel));
        assertEquals("2", text(widget, R.id.widgetAnnouncementsCount));
        assertEquals("Events", text(widget, R.id.widgetEventsLabel));
        assertEquals("Messages", text(widget, R.id.widgetConversationsLabel));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
