package com.telrerix.eventsential.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A custom-styled variant of the Android date picker dialog.
 */
public class DatePickerDialogFragment extends DialogFragment {

    /**
     * These fields are static, so they are shared by every instance, and the most recent
     * newInstance call overwrites them.
     */
    static Context sContext;
    static Calendar sDate;
    static DatePickerDialog sDialog;
    static DatePickerDialogFragmentListener sListener;

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar date = sDate;
            // The caller's Calendar is changed in place, and the listener receives that same
            // object. The month is zero-based, matching Calendar.
            date.set(year, month, day);
            // setDatePickerDialogFragmentListener must be called before the user picks a date.
            sListener.datePickerDialogFragmentDateSet(date);
        }
    };

    /**
     * Custom constructor.
     * @param context the calling application's context.
     * @param titleResourceId optional title for the dialog.
     * @param calendarToUpdate the calendar to update when date is picked.
     * @return the fragment.
     */
    public static DatePickerDialogFragment newInstance(Context context, int titleResourceId, Calendar calendarToUpdate) {
        DatePickerDialogFragment f = new DatePickerDialogFragment();
        sContext = context;
        // The Calendar is not copied, so the picked date is written straight into the caller's
        // object.
        sDate = calendarToUpdate;
        sDialog = null;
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
    public DatePickerDialog onCreateDialog (Bundle savedInstanceState) {
        // sContext and sDate must be set by newInstance before the dialog is created.
        sDialog = new DatePickerDialog(sContext, dateSetListener,
                sDate.get(Calendar.YEAR), sDate.get(Calendar.MONTH), sDate.get(Calendar.DAY_OF_MONTH));
        sDialog.updateDate(sDate.get(Calendar.YEAR), sDate.get(Calendar.MONTH), sDate.get(Calendar.DAY_OF_MONTH));
        return sDialog;
    }

    /**
     * Set the listener for date changed events.
     * @param listener the listener.
     */
    public void setDatePickerDialogFragmentListener(DatePickerDialogFragmentListener listener) {
        sListener = listener;
    }

}
