/*
 * Shows one speaker's details. The speaker and session IDs from the launching intent are handed to
 * a SpeakerDetailFragment placed in the layout's stub. The activity itself fills the toolbar with
 * the speaker's name and a title/company subtitle read from the local database, loading the
 * speaker row once and caching it. A timed analytics event runs from each resume to the following
 * pause, tagged with the selected event when there is one, and Up simply finishes the activity.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.SpeakerDetailFragment;
import com.telrerix.eventsential.greendao.Speaker;

import java.util.HashMap;
import java.util.Map;

public class SpeakerDetailActivity extends EventBaseActivity {

    private static final String TAG = "SpeakerDetailAct";

    /**
     * Zero is what getLongExtra returns when the intent carries no SpeakerID extra; the value is
     * passed as-is to both the fragment arguments and the DAO lookup.
     */
    private Long speakerId = Long.valueOf(0L);

    private Long sessionId = Long.valueOf(0L);

    private Speaker _speaker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CONTEXT_INVALID comes from the base class; when it is set the activity closes before
        // inflating anything, so none of the fields below are initialised.
        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_fragmentstub);

        speakerId = getIntent().getLongExtra("SpeakerID", 0L);
        sessionId = getIntent().getLongExtra("SessionID", 0L);

        int brandingColor = getBrandingColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ActionBar toolbarActionBar = setUpActionBar(toolbar, brandingColor, false);

        SpeakerDetailFragment fragment = new SpeakerDetailFragment();
        Bundle args = new Bundle();
        args.putLong("SpeakerID", speakerId);
        args.putLong("SessionID", sessionId);
        fragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace() rather than add() means that when the activity is recreated, the restored
        // fragment in the stub is swapped for this fresh one instead of a second one being stacked
        // on top.
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, fragment, "SpeakerDetailFragment")
                .commit();

        if (toolbarActionBar != null) {
            Speaker speaker = getSpeaker();
            toolbarActionBar.setTitle(speaker.getName());
            String title = "";
            // A literal "null" string is treated like a missing value. Example: title "CTO" and
            // company "Widgets" give "CTO, Widgets"; an empty title with company "Widgets" gives
            // "Widgets"; both missing leave the string empty, and the subtitle is then cleared
            // below.
            if (TextUtils.isEmpty(speaker.getTitle()) == false && speaker.getTitle().equals("null") == false) {
                title = speaker.getTitle();
                if (TextUtils.isEmpty(speaker.getCompany()) == false && speaker.getCompany().equals("null") == false) {
                    title += ", " + speaker.getCompany();
                }
            } else if (TextUtils.isEmpty(speaker.getCompany()) == false && speaker.getCompany().equals("null") == false) {
                title = speaker.getCompany();
            }
            if (title.length() > 0) {
                toolbarActionBar.setSubtitle(title);
            } else {
                toolbarActionBar.setSubtitle(null);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        // Log Flurry event
        Map<String, String> articleParams = new HashMap<String, String>();
        if (getApplicationManager().getSelectedEvent() != null) {
            articleParams.put("eventID", String.valueOf(getApplicationManager().getSelectedEvent().getId()));
            articleParams.put("eventName", getApplicationManager().getSelectedEvent().getName());
        }
        // Passing true starts a timed event, which stays open until endTimedEvent with the same
        // "Speakers" name runs in onPause.
        FlurryAgent.logEvent("Speakers", articleParams, true);
    }

    @Override public void onPause() {
        // Log Flurry event
        FlurryAgent.endTimedEvent("Speakers");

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

    /**
     * Loads the speaker by primary key on first use and keeps it in _speaker, so later calls skip
     * the database.
     */
    private Speaker getSpeaker() {
        if (_speaker == null) {
            _speaker = getApplicationManager().getDaoSession().getSpeakerDao().load(speakerId);
        }
        return _speaker;
    }

    private void returnToParent() {
        finish();
    }

}
