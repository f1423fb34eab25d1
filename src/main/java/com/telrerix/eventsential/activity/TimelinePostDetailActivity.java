/*
 * Shows a single timeline post identified by the PostID extra. The post is looked up in the local
 * database first; if it is not there, a toast is shown and the activity closes. Otherwise the
 * author's social profile for the selected event supplies the toolbar title and the event name
 * becomes the subtitle. A TimelinePostDetailFragment then receives the post ID plus the optional
 * Refresh flag.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.TimelinePostDetailFragment;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.TimelinePost;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.greendao.dao.TimelinePostDao;

public class TimelinePostDetailActivity extends EventBaseActivity {

    private static final String TAG = "TimelinePostDetAct";

    private String postId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_fragmentstub);

        postId = getIntent().getStringExtra("PostID");

        int brandingColor = getBrandingColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ActionBar actionBar = setUpActionBar(toolbar, brandingColor, false);

        // greenDAO's unique() returns the single matching row or null, and throws if the query
        // matches more than one row; an unknown PostID ends in the toast branch below.
        final TimelinePost post = getApplicationManager().getDaoSession().getTimelinePostDao().queryBuilder().where(TimelinePostDao.Properties.Id.eq(postId)).unique();
        if (post == null) {
            Toast.makeText(this, R.string.ErrorUnableToLoadItem, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Matching on both the selected event's ID and the post's user ID picks the author's
        // profile for that event.
        final SocialProfile profile = getApplicationManager().getDaoSession().getSocialProfileDao().queryBuilder()
                .where(
                        SocialProfileDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                        SocialProfileDao.Properties.UserId.eq(post.getUserId())
                ).unique();

        // Without a matching profile, the title and subtitle are left as setUpActionBar configured
        // them. With one, the title is the resource text, a space, the given name, a space and the
        // family name.
        if (actionBar != null && profile != null) {
            actionBar.setTitle(new StringBuilder(getString(R.string.TimelinePostToolbarTitle)).append(" ").append(profile.getGivenName()).append(" ").append(profile.getFamilyName()).toString());
            if (getApplicationManager().getSelectedEvent() != null) {
                actionBar.setSubtitle(getApplicationManager().getSelectedEvent().getName());
            }
        }

        TimelinePostDetailFragment fragment = new TimelinePostDetailFragment();
        Bundle args = new Bundle();
        args.putString("PostID", postId);
        // Pass on the optional 'Refresh' flag to the Fragment
        args.putBoolean("Refresh",getIntent().getBooleanExtra("Refresh", false));
        fragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // This commit comes after the post check, so the fragment is only created for a post that
        // exists locally.
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, fragment, "TimelinePostDetailFragment")
                .commit();

    }

    @Override
    public void onResume() {
        super.onResume();

        if (CONTEXT_INVALID) {
            finish();
            return;
        }

    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle clicks on the action bar Up button
        if (item.getItemId() == android.R.id.home) {
            returnToParent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void returnToParent() {
        finish();
    }

}
