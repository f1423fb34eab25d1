/*
 * Hosts a TimelineCommentComposeFragment for the post whose ID arrives as the PostID extra. Both
 * the toolbar Up button and the back key go through attemptToClose. If the fragment reports
 * unsaved changes, it shows its cancel prompt; otherwise the activity finishes at once. Leaving by
 * either route therefore asks the fragment first.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.TimelineCommentComposeFragment;

public class TimelineCommentComposeActivity extends EventBaseActivity {

    private static final String TAG = "TimelineCmmtCompAct";


    String postId = null;
    TimelineCommentComposeFragment composeFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_fragmentstub);


        // PostID may be null if the extra is missing; it is forwarded to the fragment unchanged.
        postId = getIntent().getStringExtra("PostID");

        // Set up the main application Toolbar
        int brandingColor = getBrandingColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(toolbar, brandingColor, true);

        // Add the main view fragment
        composeFragment = new TimelineCommentComposeFragment();
        Bundle args = new Bundle();
        args.putString("PostID", postId);
        composeFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is tagged "TimelinePostComposeFragment", not with its own class name; any
        // lookup by tag must use this exact string.
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, composeFragment, "TimelinePostComposeFragment")
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (CONTEXT_INVALID) {
            finish();
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle clicks on the action bar Up button
        if (item.getItemId() == android.R.id.home) {
            attemptToClose();
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            attemptToClose();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        attemptToClose();
    }

    /**
     * The decision to discard text stays with the fragment that owns it. The null check covers an
     * activity that finished in onCreate before creating the fragment.
     */
    private void attemptToClose() {
        // Check for unsaved changes and follow a method accordingly
        if (composeFragment != null && composeFragment.hasUnsavedChanges()) {
            composeFragment.displayCancelPrompt();
        } else {
            // Just finish the activity
            finish();
        }
    }

}
