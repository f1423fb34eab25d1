/*
 * Checks the tweet list screen in two places. Under organization 1 the list comes from a hashtag
 * search, a refresh that fails must end in a toast with the spinner off, and the compose button
 * sends a share intent. Inside event 201 the list follows the event's own account timeline, and
 * composing prefills its hashtag. Each list is compared as the text of its row views, collected by
 * shown after Jobs.settle. pullToRefresh starts a refresh as a pull would, turning the spinner on
 * and calling the listener it reads from the layout's private field.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwitterFragmentTest {

    /**
     * One instance serves every test in the class as a class rule, which is why setUp resets it
     * before each test.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void searchesTheOrganizationsHashtagToastsWhenThePullFailsAndComposes() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        // The organization is downloaded before open builds its main screen with the twitter
        // screen selected.
        OrgHome.download(app, 1L);
        OrgMainActivity org = OrgHome.open(app, 1L, "screen://twitter");
        ListView tweets = org.findViewById(R.id.twitterListView);
        // The rows come from the Twitter kit's timeline adapter rather than one of the app's own.
        assertTrue(tweets.getAdapter() instanceof TweetTimelineListAdapter);
        SwipeRefreshLayout refresh = org.findViewById(R.id.listViewRefresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        Jobs.settle();
        // One row carries the tag in capitals and the others in lower case, yet all three are
        // expected, so the search does not depend on case.
        assertEquals(Arrays.asList("Northwind Association @northwindassoc\nMembers' meetup next month, details soon. #northwind",
                "Dana Diaz @danadiaz\nProud to give this year's keynote! #Northwind #nwsummit",
                "Northwind Association @northwindassoc\nRegistration for the summit is open. #northwind"), shown(tweets));

        // Tells the stub server to answer the tweet search path with status 503, so the next pull
        // fails.
        server.post("__fail", "{\"path\": \"twitter/search/tweets.json\", \"status\": 503}");
        pullToRefresh(refresh);
        Jobs.settle();
        assertEquals(org.getString(R.string.ErrorUnableToConnectFatalShort), ShadowToast.getTextOfLatestToast());
        // The spinner must be off again after the failure, or the layout would stay in its
        // refreshing state.
        assertFalse(refresh.isRefreshing());

        org.findViewById(R.id.fabCompose).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(org).getNextStartedActivity().getAction());
    }

    @Test
    public void showsTheEventsUserTimelineAndComposesWithItsHashtag() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        // No account is signed in for this test; only the event is opened.
        SignedIn.openEvent(app, 201L);
        Intent open = new Intent(app, EventMainActivity.class).putExtra("EventID", 201L).putExtra("ContextEventID", 201L)
                .putExtra("SelectedItemHref", "screen://twitter");
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, open).setup().get();

        Jobs.settle();
        // Replies are left out and retweets kept, as the event's timeline settings say.
        assertEquals(Arrays.asList("Contoso Dev @contosodev\nThanks for coming! The videos follow next week.",
                "Contoso Dev @contosodev\nRT @elievans: Talking APIs at #contosodevday in room 2.",
                "Contoso Dev @contosodev\nContoso Dev Day is on: Building 4, 9:00. #contosodevday"), shown(main.findViewById(R.id.twitterListView)));

        main.findViewById(R.id.fabCompose).performClick();
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        // The prefilled text is the event's hashtag followed by a space, ready for the user's
        // words.
        assertEquals("#contosodevday ", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Pulling the list down asks the timeline for its newest tweets. */
    private static void pullToRefresh(SwipeRefreshLayout refresh) throws Exception {
        // Reads the layout's private listener field; getDeclaredField throws NoSuchFieldException
        // if the library has no field by that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on before the listener runs, as a real pull does; the failure test
        // later expects it cleared.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /**
     * Builds a view for every adapter position and collects its text, so a whole list compares as
     * plain strings in adapter order.
     */
    private static List<String> shown(ListView list) {
        List<String> tweets = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            tweets.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return tweets;
    }
}
