/*
 * Robolectric tests for reporting content to a stub server. Each test reaches
 * ReportContentActivity through the flag button on a timeline post or a comment, picks a reason
 * (and, in the comment test, mute), submits, and waits for the screen to finish. It then checks
 * the report the server recorded in server.reports(), the local state, and that the list changes
 * after a pause and resume. position finds a post's row in the timeline adapter by its post id.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.TimelineComment;
import com.telrerix.eventsential.model.PackedTimelineSnapshotPost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReportContentActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
    }

    @Test
    public void aPostReportedWithAReasonReachesTheServerAndLosesItsFlag() throws Exception {
        SignedIn.openEvent(app, 101L);
        // Settling lets the event's background sync finish, so the timeline screen reads posts
        // that are already stored.
        Jobs.settle();
        // The extras select the event and open its timeline section.
        ActivityController<EventMainActivity> main = Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class)
                .putExtra("EventID", 101L).putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://timeline")).setup();
        ListView posts = main.get().findViewById(R.id.listView);
        int bobs = position(posts, "p-101-1");
        // A fresh row view is built from the adapter to reach that post's flag button.
        posts.getAdapter().getView(bobs, null, posts).findViewById(R.id.flag).performClick();
        Intent report = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("TimelinePost", report.getStringExtra("ContentType"));

        ReportContentActivity activity = Robolectric.buildActivity(ReportContentActivity.class, report).setup().get();
        activity.findViewById(R.id.reasonInappropriate).performClick();
        activity.findViewById(R.id.submit).performClick();
        Jobs.waitFor("the report sent", activity::isFinishing);

        // The server was reset in setUp, so the first recorded report is the one this test sent.
        JSONObject sent = new JSONArray(server.reports()).getJSONObject(0);
        assertEquals("p-101-1", sent.getString("postID"));
        assertEquals("Inappropriate content", sent.getString("reason"));
        // The stored post is marked as reported by the user.
        assertTrue(app.getDaoSession().getTimelinePostDao().load("p-101-1").getHasBeenReportedByUser());
        main.pause().resume();
        // After resume the timeline reloads, and a freshly built row for the reported post hides
        // its flag.
        assertEquals(View.GONE, posts.getAdapter().getView(position(posts, "p-101-1"), null, posts).findViewById(R.id.flag).getVisibility());
    }

    @Test
    public void aCommentReportedWithMuteAlsoMutesItsAuthor() throws Exception {
        // The second user's token comes from a raw login response, which leaves the signed-in
        // account unchanged, so that comment gets a different author.
        String bob = new JSONObject((String) NetworkDelegate.getInstance().loginWithESAccount(app, "bob@example.com", "bob-pass1", null).data)
                .getJSONObject("token").getString("access_token");
        String alice = ESAccountManager.getInstance().getToken(app, false).getToken();
        // Both comments are posted before the event is opened, so the sync stores them locally.
        assertTrue(NetworkDelegate.getInstance().postTimelineComment(app, alice, null, "p-101-2", "Slides link is broken").success);
        assertTrue(NetworkDelegate.getInstance().postTimelineComment(app, bob, null, "p-101-2", "Buy cheap watches").success);
        SignedIn.openEvent(app, 101L);
        Jobs.settle();
        ActivityController<TimelinePostDetailActivity> detail = Robolectric.buildActivity(TimelinePostDetailActivity.class,
                new Intent(app, TimelinePostDetailActivity.class).putExtra("PostID", "p-101-2").putExtra("ContextEventID", 101L)).setup();
        ListView comments = detail.get().findViewById(R.id.listView);
        // The adapter count includes header views, so they are subtracted to count only comments.
        assertEquals(2, comments.getAdapter().getCount() - comments.getHeaderViewsCount());
        // The scan starts after the headers and walks forward to the comment whose author id
        // matches the second user.
        int spam = comments.getHeaderViewsCount();
        while (!"u-bob".equals(((TimelineComment) comments.getAdapter().getItem(spam)).getUserId())) spam++;
        comments.getAdapter().getView(spam, null, comments).findViewById(R.id.flag).performClick();
        Intent report = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals("TimelineComment", report.getStringExtra("ContentType"));

        ReportContentActivity activity = Robolectric.buildActivity(ReportContentActivity.class, report).setup().get();
        activity.findViewById(R.id.reasonSpam).performClick();
        activity.findViewById(R.id.muteUser).performClick();
        activity.findViewById(R.id.submit).performClick();
        Jobs.waitFor("the report sent", activity::isFinishing);

        JSONObject sent = new JSONArray(server.reports()).getJSONObject(0);
        // The item is read again after submitting, and its id must match the commentID that was
        // sent.
        assertEquals(((TimelineComment) comments.getAdapter().getItem(spam)).getId(), sent.getString("commentID"));
        assertEquals("Spam", sent.getString("reason"));
        // Mute makes the account manager record the author's id as muted.
        assertTrue(ESAccountManager.getInstance().isMutedUserId("u-bob"));
        detail.pause().resume();
        // After resume the muted author's comment is filtered out, leaving only the signed-in
        // user's comment.
        assertEquals(1, comments.getAdapter().getCount() - comments.getHeaderViewsCount());
        assertEquals("Slides link is broken", ((TimelineComment) comments.getAdapter().getItem(comments.getHeaderViewsCount())).getContent());
    }

    /**
     * Scans positions in order and returns the first whose post id matches; it throws
     * AssertionError when none does, so callers never use a bad index.
     */
    private static int position(ListView posts, String postId) {
        for (int i = 0; i < posts.getAdapter().getCount(); i++) {
            if (postId.equals(((PackedTimelineSnapshotPost) posts.getAdapter().getItem(i)).getPost().getPostId())) return i;
        }
        throw new AssertionError("No post " + postId + " in the timeline");
    }
}
