/*
 * Shows an organization's active alerts from the local database in a list, newest first, and pages
 * older alerts in from the server as the user scrolls to the end. loadAlerts is the single refresh
 * path: it runs on resume, on filter changes from the options menu, on matching update broadcasts
 * and after each load-more task, and it refills the shared alerts list in place. A trailing
 * sentinel row whose id is Constants.LOAD_MORE_LONG shows a spinner. The scroll listener starts
 * LoadMoreTask when that row comes into view, and the task's reply sets the next-page URL or ends
 * paging. Tapping a row opens details in a new activity, or beside the list in tablet mode.
 */
package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.OrgAlertDetailActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantAlert;
import com.telrerix.eventsential.greendao.dao.TenantAlertDao;
import com.telrerix.eventsential.model.Constants;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * List data source for the Organization Alerts UI.
 */
public class OrgAlertsFragment extends BaseFragment {
	private static final String TAG = "OrgAlertsFragment";
	
	/**
	 * Read in onResume to tint the shared drawables; getView also applies it to the unread and
	 * important icons.
	 */
	private int brandingColor;
	private AlertsAdapter adapter = null;
	/**
	 * Backing list shared with the adapter: loadAlerts clears and refills this same instance so
	 * notifyDataSetChanged is enough, and while paging is on its last element is the load-more
	 * sentinel.
	 */
	private ArrayList<TenantAlert> alerts = null;
	private ListView listView;
	private TextView noItems;
	/**
	 * Created once in onCreate so the same instance is registered in onResume and unregistered in
	 * onPause.
	 */
	private AlertsUpdateReceiver receiver = null;
	private LoadMoreTask loadMoreTask = null;
	
	/**
	 * Loaded in onActivityCreated and tinted on every onResume; all rows are given these same
	 * instances.
	 */
	private Drawable unreadDrawable;
	private Drawable importantDrawable;
	private Drawable selectionArrow;
	
	/**
	 * Only one of these two is visible at a time, and the visible one names the current filter, so
	 * selecting it switches to the other.
	 */
	private MenuItem showUnreadButton;
	private MenuItem showAllButton;
	
	/**
	 * When true, the next loadAlerts builds a fresh adapter, carries over the selected id, and
	 * clears the flag.
	 */
	private boolean reinitAdapter = false;
	private boolean showUnreadOnly = false;
	/**
	 * Starts true and becomes false once a load-more reply has no next-page URL; while false no
	 * sentinel row is added and scrolling starts no request.
	 */
	private boolean showLoadMoreIndicator = true;
	/**
	 * Latch that allows one request per arrival at the end of the list; reset when the user
	 * scrolls away from the end.
	 */
	private boolean hasLoadedMore = false;
	/**
	 * Next-page URL from the latest reply's metadata, handed to the next LoadMoreTask; null until
	 * the first reply.
	 */
	private String loadMoreNextPageUrl = null;
	
	/**
	 * View holder for the rows of the alerts list.
	 */
	private static class AlertsViewHolder {
		RelativeLayout content;
		ImageView unread;
		ImageView important;
		TextView title;
		TextView details;
		ImageView arrow;
		ProgressBar loading;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called to show the filter items.
		setHasOptionsMenu(true);
		receiver = new AlertsUpdateReceiver();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a parent container an empty placeholder is returned, and listView and noItems
		// stay unset.
		if(container == null) {
			return new View(getActivity());
		}
		
		View v = inflater.inflate(R.layout.fragment_org_alerts, container, false);
		
		listView = (ListView)v.findViewById(R.id.alertsListView);
		noItems = (TextView)v.findViewById(R.id.alertsNoItems);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// If we're showing the 'load more' indicator, watch for it becoming visible so we can load more items.
				if(!showLoadMoreIndicator || visibleItemCount == 0) {
					// A visible count of zero means no rows are laid out yet, so there is no end
					// to detect.
					return;
				}
				
				// The last row is in view when first visible index plus visible count equals the
				// total, e.g. first 10, visible 5, total 15; the latch stops repeated scroll
				// callbacks from starting further tasks while it stays in view.
				if(firstVisibleItem + visibleItemCount == totalItemCount && !hasLoadedMore) {
					hasLoadedMore = true;
					loadMoreFromAPI();
				} else if(hasLoadedMore && (firstVisibleItem + visibleItemCount < totalItemCount)) {
					hasLoadedMore = false;
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Required by API but not needed
			}
		});
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fetched here, before the first onResume, because onResume tints them and getView hands
		// them to rows.
		unreadDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.announcement_unread);
		importantDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.announcement_important);
		selectionArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_arrow_right);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with unregisterReceiver in onPause, so while paused no broadcast refreshes the
		// list.
		getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_TenantAlertsUpdated"));
		Analytics.logEvent_alerts_opened(getApplicationManager().getSelectedOrg(), null);
		// The tint is applied before loadAlerts so rows bound during this reload already use it.
		brandingColor = getBrandingColor();
		unreadDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
		importantDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
		selectionArrow.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
		loadAlerts();
	}
	
	@Override
	public void onPause() {
		// Unregister for tenant alert broadcasts
		getActivity().unregisterReceiver(receiver);
		FlurryAgent.endTimedEvent("Announcements");
		super.onPause();
	}
	
	/**
	 * Load all published tenant alerts into the list.
	 */
	private void loadAlerts() {
		if(getActivity() == null || getApplicationManager().getSelectedOrg() == null) {
			// Nothing to load without an activity and a selected organization.
			return;
		}
		
		// Load appropriate list based on filtering option. 
		try {
			TenantAlertDao taDao = getApplicationManager().getDaoSession().getTenantAlertDao();
			QueryBuilder<TenantAlert> query;
			// The unread filter adds Seen non-null and false to the active-alert conditions; both
			// queries sort newest first, which loadMoreFromAPI relies on when it picks its cursor.
			if(showUnreadOnly) {
				query = taDao.queryBuilder().where(
						TenantAlertDao.Properties.TenantId.eq(getApplicationManager().getSelectedOrg().getId()), 
						TenantAlertDao.Properties.IsActive.isNotNull(), 
						TenantAlertDao.Properties.IsActive.eq(true), 
						TenantAlertDao.Properties.Seen.isNotNull(), 
						TenantAlertDao.Properties.Seen.eq(false))
						.orderDesc(TenantAlertDao.Properties.Timestamp);
			} else {
				query = taDao.queryBuilder().where(
						TenantAlertDao.Properties.TenantId.eq(getApplicationManager().getSelectedOrg().getId()), 
						TenantAlertDao.Properties.IsActive.isNotNull(), 
						TenantAlertDao.Properties.IsActive.eq(true))
						.orderDesc(TenantAlertDao.Properties.Timestamp);
			}
			
			// Refilled in place rather than replaced because the adapter reads from this same list
			// instance.
			if(alerts == null) {
				alerts = new ArrayList<>(query.list());
			} else {
				alerts.clear();
				alerts.addAll(query.list());
			}
			
			// An empty result gets no sentinel, so the empty message shows instead of a lone
			// spinner.
			boolean addLoadMoreItem = showLoadMoreIndicator;
			if(alerts.isEmpty()) {
				addLoadMoreItem = false;
			}
			
			// The sentinel carries Constants.LOAD_MORE_LONG as its id and no other data; getView
			// draws it as the spinner row.
			if(addLoadMoreItem) {
				// Add "loading more" item
				alerts.add(new TenantAlert(Constants.LOAD_MORE_LONG, null, null, null, null, null, null, null, null, null));
			}
			
			if(alerts.size() > 0) {
				/*
				 * A new adapter is created when there is none yet or when "reinitAdapter" is set;
				 * otherwise the existing adapter reprocesses its backing array.
				 */
				if(adapter == null || reinitAdapter == true) {
					// Keep the selection of the previous adapter
					Long selectedId = adapter != null ? adapter.getSelectedId() : -1L;
					// The adapter is given alerts itself, so later refills show after
					// notifyDataSetChanged; a selectedId of -1L means no row was selected.
					adapter = new AlertsAdapter(getActivity(), R.layout.listitem_alerts, alerts);
					// Restore the selection from the previous adapter
					adapter.setSelectedId(selectedId);
					listView.setAdapter(adapter);
					reinitAdapter = false;
				} else {
					adapter.notifyDataSetChanged();
				}
				
				// Set again on every load; it reads the alert id from the row's plain tag, which
				// getView sets only for regular alert rows.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						Long alertId = (Long)v.getTag();
						// Rows with no id, a non-positive id or the sentinel id open nothing.
						if(alertId == null || alertId <= 0) {
							// Invalid or empty ID
							return;
						} else if(alertId.equals(Constants.LOAD_MORE_LONG)) {
							// Loading more...
							return;
						}
						
						// In tablet mode the tapped row becomes the selected one, so getView draws
						// its arrow while the detail shows beside the list.
						if(getApplicationManager().isTabletMode()) {
							adapter.setSelectedId(alertId);
							adapter.notifyDataSetChanged();
						}
						
						openAlertDetails(alertId);
					}
					
				});
				noItems.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.GONE);
				noItems.setVisibility(View.VISIBLE);
			}
			
		} catch(Exception e) {
			// A failure in the query or binding is logged and reported with a short toast when an
			// activity is still attached.
			Log.e(TAG, "Exception caught: " + e.getMessage());
			if(getActivity() != null) Toast.makeText(getActivity(), R.string.ErrorUnableToLoadNonspecific, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Initiate a load-more of the remote list based on the last alert item in the list
	 */
	private void loadMoreFromAPI() {
		Tenant selectedOrg = getApplicationManager().getSelectedOrg();
		if(getActivity() == null || selectedOrg == null) {
			// Nothing to load without an activity and a selected organization.
			return;
		}
		
		// Without a loaded, non-empty list there is nothing to page after.
		if(alerts == null || alerts.isEmpty()) return;
		
		// While paging is on the list ends with the sentinel, so a single element leaves no real
		// alert before it to use as a cursor.
		if(alerts.size() == 1) {
			Log.e(TAG, "Unexpected state: list contained one item.");
			return;
		}
		
		// size-2 skips the trailing sentinel; with rows sorted by descending timestamp this is the
		// oldest alert shown, e.g. index 19 for 20 alerts plus the sentinel.
		TenantAlert mostRecentItem = alerts.get(alerts.size()-2);
		// A missing or zero timestamp gives no usable cursor, so no request starts.
		if(mostRecentItem == null || mostRecentItem.getTimestamp() == null || mostRecentItem.getTimestamp() == 0) {
			Log.e(TAG, "Could not load more alerts; cursor is invalid.");
			return;
		}

		loadMoreTask = new LoadMoreTask(getActivity(), selectedOrg.getId(), mostRecentItem.getTimestamp(), loadMoreNextPageUrl);
		// The thread pool executor lets this task run alongside other AsyncTasks instead of
		// queuing on the serial default.
		loadMoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	/**
	 * Open details of the alert to the user.
	 * @param alertId Database key of the TenantAlert table entity 
	 */
	private void openAlertDetails(Long alertId) {
		// Phones get a separate detail activity with the id as a Long extra; tablets show the
		// detail in the detailFragmentStub container.
		if(!getApplicationManager().isTabletMode()) {
			// Launch activity with details
			Intent detailIntent = new Intent(getActivity(), OrgAlertDetailActivity.class);
			detailIntent.putExtra("AlertID", alertId);
			startActivity(detailIntent);
		} else {
			// Update existing fragment or create new one
			OrgAlertDetailFragment fragment = (OrgAlertDetailFragment) getActivity().getSupportFragmentManager().findFragmentByTag("OrgAlertDetailFragment");
			// The first selection adds a detail fragment under a fixed tag; later ones find it by
			// that tag and reload it with the new id.
			if(fragment == null) {
				fragment = new OrgAlertDetailFragment();
				Bundle args = new Bundle();
				args.putLong("AlertID", alertId);
				fragment.setArguments(args);
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailFragmentStub, fragment, "OrgAlertDetailFragment").commit();
			} else {
				fragment.setAlertId(alertId);
				fragment.loadDetails();
			}
		}
	}

	/**
	 * Fetches one page of older alerts off the main thread and, on success, updates the paging
	 * state and refreshes the list from the database.
	 */
	private class LoadMoreTask extends AsyncTask<Void, Void, NetworkResponse> {
		
		private Context context;
		private Long tenantId;
		private Long cursor;
		private String explicitUrl;
		
		/**
		 * Constructor for the load-more task
		 * @param context Context in which we are operating
		 * @param tenantId ID of the tenant
		 * @param cursor Timestamp of the last alert item in the list
		 * @param explicitUrl Optional exact URL to load.
		 */
		public LoadMoreTask(@NonNull Context context, @NonNull Long tenantId, @Nullable Long cursor, @Nullable String explicitUrl) {
			this.context = context;
			this.tenantId = tenantId;
			this.cursor = cursor;
			this.explicitUrl = explicitUrl;
		}
		
		@Override
		protected NetworkResponse doInBackground(Void... dummy) {
			// When offline, returns a failed response without calling the API, so onPostExecute
			// only logs.
			if(!getApplicationManager().isOnline()) return new NetworkResponse(false, -999);
			return ESAccountManager.getInstance().pullOrganizationAnnouncementsFromAPI(context, tenantId, cursor, explicitUrl);
		}
		
		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			try {
				// A failure leaves paging state as it was; hasLoadedMore stays set, so a retry
				// waits until the user scrolls away from the end and back.
				if(response == null || !response.success) {
					Log.e(TAG, "LoadMoreAlertsTask failed");
				} else {
					// Extract pagination data from the response
					try {
						// response.data is read as raw JSON text; any parse or cast failure clears
						// the next-page URL, which ends paging below.
						JSONObject topLevel = new JSONObject((String)response.data);
						
						JSONObject metadata = topLevel.optJSONObject("metadata");
						if(metadata != null) {
							loadMoreNextPageUrl = Tools.optString(metadata, "nextPageURL");
						} else {
							loadMoreNextPageUrl = null;
						}
					} catch(Exception e) {
						Log.e(TAG, "Failed to parse JSON response: " + e.getMessage());
						loadMoreNextPageUrl = null;
					}
					
					// Without an URL for a subsequent page, stop showing the 'load more' indicator.
					if(TextUtils.isEmpty(loadMoreNextPageUrl)) {
						showLoadMoreIndicator = false;
					}

					// The update broadcast goes out for this tenant, then the list is rebuilt from
					// the database, without the sentinel once paging has ended.
					ApplicationManager.getInstance().sendUpdateBroadcast("RD_Palermo_TenantAlertsUpdated", tenantId, null, true);
					loadAlerts();
				}
			} catch(Exception e) {
				// Errors while applying the reply are only logged, so they do not escape
				// onPostExecute.
				Log.e(TAG, "Exception caught in LoadMoreTask.onPostExecute(): " + e.getMessage());
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Draws alerts and the sentinel row, and keeps the selected alert id used for the tablet
	 * arrow.
	 */
	private class AlertsAdapter extends ArrayAdapter<TenantAlert> {
		private static final String TAG = "AlertsAdapter";
		private final int resource;
		/**
		 * Copy taken at construction; getItem reads the list given to the superclass, and this
		 * copy appears only in the out-of-range log message.
		 */
		public ArrayList<TenantAlert> items;
		private LayoutInflater inflater;
		/**
		 * -1L means no selection; compared against each row's alert id in tablet mode.
		 */
		private Long selectedId = -1L;

		public AlertsAdapter(Context context, int layoutResource, ArrayList<TenantAlert> objects) {
			super(context, layoutResource, objects);
			resource = layoutResource;
			// Distinguish between backing data and the adapter's view of the data
			items = (ArrayList<TenantAlert>)objects.clone();
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Don't assume that the backing array is valid (e.g. this list gets modified when the user loads more)
			TenantAlert item = null;
			// Every failure returns an empty placeholder, built from the activity when attached
			// and from the application context otherwise, so a bad position draws a blank row
			// instead of crashing.
			try {
				item = getItem(position);
			} catch(NullPointerException e) {
				// item at this position is null
				Log.e(TAG, "List item was null (position: " + position + ")");
				Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from backing array (position: " + position + ")");
				if(getActivity() != null) {
					return new View(getActivity());
				} else {
					return new View(getApplicationManager().getApplicationContext());
				}
			} catch(IndexOutOfBoundsException e) {
				// position is not a valid index
				Log.e(TAG, "Index out of bounds: " + e.getMessage());
				Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from backing array (position: " + position + ", size: " + items.size() + ")");
				if(getActivity() != null) {
					return new View(getActivity());
				} else {
					return new View(getApplicationManager().getApplicationContext());
				}
			} catch(Exception e) {
				// other reason
				Log.e(TAG, "Unknown exception: " + e.getMessage());
				if(e.getMessage() == null) {
					e.printStackTrace();
				}
				Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from backing array: " + e.getMessage());
				if(getActivity() != null) {
					return new View(getActivity());
				} else {
					return new View(getApplicationManager().getApplicationContext());
				}
			}
			LinearLayout v;
			// New rows are a LinearLayout wrapping the inflated layout; recycled rows are reused
			// as they are, which is why convertView is cast to LinearLayout.
			if(convertView == null) {
				v = new LinearLayout(getContext());
				inflater.inflate(resource, v, true);
			} else {
				v = (LinearLayout)convertView;
			}
			
			// A null element gets the row with no data bound.
			if(item == null) {
				return v;
			}
			
			RelativeLayout content;
			ImageView unread;
			ImageView important;
			TextView title;
			TextView details;
			ImageView arrow;
			ProgressBar loading;
			
			// The holder and the alert id use separate tag slots: the holder sits under
			// R.id.viewHolder, the id in the plain tag read by the click listener.
			if(v.getTag(R.id.viewHolder) != null) {
				AlertsViewHolder viewHolder = (AlertsViewHolder)v.getTag(R.id.viewHolder);
				content = viewHolder.content;
				unread = viewHolder.unread;
				important = viewHolder.important;
				title = viewHolder.title;
				details = viewHolder.details;
				arrow = viewHolder.arrow;
				loading = viewHolder.loading;
			} else {
				content = (RelativeLayout)v.findViewById(R.id.content);
				unread = (ImageView)v.findViewById(R.id.alertUnread);
				important = (ImageView)v.findViewById(R.id.alertImportant);
				title = (TextView)v.findViewById(R.id.alertTitle);
				details = (TextView)v.findViewById(R.id.alertDatestamp);
				arrow = (ImageView)v.findViewById(R.id.selectionArrow);
				// The arrow drawable is set only when the holder is first built, since the row
				// keeps that ImageView.
				arrow.setImageDrawable(selectionArrow);
				loading = (ProgressBar)v.findViewById(R.id.progress);
				
				AlertsViewHolder viewHolder = new AlertsViewHolder();
				viewHolder.content = content;
				viewHolder.unread = unread;
				viewHolder.important = important;
				viewHolder.title = title;
				viewHolder.details = details;
				viewHolder.arrow = arrow;
				viewHolder.loading = loading;
				
				v.setTag(R.id.viewHolder, viewHolder);
			}
			
			// Set the branded icons on new and recycled rows alike
			unread.setImageDrawable(unreadDrawable);
			important.setImageDrawable(importantDrawable);
			
			// The sentinel row shows the spinner and hides the alert content.
			if(item.getId().equals(Constants.LOAD_MORE_LONG)) {
				// "Load More" item
				loading.setVisibility(View.VISIBLE);
				content.setVisibility(View.GONE);
			} else {
				// Regular alert item
				loading.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
				
				title.setText(item.getTitle());
				
				// Full date with short time in the device's default time zone; the format is built
				// anew for each row.
				DateFormat datestampFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
				datestampFormat.setTimeZone(TimeZone.getDefault());
				details.setText(datestampFormat.format(item.getDatestamp()));
				
				// Seen alerts show no icon, with unread INVISIBLE so the title keeps its place;
				// unseen urgent alerts show the important icon and other unseen alerts the unread
				// icon, both tinted with brandingColor.
				if(item.getSeen() != null && (item.getSeen().equals(Boolean.TRUE))) {
					unread.setVisibility(View.INVISIBLE);
					important.setVisibility(View.GONE);
				} else if(item.getIsUrgent() != null && (item.getIsUrgent().equals(Boolean.TRUE))) {
					important.setVisibility(View.VISIBLE);
					important.setColorFilter(brandingColor);
					unread.setVisibility(View.GONE);
				} else {
					unread.setVisibility(View.VISIBLE);
					unread.setColorFilter(brandingColor);
					important.setVisibility(View.GONE);
				}
				
				v.setTag(item.getId());
				
				// The arrow's visibility changes only in tablet mode, where it marks the row whose
				// id equals the selected id.
				if(getApplicationManager().isTabletMode()) {
					if(item.getId().equals(getSelectedId())) {
						arrow.setVisibility(View.VISIBLE);
					} else {
						arrow.setVisibility(View.GONE);
					}
				}
			}
			return v;
		}
		
		public void setSelectedId(Long alertId) {
			this.selectedId = alertId;
		}
		
		public Long getSelectedId() {
			return selectedId;
		}
	}
	
	/**
	 * Reloads the list when an update broadcast reports success for the currently selected
	 * organization.
	 */
	public class AlertsUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// If there is no current activity, do nothing.
			if(getActivity() == null) return;
			
			// A missing TenantID extra reads as 0 and a missing Success extra as false, so such
			// broadcasts cause no reload.
			if(getApplicationManager().getSelectedOrg() != null && intent.getLongExtra("TenantID", 0) == getApplicationManager().getSelectedOrg().getId()) {
				if(intent.getBooleanExtra("Success", false)) {
					loadAlerts();
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.alerts, menu);
		showUnreadButton = menu.findItem(R.id.showUnread);
		showAllButton = menu.findItem(R.id.showAll);
		
		// The item shown follows showUnreadOnly, so a recreated menu matches the current filter.
		if(showUnreadOnly) {
			showUnreadButton.setVisible(true);
			showUnreadButton.setEnabled(true);
			showAllButton.setVisible(false);
			showAllButton.setEnabled(false);
		} else {
			showUnreadButton.setVisible(false);
			showUnreadButton.setEnabled(false);
			showAllButton.setVisible(true);
			showAllButton.setEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// showUnread is visible while the list is unread-only, so selecting it switches to all
		// alerts; showAll does the reverse, and each switch reloads and shows a toast naming the
		// new mode.
		if(item.getItemId() == R.id.showUnread) {
			showUnreadOnly = false;
			
			showUnreadButton.setVisible(false);
			showUnreadButton.setEnabled(false);
			showAllButton.setVisible(true);
			showAllButton.setEnabled(true);
			
			loadAlerts();
			
			Toast.makeText(getActivity(), R.string.ToastShowingAllItems, Toast.LENGTH_SHORT).show();
		} else if(item.getItemId() == R.id.showAll) {
			showUnreadOnly = true;
			
			showUnreadButton.setVisible(true);
			showUnreadButton.setEnabled(true);
			showAllButton.setVisible(false);
			showAllButton.setEnabled(false);
			
			loadAlerts();
			
			Toast.makeText(getActivity(), R.string.ToastShowingUnreadItems, Toast.LENGTH_SHORT).show();
		}
		
		return super.onOptionsItemSelected(item);
	}
}
