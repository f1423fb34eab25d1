/*
 * Robolectric tests for event 101's dashboard, run against a stub server. setUp resets the server
 * and asks it to move session 1104 to a one-hour slot starting a day from now. It then signs in,
 * opens the event and flags the session for the agenda. Each test opens the event main activity on
 * the dashboard screen. The card helper builds one page of one of the dashboard's pagers. The
 * opened helper taps a view and checks which activity the resulting intent starts. The tests cover
 * what each card shows and opens, the banner ad's size and link, and how the post card and the
 * last-message card use the store.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.ConversationDetailActivity;
import com.telrerix.eventsential.activity.EventConversationsActivity;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.LeaderboardActivity;
import com.telrerix.eventsential.activity.SessionDetailActivity;
import com.telrerix.eventsential.activity.SignedIn;
import com.telrerix.eventsential.activity.TimelinePostDetailActivity;
import com.telrerix.eventsential.activity.WebViewActivity;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.TimelinePost;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;
    private EventMainActivity main;

    @Before
    public void setUp() throws Exception {
        server.reset();
        // Setting the UTC zone is needed because the pattern writes a literal Z; in the default
        // zone the written times would be shifted by its offset.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 24 × 3600 × 1000 ms is 86,400,000 ms, one day; the end time adds 3,600,000 ms, one hour.
        long tomorrow = System.currentTimeMillis() + 24 * 3600 * 1000L;
        server.post("__change-item", "{\"eventID\": 101, \"id\": 1104, \"startTime\": \"" + iso.format(new Date(tomorrow))
                + "\", \"endTime\": \"" + iso.format(new Date(tomorrow + 3600 * 1000L)) + "\"}");
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
        // Flagging session 1104 with level 1 puts it on the agenda card as the session up next.
        app.updateSessionFlag(1104L, 101L, 1);
    }

    @Test
    public void eachCardShowsAndOpensWhatItPointsTo() throws Exception {
        main = openDashboard();

        // card(0, 0) is the first page of the first pager, and card(0, 1) is its second page.
        View promoted = card(0, 0);
        assertEquals("Welcome to Seattle", text(promoted, R.id.cardTitle));
        assertEquals("https://www.northwind.example/summit", opened(promoted, R.id.card, WebViewActivity.class).getStringExtra("URL"));
        View agenda = card(0, 1);
        assertEquals("Hands-on Workshop: Data Pipelines", text(agenda, R.id.upNextSessionTitle));
        assertEquals(1104L, opened(agenda, R.id.upNextSessionContainer, SessionDetailActivity.class).getLongExtra("SessionID", 0));

        View conversations = card(1, 0);
        assertEquals("Hi Alice, coffee after the keynote?", text(conversations, R.id.lastMessage));
        assertEquals("u-bob", opened(conversations, R.id.lastMessageContainer, ConversationDetailActivity.class).getStringExtra("UserID"));
        opened(conversations, R.id.conversationsContainer, EventConversationsActivity.class);
        final ViewGroup tweet = card(1, 1).findViewById(R.id.container);
        // The tweet is added to the container after a delay, so the test polls until it has a
        // child.
        Jobs.waitFor("the latest tweet", () -> tweet.getChildCount() > 0);
        assertEquals("Eli Evans @elievans\nSlides from the data pipelines workshop are up. #nwsummit", ((TextView) tweet.getChildAt(0)).getText().toString());

        View post = card(2, 0);
        assertEquals("Looking forward to the keynote!", text(post, R.id.postContent));
        assertEquals("p-101-1", opened(post, R.id.cardView, TimelinePostDetailActivity.class).getStringExtra("PostID"));

        View contributor = card(3, 0);
        assertEquals("Bob Baker", text(contributor, R.id.itemTitle));
        // The leaderboard is built from the intent the contributor card started, to check its two
        // rows in order.
        LeaderboardActivity leaderboard = Robolectric.buildActivity(LeaderboardActivity.class,
                opened(contributor, R.id.card, LeaderboardActivity.class)).setup().get();
        ListView leaders = leaderboard.findViewById(R.id.listView);
        assertEquals(2, leaders.getAdapter().getCount());
        assertEquals("Bob Baker", text(leaders.getAdapter().getView(0, null, leaders), R.id.title));
        assertEquals("Alice Archer", text(leaders.getAdapter().getView(1, null, leaders), R.id.title));
        View sessions = card(3, 1);
        assertEquals("Hands-on Workshop: Data Pipelines", text(sessions, R.id.itemTitle));
        // The sessions card opens the same leaderboard activity, told by the ContentType extra to
        // rank sessions.
        assertEquals("Session", opened(sessions, R.id.card, LeaderboardActivity.class).getStringExtra("ContentType"));

        final View ad = main.findViewById(R.id.adbanner);
        // The image loader hands on what it decoded after a pause on its own clock, which moves only with the main one.
        Jobs.waitFor("the ad", () -> {
            // Each poll moves the main looper on by 200 ms, which also moves the image loader's
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ad.getVisibility() == View.VISIBLE && ((ImageView) ad).getDrawable() != null;
        });
        // A banner ad shows in its banner shape, not as a square as wide as the screen.
        assertEquals(320, ((ImageView) ad).getDrawable().getIntrinsicWidth());
        assertEquals(50, ((ImageView) ad).getDrawable().getIntrinsicHeight());
        // Tapping the ad starts an activity whose URL extra is the advertiser's link.
        ad.performClick();
        assertEquals("https://woodgrove.example/summit", shadowOf(main).getNextStartedActivity().getStringExtra("URL"));
    }

    @Test
    public void aPostCardNotYetStoredIsStoredWithItsPoster() throws Exception {
        // Removing the post and its poster before the dashboard opens makes the post card the only
        // source that can store them.
        forgetBobsPost();
        main = openDashboard();

        assertEquals("Looking forward to the keynote!", app.getDaoSession().getTimelinePostDao().load("p-101-1").getContent());
        SocialProfile poster = app.getDaoSession().getSocialProfileDao().queryBuilder()
                .where(SocialProfileDao.Properties.UserId.eq("u-bob"), SocialProfileDao.Properties.EventId.eq(101L)).unique();
        assertEquals("Bob Baker", poster.getGivenName() + " " + poster.getFamilyName());
    }

    @Test
    public void aRefreshDoesNotStoreThePostCardsOldCopyAgain() throws Exception {
        forgetBobsPost();
        main = openDashboard();
        // Settling before the edit lets the dashboard's own write of the post land first, so the
        // edit that follows stands in for a newer copy.
        Jobs.settle();
        // A later timeline download stores a newer copy of the post.
        app.getDaoSession().clear();
        // Clearing the session drops cached entities, so this load reads the row from the
        // database.
        TimelinePost post = app.getDaoSession().getTimelinePostDao().load("p-101-1");
        post.setLikesCount(2);
        app.getDaoSession().getTimelinePostDao().update(post);

        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(main).getOptionsMenu().findItem(R.id.refresh));
        Jobs.settle();

        // Cleared again so the assert reads the stored row; 2 likes means the refresh left the
        // newer copy in place.
        app.getDaoSession().clear();
        assertEquals(2, app.getDaoSession().getTimelinePostDao().load("p-101-1").getLikesCount().intValue());
    }

    @Test
    public void theLastMessageOpensTheConversationWithItsSendersUserId() throws Exception {
        main = openDashboard();
        Jobs.settle();
        // Bob's directory entry, stored under an id of its own (the directory sends "id" and "userID").
        SocialProfileDao profiles = app.getDaoSession().getSocialProfileDao();
        SocialProfile bob = profiles.queryBuilder()
                .where(SocialProfileDao.Properties.UserId.eq("u-bob"), SocialProfileDao.Properties.EventId.eq(101L)).unique();
        // The id is the key, so the entry is deleted and inserted again under the new id rather
        // than updated.
        profiles.delete(bob);
        bob.setId("entry-7");
        profiles.insert(bob);

        View conversations = card(1, 0);
        // The conversation must still open with the sender's user id, not the directory entry's
        // own id.
        assertEquals("u-bob", opened(conversations, R.id.lastMessageContainer, ConversationDetailActivity.class).getStringExtra("UserID"));
    }

    /** Bob's post and Bob, who may keep out of the directory, are not on the device yet. */
    private void forgetBobsPost() {
        // The poster's profiles are removed for every event, not only event 101.
        app.getDaoSession().getTimelinePostDao().deleteByKey("p-101-1");
        SocialProfileDao profiles = app.getDaoSession().getSocialProfileDao();
        profiles.deleteInTx(profiles.queryBuilder().where(SocialProfileDao.Properties.UserId.eq("u-bob")).list());
    }

    private EventMainActivity openDashboard() {
        return Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class).putExtra("EventID", 101L)
                .putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://dashboard")).setup().get();
    }

    /** The page of a pager of the dashboard, built by the pager's adapter as the pager builds it. */
    private View card(int pager, int page) {
        ViewGroup pagers = main.findViewById(R.id.dashboardContainer);
        ViewPager cards = (ViewPager) pagers.getChildAt(pager);
        // instantiateItem builds the page into a throwaway FrameLayout without the pager laying it
        // out, so every call makes a new view.
        return (View) cards.getAdapter().instantiateItem(new FrameLayout(main), page);
    }

    private Intent opened(View card, int clicked, Class<?> screen) {
        card.findViewById(clicked).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The null check fails with a clear message when the tap started nothing, before
        // getComponent would be called on null.
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
