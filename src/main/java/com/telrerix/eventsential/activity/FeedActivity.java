package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.FeedFragment;
import com.telrerix.eventsential.model.ContentStash;

/**
 * Hosts a FeedFragment for the feed whose JSON is already held by ContentStash. The activity
 * closes when the data context is invalid or no feed JSON is stashed.
 */
public class FeedActivity extends BaseActivity {

    private static final String TAG = "FeedActivity";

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

        // Ensure that there is feed data to work with
        String feedJson = ContentStash.getInstance().getActiveFeedJson();
        // Checked before the fragment is built. A null or empty stash ends the activity without
        // showing anything.
        if (TextUtils.isEmpty(feedJson)) {
            Log.e(TAG, "No feed JSON found!");
            finish();
            return;
        }

        // Obtain the ID and name of the selected feed from the intent
        Long infoId = getIntent().getLongExtra("InfoID",0);
        String name = getIntent().getStringExtra("Name");

        FeedFragment feedFragment = new FeedFragment();

        Bundle fragArgs = new Bundle();
        // InfoID is 0 when the extra is absent, and that value is passed to the fragment
        // unchanged.
        fragArgs.putLong("InfoID", infoId);
        feedFragment.setArguments(fragArgs);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, feedFragment, "FeedFragment").commit();

        // Set up action bar
        ActionBar actionBar = setUpActionBar((Toolbar) findViewById(R.id.toolbar), getBrandingColor(), false);

        // The name may contain HTML. fromHtml strips tags and decodes entities, e.g. "A &amp; B"
        // becomes "A & B".
        if (actionBar != null && !TextUtils.isEmpty(name))
            actionBar.setTitle(Html.fromHtml(name).toString());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked again on every resume, not only at creation, so a returning activity also closes
        // when the context is invalid.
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
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
