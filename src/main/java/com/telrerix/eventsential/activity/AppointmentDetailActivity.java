/*
 * Hosts an AppointmentDetailFragment for the appointment ID passed in the intent, under a toolbar
 * with no title. While resumed, it times a "Schedule" analytics event. It closes itself when home
 * is pressed, or when an edit request it receives results for reports that the appointment was
 * deleted.
 */
package com.telrerix.eventsential.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.AppointmentDetailFragment;
import com.telrerix.eventsential.model.Constants;

import java.util.HashMap;
import java.util.Map;

public class AppointmentDetailActivity extends EventBaseActivity {

    private final static String TAG = "ApptDetAct";

    /**
     * Zero when the intent carries no AppointmentID; the value is passed to the fragment
     * unchanged.
     */
    private Long appointmentId = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has flagged the context as invalid, the activity finishes before
        // inflating its layout.
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_fragmentstub);

        appointmentId = getIntent().getLongExtra("AppointmentID", 0L);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ActionBar actionBar = setUpActionBar(toolbar, getBrandingColor(), false);
        // The toolbar is shown without title text.
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false);

        AppointmentDetailFragment fragment = new AppointmentDetailFragment();
        Bundle args = new Bundle();
        args.putLong("AppointmentID", this.appointmentId);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "AppointmentDetailFragment").commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        Map<String, String> articleParams = new HashMap<String, String>();
        if (getApplicationManager().getSelectedEvent() != null) {
            articleParams.put("eventID", String.valueOf(getApplicationManager().getSelectedEvent().getId()));
            articleParams.put("eventName", getApplicationManager().getSelectedEvent().getName());
        }
        // Passing true starts a timed event, and onPause ends it under the same name, so the
        // duration covers the time this screen is in the foreground. The parameter map stays empty
        // when no event is selected.
        FlurryAgent.logEvent("Schedule", articleParams, true);
    }

    @Override
    public void onPause() {
        FlurryAgent.endTimedEvent("Schedule");
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only REQUEST_CODE_EDIT with RESULT_CODE_DELETED finishes this screen, because the
        // appointment it shows is gone. Any other result leaves the screen open.
        if (requestCode == Constants.REQUEST_CODE_EDIT) {
            if (resultCode == Constants.RESULT_CODE_DELETED) {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            returnToParent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void returnToParent() {
        finish();
    }

}
