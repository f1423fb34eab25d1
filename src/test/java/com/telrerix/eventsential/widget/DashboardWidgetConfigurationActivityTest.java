/*
 * Drives the dashboard widget's configuration screen against the StubServer. After signing in and
 * loading the organization catalogue, the test creates a widget, opens
 * DashboardWidgetConfigurationActivity for it, picks an organization and checks the activity
 * result, the stored widget row and the drawn widget. A tap on the widget is then followed through
 * AppLoaderActivity to OrgMainActivity. The test waits until the widget's announcement count
 * changes from 0 to 2. Fetches finish in the background, so Jobs.waitFor waits on a database or
 * view condition instead of assuming an order.
 */
package com.telrerix.eventsential.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.AppLoaderActivity;
import com.telrerix.eventsential.activity.OrgMainActivity;
import com.telrerix.eventsential.api.ESAccountManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A7: the launcher adds the dashboard widget and opens its configuration screen. */
@RunWith(RobolectricTestRunner.class)
public class DashboardWidgetConfigurationActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        // The class-rule server is shared by every test in the class and reset before each one.
        server.reset();
    }

    @Test
    public void theChosenOrganizationsDashboardIsDrawnAndRedrawnByItsScreen() throws Exception {
        final ApplicationManager app = ApplicationManager.getInstance();
        assertTrue(ESAccountManager.getInstance().login(app, "bob@example.com", "bob-pass1", null).success); // selected orgs 1 and 2
        app.fetchOrganizationCatalog(app);
        // Both tenants must be stored before the screen opens, since its list is asserted to have
        // two rows.
        Jobs.waitFor("the catalogue", () -> app.getDaoSession().getTenantDao().count() == 2);

        final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The shadow manager allots a widget id bound to DashboardWidgetProvider with the
        // dashboard layout, as a launcher would.
        final int widgetId = shadowOf(widgets).createWidget(DashboardWidgetProvider.class, R.layout.widget_dashboard);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, DashboardWidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup runs the activity through create, start and resume, so its list is laid out before
        // it is read.
        DashboardWidgetConfigurationActivity activity = Robolectric.buildActivity(DashboardWidgetConfigurationActivity.class, configure).setup().get();

        RecyclerView orgs = activity.findViewById(R.id.myOrgs);
        assertEquals(2, orgs.getAdapter().getItemCount());
        // Child 1 is the second row; the widget row stored below shows it is organization 1.
        View northwind = orgs.getChildAt(1);
        assertEquals("Northwind Association", ((TextView) northwind.findViewById(R.id.name)).getText().toString());
        northwind.performClick();

        assertTrue(activity.isFinishing());
        // A configuration screen must return RESULT_OK carrying the widget id, or the host treats
        // the widget as not added.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The widget row is keyed by the widget id and records the chosen tenant 1.
        assertEquals(1L, app.getDaoSession().getWidgetDao().load((long) widgetId).getTenantId().longValue());
        assertEquals("Northwind Association", text(shadowOf(widgets).getViewFor(widgetId), R.id.widgetTitle));
        // The count reads 0 here; it becomes 2 only once the organization is opened below.
        assertEquals("0", text(shadowOf(widgets).getViewFor(widgetId), R.id.widgetAnnouncementsCount));

        // A tap on the widget opens the organization, which downloads its announcements and redraws the widget.
        shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widgetTitle).performClick();
        // The click fires the widget's pending intent, which Robolectric records as the next
        // started activity.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(1L, launch.getLongExtra("TenantID", 0));
        Activity org = Jobs.nextScreen(Robolectric.buildActivity(AppLoaderActivity.class, launch).setup().get(), 20000);
        assertTrue(org instanceof OrgMainActivity);
        Jobs.waitFor("the widget redrawn", () -> "2".equals(text(shadowOf(widgets).getViewFor(widgetId), R.id.widgetAnnouncementsCount)));
    }

    /**
     * Reads the text of the TextView with the given id under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
