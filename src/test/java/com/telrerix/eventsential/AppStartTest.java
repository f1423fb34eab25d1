package com.telrerix.eventsential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.telrerix.eventsential.activity.AppLoaderActivity;
import com.telrerix.eventsential.activity.EventsActivity;
import com.telrerix.eventsential.activity.OrgMainActivity;
import com.telrerix.eventsential.activity.WelcomeActivity;
import com.telrerix.eventsential.util.SettingsManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher opens AppLoaderActivity, which routes as launchInitialState/launchRestoredState say. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = ApplicationManager.getInstance();
    }

    private Activity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Jobs.nextScreen(Robolectric.buildActivity(AppLoaderActivity.class, launcher).setup().get(), 20000);
    }

    @Test
    public void freshInstallFetchesTheCatalogueAndOpensItsFirstOrganization() throws Exception {
        Activity screen = launch();
        assertTrue(screen instanceof OrgMainActivity);
        assertEquals(1L, screen.getIntent().getLongExtra("TenantID", 0));
        assertEquals(2, app.getDaoSession().getTenantDao().count()); // orgs 1 and 2; preview org 3 only by its code
    }

    @Test
    public void lastViewedOrganizationWithoutOrgMenuOpensItsEvents() throws Exception {
        SettingsManager.setLastViewedTenant(app, 2L);
        Activity screen = launch();
        assertTrue(screen instanceof EventsActivity);
        assertEquals(2L, screen.getIntent().getLongExtra("TenantID", 0));
    }

    @Test
    public void withoutAConnectionTheFreshInstallOpensWelcome() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(launch() instanceof WelcomeActivity);
        assertEquals(0, app.getDaoSession().getTenantDao().count());
    }
}
