/*
 * Tests OrgLoaderActivity, which downloads an organization from the StubServer and then opens it.
 * In the success case, tenant 1 is downloaded. The loader starts OrgMainActivity with the tenant
 * id and the SelectedItemHref it was given, then finishes. The organization screen opens at that
 * item. In the failure case, the server does not know tenant 99. The loader shows its retry
 * button, starts nothing and stays open.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrgLoaderActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void opensOrgMainOnceTheOrganizationIsDownloaded() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        Intent start = new Intent(app, OrgLoaderActivity.class).putExtra("TenantID", 1L).putExtra("SelectedItemHref", "screen://announcements");
        final OrgLoaderActivity loader = Robolectric.buildActivity(OrgLoaderActivity.class, start).setup().get();

        // The download runs in the background. peek is used so the intent stays queued for
        // getNextStartedActivity on the next line.
        Jobs.waitFor("the loader to open the organization", () -> shadowOf(loader).peekNextStartedActivity() != null);
        Intent next = shadowOf(loader).getNextStartedActivity();
        assertEquals(OrgMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1L, next.getLongExtra("TenantID", 0));
        assertEquals("screen://announcements", next.getStringExtra("SelectedItemHref"));
        assertTrue(loader.isFinishing());
        // The tenant's name is stored locally once the loader has moved on.
        assertEquals("Northwind Association", app.getDaoSession().getTenantDao().load(1L).getName());

        // The organization opens at the menu item the loader was given.
        OrgMainActivity org = Robolectric.buildActivity(OrgMainActivity.class, next).setup().get();
        assertFalse(org.isFinishing());
        assertEquals("Announcements", org.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void showsRetryWhenTheServerDoesNotKnowTheOrganization() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        Intent start = new Intent(app, OrgLoaderActivity.class).putExtra("TenantID", 99L);
        final OrgLoaderActivity loader = Robolectric.buildActivity(OrgLoaderActivity.class, start).setup().get();
        // The view is captured in a final local so the wait's lambda can poll its visibility.
        final View retry = loader.findViewById(R.id.retryButton);

        Jobs.waitFor("the retry button", () -> retry.getVisibility() == View.VISIBLE);
        // A failed download starts no activity.
        assertNull(shadowOf(loader).getNextStartedActivity());
        assertFalse(loader.isFinishing());
    }
}
