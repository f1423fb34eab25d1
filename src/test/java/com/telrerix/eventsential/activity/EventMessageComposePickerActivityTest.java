/*
 * Checks that the screen for picking a message recipient lists every attendee of event 101 who is
 * open to messages, even those who hide their email, and returns the chosen one. Carol is first
 * put into the event's directory through the network API. The picker is then built from the
 * compose Intent while Alice is signed in. Its rows are read through the list adapter, and a row
 * click is checked against the activity's result code and the UserID extra.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.NetworkDelegate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventMessageComposePickerActivityTest {

    /**
     * A static class rule, so one StubServer serves every test in the class and setUp resets it
     * before each one.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = ApplicationManager.getInstance();
    }

    @Test
    public void everyAttendeeWhoHidesTheirEmailCanBePicked() throws Exception {
        // Carol joins Bob in the directory of event 101, open to messages, her address hidden like his.
        String carol = new JSONObject((String) NetworkDelegate.getInstance().loginWithESAccount(app, "carol@example.com", "carol-pass1", null).data)
                .getJSONObject("token").getString("access_token");
        assertTrue(NetworkDelegate.getInstance().updateSocialParticipation(app, carol, 101L, true, true, false, null).success);
        // Alice is the viewer, so the picker is expected to list only the other two attendees, Bob
        // and Carol.
        SignedIn.openEvent(SignedIn.asAlice(), 101L);

        // The Intent the conversations screen's compose button sends.
        Intent compose = new Intent(app, EventMessageComposePickerActivity.class).putExtra("ContextEventID", 101L);
        // setup() takes the activity through create, start and resume, so its list is filled
        // before the adapter is read.
        EventMessageComposePickerActivity picker = Robolectric.buildActivity(EventMessageComposePickerActivity.class, compose).setup().get();
        ListView people = picker.findViewById(R.id.listView);
        // Two rows, in order: Bob at position 0 and Carol at position 1, as the name checks below
        // confirm.
        assertEquals(2, people.getAdapter().getCount());
        // Passing a null convertView makes the adapter build a fresh row, so each row's name can
        // be read without laying out the ListView.
        View first = people.getAdapter().getView(0, null, people);
        View second = people.getAdapter().getView(1, null, people);
        assertEquals("Bob Baker", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("Carol Chen", ((TextView) second.findViewById(R.id.name)).getText().toString());

        // Position 1 is Carol's row, so the picker is expected to finish with RESULT_OK and her
        // UserID, u-carol.
        people.performItemClick(second, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("u-carol", shadowOf(picker).getResultIntent().getStringExtra("UserID"));
    }
}
