/*
 * Runs as the Android Application: onCreate sets up crash reporting, analytics, notification
 * channels and push, runs one-time data migrations, then starts a timer whose ticks call
 * updateData, which picks stale organizations, events, messages and the catalog to fetch.
 * AsyncTasks fetch JSON that parsers write into greenDAO tables through one lazily opened
 * DaoSession, announcing progress by broadcasts with TenantID, EventID and Success extras. A full
 * event parse needs the event already stored by the catalog parse, then pages through the update
 * stream and queues map downloads. Agenda changes are stored with isModified set, sent to the
 * server, and cleared by its replies.
 */
package com.telrerix.eventsential;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.Beacon;
import com.telrerix.eventsential.greendao.BeaconMessage;
import com.telrerix.eventsential.greendao.CustomListDefinition;
import com.telrerix.eventsential.greendao.CustomListItem;
import com.telrerix.eventsential.greendao.CustomListItemTag;
import com.telrerix.eventsential.greendao.DashboardItem;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.EventPushPreferences;
import com.telrerix.eventsential.greendao.EventTerminology;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.ExhibitorBooth;
import com.telrerix.eventsential.greendao.ExhibitorTag;
import com.telrerix.eventsential.greendao.Floorplan;
import com.telrerix.eventsential.greendao.Handout;
import com.telrerix.eventsential.greendao.Information;
import com.telrerix.eventsential.greendao.Message;
import com.telrerix.eventsential.greendao.NavMenuItem;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SessionSpeaker;
import com.telrerix.eventsential.greendao.SessionTag;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.Speaker;
import com.telrerix.eventsential.greendao.SpeakerTag;
import com.telrerix.eventsential.greendao.Tag;
import com.telrerix.eventsential.greendao.TagGroup;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantAlert;
import com.telrerix.eventsential.greendao.TenantNavMenuItem;
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup;
import com.telrerix.eventsential.greendao.TenantPushPreferences;
import com.telrerix.eventsential.greendao.TenantSocialProfile;
import com.telrerix.eventsential.greendao.UserRole;
import com.telrerix.eventsential.greendao.dao.AlertDao;
import com.telrerix.eventsential.greendao.dao.AppointmentDao;
import com.telrerix.eventsential.greendao.dao.BeaconDao;
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao;
import com.telrerix.eventsential.greendao.dao.CustomListDefinitionDao;
import com.telrerix.eventsential.greendao.dao.CustomListItemDao;
import com.telrerix.eventsential.greendao.dao.CustomListItemTagDao;
import com.telrerix.eventsential.greendao.dao.DaoMaster;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.DashboardItemDao;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.EventPushPreferencesDao;
import com.telrerix.eventsential.greendao.dao.EventTerminologyDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorBoothDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorTagDao;
import com.telrerix.eventsential.greendao.dao.FloorplanDao;
import com.telrerix.eventsential.greendao.dao.HandoutDao;
import com.telrerix.eventsential.greendao.dao.InformationDao;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao;
import com.telrerix.eventsential.greendao.dao.SessionTagDao;
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao;
import com.telrerix.eventsential.greendao.dao.SpeakerDao;
import com.telrerix.eventsential.greendao.dao.SpeakerTagDao;
import com.telrerix.eventsential.greendao.dao.TagDao;
import com.telrerix.eventsential.greendao.dao.TagGroupDao;
import com.telrerix.eventsential.greendao.dao.TenantAlertDao;
import com.telrerix.eventsential.greendao.dao.TenantDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemGroupDao;
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao;
import com.telrerix.eventsential.greendao.dao.TimelinePostDao;
import com.telrerix.eventsential.greendao.dao.UserRoleDao;
import com.telrerix.eventsential.model.CustomEventMenuItem;
import com.telrerix.eventsential.model.CustomOrgMenuItem;
import com.telrerix.eventsential.model.ESAccountInfo;
import com.telrerix.eventsential.model.ESAuthToken;
import com.telrerix.eventsential.util.DBHelper;
import com.telrerix.eventsential.util.NullNotificationFactory;
import com.telrerix.eventsential.util.SettingsManager;
import com.telrerix.eventsential.util.Tools;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetui.TweetUi;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import de.greenrobot.dao.query.QueryBuilder;
import io.fabric.sdk.android.Fabric;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application-wide holder for the shared database session, the currently selected event, and the
 * periodic data sync.
 *
 * Application-wide state for the selected event, plus methods that write greenDAO records, push
 * agenda changes to the server and broadcast updates. Most writers are synchronized on this
 * instance, so their database changes run one at a time.
 *
 * Application-wide instance; the event parser below runs on it and uses its DAO session, broadcast
 * and fetch helpers.
 *
 * Application class. Parses paged event update payloads into the local database and reports
 * progress through broadcasts.
 */
public class ApplicationManager extends MultiDexApplication {
	private static final String TAG = "ApplicationManager";
	/**
	 * The same database file name is passed as a literal to DBHelper in getDaoSession and
	 * resetDatabase, so both reach this one SQLite file.
	 */
	private static final String DB_NAME = "palermodb";

	/**
	 * Each _DEBUG/_RELEASE pair is copied into its instance field in onCreate according to
	 * isProduction; the sync code reads only the fields. For the all-messages refresh that is
	 * 900,000 ms in testing and 86,400,000 ms (one day) in production, compared in updateData
	 * against the last-checked timestamp kept by SettingsManager.
	 */
	private static final long updateIntervalAllMessages_DEBUG = 15 * 60 * 1000;  // 15 minutes
	private static final long updateIntervalAllMessages_RELEASE = 24 * 60 * 60 * 1000; // 1/day
	
	/**
	 * Active, selected organizations with Bologna content whose LastUpdated is older than now
	 * minus this value are fetched again by updateData: 300,000 ms in testing, 3,600,000 ms in
	 * production.
	 */
	private static final long updateIntervalBolognaOrg_DEBUG = 5 * 60 * 1000; // 5 minutes
	private static final long updateIntervalBolognaOrg_RELEASE = 60 * 60 * 1000; // 1 hour
	
	/**
	 * Minimum age of the organization catalog before updateData requests it again; a stored
	 * timestamp of 0 forces an immediate fetch regardless of this value.
	 */
	private static final long updateIntervalOrgCatalog_DEBUG = 15 * 60 * 1000;  // 15 minutes
	private static final long updateIntervalOrgCatalog_RELEASE = 24 * 60 * 60 * 1000; // 1/day
	
	/**
	 * pruneOrgConversations trims a conversation only when its profile's LastViewedConversation is
	 * older than now minus this: 300,000 ms in testing, 10,800,000 ms in production.
	 */
	private static final long orgMessagesPruneCutoff_DEBUG = 5 * 60 * 1000; // 5 minutes
	private static final long orgMessagesPruneCutoff_RELEASE = 3 * 60 * 60 * 1000; // 3 hours
	
	// The update task runs about once per 5 minutes; 800 msec are added as a buffer for timer drift.
	private static final long updateTaskInterval_RELEASE = 60 * 5 * 1000 + 800; // 60 seconds * 5 minutes, plus buffer time
	
	/**
	 * The open event is refreshed only when its age is strictly greater than this value. With a
	 * tick of exactly 300,000 ms, a refresh stamped at one tick would be exactly 300,000 ms old at
	 * the next and be skipped; the 300,800 ms task period makes it 300,800 ms old, so the selected
	 * event refreshes on every tick. The testing pair (60,000 and 60,800 ms) follows the same
	 * scheme.
	 */
	private static final long updateIntervalOpenEvent_RELEASE = 60 * 5 * 1000;  // 60 seconds * 5 minutes
	private static final long updateIntervalOpenEvent_DEBUG = 60 * 1000; // 60 seconds
	
	/**
	 * Applied by updateData to events other than the open one that start before now plus two days,
	 * including those already running, so they refresh hourly in production rather than daily.
	 */
	private static final long updateIntervalOtherCurrent_RELEASE = 60 * 60 * 1000;  // 60 seconds * 60 minutes
	private static final long updateIntervalOtherCurrent_DEBUG = 60 * 5 * 1000;  // 60 seconds * 5 minutes
	
	/**
	 * Staleness limit for every other tracked event: 86,400,000 ms in production, 900,000 ms in
	 * testing. An event never updated (lastUpdated null) is refreshed regardless of this value.
	 */
	private static final long updateIntervalOther_RELEASE = 24 * 60 * 60 * 1000; // 1/day
	private static final long updateIntervalOther_DEBUG = 15 * 60 * 1000;  // 15 minutes
	
	// In order to account for timer drift, I use a buffer for the update task
	private static final long updateTaskInterval_DEBUG = 60 * 1000 + 800; // 60 seconds, plus buffer time

	/**
	 * Assigned first thing in onCreate; getInstance returns null before then. Inner tasks and
	 * other classes reach the shared DAO session and broadcasts through it.
	 */
	private static ApplicationManager instance;

	/**
	 * Created lazily by getDefaultTracker and kept for the life of the process.
	 */
	private Tracker mTracker;

	/**
	 * Built during Application construction, which Android performs on the main thread, so this
	 * Handler is bound to the main looper. UpdateDataTask posts through it, moving each timer tick
	 * from the Timer's background thread onto the main thread before updateData touches the
	 * database or starts AsyncTasks.
	 */
	private final Handler updateHandler = new Handler();
	/**
	 * Held here only for other classes through the getters and setters below; nothing in this
	 * class reads or fills these lists.
	 */
	protected List<CustomOrgMenuItem> customOrgMenuItems = new ArrayList<>();
	protected List<CustomEventMenuItem> customEventMenuItems = new ArrayList<>();

	/**
	 * Plain holder set through setSelectedOrg; unlike selectedEvent, nothing in this class reads
	 * it.
	 */
	private Tenant selectedOrg = null;
    /**
     * The event currently open, possibly null. updateData gives it its own faster refresh path and
     * excludes it from the general loop; EventDownloadTask swaps in the freshly parsed object when
     * a download for the same ID completes.
     */
    private Event selectedEvent = null;
	/**
	 * Loaded from the terminology table by event ID in setSelectedEvent; parseFullEvent writes or
	 * deletes that row, so this copy reflects the state at the last setSelectedEvent call.
	 */
	private EventTerminology selectedEventTerminology = null;
	/**
	 * These interval fields hold either the _DEBUG or the _RELEASE constant, chosen once in
	 * onCreate and not changed afterwards.
	 */
	private long updateIntervalOther;
	private long updateIntervalOpenEvent;
	private long updateTaskInterval;
	
	private long updateIntervalAllMessages;
	private long orgMessagesPruneCutoff;

	/**
	 * Lazily opened by getDaoSession and then shared by all readers and writers for the life of
	 * the process; resetDatabase clears its entity cache but keeps the session object.
	 */
	private DaoSession daoSession = null;

	private long updateIntervalOtherCurrent;

	private long updateIntervalBolognaOrg;
	/**
	 * Starts at 1; only exposed through its getter and setter.
	 */
	private int beaconNotificationId = 1;

	private long updateIntervalOrgCatalog;

	/**
	 * Daemon Timer created in onCreate; it only posts UpdateDataTask ticks and does no database
	 * work itself.
	 */
	private Timer updateTimer;
	/**
	 * Decided from the API root in onCreate; selects the interval set, the analytics tracker and
	 * the push production flag.
	 */
	private boolean isProduction = false;

	/**
	 * Wall-clock milliseconds of the most recent activityPaused call, 0 until the first pause.
	 * updateData compares it with now to stop syncing once the app has been in the background for
	 * 10 minutes.
	 */
	private long whenLastActivityPaused;

	// Counts resumed activities to tell whether the app is visible.
	private int activityRefCount;

	// Holds whether or not the side nav should be rebuilt.
	private boolean rebuildNavMenu = false;

	// Whether to update the upcoming events the next time an event is opened
	private boolean shouldUpdateUpcomingEventsOnNextEventOpened = false;

	/**
	 * The single TimerTask scheduled in onCreate.
	 */
	private UpdateDataTask updateDataTask = null;

	// Tracks which tenants and events are currently being downloaded
	private boolean currentlyUpdatingTenants = false;
	/**
	 * IDs of events whose EventDownloadTask is in flight. Added in doInBackground and removed in
	 * onPostExecute, so a second silent download of the same event is refused while one runs.
	 */
	private ArrayList<Long> currentlyUpdatingEvents = new ArrayList<>();

	/**
	 * 600,000 ms; updateData compares against the same value written there as a literal.
	 */
	private static final long APP_INACTIVITY_CUTOFF = 10 * 60 * 1000; // 10 minutes
	
	/**
	 * Plain flag set by callers through setTabletMode; nothing here derives it.
	 */
	private boolean isTabletMode = false;

	/**
	 * Returns the Application assigned in onCreate, shared by the inner tasks and other classes.
	 */
	public static ApplicationManager getInstance() {
		return instance;
	}

	/**
	 * Synchronized so two threads asking at once still create a single tracker. The tracker ID is
	 * chosen from isProduction, which onCreate sets, so the first call is expected after onCreate
	 * has run.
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

		// Set before any other setup so that code reached later in onCreate, such as the
		// migrations calling getDaoSession and the Airship ready callback, can already rely on
		// getInstance.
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
			// Production timings: a 300,800 ms tick, the open event every 5 minutes, events
			// starting within two days hourly, the rest daily.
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
			// Testing timings shrink every interval so sync behaviour shows within minutes, for
			// example a 60,800 ms tick and a 60,000 ms open-event interval.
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
		
		// Crashlytics is built with disabled(false), so crash reporting runs in both production
		// and testing.
		CrashlyticsCore crashlyticsKit = new CrashlyticsCore.Builder().disabled(false).build();
	    // Fabric.with starts Crashlytics together with the Twitter core and tweet UI kits, which
	    // use the key pair read from resources just above.
	    Fabric.with(this, new Crashlytics.Builder().core(crashlyticsKit).build(), new TwitterCore(authConfig), new TweetUi());

        // Initialize Android Notification channels (API 26+)
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Channels exist only from API 26; getSystemService can return null, in which case no
            // channels are created and setup continues.
            NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                List<NotificationChannel> notificationChannels = new ArrayList<>();
                // The IDs "privateMessage", "announcement" and "org-announce" are what
                // notifications must name to post to these channels; private messages get high
                // importance, the two announcement channels default importance.
                notificationChannels.add(new NotificationChannel("privateMessage", getString(R.string.NotificationChannelMessagesName), NotificationManager.IMPORTANCE_HIGH));
                notificationChannels.add(new NotificationChannel("announcement", getString(R.string.NotificationChannelEventNotificationsName), NotificationManager.IMPORTANCE_DEFAULT));
                notificationChannels.add(new NotificationChannel("org-announce", getString(R.string.NotificationChannelOrgNotificationsName), NotificationManager.IMPORTANCE_DEFAULT));
                // This runs on every launch. For an ID that already exists Android only refreshes
                // the channel's name and keeps the user's own importance and sound choices.
                notificationManager.createNotificationChannels(notificationChannels);
                Log.v(TAG, "Created " + notificationChannels + " notification channels.");
            }
        }

		// Initialize the Urban Airship push notifications service
        AirshipConfigOptions.Builder builder = new AirshipConfigOptions.Builder()
                        .applyProperties(this, "airshipconfig.properties");
		// Airship's production flag follows the same API-root test, so testing builds and
		// production builds take different push setups from airshipconfig.properties.
		builder.setInProduction(isProduction);
		builder.setNotificationAccentColor(ContextCompat.getColor(this, R.color.ThemeColor));
		
		try
        {
			// takeOff returns at once; the ready callback runs later, enables push and user
			// notifications, installs NullNotificationFactory, turns off Airship location updates
			// and background location, then applies the current tags and named user through
			// updateUAProperties.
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
        	// A takeOff failure is logged and onCreate continues, so the app runs without push.
        	// Exceptions with no message get a stack trace instead, a pattern repeated throughout
        	// this class.
        	Log.e(TAG, "Unable to start push notifications services; disabling: " + e.getMessage());
        	if(e.getMessage() == null) {
				e.printStackTrace();
			}
        }

		// Initialize Flurry analytics
		String flurryApiKey = getString(R.string.FLURRY_APP_ID);
		// Flurry starts only when the app ID resource is non-empty; with an empty ID it stays off.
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
						// Only the trackingPreference key is acted on: its boolean becomes Google
						// Analytics' app-wide opt-out, read as false (tracking allowed) when the
						// key is absent.
						if(key.equals("trackingPreference")) {
							GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(getApplicationContext());
							googleAnalytics.setAppOptOut(preferences.getBoolean(key, false));
						}
					}
				});

		// MIGRATION: If pre-ES 4.0 account data exists, move it over to the ESAccountManager
		ESAccountManager esAccountManager = ESAccountManager.getInstance();
		// Each migration block is guarded by its own SettingsManager flag so it runs once per
		// install; all run before the timer starts, so the first sync already sees migrated data.
		if(!SettingsManager.getHasMigratedCredentialsForES_4_0(this)) {
			Log.d(TAG, "Migrating pre-ES 4.0 account data...");

			// Mode 0 is MODE_PRIVATE. Old credentials are copied only when at least one of ID,
			// email or password is non-empty.
			SharedPreferences prefsUser = getSharedPreferences("PALERMO_ACCOUNT", 0);
			String esProfileId = prefsUser.getString("ESPROFILEID", "");
			String esProfileEmail = prefsUser.getString("ESPROFILEEMAIL", "");
			String esProfilePassword = prefsUser.getString("ESPROFILEPASSWORD", "");
			if(!TextUtils.isEmpty(esProfileId) || !TextUtils.isEmpty(esProfileEmail) || !TextUtils.isEmpty(esProfilePassword)) {
				esAccountManager.setAccountInfo(this, prefsUser, new ESAccountInfo(esProfileId, esProfileEmail, esProfilePassword));
			}

			SharedPreferences prefsAuth = getSharedPreferences("PALERMO_AUTH", 0);
			String esAuthToken = prefsAuth.getString("ESAUTHTOKEN", "");
			String esAuthRefreshToken = prefsAuth.getString("ESAUTHREFRESHTOKEN", "");
			// Tokens are copied when either one is non-empty; both are written, so an empty one is
			// stored as empty.
			if(!TextUtils.isEmpty(esAuthToken) || !TextUtils.isEmpty(esAuthRefreshToken)) {
				esAccountManager.setESAccountAuthToken(this, prefsAuth, esAuthToken);
				esAccountManager.setESAccountRefreshToken(this, prefsAuth, esAuthRefreshToken);
			}

			// Set whether or not any old data was found, so this block never runs again.
			SettingsManager.setHasMigratedCredentialsForES_4_0(this, true);
		}

		// MIGRATION: for the update to Eventsential 3.x, the former "isSelected" flag set on events is replaced
		// by a list of "selected" tenant ID's.
		if(!SettingsManager.getHasPerformedFirstTimeES3Setup(this)) {

			// Clearing lastUpdated on every event makes updateData treat them as never updated (it
			// substitutes epoch 0), so each selected active event is downloaded again on the next
			// tick.
			EventDao eventDao = getDaoSession().getEventDao();
			SelectedTenantDao selectedTenantDao = getDaoSession().getSelectedTenantDao();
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
						// Only positive, distinct tenant IDs become SelectedTenant rows; several
						// selected events of one organization yield one row.
						if(event.getTenantId() != null && event.getTenantId() > 0 && !uniqueTenantIds.contains(event.getTenantId())) {
							selectedTenants.add(new SelectedTenant(event.getTenantId(), true, new Date(), false, false));
							uniqueTenantIds.add(event.getTenantId());
						}
					}

					selectedTenantDao.insertOrReplaceInTx(selectedTenants);
				}
			}
			catch(Exception e) {
				// On failure the done flag stays unset, so the whole block, including the
				// lastUpdated reset above, runs again on the next launch.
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
				// Protected events are those whose Authentication is neither null nor the literal
				// string "null", the text a JSON null can leave in this column.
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
						// Local selection is dropped and isSelectedInApi set instead, so these
						// events are kept as selected on the server side rather than locally.
						event.setIsSelected(false);
						event.setIsSelectedInApi(true);
					}
					eventDao.updateInTx(selectedLocalProtectedEvents);

					// Set the flag to show the prompt about protected events if the user is not logged in
					if(!esAccountManager.isLoggedIn(this)) {
						// The prompt is scheduled only for users who are not logged in; logged-in
						// users get no prompt, but their events are moved the same way.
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
			// Any exception leaves the migration flag unset, so the migration is tried again on
			// the next launch.
			Log.e(TAG, "Failed to check for pre-ES3 restricted events on the user's device: " + e.getMessage());
		}

		// MIGRATION: force a one-time re-download of the static map files for all locally-stored floor plans.
		try {
			if(!SettingsManager.getHasRedownloadedMapsForES_3_3_1(this)) {
				List<Floorplan> floorplans = getDaoSession().getFloorplanDao().loadAll();
				for(Floorplan floorplan : floorplans) {
					// Clearing filePath and setting needToDownload makes the final page of the
					// next update stream queue a FloorplanDownloadTask for each map, since that
					// step selects floorplans with NeedToDownload true.
					floorplan.setFilePath(null);
					floorplan.setNeedToDownload(true);
				}
				getDaoSession().getFloorplanDao().updateInTx(floorplans);
				SettingsManager.setHasRedownloadedMapsForES_3_3_1(this, true);
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Failed to force re-download of static map files: " + e.getMessage());
		}

		// MIGRATION: reset the local event update state so that all event data is re-downloaded once.
		try {
			// Resetting lastVersion, catchUpFrom (to 0), caughtUpThrough and lastUpdated makes the
			// next download of each event start without any stored version or catch-up position.
			if(!SettingsManager.getHasResetEventDataForES_3_3_2(this)) {
				List<Event> events = getDaoSession().getEventDao().loadAll();
				for(Event event : events) {
					event.setLastUpdated(null);
					event.setLastVersion(null);
					event.setCatchUpFrom(0);
					event.setCaughtUpThrough(null);
				}
				getDaoSession().getEventDao().updateInTx(events);
				SettingsManager.setHasResetEventDataForES_3_3_2(this, true);
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Failed to force re-download of local event data: " + e.getMessage());
		}

		// Fire off the app data timer
		updateDataTask = new UpdateDataTask();
		
		// A daemon Timer thread does not keep the process alive on its own.
		updateTimer = new Timer("updateTimer", true);

		// First tick after 2,000 ms, then every updateTaskInterval. scheduleAtFixedRate runs
		// missed ticks back to back after a delay; each tick only posts to the main handler, and
		// the lastUpdated stamps written by updateData keep back-to-back ticks from requesting the
		// same events again.
		updateTimer.scheduleAtFixedRate(updateDataTask, 2000, updateTaskInterval);


		// On startup, if we are logged-in, refresh the user's profile
		if(esAccountManager.isLoggedIn(this)) {
			// Refreshes the logged-in user's profile once at startup; updateData also calls
			// updateProfile on every tick that passes its online and visibility checks.
			ESAccountManager.getInstance().updateProfile(this);
		}
	}

	/**
	 * AsyncTask.execute uses the serial executor, so catalog fetches queue behind other execute()
	 * tasks; OrgCatalogDownloadTask also refuses to start while currentlyUpdatingTenants is set.
	 */
	public synchronized void fetchOrganizationCatalog(Context context) {
		new OrgCatalogDownloadTask(context).execute();
	}

	/**
	 * Downloads one organization's details on the serial executor; the task parses them, may fetch
	 * announcements and contacts and prune old conversations, and ends with an
	 * RD_Palermo_OrgLoaded broadcast.
	 */
	public synchronized void fetchOrganizationDetails(Long orgId) {
		OrgDetailsDownloadTask task = new OrgDetailsDownloadTask();
		task.execute(task.new Args(orgId));
	}

	/**
	 * The eight values go to EventDownloadTask.Args by position: the second becomes isPreview, the
	 * third eventCode, the fourth lastVersion, forceRefresh becomes notifyProgress, silent becomes
	 * reconcileAfter, attempt becomes catchUpFrom and origin becomes caughtUpThrough. updateData
	 * calls it with exactly those event fields in that order.
	 */
	public synchronized void fetchEventDetails(Long eventId, Boolean isInactive, String credential, String accountId,
			boolean forceRefresh, boolean silent, int attempt, String origin) {
		// If not given, an event is treated as inactive when its stored copy says so
		Boolean inactive;
		// The stored event is consulted only when no value is given and the credential is
		// non-empty: the value passed on is then true just when the event exists and its isActive
		// is false. Otherwise the argument is passed through unchanged, including null.
		if(isInactive == null && !TextUtils.isEmpty(credential)) {
			Event event = getDaoSession().getEventDao().load(eventId);
			inactive = event != null && event.getIsActive() != null && !event.getIsActive();
		}
		else {
			inactive = isInactive;
		}
		// THREAD_POOL_EXECUTOR lets event downloads run in parallel with each other and with
		// serial tasks; overlap for one event ID is limited by currentlyUpdatingEvents inside the
		// task.
		EventDownloadTask task = new EventDownloadTask();
		EventDownloadTask.Args args = task.new Args(eventId, inactive, credential, accountId, forceRefresh, silent, attempt, origin);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}

	/**
	 * Fetches announcements for one event; the task parses them with parseEventAnnouncements and
	 * finishes with an RD_Palermo_AlertsUpdated broadcast.
	 */
	public synchronized void fetchEventAnnouncements(Long eventId) {
		new EventAnnouncementsDownloadTask(this, eventId).execute();
	}

	/**
	 * Looks up the message tied to one beacon (UUID, major, minor) of an event; the task stores it
	 * only if that beacon is already in the local beacon table.
	 */
	public synchronized void fetchBeaconMessage(Long eventId, String beaconUuid, Integer major, Integer minor) {
		BeaconMessageDownloadTask task = new BeaconMessageDownloadTask();
		task.execute(task.new Args(eventId, beaconUuid, major, minor));
	}

	/**
	 * Without a usable token nothing is sent and nothing is broadcast; items keep isModified true,
	 * so the next reconciliation that has a token picks them up.
	 */
	public synchronized void reconcileAgenda(Long eventId) {
		String esAuthToken = getESAuthToken();
		if(esAuthToken != null) {
			new AgendaReconcileTask(esAuthToken, eventId).execute();
		}
	}

	// Returns the current auth token, or null if the session is not valid or the token is incomplete
	private String getESAuthToken() {
		// Returns a token only when validateSession succeeds and the stored token is complete. The
		// agenda and appointment senders skip their request when this is null, while the download
		// tasks pass the null on to NetworkDelegate.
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

	/**
	 * Runs on the Timer thread every updateTaskInterval and does nothing there except post to
	 * updateHandler.
	 */
	private class UpdateDataTask extends TimerTask {

		public void run() {

			updateHandler.post(new Runnable() {
				public void run() {
					try {

						// If we are logged in, validate the session first
						if(ESAccountManager.getInstance().isLoggedIn(getApplicationContext())) {
							// Logged-in users get their session validated first on a background
							// thread, and ValidateSessionTask then calls updateData from
							// onPostExecute on the main thread; logged-out users go straight to
							// updateData.
							validateSession(true);
						}
						// If we are not logged in, immediately start the update data process
						else {
							updateData();
						}

					} catch (Exception e) {

						// This Runnable runs on the main thread, so catching here keeps one
						// failing tick from crashing the app; the next tick tries again.
						Log.w(TAG, "Error updating data: " + e.getMessage());
						if (e.getMessage() == null) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

    // ##### Global inner classes ##### ##### ##### ##### ##### ##### ##### #####

    private class ValidateSessionTask extends AsyncTask<Void, Void, Void> {

        /**
         * When true, onPostExecute starts updateData after validation whether or not validation
         * succeeded or the device was online.
         */
        private boolean updateDataWhenFinished = false;

        public ValidateSessionTask(boolean updateDataWhenFinished) {
            this.updateDataWhenFinished = updateDataWhenFinished;
        }

        /**
         * Offline, validation is skipped; onPostExecute still runs, and updateData then returns at
         * its own online check.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to refresh auth token but no internet connection was found");
                return null;
            }

            // Login is checked again on the background thread, since the user may have logged out
            // between the tick and this run.
            ESAccountManager accountManager = ESAccountManager.getInstance();
            if (accountManager.isLoggedIn(getApplicationContext())) {
                accountManager.validateSession(getApplicationContext());
            }

            return null;
        }

        /**
         * onPostExecute runs on the main thread, so updateData runs there on this path just as on
         * the logged-out path.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (updateDataWhenFinished) {
                updateData();
            }
        }
    }

    // ##### General methods ##### ##### ##### ##### ##### ##### ##### #####

    private synchronized void validateSession(boolean updateDataWhenFinished) {
        // Uses the thread pool so validation does not wait behind serial-executor tasks such as
        // catalog or agenda requests.
        new ValidateSessionTask(updateDataWhenFinished).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Called on the main thread from each timer tick, directly or after session validation. It
     * only starts downloads; their results arrive later through task callbacks and broadcasts.
     */
    public synchronized void updateData() {
        if (!isOnline()) {
            return;
        }

        Date now = new Date();
        // Skip updates when the app has been in the background for 10 minutes or more
        if (!isAppVisible() && now.getTime() - whenLastActivityPaused >= 600000L) {
            // Background ticks stop once the last activity has been paused for 600,000 ms or more:
            // a pause at 12:00 lets the 12:09 tick through and stops the 12:10 tick. Before any
            // activity has ever paused, whenLastActivityPaused is 0, so an app with no visible
            // activity skips every tick.
            return;
        }

        // Only events stored with IsActive true are candidates for the general refresh loop below.
        EventDao eventDao = getDaoSession().getEventDao();
        List<Event> events = eventDao.queryBuilder()
                .where(EventDao.Properties.IsActive.eq(true)).list();

        Date lastUpdated;
        long updateInterval;

        // Ensures that profile information is kept up-to-date
        ESAccountManager.getInstance().updateProfile(this);

        // **************** UPDATE ORGS (ONLY IF BOLOGNA IS AVAILABLE) ****************
        Date boundaryDate = new Date(now.getTime() - updateIntervalBolognaOrg);
        // IDs of organizations the user has selected and that are still active; organization
        // refreshes are limited to these.
        Set<Long> selectedTenantIds = new HashSet<>();

        List<SelectedTenant> selectedTenants = getDaoSession().getSelectedTenantDao().queryBuilder().where(SelectedTenantDao.Properties.IsActive.eq(true)).list();
        for (SelectedTenant selectedTenant : selectedTenants) {
            selectedTenantIds.add(selectedTenant.getTenantId());
        }

        // An organization is fetched only if it is active, has Bologna content, was last updated
        // before the boundary, and is selected. Production example: updated 70 minutes ago,
        // boundary is now minus 60 minutes, so it is fetched.
        List<Tenant> tenants = getDaoSession().getTenantDao()
                .queryBuilder()
                .where(TenantDao.Properties.IsActive.eq(true), TenantDao.Properties.HasBologna.eq(true),
                        TenantDao.Properties.LastUpdated.lt(boundaryDate),
                        TenantDao.Properties.Id.in(selectedTenantIds)).list();
        for (Tenant tenant : tenants) {
            fetchOrganizationDetails(tenant.getId());
        }

        //Compute date range for events
        Calendar cal = Calendar.getInstance();
        // Events that ended 28 days or more ago are ignored entirely; an event that ended 27 days
        // ago is still refreshed.
        cal.setTime(now);
        cal.add(Calendar.DATE, -28);
        Date eventCutOffDate = cal.getTime();

        // Events starting before now plus two days use the shorter updateIntervalOtherCurrent;
        // this includes events already in progress.
        cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.DATE, 2);
        Date currentCutOffDate = cal.getTime();

        // Selective schedule, exhibitor and speaker update (based on whether or not the user has created a custom schedule for each event)

        /****BEGIN --- SYNCING SELECTED EVENT --- BEGIN*****/

        boolean selectedEventSpecialNeed = false;
        // The open event is synced only if it is active and its end date is after the 28-day
        // cutoff; its end date must be set.
        if (selectedEvent != null && selectedEvent.getIsActive() != null && selectedEvent.getIsActive() &&
                selectedEvent.getEndDate().after(eventCutOffDate)) {
            try {
                selectedEvent.refresh();  // Get the latest version of this object before checking for version changes or other methods that could use outdated data
                // A null lastUpdated becomes epoch 0, which the == 0 test below treats as needing
                // an update.
                lastUpdated = selectedEvent.getLastUpdated() != null ? selectedEvent.getLastUpdated() : new Date(0L);
                updateInterval = now.getTime() - lastUpdated.getTime();

                // Production example: last updated 300,800 ms ago against a 300,000 ms interval,
                // 300,800 > 300,000, so details are requested; at exactly 300,000 ms it would wait
                // for the next tick.
                if (lastUpdated.getTime() == 0L || updateInterval > updateIntervalOpenEvent) {
                    //1.  Request fresh event details
                    fetchEventDetails(selectedEvent.getId(), selectedEvent.getIsPreview(),
                            selectedEvent.getPreviewCode(), selectedEvent.getLastVersion(), false, true, selectedEvent.getCatchUpFrom(), selectedEvent.getCaughtUpThrough());

                    //2.  Ensure access to selected event if not already set
                    if (selectedEvent.getIsSelected() == null) {
                        // A null isSelected means the open event was never decided; it is marked
                        // selected, and the flag makes updateUAProperties run at the end so its
                        // push tag is added.
                        selectedEvent.setIsSelected(true);
                        selectedEventSpecialNeed = true;
                    }

                    //3.  Update 'last updated' time
                    selectedEvent.setLastUpdated(now);
                    // lastUpdated is stamped before the download finishes, so following ticks do
                    // not request it again while it is in flight, and a failed download still
                    // waits a full interval.
                    eventDao.update(selectedEvent);
                    // Reloads the entity after the write so the object held in selectedEvent
                    // matches the stored row before its time zone is regenerated.
                    selectedEvent.refresh();

                    //4.  Regenerate the time zone after the refresh
                    selectedEvent.generateTimeZone();

                    //5.  Send broadcast letting classes know that event data is available
                    sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, selectedEvent.getId(), true);
                }
            } catch (Exception e) {
                // A failure for the open event is logged; the other events below are still
                // processed.
                Log.e("ApplicationManager", "Failed to update selected event: " + e.getMessage());
            }
        }

        /****END --- SYNCING SELECTED EVENT --- END*****/

        /****BEGIN --- SYNCING EVENTS NOT ASSOCIATED TO SELECTED EVENT --- BEGIN*****/
        for (Event event : events) {
            // Skips inactive events, events that ended before the cutoff and the open event
            // handled above. getEndDate must be non-null for every active event reaching this
            // test.
            if (event.getIsActive() == null || !event.getIsActive() || (!event.getEndDate().after(eventCutOffDate)) || (selectedEvent != null && selectedEvent.getId().equals(event.getId()))) {
                continue;
            }

            // Same epoch-0 substitution as for the open event.
            lastUpdated = event.getLastUpdated() != null ? event.getLastUpdated() : new Date(0L);
            updateInterval = now.getTime() - lastUpdated.getTime();

            // Production example: an event starting tomorrow, last updated 90 minutes ago, has age
            // 5,400,000 > 3,600,000 and is refreshed; one starting next month with the same age
            // waits until its age exceeds 86,400,000.
            if ((lastUpdated.getTime() == 0L) ||
                    (event.getStartDate().before(currentCutOffDate) && updateInterval > updateIntervalOtherCurrent) ||
                    updateInterval > updateIntervalOther) {
                // Only selected events are downloaded. Each is stamped with now and broadcast
                // right after its request is queued; EventDownloadTask sends another broadcast
                // once the data is parsed.
                if (event.getIsSelected() != null && event.getIsSelected()) {
                    //1.  Request fresh event details
                    fetchEventDetails(event.getId(), event.getIsPreview(),
                            event.getPreviewCode(), event.getLastVersion(), false, true, event.getCatchUpFrom(), event.getCaughtUpThrough());
                    event.setLastUpdated(now);
                    eventDao.update(event);

                    // Send broadcast letting classes know that event data is available
                    sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, event.getId(), true);
                } else if (event.getIsSelected() == null) {
                    // An undecided event (isSelected null) is not downloaded; instead the reset
                    // calls drop greenDAO's cached relation lists so the getters below read
                    // sessions, appointments, alerts and exhibitors from the database again.
                    event.resetSessions();
                    event.resetAppointments();
                    event.resetAlerts();
                    event.resetExhibitors();

                    // The event becomes selected when any of those four relations has stored rows,
                    // and unselected otherwise; becoming selected sets the flag that refreshes
                    // push tags.
                    if (event.getSessions().isEmpty() && event.getAppointments().isEmpty() &&
                            event.getAlerts().isEmpty() && event.getExhibitors().isEmpty()) {
                        event.setIsSelected(false);
                    } else {
                        event.setIsSelected(true);
                        selectedEventSpecialNeed = true;
                    }
                    // Written even when set to false, so the event leaves the undecided state and
                    // is not examined again.
                    eventDao.update(event);
                }
            }
        }
        /****END --- SYNCING EVENTS NOT ASSOCIATED TO SELECTED EVENT --- END*****/

        // Update all messages if need be
        long lastUpdatedTimestamp = SettingsManager.getLastCheckedAllMessagesTimestamp(this);
        // Messages follow the same rule with a timestamp kept in SettingsManager: 0 means never
        // checked and forces a fetch.
        updateInterval = now.getTime() - lastUpdatedTimestamp;

        if (lastUpdatedTimestamp == 0 || updateInterval > updateIntervalAllMessages) {
            ESAccountManager.getInstance().fetchAllMessages(this);
        }

        // Update organization catalog if need be
        lastUpdatedTimestamp = SettingsManager.getLastUpdatedOrgCatalog(this);
        updateInterval = now.getTime() - lastUpdatedTimestamp;

        // Testing example: catalog fetched 16 minutes ago, 960,000 > 900,000, so it is requested
        // again. OrgCatalogDownloadTask writes the new timestamp only on success, so failures are
        // retried on the next tick.
        if (lastUpdatedTimestamp == 0 || updateInterval > updateIntervalOrgCatalog) {
            fetchOrganizationCatalog(this);
        }

        // Update relevant UA tag properties
        if (selectedEventSpecialNeed) {
            // Push tags are rebuilt here only when this tick changed some event's isSelected.
            updateUAProperties(this);
        }
    }

    /**
     * Replaces this event's local agenda state with the server's reconciliation message. Every
     * session, exhibitor, appointment and custom list item of the event is first cleared (not
     * modified, interest 0), so any item absent from the server's selections ends up at interest
     * 0. The resets are written before the message is parsed, so they stay written even if parsing
     * below throws.
     */
    private synchronized void updateDataFromReconciliation(String message, Long eventId) {
        // The method is synchronized like the flag writers, so a concurrent updateSessionFlag or
        // similar call waits until this reset-and-apply has finished.
        SessionDao sessionDao = getDaoSession().getSessionDao();
        ExhibitorDao exhibitorDao = getDaoSession().getExhibitorDao();
        AppointmentDao appointmentDao = getDaoSession().getAppointmentDao();
        CustomListItemDao customListItemDao = getDaoSession().getCustomListItemDao();

        // Sessions lose both their modified flag and interest level; only those listed in the
        // server's selections get an interest level back below.
        List<Session> sessions = sessionDao.queryBuilder()
                .where(SessionDao.Properties.EventId.eq(eventId)).list();
        for (Session session : sessions) {
            session.setIsModified(false);
            session.setInterestLevel(0);
        }
        sessionDao.updateInTx(sessions);

        List<Exhibitor> exhibitors = exhibitorDao.queryBuilder()
                .where(ExhibitorDao.Properties.EventId.eq(eventId)).list();
        for (Exhibitor exhibitor : exhibitors) {
            exhibitor.setIsModified(false);
            exhibitor.setInterestLevel(0);
        }
        exhibitorDao.updateInTx(exhibitors);


        // Appointments only lose isModified; their fields are overwritten below only if the server
        // returns them by client identifier.
        List<Appointment> appointments = appointmentDao.queryBuilder()
                .where(AppointmentDao.Properties.EventId.eq(eventId)).list();
        for (Appointment appointment : appointments) {
            appointment.setIsModified(false);
        }
        appointmentDao.updateInTx(appointments);


        List<CustomListItem> customListItems = customListItemDao.queryBuilder()
                .where(CustomListItemDao.Properties.EventId.eq(eventId)).list();
        for (CustomListItem customListItem : customListItems) {
            customListItem.setIsModified(false);
            customListItem.setInterestLevel(0);
        }
        customListItemDao.updateInTx(customListItems);

        try {
            JSONObject payload = new JSONObject(message);
            JSONObject agendaResponse = payload.optJSONObject("agenda");
            // selections and appointments both live under the "agenda" object, while "errors" is
            // read from the top level of the payload.
            JSONArray selections = agendaResponse.optJSONArray("selections");
            JSONArray appointmentData = agendaResponse.optJSONArray("appointments");
            JSONObject errors = payload.optJSONObject("errors");

            List<Session> resolvedSessions = new ArrayList<>();
            List<Exhibitor> resolvedExhibitors = new ArrayList<>();
            List<Appointment> resolvedAppointments = new ArrayList<>();
            List<CustomListItem> resolvedCustomListItems = new ArrayList<>();

            // Process selections (in agenda) as sessions, exhibitors or custom list items
            if (selections != null) {
                for (int i = 0; i < selections.length(); i++) {
                    JSONObject selection = selections.optJSONObject(i);
                    if (selection != null) {
                        // The same agendaItemID is tried as a session, then an exhibitor, then a
                        // custom list item; the first table holding that ID wins. An ID found in
                        // none is ignored, and every item not matched stays at interest 0.
                        Long id = selection.optLong("agendaItemID");
                        Session session = sessionDao.load(id);
                        if (session != null) {
                            // A missing interestLevel reads as 0, so a listed item without one
                            // also ends up at 0.
                            session.setInterestLevel(selection.optInt("interestLevel"));
                            session.setVersion(Tools.optString(selection, "version"));
                            session.setLastModified(Tools.parseDateString(Tools.optString(selection, "updatedOn")));
                            resolvedSessions.add(session);
                        } else {
                            Exhibitor exhibitor = exhibitorDao.load(id);
                            if (exhibitor != null) {
                                exhibitor.setInterestLevel(selection.optInt("interestLevel"));
                                exhibitor.setVersion(Tools.optString(selection, "version"));
                                exhibitor.setLastModified(Tools.parseDateString(Tools.optString(selection, "updatedOn")));
                                resolvedExhibitors.add(exhibitor);
                            } else {
                                CustomListItem customListItem = customListItemDao.load(id);
                                if (customListItem != null) {
                                    customListItem.setInterestLevel(selection.optInt("interestLevel"));
                                    customListItem.setVersion(Tools.optString(selection, "version"));
                                    customListItem.setLastModified(Tools.parseDateString(Tools.optString(selection, "updatedOn")));
                                    resolvedCustomListItems.add(customListItem);
                                }
                            }
                        }
                    }
                }

                // Update resolved items in database
                sessionDao.updateInTx(resolvedSessions);
                // Each list is written in its own transaction; an exception before this point
                // leaves all items at the cleared values written above.
                exhibitorDao.updateInTx(resolvedExhibitors);
                customListItemDao.updateInTx(resolvedCustomListItems);
            }


            // Process appointments
            if (appointmentData != null) {
                // Appointments are matched by clientIdentifier, not by server ID, so an
                // appointment created on this device and returned by the server updates its own
                // row.
                for (int i = 0; i < appointmentData.length(); i++) {
                    JSONObject appointment = appointmentData.optJSONObject(i);
                    if (appointment != null) {
                        String clientIdentifier = Tools.optString(appointment, "clientIdentifier");
                        Appointment existingAppointment = appointmentDao.queryBuilder()
                                .where(AppointmentDao.Properties.ClientIdentifier.eq(clientIdentifier)).unique();
                        // Missing or unparsable start and end times fall back to now, which is
                        // passed to Tools.parseDateString as the default.
                        Date startTime = Tools.parseDateString(Tools.optString(appointment, "startTime"), new Date());
                        Date endTime = Tools.parseDateString(Tools.optString(appointment, "endTime"), new Date());

                        // greenDAO's unique() throws when more than one row matches, so two stored
                        // appointments sharing a client identifier send this whole parse into the
                        // catch below.
                        if (existingAppointment != null) {
                            existingAppointment.setApiId(appointment.optLong("appointmentID"));
                            existingAppointment.setName(Tools.optString(appointment, "name"));
                            existingAppointment.setAboutContent(Tools.optString(appointment, "aboutContent"));
                            existingAppointment.setLocation(Tools.optString(appointment, "location"));

                            existingAppointment.setStartTime(startTime);
                            existingAppointment.setEndTime(endTime);

                            existingAppointment.setApiId(appointment.optLong("appointmentID"));
                            existingAppointment.setVersion(Tools.optString(appointment, "version"));
                            // isActive and isReadOnly read as false when absent, so a server entry
                            // without them is stored inactive and editable.
                            existingAppointment.setIsActive(appointment.optBoolean("isActive"));
                            existingAppointment.setIsReadOnly(appointment.optBoolean("isReadOnly"));
                            existingAppointment.setLastModified(Tools.parseDateString(Tools.optString(appointment, "updatedOn")));
                            resolvedAppointments.add(existingAppointment);
                        } else {
                            // No local appointment with this client identifier, so create one
                            Appointment newAppointment = new Appointment(null,
                                    clientIdentifier,
                                    appointment.optLong("appointmentID"),
                                    eventId,
                                    Tools.optString(appointment, "name"),
                                    Tools.optString(appointment, "aboutContent"),
                                    Tools.optString(appointment, "location"),
                                    startTime,
                                    endTime,
                                    Tools.optString(appointment, "version"),
                                    null,
                                    appointment.optBoolean("isActive"),
                                    appointment.optBoolean("isReadOnly"),
                                    new Date(),
                                    false);
                            // With a null primary key, insertOrReplaceInTx inserts this as a new
                            // row and assigns its local ID.
                            resolvedAppointments.add(newAppointment);
                        }
                    }
                }

                // Update resolved items in database
                appointmentDao.insertOrReplaceInTx(resolvedAppointments);

            }

            // Log errors that may have been returned
            if (errors != null && errors.length() > 0) {
                // Errors reported by the server are only logged; the selections and appointments
                // above are still applied.
                Log.e("ApplicationManager", "Agenda reconciliation errors: " + errors.toString());
            }

            // Send broadcast letting classes know that data is available
            sendUpdateBroadcast("RD_Palermo_ScheduleUpdated", null, eventId, true);
            // Reconciliation announces schedule, exhibitor and speaker updates for the event;
            // receivers for custom lists get no broadcast here.
            sendUpdateBroadcast("RD_Palermo_ExhibitorsUpdated", null, eventId, true);
            sendUpdateBroadcast("RD_Palermo_SpeakersUpdated", null, eventId, true);

        } catch (Exception e) {
            // A parse failure here still leaves every item of the event cleared by the resets
            // above, and sends no broadcast.
            Log.e("ApplicationManager", "Error attempting to update agenda data based on server response: " + e.getMessage());
            if (e.getMessage() == null)  {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens the database the first time any caller needs it and returns the same session
     * afterwards; synchronized so two threads cannot open two helpers.
     */
    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            DBHelper helper = new DBHelper(this.getApplicationContext(), "palermodb", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            // The local variable shadows the field; setDaoSession stores it, so both branches
            // return the same cached session.
            DaoSession daoSession = new DaoMaster(db).newSession();
            setDaoSession(daoSession);
            return daoSession;
        }
        return daoSession;
    }

    // ##### Getters and setters ##### ##### ##### ##### ##### ##### ##### #####

    public void sendUpdateBroadcast(String message, Long tenantId, Long eventId, boolean success) {
        // The three extras are put on every broadcast from this method. A null tenantId or eventId
        // is still put, and getLongExtra on the receiver then yields its default value.
        Intent intent = new Intent(message);
        intent.putExtra("TenantID", tenantId);
        intent.putExtra("EventID", eventId);
        intent.putExtra("Success", success);

        sendBroadcast(intent);
    }

    private void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /**
     * Applies the server's reply to one agenda item sent by AgendaUpdateTask or
     * AppointmentUpdateTask: the stored item takes the returned version and updatedOn and loses
     * its isModified flag, so the next reconciliation no longer sends it.
     */
    private synchronized void updateDataFromAgendaUpdate(String responseJSON, String userActivityKind, Long userActivityApiId, UUID userActivityClientId) {
        if (responseJSON == null || userActivityKind == null) {
            Log.e("ApplicationManager", "No response JSON received or unspecified kind; aborting.");
            return;
        }

        JSONObject responseObject = null;

        // An unparsable body only logs here; responseObject stays null and the next check returns.
        try {
            responseObject = new JSONObject(responseJSON);
        } catch (JSONException je) {
            Log.e("ApplicationManager", "Error parsing JSON response: " + je.getMessage());
            if (je.getMessage() == null) je.printStackTrace();
        }

        if (responseObject == null) {
            Log.e("ApplicationManager", "Error parsing agenda data: response was null");
            return;
        }

        try {
            // Dates and times are supplied by ES server in ISO 8601 time in UTC, and need to be handled accordingly
            SimpleDateFormat currentParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // The pattern treats the trailing Z as a literal, so the UTC zone must be set
            // explicitly; without it the time would be read in the device's zone.
            currentParser.setTimeZone(TimeZone.getTimeZone("UTC"));

            // line up which object to update and set each updateable field.
            if (userActivityKind.equals("session")) {
                // Sessions and exhibitors are stored under their server IDs (parseEventUpdateData
                // uses the JSON "id"), so the API ID is looked up as the local primary key.
                if (userActivityApiId == null) {
                    Log.e("ApplicationManager", "API ID was null, so couldn't update database record");
                    return;
                }

                Session mySession = getDaoSession().getSessionDao().queryBuilder().where(SessionDao.Properties.Id.eq(userActivityApiId)).unique();
                if (mySession == null) {
                    Log.e("ApplicationManager", "Could not find session record; aborting.");
                    return;
                }

                // version + isModified flag + lastModified time
                mySession.setVersion(Tools.optString(responseObject, "version"));
                // parse throws if updatedOn is absent or not in the pattern; the catch below then
                // skips the save, the item keeps isModified true, and reconciliation sends it
                // again later.
                mySession.setLastModified(currentParser.parse(Tools.optString(responseObject, "updatedOn")));
                mySession.setIsModified(false);

                getDaoSession().getSessionDao().update(mySession);
            } else if (userActivityKind.equals("exhibitor")) {
                if (userActivityApiId == null) {
                    Log.e("ApplicationManager", "API ID was null, so couldn't update database record");
                    return;
                }

                Exhibitor myExhibitor = getDaoSession().getExhibitorDao().queryBuilder().where(ExhibitorDao.Properties.Id.eq(userActivityApiId)).unique();
                if (myExhibitor == null) {
                    Log.e("ApplicationManager", "Could not find exhibitor record; aborting.");
                    return;
                }

                // version + isModified flag + lastModified time
                myExhibitor.setVersion(Tools.optString(responseObject, "version"));
                myExhibitor.setLastModified(currentParser.parse(Tools.optString(responseObject, "updatedOn")));
                myExhibitor.setIsModified(false);

                getDaoSession().getExhibitorDao().update(myExhibitor);
            } else if (userActivityKind.equals("appointment")) {
                // get our client identifier from the UserActivity obj, and find our matching appointment record
                Appointment myAppointment = getDaoSession().getAppointmentDao().queryBuilder().where(AppointmentDao.Properties.ClientIdentifier.eq(userActivityClientId.toString())).unique();
                // Appointments are found by the client UUID chosen on the device;
                // userActivityClientId must be non-null on this path, which AppointmentUpdateTask
                // supplies.
                if (myAppointment == null) {
                    Log.e("ApplicationManager", "Could not load appointment record; aborting.");
                    return;
                }

                // set our API ID from the response object. ClientIdentifier field we will assume is still the same
                myAppointment.setApiId(responseObject.optLong("appointmentID"));

                // version + isModified flag + lastModified time
                myAppointment.setVersion(Tools.optString(responseObject, "version"));
                myAppointment.setLastModified(currentParser.parse(Tools.optString(responseObject, "updatedOn")));
                myAppointment.setIsModified(false);

                // we've updated the agenda item, so update the local database
                getDaoSession().getAppointmentDao().update(myAppointment);
            } else {
                // Any other kind changes nothing and sends no broadcast.
                Log.e("ApplicationManager", "Unrecognized kind, cannot update data. Aborting.");
                return;
            }

            // broadcast our changes so that the relevant fragments can update their UI
            if ((userActivityKind.equals("session")) || (userActivityKind.equals("appointment"))) {
                // Sessions and appointments trigger the schedule broadcast, exhibitors their own;
                // neither carries an event ID.
                sendUpdateBroadcast("RD_Palermo_ScheduleUpdated", null, null, true);
            } else if (userActivityKind.equals("exhibitor")) {
                sendUpdateBroadcast("RD_Palermo_ExhibitorsUpdated", null, null, true);
            }

        } catch (Exception e) {
            Log.e("ApplicationManager",  "Error attempting to update agenda data based on server response: " + e.getMessage());
            if (e.getMessage() == null) e.printStackTrace();
        }

    }

    /**
     * Fire-and-forget: the caller has already written the local row, and without a token the
     * server is not told now; the item keeps isModified true for later reconciliation.
     */
    private void updateAgendaItem(String itemType, Long itemId, Long eventId, Integer interestLevel, String version, Date itemUpdatedOn) {
        // get the ES auth token, and if it's not null, then proceed with updating the agenda item on the server
        String authToken = getESAuthToken();
        if (authToken != null) {
            // type of update in this case is one of our different agenda item types
            AgendaUpdateTask taskWithSessionArgs = new AgendaUpdateTask();
            // execute uses the serial executor, so updates from successive flag changes are sent
            // in the order they were made.
            taskWithSessionArgs.execute(taskWithSessionArgs.new Args(authToken, itemType, itemId, eventId, interestLevel, version, itemUpdatedOn));
        }
    }

    /**
     * Sets a session's interest level locally, tells the server, and keeps its parent consistent:
     * a parent is flagged when any child is, and unflagged once no active child is left flagged.
     * The id must name a stored session.
     */
    public synchronized void updateSessionFlag(Long id, Long eventId, Integer sessionFlag) {

        Session mySession = null;

        SessionDao localSessionDao = getDaoSession().getSessionDao();
        mySession = localSessionDao.load(id);

        // isModified marks the row for AgendaReconcileTask until the server acknowledges it
        // through updateDataFromAgendaUpdate.
        mySession.setInterestLevel(sessionFlag);
        mySession.setIsModified(true);
        mySession.setLastModified(new Date());
        localSessionDao.update(mySession);

        // send the server a heads up to modify this session accordingly
        updateAgendaItem("session", id, eventId, sessionFlag, mySession.getVersion(), new Date());

        // Broadcast before the parent is handled; a parent change recurses and sends its own
        // request and broadcast.
        sendUpdateBroadcast("RD_Palermo_ScheduleUpdated", null, eventId, true);

        // see if we have a parent session, handle it accordingly
        Session parentSession = mySession.getParent();

        if (parentSession != null) {
            // Example: a child is set to 1 while its parent is at 0, so the parent is set to 1
            // through a recursive call, which in turn checks the parent's own parent. A parent
            // already at 1 is left alone.
            if (sessionFlag == 1 && parentSession.getInterestLevel() != 1) {
                updateSessionFlag(parentSession.getId(), eventId, sessionFlag);
            } else if (sessionFlag == 0) {
                // we may need to adjust the status of the parent session, but first we need to figure out whether or not there are any other child sessions flagged for My Agenda.
                QueryBuilder queryBuilder = localSessionDao.queryBuilder().where(
                        SessionDao.Properties.ParentSessionId.eq(parentSession.getId()),
                        SessionDao.Properties.IsActive.eq(true),
                        SessionDao.Properties.InterestLevel.eq(1));

                // The child was written as 0 before this count, so it is not counted; the parent
                // is cleared only when no other active child has interest 1. Flag values other
                // than 0 and 1 leave the parent untouched.
                if (queryBuilder.count() == 0) {
                    updateSessionFlag(parentSession.getId(), eventId, sessionFlag);
                }

            }
        }
    }

    /**
     * Sets one flag value on a batch of sessions in one transaction. Unlike updateSessionFlag it
     * sends nothing to the server; the rows are only marked isModified, so the next
     * AgendaReconcileTask carries them. The caller's list is changed in place.
     */
    public synchronized void bulkUpdateSessionFlags(List<Session> sessionList, Long parentSessionId, Long eventId, Integer sessionFlag) {
        Session parentSession = null;

        SessionDao localSessionDao = getDaoSession().getSessionDao();

        List<Long> sessionIds = new ArrayList<>();
        // Changes are made on the passed objects only; nothing is written until the single
        // updateInTx below.
        for (Session thisSession: sessionList) {
            sessionIds.add(thisSession.getId());
            thisSession.setInterestLevel(sessionFlag);
            thisSession.setIsModified(true);
            thisSession.setLastModified(new Date());
        }

        // if there is a parent session ID passed in, update the flag value of the parent session as well, if necessary
        if (parentSessionId != null) {
            // The parent's stored level decides whether it must change; an ID with no stored
            // session is ignored.
            parentSession = localSessionDao.load(parentSessionId);

            if (parentSession != null) {
                // if we are trying to update a child session to not be on the agenda, make sure that there are in fact no child sessions of the parent on the agenda
                QueryBuilder queryBuilder = localSessionDao.queryBuilder().where(
                        SessionDao.Properties.ParentSessionId.eq(parentSessionId),
                        SessionDao.Properties.Id.notIn(sessionIds),
                        SessionDao.Properties.InterestLevel.eq(1));

                // The count excludes the batch's own IDs because their new values are not yet
                // written and the database still holds the old ones. Example: unflagging 3 of 4
                // children while the fourth is at 1 gives a count of 1, so the parent stays
                // flagged.
                if ((sessionFlag == 1 && parentSession.getInterestLevel().intValue() != 1) || (sessionFlag == 0 && queryBuilder.count() == 0)) {

                    // update the flag on this parent session, then add it to the list for bulk update later
                    parentSession.setInterestLevel(sessionFlag);
                    parentSession.setIsModified(true);
                    parentSession.setLastModified(new Date());
                    // The parent is appended to the caller's list so it is saved in the same
                    // transaction.
                    sessionList.add(parentSession);

                }
            }
        }

        // make all of the necessary changes in one batch transaction
        localSessionDao.updateInTx(sessionList);

        // send a single generic schedule update broadcast for the whole batch
        sendUpdateBroadcast("RD_Palermo_ScheduleUpdated", null, eventId, true);
    }

    /**
     * Same pattern as updateSessionFlag without parent handling; an ID with no stored exhibitor is
     * ignored.
     */
    public synchronized void updateExhibitorFlag(Long id, Long eventId, Integer exhibitorFlag) {

        Exhibitor myExhibitor = null;

        ExhibitorDao localExhibitorDao = getDaoSession().getExhibitorDao();
        myExhibitor = localExhibitorDao.load(id);

        if (myExhibitor != null) {
            myExhibitor.setInterestLevel(exhibitorFlag);
            myExhibitor.setIsModified(true);
            myExhibitor.setLastModified(new Date());
            localExhibitorDao.update(myExhibitor);

            // send the server a heads up to modify this exhibitor accordingly
            updateAgendaItem("exhibitor", id, eventId, exhibitorFlag, myExhibitor.getVersion(), new Date());

            sendUpdateBroadcast("RD_Palermo_ExhibitorsUpdated", null, eventId, true);
        }
    }

    /**
     * Same pattern for custom list items; the id must name a stored item, since the load result is
     * used directly.
     */
    public synchronized void updateCustomItemFlag(Long id, Long eventId, Integer itemFlag) {

        CustomListItemDao localCustomItemDao = getDaoSession().getCustomListItemDao();
        CustomListItem myCustomItem = localCustomItemDao.load(id);

        myCustomItem.setInterestLevel(itemFlag);
        myCustomItem.setIsModified(true);
        myCustomItem.setLastModified(new Date());
        localCustomItemDao.update(myCustomItem);

        // send the server a heads up to modify this custom agenda item accordingly
        updateAgendaItem("custom", id, eventId, itemFlag, myCustomItem.getVersion(), new Date());

        // The action embeds the list definition ID, e.g. "RD_CustomListID_42" for definition "42",
        // so only receivers registered for that list react.
        sendUpdateBroadcast("RD_CustomListID_[id]".replace("[id]", myCustomItem.getListDefinitionId()), null, eventId, true);

    }

    /**
     * Marks an event announcement seen or unseen locally only; an unknown ID does nothing.
     */
    public synchronized void updateAlertFlag(Long alertId, Boolean alertSeen) {
        AlertDao localAlertDao = getDaoSession().getAlertDao();
        Alert myAlert = localAlertDao.load(alertId);

        if (myAlert == null) return;

        myAlert.setSeen(alertSeen);
        localAlertDao.update(myAlert);

        sendUpdateBroadcast("RD_Palermo_AlertsUpdated", null, myAlert.getEventId(), true);
    }

    /**
     * Same for organization announcements; the broadcast carries the tenant ID instead of an event
     * ID.
     */
    public synchronized void updateTenantAlertFlag(Long tenantAlertId, Boolean seen) {
        // get the tenant alert from the DB
        TenantAlertDao localTenantAlertDao = getDaoSession().getTenantAlertDao();
        TenantAlert alert = localTenantAlertDao.load(tenantAlertId);

        // if found, then update it
        if (alert != null) {
            alert.setSeen(seen);
            localTenantAlertDao.update(alert);

            sendUpdateBroadcast("RD_Palermo_TenantAlertsUpdated", alert.getTenantId(), null, true);
        }
    }

    /**
     * The read flag is stored locally only. The broadcast uses the selected event's ID rather than
     * the message's own event, and is skipped when no event is selected.
     */
    public synchronized void updateBeaconMessageFlag(Long messageId, Boolean isRead) {
        BeaconMessageDao localBeaconMessageDao = getDaoSession().getBeaconMessageDao();
        BeaconMessage message = localBeaconMessageDao.load(messageId);

        if (message != null) {
            message.setIsRead(isRead);
            localBeaconMessageDao.update(message);

            if (getSelectedEvent() != null) {
                sendUpdateBroadcast("RD_Palermo_AlertsUpdated", null, getSelectedEvent().getId(), true);
            }
        }
    }

    // return the current event, could be null
    @Nullable
    public Event getSelectedEvent() {
        return selectedEvent;
    }
    /**
     * Also regenerates the event's time zone and loads its terminology; passing null clears the
     * event but leaves the previous terminology in place.
     */
    public synchronized void setSelectedEvent(Event inSelectedEvent) {
        selectedEvent = inSelectedEvent;
        if (selectedEvent != null) {
            // generate time zone for formatting dates
            selectedEvent.generateTimeZone();

            // retrieve the terminology for the selected event
            selectedEventTerminology = getDaoSession().getEventTerminologyDao().load(selectedEvent.getId());
        }
    }

    @Nullable
    public EventTerminology getSelectedEventTerminology() {
        return selectedEventTerminology;
    }

    /**
     * Stores a new or edited appointment as given, with the caller setting its fields and flags,
     * then sends a createOrUpdate request keyed by its client UUID. A null input is ignored.
     */
    public synchronized void addOrUpdateAppointment(Appointment inputAppointment) {
        AppointmentDao localAppointmentDao = getDaoSession().getAppointmentDao();

        if (inputAppointment == null) {
            return;
        }

        // store the appointment in the database
        localAppointmentDao.insertOrReplace(inputAppointment);

        // take this item, update it on server
        try {
            // UUID.fromString throws for a client identifier that is not a UUID string; that
            // failure is logged, the local row stays, and the schedule broadcast still goes out.
            updateAppointment(UUID.fromString(inputAppointment.getClientIdentifier()), inputAppointment.getApiId(), "createOrUpdate", inputAppointment.getStartTime(), inputAppointment.getEndTime(), inputAppointment.getLocation(), inputAppointment.getName(), inputAppointment.getAboutContent(), inputAppointment.getIsActive(), inputAppointment.getEventId(), new Date(), inputAppointment.getVersion());
        } catch (Exception ex) {
            Log.e("ApplicationManager", "Unable to update appointment: " + ex.getMessage());
            if (ex.getMessage() == null) ex.printStackTrace();
        }

        sendUpdateBroadcast("RD_Palermo_ScheduleUpdated", null, inputAppointment.getEventId(), true);

    }

    /**
     * Sends one appointment through AppointmentUpdateTask when a token is available. isActive must
     * be non-null; unboxing a null throws, which both callers' catch blocks log.
     */
    private void updateAppointment(UUID userActivityClientId, Long userActivityApiId, String userActivityKind, Date userActivityStartDate, Date userActivityEndDate, String userActivityLocation, String userActivityName, String userActivityDetails, Boolean userActivityIsActive, Long userActivityEventID, Date userActivityLastModified, String version) {
        // get the ES auth token, and if it's not null, then proceed with updating the appointment on the server
        String authToken = getESAuthToken();
        if (authToken != null) {

            AppointmentUpdateTask taskWithAppointmentArgs = new AppointmentUpdateTask();
            taskWithAppointmentArgs.execute(taskWithAppointmentArgs.new Args(authToken, userActivityClientId, userActivityApiId, userActivityKind, userActivityStartDate, userActivityEndDate, userActivityLocation, userActivityName, userActivityDetails, userActivityIsActive.booleanValue(), userActivityEventID, userActivityLastModified, version));
        }
    }

    /**
     * Soft delete: the appointment stays in the database as inactive and modified, and a "delete"
     * request is sent with its client UUID. Only appointments already stored, with a positive
     * local ID, are handled.
     */
    public synchronized void deactivateAppointment(Appointment inputAppointment) {
        AppointmentDao localAppointmentDao = getDaoSession().getAppointmentDao();

        if (inputAppointment == null || inputAppointment.getId() == null || inputAppointment.getId() <= 0L) {
            return;
        }

        // mark the appointment inactive instead of deleting it
        inputAppointment.setIsActive(false);
        inputAppointment.setIsModified(true);
        inputAppointment.setLastModified(new Date());

        // update the entry in the database
        localAppointmentDao.update(inputAppointment);

        // take this item, update it on server
        try {
            updateAppointment(UUID.fromString(inputAppointment.getClientIdentifier()), inputAppointment.getApiId(), "delete", inputAppointment.getStartTime(), inputAppointment.getEndTime(), inputAppointment.getLocation(), inputAppointment.getName(), inputAppointment.getAboutContent(), inputAppointment.getIsActive(), inputAppointment.getEventId(), new Date(), inputAppointment.getVersion());
        } catch (Exception ex) {
            Log.e("ApplicationManager", "Unable to deactivate appointment: " + ex.getMessage());
            if (ex.getMessage() == null) ex.printStackTrace();
        }

        sendUpdateBroadcast("RD_Palermo_ScheduleUpdated", null, inputAppointment.getEventId(), true);
    }

    /**
     * Keeps at most the 20 newest organization-level messages of each conversation not viewed
     * within orgMessagesPruneCutoff; event messages (EventId set and non-zero) are left alone.
     * Production example: a conversation last viewed four hours ago with 35 such messages keeps
     * its 20 newest; one viewed an hour ago keeps all.
     */
    private void pruneOrgConversations(@NonNull Long id) {
        // create DB tools
        TenantSocialProfileDao localTenantSocialProfileDao = getDaoSession().getTenantSocialProfileDao();
        // LastViewedConversation is compared as epoch milliseconds; profiles without a value are
        // skipped, so conversations never marked viewed are kept whole.
        MessageDao localMessageDao = getDaoSession().getMessageDao();

        // get the current timestamp and calculate the stale cutoff time based on the pre-defined cutoff length
        long startTimeForPruning = new Date().getTime() - orgMessagesPruneCutoff;

        // get the list of stale convos from the profile table, skipping profiles with no last-viewed time
        List<TenantSocialProfile> listOfTenantProfiles = localTenantSocialProfileDao.queryBuilder().
                where(
                        TenantSocialProfileDao.Properties.TenantId.eq(id),
                        TenantSocialProfileDao.Properties.LastViewedConversation.isNotNull(),
                        TenantSocialProfileDao.Properties.LastViewedConversation.lt(startTimeForPruning)
                ).list();

        // iterate through the list of stale convos and save the most-recent 20 messages of each
        for (TenantSocialProfile thisTenantProfile : listOfTenantProfiles) {
            // first, create a set of IDs of the 20 most-recent messages in this convo. used in later step
            // get list of the top 20
            List<Message> localConvoList = localMessageDao.queryBuilder()
                    .where(
                            MessageDao.Properties.TenantId.eq(id),
                            MessageDao.Properties.OtherPartyId.eq(thisTenantProfile.getUserId())
                    ).whereOr(MessageDao.Properties.EventId.isNull(), MessageDao.Properties.EventId.eq(0L))
                    .orderDesc(MessageDao.Properties.Timestamp)
                    .limit(20).list();

            // create the set of IDs, which will then be used to delete the rest of the messages in this convo
            Set<String> topMessageIDs = new HashSet<>();

            // iterate through list of 20 and add IDs to set
            for (Message thisMessage : localConvoList) {
                // The kept IDs feed the notIn condition of the delete below, which uses the same
                // tenant, other-party and null-or-zero event filter; deleting without detaching
                // leaves any cached message objects in memory.
                topMessageIDs.add(thisMessage.getId());
            }

            // now delete the rest of the messages associated with the convo
            localMessageDao.queryBuilder()
                    .where(
                            MessageDao.Properties.TenantId.eq(id),
                            MessageDao.Properties.OtherPartyId.eq(thisTenantProfile.getUserId()),
                            MessageDao.Properties.Id.notIn(topMessageIDs)
                    ).whereOr(MessageDao.Properties.EventId.isNull(), MessageDao.Properties.EventId.eq(0L))
                    .buildDelete()
                    .forCurrentThread().executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * Parses one organization by wrapping it as {"organizations": [org]} and reusing
     * parseOrganizationList, so single and catalog parsing share all storage rules. Returns the
     * tenant only when exactly one was parsed; otherwise logs and returns null.
     */
    public synchronized Tenant parseOrganizationDetails(JSONObject singleOrgJSON) {
        Tenant myTenant = null;

        try {
            JSONObject organizationsJSON = new JSONObject();
            JSONArray organizationsArray = new JSONArray();
            organizationsArray.put(singleOrgJSON);
            organizationsJSON.put("organizations", organizationsArray);

            List<Tenant> organizationList = parseOrganizationList(organizationsJSON);

            if (organizationList != null && organizationList.size() == 1) {
                myTenant = organizationList.get(0);
            } else {
                if (organizationList != null) {
                    Log.e("ApplicationManager", "Expected one organization record, but found " + organizationList.size());
                } else {
                    Log.e("ApplicationManager", "Expected one organization record, but the response was null");
                }
            }
        } catch (Exception e) {
            Log.e("ApplicationManager", "Exception caught while parsing tenant data: " + e.getMessage());
            if (e.getMessage() == null) e.printStackTrace();
        }
        return myTenant;
    }

    /**
     * Parses the "organizations" array into tenants, their short-form events and Bologna nav
     * menus. All database writes happen after the loop, so an exception anywhere in the payload
     * writes nothing and returns null. A payload without the array returns an empty list.
     */
    public synchronized List<Tenant> parseOrganizationList(JSONObject json) {
        try {
            JSONArray orgsJson = json.optJSONArray("organizations");
            // Only organizations that sent a menu have their stored menu replaced; others keep
            // theirs.
            List<Long> organizationsWithMenuData = new ArrayList<Long>();

            TenantDao tenantDao = getDaoSession().getTenantDao();
            EventDao eventDao = getDaoSession().getEventDao();
            TenantNavMenuItemDao tenantNavMenuItemDao = getDaoSession().getTenantNavMenuItemDao();
            TenantNavMenuItemGroupDao tenantNavMenuItemGroupDao = getDaoSession().getTenantNavMenuItemGroupDao();

            List<Tenant> tenants = new ArrayList<Tenant>();
            List<Event> events = new ArrayList<Event>();
            List<TenantNavMenuItem> navMenuItems = new ArrayList<TenantNavMenuItem>();
            List<TenantNavMenuItemGroup> navMenuGroups = new ArrayList<TenantNavMenuItemGroup>();

            if (orgsJson != null) {
                int orgsCount = orgsJson.length();
                for(int i = 0; i < orgsCount; i++) {
                    JSONObject thisOrgJson = orgsJson.optJSONObject(i);
                    if (thisOrgJson != null) {
                        // A missing id reads as 0.
                        long thisOrgId = thisOrgJson.optLong("id");

                        Tenant thisTenant = tenantDao.load(thisOrgId);

                        if (thisTenant == null) {
                            // A new tenant takes its fields from JSON with false or null defaults;
                            // every Bologna-related column starts null until bolognaContent fills
                            // it below.
                            thisTenant = new Tenant(thisOrgId,
                                Tools.optString(thisOrgJson, "name"),
                                Tools.optString(thisOrgJson, "iconURL"),
                                Tools.optString(thisOrgJson, "logoURL"),
                                Tools.parseHexColor(Tools.optString(thisOrgJson, "brandingColor"), ContextCompat.getColor(ApplicationManager.this, R.color.ThemeColor)),
                                Tools.optString(thisOrgJson, "searchKeywords"),
                                thisOrgJson.optBoolean("complete"),
                                thisOrgJson.optBoolean("isActive"),
                                    thisOrgJson.optBoolean("isPreview"),
                                    thisOrgJson.optString("previewCode"),
                                new java.util.Date(),
                                    thisOrgJson.optBoolean("hasBologna"),
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    thisOrgJson.optBoolean("isBranded"),
                                    Tools.optString(thisOrgJson, "appIconIdentifier"));
                        } else {
                            // An existing tenant keeps stored values for keys the JSON omits,
                            // since each read gets the stored value as its fallback. Preview code,
                            // Bologna columns and alerts version are carried over as stored;
                            // brandingColor is always parsed again with the theme color as
                            // fallback.
                            thisTenant = new Tenant(
                                    thisOrgJson.optLong("id", thisTenant.getId()),
                                    Tools.optString(thisOrgJson, "name", thisTenant.getName()),
                                    Tools.optString(thisOrgJson, "iconURL", thisTenant.getIconUrl()),
                                    Tools.optString(thisOrgJson, "logoURL", thisTenant.getLogoUrl()),
                                    Tools.parseHexColor(Tools.optString(thisOrgJson, "brandingColor"), ContextCompat.getColor(ApplicationManager.this, R.color.ThemeColor)),
                                    Tools.optString(thisOrgJson, "searchKeywords", thisTenant.getSearchKeywords()),
                                    thisOrgJson.optBoolean("complete", thisTenant.getIsComplete()),
                                    thisOrgJson.optBoolean("isActive", thisTenant.getIsActive()),
                                    thisOrgJson.optBoolean("isPreview", thisTenant.getIsPreview()),
                                    thisTenant.getPreviewCode(),
                                    thisTenant.getLastUpdated(),
                                    thisOrgJson.optBoolean("hasBologna", thisTenant.getHasBologna()),
                                    thisTenant.getHasAdvertising(),
                                    thisTenant.getHasTwitter(),
                                    thisTenant.getTwitterTimelineType(),
                                    thisTenant.getTwitterTimelineKeyword(),
                                    thisTenant.getTwitterTimelineResultsType(),
                                    thisTenant.getTwitterTimelineIncludeReplies(),
                                    thisTenant.getTwitterTimelineIncludeRetweets(),
                                    thisTenant.getHasMemberCentric(),
                                    thisTenant.getMemberCentricAppName(),
                                    thisTenant.getMemberCentricPackageId(),
                                    thisTenant.getMemberCentricTenantCode(),
                                    thisTenant.getMemberCentricLabel(),
                                    thisTenant.getMemberCentricIconUrl(),
                                    thisTenant.getMemberCentricPlayStoreUrl(),
                                    thisTenant.getAlertsLatestVersion(),
                                    thisOrgJson.optBoolean("isBranded", thisTenant.getIsBranded()),
                                    Tools.optString(thisOrgJson, "appIconIdentifier", thisTenant.getAppIconIdentifier()));
                        }

                        // Without bolognaContent the stored Bologna columns stay as they were;
                        // with it, each group is overwritten and an absent sub-object clears its
                        // columns.
                        JSONObject bologna = thisOrgJson.optJSONObject("bolognaContent");
                        if (bologna != null) {
                            thisTenant.setHasAdvertising(bologna.optBoolean("hasAdvertising"));
                            thisTenant.setHasTwitter(bologna.optBoolean("hasTwitter"));
                            JSONObject twitterConfig = bologna.optJSONObject("twitterTimelineConfig");
                            if (twitterConfig != null) {
                                thisTenant.setTwitterTimelineType(Tools.optString(twitterConfig, "type"));
                                // The keyword comes from searchQuery when present, else
                                // screenName; if neither is present the previous keyword stays.
                                if (twitterConfig.has("searchQuery")) {
                                    thisTenant.setTwitterTimelineKeyword(Tools.optString(twitterConfig, "searchQuery"));
                                } else if (twitterConfig.has("screenName")) {
                                    thisTenant.setTwitterTimelineKeyword(Tools.optString(twitterConfig, "screenName"));
                                }

                                thisTenant.setTwitterTimelineResultsType(Tools.optString(twitterConfig, "resultsType"));
                                thisTenant.setTwitterTimelineIncludeReplies(twitterConfig.optBoolean("includeReplies"));
                                thisTenant.setTwitterTimelineIncludeRetweets(twitterConfig.optBoolean("includeRetweets"));
                            } else {
                                thisTenant.setTwitterTimelineType(null);
                                thisTenant.setTwitterTimelineKeyword(null);
                                thisTenant.setTwitterTimelineResultsType(null);
                                thisTenant.setTwitterTimelineIncludeReplies(null);
                                thisTenant.setTwitterTimelineIncludeRetweets(null);
                            }

                            // memberCentricLabel is not touched by this block and keeps its stored
                            // value.
                            thisTenant.setHasMemberCentric(bologna.optBoolean("hasMemberCentric"));
                            JSONObject memberCentricConfig = bologna.optJSONObject("memberCentricApp");
                            if (memberCentricConfig != null) {
                                thisTenant.setMemberCentricAppName(Tools.optString(memberCentricConfig, "appName"));
                                thisTenant.setMemberCentricPackageId(Tools.optString(memberCentricConfig, "launchPackage"));
                                thisTenant.setMemberCentricTenantCode(Tools.optString(memberCentricConfig, "tenantCode"));
                                thisTenant.setMemberCentricIconUrl(Tools.optString(memberCentricConfig, "iconURL"));
                                thisTenant.setMemberCentricPlayStoreUrl(Tools.optString(memberCentricConfig, "playStoreURL"));
                            } else {
                                thisTenant.setMemberCentricAppName(null);
                                thisTenant.setMemberCentricPackageId(null);
                                thisTenant.setMemberCentricTenantCode(null);
                                thisTenant.setMemberCentricIconUrl(null);
                                thisTenant.setMemberCentricPlayStoreUrl(null);
                            }

                            JSONObject thisOrgNavMenu = bologna.optJSONObject("menu");
                            if (thisOrgNavMenu != null) {
                                // The organization is recorded before groups and items are read,
                                // so its stored menu is replaced even when the new menu is empty.
                                organizationsWithMenuData.add(thisOrgJson.optLong("id"));
                                JSONArray groups = thisOrgNavMenu.optJSONArray("groups");
                                // groups and items must both be arrays when a menu is present; an
                                // absent one throws and aborts the whole parse before any write.
                                for(int j = 0; j < groups.length(); j++) {
                                    JSONObject json1 = groups.optJSONObject(j);
                                    if(json1 != null) {
                                        TenantNavMenuItemGroup group = new TenantNavMenuItemGroup(json1.optLong("id"),
                                                json1.optLong("organizationID"),
                                                Tools.optString(json1, "name"));
                                        navMenuGroups.add(group);
                                    }
                                }

                                JSONArray items = thisOrgNavMenu.optJSONArray("items");
                                for(int j = 0; j < items.length(); j++) {
                                    JSONObject json1 = items.optJSONObject(j);
                                    if(json1 != null) {
                                        String accessRequirements = null;
                                        JSONArray accessRequirementsArray = json1.optJSONArray("accessRequirements");
                                        // Access requirements are stored as the array's JSON text,
                                        // or null when absent or empty.
                                        if (accessRequirementsArray != null && accessRequirementsArray.length() > 0) {
                                            accessRequirements = accessRequirementsArray.toString();
                                        }
                                        TenantNavMenuItem item = new TenantNavMenuItem(
                                            json1.optLong("id"),
                                            json1.optLong("organizationID"),
                                            Tools.optString(json1, "name"),
                                            Tools.optString(json1, "icon"),
                                            Tools.optString(json1, "href"),
                                            Tools.optString(json1, "content"),
                                            json1.optLong("groupID"),
                                            json1.optLong("itemId"),
                                            Tools.optString(json1, "itemType"),
                                            json1.optInt("sortOrder"),
                                            json1.optBoolean("isEntry"),
                                            Tools.optString(json1, "visibility"),
                                            accessRequirements);
                                        navMenuItems.add(item);
                                    }
                                }
                            }
                        }

                        // lastUpdated becomes now for every parsed tenant, replacing both the
                        // creation time and any stored value; updateData's Bologna refresh
                        // measures its interval from this.
                        thisTenant.setLastUpdated(new java.util.Date());
                        tenants.add(thisTenant);

                        JSONArray eventsJsonArray = thisOrgJson.optJSONArray("events");
                        if(eventsJsonArray != null) {
                            int eventCount = eventsJsonArray.length();
                            for (int j = 0; j < eventCount; j++) {
                                JSONObject eventJson = eventsJsonArray.optJSONObject(j);
                                if (eventJson != null) {
                                    // Each event is merged with its stored copy by
                                    // parseAbbreviatedEvent and stored under this organization's
                                    // ID.
                                    Event newOrUpdatedEvent = parseAbbreviatedEvent(eventJson, thisOrgId);
                                    events.add(newOrUpdatedEvent);
                                }
                            }
                        }
                    }
                }

                // Tenants and events are written before the menu replacement, each in its own
                // transaction.
                tenantDao.insertOrReplaceInTx(tenants);
                eventDao.insertOrReplaceInTx(events);

                // Menu rows of organizations that sent a menu are deleted by tenant ID, then the
                // parsed groups and items are inserted, so entries removed on the server
                // disappear.
                tenantNavMenuItemDao.queryBuilder().where(TenantNavMenuItemDao.Properties.TenantId.in(organizationsWithMenuData)).buildDelete().executeDeleteWithoutDetachingEntities();
                tenantNavMenuItemGroupDao.queryBuilder().where(TenantNavMenuItemGroupDao.Properties.TenantId.in(organizationsWithMenuData)).buildDelete().executeDeleteWithoutDetachingEntities();

                tenantNavMenuItemGroupDao.insertOrReplaceInTx(navMenuGroups);

                tenantNavMenuItemDao.insertOrReplaceInTx(navMenuItems);
            }

            return tenants;
        } catch(Exception e) {
            Log.e("ApplicationManager", "Exception caught while parsing tenant data: " + e.getMessage());

            if (e.getMessage() == null) e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds an Event from the short form used in organization payloads, merging with any stored
     * copy: the catalog supplies names, dates, authentication and flags, while fields only the
     * full download provides are carried over. It writes nothing; the caller stores the result.
     */
    public Event parseAbbreviatedEvent(JSONObject jsonEvent, Long tenantId) {
        // Dates use the day-only pattern yyyy-MM-dd; an absent or unparsable date becomes now,
        // given as the fallback.
        java.util.Date startDate = Tools.parseDateString(Tools.optString(jsonEvent, "startDate"), "yyyy-MM-dd", new java.util.Date());
        java.util.Date endDate = Tools.parseDateString(Tools.optString(jsonEvent, "endDate"), "yyyy-MM-dd", new java.util.Date());

        // Social defaults and the Twitter timeline config always come from this payload; an absent
        // object yields false and null, which overwrite stored values.
        boolean socialDirectoryOption = false, socialMessagingOption = false, socialShowEmail = false;
        JSONObject socialDefaults = jsonEvent.optJSONObject("socialDefaults");
        if(socialDefaults != null) {
            socialDirectoryOption = socialDefaults.optBoolean("directoryOption");
            socialMessagingOption = socialDefaults.optBoolean("messagingOption");
            socialShowEmail = socialDefaults.optBoolean("showEmail");
        }

        String twitterTimelineType = null, twitterTimelineKeyword = null, twitterTimelineResultsType = null;
        boolean twitterTimelineIncludeReplies = false, twitterTimelineIncludeRetweets = false;
        JSONObject twitterConfig = jsonEvent.optJSONObject("twitterTimelineConfig");
        if (twitterConfig != null) {
            twitterTimelineType = Tools.optString(twitterConfig, "type");
            // searchQuery wins over screenName when both are present.
            if (twitterConfig.has("searchQuery")) {
                twitterTimelineKeyword = Tools.optString(twitterConfig, "searchQuery");
            } else if (twitterConfig.has("screenName")) {
                twitterTimelineKeyword = Tools.optString(twitterConfig, "screenName");
            }

            twitterTimelineResultsType = Tools.optString(twitterConfig, "resultsType");
            twitterTimelineIncludeReplies = twitterConfig.optBoolean("includeReplies");
            twitterTimelineIncludeRetweets = twitterConfig.optBoolean("includeRetweets");
        }

            Event event;
            Event existingEvent = getDaoSession().getEventDao().load(jsonEvent.optLong("id"));

            // For a stored event, string fields fall back to stored values; selection state,
            // version, catch-up position, last update and default map survive, and tenantId is
            // replaced by the argument. isSelectedInApi becomes true when selectedByUser is true
            // and otherwise keeps its stored value, so this path can set it but never clear it.
            if(existingEvent != null) {
                event = new Event(
                        existingEvent.getId(),
                        tenantId,
                        Tools.optString(jsonEvent, "name", existingEvent.getName()), 
                        startDate, 
                        endDate, 
                        Tools.optString(jsonEvent, "venue", existingEvent.getVenue()),
                        Tools.optString(jsonEvent, "locality", existingEvent.getLocality()),
                        Tools.optString(jsonEvent, "timeZoneName", existingEvent.getTimeZoneName()),
                        Tools.optString(jsonEvent, "aboutContent", existingEvent.getAboutContent()),
                        Tools.optString(jsonEvent, "logoURL", existingEvent.getLogoUrl()),
                        existingEvent.getSecondaryImageUrl(),
                        existingEvent.getHashtag(),
                        existingEvent.getTwitterContentUrl(),
                        Tools.parseHexColor(Tools.optString(jsonEvent, "brandingColor"), ContextCompat.getColor(ApplicationManager.this, R.color.ThemeColor)),
                        Tools.optString(jsonEvent, "searchKeywords", existingEvent.getSearchKeywords()),
                        Tools.optString(jsonEvent, "authentication", existingEvent.getAuthentication()), 
                        Tools.optString(jsonEvent, "authInstructions", existingEvent.getAuthInstructions()), 
                        Tools.optString(jsonEvent, "externalAuthLoginURL", existingEvent.getExternalAuthLoginUrl()), 
                        Tools.optString(jsonEvent, "externalAuthSuccessURL", existingEvent.getExternalAuthSuccessUrl()), 
                        existingEvent.getHasSessions(),
                        existingEvent.getHasExhibitors(),
                        existingEvent.getHasSpeakerArea(),
                        existingEvent.getHasTwitter(),
                        existingEvent.getHasConcierge(),
                        existingEvent.getConciergeEmail(),
                        existingEvent.getConciergeSms(),
                        existingEvent.getHasAdvertising(),
                        existingEvent.getAdSpaceUrl(),
                        existingEvent.getHasMemberCentric(),
                        existingEvent.getMemberCentricAppName(),
                        existingEvent.getMemberCentricPackageId(),
                        existingEvent.getMemberCentricTenantCode(),
                        existingEvent.getMemberCentricLabel(),
                        existingEvent.getMemberCentricIconUrl(),
                        existingEvent.getMemberCentricPlayStoreUrl(),
                        existingEvent.getHasBeacons(),
                        existingEvent.getVenueLatitude(),
                        existingEvent.getVenueLongitude(),
                        existingEvent.getVenueRegionRadius(),
                        jsonEvent.optBoolean("isActive", existingEvent.getIsActive()),
                        existingEvent.getLastVersion(),
                        existingEvent.getLastUpdated(),
                        existingEvent.getIsSelected(),
                        existingEvent.getSyncEnabled(),
                        Tools.optString(jsonEvent, "eventCode", existingEvent.getPreviewCode()),
                        jsonEvent.optBoolean("isPreview", existingEvent.getIsPreview()),
                        existingEvent.getDefaultMap(),
                        jsonEvent.optBoolean("hasSocial", existingEvent.getHasSocial()),
                        socialDirectoryOption,
                        socialMessagingOption,
                        socialShowEmail,
                        existingEvent.getSocialDirectoryCustom1Label(),
                        existingEvent.getSocialDirectoryCustom2Label(),
                        existingEvent.getSessionCustom1Label(),
                        existingEvent.getSessionCustom2Label(),
                        existingEvent.getSpeakerCustom1Label(),
                        existingEvent.getSpeakerCustom2Label(),
                        existingEvent.getExhibitorCustom1Label(),
                        existingEvent.getExhibitorCustom2Label(),
                        jsonEvent.optBoolean("selectedByUser") ? true : existingEvent.getIsSelectedInApi(),
                        twitterTimelineType,
                        twitterTimelineKeyword,
                        twitterTimelineResultsType,
                        twitterTimelineIncludeReplies,
                        twitterTimelineIncludeRetweets,
                        existingEvent.getSocialTimelinePageSize(),
                        existingEvent.getSocialTimelineCursor(),
                        existingEvent.getLastSocialTimelineDiscontinuity(),
                        existingEvent.getLockedMenuInstructions(),
                        existingEvent.getSessionResourceRequirementId(),
                        existingEvent.getSpeakerResourceRequirementId(),
                        existingEvent.getExhibitorResourceRequirementId(),
                        existingEvent.getCatchUpFrom(),
                        existingEvent.getCaughtUpThrough(),
                        Tools.optString(jsonEvent, "childSessionsLabel", existingEvent.getChildSessionsLabel()),
                        Tools.optString(jsonEvent, "profileAccessRoleID", existingEvent.getProfileAccessRoleId()));
            } else {
                // A new event starts with lastVersion and lastUpdated null, isSelected and
                // syncEnabled false, and catchUpFrom set to the packed app version; because
                // isSelected is false, updateData does not download it until something selects it.
                event = new Event(jsonEvent.optLong("id"),
                        tenantId,
                        Tools.optString(jsonEvent, "name"),
                        startDate,
                        endDate,
                        Tools.optString(jsonEvent, "venue"),
                        Tools.optString(jsonEvent, "locality"),
                        Tools.optString(jsonEvent, "timeZoneName"),
                        Tools.optString(jsonEvent, "aboutContent"),
                        Tools.optString(jsonEvent, "logoURL"),
                        null,
                        null,
                        null,
                        Tools.parseHexColor(Tools.optString(jsonEvent, "brandingColor"), ContextCompat.getColor(ApplicationManager.this, R.color.ThemeColor)),
                        Tools.optString(jsonEvent, "searchKeywords"),
                        Tools.optString(jsonEvent, "authentication"),
                        Tools.optString(jsonEvent, "authInstructions"),
                        Tools.optString(jsonEvent, "externalAuthLoginURL"),
                        Tools.optString(jsonEvent, "externalAuthSuccessURL"),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        jsonEvent.optBoolean("isActive"),
                        null,
                        null,
                        false,
                        false,
                        Tools.optString(jsonEvent, "eventCode"),
                        jsonEvent.optBoolean("isPreview"),
                        null,
                        jsonEvent.optBoolean("hasSocial"),
                        socialDirectoryOption,
                        socialMessagingOption,
                        socialShowEmail,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        jsonEvent.optBoolean("selectedByUser"),
                        twitterTimelineType,
                        twitterTimelineKeyword,
                        twitterTimelineResultsType,
                        twitterTimelineIncludeReplies,
                        twitterTimelineIncludeRetweets,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        getESAPIVersion(),
                        null,
                        Tools.optString(jsonEvent, "childSessionsLabel"),
                        Tools.optString(jsonEvent, "profileAccessRoleID"));
            }

            return event;
    }

    /**
     * Packs the app's versionName into one integer used as catchUpFrom for event downloads.
     * Example: "3.3.2" gives 3*10000 + 3*100 + 2 = 30302, and "4.1" gives 40100.
     */
    public int getESAPIVersion() {
        String versionName = "";
        int versionNumber = 0;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("ApplicationManager", e.toString());
        }

        // "major.minor.patch" is packed as major * 10000 + minor * 100 + patch
        String[] parts = versionName.split("\\.");
        if (0 < parts.length)
            versionNumber += Integer.parseInt(parts[0]) * 10000;
        if (1 < parts.length)
            versionNumber += Integer.parseInt(parts[1]) * 100;
        if (2 < parts.length)
            versionNumber += Integer.parseInt(parts[2]);

        return versionNumber;
    }

    /**
     * Handler for API response when fetching full event data
     *
     * @param jsonObj A JSON object that represents the full event data.
     */
    public synchronized Event parseFullEvent(JSONObject jsonObj) {
        // Returns the updated event, or null when the payload has no details object, the event is
        // not stored yet, or any step throws. Most sections after details are applied only when
        // their key is present; terminology and the member-centric app are cleared when absent.
        Event currentEvent = null;

        try {

            //drill into details object of response
            JSONObject detailsObject = jsonObj.optJSONObject("details");
            if (detailsObject == null) {
                Log.e("ApplicationManager", "Details sub-element not found in event data");
                return null;
            }

            Long eventId = detailsObject.optLong("id");

            // get data access object services
            EventDao eventDAO = getDaoSession().getEventDao();

            /*
             * Fetch the event based on the event ID.
             */
            currentEvent = eventDAO.load(eventId);

            // The event row must already exist, normally created by parseAbbreviatedEvent through
            // a catalog or organization parse; a download for an unknown event is discarded.
            if (currentEvent == null) {
                Log.e("ApplicationManager", "Unable to find existing event in local database");
                return null;
            }

            //get details object from returned json
            JSONObject detailsJsonObj = jsonObj.optJSONObject("details");
            if (detailsJsonObj != null) {
                // Unlike the catalog parse, absent dates fall back to epoch 0 here.
                Date startDate = Tools.parseDateString(Tools.optString(detailsJsonObj, "startDate"), "yyyy-MM-dd", new Date(0L));
                Date endDate = Tools.parseDateString(Tools.optString(detailsJsonObj, "endDate"), "yyyy-MM-dd", new Date(0L));

                /*
                 *  update basic event properties
                 */
                currentEvent.setName(Tools.optString(detailsJsonObj, "name"));
                currentEvent.setStartDate(startDate);
                currentEvent.setEndDate(endDate);
                currentEvent.setVenue(Tools.optString(detailsJsonObj, "venue"));
                currentEvent.setLocality(Tools.optString(detailsJsonObj, "locality"));
                currentEvent.setTimeZoneName(Tools.optString(detailsJsonObj, "timeZoneName"));
                currentEvent.setAboutContent(Tools.optString(detailsJsonObj, "aboutContent"));
                currentEvent.setLogoUrl(Tools.optString(detailsJsonObj, "logoURL"));
                currentEvent.setSecondaryImageUrl(Tools.optString(detailsJsonObj, "secondaryImageURL"));
                currentEvent.setHashtag(Tools.optString(detailsJsonObj, "hashtag"));
                currentEvent.setTwitterContentUrl(Tools.optString(detailsJsonObj, "twitterContentURL"));
                // The branding color is parsed again each time, with the theme color as fallback.
                currentEvent.setBrandingColor(Tools.parseHexColor(Tools.optString(detailsJsonObj, "brandingColor"), ContextCompat.getColor(this, R.color.ThemeColor)));

                //authentication
                currentEvent.setAuthentication(Tools.optString(detailsJsonObj, "authentication"));
                currentEvent.setAuthInstructions(Tools.optString(detailsJsonObj, "authInstructions"));
                currentEvent.setExternalAuthLoginUrl(Tools.optString(detailsJsonObj, "externalAuthLoginURL"));
                currentEvent.setExternalAuthSuccessUrl(Tools.optString(detailsJsonObj, "externalAuthSuccessURL"));

                //features
                currentEvent.setHasSessions(detailsJsonObj.optBoolean("hasSessions"));
                currentEvent.setHasExhibitors(detailsJsonObj.optBoolean("hasExhibitors"));
                currentEvent.setHasSpeakerArea(detailsJsonObj.optBoolean("hasSpeakerArea"));
                currentEvent.setHasTwitter(detailsJsonObj.optBoolean("hasTwitter"));
                currentEvent.setHasConcierge(detailsJsonObj.optBoolean("hasConcierge"));
                currentEvent.setConciergeEmail(Tools.optString(detailsJsonObj, "conciergeEmail"));
                currentEvent.setConciergeSms(Tools.optString(detailsJsonObj, "conciergeSms"));
                currentEvent.setHasAdvertising(detailsJsonObj.optBoolean("hasAdvertising"));
                currentEvent.setAdSpaceUrl(Tools.optString(detailsJsonObj, "adSpaceURL"));
                currentEvent.setHasMemberCentric(detailsJsonObj.optBoolean("hasMemberCentric"));
                currentEvent.setHasBeacons(detailsJsonObj.optBoolean("hasBeacons"));
                currentEvent.setVenueRegionRadius(detailsJsonObj.optInt("venueRegionRadius"));
                currentEvent.setMemberCentricLabel(Tools.optString(detailsJsonObj, "memberCentricLabel"));
                currentEvent.setHasSocial(detailsJsonObj.optBoolean("hasSocial"));

                // selectedByUser is applied only when present and non-null, so a response without
                // it keeps the stored server-selection flag.
                if (detailsJsonObj.has("selectedByUser") && !detailsJsonObj.isNull("selectedByUser"))
                    currentEvent.setIsSelectedInApi(detailsJsonObj.optBoolean("selectedByUser"));
                currentEvent.setIsPreview(detailsJsonObj.optBoolean("isPreview"));
                // The event code becomes the preview code used by preview downloads; org.json's
                // optString gives an empty string when the key is absent.
                currentEvent.setPreviewCode(detailsJsonObj.optString("eventCode"));
                currentEvent.setChildSessionsLabel(Tools.optString(detailsJsonObj, "childSessionsLabel"));

                JSONObject socialDefaults = detailsJsonObj.optJSONObject("socialDefaults");
                // Social defaults change only when the object is present.
                if (socialDefaults != null) {
                    currentEvent.setSocialDirectoryDefault(socialDefaults.optBoolean("directoryOption"));
                    currentEvent.setSocialMessagingDefault(socialDefaults.optBoolean("messagingOption"));
                    currentEvent.setSocialShowEmailDefault(socialDefaults.optBoolean("showEmail"));
                }

                //custom labels
                currentEvent.setSocialDirectoryCustom1Label(Tools.optString(detailsJsonObj, "directoryCustom1Label"));
                currentEvent.setSocialDirectoryCustom2Label(Tools.optString(detailsJsonObj, "directoryCustom2Label"));
                currentEvent.setSessionCustom1Label(Tools.optString(detailsJsonObj, "sessionCustom1Label"));
                currentEvent.setSessionCustom2Label(Tools.optString(detailsJsonObj, "sessionCustom2Label"));
                currentEvent.setSpeakerCustom1Label(Tools.optString(detailsJsonObj, "speakerCustom1Label"));
                currentEvent.setSpeakerCustom2Label(Tools.optString(detailsJsonObj, "speakerCustom2Label"));
                currentEvent.setExhibitorCustom1Label(Tools.optString(detailsJsonObj, "exhibitorCustom1Label"));
                currentEvent.setExhibitorCustom2Label(Tools.optString(detailsJsonObj, "exhibitorCustom2Label"));

                //partial menu data
                currentEvent.setLockedMenuInstructions(Tools.optString(detailsJsonObj, "lockedMenuInstructions"));

                //requirements
                currentEvent.setSessionResourceRequirementId(Tools.optString(detailsJsonObj, "sessionResourceRequirementID"));
                currentEvent.setSpeakerResourceRequirementId(Tools.optString(detailsJsonObj, "speakerResourceRequirementID"));
                currentEvent.setExhibitorResourceRequirementId(Tools.optString(detailsJsonObj, "exhibitorResourceRequirementID"));
                currentEvent.setProfileAccessRoleId(Tools.optString(detailsJsonObj, "profileAccessRoleID"));

                JSONObject twitterTimelineConfig;
                // Three cases: an object replaces the timeline settings, an explicit JSON null
                // clears them, and an absent key leaves them unchanged.
                if (detailsJsonObj.has("twitterTimelineConfig") && !detailsJsonObj.isNull("twitterTimelineConfig")) {
                    twitterTimelineConfig = detailsJsonObj.optJSONObject("twitterTimelineConfig");
                    currentEvent.setTwitterTimelineType(Tools.optString(twitterTimelineConfig, "type"));
                    if (twitterTimelineConfig.has("searchQuery"))
                        currentEvent.setTwitterTimelineKeyword(Tools.optString(twitterTimelineConfig, "searchQuery"));
                    else if (twitterTimelineConfig.has("screenName"))
                        currentEvent.setTwitterTimelineKeyword(Tools.optString(twitterTimelineConfig, "screenName"));
                    currentEvent.setTwitterTimelineResultsType(Tools.optString(twitterTimelineConfig, "resultsType"));
                    currentEvent.setTwitterTimelineIncludeReplies(twitterTimelineConfig.optBoolean("includeReplies"));
                    currentEvent.setTwitterTimelineIncludeRetweets(twitterTimelineConfig.optBoolean("includeRetweets"));
                } else if (detailsJsonObj.has("twitterTimelineConfig") && detailsJsonObj.isNull("twitterTimelineConfig")) {
                    currentEvent.setTwitterTimelineType(null);
                    currentEvent.setTwitterTimelineKeyword(null);
                    currentEvent.setTwitterTimelineResultsType(null);
                    currentEvent.setTwitterTimelineIncludeReplies(false);
                    currentEvent.setTwitterTimelineIncludeRetweets(false);
                }

                JSONObject memberCentricApp = detailsJsonObj.optJSONObject("memberCentricApp");
                // Without a member-centric app the label set from details above is cleared too, so
                // the label survives only alongside an app config.
                if (memberCentricApp != null) {
                    currentEvent.setMemberCentricAppName(Tools.optString(memberCentricApp, "appName"));
                    currentEvent.setMemberCentricPackageId(Tools.optString(memberCentricApp, "launchPackage"));
                    currentEvent.setMemberCentricTenantCode(Tools.optString(memberCentricApp, "tenantCode"));
                    currentEvent.setMemberCentricIconUrl(Tools.optString(memberCentricApp, "iconURL"));
                    currentEvent.setMemberCentricPlayStoreUrl(Tools.optString(memberCentricApp, "playStoreURL"));
                } else {
                    currentEvent.setMemberCentricAppName(null);
                    currentEvent.setMemberCentricPackageId(null);
                    currentEvent.setMemberCentricTenantCode(null);
                    currentEvent.setMemberCentricLabel(null);
                    currentEvent.setMemberCentricIconUrl(null);
                    currentEvent.setMemberCentricPlayStoreUrl(null);
                }

                // isActive reads as false when absent.
                currentEvent.setIsActive(detailsJsonObj.optBoolean("isActive"));
                currentEvent.setLastVersion(Tools.optString(detailsJsonObj, "lastVersion"));

                // This completion time replaces the request-time stamp that updateData wrote, so
                // staleness is measured from when the data actually arrived.
                currentEvent.setLastUpdated(new Date());
                eventDAO.update(currentEvent);

                JSONObject venueCoordinates;
                try {
                    venueCoordinates = detailsJsonObj.optJSONObject("venueCoordinates");
                    if (venueCoordinates != null) {
                        // getDouble throws for an absent or non-numeric lat or long; the catch
                        // then clears both coordinates rather than keep a half-set pair.
                        currentEvent.setVenueLatitude((float)venueCoordinates.getDouble("lat"));
                        currentEvent.setVenueLongitude((float)venueCoordinates.getDouble("long"));
                    } else {
                        currentEvent.setVenueLatitude(null);
                        currentEvent.setVenueLongitude(null);
                    }
                } catch (Exception err) {
                    Log.e("ApplicationManager", "Unable to parse venue coordinates");
                    currentEvent.setVenueLatitude(null);
                    currentEvent.setVenueLongitude(null);
                }

                //parse terminology
                JSONObject terminologyObj = detailsJsonObj.optJSONObject("terminology");

                EventTerminologyDao terminologyDAO = getDaoSession().getEventTerminologyDao();
                EventTerminology currentTerminology = terminologyDAO.load(eventId);

                // An absent or empty terminology object deletes the stored terminology row for
                // this event.
                if (terminologyObj != null && terminologyObj.length() > 0) {

                    //insert/update terminology if existing, delete otherwise
                    if (currentTerminology == null) {
                        currentTerminology = new EventTerminology();
                        currentTerminology.setEventId(eventId);
                    }

                    // Each term is read with Tools.optString using the full dotted key as written.
                    currentTerminology.setSessionNameSingular(Tools.optString(terminologyObj,"items.sessions.title.singular"));
                    currentTerminology.setSessionNameCollective(Tools.optString(terminologyObj,"items.sessions.title.collective"));
                    currentTerminology.setSubSessionNameCollective(Tools.optString(terminologyObj,"items.sessions.property.subsessions"));
                    currentTerminology.setSpeakerNameSingular(Tools.optString(terminologyObj,"items.speakers.title.singular"));
                    currentTerminology.setSpeakerNameCollective(Tools.optString(terminologyObj,"items.speakers.title.collective"));
                    currentTerminology.setSpeakerPropertyOrganization(Tools.optString(terminologyObj,"items.speakers.property.organization"));
                    currentTerminology.setExhibitorNameSingular(Tools.optString(terminologyObj,"items.exhibitors.title.singular"));
                    currentTerminology.setExhibitorNameCollective(Tools.optString(terminologyObj,"items.exhibitors.title.collective"));
                    currentTerminology.setExhibitorPropertyBooth(Tools.optString(terminologyObj,"items.exhibitors.property.booth"));
                    currentTerminology.setResourceNameSingular(Tools.optString(terminologyObj,"items.resources.title.singular"));
                    currentTerminology.setResourceNameCollective(Tools.optString(terminologyObj,"items.resources.title.collective"));

                    terminologyDAO.insertOrReplace(currentTerminology);

                } else {
                    if (currentTerminology != null)
                        terminologyDAO.delete(currentTerminology);
                }

                //parse beacons
                JSONArray beaconsArr = detailsJsonObj.optJSONArray("beacons");
                // Beacons are synced only when the array is present: each listed beacon is
                // upserted and stored beacons of the event missing from it are deleted.
                if (beaconsArr != null) {
                    BeaconDao beaconDao = getDaoSession().getBeaconDao();
                    ArrayList<Long> currentBeaconIds = new ArrayList<>();
                    ArrayList<Beacon> beaconsToInsert = new ArrayList<>();
                    int total = beaconsArr.length();
                    for (int i = 0; i < total; i++) {
                        try {
                            JSONObject beaconObj = beaconsArr.optJSONObject(i);
                            if (beaconObj == null)
                                continue;

                            Date lastDetected = null, lastChecked = null, lastUpdate = null;
                            // Detection and server-check times survive a refresh, so a new payload
                            // does not reset when a beacon was last seen or last asked about.
                            Beacon currentBeacon = beaconDao.load(beaconObj.optLong("id"));
                            if (currentBeacon != null) {
                                lastDetected = currentBeacon.getLastDetected();
                                lastChecked = currentBeacon.getLastCheckedServer();
                                lastUpdate = currentBeacon.getLastUpdatedMessage();
                            }

                            // Beacon IDs are the server IDs; a beacon that fails to parse is left
                            // out of currentBeaconIds and is therefore deleted below.
                            Beacon newBeacon = new Beacon(
                                    beaconObj.optLong("id"),
                                    eventId,
                                    lastDetected,
                                    lastChecked,
                                    lastUpdate,
                                    Tools.optString(beaconObj,"name"),
                                    Tools.optString(beaconObj,"uniqueIdent"),
                                    beaconObj.optInt("majorIdent"),
                                    beaconObj.optInt("minorIdent"));

                            beaconsToInsert.add(newBeacon);
                            currentBeaconIds.add(newBeacon.getId());
                        } catch (Exception err) {
                            Log.e("ApplicationManager", "Unable to process beacon: " + err.getMessage());
                            if (err.getMessage() == null)
                                err.printStackTrace();
                        }
                    }

                    //save the beacons
                    beaconDao.insertOrReplaceInTx(beaconsToInsert);

                    //remove any old beacons that no longer exist
                    long beaconsCount = beaconDao.queryBuilder()
                            .where(BeaconDao.Properties.EventId.eq(eventId))
                            .count();
                    List<Beacon> beaconDbLookup = beaconDao.queryBuilder()
                            .where(BeaconDao.Properties.EventId.eq(eventId))
                            .list();
                    ArrayList<Beacon> beaconsToDelete = new ArrayList<>();
                    for (Beacon item : beaconDbLookup) {
                        if (!currentBeaconIds.contains(item.getId()))
                            beaconsToDelete.add(item);
                    }
                    beaconDao.deleteInTx(beaconsToDelete);
                }

                //parse menu
                JSONArray menuArray = jsonObj.optJSONArray("menu");
                if (menuArray != null) {
                    NavMenuItemDao menuItemDao = getDaoSession().getNavMenuItemDao();
                    // The event's whole menu is deleted before parsing and rebuilt from the array;
                    // a group that throws is logged and skipped, so its rows are absent until the
                    // next download.
                    menuItemDao.queryBuilder()
                            .where(NavMenuItemDao.Properties.EventId.eq(eventId))
                            .buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();

                    // sortOrder counts every header slot and item across all groups, giving one
                    // ascending order for the flat table.
                    int total = menuArray.length();
                    int sortOrder = 0;
                    ArrayList<NavMenuItem> menuItemsToInsert = new ArrayList<>();
                    for (int j = 0; j < total; j++) {
                        try {

                            JSONObject groupObj = menuArray.optJSONObject(j);
                            if (groupObj == null)
                                continue;

                            //get group item from json
                            String group = Tools.optString(groupObj,"group");
                            if (TextUtils.isEmpty(group))
                                group = "";

                            //create and save new item
                            if ((group.length() > 0) || (j > 0)) {
                                // A header row is added for a named group or for any group after
                                // the first; only an unnamed first group has none, yet its slot
                                // still uses a sortOrder value. Example: groups ["" with A, B] and
                                // ["Info" with C] give A=1, B=2, Info=3, C=4.
                                menuItemsToInsert.add(new NavMenuItem(null, eventId, group, null, null, null, true, sortOrder, false, null, null, null));
                            }

                            sortOrder++;

                            //get sub-elements
                            JSONArray itemsArray = groupObj.optJSONArray("items");
                            if (itemsArray == null)
                                continue;

                            //loop through items array
                            int iLength = itemsArray.length();
                            for (int i = 0; i < iLength; i++) {

                                JSONObject itemObj = itemsArray.optJSONObject(i);
                                if (itemObj == null)
                                    continue;

                                // Access requirements are kept as JSON text, or null when the
                                // array is absent.
                                JSONArray accessRequirements = itemObj.optJSONArray("accessRequirements");

                                //create and save new item
                                menuItemsToInsert.add(new NavMenuItem(null,
                                        eventId,
                                        Tools.optString(itemObj, "title"),
                                        Tools.optString(itemObj, "icon"),
                                        Tools.optString(itemObj, "href"),
                                        itemObj.optLong("eventItemID"),
                                        false,
                                        sortOrder,
                                        itemObj.optBoolean("isEntry", false),
                                        Tools.optString(itemObj, "visibility"),
                                        accessRequirements != null ? accessRequirements.toString() : null,
                                        Tools.optString(itemObj, "listDefinitionID")));

                                sortOrder++;
                            }
                        } catch (Exception err) {
                            Log.e("ApplicationManager", "Exception while attempting to parse menu items from API: " + err.getMessage());
                            if (err.getMessage() == null)
                                err.printStackTrace();
                        }
                    }
                    menuItemDao.insertOrReplaceInTx(menuItemsToInsert);
                }

                //parse announcements
                parseEventAnnouncements(eventId, jsonObj.optJSONArray("announcements"));

                //social participation
                JSONObject socialParticipation = jsonObj.optJSONObject("socialParticipation");
                // One participation row per event: the stored row is updated in place, or a new
                // one created.
                if (socialParticipation != null) {
                    SocialParticipationDao participationDAO = getDaoSession().getSocialParticipationDao();
                    SocialParticipation currentParticipation = participationDAO.queryBuilder()
                            .where(SocialParticipationDao.Properties.EventId.eq(eventId))
                            .unique();
                    if (currentParticipation == null)
                        currentParticipation = new SocialParticipation();
                    currentParticipation.setEventId(eventId);
                    currentParticipation.setIsApproved(socialParticipation.optBoolean("isApproved"));
                    currentParticipation.setDirectoryOption(socialParticipation.optBoolean("directoryOption"));
                    currentParticipation.setMessagingOption(socialParticipation.optBoolean("messagingOption"));
                    currentParticipation.setShowEmail(socialParticipation.optBoolean("showEmail"));
                    currentParticipation.setUpdatedOn(Tools.parseDateString(Tools.optString(socialParticipation, "updatedOn")));
                    currentParticipation.setVersion(Tools.optString(socialParticipation, "version"));
                    participationDAO.insertOrReplace(currentParticipation);
                }

                //dashboard
                DashboardItemDao dashDAO = getDaoSession().getDashboardItemDao();
                JSONObject dashboardObject = jsonObj.optJSONObject("dashboard");
                // When present, the dashboard is replaced wholesale; entries that are not objects
                // are skipped.
                if (dashboardObject != null) {

                    //remove existing items
                    dashDAO.queryBuilder()
                            .where(DashboardItemDao.Properties.EventId.eq(eventId))
                            .buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();

                    ArrayList<DashboardItem> dashboardItemsToInsert = new ArrayList<>();
                    JSONArray modulesArray = dashboardObject.optJSONArray("modules");
                    if (modulesArray != null) {
                        for (int i = 0; i<modulesArray.length(); i++) {
                            JSONObject moduleObj = modulesArray.optJSONObject(i);
                            if (moduleObj == null)
                                continue;

                            JSONObject contentObj = moduleObj.optJSONObject("content");

                            // Each module's content object is stored as JSON text.
                            dashboardItemsToInsert.add(new DashboardItem(
                                    eventId,
                                    Tools.optString(moduleObj, "id"),
                                    moduleObj.optInt("sortOrder"),
                                    moduleObj.optInt("groupNumber"),
                                    contentObj != null ? contentObj.toString() : null));
                        }
                    }
                    dashDAO.insertInTx(dashboardItemsToInsert);
                }

                //user roles
                UserRoleDao roleDAO = getDaoSession().getUserRoleDao();
                JSONArray rolesArray = jsonObj.optJSONArray("userRoles");
                // Event-level roles (no tenant) are synced as a set: duplicates and empty IDs in
                // the payload collapse, roles no longer listed are deleted, and only unseen roles
                // are inserted, so unchanged rows keep their IDs.
                if (rolesArray != null) {

                    //build a list of unique roles we will get back from the api
                    Set<String> uniqueUserRoles = new HashSet<>();
                    for (int i = 0; i<rolesArray.length(); i++) {
                        String roleId = Tools.optString(rolesArray, i);
                        if (!TextUtils.isEmpty(roleId))
                            uniqueUserRoles.add(roleId);
                    }

                    //get current roles from db
                    Set<String> existingRole = new HashSet<>();
                    List<UserRole> currentRoles = roleDAO.queryBuilder()
                            .where(UserRoleDao.Properties.TenantId.isNull(), UserRoleDao.Properties.EventId.eq(eventId))
                            .list();

                    //get a list of roles to delete from db and update our list of
                    //roles we already have to prevent them from being added later
                    List<UserRole> rolesToDelete = new ArrayList<>();
                    for (UserRole role : currentRoles) {
                        if (!uniqueUserRoles.contains(role.getRoleId()))
                            rolesToDelete.add(role);
                        existingRole.add(role.getRoleId());
                    }

                    roleDAO.deleteInTx(rolesToDelete);

                    //build new roles to add based on what we got back from the api
                    List<UserRole> rolesToInsert = new ArrayList<>();
                    for (String roleId : uniqueUserRoles) {
                        if (!existingRole.contains(roleId))
                            rolesToInsert.add(new UserRole(null, null, eventId, roleId));
                    }
                    roleDAO.insertInTx(rolesToInsert);
                }

                //list definitions
                JSONArray listDefinitionsArray = jsonObj.optJSONArray("listDefinitions");
                // List definitions are upserted by ID; definitions absent from the payload are not
                // removed.
                if (listDefinitionsArray != null) {
                    CustomListDefinitionDao customListDAO = getDaoSession().getCustomListDefinitionDao();
                    List<CustomListDefinition> listsToAdd = new ArrayList<>();
                    for (int i = 0; i < listDefinitionsArray.length(); i++) {
                        JSONObject listDefinitionObj = listDefinitionsArray.optJSONObject(i);
                        if (listDefinitionObj == null)
                            continue;

                        CustomListDefinition newList = new CustomListDefinition();
                        newList.setId(Tools.optString(listDefinitionObj, "id"));
                        newList.setName(Tools.optString(listDefinitionObj, "name"));
                        newList.setEventId(listDefinitionObj.optLong("eventID"));
                        newList.setHeaderImageUrl(Tools.optString(listDefinitionObj, "headerImageURL"));
                        newList.setHeaderText(Tools.optString(listDefinitionObj, "headerText"));
                        // Array fields are serialized by Tools so each fits one column.
                        newList.setIncludedFields(Tools.serializeJSONArray(listDefinitionObj.optJSONArray("includedFields")));
                        newList.setDateStyle(Tools.optString(listDefinitionObj, "dateStyle"));
                        newList.setListDisplayFields(Tools.serializeJSONArray(listDefinitionObj.optJSONArray("listDisplayFields")));
                        newList.setSortByFields(Tools.serializeCustomListSortProperties(listDefinitionObj.optJSONArray("sortByFields")));
                        newList.setCustom1Label(Tools.optString(listDefinitionObj, "custom1Label"));
                        newList.setCustom2Label(Tools.optString(listDefinitionObj, "custom2Label"));
                        newList.setRelatedItemTypes(Tools.serializeJSONArray(listDefinitionObj.optJSONArray("relatedItemTypes")));
                        // isSelectable defaults to false and sortOrder to 0 when absent.
                        newList.setIsSelectable(listDefinitionObj.optBoolean("isSelectable", false));
                        newList.setSortOrder(listDefinitionObj.optInt("sortOrder", 0));

                        listsToAdd.add(newList);
                    }
                    customListDAO.insertOrReplaceInTx(listsToAdd);
                }

                JSONObject updatesObj = jsonObj.optJSONObject("updates");
                // With an updates object, listeners first hear that details are loaded (extra
                // EventDetailsLoaded true), then the same object is parsed as the first page of
                // the update stream, with isPreview and eventCode taken from the top level of the
                // response.
                if (updatesObj != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("EventDetailsLoaded", true);
                    sendUpdateBroadcast("RD_Palermo_EventLoaded", null, eventId, true, bundle);
                    parseEventUpdateData(eventId, jsonObj.optBoolean("isPreview"),
                            Tools.optString(jsonObj,"eventCode"), updatesObj.toString());
                } else {
                    // Without updates this is the final EventLoaded broadcast for the download.
                    sendUpdateBroadcast("RD_Palermo_EventLoaded", null, eventId, true);
                }

                if (detailsJsonObj.optBoolean("hasSocial")) {
                    // Social events refresh directory and messages on every full download; the
                    // timeline is fetched only while none is stored for the event.
                    fetchSocialDirectory(getApplicationContext(), eventId);
                    fetchEventMessages(getApplicationContext(), eventId);

                    //load timeline if data hasn't been requested yet
                    TimelinePostDao postDao = getDaoSession().getTimelinePostDao();
                    long timelineCount = postDao.queryBuilder()
                            .where(TimelinePostDao.Properties.EventId.eq(eventId))
                            .count();
                    if (timelineCount == 0)
                        fetchTimeline(getApplicationContext(), eventId, null, null, null, null, false, false);
                }
            }
        } catch(Exception err) {
            // Any exception returns null; sections written before the failure stay written.
            Log.e("ApplicationManager", "Exception caught while parsing event data: " + err.getMessage());
            if (err.getMessage() == null)
                err.printStackTrace();
            return null;
        }
        return currentEvent;
    }

	/**
	 * Same as the four-argument form, plus the given bundle's entries merged into the extras.
	 */
	public void sendUpdateBroadcast(
			String action,
			Long tenantId, 
			Long eventId, 
			boolean successful,
			Bundle extra
	) {
		Intent intent = new Intent(action);
		intent.putExtra("TenantID", tenantId);
		intent.putExtra("EventID", eventId);
		intent.putExtra("Success", successful);
		intent.putExtras(extra);
		sendBroadcast(intent);
	}
	
	/**
	 * Applies one page of an event's update stream. retrieveAllItems and accessToken receive the
	 * event's isPreview flag and event code from both callers and are passed on unchanged to the
	 * next page request. Returns true when the page was processed and false after any exception,
	 * with earlier writes left in place.
	 */
	private synchronized boolean parseEventUpdateData(Long eventId, Boolean retrieveAllItems, String accessToken, String jsonString) {
		try {
			// catchUpFrom is read before this page changes it, so the next page request carries
			// the value held at the start. The event must be stored; otherwise unique() yields
			// null and the method returns false.
			int catchUpFrom = getDaoSession().getEventDao().queryBuilder().where(EventDao.Properties.Id.eq(eventId)).unique().getCatchUpFrom();
			JSONObject updateJSON = new JSONObject(jsonString);
			if (updateJSON != null) {
				// Tag Groups
				try {
					// Tag groups are replaced as a set for the event: listed groups are upserted
					// and stored groups not listed are deleted. A failure here is logged and item
					// parsing still runs.
					JSONArray tagGroupsArray = updateJSON.optJSONArray("tagGroups");
					if (tagGroupsArray != null) {
						TagGroupDao dao = getDaoSession().getTagGroupDao();
			    		List<TagGroup> tagGroupsToSave = new ArrayList<>();
			    		List<Long> tagGroupIds = new ArrayList<>();
						int count = tagGroupsArray.length();
						for (int i = 0; i < count; i++) {
							try {
								JSONObject jsonObject = tagGroupsArray.optJSONObject(i);
								if (jsonObject != null) {
									Long id = jsonObject.optLong("id");
									String itemType = Tools.optString(jsonObject, "itemType");
									String name = Tools.optString(jsonObject, "name");
									String role = Tools.optString(jsonObject, "role");
									Long sortOrder = jsonObject.optLong("sortOrder");
									TagGroup tagGroup = new TagGroup(id, eventId, itemType, name, role, sortOrder);
									tagGroupsToSave.add(tagGroup);
									tagGroupIds.add(tagGroup.getId());
								}
							}
							catch (Exception e) {
								Log.e("ApplicationManager", "Unable to process tag group: " + e.getMessage());
								if (e.getMessage() == null) {
									e.printStackTrace();
								}
							}
						}
						dao.insertOrReplaceInTx(tagGroupsToSave);
						List<TagGroup> currentTagGroups = dao.queryBuilder().where(TagGroupDao.Properties.EventId.eq(eventId)).list();
						List<TagGroup> tagGroupsToDelete = new ArrayList<>();
						for (TagGroup tagGroup : currentTagGroups) {
							if (!tagGroupIds.contains(tagGroup.getId())) {
								tagGroupsToDelete.add(tagGroup);
							}
						}
						dao.deleteInTx(tagGroupsToDelete);
					}
				}
				catch (Exception e) {
					Log.e("ApplicationManager", "Exception caught while attempting to parse tag groups: " + e.getMessage());
					if (e.getMessage() == null) {
						e.printStackTrace();
					}
				}
				// Items
				JSONArray itemsArray = updateJSON.optJSONArray("items");
				// Items are collected into per-table lists during the loop and written after it,
				// so each table gets its own transaction per page.
				if (itemsArray != null) {
					SessionDao sessionDao = getDaoSession().getSessionDao();
					SpeakerDao speakerDao = getDaoSession().getSpeakerDao();
					SessionSpeakerDao sessionSpeakerDao = getDaoSession().getSessionSpeakerDao();
					ExhibitorDao exhibitorDao = getDaoSession().getExhibitorDao();
					ExhibitorBoothDao exhibitorBoothDao = getDaoSession().getExhibitorBoothDao();
					HandoutDao handoutDao = getDaoSession().getHandoutDao();
					InformationDao informationDao = getDaoSession().getInformationDao();
					FloorplanDao floorplanDao = getDaoSession().getFloorplanDao();
					CustomListItemDao customListItemDao = getDaoSession().getCustomListItemDao();
					TagDao tagDao = getDaoSession().getTagDao();
					SessionTagDao sessionTagDao = getDaoSession().getSessionTagDao();
					ExhibitorTagDao exhibitorTagDao = getDaoSession().getExhibitorTagDao();
					SpeakerTagDao speakerTagDao = getDaoSession().getSpeakerTagDao();
					CustomListItemTagDao customListItemTagDao = getDaoSession().getCustomListItemTagDao();
					ArrayList<Session> sessionsToSave = new ArrayList<>();
					ArrayList<SessionSpeaker> sessionSpeakersToSave = new ArrayList<>();
					ArrayList<SessionSpeaker> sessionSpeakersToDelete = new ArrayList<>();
					ArrayList<Speaker> speakersToSave = new ArrayList<>();
					ArrayList<Exhibitor> exhibitorsToSave = new ArrayList<>();
					HashMap<Long, List<ExhibitorBooth>> boothsByExhibitor = new HashMap<>();
					ArrayList<ExhibitorBooth> exhibitorBoothsToSave = new ArrayList<>();
					ArrayList<ExhibitorBooth> exhibitorBoothsToDelete = new ArrayList<>();
					ArrayList<Handout> handoutsToSave = new ArrayList<>();
					ArrayList<Information> informationToSave = new ArrayList<>();
					ArrayList<Floorplan> floorplansToSave = new ArrayList<>();
					ArrayList<CustomListItem> customListItemsToSave = new ArrayList<>();
					ArrayList<Tag> tagsToSave = new ArrayList<>();
					ArrayList<Tag> tagsToDelete = new ArrayList<>();
					ArrayList<SessionTag> sessionTagsToSave = new ArrayList<>();
					ArrayList<SessionTag> sessionTagsToDelete = new ArrayList<>();
					ArrayList<ExhibitorTag> exhibitorTagsToSave = new ArrayList<>();
					ArrayList<ExhibitorTag> exhibitorTagsToDelete = new ArrayList<>();
					ArrayList<SpeakerTag> speakerTagsToSave = new ArrayList<>();
					ArrayList<SpeakerTag> speakerTagsToDelete = new ArrayList<>();
					ArrayList<CustomListItemTag> customListItemTagsToSave = new ArrayList<>();
					ArrayList<CustomListItemTag> customListItemTagsToDelete = new ArrayList<>();
					int count = itemsArray.length();
					for (int i = 0; i < count; i++) {
						JSONObject itemJSON = itemsArray.optJSONObject(i);
						if (itemJSON != null) {
							String itemType = Tools.optString(itemJSON, "itemType");
							// An itemType outside the seven handled here is ignored.
							if (itemType.equals("session")) {
								// The stored session is loaded to carry over local user data
								// (interest level, isModified and notes) that the server page does
								// not contain.
								Session session = sessionDao.load(itemJSON.optLong("id"));
								// Absent times fall back to now.
								Date startTime = Tools.parseDateString(Tools.optString(itemJSON, "startTime"), new Date());
								Date endTime = Tools.parseDateString(Tools.optString(itemJSON, "endTime"), new Date());
								int interestLevel = session == null || session.getInterestLevel() == null ? 0 : session.getInterestLevel();
								boolean isModified = session == null || session.getIsModified() == null ? false : session.getIsModified();
								String notes = session == null || session.getNotes() == null ? null : session.getNotes();
								Long id = itemJSON.optLong("id");
								Long jsonEventId = itemJSON.optLong("eventID");
								String name = Tools.optString(itemJSON, "name");
								String content = Tools.optString(itemJSON, "aboutContent");
								String location = Tools.optString(itemJSON, "location");
								String hashtag = Tools.optString(itemJSON, "hashtag");
								String version = Tools.optString(itemJSON, "version");
								String custom1 = Tools.optString(itemJSON, "custom1");
								String custom2 = Tools.optString(itemJSON, "custom2");
								int numberOfEvaluations = 0;
								boolean isActive = itemJSON.optBoolean("isActive");
								// parentSessionID reads as 0 when absent.
								Long parentSessionId = itemJSON.optLong("parentSessionID");
								String relatedCustomItemIdsString = Tools.serializeJSONArray(itemJSON.optJSONArray("relatedCustomItemIDs"));
								Session jsonSession = new Session(id, jsonEventId, name, content, location, hashtag, version, startTime, endTime, custom1, custom2, numberOfEvaluations, null, notes, isActive, interestLevel, null, isModified, parentSessionId, relatedCustomItemIdsString);
								sessionsToSave.add(jsonSession);
								// Speakers
								JSONArray speakerIdsArray = itemJSON.optJSONArray("speakerIDs");
								// Links come from both sides: a session lists its speaker IDs and
								// a speaker lists its session IDs, and both feed
								// sessionSpeakersToSave.
								List<Long> speakerIdsFromJSON = new ArrayList<>();
								if (speakerIdsArray != null) {
									int speakerCount = speakerIdsArray.length();
									for (int j = 0; j < speakerCount; j++) {
										long speakerId = speakerIdsArray.optLong(j);
										speakerIdsFromJSON.add(speakerId);
										SessionSpeaker sessionSpeakerLink = new SessionSpeaker(null, itemJSON.optLong("id"), speakerId, 0);
										sessionSpeakersToSave.add(sessionSpeakerLink);
									}
								}
				    			// Stored links of this session whose speaker is not in its
				    			// speakerIDs are marked for deletion; when the array is absent,
				    			// all of its stored links go.
				    			List<SessionSpeaker> sessionSpeakers = sessionSpeakerDao.queryBuilder()
				    					.where(SessionSpeakerDao.Properties.SessionId.eq(itemJSON.optLong("id")))
				    					.list();
								for (SessionSpeaker sessionSpeaker : sessionSpeakers) {
									if (!speakerIdsFromJSON.contains(sessionSpeaker.getSpeakerId())) {
										sessionSpeakersToDelete.add(sessionSpeaker);
									}
								}
								// Tags
								JSONArray tagsArray = itemJSON.optJSONArray("tags");
								// Each tag object both upserts the tag itself and adds a
								// session–tag link; a tag shared by several items is queued once
								// per occurrence, and the last copy written wins.
								List<Long> tagIdsFromJSON = new ArrayList<>();
								if (tagsArray != null) {
									int tagCount = tagsArray.length();
									for (int j = 0; j < tagCount; j++) {
										JSONObject jsonObject = tagsArray.optJSONObject(j);
										if (jsonObject != null) {
											Long id2 = jsonObject.optLong("id");
											Long tagGroupId = jsonObject.optLong("groupID");
											String name2 = Tools.optString(jsonObject, "name");
											String sortLabel = Tools.optString(jsonObject, "sortLabel");
											Tag tag = new Tag(id2, tagGroupId, name2, sortLabel);
											tagIdsFromJSON.add(jsonObject.optLong("id"));
											tagsToSave.add(tag);
											SessionTag sessionTagLink = new SessionTag(null, itemJSON.optLong("id"), jsonObject.optLong("id"));
											sessionTagsToSave.add(sessionTagLink);
										}
										else {
											Log.w("ApplicationManager", "Unable to parse tag " + j + " for session ID " + itemJSON.optLong("id"));
										}
									}
								}
				    			// Stored links to tags no longer listed for this session are
				    			// removed; the tags themselves stay.
				    			List<SessionTag> sessionTags = sessionTagDao.queryBuilder()
				    					.where(SessionTagDao.Properties.SessionId.eq(itemJSON.optLong("id")))
				    					.list();
								for (SessionTag sessionTag : sessionTags) {
									if (!tagIdsFromJSON.contains(sessionTag.getTagId())) {
										sessionTagsToDelete.add(sessionTag);
									}
								}
							}
							else if (itemType.equals("speaker")) {
								Long id = itemJSON.optLong("id");
								String firstName = Tools.optString(itemJSON, "firstName");
								String lastName = Tools.optString(itemJSON, "lastName");
								String title = Tools.optString(itemJSON, "title");
								String comany = Tools.optString(itemJSON, "company");
								String content = Tools.optString(itemJSON, "aboutContent");
								String photoUrl = Tools.optString(itemJSON, "photoURL");
								String email = Tools.optString(itemJSON, "email");
								String phone = Tools.optString(itemJSON, "phone");
								String twitterUserName = Tools.optString(itemJSON, "twitterUsername");
								String websiteUrl = Tools.optString(itemJSON, "websiteURL");
								String custom1 = Tools.optString(itemJSON, "custom1");
								String custom2 = Tools.optString(itemJSON, "custom2");
								Long jsonEventId = itemJSON.optLong("eventID");
								String name = Tools.optString(itemJSON, "name");
								String version = Tools.optString(itemJSON, "version");
								boolean isActive = itemJSON.optBoolean("isActive");
								String relatedCustomItemIdsString = Tools.serializeJSONArray(itemJSON.optJSONArray("relatedCustomItemIDs"));
								// Speakers carry no local user data, so they are rebuilt entirely
								// from the page.
								Speaker speaker = new Speaker(id, firstName, lastName, title, comany, content, photoUrl, email, phone, twitterUserName, websiteUrl, custom1, custom2, jsonEventId, name, version, isActive, relatedCustomItemIdsString);
								speakersToSave.add(speaker);
								// Sessions related to speaker
								JSONArray sessionIDsArray = itemJSON.optJSONArray("sessionIDs");
								List<Long> sessionIdsFromJSON = new ArrayList<>();
								if (sessionIDsArray != null) {
									int sessionCount = sessionIDsArray.length();
									for (int j = 0; j < sessionCount; j++) {
										long sessionId = sessionIDsArray.optLong(j);
										sessionIdsFromJSON.add(sessionId);
										SessionSpeaker sessionSpeakerLink = new SessionSpeaker(null, sessionId, itemJSON.optLong("id"), 0);
										sessionSpeakersToSave.add(sessionSpeakerLink);
									}
								}
				    			// Same pruning from the speaker side: stored links whose session
				    			// is not in sessionIDs are marked for deletion.
				    			List<SessionSpeaker> sessionSpeakers = sessionSpeakerDao.queryBuilder()
				    					.where(SessionSpeakerDao.Properties.SpeakerId.eq(itemJSON.optLong("id")))
				    					.list();
								for (SessionSpeaker sessionSpeaker : sessionSpeakers) {
									if (!sessionIdsFromJSON.contains(sessionSpeaker.getSessionId())) {
										sessionSpeakersToDelete.add(sessionSpeaker);
									}
								}
								// Tags
								JSONArray tagsArray = itemJSON.optJSONArray("tags");
								List<Long> tagIdsFromJSON = new ArrayList<>();
								if (tagsArray != null) {
									int tagCount = tagsArray.length();
									for (int j = 0; j < tagCount; j++) {
										JSONObject jsonObject = tagsArray.optJSONObject(j);
										if (jsonObject != null) {
											Long id2 = jsonObject.optLong("id");
											Long tagGroupId = jsonObject.optLong("groupID");
											String name2 = Tools.optString(jsonObject, "name");
											String sortLabel = Tools.optString(jsonObject, "sortLabel");
											Tag tag = new Tag(id2, tagGroupId, name2, sortLabel);
											tagIdsFromJSON.add(jsonObject.optLong("id"));
											tagsToSave.add(tag);
											SpeakerTag speakerTagLink = new SpeakerTag(null, itemJSON.optLong("id"), jsonObject.optLong("id"));
											speakerTagsToSave.add(speakerTagLink);
										}
										else {
											Log.w("ApplicationManager", "Unable to parse tag " + j + " for speaker ID " + itemJSON.optLong("id"));
										}
									}
								}
				    			List<SpeakerTag> speakerTags = speakerTagDao.queryBuilder()
				    					.where(SpeakerTagDao.Properties.SpeakerId.eq(itemJSON.optLong("id")))
				    					.list();
								for (SpeakerTag speakerTag : speakerTags) {
									if (!tagIdsFromJSON.contains(speakerTag.getTagId())) {
										speakerTagsToDelete.add(speakerTag);
									}
								}
							}
							else if (itemType.equals("exhibitor")) {
								// Interest level, modified flag and notes are user data held only
								// locally. They are carried over from the stored exhibitor, as for
								// sessions, so a server refresh does not wipe them.
								Exhibitor oldExhibitor = exhibitorDao.load(itemJSON.optLong("id"));
								Long id = itemJSON.optLong("id");
								Long jsonEventId = itemJSON.optLong("eventID");
								String name = Tools.optString(itemJSON, "name");
								String booth = Tools.optString(itemJSON, "booth");
								String content = Tools.optString(itemJSON, "aboutContent");
								String address = Tools.optString(itemJSON, "address");
								String websiteUrl = Tools.optString(itemJSON, "websiteURL");
								String email = Tools.optString(itemJSON, "email");
								String phone = Tools.optString(itemJSON, "phone");
								String fax = Tools.optString(itemJSON, "fax");
								String facebook = Tools.optString(itemJSON, "facebook");
								String linkedIn = Tools.optString(itemJSON, "linkedIn");
								String twitter = Tools.optString(itemJSON, "twitter");
								String youTube = Tools.optString(itemJSON, "youTube");
								String logoUrl = Tools.optString(itemJSON, "logoURL");
								String custom1 = Tools.optString(itemJSON, "custom1");
								String custom2 = Tools.optString(itemJSON, "custom2");
								String notes = oldExhibitor == null ? null : oldExhibitor.getNotes();
								String version = Tools.optString(itemJSON, "version");
								boolean isFeatured = itemJSON.optBoolean("isFeatured");
								boolean isActive = itemJSON.optBoolean("isActive");
								int interestLevel = oldExhibitor == null || oldExhibitor.getInterestLevel() == null ? 0 : oldExhibitor.getInterestLevel();
								boolean isModified = oldExhibitor == null || oldExhibitor.getIsModified() == null ? false : oldExhibitor.getIsModified();
								String relatedCustomItemIdsString = Tools.serializeJSONArray(itemJSON.optJSONArray("relatedCustomItemIDs"));
								Exhibitor exhibitor = new Exhibitor(id, jsonEventId, name, booth, null, content, address, websiteUrl, email, phone, fax, facebook, linkedIn, twitter, youTube, logoUrl, custom1, custom2, notes, version, isFeatured, isActive, interestLevel, null, isModified, relatedCustomItemIdsString);
								exhibitor.calculateComputedFields();
								exhibitorsToSave.add(exhibitor);
								// Booths are compared as (name, map ID) pairs: a pair already
								// stored is not inserted again, and currentBooths keeps the full
								// payload list for the deletion pass after the loop.
								List<ExhibitorBooth> oldBooths = exhibitorBoothDao.queryBuilder().where(ExhibitorBoothDao.Properties.EventId.eq(eventId), ExhibitorBoothDao.Properties.ExhibitorId.eq(id)).list();
								List<ExhibitorBooth> currentBooths = new ArrayList<>();
								List<ExhibitorBooth> newBooths = new ArrayList<>();
								JSONArray boothsArray = itemJSON.optJSONArray("booths");
								if (boothsArray != null) {
									int boothCount = boothsArray.length();
									for (int j = 0; j < boothCount; j++) {
										JSONObject jsonObject = boothsArray.optJSONObject(j);
										if (jsonObject != null) {
											String boothName = Tools.optString(jsonObject, "identifier");
											String boothMapId = Tools.optString(jsonObject, "mapID");
											currentBooths.add(new ExhibitorBooth(null, eventId, id, boothMapId, boothName));
											boolean existing = false;
											for (ExhibitorBooth oldBooth : oldBooths) {
												// Compare both booth names and map ids
												if (
														Tools.areStringsNullOrEqual(boothName, oldBooth.getBooth()) 
														&& Tools.areStringsNullOrEqual(boothMapId, oldBooth.getMapId())
												) {
													existing = true;
												}
											}
											if (!existing) {
												newBooths.add(new ExhibitorBooth(null, eventId, id, boothMapId, boothName));
											}
										}
									}
								}
								// Recorded even when the payload lists no booths, which makes the
								// pass after the loop delete every stored booth of this exhibitor.
								boothsByExhibitor.put(id, currentBooths);
								if (newBooths != null && !newBooths.isEmpty()) {
									exhibitorBoothsToSave.addAll(newBooths);
								}
								// Tags
								JSONArray tagsArray = itemJSON.optJSONArray("tags");
								List<Long> tagIdsFromJSON = new ArrayList<>();
								if (tagsArray != null) {
									int tagCount = tagsArray.length();
									for (int j = 0; j < tagCount; j++) {
										JSONObject jsonObject = tagsArray.optJSONObject(j);
										if (jsonObject != null) {
											Long id2 = jsonObject.optLong("id");
											Long tagGroupId = jsonObject.optLong("groupID");
											String name2 = Tools.optString(jsonObject, "name");
											String sortLabel = Tools.optString(jsonObject, "sortLabel");
											Tag tag = new Tag(id2, tagGroupId, name2, sortLabel);
											tagIdsFromJSON.add(jsonObject.optLong("id"));
											tagsToSave.add(tag);
											ExhibitorTag exhibitorTagLink = new ExhibitorTag(null, itemJSON.optLong("id"), jsonObject.optLong("id"));
											exhibitorTagsToSave.add(exhibitorTagLink);
										}
										else {
											Log.w("ApplicationManager", "Unable to parse tag " + j + " for exhibitor ID " + itemJSON.optLong("id"));
										}
									}
								}
				    			List<ExhibitorTag> exhibitorTags = exhibitorTagDao.queryBuilder()
				    					.where(ExhibitorTagDao.Properties.ExhibitorId.eq(itemJSON.optLong("id")))
				    					.list();
								for (ExhibitorTag exhibitorTag : exhibitorTags) {
									if (!tagIdsFromJSON.contains(exhibitorTag.getTagId())) {
										exhibitorTagsToDelete.add(exhibitorTag);
									}
								}
							}
							else if (itemType.equals("handout")) {
								Long id = itemJSON.optLong("id");
								Long jsonEventId = itemJSON.optLong("eventID");
								Long itemId = itemJSON.optLong("itemID");
								String name = Tools.optString(itemJSON, "name");
								String content = Tools.optString(itemJSON, "aboutContent");
								String fileUrl = Tools.optString(itemJSON, "fileURL");
								String version = Tools.optString(itemJSON, "version");
								boolean isActive = itemJSON.optBoolean("isActive");
								Handout handout = new Handout(id, jsonEventId, itemId, name, content, fileUrl, version, isActive);
								handoutsToSave.add(handout);
							}
							else if (itemType.equals("floorplan")) {
								// For a stored floorplan, values absent from JSON keep the stored
								// ones and the downloaded file path is kept.
								Floorplan oldFloorplan = floorplanDao.load(itemJSON.optLong("id"));
								Floorplan floorplan;
								// Every active floorplan whose kind is not "Dynamic" is marked for
								// download on each update, so its file is fetched again after the
								// final page; dynamic and inactive maps are not downloaded.
								boolean needToDownload = itemJSON.optBoolean("isActive") && !(Tools.optString(itemJSON, "kind").equals("Dynamic"));
								if (oldFloorplan != null) {
									Long id = itemJSON.optLong("id", oldFloorplan.getId());
									Long jsonEventId = itemJSON.optLong("eventID", oldFloorplan.getEventId());
									String area = Tools.optString(itemJSON, "area", oldFloorplan.getArea());
									String name = Tools.optString(itemJSON, "name", oldFloorplan.getName());
									String content = Tools.optString(itemJSON, "aboutContent", oldFloorplan.getAboutContent());
									String kind = Tools.optString(itemJSON, "kind", oldFloorplan.getType());
									String fileUrl = Tools.optString(itemJSON, "fileURL", oldFloorplan.getUrl());
									String oldFileName = oldFloorplan.getFilePath();
									String version = Tools.optString(itemJSON, "version", oldFloorplan.getVersion());
									boolean isActive = itemJSON.optBoolean("isActive", oldFloorplan.getIsActive());
									String mapId = Tools.optString(itemJSON, "mapID", oldFloorplan.getMapId());
									String dynamicMapProvider = Tools.optString(itemJSON, "dynamicMapProvider", oldFloorplan.getDynamicMapProvider());
									floorplan = new Floorplan(id, jsonEventId, area, name, content, kind, fileUrl, oldFileName, version, isActive, needToDownload, mapId, dynamicMapProvider);
								}
								else {
									Long id = itemJSON.optLong("id");
									Long jsonEventId = itemJSON.optLong("eventID");
									String area = Tools.optString(itemJSON, "area");
									String name = Tools.optString(itemJSON, "name");
									String content = Tools.optString(itemJSON, "aboutContent");
									String kind = Tools.optString(itemJSON, "kind");
									String fileUrl = Tools.optString(itemJSON, "fileURL");
									String version = Tools.optString(itemJSON, "version");
									boolean isActive = itemJSON.optBoolean("isActive");
									String mapId = Tools.optString(itemJSON, "mapID");
									String dynamicMapProvider = Tools.optString(itemJSON, "dynamicMapProvider");
									// A new floorplan has no file path until FloorplanDownloadTask
									// stores one.
									floorplan = new Floorplan(id, jsonEventId, area, name, content, kind, fileUrl, null, version, isActive, needToDownload, mapId, dynamicMapProvider);
								}
								floorplansToSave.add(floorplan);
							}
							else if (itemType.equals("information")) {
								Long id = itemJSON.optLong("id");
								Long jsonEventId = itemJSON.optLong("eventID");
								String infoType = Tools.optString(itemJSON, "informationType");
								String name = Tools.optString(itemJSON, "name");
								String contentUrl = Tools.optString(itemJSON, "contentURL");
								String content = Tools.optString(itemJSON, "aboutContent");
								String extractedContent = Tools.optString(itemJSON, "extractedContent");
								String custom1 = Tools.optString(itemJSON, "custom1");
								String custom2 = Tools.optString(itemJSON, "custom2");
								String version = Tools.optString(itemJSON, "version");
								boolean isActive = itemJSON.optBoolean("isActive");
								Information information = new Information(id, jsonEventId, infoType, name, contentUrl, content, extractedContent, custom1, custom2, version, isActive);
								informationToSave.add(information);
							}
							else if (itemType.equals("custom")) {
								CustomListItem oldItem = customListItemDao.load(itemJSON.optLong("id"));
								// Custom items get null, not now, for absent or unparsable times.
								Date startTime = Tools.parseDateString(Tools.optString(itemJSON, "startTime"), null);
								Date endTime = Tools.parseDateString(Tools.optString(itemJSON, "endTime"), null);
								int interestLevel = 0;
								boolean isModified = false;
								Date lastModified = null;
								// Local agenda state (interest level, isModified, lastModified)
								// carries over from the stored item, each falling back to 0, false
								// or null.
								if (oldItem != null) {
									interestLevel = oldItem.getInterestLevel() == null ? interestLevel : oldItem.getInterestLevel();
									isModified = oldItem.getIsModified() == null ? isModified : oldItem.getIsModified();
									lastModified = oldItem.getLastModified() == null ? lastModified : oldItem.getLastModified();
								}
								Long id = itemJSON.optLong("id");
								String listDefinitionId = Tools.optString(itemJSON, "listDefinitionID");
								Long jsonEventId = itemJSON.optLong("eventID");
								String itemType2 = Tools.optString(itemJSON, "itemType");
								String name = Tools.optString(itemJSON, "name");
								String content = Tools.optString(itemJSON, "aboutContent");
								String custom1 = Tools.optString(itemJSON, "custom1");
								String custom2 = Tools.optString(itemJSON, "custom2");
								String photoImageUrl = Tools.optString(itemJSON, "photoImageURL");
								String logoImageUrl = Tools.optString(itemJSON, "logoImageURL");
								String websiteUrl = Tools.optString(itemJSON, "websiteURL");
								String phone = Tools.optString(itemJSON, "phone");
								String email = Tools.optString(itemJSON, "email");
								String keywords = Tools.optString(itemJSON, "keywords");
								String sorting = Tools.optString(itemJSON, "sorting");
								String relatedItemIdsString = Tools.serializeJSONArray(itemJSON.optJSONArray("relatedItemIDs"));
								// isActive defaults to true when absent, unlike the other item
								// types.
								boolean isActive = itemJSON.optBoolean("isActive", true);
								String version = Tools.optString(itemJSON, "version");
								Long apiLevel = itemJSON.optLong("apiLevel");
								String handoutIdsString = Tools.serializeJSONArray(itemJSON.optJSONArray("handoutIDs"));
								CustomListItem listItem = new CustomListItem(id, listDefinitionId, jsonEventId, itemType2, name, content, custom1, custom2, photoImageUrl, startTime, endTime, logoImageUrl, websiteUrl, phone, email, keywords, sorting, relatedItemIdsString, isActive, version, apiLevel, handoutIdsString, interestLevel, lastModified, isModified);
								customListItemsToSave.add(listItem);
								// Tags
								JSONArray tagsArray = itemJSON.optJSONArray("tags");
								List<Long> tagIdsFromJSON = new ArrayList<>();
								if (tagsArray != null) {
									int tagCount = tagsArray.length();
									for (int j = 0; j < tagCount; j++) {
										JSONObject jsonObject = tagsArray.optJSONObject(j);
										if (jsonObject != null) {
											Long id2 = jsonObject.optLong("id");
											Long tagGroupId = jsonObject.optLong("groupID");
											String name2 = Tools.optString(jsonObject, "name");
											String sortLabel = Tools.optString(jsonObject, "sortLabel");
											Tag tag = new Tag(id2, tagGroupId, name2, sortLabel);
											tagIdsFromJSON.add(jsonObject.optLong("id"));
											tagsToSave.add(tag);
											CustomListItemTag listItemTagLink = new CustomListItemTag(null, itemJSON.optLong("id"), jsonObject.optLong("id"));
											customListItemTagsToSave.add(listItemTagLink);
										}
										else {
											Log.w("ApplicationManager", "Unable to parse tag " + j + " for custom list item ID " + itemJSON.optLong("id"));
										}
									}
								}
				    			List<CustomListItemTag> listItemTags = customListItemTagDao.queryBuilder()
				    					.where(CustomListItemTagDao.Properties.CustomListItemId.eq(itemJSON.optLong("id")))
				    					.list();
								for (CustomListItemTag listItemTag : listItemTags) {
									if (!tagIdsFromJSON.contains(listItemTag.getTagId())) {
										customListItemTagsToDelete.add(listItemTag);
									}
								}
							}
						}
					}
					// Delete stored booths of the updated exhibitors that are no longer listed
					List<ExhibitorBooth> globalAllBooths = exhibitorBoothDao.queryBuilder()
							.where(
									ExhibitorBoothDao.Properties.EventId.eq(eventId)
									, ExhibitorBoothDao.Properties.ExhibitorId.in(boothsByExhibitor.keySet())
							)
							.list();
					// A stored booth of an updated exhibitor survives only when its name is
					// non-empty and matches a payload booth with the same map ID; stored booths
					// with an empty name are always deleted.
					for (ExhibitorBooth booth : globalAllBooths) {
						boolean stillExists = false;
						List<ExhibitorBooth> boothsFromThisExhibitor = boothsByExhibitor.get(booth.getExhibitorId());
						for (ExhibitorBooth newBooth : boothsFromThisExhibitor) {
							if(
									!TextUtils.isEmpty(booth.getBooth())
									&& newBooth.getBooth() != null
									&& booth.getBooth().equals(newBooth.getBooth())
									&& Tools.areStringsNullOrEqual(booth.getMapId(), newBooth.getMapId())
							) {
								stillExists = true;
							}
						}
						if (!stillExists) {
							exhibitorBoothsToDelete.add(booth);
						}
					}
					// Writes go table by table, each in its own transaction; link deletes run
					// after link inserts, and new booths are inserted before stale ones are
					// removed.
					sessionDao.insertOrReplaceInTx(sessionsToSave);
					sessionSpeakerDao.insertOrReplaceInTx(sessionSpeakersToSave);
					sessionSpeakerDao.deleteInTx(sessionSpeakersToDelete);
					speakerDao.insertOrReplaceInTx(speakersToSave);
					exhibitorDao.insertOrReplaceInTx(exhibitorsToSave);
					exhibitorBoothDao.insertOrReplaceInTx(exhibitorBoothsToSave);
					exhibitorBoothDao.deleteInTx(exhibitorBoothsToDelete);
					handoutDao.insertOrReplaceInTx(handoutsToSave);
					informationDao.insertOrReplaceInTx(informationToSave);
					floorplanDao.insertOrReplaceInTx(floorplansToSave);
					customListItemDao.insertOrReplaceInTx(customListItemsToSave);
					tagDao.insertOrReplaceInTx(tagsToSave);
					tagDao.deleteInTx(tagsToDelete);
					sessionTagDao.insertOrReplaceInTx(sessionTagsToSave);
					sessionTagDao.deleteInTx(sessionTagsToDelete);
					exhibitorTagDao.insertOrReplaceInTx(exhibitorTagsToSave);
					exhibitorTagDao.deleteInTx(exhibitorTagsToDelete);
					speakerTagDao.insertOrReplaceInTx(speakerTagsToSave);
					speakerTagDao.deleteInTx(speakerTagsToDelete);
					customListItemTagDao.insertOrReplaceInTx(customListItemTagsToSave);
					customListItemTagDao.deleteInTx(customListItemTagsToDelete);
				}
				EventDao dao = getDaoSession().getEventDao();
				Event event = dao.load(eventId);
				// lastVersion and caughtUpThrough are stored only when present and not the literal
				// "null".
				String lastVersion = Tools.optString(updateJSON, "lastVersion");
				if (event != null && lastVersion != null && !lastVersion.equals("null")) {
					event.setLastVersion(lastVersion);
				}
				String caughtUpThrough = Tools.optString(updateJSON, "caughtUpThrough");
				if (event != null && caughtUpThrough != null && !caughtUpThrough.equals("null")) {
					event.setCaughtUpThrough(caughtUpThrough);
				}
				dao.update(event);
				// A next-page URL means more pages: the next request is queued with this page's
				// lastVersion and caughtUpThrough, the start-of-page catchUpFrom and the URL, and
				// listeners get the remaining-page count from remainingPages.
				String nextPageURL = Tools.optString(updateJSON, "nextPageURL");
				if (nextPageURL != null && !nextPageURL.equals("null")) {
					// Request next page and send out next page update
					fetchEventUpdates(eventId, retrieveAllItems, accessToken, lastVersion, nextPageURL, catchUpFrom, caughtUpThrough);
					Intent intent = new Intent("RD_Palermo_PreloadPageCompleted");
					intent.putExtra("EventID", eventId);
					intent.putExtra("PreloadPagesLeft", updateJSON.optInt("remainingPages"));
					sendBroadcast(intent);
				}
				else {
					// Send out final page update
					Intent intent = new Intent("RD_Palermo_PreloadPageCompleted");
					// The last page reports zero pages left, queues a download for each floorplan
					// of the event still marked NeedToDownload, and sends the final EventLoaded
					// broadcast.
					intent.putExtra("EventID", eventId);
					intent.putExtra("PreloadPagesLeft", 0);
					sendBroadcast(intent);
					// Map downloads
					List<Floorplan> floorplansToDownload = getDaoSession().getFloorplanDao().queryBuilder()
							.where(FloorplanDao.Properties.EventId.eq(eventId), FloorplanDao.Properties.NeedToDownload.eq(true))
							.list();
					if (floorplansToDownload != null && floorplansToDownload.size() > 0) {
						for (Floorplan floorplan : floorplansToDownload) {
							Long floorplanLocalId = floorplan.getId();
							String url = floorplan.getUrl();
							// Map downloads run on the thread pool in parallel; each updates its
							// own floorplan row when done.
							new FloorplanDownloadTask(floorplanLocalId, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
					sendUpdateBroadcast("RD_Palermo_EventLoaded", null, eventId, true);
				}
				// The default map is the first active Dynamic floorplan in the Exhibitors area,
				// ordered by URL; its URL is stored. When none exists the previous default stays.
				Floorplan luckyValuedMapForExhibitorLocations = getDaoSession().getFloorplanDao().queryBuilder()
						.where(FloorplanDao.Properties.EventId.eq(eventId), FloorplanDao.Properties.Type.eq("Dynamic"), FloorplanDao.Properties.IsActive.eq(true), FloorplanDao.Properties.Area.eq("Exhibitors")).orderAsc(FloorplanDao.Properties.Url)
						.limit(1)
						.unique();
				if (event != null) {
					if (luckyValuedMapForExhibitorLocations != null) {
						event.setDefaultMap(luckyValuedMapForExhibitorLocations.getUrl());
					}
					// After each page catchUpFrom becomes the packed app version (e.g. 30302 for
					// 3.3.2) and caughtUpThrough is cleared; the caughtUpThrough stored above has
					// already been handed to the next page request.
					int esapiVersion = getESAPIVersion();
					if (esapiVersion >= 1) {
						event.setCatchUpFrom(esapiVersion);
					}
					// Reset caught up through
					event.setCaughtUpThrough(null);
				}
				dao.update(event);
			}
			return true;
		} catch (Exception e) {
			Log.e("ApplicationManager", "Exception caught while parsing update data: " + e.getMessage());
			if (e.getMessage() == null) {
				e.printStackTrace();
			}
		}
		return false;
	}

    /**
     * Replaces an event's stored announcements with the given array. A null array returns early
     * and keeps everything; any array, even an empty one, deletes stored announcements of the
     * event whose IDs it does not contain.
     */
    public void parseEventAnnouncements(Long eventId, JSONArray announcements) {
        if (announcements == null) {
            return;
        }

        EventDao eventDao = getDaoSession().getEventDao();
        AlertDao alertDao = getDaoSession().getAlertDao();

        List<Long> incomingAlertIds = new ArrayList<>();
        List<Alert> updatedAlerts = new ArrayList<>();
        List<Alert> newAlerts = new ArrayList<>();

        for (int j = 0, size = announcements.length(); j < size; j++) {
            try {
                JSONObject thisAlert = announcements.optJSONObject(j);
                if (thisAlert == null) {
                    continue;
                }

                // Default the postedOn timestamp to current time if it's missing from the payload.
                Date postedOn = Tools.parseDateString(Tools.optString(thisAlert, "postedOn"), new Date());
                // The seen flag is carried over from the stored alert, so refreshes do not mark
                // announcements unread again; new ones start unseen.
                Alert existingAlert = alertDao.load(thisAlert.optLong("id"));
                boolean seen = (existingAlert != null && (existingAlert.getSeen() != null ? existingAlert.getSeen() : false));

                Alert updatedAlert = new Alert(thisAlert.optLong("id"), eventId,
                        Tools.optString(thisAlert, "title"),
                        postedOn,
                        Tools.optString(thisAlert, "content"),
                        thisAlert.optBoolean("isUrgent"),
                        seen,
                        thisAlert.optBoolean("isActive")
                );

                updatedAlerts.add(updatedAlert);
                // Only alerts parsed without error add their ID, so an entry that throws is also
                // deleted from storage below.
                incomingAlertIds.add(updatedAlert.getId());

                if (existingAlert == null) {
                    Event event = eventDao.load(eventId);
                    if (event != null && event.getIsActive()) {
                        newAlerts.add(updatedAlert);
                    }
                }

            } catch (Exception ex) {
                Log.e("ApplicationManager", "Unable to process announcement: " + ex.getMessage());
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                }
            }
        }

        alertDao.insertOrReplaceInTx(updatedAlerts);

        // Remove stored alerts for this event that are no longer in the payload.
        List<Alert> deletedAlerts = new ArrayList<>();
        for (Alert vAlert : alertDao.queryBuilder().where(AlertDao.Properties.EventId.eq(eventId)).list()) {
            if (!incomingAlertIds.contains(vAlert.getId())) {
                deletedAlerts.add(vAlert);
            }
        }
        alertDao.deleteInTx(deletedAlerts);

    }

    /**
     * These fetchers start their task on the serial executor; each task broadcasts its own result
     * action when done.
     */
    public synchronized void fetchSocialDirectory(Context context, long eventId) {
        new SocialDirectoryDownloadTask(context, eventId).execute();
    }

    public synchronized void fetchEventMessages(Context context, Long eventId) {
        new EventMessagesDownloadTask(context, eventId).execute();
    }

    public synchronized void fetchOrgMessages(Context context, Long orgId) {
        new OrgMessagesDownloadTask(context, orgId).execute();
    }

    public synchronized void fetchTimeline(Context context, Long eventId, Long eventItemId, Long cursor, Boolean olderThanCursor, String explicitUrl, boolean clearOldActivityOnSuccess, boolean markAffectedSnapshotsAsOutdated) {
        new TimelineDownloadTask(context, eventId, eventItemId, cursor, olderThanCursor, explicitUrl, clearOldActivityOnSuccess, markAffectedSnapshotsAsOutdated).execute();
    }

    /**
     * Arguments go to UpdatesDownloadTask.Args by position: refreshAll becomes isPreview,
     * olderThanUuid eventCode, newerThanUuid lastVersion, eventUpdatedSinceDate url, limit
     * catchUpFrom and sort caughtUpThrough. parseEventUpdateData passes exactly those event values
     * in that order.
     */
    public synchronized void fetchEventUpdates(Long eventId, Boolean refreshAll, String olderThanUuid, String newerThanUuid, String eventUpdatedSinceDate, int limit, String sort) {
        UpdatesDownloadTask task = new UpdatesDownloadTask();
        task.execute(task.new Args(eventId, refreshAll, olderThanUuid, newerThanUuid, eventUpdatedSinceDate, limit, sort));
    }

    /**
     * Without the ACCESS_NETWORK_STATE permission connectivity cannot be queried, so the app
     * assumes it is online and lets the request itself succeed or fail.
     */
    public boolean isOnline() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Online means an active network that reports connected; no active network counts as
        // offline.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the full push tag set and named user from the database and hands both to Airship.
     * Example, logged in: selected events 7 and 9, preferences only for 7 with announcements off
     * and private messages on, plus organization 3 with both unset, give event_7_anncOptOut,
     * event_7_notifyPMs, event_9, org_3 and org_3_notifyPMs.
     */
    synchronized public void updateUAProperties(Context context) {
        try {
            Set<String> tags = new HashSet<>();

            // Only selected events get tags; their IDs seed a set that shrinks as preference rows
            // are found.
            List<Event> events = getDaoSession().getEventDao().queryBuilder().where(EventDao.Properties.IsSelected.eq(true)).list();
            Set<Long> eventIds = new HashSet<>();
            for (Event vEvent : events) {
                eventIds.add(vEvent.getId());
            }
            List<EventPushPreferences> eventPushPrefs = getDaoSession().getEventPushPreferencesDao().queryBuilder().where(EventPushPreferencesDao.Properties.EventId.in(eventIds)).list();
            for (EventPushPreferences vPrefs : eventPushPrefs) {
                // Event announcements are on unless explicitly false; event private-message tags
                // need login and an explicit true, unlike the organization rule below.
                if (vPrefs.getAnnouncements() != null && !vPrefs.getAnnouncements()) {
                    tags.add("event_" + vPrefs.getEventId() + "_anncOptOut");
                } else {
                    tags.add("event_" + vPrefs.getEventId());
                }
                if (ESAccountManager.getInstance().isLoggedIn(context) && (vPrefs.getPrivateMessages() != null && vPrefs.getPrivateMessages())) {
                    tags.add("event_" + vPrefs.getEventId() + "_notifyPMs");
                }
                eventIds.remove(vPrefs.getEventId());
            }
            // All organization preference rows are used, whether or not the organization is
            // selected.
            List<TenantPushPreferences> orgPushPrefs = getDaoSession().getTenantPushPreferencesDao().loadAll();
            for (TenantPushPreferences vPrefs : orgPushPrefs) {
                if (vPrefs.getAnnouncements() != null && !vPrefs.getAnnouncements()) {
                    tags.add("org_" + vPrefs.getTenantId() + "_anncOptOut");
                } else {
                    tags.add("org_" + vPrefs.getTenantId());
                }
                if (ESAccountManager.getInstance().isLoggedIn(context) && (vPrefs.getPrivateMessages() == null || vPrefs.getPrivateMessages())) {      // Private messaging defaults to being ON
                    tags.add("org_" + vPrefs.getTenantId() + "_notifyPMs");
                }
            }
            // Add any leftover event ids that we didn't already get push prefs for.
            for (Long vEventId : eventIds) {
                // Selected events without a preference row get the plain announcement tag.
                tags.add("event_" + vEventId);
            }
            Log.d("ApplicationManager", "Setting UA tags: " + tags.toString());

            UAirship.shared().getPushManager().setTags(tags);
            ESAccountInfo myInfo = ESAccountManager.getInstance().getAccountInfo(context);
            // The named user is the account ID lower-cased with Locale.US; when logged out or
            // without an ID it is cleared.
            if (myInfo != null && !TextUtils.isEmpty(myInfo.getId())) {
                Log.d("ApplicationManager", "Setting UA named user: " + myInfo.getId());
                UAirship.shared().getNamedUser().setId(myInfo.getId().toLowerCase(Locale.US));
            } else {
                Log.d("ApplicationManager", "Setting UA named user: null");
                UAirship.shared().getNamedUser().setId(null);
            }
        } catch (Exception ex) {
            // Any failure is logged and the tags already set in Airship stay as they were.
            Log.e("ApplicationManager", "Failed to set UA tags: " + ex.getMessage());
            if (ex.getMessage() == null) {
                ex.printStackTrace();
            }
        }
    }

	public Tenant getSelectedOrg() {
		return selectedOrg;
	}

	public void setSelectedOrg(Tenant selectedOrg) {
		this.selectedOrg = selectedOrg;
	}
    
    /**
     * Drops and recreates all tables, then clears the DAO session cache.
     */
    public synchronized void resetDatabase() {
        // Drops and recreates all tables through a separate helper connection; the cached
        // DaoSession stays in use afterwards.
        DBHelper helper = new DBHelper(getApplicationContext(), "palermodb", null);
        SQLiteDatabase sqLiteDB = helper.getWritableDatabase();

        DaoMaster.dropAllTables(sqLiteDB, true);
        DaoMaster.createAllTables(sqLiteDB, true);

        // Clearing the session cache stops greenDAO from handing out entity objects for rows that
        // no longer exist.
        getDaoSession().clear();
    }
    
    public List<CustomOrgMenuItem> getCustomOrgMenuItems() {
        return customOrgMenuItems;
    }
    public void setCustomOrgMenuItems(List<CustomOrgMenuItem> customOrgMenuItems) {
        this.customOrgMenuItems = customOrgMenuItems;
    }

    public List<CustomEventMenuItem> getCustomEventMenuItems() {
        return customEventMenuItems;
    }
    public void setCustomEventMenuItems(List<CustomEventMenuItem> customEventMenuItems) {
        this.customEventMenuItems = customEventMenuItems;
    }

    public boolean isTabletMode() {
        return isTabletMode;
    }
    public void setTabletMode(boolean tabletMode) {
        isTabletMode = tabletMode;
    }

    /**
     * Set true by EventDownloadTask after each parsed event; callers read it and clear it through
     * the setter.
     */
    public boolean isRebuildNavMenu() {
        return rebuildNavMenu;
    }
    public void setRebuildNavMenu(boolean rebuildNavMenu) {
        this.rebuildNavMenu = rebuildNavMenu;
    }

    public int getBeaconNotificationId() {
        return beaconNotificationId;
    }
    public void setBeaconNotificationId(int beaconNotificationId) {
        this.beaconNotificationId = beaconNotificationId;
    }

    /**
     * Visible while at least one activity is between resumed and paused; this relies on every
     * activity calling activityResumed and activityPaused in pairs.
     */
    public boolean isAppVisible() {
        return (activityRefCount > 0);
    }
    public void activityResumed() {
        ++activityRefCount;
    }
    public void activityPaused() {
        --activityRefCount;
        // The pause time drives updateData's 10-minute background cutoff.
        whenLastActivityPaused=new Date().getTime();
    }
    /**
     * Beacons need API 18 and a Bluetooth LE radio.
     */
    public @TargetApi(18) boolean deviceSupportsBeacons() {
        return (Build.VERSION.SDK_INT >= 18 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }

    public boolean isShouldUpdateOrgCatalogOnNextEventOpened() {
        return shouldUpdateUpcomingEventsOnNextEventOpened;
    }
    public void setShouldUpdateOrgCatalogOnNextEventOpened(boolean shouldUpdateUpcomingEventsOnNextEventOpened) {
        this.shouldUpdateUpcomingEventsOnNextEventOpened = shouldUpdateUpcomingEventsOnNextEventOpened;
    }

    public boolean isProduction() {
        return isProduction;
    }

    /**
     * Fetches messages from the API and handles the broadcast response.
     */
    private class EventMessagesDownloadTask extends AsyncTask<Void, Void, NetworkResponse> {

        /**
         * Broadcasts RD_Palermo_Messages with the event ID; offline, it returns a failed response
         * with status -999 without contacting the server.
         */
        private Context context;
        private Long eventId;

        public EventMessagesDownloadTask(Context context, Long eventId) {
            this.context = context;
            this.eventId = eventId;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to download messages but no internet connection was found");
                return new NetworkResponse(false, -999);
            }

            // getMessagesForEvent runs on the background thread; what it stores is up to
            // ESAccountManager.
            return ESAccountManager.getInstance().getMessagesForEvent(context, eventId);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            sendUpdateBroadcast("RD_Palermo_Messages", null, eventId, response.success);
        }
    }

    /**
     * Fetches messages from the API and handles the broadcast response.
     */
    private class OrgMessagesDownloadTask extends AsyncTask<Void, Void, NetworkResponse> {

        private Context context;
        private Long orgId;

        public OrgMessagesDownloadTask(Context context, Long orgId) {
            this.context = context;
            this.orgId = orgId;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to download messages but no internet connection was found");
                return new NetworkResponse(false, -999);
            }

            return ESAccountManager.getInstance().getMessagesForOrganization(context, orgId);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // Same action as event messages, told apart by the tenant ID being set and the event
            // ID null.
            sendUpdateBroadcast("RD_Palermo_Messages", orgId, null, response.success);
        }
    }

    /**
     * Fetches social directory data from the API.
     */
    private class SocialDirectoryDownloadTask extends AsyncTask<Void, Void, NetworkResponse> {

        private Context context;
        private long eventId;

        public SocialDirectoryDownloadTask(Context context, long eventId) {
            this.context = context;
            this.eventId = eventId;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to download social directory but no internet connection was found");
                return new NetworkResponse(false, -999);
            }

            return ESAccountManager.getInstance().pullDirectoryFromAPI(context, eventId);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // The directory result is broadcast as RD_Palermo_Directory with the event ID.
            sendUpdateBroadcast("RD_Palermo_Directory", null, eventId, response.success);
        }
    }

    /**
     * Fetches timeline data from the API.
     */
    private class TimelineDownloadTask extends AsyncTask<Void, Void, NetworkResponse> {

        private Context context;
        private Long eventId;
        private Long eventItemId;
        /**
         * Timeline paging: cursor with olderThanCursor selects a page, or explicitUrl names one
         * directly; all are passed through to ESAccountManager.
         */
        private Long cursor;
        private Boolean olderThanCursor;
        private String explicitUrl;
        private boolean clearOldActivityOnSuccess, markAffectedSnapshotsAsOutdated;

        public TimelineDownloadTask(Context context, Long eventId, Long eventItemId, Long cursor, Boolean olderThanCursor, String explicitUrl, boolean clearOldActivityOnSuccess, boolean markAffectedSnapshotsAsOutdated) {
            this.context = context;
            this.eventId = eventId;
            this.eventItemId = eventItemId;
            this.cursor = cursor;
            this.olderThanCursor = olderThanCursor;
            this.explicitUrl = explicitUrl;
            this.clearOldActivityOnSuccess = clearOldActivityOnSuccess;
            this.markAffectedSnapshotsAsOutdated = markAffectedSnapshotsAsOutdated;
            // Checked after the assignments; a null event ID throws from the constructor, so the
            // fetch never starts.
            if (this.eventId == null) {
                throw new IllegalArgumentException("Event ID is required.");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to download social timeline but no internet connection was found");
                return new NetworkResponse(false, -999);
            }

            return ESAccountManager.getInstance().pullTimelineFromAPI(context, eventId, eventItemId, cursor, olderThanCursor, explicitUrl, clearOldActivityOnSuccess, markAffectedSnapshotsAsOutdated);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            sendUpdateBroadcast("RD_Palermo_Timeline", null, eventId, response.success);
        }
    }

    /**
     * Runs entirely on the background thread, including its database writes, and sends no
     * broadcast.
     */
    private class BeaconMessageDownloadTask extends AsyncTask<BeaconMessageDownloadTask.Args, Void, Void> {

        public class Args {

            public Long eventId;
            public String uuid;
            public Integer major;
            public Integer minor;

            public Args(Long eventId, String uuid, Integer major, Integer minor) {
                this.eventId = eventId;
                this.uuid = uuid;
                this.major = major;
                this.minor = minor;
            }
        }

        @Override
        protected Void doInBackground(Args... params) {
            Args args = params[0];

            if (!isOnline()) {
                return null;
            }

            // The auth token may be null; the request is still made.
            NetworkResponse response = NetworkDelegate.getInstance().getBeaconMessage(getApplicationContext(), getESAuthToken(),
                    args.eventId, args.uuid, args.major, args.minor);

            if (response.success && response.data != null) {

                try {
                    String textResponse = (String) response.data;

                    BeaconDao beaconDao = getDaoSession().getBeaconDao();
                    BeaconMessageDao beaconMessageDao = getDaoSession().getBeaconMessageDao();

                    // The beacon must already be stored for this event with the same UUID, major
                    // and minor; otherwise the message is dropped.
                    Beacon beacon = beaconDao.queryBuilder()
                            .where(BeaconDao.Properties.EventId.eq(args.eventId), BeaconDao.Properties.Uuid.eq(args.uuid), BeaconDao.Properties.Major.eq(args.major), BeaconDao.Properties.Minor.eq(args.minor))
                            .unique();
                    if (beacon == null) {
                        return null;
                    }

                    // new JSONObject never returns null; a malformed body throws into the catch,
                    // and lastCheckedServer is then not updated.
                    JSONObject thisMessage = new JSONObject(textResponse);
                    if (thisMessage != null) {

                        Date timestamp = new Date();
                        boolean isRead = false;
                        boolean seenNotification = false;

                        Long id = thisMessage.optLong("id");

                        // Keep the read/notification status and original timestamp of a message that was already stored.
                        BeaconMessage existingBeaconMessage = beaconMessageDao.load(id);
                        // A message already stored keeps its first-seen timestamp, read state and
                        // notification state, so fetching it again does not reset them.
                        if (existingBeaconMessage != null) {
                            timestamp = existingBeaconMessage.getTimestamp();
                            isRead = (existingBeaconMessage.getIsRead() != null && existingBeaconMessage.getIsRead());
                            seenNotification = (existingBeaconMessage.getHasShownNotification() != null && existingBeaconMessage.getHasShownNotification());
                        }

                        BeaconMessage beaconMessage = new BeaconMessage(
                                id,
                                thisMessage.optLong("eventID"),
                                Tools.optString(thisMessage, "title"),
                                Tools.optString(thisMessage, "content"),
                                timestamp,
                                isRead,
                                seenNotification);

                        beaconMessageDao.insertOrReplace(beaconMessage);
                    }

                    // Record when the server was last checked for this beacon.
                    beacon.setLastCheckedServer(new Date());
                    // lastCheckedServer is updated only after a successful response whose body
                    // parsed.
                    beaconDao.update(beacon);

                } catch (Exception ex) {
                    Log.e("ApplicationManager", "Exception caught while fetching beacon message: " + ex.getMessage());
                    if (ex.getMessage() == null) {
                        ex.printStackTrace();
                    }
                }
            }

            return null;
        }

    }

    /**
     * Runs on the background thread, including parseOrganizationDetails and pruning, and ends with
     * an RD_Palermo_OrgLoaded broadcast carrying the tenant ID, false when offline or when the
     * response cannot be parsed.
     */
    private class OrgDetailsDownloadTask extends AsyncTask<OrgDetailsDownloadTask.Args, Void, Void> {

        public class Args {
            public Long tenantId;
            public Args(Long tenantId) {
                this.tenantId = tenantId;
            }
        }

        @Override
        protected Void doInBackground(OrgDetailsDownloadTask.Args... args) {

            OrgDetailsDownloadTask.Args params = args[0];

            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to download tenant list but no internet connection was found");
                sendUpdateBroadcast("RD_Palermo_OrgLoaded", params.tenantId, null, false);
                return null;
            }

            Tenant tenant = getDaoSession().getTenantDao().load(params.tenantId);
            // The stored preview code, if any, is sent with the request.
            String previewCode = null;
            if (tenant != null) {
                previewCode = tenant.getPreviewCode();
            }

            NetworkResponse response =
                    NetworkDelegate.getInstance().getOrganizationDetails(
                            getApplicationContext(),
                            getESAuthToken(),
                            params.tenantId,
                            previewCode);
            if (response.success && response.data != null) {
                try{
                    JSONObject responseJson = new JSONObject((String)response.data);

                    parseOrganizationDetails(responseJson);

                } catch (Exception e) {
                    Log.e("ApplicationManager", "Exception caught while fetching organization details: " + e.getMessage());
                    if (e.getMessage() == null) { e.printStackTrace(); }
                    sendUpdateBroadcast("RD_Palermo_OrgLoaded", params.tenantId, null, false);
                    return null;
                }
            }

            // Tested against the tenant loaded before the refresh, so hasBologna reflects the
            // stored value, not the one just parsed. Organizations with a preview code also get
            // these fetches.
            if (!TextUtils.isEmpty(previewCode) || (tenant != null && tenant.getHasBologna() != null && tenant.getHasBologna())) {
                // Issue background calls to fetch related org data.
                ESAccountManager.getInstance().fetchOrganizationAnnouncements(getApplicationContext(), params.tenantId);
                ESAccountManager.getInstance().fetchKnownContacts(getApplicationContext(), params.tenantId);

                // prune any direct conversations that may have lingered related to an org the user "left"
                pruneOrgConversations(params.tenantId);
            }

            sendUpdateBroadcast("RD_Palermo_OrgLoaded", params.tenantId, null, true);
            return null;
        }
    }

    /**
     * Downloads one event's full data on the thread pool; onPostExecute parses it on the main
     * thread and reports through several broadcasts.
     */
    private class EventDownloadTask extends AsyncTask<EventDownloadTask.Args, Void, NetworkResponse> {

        public class Args {
            public Long eventId;
            /**
             * notifyProgress selects the RD_Palermo_EventLoaded failure broadcasts and lets the
             * request run even while another download of the event is in flight; reconcileAfter
             * starts agenda reconciliation after a successful parse.
             */
            public boolean notifyProgress;
            public boolean reconcileAfter;
            public String eventCode;
            public Boolean isPreview;
            public String lastVersion;
            public int catchUpFrom;
            public String caughtUpThrough;
            public Args(Long eventId, Boolean isPreview, String eventCode, String lastVersion, boolean notifyProgress, boolean reconcileAfter, int catchUpFrom, String caughtUpThrough) {
                this.eventId = eventId;
                this.isPreview = isPreview;
                this.eventCode = eventCode;
                this.lastVersion = lastVersion;
                this.notifyProgress = notifyProgress;
                this.reconcileAfter = reconcileAfter;
                this.catchUpFrom = catchUpFrom;
                this.caughtUpThrough = caughtUpThrough;
            }
        }

        /**
         * Kept for onPostExecute, which receives only the response.
         */
        private Args params;

        @Override
        protected NetworkResponse doInBackground(Args... args) {

            params = args[0];

            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to download event details but no internet connection was found");
                if (params.notifyProgress) {
                    sendUpdateBroadcast("RD_Palermo_EventLoaded", null, params.eventId, false);
                }
                sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, params.eventId, false);
                return new NetworkResponse(false, -999);
            }

            // A silent request for an event already downloading fails at once with
            // RD_Palermo_EventDetailsUpdated false; a notifying request proceeds anyway.
            if (currentlyUpdatingEvents.contains(params.eventId) && !params.notifyProgress) {
                sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, params.eventId, false);
                return new NetworkResponse(false);
            }

            // Only one entry per event is kept, so the first task to finish removes it even if
            // another is still running.
            if (!currentlyUpdatingEvents.contains(params.eventId)) {
                currentlyUpdatingEvents.add(params.eventId);
            }

            // Preview events with a code are fetched by code, all others by ID; the stored version
            // and catch-up values go with either request.
            if (params.isPreview != null && params.isPreview && !TextUtils.isEmpty(params.eventCode)) {
                return NetworkDelegate.getInstance().getPreviewEvent(
                        getApplicationContext(),
                        getESAuthToken(),
                        params.eventCode,
                        params.lastVersion,
                        params.catchUpFrom,
                        params.caughtUpThrough);
            }
            else {
                return NetworkDelegate.getInstance().getEvent(
                        getApplicationContext(),
                        getESAuthToken(),
                        params.eventId,
                        params.lastVersion,
                        params.catchUpFrom,
                        params.caughtUpThrough);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {

            super.onPostExecute(response);

            // The success path parses, refreshes selectedEvent if it is the same event, and
            // broadcasts details, alerts and update-stream updates for the requested ID.
            if (response != null && response.success && response.data != null) {
                try{
                    JSONObject fullResponseJson = new JSONObject((String)response.data);

                    Event event = parseFullEvent(fullResponseJson);
                    if (event != null) {
                        // Replacing selectedEvent with the parsed object also reloads terminology
                        // and time zone through setSelectedEvent.
                        if (getSelectedEvent() != null && event.getId().equals(getSelectedEvent().getId())) setSelectedEvent(event);
                    }

                    sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, params.eventId, true);
                    sendUpdateBroadcast("RD_Palermo_AlertsUpdated", null, params.eventId, true);
                    sendUpdateBroadcast("RD_Palermo_UpdateStreamUpdated", null, params.eventId, true);
                    // Flags the side menu for rebuilding, since the event's menu rows were
                    // replaced.
                    rebuildNavMenu = true;

                    currentlyUpdatingEvents.remove(params.eventId);

                    // Reconciliation runs only after a successful parse, so it works on the new
                    // item set.
                    if (params.reconcileAfter) reconcileAgenda(params.eventId);
                } catch (Exception e) {
                    Log.e("ApplicationManager", "Exception caught while fetching event list: " + e.getMessage());
                    if (e.getMessage() == null) { e.printStackTrace(); }
                    currentlyUpdatingEvents.remove(params.eventId);
                    if (params.notifyProgress) {
                        sendUpdateBroadcast("RD_Palermo_EventLoaded", null, params.eventId, false);
                    }
                    else {
                        sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, params.eventId, false);
                    }
                }
            } else {
                // Failure reporting: notifying requests get RD_Palermo_EventLoaded false, with
                // Reason LoginRequired for HTTP 401 and AuthFailed for 403; silent ones get
                // RD_Palermo_EventDetailsUpdated false.
                if (response != null && params.notifyProgress) {
                    if (response.statusCode == 401) {
                        // auth required
                        Bundle failParams = new Bundle();
                        failParams.putString("Reason", "LoginRequired");
                        sendUpdateBroadcast("RD_Palermo_EventLoaded", null, params.eventId, false, failParams);
                    }
                    else if (response.statusCode == 403) {
                        // auth failed
                        Bundle failParams = new Bundle();
                        failParams.putString("Reason", "AuthFailed");
                        sendUpdateBroadcast("RD_Palermo_EventLoaded", null, params.eventId, false, failParams);
                    }
                    else {
                        sendUpdateBroadcast("RD_Palermo_EventLoaded", null, params.eventId, false);
                    }
                }
                else {
                    sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, params.eventId, false);
                }

                try {
                    if (currentlyUpdatingEvents != null && params.eventId != null) {
                        currentlyUpdatingEvents.remove(params.eventId);
                    }
                } catch (Exception e) {
                    Log.e("ApplicationManager", "Exception caught while attempting to remove the event from currentlyUpdatingEvents; clearing all values");
                    // If removal throws, the whole in-flight list is discarded so no event stays
                    // blocked.
                    currentlyUpdatingEvents = new ArrayList<>();
                }
            }

            return;
        }
    }

    /**
     * Fetches one page of an event's update stream on the serial executor and parses it on the
     * main thread; the parse itself queues the following page.
     */
    private class UpdatesDownloadTask extends AsyncTask<UpdatesDownloadTask.Args, Void, NetworkResponse> {

        public class Args {
            public Long eventId;
            public Boolean isPreview;
            public String eventCode;
            public String lastVersion;
            public String url;
            public int catchUpFrom;
            public String caughtUpThrough;
            public Args(Long eventId, Boolean isPreview, String eventCode, String lastVersion, String url, int catchUpFrom, String caughtUpThrough) {
                this.eventId = eventId;
                this.isPreview = isPreview;
                this.eventCode = eventCode;
                this.lastVersion = lastVersion;
                this.url = url;
                this.catchUpFrom = catchUpFrom;
                this.caughtUpThrough = caughtUpThrough;
            }
        }

        private Args params;

        @Override
        protected NetworkResponse doInBackground(Args... args) {

            params = args[0];

            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to download update stream but no internet connection was found");
                sendUpdateBroadcast("RD_Palermo_EventLoaded", null, params.eventId, false);
                sendUpdateBroadcast("RD_Palermo_UpdateStreamUpdated", null, params.eventId, false);
                return new NetworkResponse(false);
            }

            // Preview events with a code use the preview endpoint; the page URL selects which page
            // is returned.
            if (params.isPreview != null && params.isPreview && !TextUtils.isEmpty(params.eventCode)) {
                return NetworkDelegate.getInstance().getPreviewEventUpdates(
                        getApplicationContext(),
                        getESAuthToken(),
                        params.eventCode,
                        params.lastVersion,
                        params.url,
                        params.catchUpFrom,
                        params.caughtUpThrough);
            }
            else {
                return NetworkDelegate.getInstance().getUpdates(
                        getApplicationContext(),
                        getESAuthToken(),
                        params.eventId,
                        params.lastVersion,
                        params.url,
                        params.catchUpFrom,
                        params.caughtUpThrough);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {

            super.onPostExecute(response);

            if (response.success && response.data != null) {
                try{
                    String updateStreamJson = (String)response.data;

                    // The update-stream broadcast and reconciliation follow every page that
                    // reaches this point.
                    parseEventUpdateData(params.eventId, params.isPreview, params.eventCode, updateStreamJson);

                    sendUpdateBroadcast("RD_Palermo_UpdateStreamUpdated", null, params.eventId, true);
                    // Reconciliation runs after every page, each in its own AgendaReconcileTask.
                    reconcileAgenda(params.eventId);

                } catch (Exception e) {
                    Log.e("ApplicationManager", "Exception caught while fetching update stream for event " + params.eventId + ": " + e.getMessage());
                    if (e.getMessage() == null) { e.printStackTrace(); }
                    sendUpdateBroadcast("RD_Palermo_EventLoaded", null, params.eventId, false);
                    sendUpdateBroadcast("RD_Palermo_UpdateStreamUpdated", null, params.eventId, false);
                }
            } else {
                sendUpdateBroadcast("RD_Palermo_EventLoaded", null, params.eventId, false);
                sendUpdateBroadcast("RD_Palermo_UpdateStreamUpdated", null, params.eventId, false);
            }

            return;
        }
    }

    /**
     * Fetches announcements with whatever token is stored, without the session validation
     * getESAuthToken performs; a null token is passed as null.
     */
    private class EventAnnouncementsDownloadTask extends AsyncTask<Void, Void, NetworkResponse> {

        private long eventId;
        private Context context;

        public EventAnnouncementsDownloadTask(Context context, long eventId) {
            this.context = context;
            this.eventId = eventId;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {

            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to download social directory but no internet connection was found");
                return new NetworkResponse(false, -999);
            }

            Log.d("ApplicationManager", "Attempting to fetch event announcements for event " + this.eventId);

            try {
                ESAuthToken token = ESAccountManager.getInstance().getToken(context, false);
                String tokenJson = null;
                if (token != null) {
                    tokenJson = token.getToken();
                }
                NetworkResponse response = NetworkDelegate.getInstance().getEventAnnouncements(
                        context,
                        tokenJson,
                        this.eventId);
                return response;
            } catch (Exception e) {
                Log.e("ApplicationManager", "Exception caught while attempting to download event announcements: " + e.getMessage());
            }

            return new NetworkResponse(false);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {

            super.onPostExecute(result);

            // A null result is turned into a failure so the broadcast below always carries a
            // definite success value.
            if (result == null) result = new NetworkResponse(false);

            try {
                if (result.success) {
                    JSONObject responseJson = new JSONObject((String)result.data);
                    JSONArray announcements = responseJson.optJSONArray("announcements");

                    // Parsing failures are logged, and the broadcast below still reports the
                    // network result's success value.
                    parseEventAnnouncements(this.eventId, announcements);
                }
            } catch (Exception e) {
                Log.e("ApplicationManager", "Failed to parse event announcements response: " + e.getMessage());
            }

            Log.d("ApplicationManager", "EventAnnouncementsDownloadTask completed with status: " + result.success);
            sendUpdateBroadcast("RD_Palermo_AlertsUpdated", null, this.eventId, result.success);
        }
    }

    /**
     * Downloads one static map file into the app's files/maps folder and records the path on the
     * floorplan row.
     */
    private class FloorplanDownloadTask extends AsyncTask<Void, Void, File> {

        private Long id;
        private String url;

        public FloorplanDownloadTask (Long id, String url) {
            this.id = id;
            this.url = url;
        }
        @Override
        protected File doInBackground(Void... params) {

            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to download map but no internet connection was found");
                return null;
            }

            if (id == null || url == null) {
                Log.e("ApplicationManager", "Floorplan ID or URL is invalid; unable to download map");
                return null;
            }

            try {
                File mapsFolder = new File(getApplicationContext().getFilesDir(), "/maps");
                if (!mapsFolder.exists()) {
                    mapsFolder.mkdirs();
                }

                // The file name is the floorplan ID, an underscore and the URL's last path
                // segment: ID 12 with a URL ending "/hall.png" writes "12_hall.png". A later
                // download overwrites the same file.
                File outputFile = new File(mapsFolder, id + "_" + url.substring(url.lastIndexOf('/') + 1, url.length()));

                URL downloadUrl = new URL(url);
                URLConnection urlConnection = downloadUrl.openConnection();
                urlConnection.connect();

                InputStream input = new BufferedInputStream(downloadUrl.openStream());
                OutputStream output = new FileOutputStream(outputFile);

                // Copies in 1,024-byte chunks until read returns -1.
                byte data[] = new byte[1024];
                int count;

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                return outputFile;

            } catch (Exception ex) {
                Log.e("ApplicationManager", "Unable to download map file [" + url + "]: " + ex.getMessage());
                if (ex.getMessage() == null) { ex.printStackTrace(); }
                return null;
            }
        }

        @Override
        protected void onPostExecute(File foo) {

            super.onPostExecute(foo);

            try {
                FloorplanDao floorplanDao = getDaoSession().getFloorplanDao();
                Floorplan f = floorplanDao.load(id);
                if (f != null) {
                    // Success stores the absolute path and clears NeedToDownload; failure leaves
                    // NeedToDownload true, so the next final update page queues the map again.
                    if (foo != null) {
                        f.setFilePath(foo.getAbsolutePath());
                        f.setNeedToDownload(false);
                        floorplanDao.update(f);
                    }
                    else {
                        f.setNeedToDownload(true);
                        floorplanDao.update(f);
                    }
                }
            } catch (Exception e) {
                Log.e("ApplicationManager", "Exception caught while attempting to update map database record: " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Fetches the organization catalog on the serial executor; offline, busy, failed and
     * successful runs all broadcast RD_Palermo_TenantsUpdated, with RD_Palermo_EventsUpdated added
     * on success.
     */
    private class OrgCatalogDownloadTask extends AsyncTask<Void, Void, Void> {

        private Context context;

        public OrgCatalogDownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to download organization catalog but no internet connection was found");
                //Broadcast a failed update so listeners are still notified
                sendUpdateBroadcast("RD_Palermo_TenantsUpdated", null, null, false);
                return null;
            }
            // currentlyUpdatingTenants keeps two catalog downloads from running at once; it is set
            // just before the request and cleared on both the success and failure paths.
            if (currentlyUpdatingTenants) {
                Log.w("ApplicationManager", "Tried to download organization catalog, but another update is already in process. Canceling.");
                //Broadcast a failed update so listeners are still notified
                sendUpdateBroadcast("RD_Palermo_TenantsUpdated", null, null, false);
                return null;
            }

            //Collect the preview codes of stored tenants
            StringBuilder codesSeparatedByCommas = new StringBuilder();
            // Stored organizations with a non-empty preview code are requested again by sending
            // their codes along.
            List<Tenant> existingTenants = getInstance().getDaoSession().getTenantDao().queryBuilder().where(TenantDao.Properties.PreviewCode.isNotNull(), TenantDao.Properties.PreviewCode.notEq("")).list();
            for (Tenant tenant : existingTenants) {
                // Codes are joined with a leading comma that is then removed: codes A and B build
                // ",A,B" and send "A,B"; with none the string stays empty.
                codesSeparatedByCommas.append(",");
                codesSeparatedByCommas.append(tenant.getPreviewCode());
            }
            if (codesSeparatedByCommas.indexOf(",") == 0) {
                codesSeparatedByCommas.deleteCharAt(0); //Remove leading comma
            }
            currentlyUpdatingTenants = true;
            NetworkResponse networkResponse = NetworkDelegate.getInstance().getOrganizations(getApplicationContext(), getESAuthToken(), codesSeparatedByCommas.toString());
            if (networkResponse.success && networkResponse.data != null) {
                try {
                    String orgCatalogString = (String) networkResponse.data;
                    JSONObject orgCatalogObject = new JSONObject(orgCatalogString);
                    parseOrganizationList(orgCatalogObject);
                    //Send a broadcast for tenants and for events
                    sendUpdateBroadcast("RD_Palermo_TenantsUpdated", null, null, true);
                    sendUpdateBroadcast("RD_Palermo_EventsUpdated", null, null, true);
                    // The catalog timestamp is written only on success, so updateData retries
                    // failures on its next tick.
                    SettingsManager.setLastUpdatedOrgCatalog(this.context, new Date().getTime());
                    currentlyUpdatingTenants = false;
                    Log.d("ApplicationManager", "Organization catalog fetched from server.");
                    return null;
                } catch (Exception e) {
                    Log.e("ApplicationManager", "Exception caught while fetching organization catalog: " + e.getMessage());
                    if (e.getMessage() == null) e.printStackTrace();
                }
            } else {
                Log.e("ApplicationManager", "Failed to download organization catalog (" + networkResponse.statusCode + ")");
            }
            sendUpdateBroadcast("RD_Palermo_TenantsUpdated", null, null, false);
            currentlyUpdatingTenants = false;
            return null;
        }

    }

    /**
     * Sends all locally modified agenda items of one event to the server in one reconcile request
     * and applies the reply through updateDataFromReconciliation.
     */
    private class AgendaReconcileTask extends AsyncTask<Void, Void, NetworkResponse> {
        /**
         * Filled in onPreExecute and read on the background thread in doInBackground.
         */
        List<Session> modifiedSessions;
        List<Appointment> modifiedAppointments;
        List<Exhibitor> modifiedExhibitors;
        List<CustomListItem> modifiedCustomItems;
        /**
         * Supplied by reconcileAgenda from getESAuthToken, which only starts this task when the
         * token is non-null.
         */
        private String authToken;
        private Long eventId;

        public AgendaReconcileTask(String auth, Long eventId) {
            this.authToken = auth;
            this.eventId = eventId;
        }

        /**
         * onPreExecute runs on the main thread when the task starts, so the modified lists are
         * captured then; changes made while the request runs wait for the next reconciliation.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Get list of modified sessions
            modifiedSessions = getDaoSession().getSessionDao()
                    .queryBuilder().where(SessionDao.Properties.EventId.eq(eventId),
                            SessionDao.Properties.IsModified.eq(true))
                    .list();

            //Get list of modified exhibitors
            modifiedExhibitors = getDaoSession().getExhibitorDao()
                    .queryBuilder().where(ExhibitorDao.Properties.EventId.eq(eventId),
                            ExhibitorDao.Properties.IsModified.eq(true))
                    .list();

            //Get list of modified appointments
            modifiedAppointments = getDaoSession().getAppointmentDao()
                    .queryBuilder().where(AppointmentDao.Properties.EventId.eq(eventId),
                            AppointmentDao.Properties.IsModified.eq(true))
                    .list();
            // Get list of modified Custom items
            modifiedCustomItems = getDaoSession().getCustomListItemDao()
                    .queryBuilder().where(CustomListItemDao.Properties.EventId.eq(eventId),
                            CustomListItemDao.Properties.IsModified.eq(true)).list();

        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to reconcile agenda but no internet connection was found");
                return new NetworkResponse(false, -999);
            }
            JSONObject agendaJsonObject = new JSONObject();
            JSONArray updateArray = new JSONArray();
            JSONArray appointmentArray = new JSONArray();

            // Times are sent as UTC with a literal Z, the same pattern used when parsing server
            // replies.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Sessions, exhibitors and custom items all report this send time as updatedOn, while
            // appointments send their own lastModified.
            String currentTimestamp = dateFormatter.format(new Date());

            //Add changed sessions to update array
            for (Session session : modifiedSessions) {
                try {
                    JSONObject updateJsonObject = new JSONObject();
                    updateJsonObject.put("agendaItemID", session.getId());
                    // A null interest level is sent as 0 and a null version as JSON null.
                    updateJsonObject.put("interestLevel", session.getInterestLevel() != null ? session.getInterestLevel().intValue() : 0);
                    updateJsonObject.put("eventID", session.getEventId());
                    updateJsonObject.put("updatedOn", currentTimestamp);
                    updateJsonObject.put("version", session.getVersion() != null ? session.getVersion() : JSONObject.NULL);
                    updateArray.put(updateJsonObject);
                } catch (JSONException e) {
                    Log.w("ApplicationManager", "Error adding session " + session.getId() + " to JSON document");
                    if (e.getMessage() == null) e.printStackTrace();
                }
            }
            //Add changed exhibitors to update array
            for (Exhibitor exhibitor : modifiedExhibitors) {
                try {
                    JSONObject updateJsonObject = new JSONObject();
                    updateJsonObject.put("agendaItemID", exhibitor.getId());
                    updateJsonObject.put("interestLevel", exhibitor.getInterestLevel() != null ? exhibitor.getInterestLevel().intValue() : 0);
                    updateJsonObject.put("eventID", exhibitor.getEventId());
                    updateJsonObject.put("updatedOn", currentTimestamp);
                    updateJsonObject.put("version", exhibitor.getVersion() != null ? exhibitor.getVersion() : JSONObject.NULL);
                    updateArray.put(updateJsonObject);
                } catch (JSONException e) {
                    Log.w("ApplicationManager", "Error adding exhibitor " + exhibitor.getId() + " to JSON document");
                    if (e.getMessage() == null) e.printStackTrace();
                }
            }
            //create Json and add to array for each modified Appointment
            for (Appointment appointment : modifiedAppointments) {
                try {
                    JSONObject updateJsonObject = new JSONObject();

                    // A missing server ID is sent as JSON null; clientIdentifier is always
                    // included, and it is also how the reply is matched back to local rows.
                    updateJsonObject.put("appointmentID", appointment.getApiId() != null ? appointment.getApiId() : JSONObject.NULL);
                    updateJsonObject.put("clientIdentifier", appointment.getClientIdentifier());
                    updateJsonObject.put("startTime", dateFormatter.format(appointment.getStartTime()));
                    updateJsonObject.put("endTime", dateFormatter.format(appointment.getEndTime()));
                    updateJsonObject.put("location", appointment.getLocation());
                    updateJsonObject.put("name", appointment.getName());
                    updateJsonObject.put("aboutContent", appointment.getAboutContent());
                    updateJsonObject.put("isActive", appointment.getIsActive());
                    updateJsonObject.put("eventID", appointment.getEventId());
                    updateJsonObject.put("updatedOn", dateFormatter.format(appointment.getLastModified()));
                    updateJsonObject.put("version", appointment.getVersion() != null ? appointment.getVersion() : JSONObject.NULL);
                    appointmentArray.put(updateJsonObject);
                } catch (JSONException e) {
                    Log.w("ApplicationManager", "Error adding appointment " + appointment.getId() + " to JSON document");
                    if (e.getMessage() == null) e.printStackTrace();
                }
            }
            //Add changed custom list items to update array

                for (CustomListItem customListItem : modifiedCustomItems) {
                    try {
                        JSONObject updateJsonObject = new JSONObject();
                        updateJsonObject.put("agendaItemID", customListItem.getId());
                        updateJsonObject.put("interestLevel", customListItem.getInterestLevel() != null ? customListItem.getInterestLevel().intValue() : 0);
                        updateJsonObject.put("eventID", customListItem.getEventId());
                        updateJsonObject.put("updatedOn", currentTimestamp);
                        updateJsonObject.put("version", customListItem.getVersion() != null ? customListItem.getVersion() : JSONObject.NULL);
                        updateArray.put(updateJsonObject);
                    } catch (JSONException e) {
                        Log.w("ApplicationManager", "Error adding custom list item " + customListItem.getId() + " to JSON document");
                        if (e.getMessage() == null) e.printStackTrace();
                    }
                }

            //Add selections array to agenda
            try {
                // Both arrays are always sent, empty when nothing is modified.
                agendaJsonObject.putOpt("selections", updateArray);
                agendaJsonObject.putOpt("appointments", appointmentArray);
            } catch (JSONException e) {
                Log.e("ApplicationManager", "Error building JSON document: " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }

            String agendaJsonString = agendaJsonObject.toString();
            return NetworkDelegate.getInstance().reconcileAgenda(getApplicationContext(), eventId, authToken, agendaJsonString);
        }

        @Override
        protected void onPostExecute(NetworkResponse returnedValue) {
            super.onPostExecute(returnedValue);

            if (returnedValue == null) {
                return;
            }

            // Only a successful reply touches the database; on failure items keep isModified and
            // are sent again next time.
            if (returnedValue.success) {
                updateDataFromReconciliation((String) returnedValue.data, eventId);
            } else {
                Log.e("ApplicationManager", "Agenda reconciliation failed");
                JSONObject returnedObject = null;
                try {
                    returnedObject = new JSONObject((String) returnedValue.data);
                    JSONObject errorsObject = returnedObject.optJSONObject("errors");
                    if (errorsObject != null) Log.e("ApplicationManager", "Errors: " + errorsObject.toString());
                } catch (Exception e) {
                    Log.w("ApplicationManager", "Couldn't get error information from response");
                }
            }
        }
    }

    /**
     * Sends one agenda item's new interest level on the serial executor and applies the
     * acknowledged version through updateDataFromAgendaUpdate.
     */
    private class AgendaUpdateTask extends AsyncTask<AgendaUpdateTask.Args, Void, NetworkResponse> {

        public class Args {
            public String authToken;
            public String kind;
            public Long agendaItemId;
            public Long eventId;
            public Integer interestLevel;
            public String version;
            public Date updatedOn;

            public Args(String authToken, String kind, Long agendaItemId, Long eventId, Integer interestLevel, String version, Date updatedOn) {
                this.authToken = authToken;
                this.kind = kind;
                this.agendaItemId = agendaItemId;
                this.eventId = eventId;
                this.interestLevel = interestLevel;
                this.version = version;
                this.updatedOn = updatedOn;
            }
        }

        /**
         * Stored in doInBackground for onPostExecute; on the offline path it stays null, and
         * onPostExecute then takes only the failure branch, which does not read it.
         */
        AgendaUpdateTask.Args args;

        @Override
        protected NetworkResponse doInBackground(AgendaUpdateTask.Args... args) {
            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to send agenda item update but no internet connection was found");
                return new NetworkResponse(false, -999);
            }
            this.args = args[0];
            JSONObject updateJsonObject = new JSONObject();
            try {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String updateTimestamp = this.args.updatedOn != null ? dateFormatter.format(this.args.updatedOn) : null;
                // putOpt skips null values, so absent fields are left out of the body rather than
                // sent as null.
                updateJsonObject.putOpt("agendaItemID", this.args.agendaItemId);
                updateJsonObject.putOpt("interestLevel", this.args.interestLevel);
                updateJsonObject.putOpt("eventID", this.args.eventId);
                updateJsonObject.putOpt("version", this.args.version);
                updateJsonObject.putOpt("updatedOn", updateTimestamp);
            } catch (Exception e) {
                Log.e("ApplicationManager", "Error creating JSON request for agenda update: " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }
            String agendaUpdateJsonString = updateJsonObject.toString();
            return NetworkDelegate.getInstance().updateAgendaItem(getApplicationContext(), this.args.authToken, agendaUpdateJsonString);
        }

        @Override
        protected void onPostExecute(NetworkResponse returnedValue) {
            super.onPostExecute(returnedValue);

            if (returnedValue == null) {
                return;
            }

            if (returnedValue.success) {
                // The client UUID is null because agenda items are found by their API ID.
                updateDataFromAgendaUpdate((String) returnedValue.data, this.args.kind, this.args.agendaItemId, null);
            } else {
                Log.e("ApplicationManager", "Agenda item update failed");
                JSONObject returnedObject = null;
                try {
                    returnedObject = new JSONObject((String) returnedValue.data);
                    JSONObject errorsObject = returnedObject.optJSONObject("errors");
                    if (errorsObject != null) {
                        Log.e("ApplicationManager", "Errors: " + errorsObject.toString());
                    }
                } catch (Exception e) {
                    Log.w("ApplicationManager", "Couldn't get error information from response");
                }
            }
        }
    }

    /**
     * Sends an appointment create, update or delete on the serial executor, keyed by the client
     * UUID.
     */
    private class AppointmentUpdateTask extends AsyncTask<AppointmentUpdateTask.Args, Void, NetworkResponse> {

        public class Args {
            public String authToken;
            public UUID clientIdentifier;
            public Long apiId;
            public String updateType;
            public Date startTime;
            public Date endTime;
            public String location;
            public String name;
            public String aboutContent;
            public Boolean isActive;
            public Long eventId;
            public Date updatedOn;
            public String version;

            public Args(String authToken, UUID clientIdentifier, Long apiId, String updateType, Date startTime, Date endTime, String location, String name, String aboutContent, boolean isActive, Long eventId, Date updatedOn, String version) {
                this.authToken = authToken;
                this.clientIdentifier = clientIdentifier;
                this.apiId = apiId;
                this.updateType = updateType;
                this.startTime = startTime;
                this.endTime = endTime;
                this.location = location;
                this.name = name;
                this.aboutContent = aboutContent;
                this.isActive = isActive;
                this.eventId = eventId;
                this.updatedOn = updatedOn;
                this.version = version;
            }
        }

        AppointmentUpdateTask.Args args;
        /**
         * Cleared for deletes, so a successful delete applies nothing locally;
         * deactivateAppointment has already stored the row as inactive.
         */
        private boolean expectResponse = true;

        @Override
        protected NetworkResponse doInBackground(AppointmentUpdateTask.Args... args) {
            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to send appointment update but no internet connection was found");
                return new NetworkResponse(false, -999);
            }
            this.args = args[0];
            JSONObject appointmentUpdateJsonObject = new JSONObject();
            try {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String startTimeString = this.args.startTime != null ? dateFormatter.format(this.args.startTime) : null;
                String endTimeString = this.args.endTime != null ? dateFormatter.format(this.args.endTime) : null;
                String updatedOnString = this.args.updatedOn != null ? dateFormatter.format(this.args.updatedOn) : null;
                // An apiId of null (a new appointment) or 0 means the server has not assigned an ID
                // yet. org.json's put with a null value removes the key, so appointmentID is left
                // out of the body entirely. The same applies to any null time, location, name or
                // version below.
                appointmentUpdateJsonObject.put("appointmentID", this.args.apiId != null && this.args.apiId != 0 ? this.args.apiId : null);
                // clientIdentifier must be non-null; toString on null throws and is logged,
                // leaving the body without the remaining fields.
                appointmentUpdateJsonObject.put("clientIdentifier", this.args.clientIdentifier.toString());
                appointmentUpdateJsonObject.put("startTime", startTimeString);
                appointmentUpdateJsonObject.put("endTime", endTimeString);
                appointmentUpdateJsonObject.put("location", this.args.location);
                appointmentUpdateJsonObject.put("name", this.args.name);
                appointmentUpdateJsonObject.put("aboutContent", this.args.aboutContent);
                appointmentUpdateJsonObject.put("isActive", this.args.isActive);
                appointmentUpdateJsonObject.put("eventID", this.args.eventId);
                appointmentUpdateJsonObject.put("updatedOn", updatedOnString);
                appointmentUpdateJsonObject.put("version", this.args.version);
            } catch (Exception e) {
                Log.e("ApplicationManager", "Error creating JSON request for appointment update: " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }
            String appointmentUpdateJsonString = appointmentUpdateJsonObject.toString();
            // The body is built for both types, but only createOrUpdate sends it; delete sends
            // just the client UUID.
            if (this.args.updateType != null && this.args.updateType.equals("createOrUpdate")) {
                return NetworkDelegate.getInstance().createOrUpdateAppointment(getApplicationContext(), this.args.authToken, appointmentUpdateJsonString);
            } else if (this.args.updateType != null && this.args.updateType.equals("delete")) {
                //A delete returns no appointment data to apply
                this.expectResponse = false;
                return NetworkDelegate.getInstance().deleteAppointment(getApplicationContext(), this.args.authToken, this.args.clientIdentifier);
            }

            // Any other update type fails without a request.
            return new NetworkResponse(false);
        }

        @Override
        protected void onPostExecute(NetworkResponse returnedValue) {
            super.onPostExecute(returnedValue);

            if (returnedValue == null) {
                return;
            }

            if (returnedValue.success) {
                if (this.expectResponse)
                    updateDataFromAgendaUpdate((String) returnedValue.data, "appointment", null, this.args.clientIdentifier);
            } else {
                Log.e("ApplicationManager", "Appointment update failed");
                JSONObject returnedObject = null;
                try {
                    returnedObject = new JSONObject((String) returnedValue.data);
                    JSONObject errorsObject = returnedObject.optJSONObject("errors");
                    if (errorsObject != null) {
                        Log.e("ApplicationManager", "Errors: " + errorsObject.toString());
                    }
                } catch (Exception e) {
                    Log.w("ApplicationManager", "Couldn't get error information from response");
                }
            }
        }
    }
}
