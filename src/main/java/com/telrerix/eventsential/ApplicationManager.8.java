package com.telrerix.eventsential;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Floorplan;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.dao.FloorplanDao;
import com.telrerix.eventsential.model.ESAuthToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationManager extends MultiDexApplication {

    /* private members */
    private ArrayList<Long> currentlyUpdatingEvents = new ArrayList<>();
    private boolean rebuildNavMenu = false;

    private class OrgDetailsDownloadTask extends AsyncTask<OrgDetailsDownloadTask.Args, Void, Void> {

        public class Args {
            public Long tenantId;
            public Args(Long tenantId) {
                this.tenantId = tenantId;
            }
        }

        @Override
        protected Void doInBackground(OrgDetailsDownloadTask.Args... args) {

            // Only the first argument is used; any others are ignored.
            OrgDetailsDownloadTask.Args params = args[0];

            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to download tenant list but no internet connection was found");
                sendUpdateBroadcast("RD_Palermo_OrgLoaded", params.tenantId, null, false);
                return null;
            }

            // A tenant not in the local database is still requested, just without a preview code.
            Tenant tenant = getDaoSession().getTenantDao().load(params.tenantId);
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
            // Only offline and parse exceptions end with a false broadcast; a response without
            // success or without data falls through to the true broadcast below.
            if (response.success && response.data != null) {
                try{
                    JSONObject responseJson = new JSONObject((String)response.data);

                    parseOrganizationDetails(responseJson);

                } catch (Exception e) {
                    Log.e("ApplicationManager", "Exception caught while fetching organization details: " + e.getMessage());
                    // Some exceptions have no message, so the stack trace is printed to leave
                    // something in the log.
                    if (e.getMessage() == null) { e.printStackTrace(); }
                    sendUpdateBroadcast("RD_Palermo_OrgLoaded", params.tenantId, null, false);
                    return null;
                }
            }

            // getHasBologna is a Boolean and may be null, so it is checked before unboxing. The
            // follow-up fetches run only for a preview code or a Bologna tenant.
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

    private class EventDownloadTask extends AsyncTask<EventDownloadTask.Args, Void, NetworkResponse> {

        public class Args {
            public Long eventId;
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

        private Args params;

        @Override
        protected NetworkResponse doInBackground(Args... args) {

            params = args[0];

            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to download event details but no internet connection was found");
                // Offline with notifyProgress sends both EventLoaded and EventDetailsUpdated, so
                // both kinds of listener hear the failure.
                if (params.notifyProgress) {
                    sendUpdateBroadcast("RD_Palermo_EventLoaded", null, params.eventId, false);
                }
                sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, params.eventId, false);
                // -999 is the status code used for "no connection" so callers can tell it apart
                // from an HTTP status.
                return new NetworkResponse(false, -999);
            }

            // A refresh already in flight for this event is dropped and reported as not updated,
            // but a request with notifyProgress goes ahead even while another fetch for the same
            // event is still running.
            if (currentlyUpdatingEvents.contains(params.eventId) && !params.notifyProgress) {
                sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, params.eventId, false);
                return new NetworkResponse(false);
            }

            // The list holds each event id at most once, so a single remove in onPostExecute
            // clears it.
            if (!currentlyUpdatingEvents.contains(params.eventId)) {
                currentlyUpdatingEvents.add(params.eventId);
            }

            // Preview events are fetched by event code; if the code is empty the request falls
            // back to the event id even when isPreview is set.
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

            if (response != null && response.success && response.data != null) {
                try{
                    JSONObject fullResponseJson = new JSONObject((String)response.data);

                    Event event = parseFullEvent(fullResponseJson);
                    if (event != null) {
                        // The held selected event is swapped for the newly parsed one only when
                        // the ids match, so screens reading it see fresh data.
                        if (getSelectedEvent() != null && event.getId().equals(getSelectedEvent().getId())) setSelectedEvent(event);
                    }

                    sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, params.eventId, true);
                    sendUpdateBroadcast("RD_Palermo_AlertsUpdated", null, params.eventId, true);
                    sendUpdateBroadcast("RD_Palermo_UpdateStreamUpdated", null, params.eventId, true);
                    // Marks the nav menu to be rebuilt, since the event details may have changed.
                    rebuildNavMenu = true;

                    // eventId is a boxed Long, so this calls remove(Object) and removes by value;
                    // with a primitive long it would resolve to remove(int) and remove by index.
                    currentlyUpdatingEvents.remove(params.eventId);

                    if (params.reconcileAfter) reconcileAgenda(params.eventId);
                } catch (Exception e) {
                    Log.e("ApplicationManager", "Exception caught while fetching event list: " + e.getMessage());
                    if (e.getMessage() == null) { e.printStackTrace(); }
                    if (params.notifyProgress) {
                        sendUpdateBroadcast("RD_Palermo_EventLoaded", null, params.eventId, false);
                    }
                    else {
                        sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, params.eventId, false);
                    }
                }
            } else {
                if (response != null && params.notifyProgress) {
                    // Only requests with notifyProgress get a reason: 401 becomes "LoginRequired"
                    // and 403 "AuthFailed"; any other failure sends EventLoaded without extras.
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
                    // If removal throws, the whole list is reset so that no event stays marked as
                    // updating, which would make later refreshes without notifyProgress return
                    // early.
                    if (currentlyUpdatingEvents != null && params.eventId != null) {
                        currentlyUpdatingEvents.remove(params.eventId);
                    }
                } catch (Exception e) {
                    Log.e("ApplicationManager", "Exception caught while attempting to remove the event from currentlyUpdatingEvents; clearing all values");
                    currentlyUpdatingEvents = new ArrayList<>();
                }
            }

            return;
        }
    }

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

            // Same rule as event details: the preview path needs both isPreview and a non-empty
            // event code.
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

                    parseEventUpdateData(params.eventId, params.isPreview, params.eventCode, updateStreamJson);

                    sendUpdateBroadcast("RD_Palermo_UpdateStreamUpdated", null, params.eventId, true);
                    // The agenda is reconciled only after the update stream has been parsed, so it
                    // reflects the new data.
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
                // With no token, null is passed and the request goes out without one.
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

            // A null result is replaced so the broadcast below always fires.
            if (result == null) result = new NetworkResponse(false);

            // A parse failure is only logged; the broadcast still reports the network
            // result.success.
            try {
                if (result.success) {
                    JSONObject responseJson = new JSONObject((String)result.data);
                    JSONArray announcements = responseJson.optJSONArray("announcements");

                    parseEventAnnouncements(this.eventId, announcements);
                }
            } catch (Exception e) {
                Log.e("ApplicationManager", "Failed to parse event announcements response: " + e.getMessage());
            }

            Log.d("ApplicationManager", "EventAnnouncementsDownloadTask completed with status: " + result.success);
            sendUpdateBroadcast("RD_Palermo_AlertsUpdated", null, this.eventId, result.success);
        }
    }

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

            // Both are needed: the id prefixes the file name and the URL is fetched.
            if (id == null || url == null) {
                Log.e("ApplicationManager", "Floorplan ID or URL is invalid; unable to download map");
                return null;
            }

            try {
                // The leading slash is fine here; File resolves "/maps" as a child of the files
                // directory.
                File mapsFolder = new File(getApplicationContext().getFilesDir(), "/maps");
                if (!mapsFolder.exists()) {
                    mapsFolder.mkdirs();
                }

                // The file name is the id, an underscore and the last URL path segment, e.g. id 12
                // with ".../maps/hall.png" gives "12_hall.png". The id prefix keeps maps of
                // different floorplans with the same file name apart. A URL ending in '/' gives
                // just "12_".
                File outputFile = new File(mapsFolder, id + "_" + url.substring(url.lastIndexOf('/') + 1, url.length()));

                URL downloadUrl = new URL(url);
                URLConnection urlConnection = downloadUrl.openConnection();
                urlConnection.connect();

                InputStream input = new BufferedInputStream(downloadUrl.openStream());
                OutputStream output = new FileOutputStream(outputFile);

                // Copies in 1 KB chunks until read returns -1 at end of stream.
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
                // If the floorplan row is gone, nothing is written.
                if (f != null) {
                    // On success the stored path is set and needToDownload is cleared; any
                    // failure, including being offline, sets needToDownload so a later pass can
                    // try again.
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

}
