/*
 * A Robolectric test checks that the organization shortcut screen pins a launcher shortcut and
 * that the shortcut opens the organization. It downloads tenant 1 and opens it on the shortcut
 * screen through OrgHome, clicks the create button, and reads the pin back from ShortcutManager.
 * It then builds AppLoaderActivity from the pinned intent and checks that the loader goes on to
 * start OrgMainActivity for tenant 1.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.OrgHome;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.AppLoaderActivity;
import com.telrerix.eventsential.activity.OrgMainActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrgShortcutInfoFragmentTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void pinsAShortcutThatOpensTheOrganization() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        // The organization is downloaded before it is opened on the org-shortcut screen; open
        // returns the running activity.
        OrgHome.download(app, 1L);
        OrgMainActivity org = OrgHome.open(app, 1L, "screen://org-shortcut");
        View create = org.findViewById(R.id.createShortcut);
        // The create button must be visible before it is clicked.
        assertEquals(View.VISIBLE, create.getVisibility());

        create.performClick();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // The pinned list is polled until it is not empty, since the pin may be recorded after the
        // click returns.
        Jobs.waitFor("the pinned shortcut", () -> !shortcuts.getPinnedShortcuts().isEmpty());
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        // The short label must be the organization's name, and the launch intent targets
        // AppLoaderActivity rather than OrgMainActivity.
        assertEquals("Northwind Association", pinned.get(0).getShortLabel().toString());
        Intent launch = pinned.get(0).getIntent();
        assertEquals(AppLoaderActivity.class.getName(), launch.getComponent().getClassName());

        // The launcher starts the app with the shortcut's intent; the app opens the organization.
        Robolectric.buildActivity(AppLoaderActivity.class, launch).setup();
        // The started activity is read from the application's shadow; the loader's next start must
        // be OrgMainActivity with TenantID 1.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OrgMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1L, opened.getLongExtra("TenantID", 0));
    }
}
