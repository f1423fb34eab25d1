/*
 * Hosts OrgAlertDetailFragment for the alert ID passed in the "AlertID" extra, and fills the
 * action bar with that alert's title and formatted timestamp. The fragment gets the same ID
 * through its arguments. While the screen is resumed a timed Flurry "Announcements" event runs: it
 * starts in onResume and ends in onPause.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.OrgAlertDetailFragment;
import com.telrerix.eventsential.greendao.TenantAlert;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class OrgAlertDetailActivity extends BaseActivity {
    private static final String TAG = "OrgAlertDetAct";

    /**
     * 0 means no "AlertID" extra was supplied, and the title and subtitle are then left unset.
     */
    private Long alertId = 0L;
    /**
     * Cache that getAlert fills from the DAO on its first non-null load.
     */
    private TenantAlert _alert = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CONTEXT_INVALID comes from BaseActivity. When it is set, the screen closes before any
        // layout is inflated.
        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_fragmentstub);
        alertId = getIntent().getLongExtra("AlertID", 0L);
        ActionBar actionBar = setUpActionBar((Toolbar)findViewById(R.id.toolbar), getBrandingColor(), false);

        OrgAlertDetailFragment fragment = new OrgAlertDetailFragment();
        Bundle args = new Bundle();
        args.putLong("AlertID", alertId);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "OrgAlertDetailFragment").commit();

        if(actionBar != null && alertId != 0L) {
            TenantAlert alert = getAlert();
            actionBar.setTitle(alert.getTitle());

            // Medium-length date with short time, formatted in the device's default time zone.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT
            );
            dateFormat.setTimeZone(TimeZone.getDefault());
            actionBar.setSubtitle(dateFormat.format(alert.getDatestamp()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        // The organization ID is added only when an org is selected. The third argument makes the
        // event timed until endTimedEvent in onPause.
        Map<String, String> parameters = new HashMap<>();
        if(getApplicationManager().getSelectedOrg() != null) {
            parameters.put("organizationID", String.valueOf(getApplicationManager().getSelectedOrg().getId()));
        }
        FlurryAgent.logEvent("Announcements", parameters, true);
    }

    @Override
    public void onPause() {
        FlurryAgent.endTimedEvent("Announcements");
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private TenantAlert getAlert() {
        if(_alert == null) {
            _alert = getApplicationManager().getDaoSession().getTenantAlertDao().load(alertId);
        }

        return _alert;
    }
}
