package com.telrerix.eventsential.dialog;

/**
 * Interface to receive events from the MultiButtonDialogFragment.
 */
public interface MultiButtonDialogFragmentListener {

    /**
     * Handle when Positive ("Yes") button is selected.
     */
    void onPositiveActionSelected();

    /**
     * Handle when Negative ("No") button is selected.
     */
    void onNegativeActionSelected();

    /**
     * Handle when Neutral ("Cancel") button is selected.
     */
    void onNeutralActionSelected();

}
