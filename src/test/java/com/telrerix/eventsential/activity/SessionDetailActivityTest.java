/*
 * Drives the session detail screen against a stub server, starting each test from a signed-in user
 * with event 101 downloaded and selected. The long test walks one session through its speaker,
 * handout, post, notes, share and parent-session links. It captures each launched intent through
 * opened or share instead of running the next screen, and builds a screen only where the walk
 * continues on it. row, clickable and texts find a tappable row by the text it shows, so the
 * assertions don't depend on the row layout.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionDetailActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        // The server is reset before signing in, so the sign-in and the download of event 101
        // start from the stub's initial data.
        server.reset();
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
    }

    @Test
    public void aSessionShowsItsPeopleHandoutsRelatedItemsAndPostsAndSharesAndTakesNotes() throws Exception {
        // One more post about the session reaches the server after the timeline was downloaded.
        assertTrue(NetworkDelegate.getInstance().postToTimeline(app, ESAccountManager.getInstance().getToken(app, false).getToken(),
                "Great slides", 101L, null, 1102L, null).success);
        // setup() takes the activity through create, start and resume, so its title and views
        // exist before the asserts.
        ActivityController<SessionDetailActivity> controller = Robolectric.buildActivity(SessionDetailActivity.class, fromSchedule(1102L)).setup();
        final SessionDetailActivity detail = controller.get();
        assertEquals("The Year in Review", detail.getSupportActionBar().getTitle().toString());
        // The label is polled rather than read once, because it reaches "2 posts" only after a
        // count that includes the post made above arrives.
        Jobs.waitFor("the server's post count", () -> "2 posts".equals(text(detail, R.id.postsLink)));

        // The speaker row must start SpeakerDetailActivity with 1201 in SpeakerID.
        assertEquals(1201L, opened(detail, row(detail, R.id.speakersItemsContainer, "Dana Diaz"), SpeakerDetailActivity.class).getLongExtra("SpeakerID", 0));
        // The handout starts an implicit ACTION_VIEW intent with no component, so null skips the
        // screen check and the action and URL are asserted instead.
        Intent handout = opened(detail, row(detail, R.id.resourcesItemsContainer, "Year in Review slides"), null);
        assertEquals(Intent.ACTION_VIEW, handout.getAction());
        assertEquals(StubServer.ROOT + "files/handout-1401.pdf", handout.getDataString());
        assertEquals(1102L, opened(detail, detail.findViewById(R.id.postButton), TimelinePostComposeActivity.class).getLongExtra("EventItemID", 0));

        // The detail is paused before the note screen runs and resumed after it is destroyed; that
        // resume is what must refresh the notes link with the saved text.
        controller.pause();
        ActivityController<NoteEntryActivity> note = Robolectric.buildActivity(NoteEntryActivity.class,
                opened(detail, detail.findViewById(R.id.notesLink), NoteEntryActivity.class)).setup();
        ((EditText) note.get().findViewById(R.id.notes)).setText("Ask about the 2024 numbers");
        // Pressing home is the only step between typing and closing, so the note is expected to be
        // stored on that path.
        shadowOf(note.get()).clickMenuItem(android.R.id.home);
        note.pause().stop().destroy();
        controller.resume();
        assertEquals("Ask about the 2024 numbers", text(detail, R.id.notesLink));

        // The calendar share must carry the session title and its stored start time, in
        // milliseconds, as the begin time.
        Intent calendar = share(detail, R.id.shareAsEvent);
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("The Year in Review", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(app.getDaoSession().getSessionDao().load(1102L).getStartTime().getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The text shares are checked by substring: the session text must name its parent block,
        // and both note shares must contain the note just saved.
        assertTrue(share(detail, R.id.shareAsText).getStringExtra(Intent.EXTRA_TEXT).contains("Opening Keynote Block"));
        assertTrue(share(detail, R.id.shareNotes).getStringExtra(Intent.EXTRA_TEXT).contains("Ask about the 2024 numbers"));
        assertTrue(share(detail, R.id.shareAllNotes).getStringExtra(Intent.EXTRA_TEXT).contains("Ask about the 2024 numbers"));

        // The parent container starts a second detail screen, which is built so row can search its
        // custom-list section.
        SessionDetailActivity parent = Robolectric.buildActivity(SessionDetailActivity.class,
                opened(detail, detail.findViewById(R.id.parentSessionContainer), SessionDetailActivity.class)).setup().get();
        assertEquals(1701L, opened(parent, row(parent, R.id.customItemsContainer, "Woodgrove Bank"), CustomListDetailActivity.class).getLongExtra("id", 0));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletNotesTypedInlineAreStored() throws Exception {
        // The sw800dp landscape qualifiers give the main screen its two-pane layout, where the
        // clicked session appears in detailFragmentStub inside the same activity.
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class).putExtra("EventID", 101L)
                .putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://schedule")).setup().get();
        ListView schedule = main.findViewById(R.id.scheduleListView);
        // A fresh row view for position 1 is built and clicked with position and id 1; idling the
        // main looper lets the pane load.
        schedule.performItemClick(schedule.getAdapter().getView(1, null, schedule), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View pane = main.findViewById(R.id.detailFragmentStub);
        assertEquals("Hands-on Workshop: Data Pipelines", ((TextView) pane.findViewById(R.id.sessionName)).getText().toString());

        ((EditText) pane.findViewById(R.id.notes)).setText("Bring a laptop charger");
        shadowOf(main).clickMenuItem(R.id.shareNotes);

        // Clearing the greenDAO session drops cached entities, so load reads session 1104 from the
        // database and proves the shareNotes click stored the note there.
        app.getDaoSession().clear();
        assertEquals("Bring a laptop charger", app.getDaoSession().getSessionDao().load(1104L).getNotes());
    }

    private Intent fromSchedule(long sessionId) {
        return new Intent(app, SessionDetailActivity.class).putExtra("SessionID", sessionId).putExtra("ContextEventID", 101L);
    }

    /**
     * getNextStartedActivity removes the intent from Robolectric's queue, so each call sees only
     * what this click started.
     */
    private static Intent opened(SessionDetailActivity activity, View clicked, Class<?> screen) {
        clicked.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (screen != null) assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The menu item must start an ACTION_CHOOSER intent; the intent wrapped in EXTRA_INTENT is
     * returned so callers assert on the real share.
     */
    private static Intent share(SessionDetailActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String text(SessionDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The clickable row of a section of the detail that shows the given text. */
    private static View row(SessionDetailActivity activity, int section, String shown) {
        // With a section holding a listener-bearing row around a TextView showing "X", clickable
        // passes over the section, which has no listener, and returns the row.
        View row = clickable(activity.findViewById(section), shown);
        if (row == null) throw new AssertionError("Nothing shows " + shown);
        return row;
    }

    /**
     * Checks a view before its children, so it returns the outermost view with a click listener
     * whose subtree shows the text, and it skips branches that lack the text.
     */
    private static View clickable(View view, String shown) {
        if (!texts(view).contains(shown)) return null;
        if (view.hasOnClickListeners()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = clickable(((ViewGroup) view).getChildAt(i), shown);
            if (row != null) return row;
        }
        return null;
    }

    /**
     * Collects every TextView's text in the subtree, depth first; clickable matches whole texts,
     * not substrings.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
