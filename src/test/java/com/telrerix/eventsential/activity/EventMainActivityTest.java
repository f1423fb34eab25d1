/*
 * Checks the event home screen. One test clicks every enabled drawer row and maps each title to
 * the fragment class that fills the main container, and also checks that the action bar shows the
 * title. A second test signs in an account without the speaker role, opens the role-gated row and
 * expects the access-denied fragment with its message. A third leaves the event and checks the
 * Intent back to the organization and the analytics exit hit. Setup resets the stub server and
 * only fetches the application manager; each test handles its own sign-in.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.fragment.AboutThisAppFragment;
import com.telrerix.eventsential.fragment.AccessDeniedFragment;
import com.telrerix.eventsential.fragment.AlertsFragment;
import com.telrerix.eventsential.fragment.CommunityFragment;
import com.telrerix.eventsential.fragment.CustomListFragment;
import com.telrerix.eventsential.fragment.DashboardFragment;
import com.telrerix.eventsential.fragment.DirectoryFragment;
import com.telrerix.eventsential.fragment.EventConversationsFragment;
import com.telrerix.eventsential.fragment.EventDetailsFragment;
import com.telrerix.eventsential.fragment.ExhibitorsFragment;
import com.telrerix.eventsential.fragment.FloorplansFragment;
import com.telrerix.eventsential.fragment.LeaderboardFragment;
import com.telrerix.eventsential.fragment.ScheduleFragment;
import com.telrerix.eventsential.fragment.SpeakersFragment;
import com.telrerix.eventsential.fragment.TimelineFragment;
import com.telrerix.eventsential.fragment.TwitterFragment;
import com.telrerix.eventsential.fragment.WebViewFragment;
import com.telrerix.eventsential.model.EventMenuItemContainer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventMainActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = ApplicationManager.getInstance();
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        // Only the sign-in side effect is needed here, because app is already set in setup.
        SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
        // Map.equals ignores order, so the final check compares the title-to-fragment pairs and
        // not the order of the drawer rows. Titles are the keys, so three rows that open a web
        // view are still three separate entries.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("Dashboard", DashboardFragment.class);
        screens.put("Schedule", ScheduleFragment.class);
        screens.put("Speakers", SpeakersFragment.class);
        screens.put("Exhibitors", ExhibitorsFragment.class);
        screens.put("Maps", FloorplansFragment.class);
        screens.put("Sponsors", CustomListFragment.class);
        screens.put("Announcements", AlertsFragment.class);
        screens.put("About This App", AboutThisAppFragment.class);
        screens.put("Attendees", DirectoryFragment.class);
        screens.put("Timeline", TimelineFragment.class);
        screens.put("Messages", EventConversationsFragment.class);
        screens.put("Community", CommunityFragment.class);
        screens.put("Tweets", TwitterFragment.class);
        screens.put("Top Contributors", LeaderboardFragment.class);
        screens.put("Getting There", WebViewFragment.class);
        screens.put("Code of Conduct", WebViewFragment.class);
        screens.put("Speaker Ready Room", WebViewFragment.class);
        screens.put("Event Details", EventDetailsFragment.class);

        EventMainActivity main = openHome();
        Map<String, Class<?>> opened = new LinkedHashMap<>();
        ListView drawer = main.findViewById(R.id.nav_menu);
        // Adapter positions include the header views, so the loop starts after them and reaches
        // only the menu rows.
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getAdapter().getCount(); i++) {
            // Disabled rows cannot be opened, so they are left out of the map.
            if (!drawer.getAdapter().isEnabled(i)) continue;
            String title = ((EventMenuItemContainer) drawer.getAdapter().getItem(i)).getItem().getTitle();
            // A fresh row view is passed in, and the position is used as both position and id.
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            // Idling the main looper runs the fragment transaction that the click queued, so the
            // container holds the new screen before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            // If two rows had the same title, the later one would overwrite the earlier entry and
            // the map comparison would fail.
            opened.put(title, screen(main).getClass());
            assertEquals(title, main.getSupportActionBar().getTitle().toString());
        }
        assertEquals(screens, opened);
    }

    @Test
    public void aRoleGatedItemIsDeniedToAUserWithoutTheRole() throws Exception {
        // This account is signed in directly through the account manager rather than the shared
        // helper, and the assertion makes a failed login stop the test at this point.
        assertTrue(ESAccountManager.getInstance().login(app, "carol@example.com", "carol-pass1", null).success);
        SignedIn.openEvent(app, 101L);
        EventMainActivity main = openHome();

        ListView drawer = main.findViewById(R.id.nav_menu);
        // Every row with the matching title is clicked, and the looper is idled once after the
        // loop.
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getAdapter().getCount(); i++) {
            if ("Speaker Ready Room".equals(((EventMenuItemContainer) drawer.getAdapter().getItem(i)).getItem().getTitle())) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Fragment denied = screen(main);
        assertEquals(AccessDeniedFragment.class, denied.getClass());
        // The denial text names the missing role.
        assertEquals("Sign in with a speaker account to open this page.",
                ((TextView) denied.getView().findViewById(R.id.smallText)).getText().toString());
    }

    @Test
    public void leavingTheEventGoesBackToItsOrganization() throws Exception {
        SignedIn.openEvent(app, 101L);
        EventMainActivity main = openHome();

        main.findViewById(R.id.leaveContainer).performClick();

        Intent org = shadowOf(main).getNextStartedActivity();
        assertEquals(OrgMainActivity.class.getName(), org.getComponent().getClassName());
        // The Intent goes back to organization 1 with the events screen selected, and the home
        // finishes itself.
        assertEquals(1L, org.getLongExtra("TenantID", 0));
        assertEquals("screen://events", org.getStringExtra("SelectedItemHref"));
        assertTrue(main.isFinishing());
        // The exit is reported with the event's organization, as its entry is.
        String exitHit = null;
        // If several exit hits are logged, the last one is kept. If none is found, exitHit stays
        // null and the assertion below fails with a NullPointerException.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            if (log.msg.contains("&ea=exit")) exitHit = log.msg;
        }
        // The custom dimension must be exactly 1 followed by a comma or a closing brace. For
        // example, "&cd2=1," matches, while "&cd2=12," does not.
        assertTrue(exitHit, exitHit.matches(".*&cd2=1[,}].*"));
    }

    private EventMainActivity openHome() {
        // Both event extras are 101, the same as the extras the loader sends when it opens the
        // home.
        Intent intent = new Intent(app, EventMainActivity.class).putExtra("EventID", 101L).putExtra("ContextEventID", 101L);
        return Robolectric.buildActivity(EventMainActivity.class, intent).setup().get();
    }

    private static Fragment screen(EventMainActivity main) {
        // Whatever fragment sits in mainFragmentStub is the screen that is showing now.
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFragmentStub);
    }
}
