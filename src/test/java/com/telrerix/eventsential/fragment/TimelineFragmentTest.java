/*
 * Robolectric tests of the event timeline and the screens it leads to: post detail, likes,
 * comments, the session's tagged posts, profiles and photos. Data is seeded through the network
 * layer, which keeps the app's own signed-in user separate from the extra accounts that post or
 * like. Tests then open event 101's timeline and drive its list: paging older posts in, showing
 * new activity, opening what a row shows, liking, unliking and commenting. Results are checked
 * both on screen and by reading the server's timeline. The remaining tests cover the signed-out
 * pitch, the not-yet-approved prompt, and an approval check that ends after the post screen was
 * recreated.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.AccountSalesPitchActivity;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.PhotoViewerActivity;
import com.telrerix.eventsential.activity.SessionDetailActivity;
import com.telrerix.eventsential.activity.SignedIn;
import com.telrerix.eventsential.activity.SocialLikesActivity;
import com.telrerix.eventsential.activity.SocialProfileActivity;
import com.telrerix.eventsential.activity.TimelineActivity;
import com.telrerix.eventsential.activity.TimelineCommentComposeActivity;
import com.telrerix.eventsential.activity.TimelinePostDetailActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.TimelineSnapshotPost;
import com.telrerix.eventsential.greendao.TimelineComment;
import com.telrerix.eventsential.model.PackedTimelinePost;
import com.telrerix.eventsential.model.PackedTimelinePostSet;
import com.telrerix.eventsential.model.PackedTimelineSnapshotPost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimelineFragmentTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = ApplicationManager.getInstance();
    }

    @Test
    public void postsShowNewestFirstPageBackTakeNewActivityAndOpenWhatTheyShow() throws Exception {
        SignedIn.asAlice();
        String alice = ESAccountManager.getInstance().getToken(app, false).getToken();
        // Twenty new posts by the signed-in user. With the seeded "p-101-1" and "p-101-2", that
        // makes 22 posts for event 101.
        for (int i = 1; i <= 20; i++) post(alice, "Update " + i, null);
        // Nine likers: more than the post's row of liker photos holds.
        for (int i = 1; i <= 8; i++) {
            // Each like comes from a newly signed-up account, using its own token, and lands on
            // post "p-101-1".
            assertTrue(NetworkDelegate.getInstance().likeTimelinePost(app, signUp("fan" + i + "@example.com"), "p-101-1").success);
        }
        SignedIn.openEvent(app, 101L);
        Jobs.settle();

        EventMainActivity main = timeline();
        final ListView posts = main.findViewById(R.id.listView);
        // The first page holds 20 posts plus a load-more row at position 20, making 21 rows.
        assertEquals(21, posts.getAdapter().getCount());
        assertEquals("__ID_LOAD_MORE", post(posts, 20).getPostId());
        // Selecting the load-more row pages in the rest. The marker is replaced by "p-101-2" and
        // "p-101-1", giving 22 rows.
        posts.setSelection(20);
        Jobs.waitFor("the older posts paged in", () -> posts.getAdapter().getCount() == 22);
        assertEquals("p-101-2", post(posts, 20).getPostId());
        assertEquals("p-101-1", post(posts, 21).getPostId());
        // Newest first, so timestamps never increase down the list; equal stamps are allowed.
        for (int i = 1; i < 22; i++) assertTrue(post(posts, i - 1).getTimestamp() >= post(posts, i).getTimestamp());

        Thread.sleep(1000); // the server stamps posts to the second
        // u-bob posts with a photo after the list was loaded, so this post is new activity.
        post(signIn("bob@example.com", "bob-pass1"), "Fresh coffee in Hall A", StubServer.ROOT + "files/coffee.png");
        // Advances the main looper's clock by a minute, so work scheduled with a delay inside that
        // span runs. The button is still awaited afterwards, since the fetch itself ends
        // asynchronously.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        final View newActivity = main.findViewById(R.id.newActivityButtonContainer);
        Jobs.waitFor("the new-activity button", () -> newActivity.getVisibility() == View.VISIBLE);
        // Tapping the new-activity button puts the fresh post at the top of the list.
        newActivity.performClick();
        assertEquals("Fresh coffee in Hall A", post(posts, 0).getContent());

        View fresh = posts.getAdapter().getView(0, null, posts);
        // The author photo opens u-bob's profile, and the photo opens the viewer with the posted
        // URL.
        fresh.findViewById(R.id.authorPhoto).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(SocialProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u-bob", profile.getStringExtra("UserID"));
        fresh.findViewById(R.id.photoContent).performClick();
        Intent photo = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(StubServer.ROOT + "files/coffee.png", photo.getStringExtra("URL"));
        // "p-101-2" is tagged with session 1102; tapping its tag opens that session.
        posts.getAdapter().getView(position(posts, "p-101-2"), null, posts).findViewById(R.id.taggedContent).performClick();
        Intent session = shadowOf(main).getNextStartedActivity();
        assertEquals(SessionDetailActivity.class.getName(), session.getComponent().getClassName());
        assertEquals(1102L, session.getLongExtra("SessionID", 0));
        SessionDetailActivity sessionDetail = Robolectric.buildActivity(SessionDetailActivity.class, session).setup().get();
        sessionDetail.findViewById(R.id.postsLink).performClick();
        TimelineActivity sessionPosts = Robolectric.buildActivity(TimelineActivity.class,
                shadowOf(sessionDetail).getNextStartedActivity()).setup().get();
        ListView tagged = sessionPosts.findViewById(R.id.listView);
        assertEquals("p-101-2", post(tagged, 0).getPostId());
        // The session's timeline starts with "p-101-2". At most a load-more row may follow it.
        assertTrue(tagged.getAdapter().getCount() == 1 || "__ID_LOAD_MORE".equals(post(tagged, 1).getPostId()));

        int liked = position(posts, "p-101-1");
        // The position is passed as both position and row id.
        posts.performItemClick(posts.getAdapter().getView(liked, null, posts), liked, liked);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TimelinePostDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("p-101-1", detail.getStringExtra("PostID"));
        TimelinePostDetailActivity postDetail = Robolectric.buildActivity(TimelinePostDetailActivity.class, detail).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup likers = postDetail.findViewById(R.id.likesPhotosContainer);
        // The like total reads 9 on the detail screen.
        assertEquals("9", ((TextView) postDetail.findViewById(R.id.likeTotal)).getText().toString());
        // The last child of the likers strip opens the likes list, which carries all 9 user ids.
        likers.getChildAt(likers.getChildCount() - 1).performClick();
        Intent likes = shadowOf(postDetail).getNextStartedActivity();
        assertEquals(SocialLikesActivity.class.getName(), likes.getComponent().getClassName());
        assertEquals(9, likes.getStringArrayListExtra("UserID").size());
        SocialLikesActivity likesList = Robolectric.buildActivity(SocialLikesActivity.class, likes).setup().get();
        ListView people = likesList.findViewById(R.id.listView);
        // The likes screen shows one row, u-alice, although nine ids were passed.
        assertEquals(1, people.getAdapter().getCount());
        assertEquals("u-alice", ((SocialProfile) people.getAdapter().getItem(0)).getUserId());
    }

    @Test
    public void aPostIsLikedUnlikedAndCommentedOn() throws Exception {
        SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
        Jobs.settle();
        EventMainActivity main = timeline();
        ListView posts = main.findViewById(R.id.listView);
        int slides = position(posts, "p-101-2");
        // Liking from the list updates the row's total at once; a fresh getView shows "1". The
        // server copy is then awaited.
        posts.getAdapter().getView(slides, null, posts).findViewById(R.id.likeButtonContainer).performClick();
        assertEquals("1", ((TextView) posts.getAdapter().getView(slides, null, posts).findViewById(R.id.likeTotal)).getText().toString());
        Jobs.waitFor("the like at the server", () -> serverPost("p-101-2").getPost().getLikesCount() == 1);

        posts.performItemClick(posts.getAdapter().getView(slides, null, posts), slides, slides);
        ActivityController<TimelinePostDetailActivity> detail = Robolectric.buildActivity(TimelinePostDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        TimelinePostDetailActivity post = detail.get();
        // Tapping like again on the detail screen unlikes. After the looper drains, the total
        // reads "0", and the server count is awaited.
        post.findViewById(R.id.likeButtonContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", ((TextView) post.findViewById(R.id.likeTotal)).getText().toString());
        Jobs.waitFor("the unlike at the server", () -> serverPost("p-101-2").getPost().getLikesCount() == 0);

        post.findViewById(R.id.commentButtonContainer).performClick();
        Intent compose = shadowOf(post).getNextStartedActivity();
        assertEquals(TimelineCommentComposeActivity.class.getName(), compose.getComponent().getClassName());
        TimelineCommentComposeActivity comment = Robolectric.buildActivity(TimelineCommentComposeActivity.class, compose).setup().get();
        ((EditText) comment.findViewById(R.id.content)).setText("Thanks for sharing!");
        ((Toolbar) comment.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.post, 0);
        Jobs.waitFor("the comment posted", comment::isFinishing);
        assertEquals("Thanks for sharing!", serverPost("p-101-2").getComments().get(0).getContent());

        // Pause and resume make the detail reload, so the new comment and its count appear.
        detail.pause().resume();
        assertEquals("1", ((TextView) post.findViewById(R.id.commentTotal)).getText().toString());
        ListView thread = post.findViewById(R.id.listView);
        // The comment rows come after the list's header views, so the first comment sits at index
        // getHeaderViewsCount().
        assertEquals("Thanks for sharing!", ((TimelineComment) thread.getAdapter().getItem(thread.getHeaderViewsCount())).getContent());
    }

    @Test
    public void composingSignedOutOpensThePitch() throws Exception {
        // No sign-in, so both compose entry points below must open the pitch.
        SignedIn.openEvent(app, 101L);

        EventMainActivity main = timeline();
        main.findViewById(R.id.fabCompose).performClick();
        Intent pitch = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountSalesPitchActivity.class.getName(), pitch.getComponent().getClassName());
        assertEquals("TimelinePost", pitch.getStringExtra("LoginMessage"));

        // The session screen's post button also leads to the "TimelinePost" pitch.
        SessionDetailActivity session = session();
        session.findViewById(R.id.postButton).performClick();
        pitch = shadowOf(session).getNextStartedActivity();
        assertEquals(AccountSalesPitchActivity.class.getName(), pitch.getComponent().getClassName());
        assertEquals("TimelinePost", pitch.getStringExtra("LoginMessage"));
    }

    @Test
    public void composingBeforeApprovalExplainsTheWait() throws Exception {
        // The account just created is not approved, so compose must prompt instead of opening a
        // screen.
        assertTrue(ESAccountManager.getInstance().createAccount(app, "dave@example.com", "dave-pass1", "Dave", "Doe", null).success);
        SignedIn.openEvent(app, 101L);
        Jobs.settle();

        EventMainActivity main = timeline();
        main.findViewById(R.id.fabCompose).performClick();
        assertEquals(app.getString(R.string.DialogUnapprovedMessageTimeline), prompt(main));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        SessionDetailActivity session = session();
        session.findViewById(R.id.postButton).performClick();
        assertEquals(app.getString(R.string.DialogUnapprovedMessageTimeline), prompt(session));
        assertEquals(null, shadowOf(session).getNextStartedActivity());
    }

    @Test
    public void anApprovalCheckThatEndsAfterThePostTurnedLeavesTheTurnedPostFree() throws Exception {
        assertTrue(ESAccountManager.getInstance().createAccount(app, "dave@example.com", "dave-pass1", "Dave", "Doe", null).success);
        SignedIn.openEvent(app, 101L);
        Jobs.settle();
        EventMainActivity main = timeline();
        ListView posts = main.findViewById(R.id.listView);
        int slides = position(posts, "p-101-2");
        posts.performItemClick(posts.getAdapter().getView(slides, null, posts), slides, slides);
        ActivityController<TimelinePostDetailActivity> post = Robolectric.buildActivity(TimelinePostDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Liking on the post detail starts the approval check. Exactly one captured task is
        // expected, finished only after the recreate.
        List<Runnable> check = Jobs.holdingTasks(() -> {
            post.get().findViewById(R.id.likeButtonContainer).performClick();
            return Jobs.checkApproval(post.get());
        });
        assertEquals(1, check.size());

        post.recreate();
        Jobs.finish(check);
        assertFalse(Jobs.showsLoading(post.get()));
    }

    /**
     * Opens the main screen on its timeline entry for event 101.
     */
    private EventMainActivity timeline() {
        return Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class)
                .putExtra("EventID", 101L).putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://timeline")).setup().get();
    }

    /**
     * Opens session 1102 in the context of event 101.
     */
    private SessionDetailActivity session() {
        return Robolectric.buildActivity(SessionDetailActivity.class, new Intent(app, SessionDetailActivity.class)
                .putExtra("SessionID", 1102L).putExtra("ContextEventID", 101L)).setup().get();
    }

    /**
     * Drains the looper so the prompt fragment exists, then returns the text of the dialog's
     * message view.
     */
    private static String prompt(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        return ((TextView) prompt.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Reads event 101's timeline from the server with the app's current token, so a user must be
     * signed in. Fails with an AssertionError when the id is absent.
     */
    private PackedTimelinePost serverPost(String postId) {
        PackedTimelinePostSet posts = (PackedTimelinePostSet) NetworkDelegate.getInstance().getTimeline(app,
                ESAccountManager.getInstance().getToken(app, false).getToken(), 101L, null, null, null, null).data;
        for (PackedTimelinePost post : posts.getPosts()) {
            if (postId.equals(post.getPost().getId())) return post;
        }
        throw new AssertionError("No post " + postId + " at the server");
    }

    /**
     * Posts to event 101 as the token's owner and fails the test unless the server reports
     * success.
     */
    private void post(String token, String content, String photoUrl) {
        assertTrue(NetworkDelegate.getInstance().postToTimeline(app, token, content, 101L, photoUrl, null, null).success);
    }

    /**
     * Creates an account with a fixed password and returns the access_token from the response's
     * "token" object.
     */
    private String signUp(String email) throws Exception {
        return new JSONObject((String) NetworkDelegate.getInstance().createESAccount(app, email, "fan-pass1", "Fan", "Club", null).data)
                .getJSONObject("token").getString("access_token");
    }

    /**
     * Logs in through the network layer only and returns the new access token; the app's own
     * session is not touched.
     */
    private String signIn(String email, String password) throws Exception {
        return new JSONObject((String) NetworkDelegate.getInstance().loginWithESAccount(app, email, password, null).data)
                .getJSONObject("token").getString("access_token");
    }

    /**
     * Scans rows by post id and throws, naming the id, when it is missing.
     */
    private static int position(ListView posts, String postId) {
        for (int i = 0; i < posts.getAdapter().getCount(); i++) {
            if (postId.equals(post(posts, i).getPostId())) return i;
        }
        throw new AssertionError("No post " + postId + " in the timeline");
    }

    /**
     * Every row, including the "__ID_LOAD_MORE" marker, is read as a PackedTimelineSnapshotPost
     * and unwrapped to its post.
     */
    private static TimelineSnapshotPost post(ListView posts, int position) {
        return ((PackedTimelineSnapshotPost) posts.getAdapter().getItem(position)).getPost();
    }
}
