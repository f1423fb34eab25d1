/*
 * Drives the speakers screen of event 101 against the stub server and follows one speaker into the
 * detail screen. The list's first row changes when the toolbar sort runs, and a submitted search
 * narrows the list to one row. A row click's captured intent then builds the detail screen. On
 * that screen the test checks the session rows, the agenda toggle (locally and at the server via
 * serverInterestLevel), the related-items block and the share menu. setUp must run first, since
 * later server calls read the signed-in token and event 101.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ListView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.SignedIn;
import com.telrerix.eventsential.activity.SpeakerDetailActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.Speaker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakersFragmentTest {

    /**
     * One instance serves every test in the class as a class rule, which is why setUp resets it
     * before each test.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        // Signing in comes before opening the event, and serverInterestLevel later reads this
        // session's token.
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
        // Waited out here so the speaker list is already filled when the activity below is built
        // and its first row is read.
        Jobs.settle();
    }

    @Test
    public void speakersSortAndSearchAndOpenTheDetail() throws Exception {
        // SelectedItemHref picks the speakers screen inside the main activity; setup() takes the
        // activity through create, start and resume so its views exist before findViewById.
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class)
                .putExtra("EventID", 101L).putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://speakers")).setup().get();
        // Final because the waitFor lambda below reads it.
        final ListView list = main.findViewById(R.id.speakersListView);
        assertEquals("Dana Diaz", ((Speaker) list.getAdapter().getItem(0)).getName());

        // Sort and search live in the toolbar menu; performIdentifierAction runs the sort item as
        // a tap would.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.sortByOrganization, 0);
        // A different first row than before the sort shows the menu item reorders the adapter
        // rather than leaving the default order.
        assertEquals("Eli Evans", ((Speaker) list.getAdapter().getItem(0)).getName());

        // The search item must be expanded before its action view takes a query; the true flag
        // passed to setQuery submits it.
        menu.findItem(R.id.search).expandActionView();
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("northwind", true);
        // The filtered count can change after the query is submitted, so the test polls for
        // exactly one match instead of asserting at once.
        Jobs.waitFor("one speaker found", () -> list.getAdapter().getCount() == 1);
        assertEquals("Dana Diaz", ((Speaker) list.getAdapter().getItem(0)).getName());

        // performItemClick needs a row view, so one is built from the adapter for position 0; the
        // activity start it causes is recorded by the shadow, not launched.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(SpeakerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1201L, detail.getLongExtra("SpeakerID", 0));

        installShareTarget();
        // Built from the captured intent, so the detail screen gets exactly the extras the list
        // click sent.
        SpeakerDetailActivity speaker = Robolectric.buildActivity(SpeakerDetailActivity.class, detail).setup().get();
        LinearLayout sessions = speaker.findViewById(R.id.sessionsItemsContainer);
        assertEquals(2, sessions.getChildCount());
        View talk = sessions.getChildAt(0);
        // Each session row carries its session id as a tag, tying row 0 to session 1102 before its
        // toggle is pressed.
        assertEquals(Long.valueOf(1102L), talk.getTag(R.id.scheduleListItemId));
        talk.findViewById(R.id.sessionToggle).performClick();
        // The toggle writes interest level 1 to the local session row at once, while the server
        // copy is polled for on the next line.
        assertEquals(Integer.valueOf(1), app.getDaoSession().getSessionDao().load(1102L).getInterestLevel());
        Jobs.waitFor("the talk on the agenda at the server", () -> serverInterestLevel(1102L) == 1);

        LinearLayout related = speaker.findViewById(R.id.customItemsContainer);
        assertEquals(View.VISIBLE, related.getVisibility());
        assertEquals("Litware", ((TextView) related.findViewById(R.id.title)).getText().toString());

        // Only containment is checked for the body text, since it holds more than the one title
        // asserted.
        Intent share = share(speaker);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Dana Diaz", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("The Year in Review"));
    }

    /** A device with one app that takes shared text; installed before the screen's share menu is built. */
    private void installShareTarget() {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.notes";
        target.activityInfo.name = "com.example.notes.ShareActivity";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "com.example.notes";
        // Registered for the same action and type a plain-text share uses, so a query for that
        // intent finds this one target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }

    /** Picks that app from the share item (a ShareActionProvider) of the screen's toolbar, returning what it was sent. */
    private static Intent share(Activity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Running the share item first lets its provider fill the submenu; id 0 there is then
        // taken as the first entry, the only target installed.
        menu.performIdentifierAction(R.id.share, 0);
        menu.findItem(R.id.share).getSubMenu().performIdentifierAction(0, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reconciles event 101's agenda with an empty JSON object using the current token, then scans
     * agenda.selections for the matching agendaItemID and returns its interestLevel; a session
     * with no entry reads as 0, so the waitFor above keeps polling until the server reports 1.
     */
    private int serverInterestLevel(long sessionId) throws Exception {
        JSONArray selections = new JSONObject((String) NetworkDelegate.getInstance().reconcileAgenda(app, 101L,
                ESAccountManager.getInstance().getToken(app, false).getToken(), "{}").data)
                .getJSONObject("agenda").getJSONArray("selections");
        for (int i = 0; i < selections.length(); i++) {
            if (selections.getJSONObject(i).getLong("agendaItemID") == sessionId) return selections.getJSONObject(i).getInt("interestLevel");
        }
        return 0;
    }
}
