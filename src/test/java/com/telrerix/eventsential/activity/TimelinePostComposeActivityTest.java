/*
 * Exercises the post compose screen from three entry points: the timeline's compose button, a
 * session's post button, and a blank screen whose tag is picked from the schedule. Robolectric
 * doesn't run screens started for a result, so each test builds the next activity from the
 * captured intent. It then hands the finished screen's result back with receiveResult. serverPost
 * reads event 101's timeline from the stub server to check what was stored.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.TimelinePost;
import com.telrerix.eventsential.model.PackedTimelinePost;
import com.telrerix.eventsential.model.PackedTimelinePostSet;
import com.telrerix.eventsential.model.PackedTimelineSnapshotPost;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimelinePostComposeActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
    }

    @Test
    public void aPostComposedFromASessionsTimelineIsOnTheServerAndInTheTimeline() throws Exception {
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class,
                new Intent(app, TimelineActivity.class).putExtra("EventItemID", 1102L)).setup().get();
        // The compose screen is started for a result, so its request code is asserted and the same
        // intent is later passed to receiveResult so the timeline can match the result.
        timeline.findViewById(R.id.fabCompose).performClick();
        ShadowActivity.IntentForResult compose = shadowOf(timeline).getNextStartedActivityForResult();
        assertEquals(1008, compose.requestCode);

        TimelinePostComposeActivity activity = Robolectric.buildActivity(TimelinePostComposeActivity.class, compose.intent).setup().get();
        // Started from the timeline of item 1102, the screen shows that session's name as its tag.
        assertEquals("The Year in Review", ((TextView) activity.findViewById(R.id.taggedItem)).getText().toString());
        ((EditText) activity.findViewById(R.id.content)).setText("Great Q&A in this one");
        shadowOf(activity).clickMenuItem(R.id.post);
        // Posting finishes asynchronously, so the test waits for the screen to close before
        // reading its result code.
        Jobs.waitFor("the compose screen to close", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Feeding the result back must add the post to the timeline; the loop ORs over every row,
        // so any row with that content passes.
        shadowOf(timeline).receiveResult(compose.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        ListAdapter rows = ((ListView) timeline.findViewById(R.id.listView)).getAdapter();
        boolean shown = false;
        for (int i = 0; i < rows.getCount(); i++) {
            shown |= "Great Q&A in this one".equals(((PackedTimelineSnapshotPost) rows.getItem(i)).getPost().getContent());
        }
        assertTrue(shown);

        TimelinePost atServer = serverPost("Great Q&A in this one");
        // The returned PostID must equal the server's id for the post, and the server must hold
        // 1102 as its tagged item.
        assertEquals(shadowOf(activity).getResultIntent().getStringExtra("PostID"), atServer.getId());
        assertEquals(Long.valueOf(1102L), atServer.getEventItemId());
    }

    @Test
    public void aSessionsPostButtonComposesAPostTaggedWithIt() {
        SessionDetailActivity session = Robolectric.buildActivity(SessionDetailActivity.class,
                new Intent(app, SessionDetailActivity.class).putExtra("SessionID", 1102L).putExtra("ContextEventID", 101L)).setup().get();
        session.findViewById(R.id.postButton).performClick();
        // The post button starts the compose screen without a result request, so the plain
        // next-started intent is read.
        Intent compose = shadowOf(session).getNextStartedActivity();
        assertEquals(TimelinePostComposeActivity.class.getName(), compose.getComponent().getClassName());

        TimelinePostComposeActivity activity = Robolectric.buildActivity(TimelinePostComposeActivity.class, compose).setup().get();
        assertEquals("The Year in Review", ((TextView) activity.findViewById(R.id.taggedItem)).getText().toString());
    }

    @Test
    public void aSessionPickedForThePostIsTaggedAtTheServer() throws Exception {
        // No EventItemID extra is given, so the tag can come only from the picker.
        TimelinePostComposeActivity activity = Robolectric.buildActivity(TimelinePostComposeActivity.class,
                new Intent(app, TimelinePostComposeActivity.class)).setup().get();
        activity.findViewById(R.id.taggedItem).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Tapping the tag starts SessionPickerActivity for a result with request code 1006.
        assertEquals(1006, pick.requestCode);

        SessionPickerActivity picker = Robolectric.buildActivity(SessionPickerActivity.class, pick.intent).setup().get();
        ListView sessions = picker.findViewById(R.id.scheduleListView);
        // Each row view is built through the adapter only to read its scheduleListItemId tag; the
        // row tagged 1104 is clicked with its position as position and id, and the loop stops.
        for (int i = 0; i < sessions.getAdapter().getCount(); i++) {
            View row = sessions.getAdapter().getView(i, null, sessions);
            if (Long.valueOf(1104L).equals(row.getTag(R.id.scheduleListItemId))) {
                sessions.performItemClick(row, i, i);
                break;
            }
        }
        // The picker must finish on the click; its result code and intent are then delivered to
        // the compose screen as its return.
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ((EditText) activity.findViewById(R.id.content)).setText("Who else is going?");
        shadowOf(activity).clickMenuItem(R.id.post);
        Jobs.waitFor("the compose screen to close", activity::isFinishing);

        assertEquals(Long.valueOf(1104L), serverPost("Who else is going?").getEventItemId());
    }

    @Test
    public void anEmptyPostIsRefused() {
        TimelinePostComposeActivity activity = Robolectric.buildActivity(TimelinePostComposeActivity.class,
                new Intent(app, TimelinePostComposeActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.content)).setText("   ");
        // Content of only spaces counts as empty: the screen must stay open and show the
        // ErrorTimelinePostEmpty toast.
        shadowOf(activity).clickMenuItem(R.id.post);

        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.ErrorTimelinePostEmpty), ShadowToast.getTextOfLatestToast());
    }

    private TimelinePost serverPost(String content) {
        // Reads event 101's whole timeline from the server and fails, naming the content, when no
        // post has exactly that text.
        PackedTimelinePostSet posts = (PackedTimelinePostSet) NetworkDelegate.getInstance()
                .getTimeline(app, null, 101L, null, null, null, null).data;
        for (PackedTimelinePost post : posts.getPosts()) {
            if (content.equals(post.getPost().getContent())) return post.getPost();
        }
        throw new AssertionError("No post \"" + content + "\" at the server");
    }
}
