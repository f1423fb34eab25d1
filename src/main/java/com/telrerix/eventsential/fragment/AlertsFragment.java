/*
 * Shows the active announcements of the currently selected event, read from the local greenDAO
 * store into one list that backs the adapter. The list is reloaded on every resume, and again
 * whenever a broadcast reports a successful update for the selected event. The broadcast receiver
 * is registered in onResume and unregistered in onPause, so it only fires while the screen is in
 * front. Two icon drawables are loaded once and tinted with the branding colour on each resume,
 * and every row reuses them.
 */
package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.AlertDetailActivity;
import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.dao.AlertDao;
import com.telrerix.eventsential.util.Analytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * List of the selected event's announcements, unread ones first. An announcement opens in
 * AlertDetailActivity, or in the detail pane in tablet mode; the detail marks it read.
 */
public class AlertsFragment extends BaseFragment {
	private static final String TAG = "AlertsFragment";

	private int brandingColor;
	private AlertsAdapter adapter = null;
	/**
	 * The adapter is built on this same list instance. loadAlerts clears and refills it in place,
	 * so replacing the object would leave the adapter showing a stale list.
	 */
	private ArrayList<Alert> alerts = new ArrayList<>();
	private ListView listView;
	private TextView noItems;
	/**
	 * Created once in onCreate and then registered and unregistered on each resume/pause pair.
	 */
	private AlertsUpdateReceiver receiver = null;

	/**
	 * These two instances are shared by every row, so one setColorFilter call in onResume tints
	 * all rows at once.
	 */
	private Drawable unreadDrawable;
	private Drawable importantDrawable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiver = new AlertsUpdateReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(container == null) {
			return new View(getActivity());
		}

		View v = inflater.inflate(R.layout.fragment_org_alerts, container, false);

		listView = (ListView)v.findViewById(R.id.alertsListView);
		noItems = (TextView)v.findViewById(R.id.alertsNoItems);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes alerts directly, because the adapter holds that same list
				// in the same order.
				openAlertDetails(alerts.get(position).getId());
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These must exist before onResume tints them; onActivityCreated always runs before
		// onResume.
		unreadDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.announcement_unread);
		importantDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.announcement_important);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Broadcasts sent while the screen is paused are missed, but the loadAlerts call below
		// picks up their changes on the next resume.
		getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_AlertsUpdated"));
		Analytics.logEvent_alerts_opened(null, getApplicationManager().getSelectedEvent());
		// The colour is read again on each resume, so a branding change applies when the user
		// comes back.
		brandingColor = getBrandingColor();
		unreadDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
		importantDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
		loadAlerts();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(receiver);
		super.onPause();
	}

	/**
	 * Loads the selected event's active announcements: unread first, newest first within each.
	 */
	private void loadAlerts() {
		Event event = getApplicationManager().getSelectedEvent();
		if(getActivity() == null || event == null) {
			// Nothing to load without an activity and a selected event.
			return;
		}

		alerts.clear();
		// Sorting Seen ascending puts unseen rows (stored as 0) before seen ones (stored as 1).
		// Datestamp descending then orders each group newest first.
		alerts.addAll(getApplicationManager().getDaoSession().getAlertDao().queryBuilder().where(
				AlertDao.Properties.EventId.eq(event.getId()),
				AlertDao.Properties.IsActive.isNotNull(),
				AlertDao.Properties.IsActive.eq(true))
				.orderAsc(AlertDao.Properties.Seen)
				.orderDesc(AlertDao.Properties.Datestamp)
				.list());

		// The adapter is created on the first load and kept; later loads only notify it that the
		// shared list changed.
		if(adapter == null) {
			adapter = new AlertsAdapter(getActivity(), alerts);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		// Exactly one of the list and the "no items" text is visible. For example, an event with
		// zero active announcements shows only the text.
		listView.setVisibility(alerts.isEmpty() ? View.GONE : View.VISIBLE);
		noItems.setVisibility(alerts.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Open details of the alert to the user.
	 * @param alertId Database key of the Alert table entity
	 */
	private void openAlertDetails(Long alertId) {
		// On a phone the detail opens as its own activity; in tablet mode it goes into the detail
		// pane next to the list.
		if(!getApplicationManager().isTabletMode()) {
			// Launch activity with details
			Intent detailIntent = new Intent(getActivity(), AlertDetailActivity.class);
			detailIntent.putExtra("AlertID", alertId);
			startActivity(detailIntent);
		} else {
			// Update existing fragment or create new one
			AlertDetailFragment fragment = (AlertDetailFragment) getActivity().getSupportFragmentManager().findFragmentByTag("AlertDetailFragment");
			// The pane fragment is found by tag and reused, so repeated taps update it in place
			// instead of stacking replacements.
			if(fragment == null) {
				fragment = new AlertDetailFragment();
				Bundle args = new Bundle();
				// putLong unboxes alertId, so it must not be null here.
				args.putLong("AlertID", alertId);
				fragment.setArguments(args);
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailFragmentStub, fragment, "AlertDetailFragment").commit();
			} else {
				// The id has to be set before loadDetails, which loads whichever id the fragment
				// holds.
				fragment.setAlertId(alertId);
				fragment.loadDetails();
			}
		}
	}

	private class AlertsAdapter extends ArrayAdapter<Alert> {
		private LayoutInflater inflater;

		public AlertsAdapter(Context context, ArrayList<Alert> objects) {
			super(context, R.layout.listitem_alerts, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row from the ListView is reused when one is offered; otherwise a new row
			// is inflated.
			View v = convertView != null ? convertView : inflater.inflate(R.layout.listitem_alerts, parent, false);
			Alert item = getItem(position);

			ImageView unread = (ImageView)v.findViewById(R.id.alertUnread);
			ImageView important = (ImageView)v.findViewById(R.id.alertImportant);
			unread.setImageDrawable(unreadDrawable);
			important.setImageDrawable(importantDrawable);

			((TextView)v.findViewById(R.id.alertTitle)).setText(item.getTitle());
			// A new formatter is made for each row. It uses a full date and a short time, in the
			// device's current time zone and locale.
			DateFormat datestampFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
			datestampFormat.setTimeZone(TimeZone.getDefault());
			((TextView)v.findViewById(R.id.alertDatestamp)).setText(datestampFormat.format(item.getDatestamp()));

			// There are three states. A seen announcement hides the unread icon with INVISIBLE,
			// which keeps its space so titles stay aligned. An unseen urgent one shows only the
			// important icon. Any other unseen one shows only the unread icon. A null Seen or
			// IsUrgent counts as false.
			if(item.getSeen() != null && item.getSeen()) {
				unread.setVisibility(View.INVISIBLE);
				important.setVisibility(View.GONE);
			} else if(item.getIsUrgent() != null && item.getIsUrgent()) {
				important.setVisibility(View.VISIBLE);
				unread.setVisibility(View.GONE);
			} else {
				unread.setVisibility(View.VISIBLE);
				important.setVisibility(View.GONE);
			}
			return v;
		}
	}

	public class AlertsUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If there is no current activity, do nothing.
			if(getActivity() == null) return;

			Event event = getApplicationManager().getSelectedEvent();
			// A missing EventID extra reads as 0 and a missing Success extra as false, so such
			// broadcasts never trigger a reload. Only a successful update for the event now
			// selected reloads the list.
			if(event != null && intent.getLongExtra("EventID", 0) == event.getId() && intent.getBooleanExtra("Success", false)) {
				loadAlerts();
			}
		}
	}
}
