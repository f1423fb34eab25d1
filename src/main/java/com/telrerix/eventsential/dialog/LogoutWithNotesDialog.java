/*
 * Builds a three-button dialog from a custom layout for logging out when notes exist. Export calls
 * the listener's positive callback, log-out-and-delete calls its neutral callback, and cancel
 * calls its negative callback. The log-out-and-delete button calls a different callback here than
 * in the confirmation dialog, where it calls the positive one. The listener is the static field
 * shared through MultiButtonDialogFragment, so the most recent setListener call on any dialog in
 * that hierarchy decides which object receives these presses.
 */
package com.telrerix.eventsential.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;

/**
 * Dialog with option for user to back up their notes before clearing data and logging out.
 *
 */
public class LogoutWithNotesDialog extends MultiButtonDialogFragment {

    public static LogoutWithNotesDialog newInstance() {
        LogoutWithNotesDialog f = new LogoutWithNotesDialog();

        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Called once the fragment is associated with its activity
     * @param savedInstanceState
     * @return
     */
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        // The title is null unless a caller adds a "title" argument, because newInstance supplies
        // an empty bundle.
        String title = getArguments().getString("title");
        Context context = getActivity();
        // Uses the application context when no activity is attached.
        if (context == null) context = ApplicationManager.getInstance().getApplicationContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogContent = inflater.inflate(R.layout.dialog_logout_with_notes, null);
        builder.setView(dialogContent);

        // All three ids must exist in the layout, or setting a click listener throws on the null
        // view.
        AppCompatButton exportButton = (AppCompatButton)dialogContent.findViewById(R.id.export);
        AppCompatButton logoutDeleteButton = (AppCompatButton)dialogContent.findViewById(R.id.logOutAndDelete);
        AppCompatButton cancelButton = (AppCompatButton)dialogContent.findViewById(R.id.cancel);

        exportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sListener.onPositiveActionSelected();
            }
        });

        logoutDeleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This is the neutral callback, not the positive one as in the confirmation
                // dialog.
                sListener.onNeutralActionSelected();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sListener.onNegativeActionSelected();
            }
        });

        return builder.create();
    }

}
