/*
 * Checks that each of the three buttons of a three-button alert dialog reaches its own listener
 * callback. One activity hosts every dialog. For each button a fresh fragment is made, given its
 * three captions through its arguments bundle, shown, and clicked, with the main looper drained
 * around the click. All callbacks append to one shared list, so the final assertion checks both
 * that each click arrived and the order in which they arrived.
 */
package com.telrerix.eventsential.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiButtonDialogFragmentTest {

    @Test
    public void eachButtonAnswersWithItsOwnChoice() {
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<String> answers = new ArrayList<>();
        // The array order is the expected answer order, so a button wired to the wrong callback
        // shows up as a reordered list.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            // A new fragment is made per button because a dialog that has handled a click is not
            // reused here.
            MultiButtonDialogFragment dialog = MultiButtonDialogFragment.newInstance();
            Bundle arguments = dialog.getArguments();
            arguments.putString("yesButtonText", "Yes");
            arguments.putString("noButtonText", "No");
            arguments.putString("neutralButtonText", "Cancel");
            dialog.setListener(new MultiButtonDialogFragmentListener() {
                @Override public void onPositiveActionSelected() { answers.add("Yes"); }
                @Override public void onNegativeActionSelected() { answers.add("No"); }
                @Override public void onNeutralActionSelected() { answers.add("Cancel"); }
            });
            // show() only commits a fragment transaction; the dialog does not exist until the
            // looper runs it.
            dialog.show(screen.getSupportFragmentManager(), "YesNoDialogFragment");
            // Draining the main looper here runs that transaction, so getDialog() below returns
            // the built AlertDialog rather than null.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
            // Drained again so any work the click posts, including the dismissal, finishes before
            // the next dialog is shown.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Worked example: the three iterations append "Yes", "No", "Cancel" in turn, and
        // List.toString renders them as "[Yes, No, Cancel]".
        assertEquals("[Yes, No, Cancel]", answers.toString());
    }
}
