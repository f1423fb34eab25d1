/*
 * A Robolectric test of the organization's community screen against a reset stub server. It
 * downloads organization 1, opens its main activity on the community screen, and expects the store
 * badge to show while the launch button stays hidden. Tapping the badge must start a view intent
 * on the companion app's store page.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.OrgHome;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.OrgMainActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunityFragmentTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void opensTheCompanionAppsStorePageWhenItIsNotInstalled() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        // The organization is downloaded before its screen is opened, so the community screen
        // reads stored data.
        OrgHome.download(app, 1L);
        OrgMainActivity org = OrgHome.open(app, 1L, "screen://community");
        View store = org.findViewById(R.id.googlePlayBadge);
        assertEquals(View.VISIBLE, store.getVisibility());
        assertEquals(View.GONE, org.findViewById(R.id.launchIt).getVisibility());

        store.performClick();
        Intent page = shadowOf(org).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The data URI uses the market scheme with the companion app's package id.
        assertEquals("market://details?id=com.example.northwind.community", page.getDataString());
    }
}
