package com.telrerix.eventsential.fragment;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.EventDetailActivity;
import com.telrerix.eventsential.activity.EventLoaderActivity;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantNavMenuItem;
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup;
import com.telrerix.eventsential.greendao.dao.AlertDao;
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemGroupDao;
import com.telrerix.eventsential.layout.NPAGridLayoutManager;
import com.telrerix.eventsential.layout.NPALinearLayoutManager;
import com.telrerix.eventsential.model.Constants;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.SettingsManager;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsFragment extends BaseFragment {

	private EventsAdapter adapter = null;
	private ArrayList<Event> unfilteredList = new ArrayList<>();
	private ArrayList<Event> filteredList = new ArrayList<>();

	private MenuItem searchActionView = null;
	private EventsUpdateReceiver receiver = null;
	private AddEventTask addEventTask = null;

	private final static String TAG = "EventsFragment";

	private RecyclerView recyclerView;
	private ToggleButton tabUpcoming;
	private ToggleButton tabPast;
	private ImageView noItemsIcon;
	private TextView noItemsText;

	private int activeTab = 0;
	private Tenant tenant = null;

	private HashMap<Long, Integer> eventBadges = new HashMap<Long, Integer>();

	/**
	 * Past tab (1): latest start first, then latest end, then name ascending. Upcoming tab (0):
	 * earliest start first, then earliest end, then name. It reads activeTab at compare time, so a
	 * sort only reflects a tab change after setActiveTab has run. Start date, end date and name
	 * must be non-null.
	 */
	private Comparator<Event> comparator = new Comparator<Event>() {
		@Override
		public int compare(Event o1, Event o2) {
		if (activeTab == 1)
		{
			if (o2.getStartDate().compareTo(o1.getStartDate()) != 0)
			{
				return o2.getStartDate().compareTo(o1.getStartDate());
			}
			else if (o2.getEndDate().compareTo(o1.getEndDate()) != 0)
			{
				return o2.getEndDate().compareTo(o1.getEndDate());
			}
			else
			{
				return o1.getName().compareTo(o2.getName());
			}
		}
		else
		{
			if (o1.getStartDate().compareTo(o2.getStartDate()) != 0)
			{
				return o1.getStartDate().compareTo(o2.getStartDate());
			}
			else if (o1.getEndDate().compareTo(o2.getEndDate()) != 0)
			{
				return o1.getEndDate().compareTo(o2.getEndDate());
			}
			else
			{
				return o1.getName().compareTo(o2.getName());
			}
		}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		receiver = new EventsUpdateReceiver();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		tenant = getApplicationManager().getSelectedOrg();

		//Determine if we are presenting this screen as a tablet
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		float widthInDP = (metrics.widthPixels / metrics.density);
		float heightInDP = (metrics.heightPixels / metrics.density);
		// Tablet mode is decided by the shorter screen side in dp. For example, 1200x1920 px at
		// density 2.0 gives 600 dp, which is a tablet. 1080x1920 px at density 3.0 gives 360 dp,
		// which is a phone.
		getApplicationManager().setTabletMode(Math.min(widthInDP, heightInDP) >= 550f);

		if (getApplicationManager().isTabletMode())
		{
			// onBindViewHolder casts item layout params to StaggeredGridLayoutManager.LayoutParams
			// whenever tablet mode is on. The grid manager here and the tablet flag must therefore
			// always go together.
			recyclerView.setLayoutManager(new NPAGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
		}
		else
		{
			recyclerView.setLayoutManager(new NPALinearLayoutManager(getActivity()));
		}

		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		adapter = new EventsAdapter(getActivity());
		recyclerView.setAdapter(adapter);

		//If we do not have the full list of events saved in the database, retrieve them in the background
		if (tenant.getIsComplete() == null || !tenant.getIsComplete())
		{
			Log.v(TAG, "Organization events list not complete, fetching full list");
			getApplicationManager().fetchOrganizationDetails(tenant.getId());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		tenant = getApplicationManager().getSelectedOrg();

		// Registration here pairs with unregistration in onPause, so updates arrive only while the
		// fragment is resumed. The loadEvents call below picks up anything missed while paused.
		getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_OrgLoaded"));

		// Returning to this list clears the selected event and stores 0 as the last viewed event.
		getApplicationManager().setSelectedEvent(null);

		SettingsManager.setLastViewedTenant(getActivity(), tenant.getId());
		SettingsManager.setLastViewedTenantName(getActivity(), tenant.getName());
		SettingsManager.setLastViewedEvent(getActivity(), 0L);

		Analytics.logEvent_organization_events_list_opened(tenant);

		// The tab must be set before loadEvents, because the query and the empty-list text both
		// depend on activeTab.
		setActiveTab(activeTab);
		loadEvents();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(receiver);

		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.events, menu);

		try {
			searchActionView = menu.findItem(R.id.search);
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);

			if (searchView != null) {
				searchView.setQueryHint(getString(R.string.MenuItemSearch));
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);

						//Check if this is a preview code entry
						if (query.length() == 8) {
							addEventTask = new AddEventTask(getActivity(), query);
							addEventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						return true;
					}

					@Override
					public boolean onQueryTextChange(String query) {
						if (adapter != null) {
							adapter.filter(query);
						}
						// Returning false leaves the SearchView's default handling in place.
						return false;
					}
				});
			}

			MenuItemCompat.setOnActionExpandListener(searchActionView, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					if (adapter != null) {
						// Collapsing the search clears the filter and shows the full list again.
						adapter.filter("");
					}
					return true;
				}
			});
		} catch (Exception ex) {
			Log.e(TAG, "Unable to set up search view: " + ex.getMessage());

			if (ex.getMessage() == null)
			{
				ex.printStackTrace();
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container, an empty view is returned and no child views are looked up.
		if (container == null) {
			return new View(getActivity());
		}

		View v = inflater.inflate(R.layout.fragment_events, container, false);
		tabUpcoming = (ToggleButton) v.findViewById(R.id.tabUpcoming);
		tabPast = (ToggleButton) v.findViewById(R.id.tabPast);
		recyclerView = (RecyclerView) v.findViewById(R.id.events);
		noItemsIcon = (ImageView) v.findViewById(R.id.noItemsIcon);
		noItemsText = (TextView) v.findViewById(R.id.noItemsText);

		tabUpcoming.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the checked tab toggles it off. Re-checking it keeps exactly one tab
				// selected.
				ToggleButton self = (ToggleButton) v;
				if (self.isChecked()) {
					setActiveTab(0);
					loadEvents();
				} else {
					//Don't allow user to "unclick" this button
					self.setChecked(true);
				}
			}
		});

		tabPast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToggleButton self = (ToggleButton) v;
				if (self.isChecked()) {
					setActiveTab(1);
					loadEvents();
				} else {
					//Don't allow user to "unclick" this button
					self.setChecked(true);
				}
			}
		});

		//Prevent tabs from being allcaps (default behavior)
		tabUpcoming.setTransformationMethod(null);
		tabPast.setTransformationMethod(null);

		return v;
	}

	/**
	 * When detached, this returns before storing tabIndex, so activeTab keeps its old value. An
	 * index other than 0 or 1 changes no visuals but is still stored. The tint uses the tenant's
	 * branding color, so tenant must already be set.
	 */
	private void setActiveTab(int tabIndex) {
		if (getActivity() == null)
		{
			return;
		}

		int inactiveColor = ContextCompat.getColor(getActivity(), R.color.MaterialDisabledTextColor);

		switch (tabIndex) {
			case 0:
				tabUpcoming.setChecked(true);
				tabPast.setChecked(false);
				tabUpcoming.getBackground().setColorFilter(tenant.getBrandingColor(), PorterDuff.Mode.SRC_ATOP);
				tabPast.getBackground().setColorFilter(null);
				tabUpcoming.setTextColor(Color.WHITE);
				tabUpcoming.setTypeface(null, Typeface.BOLD);
				tabPast.setTextColor(inactiveColor);
				tabPast.setTypeface(null, Typeface.NORMAL);
				break;
			case 1:
				tabUpcoming.setChecked(false);
				tabPast.setChecked(true);
				tabPast.getBackground().setColorFilter(tenant.getBrandingColor(), PorterDuff.Mode.SRC_ATOP);
				tabUpcoming.getBackground().setColorFilter(null);
				tabPast.setTextColor(Color.WHITE);
				tabPast.setTypeface(null, Typeface.BOLD);
				tabUpcoming.setTextColor(inactiveColor);
				tabUpcoming.setTypeface(null, Typeface.NORMAL);
				break;
		}

		activeTab = tabIndex;
	}

	private void loadEvents() {
		if (getActivity() == null || tenant == null) {
			return;
		}

		boolean handleEventsAsOffline = !tenant.getIsActive();

		EventDao event = getApplicationManager().getDaoSession().getEventDao();
		QueryBuilder<Event> qb;

		Calendar cal = Calendar.getInstance();
		// The cutoff is one day before now, so an event counts as upcoming until a full day after
		// its end. For example, at 10:00 on the 5th the cutoff is 10:00 on the 4th, and an event
		// that ended at 18:00 on the 4th still shows under Upcoming.
		cal.add(Calendar.DAY_OF_YEAR, -1);
		Date myDate = cal.getTime();

		if (activeTab == 1) {
			String condition = "TENANT_ID = ? AND END_DATE < ? AND (IS_ACTIVE = 1 OR IS_SELECTED = 1)";
			// For an inactive tenant, only events the user has selected are listed. Otherwise an
			// event is listed when it is either active or selected.
			if (handleEventsAsOffline) {
				condition = "TENANT_ID = ? AND END_DATE < ? AND IS_SELECTED = 1";
			}
			// END_DATE is compared against epoch milliseconds. The ordering here must match the
			// past-tab branch of the comparator, so that re-sorting after a search keeps the same
			// order as the query.
			qb = event.queryBuilder().where(new WhereCondition.StringCondition(condition, tenant.getId(), myDate.getTime())).orderDesc(EventDao.Properties.StartDate, EventDao.Properties.EndDate).orderAsc(EventDao.Properties.Name);
		} else {
			String condition = "TENANT_ID = ? AND END_DATE >= ? AND (IS_ACTIVE = 1 OR IS_SELECTED = 1)";
			if (handleEventsAsOffline) {
				condition = "TENANT_ID = ? AND END_DATE >= ? AND IS_SELECTED = 1";
			}
			qb = event.queryBuilder().where(new WhereCondition.StringCondition(condition, tenant.getId(), myDate.getTime())).orderAsc(EventDao.Properties.StartDate, EventDao.Properties.EndDate, EventDao.Properties.Name);
		}

		if (unfilteredList == null) {
			unfilteredList = new ArrayList<>(qb.list());
		} else {
			unfilteredList.clear();
			unfilteredList.addAll(qb.list());
		}

		// The displayed list is reset to the full query result. Any search text still in the
		// SearchView is not reapplied here.
		filteredList.clear();
		filteredList.addAll(unfilteredList);

		if (unfilteredList.size() > 0)
		{
			//Ensure we don't display the no items placeholder
			noItemsIcon.setVisibility(View.GONE);
			noItemsText.setVisibility(View.GONE);
		}
		else
		{
			//Display the no items placeholder
			noItemsIcon.setVisibility(View.VISIBLE);
			noItemsText.setVisibility(View.VISIBLE);

			//Set a (hopefully) appropriate message based on which tab is selected
			if (activeTab == 1)
			{
				noItemsText.setText(R.string.EventsNoPast);
			}
			else
			{
				noItemsText.setText(R.string.EventsNoUpcoming);
			}
		}

		//Load the unread message counts for each event
		for (Event tmpEvent : unfilteredList) {
			// The badge counts three things: active unseen alerts, beacon messages whose read flag
			// is null or false, and messages not yet read.
			Long alertCount = getApplicationManager().getDaoSession().getAlertDao().queryBuilder().where(AlertDao.Properties.EventId.eq(tmpEvent.getId()), AlertDao.Properties.IsActive.isNotNull(), AlertDao.Properties.IsActive.eq(true), AlertDao.Properties.Seen.eq(false)).count();
			Long beaconMessageCount = getApplicationManager().getDaoSession().getBeaconMessageDao().queryBuilder().where(BeaconMessageDao.Properties.EventId.eq(tmpEvent.getId())).whereOr(BeaconMessageDao.Properties.IsRead.isNull(), BeaconMessageDao.Properties.IsRead.eq(false)).count();
			Long messageCount = getApplicationManager().getDaoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.EventId.eq(tmpEvent.getId()), MessageDao.Properties.IsRead.eq(false)).count();

			int messagesCountInt = 0;
			try {
				// The sum is capped at 99. For example, 60 alerts, 30 beacon messages and 20
				// messages give 110, which shows as 99.
				messagesCountInt = Math.min((int) (alertCount + beaconMessageCount + messageCount), 99);
			} catch (Exception ex) {
				Log.e(TAG, "Failed to convert long totals to int: " + ex.getMessage());
			}

			// Entries are only added or overwritten for events in the current list. Badges from
			// earlier loads stay in the map.
			eventBadges.put(tmpEvent.getId(), messagesCountInt);
		}

		// A new adapter is swapped in on every load. Passing true recycles the views that were
		// already bound.
		adapter = new EventsAdapter(getActivity());
		recyclerView.swapAdapter(adapter, true);
	}

	@Override
	public void onSearchPressed() {
		if (searchActionView != null) {
			searchActionView.expandActionView();
		}
	}

	/**
	 * Routing works as follows. An event the user has selected opens the main screen if its nav
	 * menu is stored; otherwise it goes through the loader. An event selected only in the API goes
	 * through the loader. Any other event opens the detail screen.
	 */
	private void openEvent(Long eventId, Boolean isSelectedByUser, Boolean isSelectedInApi, ImageView sharedImage) {
		if (isSelectedByUser != null && isSelectedByUser) {
			Event selectedEvent = null;

			//Find the event we clicked in the unfilteredList
			for (Event e : unfilteredList) {
				if (e.getId().equals(eventId)) {
					selectedEvent = e;
					break;
				}
			}

			//If we weren't able to find the event we need to log an error
			if (selectedEvent == null) {
				Log.e(TAG, "Event couldn't be found in the list");
				return;
			}

			long menuItemCount = getApplicationManager().getDaoSession().getNavMenuItemDao().queryBuilder().where(NavMenuItemDao.Properties.EventId.eq(selectedEvent.getId())).count();
			if (menuItemCount == 0) {
				//We have no menu for this event so we'll need to reload it
				Intent intent = new Intent(getActivity(), EventLoaderActivity.class);
				intent.putExtra("EventID", eventId);
				intent.putExtra("ContextEventID", eventId);

				// A force update is requested only when isSelectedInApi is explicitly false. A
				// null value adds no extra.
				if (isSelectedInApi != null && !isSelectedInApi)
				{
					intent.putExtra("SchemaChangeForceUpdate", true);
				}

				startActivity(intent);
			} else {
				getApplicationManager().setSelectedEvent(selectedEvent);
				Analytics.logEvent_event_entered(selectedEvent);

				Intent intent = new Intent(getActivity(), EventMainActivity.class);
				intent.putExtra("EventID", eventId);
				intent.putExtra("ContextEventID", eventId);
				intent.putExtra("OverrideTransition", "Slide");

				startActivity(intent);
			}
		} else {
			if (isSelectedInApi != null && isSelectedInApi) {
				Intent intent = new Intent(getActivity(), EventLoaderActivity.class);
				intent.putExtra("EventID", eventId);
				intent.putExtra("ContextEventID", eventId);
				intent.putExtra("OverrideTransition", "Slide");
				startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(), EventDetailActivity.class);
				intent.putExtra("EventID", eventId);
				intent.putExtra("OverrideTransition", "Slide");

				// The shared-element transition uses the "logo" name that the card click handler
				// sets on the image. Without an image, the activity starts with no scene
				// transition.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && sharedImage != null) {
					ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), sharedImage, "logo");
					startActivity(intent, options.toBundle());
				} else {
					startActivity(intent);
				}
			}
		}
	}

	public class EventsUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other tenants are ignored. A broadcast without TenantID reads as 0.
			// The list reloads only when Success is true.
			if (intent.getLongExtra("TenantID", 0L) != tenant.getId())
			{
				return;
			}

			if (intent.getBooleanExtra("Success", false)) {
				loadEvents();
			}
		}
	}

	/**
	 * The click listener reads the event field, so a card must be bound before it can be clicked.
	 */
	private class EventHolder extends RecyclerView.ViewHolder {

		private CardView cardView;
		private ImageView logo;
		private TextView caption;
		private ImageView status;
		private TextView badge;

		private Event event;

		public EventHolder(View v) {
			super(v);

			cardView = (CardView) v.findViewById(R.id.card);
			logo = (ImageView) v.findViewById(R.id.logo);
			caption = (TextView) v.findViewById(R.id.caption);
			status = (ImageView) v.findViewById(R.id.status);
			badge = (TextView) v.findViewById(R.id.badge);

			cardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A logo URL that is empty or the literal text "null" counts as no logo, so no
					// shared element is passed on.
					if (TextUtils.isEmpty(event.getLogoUrl()) || event.getLogoUrl().equals("null")) {
						openEvent(event.getId(), event.getIsSelected(), event.getIsSelectedInApi(), null);
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							logo.setTransitionName("logo");
						}

						openEvent(event.getId(), event.getIsSelected(), event.getIsSelectedInApi(), logo);
					}
				}
			});
		}

		public void bindResult(Event event) {
			this.event = event;
			Context context = getContext();

			if (context == null)
			{
				return;
			}

			// An event with this id is drawn as a plain card with the past-events label and no
			// logo, status or badge.
			if (this.event.getId() == Constants.PAST_EVENTS)
			{
				logo.setVisibility(View.GONE);
				caption.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.MaterialCardColor)));
				caption.setText(R.string.EventListPastEvents);
				caption.setTextColor(ContextCompat.getColor(context, R.color.MaterialPrimaryTextColor));
				status.setVisibility(View.GONE);
				badge.setVisibility(View.GONE);
			}
			else
			{
				logo.setVisibility(View.VISIBLE);

				if (TextUtils.isEmpty(this.event.getLogoUrl()) || this.event.getLogoUrl().equals("null")) {
					logo.setImageResource(R.drawable.event_card_placeholder);
				} else {
					PicassoHttp.getInstance(context).load(this.event.getLogoUrl()).into(logo);
				}

				caption.setBackground(new ColorDrawable(this.event.getBrandingColor()));
				caption.setText(Html.fromHtml(this.event.getName() + "<br>" + Tools.generateDateAndLocationStringForEvent(this.event, 3)));
				caption.setTextColor(ContextCompat.getColor(context, R.color.MaterialPrimaryTextColorInverse));

				// Only one status icon is shown, in this priority order: selected, then selected
				// in API, then protected by authentication.
				if (this.event.getIsSelected() != null && this.event.getIsSelected())
				{
					status.setImageResource(R.drawable.event_icon_selected_eventlist);
					status.setVisibility(View.VISIBLE);
				}
				else if (this.event.getIsSelectedInApi() != null && this.event.getIsSelectedInApi())
				{
					status.setImageResource(R.drawable.event_icon_download_eventlist);
					status.setVisibility(View.VISIBLE);
				}
				else if (!TextUtils.isEmpty(this.event.getAuthentication()) && !this.event.getAuthentication().equals("null"))
				{
					status.setImageResource(R.drawable.event_icon_protected_eventlist);
					status.setVisibility(View.VISIBLE);
				}
				else
				{
					status.setVisibility(View.GONE);
				}


				if (eventBadges != null && eventBadges.containsKey(this.event.getId())) {
					Integer eventBadgeCount = eventBadges.get(this.event.getId());
					if (eventBadgeCount != null && eventBadgeCount > 0) {
						badge.setVisibility(View.VISIBLE);
						badge.setText(String.valueOf(eventBadgeCount));
					} else {
						badge.setVisibility(View.GONE);
					}
				} else {
					badge.setVisibility(View.GONE);
				}
			}

			// The tag is set for every bound card, including the plain one above.
			status.setTag(R.id.eventListItemId, this.event.getId());
		}

	}

	private class EventsAdapter extends RecyclerView.Adapter<EventHolder> {

		private final LayoutInflater inflater;

		public EventsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public EventHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View v = inflater.inflate(R.layout.listitem_events, parent, false);

			return new EventHolder(v);
		}

		@Override
		public void onBindViewHolder(@NonNull EventHolder holder, int position) {
			// In tablet mode the first card spans both columns and every other card takes one. The
			// flag is set in both directions because recycled holders keep the span from their
			// last position.
			if (getApplicationManager().isTabletMode() && position == 0)
			{
				StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
				lp.setFullSpan(true);
			}
			else if (getApplicationManager().isTabletMode())
			{
				StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
				lp.setFullSpan(false);
			}

			holder.bindResult(filteredList.get(position));
		}

		@Override
		public long getItemId(int position) {
			return filteredList.get(position).getId();
		}

		@Override
		public int getItemCount() {
			return filteredList.size();
		}

		/**
		 * Matching is a substring test of the lower-cased query on Event.toString(), which is
		 * lower-cased too. A null or empty query restores the full list. Results are re-sorted with
		 * the comparator for the active tab.
		 */
		public void filter(String query) {
			if (adapter == null) {
				return;
			}

			filteredList.clear();

			if (TextUtils.isEmpty(query)) {
				filteredList.addAll(unfilteredList);
			} else {
				for (Event match : unfilteredList) {
					if (match.toString().contains(query.toLowerCase())) {
						filteredList.add(match);
					}
				}
			}

			//Sort the filtered list
			Collections.sort(filteredList, comparator);

			//Inform the adapter that the list of items has changed
			notifyDataSetChanged();

			//Hide/show items as necessary depending on whether or not we have any results
			if (filteredList.isEmpty())
			{
				noItemsText.setText(R.string.EventsNoResults);
				noItemsText.setVisibility(View.VISIBLE);
				noItemsIcon.setVisibility(View.VISIBLE);

				// The list itself is hidden when nothing matches. Showing it again happens only
				// through a later filter with results.
				recyclerView.setVisibility(View.GONE);
			}
			else
			{
				noItemsText.setVisibility(View.GONE);
				noItemsIcon.setVisibility(View.GONE);

				recyclerView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * This task looks up a preview event by code, merges the result with any stored tenant and
	 * event, and saves it when done.
	 */
	private class AddEventTask extends AsyncTask<Void, Void, Event> {

		private Context context;
		private String previewCode;
		private Event db = null;

		public AddEventTask(Context context, String previewCode) {
			this.context = context;
			this.previewCode = previewCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			LoadingDialogFragment loadingDialog = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading));
			loadingDialog.show(getFragmentManager(), "LoadingDialogFragment");

			//Look for an existing event with the same preview code
			try {
				// This runs on the main thread before the network call. unique() throws if more
				// than one event has this code; that case is logged and treated as no stored
				// event.
				db = getApplicationManager().getDaoSession().getEventDao().queryBuilder().where(EventDao.Properties.PreviewCode.eq(previewCode)).unique();
			} catch (Exception ex) {
				Log.e(TAG, "Exception caught while attempting to search for an existing event with the preview code " + previewCode + ": " + ex.getMessage());

				if (ex.getMessage() == null)
				{
					ex.printStackTrace();
				}

				db = null;
			}
		}

		@Override
		protected Event doInBackground(Void... voids) {
			// When offline, this returns null, which makes onPostExecute show the failure toast.
			if (!getApplicationManager().isOnline()) {
				Log.v(TAG, "Tried to add preview event but no internet connection was found");
				return null;
			}

			NetworkResponse networkResponse = NetworkDelegate.getInstance().verifyPreviewEvent(context, previewCode);

			if (networkResponse.success) {
				try {
					// The response body is expected to be a JSON string.
					JSONObject jObj = new JSONObject((String) networkResponse.data);

					Tenant tenantDb = null;
					JSONObject organization = jObj.optJSONObject("organization");
					JSONObject socialDefaults = jObj.optJSONObject("socialDefaults");

					// The tenant is updated or created only when the response includes an
					// organization id. Only then is it saved, further below.
					if (organization != null && organization.has("id")) {
						Long tenantId = organization.optLong("id");

						tenantDb = getApplicationManager().getDaoSession().getTenantDao().load(tenantId);
						if (tenantDb != null) {
							Long id = tenantDb.getId();
							// For a stored tenant, each field missing from the JSON keeps its
							// stored value. The branding color is the exception: it falls back to
							// the theme color, not the stored color. The timestamp is always
							// refreshed.
							String name = organization.optString("name", tenantDb.getName());
							String iconUrl = organization.optString("iconURL", tenantDb.getIconUrl());
							String logoUrl = organization.optString("logoURL", tenantDb.getLogoUrl());
							Integer brandingColor = Tools.parseHexColor(Tools.optString(organization, "brandingColor"), ContextCompat.getColor(context, R.color.ThemeColor));
							String searchKeywords = organization.optString("searchKeywords", tenantDb.getSearchKeywords());
							Boolean isComplete = organization.optBoolean("complete", Boolean.TRUE.equals(tenantDb.getIsComplete()));
							Boolean isActive = organization.optBoolean("isActive", tenantDb.getIsActive());
							Boolean isPreview = organization.optBoolean("isPreview", tenantDb.getIsPreview());
							String previewCode = Tools.optString(organization, "previewCode", tenantDb.getPreviewCode());
							Date timestamp = new Date();
							Boolean hasBologna = organization.optBoolean("hasBologna", tenantDb.getHasBologna());
							Boolean hasAdvertising = tenantDb.getHasAdvertising();
							Boolean hasTwitter = tenantDb.getHasTwitter();
							String twitterTimelineType = tenantDb.getTwitterTimelineType();
							String twitterTimelineKeyword = tenantDb.getTwitterTimelineKeyword();
							String twitterTimelineResultsType = tenantDb.getTwitterTimelineResultsType();
							Boolean twitterTimelineIncludeReplies = tenantDb.getTwitterTimelineIncludeReplies();
							Boolean twitterTimelineIncludeRetweets = tenantDb.getTwitterTimelineIncludeRetweets();
							Boolean hasMemberCentric = tenantDb.getHasMemberCentric();
							String memberCentricAppName = tenantDb.getMemberCentricAppName();
							String memberCentricPackageId = tenantDb.getMemberCentricPackageId();
							String memberCentricTenantCode = tenantDb.getMemberCentricTenantCode();
							String memberCentricLabel = tenantDb.getMemberCentricLabel();
							String memberCentricIconUrl = tenantDb.getMemberCentricIconUrl();
							String memberCentricPlayStoreUrl = tenantDb.getMemberCentricPlayStoreUrl();
							String alertsLatestVersion = tenantDb.getAlertsLatestVersion();
							Boolean isBranded = organization.optBoolean("isBranded", tenantDb.getIsBranded());
							String appIconIdentifier = Tools.optString(organization, "appIconIdentifier", tenantDb.getAppIconIdentifier());

							tenantDb = new Tenant(id, name, iconUrl, logoUrl, brandingColor, searchKeywords, isComplete, isActive, isPreview, previewCode, timestamp, hasBologna, hasAdvertising,
									hasTwitter, twitterTimelineType, twitterTimelineKeyword, twitterTimelineResultsType,
									twitterTimelineIncludeReplies, twitterTimelineIncludeRetweets, hasMemberCentric,
									memberCentricAppName, memberCentricPackageId, memberCentricTenantCode,
									memberCentricLabel, memberCentricIconUrl, memberCentricPlayStoreUrl,
									alertsLatestVersion, isBranded, appIconIdentifier);
						}
						else
						{
							String name = organization.optString("name");
							String iconUrl = organization.optString("iconURL");
							String logoUrl = organization.optString("logoURL");
							Integer brandingColor = Tools.parseHexColor(Tools.optString(organization, "brandingColor"), ContextCompat.getColor(context, R.color.ThemeColor));
							String searchKeywords = organization.optString("searchKeywords");
							Boolean isComplete = organization.optBoolean("complete");
							Boolean isActive = organization.optBoolean("isActive");
							Boolean isPreview = organization.optBoolean("isPreview");
							String previewCode = Tools.optString(organization, "previewCode");
							Date timestamp = new Date();
							Boolean hasBologna = organization.optBoolean("hasBologna");
							Boolean isBranded = organization.optBoolean("isBranded");
							String appIconIdentifier = Tools.optString(organization, "appIconIdentifier");

							// A tenant not yet stored is built from the JSON alone. The fields it
							// leaves null can be filled by the content block below.
							tenantDb = new Tenant(tenantId, name, iconUrl, logoUrl, brandingColor, searchKeywords, isComplete, isActive, isPreview, previewCode, timestamp, hasBologna,
									null, null, null, null, null, null, null, null, null, null,
									null, null, null, null, null, isBranded, appIconIdentifier);
						}

						// Values in this block override those taken from the stored tenant.
						JSONObject bologna = organization.optJSONObject("bolognaContent");
						if (bologna != null) {
							tenantDb.setHasAdvertising(bologna.optBoolean("hasAdvertising"));

							tenantDb.setHasTwitter(bologna.optBoolean("hasTwitter"));
							JSONObject twitterConfig = bologna.optJSONObject("twitterTimelineConfig");
							if (twitterConfig != null) {
								tenantDb.setTwitterTimelineType(Tools.optString(twitterConfig, "type"));
								// searchQuery takes priority over screenName. If neither is
								// present, the keyword keeps its earlier value.
								if (twitterConfig.has("searchQuery")) {
									tenantDb.setTwitterTimelineKeyword(Tools.optString(twitterConfig, "searchQuery"));
								} else if (twitterConfig.has("screenName")) {
									tenantDb.setTwitterTimelineKeyword(Tools.optString(twitterConfig, "screenName"));
								}
								tenantDb.setTwitterTimelineResultsType(Tools.optString(twitterConfig, "resultsType"));
								tenantDb.setTwitterTimelineIncludeReplies(twitterConfig.optBoolean("includeReplies"));
								tenantDb.setTwitterTimelineIncludeRetweets(twitterConfig.optBoolean("includeRetweets"));
							}

							tenantDb.setHasMemberCentric(bologna.optBoolean("hasMemberCentric"));
							JSONObject appDetails = bologna.optJSONObject("memberCentricApp");
							if (appDetails != null) {
								tenantDb.setMemberCentricAppName(Tools.optString(appDetails, "appName"));
								tenantDb.setMemberCentricPackageId(Tools.optString(appDetails, "launchPackage"));
								tenantDb.setMemberCentricTenantCode(Tools.optString(appDetails, "tenantCode"));
								tenantDb.setMemberCentricIconUrl(Tools.optString(appDetails, "iconURL"));
								tenantDb.setMemberCentricPlayStoreUrl(Tools.optString(appDetails, "playStoreURL"));
							}

							JSONObject menu = bologna.optJSONObject("menu");
							if (menu != null) {
								TenantNavMenuItemGroupDao tenantNavMenuItemGroupDao = getApplicationManager().getDaoSession().getTenantNavMenuItemGroupDao();
								TenantNavMenuItemDao tenantNavMenuItemDao = getApplicationManager().getDaoSession().getTenantNavMenuItemDao();

								List<TenantNavMenuItemGroup> tenantMenuItemGroups = new ArrayList<>();
								List<TenantNavMenuItem> tenantMenuItems = new ArrayList<>();

								JSONArray groups = menu.optJSONArray("groups");
								for (int i = 0; i < groups.length(); i++) {
									JSONObject group = groups.optJSONObject(i);

									if (group != null) {
										Long itemId = group.optLong("id");
										Long itemTenantId = group.optLong("organizationID");
										String itemName = Tools.optString(group, "name");

										TenantNavMenuItemGroup itemToInsert = new TenantNavMenuItemGroup(itemId, itemTenantId, itemName);
										tenantMenuItemGroups.add(itemToInsert);
									}
								}

								JSONArray items = menu.optJSONArray("items");
								for (int i = 0; i < items.length(); i++) {
									JSONObject item = items.optJSONObject(i);
									if (item != null) {
										JSONArray itemAccessRequirements = item.optJSONArray("accessRequirements");

										Long itemId = item.optLong("id");
										Long itemTenantId = item.optLong("organizationID");
										String itemName = Tools.optString(item, "name");
										String itemIcon = Tools.optString(item, "icon");
										String itemHref = Tools.optString(item, "href");
										String itemContent = Tools.optString(item, "content");
										Long itemGroupId = item.optLong("groupID");
										Long itemItemId = item.optLong("itemId");
										String itemItemType = Tools.optString(item, "itemType");
										Integer itemSortOrder = item.optInt("sortOrder");
										Boolean itemIsEntry = item.optBoolean("isEntry");
										String itemVisibility = Tools.optString(item, "visibility");
										String itemAccessRequirementsStr = null;
										if (itemAccessRequirements != null) {
											itemAccessRequirementsStr = itemAccessRequirements.toString();
										}
										TenantNavMenuItem itemToInsert = new TenantNavMenuItem(itemId, itemTenantId, itemName, itemIcon, itemHref, itemContent, itemGroupId, itemItemId, itemItemType, itemSortOrder, itemIsEntry, itemVisibility, itemAccessRequirementsStr);
										tenantMenuItems.add(itemToInsert);
									}
								}

								// Existing menu rows for this tenant are deleted before the
								// insert, so entries missing from the response disappear locally.
								// Groups are inserted before items.
								tenantNavMenuItemDao.queryBuilder().where(TenantNavMenuItemDao.Properties.TenantId.eq(tenantId)).buildDelete().executeDeleteWithoutDetachingEntities();
								tenantNavMenuItemGroupDao.queryBuilder().where(TenantNavMenuItemGroupDao.Properties.TenantId.eq(tenantId)).buildDelete().executeDeleteWithoutDetachingEntities();

								tenantNavMenuItemGroupDao.insertOrReplaceInTx(tenantMenuItemGroups);
								tenantNavMenuItemDao.insertOrReplaceInTx(tenantMenuItems);
							}
						}

						getApplicationManager().getDaoSession().getTenantDao().insertOrReplace(tenantDb);
					}

					//Parse the event and begin the process of adding it
					Date startDate = Tools.parseDateString(Tools.optString(jObj, "startDate"), "yyyy-MM-dd", new Date());
					Date endDate = Tools.parseDateString(Tools.optString(jObj, "endDate"), "yyyy-MM-dd", new Date());
					String brandingColorStr = Tools.optString(jObj, "brandingColor");
					int brandingColor = ContextCompat.getColor(context, R.color.ThemeColor);

					// The color is accepted with or without a leading '#'. For example, "1A2B3C"
					// is parsed as "#1A2B3C". An unparsable value keeps the theme color.
					if (brandingColorStr != null && !brandingColorStr.equals("null")) {
						try {
							if (brandingColorStr.startsWith("#")) {
								brandingColor = Color.parseColor(brandingColorStr);
							} else {
								brandingColor = Color.parseColor("#" + brandingColorStr);
							}
						} catch (Exception ex) {
							Log.w(TAG, "Unable to parse branding color: " + Tools.optString(jObj, "brandingColor"));
						}
					}

					//Social settings default to false when no defaults are provided
					boolean socialDirectoryOption = false;
					boolean socialMessageOption= false;
					boolean socialShowEmailOption = false;
					if (socialDefaults != null) {
						socialDirectoryOption = socialDefaults.optBoolean("directoryOption");
						socialMessageOption =  socialDefaults.optBoolean("messagingOption");
						socialShowEmailOption =  socialDefaults.optBoolean("showEmail");
					}

					Event event;

					//If the event is already saved we should preserve certain values which we would lose otherwise
					if (db != null) {
						Long id = jObj.optLong("id", db.getId());
						Long tenantId = jObj.optLong("organizationID", db.getTenantId());
						String name = Tools.optString(jObj, "name", db.getName());
						String venue = Tools.optString(jObj, "venue", db.getVenue());
						String locality = Tools.optString(jObj, "locality", db.getLocality());
						String timeZoneName = Tools.optString(jObj, "timeZoneName", db.getTimeZoneName());
						String aboutContent = Tools.optString(jObj, "aboutContent", db.getAboutContent());
						String logoUrl = Tools.optString(jObj, "logoURL", db.getLogoUrl());
						String secondaryImageUrl = db.getSecondaryImageUrl();
						String hashtag = db.getHashtag();
						String twitterContentUrl = db.getTwitterContentUrl();
						String searchKeywords = db.getSearchKeywords();
						String authentication = Tools.optString(jObj, "authentication", db.getAuthentication());
						String authInstructions = Tools.optString(jObj, "authInstructions", db.getAuthInstructions());
						String externalAuthLoginUrl = Tools.optString(jObj, "externalAuthLoginURL", db.getExternalAuthLoginUrl());
						String externalAuthSuccessUrl = jObj.optString("externalAuthSuccessURL", db.getExternalAuthSuccessUrl());
						Boolean hasSessions = db.getHasSessions();
						Boolean hasExhibitors = db.getHasExhibitors();
						Boolean hasSpeakerArea = db.getHasSpeakerArea();
						Boolean hasTwitter = db.getHasTwitter();
						Boolean hasConcierge = db.getHasConcierge();
						String conciergeEmail = db.getConciergeEmail();
						String conciergeSMS = db.getConciergeSms();
						Boolean hasAdvertising = db.getHasAdvertising();
						String adSpaceUrl = db.getAdSpaceUrl();
						Boolean hasMemberCentric = db.getHasMemberCentric();
						String memberCentricAppName = db.getMemberCentricAppName();
						String memberCentricPackageId = db.getMemberCentricPackageId();
						String memberCentricTenantCode = db.getMemberCentricTenantCode();
						String memberCentricLabel = db.getMemberCentricLabel();
						String memberCentricIconUrl = db.getMemberCentricIconUrl();
						String memberCentricPlayStoreUrl = db.getMemberCentricPlayStoreUrl();
						Boolean hasBeacons = db.getHasBeacons();
						Float venueLatitude = db.getVenueLatitude();
						Float venueLongitude = db.getVenueLongitude();
						Integer venueRegionRadius = db.getVenueRegionRadius();
						Boolean isActive = jObj.optBoolean("isActive", db.getIsActive());
						String lastVersion = db.getLastVersion();
						Date timestamp = new Date();
						Boolean isSelected = db.getIsSelected();
						Boolean syncEnabled = db.getSyncEnabled();
						String previewCode = Tools.optString(jObj, "eventCode", db.getPreviewCode());
						Boolean isPreview = jObj.optBoolean("isPreview", db.getIsPreview());
						String defaultMap = db.getDefaultMap();
						Boolean hasSocial = jObj.optBoolean("hasSocial", db.getHasSocial());
						Boolean socialDirectoryOptionSaved = socialDirectoryOption;
						Boolean socialMessageOptionSaved = socialMessageOption;
						Boolean socialShowEmailOptionSaved = socialShowEmailOption;
						String socialDirectoryCustom1Label = db.getSocialDirectoryCustom1Label();
						String socialDirectoryCustom2Label = db.getSocialDirectoryCustom2Label();
						String sessionCustom1Label = db.getSessionCustom1Label();
						String sessionCustom2Label = db.getSessionCustom2Label();
						String speakerCustom1Label = db.getSpeakerCustom1Label();
						String speakerCustom2Label = db.getSpeakerCustom2Label();
						String exhibitorCustom1Label = db.getExhibitorCustom1Label();
						String exhibitorCustom2Label = db.getExhibitorCustom2Label();
						// This is true when the response says selectedByUser. Otherwise it keeps
						// the stored isSelectedInApi value.
						Boolean isSelectedByUser = jObj.optBoolean("selectedByUser") ? true : db.getIsSelectedInApi();
						String twitterTimelineType = db.getTwitterTimelineType();
						String twitterTimelineKeyword = db.getTwitterTimelineKeyword();
						String twitterTimelineResultsType = db.getTwitterTimelineResultsType();
						Boolean twitterTimelineIncludeReplies = db.getTwitterTimelineIncludeReplies();
						Boolean twitterTimelineIncludeRetweets = db.getTwitterTimelineIncludeRetweets();
						Integer socialTimelinePageSize = db.getSocialTimelinePageSize();
						Long socialTimelineCursor = db.getSocialTimelineCursor();
						Long lastSocialTimelineDiscontinuity = db.getLastSocialTimelineDiscontinuity();
						String lockedMenuInstructions = db.getLockedMenuInstructions();
						String sessionResourceRequirementId = db.getSessionResourceRequirementId();
						String speakerResourceRequirementId = db.getSpeakerResourceRequirementId();
						String exhibitorResourceRequirementId = db.getExhibitorResourceRequirementId();
						Integer catchUpFrom = db.getCatchUpFrom();
						String caughtUpThrough = db.getCaughtUpThrough();
						String childSessionsLabel = Tools.optString(jObj, "childSessionsLabel", db.getChildSessionsLabel());
						String profileAccessRoleId = Tools.optString(jObj, "profileAccessRoleID", db.getProfileAccessRoleId());

						event = new Event(id, tenantId, name, startDate, endDate, venue, locality, timeZoneName, aboutContent, logoUrl, secondaryImageUrl, hashtag, twitterContentUrl, brandingColor, searchKeywords, authentication, authInstructions, externalAuthLoginUrl, externalAuthSuccessUrl,
								hasSessions, hasExhibitors, hasSpeakerArea, hasTwitter, hasConcierge, conciergeEmail, conciergeSMS, hasAdvertising, adSpaceUrl, hasMemberCentric, memberCentricAppName, memberCentricPackageId, memberCentricTenantCode, memberCentricLabel, memberCentricIconUrl, memberCentricPlayStoreUrl, hasBeacons, venueLatitude, venueLongitude, venueRegionRadius, isActive, lastVersion, timestamp, isSelected, syncEnabled, previewCode, isPreview, defaultMap,
								hasSocial, socialDirectoryOptionSaved, socialMessageOptionSaved, socialShowEmailOptionSaved, socialDirectoryCustom1Label, socialDirectoryCustom2Label, sessionCustom1Label, sessionCustom2Label, speakerCustom1Label, speakerCustom2Label, exhibitorCustom1Label, exhibitorCustom2Label, isSelectedByUser,
								twitterTimelineType, twitterTimelineKeyword, twitterTimelineResultsType, twitterTimelineIncludeReplies, twitterTimelineIncludeRetweets,
								socialTimelinePageSize, socialTimelineCursor, lastSocialTimelineDiscontinuity, lockedMenuInstructions, sessionResourceRequirementId, speakerResourceRequirementId,
								exhibitorResourceRequirementId, catchUpFrom, caughtUpThrough, childSessionsLabel, profileAccessRoleId);
					} else {
						Long id = jObj.optLong("id");
						Long tenantId = jObj.optLong("organizationID");
						String name = Tools.optString(jObj, "name");
						String venue = Tools.optString(jObj, "venue");
						String locality = Tools.optString(jObj, "locality");
						String timeZoneName = Tools.optString(jObj, "timeZoneName");
						String aboutContent = Tools.optString(jObj, "aboutContent");
						String logoUrl = Tools.optString(jObj, "logoURL");
						String searchKeywords = Tools.optString(jObj, "searchKeywords");
						String authentication = Tools.optString(jObj, "authentication");
						String authInstructions = Tools.optString(jObj, "authInstructions");
						String externalAuthLoginUrl = Tools.optString(jObj, "externalAuthLoginURL");
						String externalAuthSuccessUrl = Tools.optString(jObj, "externalAuthSuccessURL");
						Boolean isActive = jObj.optBoolean("isActive");
						// A newly created event starts unselected with sync off and a catch-up
						// value of 1. As a result, openEvent sends it to the loader or the detail
						// screen, never straight to the main screen.
						Boolean isSelected = false;
						Boolean isSyncAllowed = false;
						String previewCode = Tools.optString(jObj, "eventCode");
						Boolean isPreview = jObj.optBoolean("isPreview");
						Boolean hasSocial = jObj.optBoolean("hasSocial");
						Boolean socialDirectoryOptionSaved = socialDirectoryOption;
						Boolean socialMessageOptionSaved = socialMessageOption;
						Boolean socialShowEmailOptionSaved = socialShowEmailOption;
						Boolean isSelectedByUser = jObj.optBoolean("selectedByUser");
						Integer isCatchUpEnabled = 1;
						String childSessionsLabel = Tools.optString(jObj, "childSessionsLabel");
						String profileAccessRoleId = Tools.optString(jObj, "profileAccessRoleID");

						event = new Event(id, tenantId, name, startDate, endDate, venue, locality, timeZoneName, aboutContent, logoUrl, null, null, null, brandingColor, searchKeywords, authentication, authInstructions, externalAuthLoginUrl, externalAuthSuccessUrl,
								null, null, null, null, null, null, null, null, null, null,
								null, null, null, null, null, null, null, null, null, null,
								isActive, null, null, isSelected, isSyncAllowed, previewCode, isPreview, null,
								hasSocial, socialDirectoryOptionSaved, socialMessageOptionSaved, socialShowEmailOptionSaved, null, null, null, null, null, null, null, null, isSelectedByUser,
								null, null, null, null, null, null, null, null, null, null, null, null,
								isCatchUpEnabled, null, childSessionsLabel, profileAccessRoleId);
					}

					return event;
				} catch (Exception e) {
					Log.e(TAG, "Exception caught while attempting to parse preview event verification response: " + e.getMessage());

					if (e.getMessage() == null)
					{
						e.printStackTrace();
					}

					return null;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Event newEvent) {
			super.onPostExecute(newEvent);

			//Dismiss the loading dialog
			try {
				// The dialog is found by the tag used in onPreExecute. Dismissing with state loss
				// allowed lets this work even if the task finishes after the activity saved its
				// state.
				LoadingDialogFragment loadingDialog = (LoadingDialogFragment) getFragmentManager().findFragmentByTag("LoadingDialogFragment");
				if (loadingDialog != null && loadingDialog.getActivity() != null) {
					loadingDialog.dismissAllowingStateLoss();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Failed to dismiss loading dialog: " + ex.getMessage());
			}

			if (newEvent != null) {
				//Save the new event
				getApplicationManager().getDaoSession().getEventDao().insertOrReplace(newEvent);

				//Open the newly added event if we aren't already in that organization
				if (tenant == null || !newEvent.getTenantId().equals(tenant.getId())) {
					openEvent(newEvent.getId(), newEvent.getIsSelected(), newEvent.getIsSelectedInApi(), null);
				} else {
					loadEvents();
				}
			} else {
				//Inform the user of failure
				Toast.makeText(context, R.string.ErrorUnableToLoadPreviewEvent, Toast.LENGTH_LONG).show();
			}
		}
	}

}
