package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.FeedItemDetailFragment;
import com.telrerix.eventsential.model.ContentStash;
import com.telrerix.eventsential.model.FeedItem;

/**
 * Shows the FeedItem held in ContentStash through a FeedItemDetailFragment and uses the item's
 * title for the action bar.
 */
public class FeedItemDetailActivity extends BaseActivity {

    private static final String TAG = "FeedItemDetAct";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CONTEXT_INVALID) {
            // Do not allow use of activity due to invalid data context
            finish();
            return;
        }

        // Set view contents
        setContentView(R.layout.activity_fragmentstub);

        // Ensure that there is feed item data to work with
        FeedItem item = ContentStash.getInstance().getActiveFeedItem();
        // A missing stashed item ends the activity before the action bar or fragment is set up.
        if (item == null) {
            Log.e(TAG, "No feed item found!");
            finish();
            return;
        }

        // Set up action bar
        ActionBar actionBar = setUpActionBar((Toolbar) findViewById(R.id.toolbar), getBrandingColor(), false);

        //
        // Create and use the feed item detail fragment
        //
        FeedItemDetailFragment fragment = new FeedItemDetailFragment();
        // The item is handed over by setter, not through fragment arguments.
        fragment.setItem(item);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "FeedItemDetailFragment").commit();

        // Update the action bar title
        if (actionBar != null)
            actionBar.setTitle(item.getTitle());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked again on every resume, so a returning activity also closes when the context is
        // invalid.
        if (CONTEXT_INVALID) {
            // Do not allow use of activity due to invalid data context
            finish();
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Handle action bar item clicks here
        if (id == android.R.id.home) {
            // Up navigation only finishes, returning to whichever activity started this one.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }
}
