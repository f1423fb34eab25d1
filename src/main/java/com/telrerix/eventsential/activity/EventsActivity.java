/*
 * Shows one organization's events, chosen by the "TenantID" intent extra, as cards split into an
 * upcoming tab and a past tab, all read from the greenDAO database. onCreate loads and brands the
 * tenant and wires the views. Each onResume registers the broadcast receiver, refreshes the login
 * or avatar state, and calls setActiveTab and then loadEvents. loadEvents fills the shared events
 * list and the eventBadges map, which EventsAdapter and EventHolder read when binding rows. A card
 * tap or a verified preview code goes through openEvent, which picks the loader, main, or detail
 * activity from the event's selection flags and stored menu items.
 */
package com.telrerix.eventsential.activity;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.greendao.dao.AlertDao;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.SettingsManager;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition.StringCondition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every query, broadcast check and saved setting here is keyed by tenantId, so the activity is
 * useless without a tenant row for that ID.
 */
public class EventsActivity extends BaseActivity {

	private static final String TAG = "EventsActivity";
	
	// UI References
	private View backgroundColor;
	private RelativeLayout header;
	private ToggleButton tabUpcoming;
	private ToggleButton tabPast;
	private RecyclerView eventsList;
	private ImageView search;
	private TextView myOrganizations;
	private ImageView orgLogo;
	private ImageButton previewButton;
	private AvatarLayout avatar;
	private TextView noItemsText;
	private TextView login;
	
	/**
	 * Built once with the activity and reads the outer events field directly, so events must be
	 * non-null before the list asks for its item count.
	 */
	private EventsAdapter adapter = new EventsAdapter();
	
	/**
	 * Created on the first loadEvents, then cleared and refilled in place so the adapter always
	 * sees the same list object.
	 */
	private ArrayList<Event> events = null;

	/**
	 * Created only when the tenant loads in onCreate, registered in onResume and unregistered in
	 * onPause.
	 */
	private EventsUpdateReceiver receiver = null;
	
	/**
	 * Holds the last lookup so tryPreviewCode can skip starting another while one is still
	 * running.
	 */
	private VerifyPreviewEventTask verifyPreviewEventTask = null;	
	
	private Long tenantId = null;
	private String tenantName = null;
	private Tenant tenant = null;

	/**
	 * 0 is the upcoming tab and 1 is the past tab; the field survives pause and resume so onResume
	 * can reapply it.
	 */
	private int activeTab = 0;
	/**
	 * Maps event ID to a badge count capped at 99; loadEvents overwrites entries for listed events
	 * but never removes old ones.
	 */
	private HashMap<Long,Integer> eventBadges = new HashMap<>();
	
	/**
	 * Stays black until onCreate replaces it with the theme color or the tenant's own branding
	 * color, which then tints the header and the active tab text.
	 */
	private int brandingColor = Color.BLACK;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events);
		
		backgroundColor = findViewById(R.id.backgroundColor);
		header = (RelativeLayout) findViewById(R.id.header);
		tabUpcoming = (ToggleButton) findViewById(R.id.tabUpcoming);
		tabPast = (ToggleButton) findViewById(R.id.tabPast);
		eventsList = (RecyclerView) findViewById(R.id.events);
		search = (ImageView) findViewById(R.id.search);
		myOrganizations = (TextView) findViewById(R.id.myOrganizations);
		orgLogo = (ImageView) findViewById(R.id.orgLogo);
		previewButton = (ImageButton) findViewById(R.id.previewButton);
		avatar = (AvatarLayout) findViewById(R.id.userPhoto);
		noItemsText = (TextView) findViewById(R.id.noItemsText);
		login = (TextView) findViewById(R.id.login);

        // A missing extra yields 0, and if no tenant row has that ID the activity finishes at
        // once.
        tenantId = getIntent().getLongExtra("TenantID", 0L);
		tenant = getApplicationManager().getDaoSession().getTenantDao().load(tenantId);
		if (tenant == null) {
			finish();
		} else {
			brandingColor = ContextCompat.getColor(this, R.color.ThemeColor);
			if (tenant.getBrandingColor() != null) {
				brandingColor = tenant.getBrandingColor();
			}
			setUpStatusBar(brandingColor);
			backgroundColor.setBackgroundColor(brandingColor);
			header.setBackgroundColor(brandingColor);
			myOrganizations.setBackgroundColor(brandingColor);

			// A logo URL that is empty or is the literal text "null" is treated as absent, and the
			// logo slot is kept invisible so the layout does not shift.
			if (!TextUtils.isEmpty(tenant.getLogoUrl()) && !tenant.getLogoUrl().equals("null")) {
				orgLogo.setVisibility(View.VISIBLE);
				orgLogo.setBackgroundColor(Color.WHITE);
				StringBuilder imageUrlBuilder = new StringBuilder(tenant.getLogoUrl());
				if (imageUrlBuilder.indexOf("?") == -1) {
					imageUrlBuilder.append("?");
				} else {
					imageUrlBuilder.append("&");
				}
				// getDimension returns pixels, so the requested image matches the on-screen slot,
				// twice as wide as it is tall.
				int height = (int) getResources().getDimension(R.dimen.event_list_header_org_logo_height);
				imageUrlBuilder.append("maxWidth=").append(height*2).append("&maxHeight=").append(height);
				PicassoHttp.getInstance(getApplicationContext()).load(imageUrlBuilder.toString()).into(orgLogo);
			} else {
				orgLogo.setVisibility(View.INVISIBLE);
			}
			
			receiver = new EventsUpdateReceiver();
			
	        Display defaultDisplay = getWindowManager().getDefaultDisplay();
	        DisplayMetrics metrics = new DisplayMetrics();
	        defaultDisplay.getMetrics(metrics);
	        // Pixels are converted to dp; a 1080 x 1920 px screen at density 3 is 360 x 640 dp,
	        // whose smaller side is below 550, so it is not treated as a tablet.
	        float dpWidth = metrics.widthPixels / metrics.density;
	        float dpHeight = metrics.heightPixels / metrics.density;
	        
			// The flag is stored app-wide and read again by the adapter on every bind to decide
			// span handling.
			getApplicationManager().setTabletMode(Math.min(dpWidth, dpHeight) >= 550);

			if (getApplicationManager().isTabletMode()) {
				// Tablets get two staggered columns, and onBindViewHolder makes the first card
				// span both.
				eventsList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
			} else {
				eventsList.setLayoutManager(new LinearLayoutManager(this));
			}
			eventsList.setHasFixedSize(true);
			eventsList.setAdapter(adapter);
			eventsList.setItemAnimator(new DefaultItemAnimator());
			
			login.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EventsActivity.this, AccountSalesPitchActivity.class);
					intent.putExtra("TenantID", tenantId);
					startActivity(intent);
				}
			});
			
			avatar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EventsActivity.this, ProfileActivity.class);
					startActivity(intent);
				}
			});
			
			myOrganizations.setVisibility(View.GONE);
			
			previewButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showPreviewPopup(v);
				}
			});
			
			tabUpcoming.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A ToggleButton flips itself on click, so tapping the already active tab
					// unchecks it; re-checking it keeps exactly one tab checked, and only a newly
					// checked tab switches and reloads.
					ToggleButton toggle = (ToggleButton) v;
					if (toggle.isChecked()) {
						setActiveTab(0);
						loadEvents();
					} else {
						toggle.setChecked(true);
					}
				}
			});
			
			tabPast.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ToggleButton toggle = (ToggleButton) v;
					if (toggle.isChecked()) {
						setActiveTab(1);
						loadEvents();
					} else {
						toggle.setChecked(true);
					}
				}
			});

			// Clearing the transformation method drops any text transformation, such as the
			// all-caps style buttons may apply, so the labels show as written.
			tabUpcoming.setTransformationMethod(null);
			tabPast.setTransformationMethod(null);
			
			// A null completeness flag counts as incomplete; when a matching success broadcast
			// arrives, the receiver reloads the list from the database.
			if (tenant.getIsComplete() == null || !tenant.getIsComplete()) {
				Log.v(TAG, "Organization events list not complete, fetching full list");
				getApplicationManager().fetchOrganizationDetails(tenantId);
			}
			
			// unique() expects at most one row, so a SelectedTenant row is inserted only when none
			// exists for this tenant, which keeps the lookup single-valued.
			SelectedTenant selectedTenant = getApplicationManager().getDaoSession().getSelectedTenantDao().queryBuilder().where(SelectedTenantDao.Properties.TenantId.eq(tenant.getId())).unique();
			if (selectedTenant == null) {
				selectedTenant = new SelectedTenant(tenant.getId(), true, new Date(), true, false);
				getApplicationManager().getDaoSession().getSelectedTenantDao().insert(selectedTenant);
			}
			
			Analytics.logEvent_organization_events_list_opened(tenant);
		}
	}
	
	@Override
	protected void onPause() {
		// Pairs with the registerReceiver call in onResume, so broadcasts are received only while
		// the activity is in the foreground.
		unregisterReceiver(receiver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Broadcasts missed while paused do no harm, because the loadEvents call below rereads the
		// database on every resume.
		registerReceiver(receiver, new IntentFilter("RD_Palermo_OrgLoaded"));
		// Clearing the selected event and storing 0 as the last viewed event records the
		// organization list as the current place in the app.
		getApplicationManager().setSelectedEvent(null);
		SettingsManager.setLastViewedTenant(this, tenantId);
		SettingsManager.setLastViewedTenantName(this, tenantName);
		SettingsManager.setLastViewedEvent(this, 0L);
		
		// A stored profile shows the avatar, which opens the profile; without one, the login link
		// that opens the account pitch is shown instead.
		UserProfile profile = ESAccountManager.getInstance().getMyProfile(this);
		if (profile != null) {
			avatar.setAvatar(profile.getDisplayPictureUrl(), profile.getGivenName(), profile.getFamilyName());
			avatar.setVisibility(View.VISIBLE);
			login.setVisibility(View.GONE);
		} else {
			avatar.setVisibility(View.GONE);
			login.setVisibility(View.VISIBLE);
		}
				
		Analytics.logEvent_organization_events_list_opened(tenant);
		
		// Restyling and reloading on every resume makes changes made on other screens, such as
		// selecting an event or reading messages, appear when the user returns.
		setActiveTab(activeTab);
		loadEvents();
	}
	
	/**
	 * Checks the chosen tab, tints its background white and draws its text bold in the branding
	 * color, and greys the other tab; any value other than 0 or 1 changes no views but is still
	 * stored, and loadEvents treats it as upcoming.
	 */
	private void setActiveTab(int tab) {
		int disabled = ContextCompat.getColor(this, R.color.MaterialDisabledTextColorInverse);
		switch (tab) {
		case 0:
			tabUpcoming.setChecked(true);
			tabPast.setChecked(false);
			tabUpcoming.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			tabPast.getBackground().setColorFilter(null);
			tabUpcoming.setTextColor(brandingColor);
			tabUpcoming.setTypeface(null, Typeface.BOLD);
			tabPast.setTextColor(disabled);
			tabPast.setTypeface(null, Typeface.NORMAL);
			break;
		case 1:
			tabUpcoming.setChecked(false);
			tabPast.setChecked(true);
			tabPast.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			tabUpcoming.getBackground().setColorFilter(null);
			tabPast.setTextColor(brandingColor);
			tabPast.setTypeface(null, Typeface.BOLD);
			tabUpcoming.setTextColor(disabled);
			tabUpcoming.setTypeface(null, Typeface.NORMAL);
			break;
		default:
			break;
		}
		activeTab = tab;
	}
	
	private void loadEvents() {
		// The tenant is reloaded and refreshed so flags changed since onCreate, such as IsActive
		// after a fetch, are reread from the database rather than taken from a cached entity.
		tenant = getApplicationManager().getDaoSession().getTenantDao().load(tenantId);
		if (tenant == null) {
			Log.e(TAG, "Tenant " + tenantId + " was null; aborting");
			finish();
			return; // A critical error occurred
		}
		tenant.refresh();
		
		// An inactive tenant lists only events the user selected; an active one also lists events
		// flagged active.
		boolean onlyShowSelectedEvents = !tenant.getIsActive();
		
		EventDao dao = getApplicationManager().getDaoSession().getEventDao();
		Calendar rightNow = Calendar.getInstance();
		// The cutoff is one day before now, so an event that ended within the last 24 hours still
		// counts as upcoming: at 10:00 on day 2, an event ending at 20:00 on day 1 has END_DATE at
		// or after the 10:00 day 1 cutoff.
		rightNow.add(Calendar.DAY_OF_YEAR, -1);
		Date nowDate = rightNow.getTime();
		QueryBuilder<Event> queryBuilder;
		if (activeTab == 1) {
			String where = onlyShowSelectedEvents ? "TENANT_ID = ? AND END_DATE < ? AND IS_SELECTED = 1" : "TENANT_ID = ? AND END_DATE < ? AND (IS_ACTIVE = 1 OR IS_SELECTED = 1)";
			// END_DATE is compared with the cutoff in milliseconds. Past events are shown newest
			// first by start and then end date, with ties broken by name in ascending order.
			queryBuilder = dao.queryBuilder().where(new StringCondition(where, tenantId, nowDate.getTime())).orderDesc(EventDao.Properties.StartDate, EventDao.Properties.EndDate).orderAsc(EventDao.Properties.Name);
		} else {
			String where = onlyShowSelectedEvents ? "TENANT_ID = ? AND END_DATE >= ? AND IS_SELECTED = 1" : "TENANT_ID = ? AND END_DATE >= ? AND (IS_ACTIVE = 1 OR IS_SELECTED = 1)";
			// Upcoming events are shown soonest first by start date, then end date, then name.
			queryBuilder = dao.queryBuilder().where(new StringCondition(where, tenantId, nowDate.getTime())).orderAsc(EventDao.Properties.StartDate, EventDao.Properties.EndDate, EventDao.Properties.Name);
		}
		if (events == null) {
			events = new ArrayList<Event>(queryBuilder.list());
		} else {
			events.clear();
			events.addAll(queryBuilder.list());
		}
		
		// The empty message names the tab, so an empty past list and an empty upcoming list read
		// differently.
		if (events.isEmpty()) {
			noItemsText.setVisibility(View.VISIBLE);
			if (activeTab == 1) {
				noItemsText.setText(R.string.EventsNoPast);
			} else {
				noItemsText.setText(R.string.EventsNoUpcoming);
			}
		} else {
			noItemsText.setVisibility(View.GONE);
		}
		
		for (Event event : events) {
			// Only active, unseen alerts for the event count toward its badge.
			Long eventAlertCount = getApplicationManager().getDaoSession().getAlertDao().queryBuilder().where(AlertDao.Properties.EventId.eq(event.getId()), AlertDao.Properties.IsActive.isNotNull(), AlertDao.Properties.IsActive.eq(true), AlertDao.Properties.Seen.eq(false)).count();
			Long eventMessageCount = getApplicationManager().getDaoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.EventId.eq(event.getId()), MessageDao.Properties.IsRead.eq(false)).count();
			int count = 0;
			try {
				// Alerts and unread messages are summed and capped, so 120 alerts plus 5 messages
				// shows 99; if anything fails, the count stays 0 and no badge is shown.
				count = Math.min((int) (eventAlertCount + eventMessageCount), 99);
			} catch (Exception e) {
				Log.e(TAG, "Failed to convert long totals to int: " + e.getMessage());
			}
			eventBadges.put(event.getId(), count);
		}

		// A full refresh, because both the list contents and the badge counts may have changed.
		adapter.notifyDataSetChanged();
	}

	public class EventsUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			long receivedId = intent.getLongExtra("TenantID", 0L);
			// Broadcasts for other tenants are ignored, and a failed load leaves the current list
			// untouched.
			if (receivedId != tenantId) {
				return;
			}
			boolean wasSuccessful = intent.getBooleanExtra("Success", false);
			if (wasSuccessful) {
				loadEvents();
			}
		}
	}
	
	private class EventsAdapter extends RecyclerView.Adapter<EventHolder> {

		@Override
		public EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View listItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_events, parent, false);
			return new EventHolder(listItemView);
		}

		@Override
		public void onBindViewHolder(EventHolder holder, int position) {
			// Holders are recycled, so the span is set on every tablet bind: the first card spans
			// both columns, and any other card is reset so it cannot keep a full span from an
			// earlier first-row bind.
			if (getApplicationManager().isTabletMode() && position == 0) {
				StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
				lp.setFullSpan(true);
			} else if (getApplicationManager().isTabletMode()) {
				StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
				lp.setFullSpan(false);
			}
			holder.bindResult(events.get(position));
		}

		@Override
		public long getItemId(int position) {
			// Maps a row to its event's database ID.
			return events.get(position).getId();
		}

		@Override
		public int getItemCount() {
			return events.size();
		}
		
	}
	
	/**
	 * The click listener is attached once in the constructor and reads the event field, so it
	 * always acts on the event most recently bound to this holder.
	 */
	private class EventHolder extends RecyclerView.ViewHolder {

		private Event event;
		
		private CardView cardView;
		private ImageView logo;
		private TextView caption;
		private ImageView status;
		private TextView badge;
		
		public EventHolder(View itemView) {
			super(itemView);
			cardView = (CardView) itemView.findViewById(R.id.card);
			logo = (ImageView) itemView.findViewById(R.id.logo);
			caption = (TextView) itemView.findViewById(R.id.caption);
			status = (ImageView) itemView.findViewById(R.id.status);
			badge = (TextView) itemView.findViewById(R.id.badge);
			
			cardView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Handle the clicking of the card
					if (!TextUtils.isEmpty(event.getLogoUrl()) && !event.getLogoUrl().equals("null")) {
						// The transition name matches the "logo" name used by
						// makeSceneTransitionAnimation in openEvent; without a real logo, null is
						// passed and no shared-element animation runs.
						if (Build.VERSION.SDK_INT >= 21) {
							logo.setTransitionName("logo");
						}
						openEvent(event.getId(), event.getIsSelected(), event.getIsSelectedInApi(), logo);
					} else {
						openEvent(event.getId(), event.getIsSelected(), event.getIsSelectedInApi(), null);
					}
				}
			});
		}
		
		public void bindResult(Event result) {
			event = result;
			
			logo.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(event.getLogoUrl()) && !event.getLogoUrl().equals("null")) {
				PicassoHttp.getInstance(getApplicationContext()).load(event.getLogoUrl()).into(logo);
			} else {
				logo.setImageResource(R.drawable.event_card_placeholder);
			}
			caption.setBackground(new ColorDrawable(event.getBrandingColor()));
			// The first card passes 3 and every other card passes 1 to
			// Tools.generateDateAndLocationStringForEvent, and the event name is joined to that
			// string with an HTML line break.
			caption.setText(Html.fromHtml(event.getName() + "<br>" + Tools.generateDateAndLocationStringForEvent(event, getAdapterPosition() == 0 ? 3 : 1)));
			caption.setTextColor(ContextCompat.getColor(EventsActivity.this, R.color.MaterialPrimaryTextColorInverse));
			// Only one status icon shows, in this priority: selected, then selected in the API,
			// then protected by an authentication value; null flags count as false.
			if (event.getIsSelected() != null && event.getIsSelected()) {
				status.setImageResource(R.drawable.event_icon_selected_eventlist);
				status.setVisibility(View.VISIBLE);
			} else if (event.getIsSelectedInApi() != null && event.getIsSelectedInApi()) {
				status.setImageResource(R.drawable.event_icon_download_eventlist);
				status.setVisibility(View.VISIBLE);
			} else if (!TextUtils.isEmpty(event.getAuthentication()) && !event.getAuthentication().equals("null")) {
				status.setImageResource(R.drawable.event_icon_protected_eventlist);
				status.setVisibility(View.VISIBLE);					
			} else {
				status.setVisibility(View.GONE);
			}
			
			// The badge shows only for a positive count, so events with no entry or a zero count
			// hide it.
			if (eventBadges != null && eventBadges.containsKey(event.getId())) {
				Integer count = eventBadges.get(event.getId());
				if (count != null && count > 0) {
					badge.setVisibility(View.VISIBLE);
					badge.setText(String.valueOf(count));
				} else {
					badge.setVisibility(View.GONE);
				}
			} else {
				badge.setVisibility(View.GONE);
			}

			// Tags the status view with the event ID under the eventListItemId key.
			status.setTag(R.id.eventListItemId, event.getId());
		}
		
	}
	
    /**
     * Runs a preview-code lookup: it shows a loading dialog, then does the network call and
     * database writes in the background, then dismisses the dialog and opens or rejects the
     * result.
     */
    private class VerifyPreviewEventTask extends AsyncTask<Void, Void, Event> {

    	private Context context;
    	private String previewCode;
    	
		public VerifyPreviewEventTask(Context context, String previewCode) {
			super();
			this.context = context;
			this.previewCode = previewCode;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The tag given here is the one onPostExecute uses to find and dismiss this dialog.
			LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading)).show(getSupportFragmentManager(), "LoadingDialogFragment");
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Event doInBackground(Void... params) {
			Event tempEvent = null;
			// Offline, the task returns null, which onPostExecute reports with the unable-to-load
			// toast.
			if (!getApplicationManager().isOnline()) {
				Log.v(TAG, "Tried to add preview event but no internet connection was found");
			} else {
				try {
					// The response data is cast to String and parsed as JSON; any failure here,
					// including the cast, is caught below and leaves the result null.
					JSONObject jsonEvent = new JSONObject((String) NetworkDelegate.getInstance().verifyPreviewEvent(context, previewCode).data);
					// Embedded organization data inserts the tenant only if it is not already
					// stored and makes sure a SelectedTenant row exists; errors here are only
					// logged and do not stop the event from being parsed.
					if (jsonEvent.has("organization")) {
						// Embedded Organization metadata
						try {
							Tenant verifiedTenant = getApplicationManager().parseOrganizationDetails(jsonEvent.optJSONObject("organization"));
							if (verifiedTenant != null && verifiedTenant.getId() != null) {
								Tenant localTenant = getApplicationManager().getDaoSession().getTenantDao().load(verifiedTenant.getId());
								if (localTenant == null) {
									// We don't have this tenant yet, so add it
									getApplicationManager().getDaoSession().getTenantDao().insert(verifiedTenant);
								}
								
								SelectedTenant selectedTenant = getApplicationManager().getDaoSession().getSelectedTenantDao().queryBuilder().where(SelectedTenantDao.Properties.TenantId.eq(verifiedTenant.getId())).unique();
								if (selectedTenant == null) {
									selectedTenant = new SelectedTenant(verifiedTenant.getId(), true, new Date(), true, false);
									getApplicationManager().getDaoSession().getSelectedTenantDao().insert(selectedTenant);
								}
							}
						} catch (Exception e) {
							Log.e(TAG, "Failed to parse embedded organization details: " + e.getMessage());
						}
					}
					// optLong gives 0 when organizationID is absent; insertOrReplace overwrites
					// any stored event with the same ID.
					Event parsedEvent = getApplicationManager().parseAbbreviatedEvent(jsonEvent, jsonEvent.optLong("organizationID"));
					getApplicationManager().getDaoSession().getEventDao().insertOrReplace(parsedEvent);
					tempEvent = parsedEvent;
				} catch (Exception e) {
					Log.e(TAG, "Exception caught while attempting to parse preview event verification response: " + e.getMessage());
					// Exceptions without a message, such as a null dereference, would otherwise
					// leave a blank log line, so their stack trace is printed too.
					if (e.getMessage() == null) {
						e.printStackTrace();
					}
				}
			}
			return tempEvent;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Event result) {
			super.onPostExecute(result);
			// The dialog is found by the tag set in onPreExecute rather than held in a field.
			LoadingDialogFragment dialog = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
			if (dialog != null && dialog.getActivity() != null) { // Only dismiss the dialog while it is attached
				dialog.dismiss();
			}
			if (result != null) {
				// A verified event from another organization stays stored but is not opened from
				// this screen.
				if (result.getTenantId().equals(tenant.getId())) {
					openEvent(result.getId(), result.getIsSelected(), result.getIsSelectedInApi(), null);
				} else {
					Log.e(TAG, "Preview event belonged to a different organization (" + result.getTenantId() + "); not entering the event.");
				}
			} else {
				// A null result covers both the offline case and any parse or network failure.
				Toast.makeText(context, R.string.ErrorUnableToLoadPreviewEvent, Toast.LENGTH_LONG).show();
			}
		}
		
    }
	
	private void openMyOrgs() {
		Intent intent = new Intent(EventsActivity.this, MyOrgsActivity.class);
        startActivity(intent);
	}
	
	/**
	 * Routes a tapped event. A selected event must be found in the current events list; it goes to
	 * the loader when it has no stored menu items and to the main screen otherwise. An event that
	 * is unselected but selected in the API goes to the loader. Any other event opens its detail
	 * screen.
	 */
	private void openEvent(Long eventId, Boolean isSelected, Boolean isSelectedInApi, ImageView logo) {
		if (isSelected != null && isSelected) {
			Event event = null;
			for (Event e : events) {
				if (e.getId().equals(eventId)) {
					event = e;
					break;
				}
			}
			if (event == null) {
				Log.e(TAG, "Event couldn't be found in the list");
			} else {
				long menuItemDaoCount = getApplicationManager().getDaoSession().getNavMenuItemDao().queryBuilder().where(NavMenuItemDao.Properties.EventId.eq(event.getId())).count();
				// SchemaChangeForceUpdate is added only when isSelectedInApi is explicitly false;
				// a null flag leaves it out.
				if (menuItemDaoCount == 0) {
					// The event is marked as selected but the menu items don't exist, so get them
					Intent intent = new Intent(EventsActivity.this, EventLoaderActivity.class);
					intent.putExtra("EventID", eventId);
					if ((isSelectedInApi != null && !isSelectedInApi)) {
						intent.putExtra("SchemaChangeForceUpdate", true);
					}
					startActivity(intent);
				} else {
					// The selected event is stored app-wide before the main screen starts, and
					// onResume clears it again when the user returns here.
					getApplicationManager().setSelectedEvent(event);
					Analytics.logEvent_event_entered(event);
					Intent intent = new Intent(EventsActivity.this, EventMainActivity.class);
					intent.putExtra("EventID", eventId);
					startActivity(intent);
				}
			}
		} else {
			if (isSelectedInApi != null && isSelectedInApi) {
				Intent intent = new Intent(EventsActivity.this, EventLoaderActivity.class);
				intent.putExtra("EventID", eventId);
				startActivity(intent);
				
			} else {
				Intent intent = new Intent(this, EventDetailActivity.class);
		        intent.putExtra("EventID", eventId);
		        // The shared-element transition needs API 21 or newer and a logo view; otherwise
		        // the detail screen opens without it.
		        if (android.os.Build.VERSION.SDK_INT >= 21 && logo != null) {
		        	ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, logo, "logo");
		        	startActivity(intent, options.toBundle());
		        } else {
		        	startActivity(intent);
		        }
			}
		}
	}
	
	/**
	 * Inflates the events_context menu under the anchor view; only the preview item is handled,
	 * and any other item returns false.
	 */
	private void showPreviewPopup(View v) {
		PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        	@Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                	case R.id.preview:
                		showPreviewPrompt();
                		return true;
                	default:
                		break;
                }
                return false;
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.events_context, popup.getMenu());
        popup.show();
	}
	
	private void showPreviewPrompt() {
		LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.dialog_edittext, null);
        final EditText et = (EditText) dialogView.findViewById(R.id.editText);
        // Input asks for capital letters and no suggestions, though the dialog only trims the
        // text, so tryPreviewCode still sees the text as typed.
        et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.EventCodeDialogTitle));
		alertDialog.setMessage(getString(R.string.EventCodeDialogMessage));
		alertDialog.setView(dialogView);
		alertDialog.setPositiveButton(getString(R.string.Add),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String code = et.getText().toString().trim();
						// Blank input closes the dialog without feedback; any other text goes to
						// tryPreviewCode for the length check.
						if (!TextUtils.isEmpty(code)) {
							tryPreviewCode(code);
						}
					}
				});
		alertDialog.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
		alertDialog.show();
	}
	
	private void tryPreviewCode(String code) {
		// Only codes of exactly 8 characters are looked up: "AB12CD34" passes, while "ABC123"
		// shows the no-match toast.
		if (!TextUtils.isEmpty(code) && code.length() == 8) {
			// A code entered while a lookup is running is dropped without feedback; pending or
			// finished tasks are replaced by a new one.
			if (verifyPreviewEventTask == null || !verifyPreviewEventTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				Log.v(TAG, "Performing lookup for preview code " + code);
				verifyPreviewEventTask = new VerifyPreviewEventTask(this, code);
				verifyPreviewEventTask.execute();
			}
		} else {
			Toast.makeText(this, R.string.EventCodeNoMatch, Toast.LENGTH_SHORT).show();
		}
	}
	
}
