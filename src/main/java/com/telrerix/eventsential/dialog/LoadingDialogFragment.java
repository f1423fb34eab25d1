package com.telrerix.eventsential.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A modal dialog with a spinner and a message, shown while work runs in the background. Callers
 * show it with the tag "LoadingDialogFragment" and later find it by that tag to dismiss it.
 */
public class LoadingDialogFragment extends DialogFragment {

    /**
     * Creates a new fragment that shows the given message.
     */
    public static LoadingDialogFragment newInstance(String message) {
        LoadingDialogFragment f = new LoadingDialogFragment();

        Bundle args = new Bundle();
        args.putString("message", message);
        f.setArguments(args);
        // Only the caller closes it, once its work is done.
        f.setCancelable(false);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Brought back with a re-created screen, it has no work behind it: the caller went with
        // the old screen.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments().getString("message"));
        return dialog;
    }
}
