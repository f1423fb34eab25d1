package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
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
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.BeaconMessage;

import java.text.DateFormat;
import java.util.TimeZone;

/**
 * Shows one alert or one beacon message. If both IDs are set, the alert wins.
 */
public class AlertDetailFragment extends BaseFragment {
  private static final String TAG = "AlertDetailFragment";

  private TextView title;
  private TextView datestamp;
  private WebView wv;
  private LinearLayout outerContainer;

  /**
   * 0 means "not provided". getLong returns 0 when the key is missing, and loadDetails treats 0 as
   * unset.
   */
  private Long alertId = 0L;
  private Long beaconMessageId = 0L;

  // Broadcast receiver for alert update messages:
  private AlertsUpdateReceiver receiver = null;

  /* Lifecycle */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(false);

    // Pull in alert ID and beacon message ID if provided (will be 0 if not provided).
    Bundle args = getArguments();
    if (args != null) {
      alertId = args.getLong("AlertID");
      beaconMessageId = args.getLong("BeaconMessageID");
    }

    // And set up the broadcast receiver used when alerts are updated.
    receiver = new AlertsUpdateReceiver();
  }

  /**
   * Called once the fragment is ready to be displayed (but before it actually is).
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			// Return an empty view whenever a parent is returned as null.
			return new View(getActivity());
		}
		
		View v = inflater.inflate(R.layout.fragment_alertdetail, container, false);

    outerContainer = v.findViewById(R.id.container);
    title = v.findViewById(R.id.alertTitle);
    datestamp = v.findViewById(R.id.alertDatestamp);
    wv = v.findViewById(R.id.alertContent);
    wv.getSettings().setSupportZoom(false);
    wv.setBackgroundColor(Color.TRANSPARENT);

    // Request focus on touch down/up so the WebView handles the input itself.
    wv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				// Returning false lets the WebView still get every event for its own scrolling and
				// link handling.
				return false;
			}
		});

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Register our custom receiver to listen for messages to reload alerts:
    getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_AlertsUpdated"));

    // Load the alert details if available.
    if (alertId != 0 || beaconMessageId != 0) {
      loadDetails();
    }
  }

  @Override
  public void onPause() {
    // Remove our custom receiver.
    getActivity().unregisterReceiver(receiver);

    super.onPause();
  }

  /* Methods */

  /**
   * Display the alert details.
   */
  public void loadDetails() {
    // Can be reached from the receiver or from outside callers after the fragment has detached, so
    // it bails out before touching views or resources.
    if (getActivity() == null) return;
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    dateFormat.setTimeZone(TimeZone.getDefault());
    
    // Alert ID is checked first, so a set beacon message ID is ignored whenever an alert ID is
    // present.
    if (alertId != 0) {
      Alert alert = getAlert();  // First get Alert object from local DB using ID

      if (alert != null) {
        outerContainer.setVisibility(View.VISIBLE);
        title.setText(alert.getTitle());
        datestamp.setText(dateFormat.format(alert.getDatestamp()));
        wv.loadDataWithBaseURL(null, alert.getText(), "text/html", "UTF-8", null);
        // A null seen flag counts as unread. The flag is written, and unread counts recalculated,
        // only on the first view.
        if (alert.getSeen() == null || alert.getSeen().equals(Boolean.FALSE)) {
          updateAlertReadStatus(alertId, true);
        }
      } else {
        // Indicate the error.
        Log.e(TAG, "Failed to load alert");
        // In tablet mode the error is only logged, with no toast.
        if (!getApplicationManager().isTabletMode() && getActivity() != null)
          Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_SHORT).show();
      }
    } else if (beaconMessageId != 0) {
      BeaconMessage beaconMessage = getBeaconMessage();  // First get BeaconMessage  object from local DB using ID

      if (beaconMessage != null) {
        outerContainer.setVisibility(View.VISIBLE);
        title.setText(beaconMessage.getTitle());
        datestamp.setText(dateFormat.format(beaconMessage.getTimestamp()));
        wv.loadDataWithBaseURL(null, beaconMessage.getContent(), "text/html", "UTF-8", null);
        if (beaconMessage.getIsRead() == null || beaconMessage.getIsRead().equals(Boolean.FALSE)) {
          updateBeaconMessageReadStatus(beaconMessage.getId(), true);
        }
      } else {
        // Indicate the error.
        Log.e(TAG, "Failed to load beacon message");
        if (!getApplicationManager().isTabletMode() && getActivity() != null)
          Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_SHORT).show();
      }
    } else {
      // We don't have a provided alert ID or beacon message ID...
      outerContainer.setVisibility(View.GONE);
      if (!getApplicationManager().isTabletMode() && getActivity() != null)
        Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Sets the alert ID to display and clears the cached Alert.
   *
   * @param alertId Identifier given to an alert
   */
  public void setAlertId(Long alertId) {
    this.alertId = alertId;
    // Clearing the cache makes the next getAlert load the new ID. This does not redraw;
    // loadDetails has to be called for that.
    _alert = null;
  }

  private Alert _alert = null;

  /**
   * Loads from the local DB once and keeps the result until setAlertId replaces the ID.
   */
  private Alert getAlert() {
    if (_alert == null) {
      _alert = getApplicationManager().getDaoSession().getAlertDao().load(alertId);
    }
    return _alert;
  }

  /**
   * Sets the beacon message ID to display and clears the cached BeaconMessage.
   *
   * @param beaconMessageId Identifier given to a beacon message
   */
  public void setBeaconMessageId(Long beaconMessageId) {
    this.beaconMessageId = beaconMessageId;
    _beaconMessage = null;
  }

  private BeaconMessage _beaconMessage = null;

  private BeaconMessage getBeaconMessage() {
    if (_beaconMessage == null) {
      _beaconMessage = getApplicationManager().getDaoSession().getBeaconMessageDao().load(beaconMessageId);
    }
    return _beaconMessage;
  }

  private void updateAlertReadStatus(Long alertId, Boolean isRead) {
    getApplicationManager().updateAlertFlag(alertId, isRead);
    // The unread count is refreshed only when the host is EventMainActivity.
    if (getActivity() != null && getActivity() instanceof EventMainActivity) {
      ((EventMainActivity)getActivity()).calculateUnreadAlerts();
    }
  }

  private void updateBeaconMessageReadStatus(Long beaconMessageId, Boolean isRead) {
    getApplicationManager().updateBeaconMessageFlag(beaconMessageId, isRead);
    if (getActivity() != null && getActivity() instanceof EventMainActivity) {
      ((EventMainActivity)getActivity()).calculateUnreadAlerts();
    }
  }

  /* Inner classes */

  /**
   * Catch messages that alerts have been updated and reload the display.
   */
  public class AlertsUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (getActivity() == null) return;

      // Capture the Event ID to which this intent applies.  All instances of this fragment aren't necessarily related to the event selected.
      Long eventId = intent.getLongExtra("EventID", 0);
      // A broadcast with no EventID yields 0 and so matches no selected event. Updates for other
      // events are ignored.
      if (getApplicationManager().getSelectedEvent() == null ||
          eventId.longValue() != getApplicationManager().getSelectedEvent().getId().longValue()) {
        // The ID's don't match, or we currently don't have an event selected, so don't reload contents for this fragment!
        return;
      }

      // Did everything go ok?
      if (getActivity() != null && intent.getBooleanExtra("Success", false)) {
        // Only the alert view reloads. A displayed beacon message is not refreshed by this
        // broadcast.
        if (alertId != 0) {
          // Reload the alert display.
          _alert = null;
          loadDetails();
        }
      }
    }
  }

}
