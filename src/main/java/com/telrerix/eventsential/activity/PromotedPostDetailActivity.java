package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.WebViewFragment;

/**
 * Shows the promoted post of a dashboard card, titled with the "Title" extra. The card hands the
 * post's HTML body over through ContentStash.
 */
public class PromotedPostDetailActivity extends EventBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_fragmentstub);

        // A card without a title shows the same default the card itself shows.
        String title = getIntent().getStringExtra("Title");
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.DashboardCardTitlePromotedPost);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ActionBar actionBar = setUpActionBar(toolbar, getBrandingColor(), false);
        if (actionBar != null) actionBar.setTitle(title);

        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("ContentType", "HTML");
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "WebViewFragment").commit();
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
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
