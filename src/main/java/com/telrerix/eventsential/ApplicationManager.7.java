package com.telrerix.eventsential;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.Beacon;
import com.telrerix.eventsential.greendao.BeaconMessage;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.EventPushPreferences;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantPushPreferences;
import com.telrerix.eventsential.greendao.dao.AlertDao;
import com.telrerix.eventsential.greendao.dao.BeaconDao;
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao;
import com.telrerix.eventsential.greendao.dao.DaoMaster;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.EventPushPreferencesDao;
import com.telrerix.eventsential.model.CustomEventMenuItem;
import com.telrerix.eventsential.model.CustomOrgMenuItem;
import com.telrerix.eventsential.model.ESAccountInfo;
import com.telrerix.eventsential.util.DBHelper;
import com.telrerix.eventsential.util.Tools;
import com.urbanairship.UAirship;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationManager extends MultiDexApplication {

    private Tenant selectedOrg = null;
    
    private boolean isProduction = false;

    public void parseEventAnnouncements(Long eventId, JSONArray announcements) {
        // A null array returns before the delete pass and leaves stored alerts untouched. An empty
        // array is different: it deletes every stored alert for this event.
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
                // optLong returns 0 when "id" is missing, so every entry without an id maps onto
                // the same row id 0.
                Alert existingAlert = alertDao.load(thisAlert.optLong("id"));
                // The local seen flag survives a refresh, because the payload carries no seen
                // state. A null stored flag counts as unseen.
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
                incomingAlertIds.add(updatedAlert.getId());

                // Only alerts not stored before, for an event that exists and is active, go into
                // newAlerts.
                if (existingAlert == null) {
                    Event event = eventDao.load(eventId);
                    if (event != null && event.getIsActive()) {
                        newAlerts.add(updatedAlert);
                    }
                }

            } catch (Exception ex) {
                Log.e("ApplicationManager", "Unable to process announcement: " + ex.getMessage());
                // When there is no message the log line says nothing useful, so the stack trace is
                // printed instead.
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                }
            }
        }

        // The last entry with a given id wins, because insertOrReplace writes later rows over
        // earlier ones.
        alertDao.insertOrReplaceInTx(updatedAlerts);

        // Remove stored alerts for this event that are no longer in the payload.
        List<Alert> deletedAlerts = new ArrayList<>();
        for (Alert vAlert : alertDao.queryBuilder().where(AlertDao.Properties.EventId.eq(eventId)).list()) {
            // An entry that threw while parsing never reaches incomingAlertIds, so a stored alert
            // with that id is deleted here even though the server still sent it.
            if (!incomingAlertIds.contains(vAlert.getId())) {
                deletedAlerts.add(vAlert);
            }
        }
        alertDao.deleteInTx(deletedAlerts);

    }

    /**
     * synchronized only covers creating and starting the task. The download itself runs later on
     * the AsyncTask executor.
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

    public synchronized void fetchEventUpdates(Long eventId, Boolean refreshAll, String olderThanUuid, String newerThanUuid, String eventUpdatedSinceDate, int limit, String sort) {
        UpdatesDownloadTask task = new UpdatesDownloadTask();
        // Args is an inner class of the task, so it has to be created through the task instance.
        task.execute(task.new Args(eventId, refreshAll, olderThanUuid, newerThanUuid, eventUpdatedSinceDate, limit, sort));
    }

    public boolean isOnline() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Without ACCESS_NETWORK_STATE the connection state can't be read, so this reports
            // online and leaves any failure to the request itself.
            return true;
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    synchronized public void updateUAProperties(Context context) {
        try {
            Set<String> tags = new HashSet<>();

            List<Event> events = getDaoSession().getEventDao().queryBuilder().where(EventDao.Properties.IsSelected.eq(true)).list();
            Set<Long> eventIds = new HashSet<>();
            for (Event vEvent : events) {
                eventIds.add(vEvent.getId());
            }
            List<EventPushPreferences> eventPushPrefs = getDaoSession().getEventPushPreferencesDao().queryBuilder().where(EventPushPreferencesDao.Properties.EventId.in(eventIds)).list();
            for (EventPushPreferences vPrefs : eventPushPrefs) {
                // A null announcements flag counts as opted in. Only an explicit false produces
                // the anncOptOut tag.
                if (vPrefs.getAnnouncements() != null && !vPrefs.getAnnouncements()) {
                    tags.add("event_" + vPrefs.getEventId() + "_anncOptOut");
                } else {
                    tags.add("event_" + vPrefs.getEventId());
                }
                if (ESAccountManager.getInstance().isLoggedIn(context) && (vPrefs.getPrivateMessages() != null && vPrefs.getPrivateMessages())) {
                    tags.add("event_" + vPrefs.getEventId() + "_notifyPMs");
                }
                // Events that have push preferences are removed from the set here, so the loop
                // below tags only selected events that have none.
                eventIds.remove(vPrefs.getEventId());
            }
            List<TenantPushPreferences> orgPushPrefs = getDaoSession().getTenantPushPreferencesDao().loadAll();
            for (TenantPushPreferences vPrefs : orgPushPrefs) {
                if (vPrefs.getAnnouncements() != null && !vPrefs.getAnnouncements()) {
                    tags.add("org_" + vPrefs.getTenantId() + "_anncOptOut");
                } else {
                    tags.add("org_" + vPrefs.getTenantId());
                }
                // For orgs a null private-message preference counts as on. For events, above, only
                // an explicit true adds the tag.
                if (ESAccountManager.getInstance().isLoggedIn(context) && (vPrefs.getPrivateMessages() == null || vPrefs.getPrivateMessages())) {      // Private messaging defaults to being ON
                    tags.add("org_" + vPrefs.getTenantId() + "_notifyPMs");
                }
            }
            // Add any leftover event ids that we didn't already get push prefs for.
            for (Long vEventId : eventIds) {
                tags.add("event_" + vEventId);
            }
            Log.d("ApplicationManager", "Setting UA tags: " + tags.toString());

            // The tags are rebuilt from the database each time, so this call sets the full set
            // rather than adding to it.
            UAirship.shared().getPushManager().setTags(tags);
            ESAccountInfo myInfo = ESAccountManager.getInstance().getAccountInfo(context);
            if (myInfo != null && !TextUtils.isEmpty(myInfo.getId())) {
                Log.d("ApplicationManager", "Setting UA named user: " + myInfo.getId());
                // The named user is always lowercased with Locale.US, so casing can't depend on
                // the device locale.
                UAirship.shared().getNamedUser().setId(myInfo.getId().toLowerCase(Locale.US));
            } else {
                Log.d("ApplicationManager", "Setting UA named user: null");
                UAirship.shared().getNamedUser().setId(null);
            }
        } catch (Exception ex) {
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
        DBHelper helper = new DBHelper(getApplicationContext(), "palermodb", null);
        SQLiteDatabase sqLiteDB = helper.getWritableDatabase();

        // Tables are dropped before they are created, and getDaoSession().clear() then drops
        // cached entities that refer to rows that no longer exist.
        DaoMaster.dropAllTables(sqLiteDB, true);
        DaoMaster.createAllTables(sqLiteDB, true);

        getDaoSession().clear();
    }
    
    protected List<CustomOrgMenuItem> customOrgMenuItems = new ArrayList<>();
    public List<CustomOrgMenuItem> getCustomOrgMenuItems() {
        return customOrgMenuItems;
    }
    public void setCustomOrgMenuItems(List<CustomOrgMenuItem> customOrgMenuItems) {
        this.customOrgMenuItems = customOrgMenuItems;
    }

    protected List<CustomEventMenuItem> customEventMenuItems = new ArrayList<>();
    public List<CustomEventMenuItem> getCustomEventMenuItems() {
        return customEventMenuItems;
    }
    public void setCustomEventMenuItems(List<CustomEventMenuItem> customEventMenuItems) {
        this.customEventMenuItems = customEventMenuItems;
    }

    private boolean isTabletMode = false;
    public boolean isTabletMode() {
        return isTabletMode;
    }
    public void setTabletMode(boolean tabletMode) {
        isTabletMode = tabletMode;
    }

    // Holds whether or not the side nav should be rebuilt.
    private boolean rebuildNavMenu = false;
    public boolean isRebuildNavMenu() {
        return rebuildNavMenu;
    }
    public void setRebuildNavMenu(boolean rebuildNavMenu) {
        this.rebuildNavMenu = rebuildNavMenu;
    }

    private int beaconNotificationId = 1;
    public int getBeaconNotificationId() {
        return beaconNotificationId;
    }
    public void setBeaconNotificationId(int beaconNotificationId) {
        this.beaconNotificationId = beaconNotificationId;
    }

    // Counts resumed activities to tell whether the app is visible.
    private int activityRefCount = 0;
    /**
     * This stays correct only if every resume is matched by exactly one pause. A missed pause
     * keeps the app counted as visible.
     */
    public boolean isAppVisible() {
        return (activityRefCount > 0);
    }
    public void activityResumed() {
        ++activityRefCount;
    }
    public void activityPaused() {
        --activityRefCount;
        // Pause time is stored in epoch milliseconds.
        whenLastActivityPaused=new Date().getTime();
    }
    private long whenLastActivityPaused=0;
    public @TargetApi(18) boolean deviceSupportsBeacons() {
        // The SDK check comes first and short-circuits, so the BLE feature lookup only runs on API
        // 18 or higher.
        return (Build.VERSION.SDK_INT >= 18 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }

    private boolean shouldUpdateUpcomingEventsOnNextEventOpened = false;
    /**
     * The accessor names say OrgCatalog while the field says UpcomingEvents. Both refer to the
     * same flag.
     */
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
                // -999 marks a request that was skipped because the device was offline, not a
                // server status code.
                return new NetworkResponse(false, -999);
            }

            return ESAccountManager.getInstance().getMessagesForEvent(context, eventId);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // onPostExecute runs on the main thread. Event broadcasts pass a null org id, and org
            // broadcasts below pass a null event id.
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
            // This check runs in the constructor, so fetchTimeline throws on the caller's thread
            // and no task is started.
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
     * Only params[0] is read, and the task stores at most one message per run.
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

            NetworkResponse response = NetworkDelegate.getInstance().getBeaconMessage(getApplicationContext(), getESAuthToken(),
                    args.eventId, args.uuid, args.major, args.minor);

            if (response.success && response.data != null) {

                try {
                    String textResponse = (String) response.data;

                    BeaconDao beaconDao = getDaoSession().getBeaconDao();
                    BeaconMessageDao beaconMessageDao = getDaoSession().getBeaconMessageDao();

                    Beacon beacon = beaconDao.queryBuilder()
                            .where(BeaconDao.Properties.EventId.eq(args.eventId), BeaconDao.Properties.Uuid.eq(args.uuid), BeaconDao.Properties.Major.eq(args.major), BeaconDao.Properties.Minor.eq(args.minor))
                            .unique();
                    // A beacon that isn't stored locally is ignored. No message is saved and no
                    // check time is recorded.
                    if (beacon == null) {
                        return null;
                    }

                    JSONObject thisMessage = new JSONObject(textResponse);
                    if (thisMessage != null) {

                        Date timestamp = new Date();
                        boolean isRead = false;
                        boolean seenNotification = false;

                        // A missing "id" gives 0 here, just like the alert ids above.
                        Long id = thisMessage.optLong("id");

                        // Keep the read/notification status and original timestamp of a message that was already stored.
                        BeaconMessage existingBeaconMessage = beaconMessageDao.load(id);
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

}
