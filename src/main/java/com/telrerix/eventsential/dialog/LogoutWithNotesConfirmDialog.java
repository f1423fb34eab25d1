/*
 * Builds a two-button confirmation dialog from a custom layout. The delete-and-log-out button
 * calls the listener's positive callback and the cancel button calls its negative callback. The
 * listener is the static field inherited from MultiButtonDialogFragment and set through
 * setListener, so every dialog in that hierarchy shares it, and it must be set before a button is
 * tapped.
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
 * Dialog asking the user to confirm deleting their notes and logging out.
 *
 */
public class LogoutWithNotesConfirmDialog extends MultiButtonDialogFragment {

    public static LogoutWithNotesConfirmDialog newInstance() {
        LogoutWithNotesConfirmDialog f = new LogoutWithNotesConfirmDialog();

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
        // newInstance stores no "title" argument, so this is null unless a caller adds one to the
        // arguments.
        String title = getArguments().getString("title");
        Context context = getActivity();
        // Falls back to the application context when the fragment is not attached to an activity.
        if (context == null) context = ApplicationManager.getInstance().getApplicationContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogContent = inflater.inflate(R.layout.dialog_logout_with_notes_confirm, null);
        builder.setView(dialogContent);

        // The layout must contain both ids, or findViewById returns null and setting the click
        // listener throws.
        AppCompatButton logoutDeleteButton = (AppCompatButton)dialogContent.findViewById(R.id.logOutAndDelete);
        AppCompatButton cancelButton = (AppCompatButton)dialogContent.findViewById(R.id.cancel);

        logoutDeleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing here dismisses the dialog, so closing it is left to the listener.
                sListener.onPositiveActionSelected();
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
