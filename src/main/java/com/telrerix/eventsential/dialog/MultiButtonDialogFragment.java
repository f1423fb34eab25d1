package com.telrerix.eventsential.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.telrerix.eventsential.ApplicationManager;

/**
 * A simply constructed alert dialog with up to three choices: "Yes", "Cancel", and "No" buttons.
 */
public class MultiButtonDialogFragment extends DialogFragment {

    /**
     * This field is static, so it is shared by this class and its subclasses. The most recent
     * setListener call wins for every dialog.
     */
    static MultiButtonDialogFragmentListener sListener;

    /**
     * Creates a new fragment with empty arguments.
     */
    public static MultiButtonDialogFragment newInstance() {
        MultiButtonDialogFragment f = new MultiButtonDialogFragment();

        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Called when the fragment is (re-)created. Note that this is also
     * called during orientation changes on some devices, so this should
     * not be used to fully initialize the fragment; that should be done
     * in the activity's onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes, so the static listener and
        // arguments stay in place.
        setRetainInstance(true);
    }

    /**
     * Prevent dialog from cancelling when orientation changes
     */
    @Override
    public void onDestroyView() {
        // A retained dialog would otherwise be dismissed when its view is destroyed during
        // rotation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    /**
     * Called once the fragment is associated with its activity
     * @param savedInstanceState
     * @return
     */
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        // A missing iconId reads as 0, and a missing title or message reads as null.
        int iconDrawableResourceId = getArguments().getInt("iconId");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        Context context = getActivity();
        if (context == null) context = ApplicationManager.getInstance().getApplicationContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(iconDrawableResourceId)
                .setTitle(title)
                .setMessage(message);

        String yesButtonText = getArguments().getString("yesButtonText");
        // A button is added only when its text is non-empty, so a dialog may have anywhere from
        // zero to three buttons.
        if (! TextUtils.isEmpty(yesButtonText)) {
            builder.setPositiveButton(yesButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    sListener.onPositiveActionSelected();
                }
            });
        }

        // The No button is added only when noButtonText is non-empty.
        String noButtonText = getArguments().getString("noButtonText");
        if (! TextUtils.isEmpty(noButtonText))
            builder.setNegativeButton(noButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    sListener.onNegativeActionSelected();
                }
            });

        // The neutral button's text is read from the neutralButtonText key.
        String cancelButtonText = getArguments().getString("neutralButtonText");
        if (! TextUtils.isEmpty(cancelButtonText)) {
            builder.setNeutralButton(cancelButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    sListener.onNeutralActionSelected();
                }
            });
        }

        return builder.create();
    }

    /**
     * Set the listener for button selection events.
     * @param listener the listener.
     */
    public void setListener(MultiButtonDialogFragmentListener listener) {
        sListener = listener;
    }

}
