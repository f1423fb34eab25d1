package com.telrerix.eventsential.dialog;

import java.util.Calendar;

/**
 * Interface to receive events from custom-styled Android time picker dialog.
 */
public interface TimePickerDialogFragmentListener {

    /**
     * Handle when a user chooses a time.
     */
    void timePickerDialogFragmentDateSet(Calendar time);

}
