/*
 * Shows a list of users in a SocialLikesFragment. The UserID string list from the intent goes
 * straight into the fragment's arguments under the same key.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.SocialLikesFragment;

import java.util.ArrayList;

public class SocialLikesActivity extends EventBaseActivity {

    private static final String TAG = "SocialLikesAct";

    private ArrayList<String> userIds;
    private String title;
    private String subtitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_fragmentstub);

        // Null when the extra is missing, and it is forwarded as is.
        userIds = getIntent().getStringArrayListExtra("UserID");
        title = getIntent().getStringExtra("Title");
        subtitle = getIntent().getStringExtra("Subtitle");

        int brandingColor = getBrandingColor();
        setUpActionBar((Toolbar)findViewById(R.id.toolbar), brandingColor, false);

        SocialLikesFragment fragment = new SocialLikesFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("UserID", userIds);
        fragment.setArguments(args);
        // Replacing the stub container means the list fragment is the only content under the
        // toolbar.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "SocialLikesFragment").commit();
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
