package com.telrerix.eventsential.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A custom-styled variant of the Android time picker dialog.
 */
public class TimePickerDialogFragment extends DialogFragment {

    /**
     * These fields are static and shared by every instance, and the latest newInstance call
     * replaces them.
     */
    static Context sContext;
    static Calendar sDate;
    static TimePickerDialog sDialog;
    static TimePickerDialogFragmentListener sListener;

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar date = sDate;
            // Only the hour and minute are changed. The date part of the caller's Calendar is
            // kept.
            date.set(Calendar.HOUR_OF_DAY, hourOfDay);
            date.set(Calendar.MINUTE, minute);
            // setTimePickerDialogFragmentListener must be called before the user picks a time.
            sListener.timePickerDialogFragmentDateSet(date);
        }
    };

    /**
     * Custom constructor.
     * @param context the calling application's context.
     * @param titleResourceId optional title for the dialog.
     * @param calendarToUpdate the calendar to update when time is picked.
     * @return the fragment.
     */
    public static TimePickerDialogFragment newInstance(Context context, int titleResourceId, Calendar calendarToUpdate) {
        TimePickerDialogFragment f = new TimePickerDialogFragment();
        sContext = context;
        // The Calendar is not copied, so the picked time is written into the caller's object.
        sDate = calendarToUpdate;
        Bundle args = new Bundle();
        args.putInt("title", titleResourceId);
        f.setArguments(args);
        return f;
    }

    /**
     * Called once the fragment is associated with its activity
     * @param savedInstanceState
     * @return
     */
    @Override
    public TimePickerDialog onCreateDialog (Bundle savedInstanceState) {
        // The 12-hour or 24-hour display follows the device setting.
        sDialog = new TimePickerDialog(sContext, timeSetListener,
                sDate.get(Calendar.HOUR_OF_DAY), sDate.get(Calendar.MINUTE), DateFormat.is24HourFormat(sContext));
        return sDialog;
    }

    /**
     * Set the listener for time changed events.
     * @param listener the listener.
     */
    public void setTimePickerDialogFragmentListener(TimePickerDialogFragmentListener listener) {
        sListener = listener;
    }

}
