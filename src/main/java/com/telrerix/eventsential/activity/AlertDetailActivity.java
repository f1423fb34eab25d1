/*
 * Shows one alert or beacon message: onCreate reads both IDs from the launching intent, hands them
 * to an AlertDetailFragment placed in the stub layout, and fills the action bar from whichever
 * record the IDs select. onResume and onPause bracket a timed "Announcements" analytics event, and
 * the home button finishes the activity.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.AlertDetailFragment;
import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.BeaconMessage;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class AlertDetailActivity extends BaseActivity {

    private final static String TAG = "AlertDetailActivity";

    /**
     * Zero means no ID was passed; onCreate uses this to decide which record supplies the action
     * bar title.
     */
    private Long alertId = 0L;
    private Long beaconMessageId = 0L;
    /**
     * Cached by getAlert, so the database row is loaded at most once per activity instance once a
     * non-null result is found.
     */
    private Alert _alert = null;
    private BeaconMessage _beaconMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has flagged the context as invalid, the activity finishes before
        // inflating anything or reading its extras.
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_fragmentstub);

        alertId = getIntent().getLongExtra("AlertID", 0L);
        beaconMessageId = getIntent().getLongExtra("BeaconMessageID", 0L);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ActionBar actionBar = setUpActionBar(toolbar, getBrandingColor(), false);

        AlertDetailFragment fragment = new AlertDetailFragment();
        Bundle args = new Bundle();
        // Both IDs are forwarded even when one is zero, so the fragment receives exactly the pair
        // this activity read.
        args.putLong("AlertID", this.alertId);
        args.putLong("BeaconMessageID", this.beaconMessageId);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "AlertDetailFragment").commit();

        if (actionBar != null) {
            // An alert ID takes priority. With AlertID 5 and BeaconMessageID 9, the title comes
            // from alert 5 and the beacon message is never loaded.
            if (this.alertId != 0) {
                Alert alert = getAlert();
                if (alert != null) {
                    actionBar.setTitle(alert.getTitle());
                    // Formats the alert timestamp as a medium date with a short time, in the
                    // device's default time zone.
                    DateFormat dtfmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                    dtfmt.setTimeZone(TimeZone.getDefault());
                    actionBar.setSubtitle(dtfmt.format(alert.getDatestamp()));
                }
            } else if (this.beaconMessageId != 0L) {
                actionBar.setTitle(getBeaconMessage().getTitle());
                // Clears the subtitle, because beacon messages show no timestamp line.
                actionBar.setSubtitle(null);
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

        Map<String, String> articleParams = new HashMap<String, String>();
        if (getApplicationManager().getSelectedEvent() != null) {
            articleParams.put("eventID", String.valueOf(getApplicationManager().getSelectedEvent().getId()));
            articleParams.put("eventName", getApplicationManager().getSelectedEvent().getName());
        }
        // Passing true starts a timed event, and onPause ends it under the same name. The recorded
        // duration therefore covers the time this screen is in the foreground. The parameter map
        // stays empty when no event is selected.
        FlurryAgent.logEvent("Announcements", articleParams, true);
    }

    @Override
    public void onPause() {
        FlurryAgent.endTimedEvent("Announcements");
        super.onPause();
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

    /**
     * Loads by primary key through greenDAO, which returns null when no row exists. In that case
     * the cache stays empty and the next call queries again.
     */
    private Alert getAlert() {
        if (_alert == null) {
            _alert = getApplicationManager().getDaoSession().getAlertDao().load(alertId);
        }
        return _alert;
    }

    private BeaconMessage getBeaconMessage() {
        if (_beaconMessage == null) {
            _beaconMessage = getApplicationManager().getDaoSession().getBeaconMessageDao().load(beaconMessageId);
        }
        return _beaconMessage;
    }

    private void returnToParent() {
        finish();
    }

}
