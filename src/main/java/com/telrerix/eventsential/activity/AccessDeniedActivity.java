/*
 * Shows an access-denied screen by inflating a fragment stub layout, branding its toolbar and
 * hosting an AccessDeniedFragment. The fragment receives the launching intent's Title and Subtitle
 * extras as its arguments. The toolbar's home button closes the activity.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.AccessDeniedFragment;

public class AccessDeniedActivity extends BaseActivity {

    private static final String TAG = "AccessDeniedAct";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentstub);

        int currentBrandingColor = getBrandingColor();

        // set up action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setUpActionBar(toolbar, currentBrandingColor, false);

        AccessDeniedFragment accessDeniedFrag = new AccessDeniedFragment();

        Bundle args = new Bundle();
        // The fragment gets the same keys the intent used, and an absent extra is passed on as
        // null.
        args.putString("Title", getIntent().getStringExtra("Title"));
        args.putString("Subtitle", getIntent().getStringExtra("Subtitle"));
        accessDeniedFrag.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentStub, accessDeniedFrag, "AccessDeniedFragment")
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled here; every other item falls through to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
