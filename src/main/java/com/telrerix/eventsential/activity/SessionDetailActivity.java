/*
 * Shows one session's details. The SessionID extra is passed to a SessionDetailFragment placed in
 * the stub container, and the session is loaded from the database to title the toolbar. While the
 * screen is in the foreground a timed analytics event named "Schedule" runs, started in onResume
 * and ended in onPause.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.SessionDetailFragment;
import com.telrerix.eventsential.greendao.Session;

import java.util.HashMap;
import java.util.Map;

public class SessionDetailActivity extends EventBaseActivity {

    private static final String TAG = "SessionDetailActivity";

    private Long sessionId = 0L;
    private Session _session = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_fragmentstub);

        // Defaults to 0 when the extra is missing.
        sessionId = getIntent().getLongExtra("SessionID",0);

        int brandingColor = getBrandingColor();
        ActionBar ab = setUpActionBar((Toolbar)findViewById(R.id.toolbar),brandingColor, false);

        SessionDetailFragment fragment = new SessionDetailFragment();
        Bundle args = new Bundle();
        args.putLong("SessionID", sessionId);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "SessionDetailFragment").commit();

        // Goes through the caching getter, so later calls reuse the same row.
        Session session = getSession();

        if (ab != null) {
            ab.setTitle(session.getName());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
        // Event id and name are attached only when an event is selected; otherwise the event is
        // logged with no parameters.
        Map<String,String> articleParams = new HashMap<>();
        if ( getApplicationManager().getSelectedEvent() != null ) {
            articleParams.put("eventID", String.valueOf(getApplicationManager().getSelectedEvent().getId()));
            articleParams.put("eventName", getApplicationManager().getSelectedEvent().getName());
        }
        // The true flag makes this a timed event, which endTimedEvent closes in onPause; both
        // calls must use the same name.
        FlurryAgent.logEvent("Schedule", articleParams, true);
    }

    @Override
    public void onPause() {
        FlurryAgent.endTimedEvent("Schedule");

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                returnToParent();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the session by id on the first call and caches it in _session; a null result is not
     * cached, so the next call loads again.
     */
    private Session getSession() {
        if (_session == null) {
            _session = getApplicationManager().getDaoSession().getSessionDao().load(sessionId);
        }
        return _session;
    }

    private void returnToParent() {
        finish();
    }

}
