/*
 * Hosts a ResourcesFragment for one event item. The EventItemID extra is forwarded to the fragment
 * in its arguments, and the toolbar is set up with the branding color and a fixed resources title.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.ResourcesFragment;
import com.telrerix.eventsential.greendao.Session;

public class ResourcesActivity extends EventBaseActivity {

    private static final String TAG = "SessionResourcesAct";

    private Session _session = null;
    private Long itemId = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_fragmentstub);

        // Defaults to 0 when the extra is absent, and that 0 is forwarded unchanged.
        itemId = getIntent().getLongExtra("EventItemID", 0L);

        int brandingColor = getBrandingColor();
        ActionBar ab = setUpActionBar((Toolbar)findViewById(R.id.toolbar),brandingColor, false);

        ResourcesFragment fragment = new ResourcesFragment();
        Bundle args = new Bundle();
        args.putLong("EventItemID", itemId);
        fragment.setArguments(args);
        // Replaces whatever is in the stub container and registers the fragment under a tag so it
        // can be found by that tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "SessionResourcesFragment").commit();

        // The title is set only when setUpActionBar returned an action bar.
        if ( ab != null ) {
            ab.setTitle(getString(R.string.ActivityTitleSessionResources));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the CONTEXT_INVALID check on every resume, not only at creation.
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
    }

    /**
     * Home closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
