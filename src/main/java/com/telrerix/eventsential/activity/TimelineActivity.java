/*
 * Hosts the timeline for one session, whose ID arrives as the EventItemID extra and is forwarded
 * to a TimelineFragment. In tablet mode a split layout also places a TimelinePostDetailFragment in
 * a detail pane; on phones only the timeline fills the single stub. The toolbar shows a fixed
 * title, plus the session name when the ID resolves to a stored session. Activity results are
 * passed on to the timeline fragment.
 */
package com.telrerix.eventsential.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.TimelineFragment;
import com.telrerix.eventsential.fragment.TimelinePostDetailFragment;
import com.telrerix.eventsential.greendao.Session;

public class TimelineActivity extends EventBaseActivity {

    private static final String TAG = "TimelineAct";

    /**
     * Zero means no session; getSession returns null for it without touching the database.
     */
    private Long sessionId = Long.valueOf(0L);
    private Session _session;
    private TimelineFragment timelineFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        // The layout choice decides which container IDs exist, so the same isTabletMode test must
        // drive the fragment placement below.
        if (getApplicationManager().isTabletMode()) {
            setContentView(R.layout.activity_tablet_splitview);
        } else {
            setContentView(R.layout.activity_fragmentstub);
        }

        sessionId = getIntent().getLongExtra("EventItemID", 0L);

        int brandingColor = getBrandingColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ActionBar actionBar = setUpActionBar(toolbar, brandingColor, false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        timelineFragment = new TimelineFragment();
        Bundle args = new Bundle();
        args.putLong("EventItemID", sessionId);
        timelineFragment.setArguments(args);

        if (getApplicationManager().isTabletMode()) {
            fragmentTransaction.replace(R.id.mainFragmentStub, timelineFragment, "TimelineFragment");
            // The detail pane starts with a fragment created without arguments.
            fragmentTransaction.replace(R.id.detailFragmentStub, new TimelinePostDetailFragment(), "TimelinePostDetailFragment");
        } else {
            fragmentTransaction.replace(R.id.fragmentStub, timelineFragment, "TimelineFragment");
        }
        // commitAllowingStateLoss lets the transaction go through even if the activity's state has
        // already been saved, at the cost that such a change can be lost when the activity is
        // restored.
        fragmentTransaction.commitAllowingStateLoss();

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.ActivityTitleTimeline));
            Session session = getSession();
            if (session != null) {
                actionBar.setSubtitle(session.getName());
            }
        }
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded by hand so the timeline fragment receives them. The null check
        // covers an activity that finished in onCreate before the fragment was created.
        if (timelineFragment != null) {
            timelineFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle clicks on the action bar Up button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private Session getSession() {
        // sessionId is unboxed for this comparison; a missing extra yields 0 and therefore no
        // subtitle.
        if (sessionId == 0) {
            return null;
        }
        if (_session == null) {
            _session = getApplicationManager().getDaoSession().getSessionDao().load(sessionId);
        }
        return _session;
    }

}
