package com.telrerix.eventsential;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.CustomListItem;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.dao.AppointmentDao;
import com.telrerix.eventsential.greendao.dao.CustomListItemDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.TenantDao;
import com.telrerix.eventsential.util.SettingsManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationManager extends MultiDexApplication {

    private static ApplicationManager instance;

    /**
     * The Handler binds to the looper of the thread that constructs the Application, which is the
     * main thread.
     */
    private final Handler updateHandler = new Handler();

    /**
     * This flag is shared by all OrgCatalogDownloadTask instances. It is what makes a second
     * download refuse to start.
     */
    private boolean currentlyUpdatingTenants = false;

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
            // A second download started while one is running reports failure straight away rather
            // than waiting.
            if (currentlyUpdatingTenants) {
                Log.w("ApplicationManager", "Tried to download organization catalog, but another update is already in process. Canceling.");
                //Broadcast a failed update so listeners are still notified
                sendUpdateBroadcast("RD_Palermo_TenantsUpdated", null, null, false);
                return null;
            }

            //Collect the preview codes of stored tenants
            StringBuilder codesSeparatedByCommas = new StringBuilder();
            // Tenants with null or empty preview codes are excluded, so no blank entries appear
            // between the commas.
            List<Tenant> existingTenants = getInstance().getDaoSession().getTenantDao().queryBuilder().where(TenantDao.Properties.PreviewCode.isNotNull(), TenantDao.Properties.PreviewCode.notEq("")).list();
            for (Tenant tenant : existingTenants) {
                codesSeparatedByCommas.append(",");
                codesSeparatedByCommas.append(tenant.getPreviewCode());
            }
            // Each code was appended with a comma in front. For example, codes A and B give
            // ",A,B", which becomes "A,B". With no tenants the builder stays empty, indexOf
            // returns -1, and nothing is deleted.
            if (codesSeparatedByCommas.indexOf(",") == 0) {
                codesSeparatedByCommas.deleteCharAt(0); //Remove leading comma
            }
            // The flag is set only after the offline and busy checks have passed. Every path past
            // this point clears it, either on success or at the end after a failure or a parse
            // exception.
            currentlyUpdatingTenants = true;
            NetworkResponse networkResponse = NetworkDelegate.getInstance().getOrganizations(getApplicationContext(), getESAuthToken(), codesSeparatedByCommas.toString());
            if (networkResponse.success && networkResponse.data != null) {
                try {
                    String orgCatalogString = (String) networkResponse.data;
                    JSONObject orgCatalogObject = new JSONObject(orgCatalogString);
                    parseOrganizationList(orgCatalogObject);
                    //Send a broadcast for tenants and for events
                    sendUpdateBroadcast("RD_Palermo_TenantsUpdated", null, null, true);
                    // Both broadcasts report success only here. Every failure path sends only the
                    // tenants broadcast, with false.
                    sendUpdateBroadcast("RD_Palermo_EventsUpdated", null, null, true);
                    // The time is recorded only after parsing succeeded, so a failed fetch never
                    // counts as the last update.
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
            // This is reached after a parse exception, a failed response or a response with no
            // data.
            sendUpdateBroadcast("RD_Palermo_TenantsUpdated", null, null, false);
            currentlyUpdatingTenants = false;
            return null;
        }

    }

    /**
     * Runs validation off the main thread. onPostExecute runs even when doInBackground returned
     * early because the device is offline, so updateData is still triggered in that case.
     */
    private class ValidateSessionTask extends AsyncTask<Void, Void, Void> {

        private boolean updateDataWhenFinished = false;

        public ValidateSessionTask(boolean updateDataWhenFinished) {
            this.updateDataWhenFinished = updateDataWhenFinished;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to refresh auth token but no internet connection was found");
                return null;
            }

            ESAccountManager accountManager = ESAccountManager.getInstance();
            if (accountManager.isLoggedIn(getApplicationContext())) {
                accountManager.validateSession(getApplicationContext());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (updateDataWhenFinished) {
                updateData();
            }
        }
    }

    /**
     * Timer callbacks run on the timer's own thread. Posting to updateHandler moves the work onto
     * the thread that created this Application.
     */
    private class UpdateDataTask extends TimerTask {
        @Override
        public void run() {
            updateHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Logged-in users validate the session first, and updateData then runs
                        // from ValidateSessionTask.onPostExecute. Logged-out users update straight
                        // away.
                        if (ESAccountManager.getInstance().isLoggedIn(getApplicationContext())) {
                            validateSession(true);
                        } else {
                            updateData();
                        }

                    } catch (Exception e) {
                        Log.w("ApplicationManager", "Error updating data: " + e.getMessage());
                        if (e.getMessage() == null) e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sends every locally modified session, exhibitor, appointment and custom list item for one
     * event in a single request.
     */
    private class AgendaReconcileTask extends AsyncTask<Void, Void, NetworkResponse> {
        List<Session> modifiedSessions;
        List<Appointment> modifiedAppointments;
        List<Exhibitor> modifiedExhibitors;
        List<CustomListItem> modifiedCustomItems;
        private String authToken;
        private Long eventId;

        public AgendaReconcileTask(String auth, Long eventId) {
            this.authToken = auth;
            this.eventId = eventId;
        }

        /**
         * These queries run on the thread that calls execute, before doInBackground. The lists are
         * a snapshot from that moment, and rows marked modified afterwards wait for the next
         * reconcile.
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
                // Offline returns a failed response rather than null, so onPostExecute takes the
                // failure branch. Its data is not a JSON string, so the error-detail step logs a
                // warning.
                return new NetworkResponse(false, -999);
            }
            JSONObject agendaJsonObject = new JSONObject();
            JSONArray updateArray = new JSONArray();
            JSONArray appointmentArray = new JSONArray();

            // The 'Z' in the pattern is a literal character, so the formatter must use UTC for it
            // to be true. For example, 14:30 at UTC+2 becomes "...T12:30:00Z".
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // One timestamp is shared by every selection in this request. Appointments send their
            // own lastModified instead.
            String currentTimestamp = dateFormatter.format(new Date());

            //Add changed sessions to update array
            for (Session session : modifiedSessions) {
                try {
                    JSONObject updateJsonObject = new JSONObject();
                    updateJsonObject.put("agendaItemID", session.getId());
                    // A null interest level is sent as 0.
                    updateJsonObject.put("interestLevel", session.getInterestLevel() != null ? session.getInterestLevel().intValue() : 0);
                    updateJsonObject.put("eventID", session.getEventId());
                    updateJsonObject.put("updatedOn", currentTimestamp);
                    // JSONObject.NULL keeps the "version" key in the body with an explicit null.
                    // Passing plain null to put would drop the key instead.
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
                // Both arrays are always non-null, so both keys are present even when empty.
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

            if (returnedValue.success) {
                // The response body and this task's eventId are passed on for applying the
                // server's version of the agenda.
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
     * Sends a single agenda item change. The Args are kept on the task so onPostExecute knows
     * which kind and item the response belongs to.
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

        AgendaUpdateTask.Args args;

        @Override
        protected NetworkResponse doInBackground(AgendaUpdateTask.Args... args) {
            if (!isOnline()) {
                Log.w("ApplicationManager", "Tried to send agenda item update but no internet connection was found");
                return new NetworkResponse(false, -999);
            }
            // Args is stored only after the online check. The offline path leaves it null, but it
            // also returns a failed response, and onPostExecute reads args only on success.
            this.args = args[0];
            JSONObject updateJsonObject = new JSONObject();
            try {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                // putOpt skips null values, so a missing updatedOn or version leaves that key out
                // of the request. The reconcile body, by contrast, sends version as an explicit
                // null.
                String updateTimestamp = this.args.updatedOn != null ? dateFormatter.format(this.args.updatedOn) : null;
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
                // Items of this kind are matched by agendaItemId, so no client identifier is
                // passed.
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
     * updateType selects the endpoint, either "createOrUpdate" or "delete". Any other value,
     * including null, yields a failed response without any request being made.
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

            /**
             * isActive arrives as a primitive, so the boxed field is never null.
             */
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
                // An apiId of 0 means the server has not assigned an ID yet. org.json's put with a
                // null value removes the key, so appointmentID is left out of the body entirely.
                // The same applies to any null time, location, name or version below.
                appointmentUpdateJsonObject.put("appointmentID", this.args.apiId != 0 ? this.args.apiId : null);
                // clientIdentifier is dereferenced without a check, so Args must carry one. Delete
                // also uses it to name the appointment.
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
            if (this.args.updateType != null && this.args.updateType.equals("createOrUpdate")) {
                return NetworkDelegate.getInstance().createOrUpdateAppointment(getApplicationContext(), this.args.authToken, appointmentUpdateJsonString);
            } else if (this.args.updateType != null && this.args.updateType.equals("delete")) {
                //A delete returns no appointment data to apply
                this.expectResponse = false;
                return NetworkDelegate.getInstance().deleteAppointment(getApplicationContext(), this.args.authToken, this.args.clientIdentifier);
            }

            // This is reached only for an unrecognised updateType. onPostExecute then logs
            // "Appointment update failed".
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
