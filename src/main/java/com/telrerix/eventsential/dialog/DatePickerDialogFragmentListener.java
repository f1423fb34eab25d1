package com.telrerix.eventsential.dialog;

import java.util.Calendar;

/**
 * Interface to receive events from custom-styled Android date picker dialog.
 */
public interface DatePickerDialogFragmentListener {

    /**
     * Handle when a user chooses a date.
     */
    void datePickerDialogFragmentDateSet(Calendar date);

}
