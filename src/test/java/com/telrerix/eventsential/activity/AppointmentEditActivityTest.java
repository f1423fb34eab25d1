/*
 * Follows a personal appointment in event 101's schedule through its whole life: it is created
 * from the schedule's add menu, edited from its detail screen, then deleted, and each change is
 * checked both in the app's views and at the server. pick enters times through the real picker
 * dialogs. serverAppointment reads the server's agenda back and requires exactly one appointment,
 * so an edit that made a second appointment instead of updating the first would also fail.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.Appointment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppointmentEditActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;
    private EventMainActivity main;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
        // Opens the event's main screen on its schedule item, with the event as its own context.
        main = Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class).putExtra("EventID", 101L)
                .putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://schedule")).setup().get();
    }

    @Test
    public void anAppointmentIsCreatedEditedAndDeletedOnTheDeviceAndTheServer() throws Exception {
        shadowOf(main).clickMenuItem(R.id.add);
        // The add menu item starts the edit screen, which is built from the intent it recorded.
        AppointmentEditActivity create = Robolectric.buildActivity(AppointmentEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        type(create, R.id.eventTitle, "Coffee with Bob");
        type(create, R.id.eventLocation, "Lobby");
        type(create, R.id.eventNotes, "Bring the roadmap");
        pick(create, R.id.eventStart, 10, 30);
        // The appointment runs from 10:30 to 11:15 in the event's local time, and the server must
        // store these as 17:30 and 18:15 in UTC, seven hours later.
        pick(create, R.id.eventEnd, 11, 15);
        create.findViewById(R.id.save).performClick();
        assertTrue(create.isFinishing());
        // Saving finishes the screen at once; settle lets the work it started run before the
        // server is asked.
        Jobs.settle();
        JSONObject atServer = serverAppointment();
        assertEquals("Coffee with Bob", atServer.getString("name"));
        assertEquals("Lobby", atServer.getString("location"));
        assertEquals("2025-06-11T17:30:00Z", atServer.getString("startTime"));
        assertEquals("2025-06-11T18:15:00Z", atServer.getString("endTime"));

        main.findViewById(R.id.scheduleTabButtonMySchedule).performClick();
        ListView agenda = main.findViewById(R.id.scheduleListView);
        // The My Schedule tab lists only this appointment, read by names from each row's
        // sessionName.
        assertEquals(Collections.singletonList("Coffee with Bob"), names(agenda));
        // Clicking row 0 makes the schedule start the detail screen, which is built from that
        // intent.
        agenda.performItemClick(agenda.getAdapter().getView(0, null, agenda), 0, 0);
        AppointmentDetailActivity detail = Robolectric.buildActivity(AppointmentDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Coffee with Bob", ((TextView) detail.findViewById(R.id.appointmentName)).getText().toString());

        detail.findViewById(R.id.edit).performClick();
        // The edit screen is started for a result, and its intent is kept so the same appointment
        // can be opened again for the deletion.
        ShadowActivity.IntentForResult toEdit = shadowOf(detail).getNextStartedActivityForResult();
        AppointmentEditActivity edit = Robolectric.buildActivity(AppointmentEditActivity.class, toEdit.intent).setup().get();
        assertEquals("Lobby", ((EditText) edit.findViewById(R.id.eventLocation)).getText().toString());
        type(edit, R.id.eventTitle, "Coffee with Bob and Carol");
        edit.findViewById(R.id.save).performClick();
        Jobs.settle();
        assertEquals("Coffee with Bob and Carol", serverAppointment().getString("name"));
        // The same appointmentID before and after shows that the edit updated the appointment
        // rather than adding one.
        assertEquals(atServer.getString("appointmentID"), serverAppointment().getString("appointmentID"));

        AppointmentEditActivity delete = Robolectric.buildActivity(AppointmentEditActivity.class, toEdit.intent).setup().get();
        delete.findViewById(R.id.delete).performClick();
        // Each idle runs the main thread's queued work: the first lets the confirmation dialog
        // appear, and the second lets its positive answer finish the screen.
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delete.isFinishing());
        assertEquals(-555, shadowOf(delete).getResultCode());
        Jobs.settle();
        // At the server a deleted appointment is marked inactive, not removed, since
        // serverAppointment still finds exactly one.
        assertFalse(serverAppointment().getBoolean("isActive"));
        // The same list view read before now has no rows, without being rebuilt.
        assertEquals(Collections.emptyList(), names(agenda));
    }

    @Test
    public void anAppointmentWithoutATitleOrEndingBeforeItStartsIsRefused() throws Exception {
        // A plain intent without extras opens the screen for a new appointment.
        AppointmentEditActivity create = Robolectric.buildActivity(AppointmentEditActivity.class,
                new Intent(main, AppointmentEditActivity.class)).setup().get();
        type(create, R.id.eventLocation, "Lobby");
        pick(create, R.id.eventStart, 10, 30);
        pick(create, R.id.eventEnd, 9, 0);
        create.findViewById(R.id.save).performClick();
        // With both a missing title and an end before the start, the title error shows first; the
        // time-order error shows only once a title is typed.
        assertEquals(app.getString(R.string.ErrorEnterAppointmentTitle), ShadowToast.getTextOfLatestToast());

        type(create, R.id.eventTitle, "Coffee with Bob");
        create.findViewById(R.id.save).performClick();
        assertEquals(app.getString(R.string.ErrorSwappedTimes), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        // Neither refused save stored anything on the device.
        assertEquals(0, app.getDaoSession().getAppointmentDao().count());
    }

    private static void type(AppointmentEditActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Picks June 11, 2025 at the given event-local time through the date and the time picker. */
    private static void pick(AppointmentEditActivity activity, int field, int hour, int minute) {
        // Each idle lets the dialog the last click opened appear before getLatestDialog reads it;
        // confirming the date opens the time picker.
        activity.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate counts months from zero, so 5 picks the sixth month.
        date.updateDate(2025, 5, 11);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Posts an empty JSON object as the device's agenda and reads the appointments list from the
     * server's answer.
     */
    private JSONObject serverAppointment() throws Exception {
        String token = ESAccountManager.getInstance().getToken(app, false).getToken();
        JSONObject agenda = new JSONObject((String) NetworkDelegate.getInstance().reconcileAgenda(app, 101L, token, "{}").data);
        JSONArray appointments = agenda.getJSONObject("agenda").getJSONArray("appointments");
        assertEquals(1, appointments.length());
        return appointments.getJSONObject(0);
    }

    private static List<String> names(ListView list) {
        // Idling first lets pending list updates land, and a list with no adapter gives an empty
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.sessionName)).getText().toString());
        }
        return names;
    }
}
