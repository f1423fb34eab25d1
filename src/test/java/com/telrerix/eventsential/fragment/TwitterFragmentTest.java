package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.OrgHome;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.OrgMainActivity;
import com.telrerix.eventsential.activity.SignedIn;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TwitterFragmentTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void searchesTheOrganizationsHashtagShowsTheServiceFailureAndComposes() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        OrgHome.download(app, 1L);
        OrgMainActivity org = OrgHome.open(app, 1L, "screen://twitter");
        ListView tweets = org.findViewById(R.id.twitterListView);
        assertTrue(tweets.getAdapter() instanceof TweetTimelineListAdapter);
        SwipeRefreshLayout refresh = org.findViewById(R.id.listViewRefresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        pullToRefresh(refresh);
        assertEquals(org.getString(R.string.ErrorUnableToConnectFatalShort), ShadowToast.getTextOfLatestToast());
        assertFalse(refresh.isRefreshing());
        assertTrue(logged("Twitter search for \"#northwind\" is not available"));

        org.findViewById(R.id.fabCompose).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(org).getNextStartedActivity().getAction());
    }

    @Test
    public void showsTheEventsUserTimelineAndComposesWithItsHashtag() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        SignedIn.openEvent(app, 201L);
        Intent open = new Intent(app, EventMainActivity.class).putExtra("EventID", 201L).putExtra("ContextEventID", 201L)
                .putExtra("SelectedItemHref", "screen://twitter");
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, open).setup().get();

        pullToRefresh(main.findViewById(R.id.listViewRefresh));
        assertTrue(logged("Twitter timeline of @contosodev is not available"));

        main.findViewById(R.id.fabCompose).performClick();
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("#contosodevday ", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Pulling the list down asks the timeline for its newest tweets, which the stand-in tweet service refuses. */
    private static void pullToRefresh(SwipeRefreshLayout refresh) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    private static boolean logged(String failure) {
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("TwitterFragment")) {
            if (log.msg.equals("Unable to refresh tweets: " + failure)) return true;
        }
        return false;
    }
}
