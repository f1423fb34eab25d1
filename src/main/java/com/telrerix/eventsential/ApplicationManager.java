package com.telrerix.eventsential;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.EventTerminology;
import com.telrerix.eventsential.greendao.Floorplan;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;
import com.telrerix.eventsential.model.CustomEventMenuItem;
import com.telrerix.eventsential.model.CustomOrgMenuItem;
import com.telrerix.eventsential.model.ESAccountInfo;
import com.telrerix.eventsential.model.ESAuthToken;
import com.telrerix.eventsential.util.NullNotificationFactory;
import com.telrerix.eventsential.util.SettingsManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetui.TweetUi;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import io.fabric.sdk.android.Fabric;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ApplicationManager extends MultiDexApplication {
	private static final String TAG = "ApplicationManager";
	private static final String DB_NAME = "palermodb";

	private static final long updateIntervalAllMessages_DEBUG = 15 * 60 * 1000;  // 15 minutes
	private static final long updateIntervalAllMessages_RELEASE = 24 * 60 * 60 * 1000; // 1/day
	
	private static final long updateIntervalBolognaOrg_DEBUG = 5 * 60 * 1000; // 5 minutes
	private static final long updateIntervalBolognaOrg_RELEASE = 60 * 60 * 1000; // 1 hour
	
	private static final long updateIntervalOrgCatalog_DEBUG = 15 * 60 * 1000;  // 15 minutes
	private static final long updateIntervalOrgCatalog_RELEASE = 24 * 60 * 60 * 1000; // 1/day
	
	private static final long orgMessagesPruneCutoff_DEBUG = 5 * 60 * 1000; // 5 minutes
	private static final long orgMessagesPruneCutoff_RELEASE = 3 * 60 * 60 * 1000; // 3 hours
	
	// The update task runs about once per 5 minutes; 800 msec are added as a buffer for timer drift.
	private static final long updateTaskInterval_RELEASE = 60 * 5 * 1000 + 800; // 60 seconds * 5 minutes, plus buffer time
	
	private static final long updateIntervalOpenEvent_RELEASE = 60 * 5 * 1000;  // 60 seconds * 5 minutes
	private static final long updateIntervalOpenEvent_DEBUG = 60 * 1000; // 60 seconds
	
	private static final long updateIntervalOtherCurrent_RELEASE = 60 * 60 * 1000;  // 60 seconds * 60 minutes
	private static final long updateIntervalOtherCurrent_DEBUG = 60 * 5 * 1000;  // 60 seconds * 5 minutes
	
	/**
	 * 86,400,000 ms. The product is computed in int arithmetic before widening to long, which fits
	 * here. A product above about 2.1 billion would overflow.
	 */
	private static final long updateIntervalOther_RELEASE = 24 * 60 * 60 * 1000; // 1/day
	private static final long updateIntervalOther_DEBUG = 15 * 60 * 1000;  // 15 minutes
	
	// In order to account for timer drift, I use a buffer for the update task
	private static final long updateTaskInterval_DEBUG = 60 * 1000 + 800; // 60 seconds, plus buffer time

	private static ApplicationManager instance;

	private Tracker mTracker;

	private final Handler updateHandler = new Handler();
	protected List<CustomOrgMenuItem> customOrgMenuItems = new ArrayList<>();
	protected List<CustomEventMenuItem> customEventMenuItems = new ArrayList<>();

	private Tenant selectedOrg = null;
    private Event selectedEvent = null;
	private EventTerminology selectedEventTerminology = null;
	private long updateIntervalOther;
	private long updateIntervalOpenEvent;
	private long updateTaskInterval;
	
	private long updateIntervalAllMessages;
	private long orgMessagesPruneCutoff;

	private DaoSession daoSession = null;

	private long updateIntervalOtherCurrent;

	private long updateIntervalBolognaOrg;
	private int beaconNotificationId = 1;

	private long updateIntervalOrgCatalog;

	private Timer updateTimer;
	private boolean isProduction = false;

	private long whenLastActivityPaused;

	private int activityRefCount;

	private boolean rebuildNavMenu = false;

	// Whether to update the upcoming events the next time an event is opened
	private boolean shouldUpdateUpcomingEventsOnNextEventOpened = false;

	private UpdateDataTask updateDataTask = null;

	// Tracks which tenants and events are currently being downloaded
	private boolean currentlyUpdatingTenants = false;
	/**
	 * IDs of events whose download is in progress.
	 */
	private ArrayList<Long> currentlyUpdatingEvents = new ArrayList<>();

	/**
	 * 600,000 ms.
	 */
	private static final long APP_INACTIVITY_CUTOFF = 10 * 60 * 1000; // 10 minutes
	
	private boolean isTabletMode = false;

	public static ApplicationManager getInstance() {
		return instance;
	}

	/**
	 * Synchronized so concurrent first callers share one tracker. The tracker ID is fixed by
	 * isProduction at the first call and never changes afterwards.
	 */
	public synchronized Tracker getDefaultTracker() {
	    if (mTracker == null) {
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			if(isProduction) {
	            mTracker = analytics.newTracker("UA-00000000-4");
			}
			else {
	            mTracker = analytics.newTracker("UA-00000000-5");
			}
	    }

	    return mTracker;
	}
	
	public void onCreate() {
		super.onCreate();

		// Assigned before anything else so that code reached from the rest of onCreate, including
		// SDK callbacks, can use getInstance().
		ApplicationManager.instance = this;

        // Determine if we are running a Debug version or not
		isProduction = getString(R.string.API_ROOT).startsWith("https://api.");
		if(isProduction) {
			Log.i(TAG, "*** RUNNING IN PRODUCTION MODE ***");
		}
		else {
			Log.w(TAG, "*** RUNNING IN TESTING MODE (API root: " + getString(R.string.API_ROOT) + ") ***");
		}
		
		// Initialize the timing variables based on whether we are in production
		// or debug mode
		if(isProduction) {
			updateTaskInterval = updateTaskInterval_RELEASE;
			updateIntervalOpenEvent = updateIntervalOpenEvent_RELEASE;
			updateIntervalOtherCurrent = updateIntervalOtherCurrent_RELEASE;
			updateIntervalOther = updateIntervalOther_RELEASE;
			updateIntervalAllMessages = updateIntervalAllMessages_RELEASE;
			updateIntervalBolognaOrg = updateIntervalBolognaOrg_RELEASE;
			updateIntervalOrgCatalog = updateIntervalOrgCatalog_RELEASE;
			orgMessagesPruneCutoff = orgMessagesPruneCutoff_RELEASE;
		}
		else {
			updateTaskInterval = updateTaskInterval_DEBUG;
			updateIntervalOpenEvent = updateIntervalOpenEvent_DEBUG;
			updateIntervalOtherCurrent = updateIntervalOtherCurrent_DEBUG;
			updateIntervalOther = updateIntervalOther_DEBUG;
			updateIntervalAllMessages = updateIntervalAllMessages_DEBUG;
			updateIntervalBolognaOrg = updateIntervalBolognaOrg_DEBUG;
			updateIntervalOrgCatalog = updateIntervalOrgCatalog_DEBUG;
			orgMessagesPruneCutoff = orgMessagesPruneCutoff_DEBUG;
		}
		
		
		// Initialize the crash & usage tracking
		TwitterAuthConfig authConfig = new TwitterAuthConfig(getString(R.string.TWITTER_KEY), getString(R.string.TWITTER_SECRET));
		
		CrashlyticsCore crashlyticsKit = new CrashlyticsCore.Builder().disabled(false).build();
	    Fabric.with(this, new Crashlytics.Builder().core(crashlyticsKit).build(), new TwitterCore(authConfig), new TweetUi());

        // Initialize Android Notification channels (API 26+)
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                List<NotificationChannel> notificationChannels = new ArrayList<>();
                // These channel IDs must match the channel IDs used when posting notifications.
                // Re-creating an existing ID on later launches does not reset the importance the
                // user chose.
                notificationChannels.add(new NotificationChannel("privateMessage", getString(R.string.NotificationChannelMessagesName), NotificationManager.IMPORTANCE_HIGH));
                notificationChannels.add(new NotificationChannel("announcement", getString(R.string.NotificationChannelEventNotificationsName), NotificationManager.IMPORTANCE_DEFAULT));
                notificationChannels.add(new NotificationChannel("org-announce", getString(R.string.NotificationChannelOrgNotificationsName), NotificationManager.IMPORTANCE_DEFAULT));
                notificationManager.createNotificationChannels(notificationChannels);
                Log.v(TAG, "Created " + notificationChannels + " notification channels.");
            }
        }

		// Initialize the Urban Airship push notifications service
        AirshipConfigOptions.Builder builder = new AirshipConfigOptions.Builder()
                        .applyProperties(this, "airshipconfig.properties");
		builder.setInProduction(isProduction);
		builder.setNotificationAccentColor(ContextCompat.getColor(this, R.color.ThemeColor));
		
		try
        {
			// Configuration of push and location is applied in the ready callback, once the
			// Airship instance is usable.
			UAirship.takeOff(this, builder.build(), new UAirship.OnReadyCallback() {
				@Override
				public void onAirshipReady(UAirship airship) {
					airship.getPushManager().setPushEnabled(true);
					airship.getPushManager().setUserNotificationsEnabled(true);
					airship.getPushManager().setNotificationFactory(new NullNotificationFactory(getApplicationContext()));
					airship.getLocationManager().setLocationUpdatesEnabled(false);
					airship.getLocationManager().setBackgroundLocationAllowed(false);
					updateUAProperties(getApplicationContext());
				}
			});
        }
        catch (Exception e)
        {
        	Log.e(TAG, "Unable to start push notifications services; disabling: " + e.getMessage());
        	// The stack trace is printed only when the message is null, since the log line above
        	// would then carry no detail.
        	if(e.getMessage() == null) {
				e.printStackTrace();
			}
        }

		// Initialize Flurry analytics
		String flurryApiKey = getString(R.string.FLURRY_APP_ID);
		// Flurry is skipped entirely when no app ID is configured.
		if(!TextUtils.isEmpty(flurryApiKey)) {
			new FlurryAgent.Builder()
				.withListener(new FlurryAgentListener() {
					@Override
					public void onSessionStarted() {
					}
				})
			    .withLogEnabled(false)
			    .build(this, flurryApiKey);
		}

		// Register a change listener for ourselves so we know when certain settings are changed
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
					@Override
					public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
						if(key.equals("trackingPreference")) {
							GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(getApplicationContext());
							// A stored true opts the app out of Google Analytics. A missing value
							// means tracking stays enabled.
							googleAnalytics.setAppOptOut(preferences.getBoolean(key, false));
						}
					}
				});

		// MIGRATION: If pre-ES 4.0 account data exists, move it over to the ESAccountManager
		ESAccountManager esAccountManager = ESAccountManager.getInstance();
		if(!SettingsManager.getHasMigratedCredentialsForES_4_0(this)) {
			Log.d(TAG, "Migrating pre-ES 4.0 account data...");

			SharedPreferences prefsUser = getSharedPreferences("PALERMO_ACCOUNT", 0);
			String esProfileId = prefsUser.getString("ESPROFILEID", "");
			String esProfileEmail = prefsUser.getString("ESPROFILEEMAIL", "");
			String esProfilePassword = prefsUser.getString("ESPROFILEPASSWORD", "");
			// Account info is written only if at least one of the three stored values is
			// non-empty.
			if(!TextUtils.isEmpty(esProfileId) || !TextUtils.isEmpty(esProfileEmail) || !TextUtils.isEmpty(esProfilePassword)) {
				esAccountManager.setAccountInfo(this, prefsUser, new ESAccountInfo(esProfileId, esProfileEmail, esProfilePassword));
			}

			SharedPreferences prefsAuth = getSharedPreferences("PALERMO_AUTH", 0);
			String esAuthToken = prefsAuth.getString("ESAUTHTOKEN", "");
			String esAuthRefreshToken = prefsAuth.getString("ESAUTHREFRESHTOKEN", "");
			// Both tokens are written whenever either is non-empty, so one of them may be stored
			// as an empty string.
			if(!TextUtils.isEmpty(esAuthToken) || !TextUtils.isEmpty(esAuthRefreshToken)) {
				esAccountManager.setESAccountAuthToken(this, prefsAuth, esAuthToken);
				esAccountManager.setESAccountRefreshToken(this, prefsAuth, esAuthRefreshToken);
			}

			// Set regardless of what was found, so this migration runs at most once after it
			// completes.
			SettingsManager.setHasMigratedCredentialsForES_4_0(this, true);
		}

		// MIGRATION: for the update to Eventsential 3.x, the former "isSelected" flag set on events is replaced
		// by a list of "selected" tenant ID's.
		if(!SettingsManager.getHasPerformedFirstTimeES3Setup(this)) {

			EventDao eventDao = getDaoSession().getEventDao();
			SelectedTenantDao selectedTenantDao = getDaoSession().getSelectedTenantDao();
			// Clearing LastUpdated on every event sits outside the try below. If the selection
			// step fails, the flag stays unset and this clearing repeats on the next launch.
			List<Event> allEvents = getDaoSession().getEventDao().loadAll();
			for(Event event : allEvents) {
				event.setLastUpdated(null);
			}
			eventDao.updateInTx(allEvents);

			// Migrate our "selected" events from the prior version's `IsSelected` flag to the selected tenants
			boolean hasCompletedES3Setup = true;
			try {
				List<Event> selectedEvents = eventDao
						.queryBuilder()
						.where(EventDao.Properties.TenantId.isNotNull(),
								EventDao.Properties.IsSelected.eq(true)
						).list();
				if(!selectedEvents.isEmpty()) {

					List<SelectedTenant> selectedTenants = new ArrayList<>();
					List<Long> uniqueTenantIds = new ArrayList<>();
					for(Event event : selectedEvents) {
						// Skips null and non-positive tenant IDs. Records each tenant only once
						// even when several of its events were selected.
						if(event.getTenantId() != null && event.getTenantId() > 0 && !uniqueTenantIds.contains(event.getTenantId())) {
							selectedTenants.add(new SelectedTenant(event.getTenantId(), true, new Date(), false, false));
							uniqueTenantIds.add(event.getTenantId());
						}
					}

					// Insert-or-replace keeps a retried migration from duplicating rows for the
					// same tenant.
					selectedTenantDao.insertOrReplaceInTx(selectedTenants);
				}
			}
			catch(Exception e) {
				hasCompletedES3Setup = false;
				Log.e(TAG, "Exception during one-time tenant selection data migration: " + e.getMessage());
				if(e.getMessage() == null) {
					e.printStackTrace();
				}
			}

			// After ensuring we have completed this setup once, set this preference so we don't do it again.
			if(hasCompletedES3Setup) {
				SettingsManager.setHasPerformedFirstTimeES3Setup(this, true);
				Log.i(TAG, "Performed one-time Eventsential 3.0 setup.");
			}
			else {
				Log.e(TAG, "Failed to complete one-time Eventsential 3.0 setup.");
			}
		}

		// MIGRATION: locally-selected protected events are de-selected locally and marked as selected in the API.
		try {
			if(!SettingsManager.getPerformedES2ProtectedEventsMigration(this)) {
				EventDao eventDao = getDaoSession().getEventDao();
				List<Event> selectedLocalProtectedEvents = getDaoSession().getEventDao()
						.queryBuilder()
						.where(
								EventDao.Properties.IsSelected.isNotNull(),
								EventDao.Properties.IsSelected.eq(true),
								EventDao.Properties.Authentication.isNotNull(),
								EventDao.Properties.Authentication.notEq("null")
						).list();
				if(selectedLocalProtectedEvents.size() > 0) {
					for(Event event : selectedLocalProtectedEvents) {
						event.setIsSelected(false);
						event.setIsSelectedInApi(true);
					}
					eventDao.updateInTx(selectedLocalProtectedEvents);

					// Set the flag to show the prompt about protected events if the user is not logged in
					if(!esAccountManager.isLoggedIn(this)) {
						SettingsManager.setShouldShowES2ProtectedEventsPrompt(this, true);
					}
				}
				else {
					// No locally-selected protected events, so the prompt is not needed
					SettingsManager.setShouldShowES2ProtectedEventsPrompt(this, false);
				}

				// After ensuring we have completed this setup once, set this preference so we don't do it again.
				SettingsManager.setPerformedES2ProtectedEventsMigration(this, true);
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Failed to check for pre-ES3 restricted events on the user's device: " + e.getMessage());
		}

		// MIGRATION: force a one-time re-download of the static map files for all locally-stored floor plans.
		try {
			if(!SettingsManager.getHasRedownloadedMapsForES_3_3_1(this)) {
				List<Floorplan> floorplans = getDaoSession().getFloorplanDao().loadAll();
				for(Floorplan floorplan : floorplans) {
					floorplan.setFilePath(null);
					floorplan.setNeedToDownload(true);
				}
				getDaoSession().getFloorplanDao().updateInTx(floorplans);
				// Set after the floor plans are saved, so a failure here means the re-download is
				// requested again next launch.
				SettingsManager.setHasRedownloadedMapsForES_3_3_1(this, true);
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Failed to force re-download of static map files: " + e.getMessage());
		}

		// MIGRATION: reset the local event update state so that all event data is re-downloaded once.
		try {
			if(!SettingsManager.getHasResetEventDataForES_3_3_2(this)) {
				List<Event> events = getDaoSession().getEventDao().loadAll();
				for(Event event : events) {
					event.setLastUpdated(null);
					event.setLastVersion(null);
					event.setCatchUpFrom(0);
					event.setCaughtUpThrough(null);
				}
				getDaoSession().getEventDao().updateInTx(events);
				// Set after the events are saved, so a failure repeats the reset on the next
				// launch.
				SettingsManager.setHasResetEventDataForES_3_3_2(this, true);
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Failed to force re-download of local event data: " + e.getMessage());
		}

		// Fire off the app data timer
		updateDataTask = new UpdateDataTask();
		
		// A daemon timer, so its thread never keeps the process alive on its own.
		updateTimer = new Timer("updateTimer", true);

		// Starts 2,000 ms after launch, then every updateTaskInterval (300,800 ms in production,
		// 60,800 ms otherwise). With fixed-rate scheduling, runs delayed while the process sleeps
		// fire back to back to catch up. The timer's thread only posts to updateHandler, so this
		// burst stays cheap.
		updateTimer.scheduleAtFixedRate(updateDataTask, 2000, updateTaskInterval);


		// On startup, if we are logged-in, refresh the user's profile
		if(esAccountManager.isLoggedIn(this)) {
			ESAccountManager.getInstance().updateProfile(this);
		}
	}

	public synchronized void fetchOrganizationCatalog(Context context) {
		new OrgCatalogDownloadTask(context).execute();
	}

	public synchronized void fetchOrganizationDetails(Long orgId) {
		OrgDetailsDownloadTask task = new OrgDetailsDownloadTask();
		task.execute(task.new Args(orgId));
	}

	public synchronized void fetchEventDetails(Long eventId, Boolean isInactive, String credential, String accountId,
			boolean forceRefresh, boolean silent, int attempt, String origin) {
		// If not given, an event is treated as inactive when its stored copy says so
		Boolean inactive;
		// A stored copy is consulted only when isInactive is null and a credential is given. It
		// yields true only if that copy exists and its IsActive is explicitly false. With no
		// credential, a null isInactive is passed on as null.
		if(isInactive == null && !TextUtils.isEmpty(credential)) {
			Event event = getDaoSession().getEventDao().load(eventId);
			inactive = event != null && event.getIsActive() != null && !event.getIsActive();
		}
		else {
			inactive = isInactive;
		}
		EventDownloadTask task = new EventDownloadTask();
		EventDownloadTask.Args args = task.new Args(eventId, inactive, credential, accountId, forceRefresh, silent, attempt, origin);
		// Runs on the thread pool, so several event downloads can proceed in parallel. The other
		// download tasks here use plain execute().
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}

	public synchronized void fetchEventAnnouncements(Long eventId) {
		new EventAnnouncementsDownloadTask(this, eventId).execute();
	}

	public synchronized void fetchBeaconMessage(Long eventId, String beaconUuid, Integer major, Integer minor) {
		BeaconMessageDownloadTask task = new BeaconMessageDownloadTask();
		task.execute(task.new Args(eventId, beaconUuid, major, minor));
	}

	public synchronized void reconcileAgenda(Long eventId) {
		String esAuthToken = getESAuthToken();
		if(esAuthToken != null) {
			new AgendaReconcileTask(esAuthToken, eventId).execute();
		}
	}

	// Returns the current auth token, or null if the session is not valid or the token is incomplete
	private synchronized String getESAuthToken() {
		ESAccountManager esAccountManager = ESAccountManager.getInstance();
		String authToken = null;
		if(esAccountManager.validateSession(getApplicationContext())) {
			ESAuthToken token = esAccountManager.getToken(getApplicationContext(), false);
			if(token != null && token.isComplete()) {
				authToken = token.getToken();
			}
		}
		return authToken;
	}

	private class UpdateDataTask extends TimerTask {

		public void run() {

			// Moves the work from the timer thread onto the thread that created updateHandler.
			// That is the thread that built this Application. The catch below keeps a failed
			// update from throwing out of the posted runnable.
			updateHandler.post(new Runnable() {
				public void run() {
					try {

						// If we are logged in, validate the session first
						if(ESAccountManager.getInstance().isLoggedIn(getApplicationContext())) {
							validateSession(true);
						}
						// If we are not logged in, immediately start the update data process
						else {
							updateData();
						}

					} catch (Exception e) {

						Log.w(TAG, "Error updating data: " + e.getMessage());
						if (e.getMessage() == null) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
}
