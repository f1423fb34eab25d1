/*
 * Shows one tenant alert: its title, its date and time in the device's default time zone, and its
 * HTML body in a WebView. The alert id comes from the "AlertID" argument or setAlertId, and 0
 * means none, which hides the content. Details load on each resume and, while the fragment is
 * resumed, again whenever a matching broadcast reports a successful update for the currently
 * selected event. Showing an alert that is unseen or has no seen flag marks it read and, inside
 * OrgMainActivity, has the badge count recalculated.
 */
package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.OrgMainActivity;
import com.telrerix.eventsential.greendao.TenantAlert;

import java.text.DateFormat;
import java.util.TimeZone;

public class OrgAlertDetailFragment extends BaseFragment {

    private static final String TAG = "OrgAlertDetFrag";

    /**
     * 0 stands for no alert and is checked before any load.
     */
    private Long alertId = 0L;

    private AlertsUpdateReceiver receiver = null;

    private LinearLayout outerContainer;

    private TextView title;
    private TextView datestamp;
    private WebView wv;

    /**
     * Cached record from getAlert(); setAlertId clears it so the next load reads the new id.
     */
    private TenantAlert _alert = null;

    public OrgAlertDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        Bundle args = getArguments();
        if (args != null) {
            alertId = args.getLong("AlertID");
        }

        receiver = new AlertsUpdateReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return new View(getActivity());
        }
        View view = inflater.inflate(R.layout.fragment_alertdetail, container, false);

        outerContainer = view.findViewById(R.id.container);
        title = view.findViewById(R.id.alertTitle);
        datestamp = view.findViewById(R.id.alertDatestamp);
        wv = view.findViewById(R.id.alertContent);
        wv.getSettings().setSupportZoom(false);
        wv.setBackgroundColor(Color.TRANSPARENT);
        // Takes focus on press and release but returns false, so the WebView still handles the
        // touch itself.
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_DOWN:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause so the receiver only runs while the fragment
        // is resumed; the two calls must stay paired.
        getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_TenantAlertsUpdated"));

        if (alertId != 0) {
            loadDetails();
        }
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(receiver);

        super.onPause();
    }

    public void loadDetails() {
        if (getActivity() == null) {
            return;
        }

        // Medium date with short time, formatted in the device's default time zone.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        format.setTimeZone(TimeZone.getDefault());

        if (alertId != 0) {
            // get a reference to the alert we'll need
            TenantAlert alert = getAlert();
            if (alert == null) {
                Log.e(TAG, "Failed to load alert");

                // The error toast is shown only outside tablet mode.
                if (!getApplicationManager().isTabletMode() && getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_SHORT).show();
                }

                return;
            }

            outerContainer.setVisibility(View.VISIBLE);

            title.setText(alert.getTitle());
            datestamp.setText(format.format(alert.getDatestamp()));
            // The alert text is loaded as HTML with no base URL.
            wv.loadDataWithBaseURL(null, alert.getText(), "text/html", "UTF-8", null);

            // A null seen flag is treated the same as unseen, so the alert is marked read on first
            // display.
            if (alert.getSeen() == null || alert.getSeen().equals(Boolean.FALSE)) {
                updateAlertReadStatus(alertId, true);
            }
        } else {
            outerContainer.setVisibility(View.GONE);
            if (!getApplicationManager().isTabletMode() && getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only changes the id and drops the cache; the caller must call loadDetails to redraw.
     */
    public void setAlertId(Long id) {
        this.alertId = id;
        _alert = null;
    }

    private TenantAlert getAlert() {
        if (_alert == null) {
            _alert = getApplicationManager().getDaoSession().getTenantAlertDao().load(alertId);
        }

        return _alert;
    }

    private void updateAlertReadStatus(Long alertId, Boolean isRead) {
        getApplicationManager().updateTenantAlertFlag(alertId, isRead);

        if(getActivity() != null && getActivity() instanceof OrgMainActivity) {
            ((OrgMainActivity)getActivity()).calculateAlertsBadgeCount();
        }
    }

    public class AlertsUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(getActivity() == null) {
                return;
            }

            if(getApplicationManager().getSelectedEvent() == null) {
                return;
            }

            // A missing EventID reads as 0; broadcasts for any event other than the selected one
            // are ignored.
            long eventId = intent.getLongExtra("EventID", 0);
            if(eventId != getApplicationManager().getSelectedEvent().getId()) {
                return;
            }

            // Only a broadcast whose Success extra is true triggers a reload.
            if (getActivity() != null && intent.getBooleanExtra("Success", false)) {
                if (alertId != 0) {
                    loadDetails();
                }
            }
        }
    }
}
