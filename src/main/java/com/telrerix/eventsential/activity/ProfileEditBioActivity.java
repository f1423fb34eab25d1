/*
 * Edits the signed-in user's bio. The field is seeded from the stored profile, and a text watcher
 * tracks whether the current text differs from that starting value. Save returns the new text as
 * the "Bio" extra with RESULT_OK, but only when it changed. Otherwise the activity ends with
 * RESULT_CANCELED. Leaving with pending edits first asks for confirmation in a yes/no dialog. If
 * no profile is found, the activity finishes immediately.
 */
package com.telrerix.eventsential.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.UserProfile;

/**
 * Simple editor for changing the user's bio. 
 *
 */
public class ProfileEditBioActivity extends BaseActivity {
    private static final String TAG = "ProfileAcctPassActivity";
    private EditText bio;
    /**
     * bioInitialState is the baseline for change detection. dataHasChanged is updated on every
     * edit and read by the menu and cancel handlers.
     */
    private CharSequence bioInitialState = null;
    private boolean dataHasChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_bio);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar), ContextCompat.getColor(this, R.color.ThemeColor), true);

        // Retrieve current profile.
        UserProfile currentProfile = ESAccountManager.getInstance().getMyProfile(this);

        if (currentProfile != null) {

            // Get references to all ui elements.
            bioInitialState = currentProfile.getBio();
            bio = (EditText) findViewById(R.id.bio);
            bio.setText(bioInitialState);

            bio.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A null starting bio and an empty field count as equal. Example: the initial
                    // bio is null, the user types "a" and then deletes it; s is empty, so nothing
                    // has changed. TextUtils.equals alone would treat null and "" as different.
                    if (TextUtils.isEmpty(s) && TextUtils.isEmpty(bioInitialState)) {
                        dataHasChanged = false;
                    } else {
                        dataHasChanged = !TextUtils.equals(s, bioInitialState);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Nothing needed
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Nothing needed
                }
            });
        } else {
            Log.e(TAG, "Profile not found; finishing activity");
            finish();
        }
    }

    private void displayCancelPrompt() {
        // Without edits there is nothing to confirm, so the activity cancels directly. Otherwise
        // the dialog is set up through argument keys that MultiButtonDialogFragment reads.
        if (!dataHasChanged) {
            cancel();
        } else {
            final MultiButtonDialogFragment d = MultiButtonDialogFragment.newInstance();

            Bundle args = new Bundle();
            args.putInt("iconId", 0);
            args.putString("title", getString(android.R.string.cancel));
            args.putString("message", getString(R.string.DialogMessageConfirmCancel));
            args.putString("yesButtonText", getString(R.string.Yes));
            args.putString("noButtonText", getString(R.string.No));
            d.setArguments(args);

            // Both buttons find the dialog by the "YesNoDialogFragment" tag used in show below.
            // Yes finishes without calling setResult, while No only closes the dialog and stays on
            // the screen.
            d.setListener(new MultiButtonDialogFragmentListener() {
                @Override
                public void onPositiveActionSelected() {
                    try {
                        MultiButtonDialogFragment d =
                                (MultiButtonDialogFragment) getSupportFragmentManager().findFragmentByTag(
                                        "YesNoDialogFragment");
                        if (d != null) {
                            d.dismiss();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Could not close dialog fragment");
                    }

                    // Finish the activity (user will cancel.)
                    finish();
                }

                @Override
                public void onNegativeActionSelected() {
                    // Cancel clicked. Close the dialog. Do nothing else.
                    try {
                        MultiButtonDialogFragment d =
                                (MultiButtonDialogFragment) getSupportFragmentManager().findFragmentByTag(
                                        "YesNoDialogFragment");
                        if (d != null) {
                            d.dismiss();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Could not close dialog fragment");
                    }
                }

                @Override
                public void onNeutralActionSelected() {
                    // Nothing needed.
                }
            });

            d.show(getSupportFragmentManager(), "YesNoDialogFragment");
        }
    }

    /**
     * Used whenever the activity exits without a new bio, so the caller can tell that nothing was
     * saved.
     */
    private void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.profile_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Only the up arrow goes through the confirmation; without edits it cancels at once.
            if (dataHasChanged) {
                displayCancelPrompt();
            } else {
                cancel();
            }
            return true;
        } else if (item.getItemId() == R.id.save) {
            // Saving unchanged text is reported as a cancel, so RESULT_OK with a "Bio" extra
            // always means the text differs from what was loaded.
            if (dataHasChanged) {
                Intent i = new Intent();
                i.putExtra("Bio", bio.getText().toString());
                setResult(Activity.RESULT_OK, i);
                finish();
            } else {
                cancel();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
