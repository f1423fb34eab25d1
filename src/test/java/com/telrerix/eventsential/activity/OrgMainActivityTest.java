/*
 * Tests the organization's main screen and its navigation drawer. setUp downloads organization 1
 * and waits until its two announcements are stored. OrgHome.open then builds the activity in each
 * test. The tests check that every drawer item opens its fragment, that the badges count
 * announcements and messages, and that the drawer's update button fetches the organization again.
 * When it cannot reach the server, the button comes back with the progress hidden. The drawer is
 * read through its adapter: items come out as OrgMenuItemContainer rows, and only rows that are
 * items are clicked or searched.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.OrgHome;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.fragment.AboutThisAppFragment;
import com.telrerix.eventsential.fragment.CommunityFragment;
import com.telrerix.eventsential.fragment.DashboardFragment;
import com.telrerix.eventsential.fragment.DashboardWidgetInfoFragment;
import com.telrerix.eventsential.fragment.EventsFragment;
import com.telrerix.eventsential.fragment.FeedFragment;
import com.telrerix.eventsential.fragment.MyOrgsFragment;
import com.telrerix.eventsential.fragment.OrgAlertsFragment;
import com.telrerix.eventsential.fragment.OrgConversationsFragment;
import com.telrerix.eventsential.fragment.OrgShortcutInfoFragment;
import com.telrerix.eventsential.fragment.TwitterFragment;
import com.telrerix.eventsential.fragment.WebViewFragment;
import com.telrerix.eventsential.greendao.TenantNavMenuItem;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.TenantAlertDao;
import com.telrerix.eventsential.model.CustomOrgMenuItem;
import com.telrerix.eventsential.model.ICustomMenuItem;
import com.telrerix.eventsential.model.OrgMenuItemContainer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OrgMainActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = ApplicationManager.getInstance();
        OrgHome.download(app, 1L);
        // Two announcements are expected, and this same count appears later as the Announcements
        // badge.
        Jobs.waitFor("the announcements of organization 1", () -> app.getDaoSession().getTenantAlertDao().queryBuilder()
                .where(TenantAlertDao.Properties.TenantId.eq(1L)).count() == 2);
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        // As an app embedding this one adds its own entry through the custom menu hook.
        TenantNavMenuItem myOrgs = new TenantNavMenuItem(-10L, 1L, "My Organizations", null, "screen://my-organizations",
                null, null, null, "stock", null, false, null, null);
        app.setCustomOrgMenuItems(Collections.singletonList(
                new CustomOrgMenuItem(myOrgs, ICustomMenuItem.ListPositionType.RELATIVE_TO_END, null, 0)));

        OrgMainActivity org = OrgHome.open(app, 1L, null);
        ListView drawer = org.findViewById(R.id.nav_menu);

        // Map equality ignores insertion order, so the final assertion checks the set of item
        // names and the fragment each opens, not the drawer's order.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("Events", EventsFragment.class);
        screens.put("Announcements", OrgAlertsFragment.class);
        screens.put("Messages", OrgConversationsFragment.class);
        screens.put("About Us", WebViewFragment.class);
        screens.put("Website", WebViewFragment.class);
        screens.put("Board Room", WebViewFragment.class);
        screens.put("News", FeedFragment.class);
        screens.put("Community", CommunityFragment.class);
        screens.put("Twitter", TwitterFragment.class);
        screens.put("Dashboard", DashboardFragment.class);
        screens.put("About This App", AboutThisAppFragment.class);
        screens.put("My Organizations", MyOrgsFragment.class);
        // The label resource contains an [appName] placeholder, which is filled in here the same
        // way the drawer shows it.
        screens.put(org.getString(R.string.MainMenuDashboardWidgetLabel).replace("[appName]", org.getString(R.string.app_name)),
                DashboardWidgetInfoFragment.class);
        screens.put(org.getString(R.string.MainMenuOrgShorcutLabel), OrgShortcutInfoFragment.class);

        Map<String, Class<?>> opened = new LinkedHashMap<>();
        ListAdapter items = drawer.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            OrgMenuItemContainer row = (OrgMenuItemContainer) items.getItem(i);
            // Rows that are null or not items are skipped and never clicked.
            if (row == null || !row.isItem()) continue;
            drawer.performItemClick(items.getView(i, null, drawer), i, items.getItemId(i));
            // Idling lets the fragment transaction commit, so the fragment in mainFragmentStub
            // belongs to the item just clicked. A repeated name would overwrite an earlier entry.
            shadowOf(Looper.getMainLooper()).idle();
            opened.put(row.getItem().getName(), org.getSupportFragmentManager().findFragmentById(R.id.mainFragmentStub).getClass());
        }
        assertEquals(screens, opened);
    }

    @Test
    public void badgesCountUnreadAnnouncementsAndMessagesAndUpdateFetchesTheOrganizationAgain() throws Exception {
        // Signing in as Bob brings Alice's one message in tenant 1, which becomes the Messages
        // badge of 1.
        assertTrue(ESAccountManager.getInstance().login(app, "bob@example.com", "bob-pass1", null).success);
        Jobs.waitFor("Alice's message to Bob", () -> app.getDaoSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.TenantId.eq(1L)).count() == 1);

        OrgMainActivity org = OrgHome.open(app, 1L, null);
        ListView drawer = org.findViewById(R.id.nav_menu);
        assertEquals("2", badge(drawer, "Announcements"));
        assertEquals("1", badge(drawer, "Messages"));

        // The timestamp must be strictly later after the update, which proves the organization was
        // fetched again.
        Date before = app.getDaoSession().getTenantDao().load(1L).getLastUpdated();
        View update = drawer.findViewById(R.id.updateButton);
        update.performClick();
        // The progress view shows right after the click, while the update button is hidden until
        // the update ends.
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.progress).getVisibility());
        Jobs.waitFor("the update to finish", () -> update.getVisibility() == View.VISIBLE);
        assertTrue(app.getDaoSession().getTenantDao().load(1L).getLastUpdated().after(before));
    }

    @Test
    public void anUpdateThatCannotReachTheServerGivesTheUpdateButtonBack() throws Exception {
        OrgMainActivity org = OrgHome.open(app, 1L, null);
        ListView drawer = org.findViewById(R.id.nav_menu);
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        View update = drawer.findViewById(R.id.updateButton);
        update.performClick();
        Jobs.waitFor("the update to end", () -> update.getVisibility() == View.VISIBLE);
        // Once the failed update ends, the button is back and the progress is hidden again.
        assertEquals(View.GONE, drawer.findViewById(R.id.progress).getVisibility());
    }

    /**
     * Finds the first item row with the given name, builds its view and returns the badge text. It
     * returns null when the badge is not visible or no row matches.
     */
    private static String badge(ListView drawer, String name) {
        ListAdapter items = drawer.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            OrgMenuItemContainer row = (OrgMenuItemContainer) items.getItem(i);
            if (row != null && row.isItem() && name.equals(row.getItem().getName())) {
                TextView badge = items.getView(i, null, drawer).findViewById(R.id.badgeLabel);
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
            }
        }
        return null;
    }
}
