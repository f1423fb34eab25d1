/*
 * Tests that NoteEntryActivity saves the typed text as the notes of the session or exhibitor named
 * by its intent extra. It also checks that the activity closes with a toast when that id is not
 * stored. Each test signs in as Alice and opens event 101, so the event's sessions and exhibitors
 * are in the database before the activity is built. Before each saved value is read back, the DAO
 * session cache is cleared, so the check sees what was written to storage.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteEntryActivityTest {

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
    public void notesWrittenForASessionAreSavedToIt() {
        Intent intent = new Intent(app, NoteEntryActivity.class).putExtra("SessionID", 1101L);
        ActivityController<NoteEntryActivity> controller = Robolectric.buildActivity(NoteEntryActivity.class, intent).setup();

        ((EditText) controller.get().findViewById(R.id.notes)).setText("Ask about the roadmap");
        // Up navigation followed by the full teardown: the note must survive both.
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        controller.pause().stop().destroy();

        // Clearing drops the cached entities, so load reads the row from the database instead of
        // the instance the activity edited.
        app.getDaoSession().clear();
        assertEquals("Ask about the roadmap", app.getDaoSession().getSessionDao().load(1101L).getNotes());
    }

    @Test
    public void notesWrittenForAnExhibitorAreSavedToIt() {
        Intent intent = new Intent(app, NoteEntryActivity.class).putExtra("ExhibitorID", 1301L);
        ActivityController<NoteEntryActivity> controller = Robolectric.buildActivity(NoteEntryActivity.class, intent).setup();

        ((EditText) controller.get().findViewById(R.id.notes)).setText("Booth demo at 3");
        // Only pause is called here, which shows the note is already written when the activity
        // pauses.
        controller.pause();

        app.getDaoSession().clear();
        assertEquals("Booth demo at 3", app.getDaoSession().getExhibitorDao().load(1301L).getNotes());
    }

    @Test
    public void anItemNoLongerStoredClosesWithAMessage() {
        // 999999 is not a session of the opened event.
        Intent intent = new Intent(app, NoteEntryActivity.class).putExtra("SessionID", 999999L);
        NoteEntryActivity activity = Robolectric.buildActivity(NoteEntryActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.ErrorUnableToLoadItem), ShadowToast.getTextOfLatestToast());
    }
}
