package com.telrerix.eventsential;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.CustomListItem;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.dao.AppointmentDao;
import com.telrerix.eventsential.greendao.dao.CustomListItemDao;
import com.telrerix.eventsential.greendao.dao.DaoMaster;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorDao;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.TenantDao;
import com.telrerix.eventsential.util.DBHelper;
import com.telrerix.eventsential.util.SettingsManager;
import com.telrerix.eventsential.util.Tools;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application-wide holder for the shared database session, the currently selected event, and the
 * periodic data sync.
 */
public class ApplicationManager extends MultiDexApplication {

    // Dynamic time interval settings
    private long updateIntervalOpenEvent;
    private long updateIntervalAllMessages;
    private long updateIntervalBolognaOrg;
    private long updateIntervalOrgCatalog;
    private long updateIntervalOther;
    private long updateIntervalOtherCurrent;

    // ##### Variables ##### ##### ##### ##### ##### ##### ##### #####

    // Commonly used objects
    private Event selectedEvent = null;
    private DaoSession daoSession = null;

    // State variables
    private long whenLastActivityPaused = 0L;

    // ##### Global inner classes ##### ##### ##### ##### ##### ##### ##### #####

    private class ValidateSessionTask extends AsyncTask<Void, Void, Void> {
        private boolean updateDataWhenFinished = false;

        public ValidateSessionTask(boolean updateDataWhenFinished) {
            this.updateDataWhenFinished = updateDataWhenFinished;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When offline, validation is skipped, but updateData is still called after it and
            // returns early by itself.
            if (isOnline()) {
                ESAccountManager eAM = ESAccountManager.getInstance();
                if (eAM.isLoggedIn(getApplicationContext())) {
                    eAM.validateSession(getApplicationContext());
                }
            } else {
                Log.w("ApplicationManager", "Tried to refresh auth token but no internet connection was found");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (updateDataWhenFinished) {
                updateData();
            }
        }
    }

    // ##### General methods ##### ##### ##### ##### ##### ##### ##### #####

    private synchronized void validateSession(boolean updateDataWhenFinished) {
        // Using the thread pool executor keeps this task from queuing behind other AsyncTasks on
        // the default serial executor.
        new ValidateSessionTask(updateDataWhenFinished).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Runs the periodic sync in a fixed order: profile, organizations, the selected event, other
     * events, messages, org catalog, then UA properties. It is synchronized so two callers, such
     * as the session task, never run overlapping syncs.
     */
    public synchronized void updateData() {
        if (!isOnline()) {
            return;
        }

        Date now = new Date();
        // Skip updates when the app has been in the background for 10 minutes or more
        if (!isAppVisible() && now.getTime() - whenLastActivityPaused >= 600000L) {
            return;
        }

        EventDao eventDao = getDaoSession().getEventDao();
        List<Event> events = eventDao.queryBuilder()
                .where(EventDao.Properties.IsActive.eq(true)).list();

        Date lastUpdated;
        long updateInterval;

        // Ensures that profile information is kept up-to-date
        ESAccountManager.getInstance().updateProfile(this);

        // **************** UPDATE ORGS (ONLY IF BOLOGNA IS AVAILABLE) ****************
        Date boundaryDate = new Date(now.getTime() - updateIntervalBolognaOrg);
        Set<Long> selectedTenantIds = new HashSet<>();

        // Only tenants the user actively selected are candidates for an organization refresh.
        List<SelectedTenant> selectedTenants = getDaoSession().getSelectedTenantDao().queryBuilder().where(SelectedTenantDao.Properties.IsActive.eq(true)).list();
        for (SelectedTenant selectedTenant : selectedTenants) {
            selectedTenantIds.add(selectedTenant.getTenantId());
        }

        // A tenant is refreshed only when it is active, has Bologna, and was last updated before
        // now minus updateIntervalBolognaOrg.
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
        cal.setTime(now);
        cal.add(Calendar.DATE, -28);
        Date eventCutOffDate = cal.getTime();

        // Events starting before now plus 2 days, whether upcoming or already running, use the
        // shorter updateIntervalOtherCurrent instead of updateIntervalOther.
        cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.DATE, 2);
        Date currentCutOffDate = cal.getTime();

        // Selective schedule, exhibitor and speaker update (based on whether or not the user has created a custom schedule for each event)

        /****BEGIN --- SYNCING SELECTED EVENT --- BEGIN*****/

        boolean selectedEventSpecialNeed = false;
        // IsActive is a nullable Boolean, so the null check must come first to avoid an unboxing
        // exception.
        if (selectedEvent != null && selectedEvent.getIsActive() != null && selectedEvent.getIsActive() &&
                selectedEvent.getEndDate().after(eventCutOffDate)) {
            try {
                // The refresh must come before lastUpdated is read, or a stale in-memory copy
                // could trigger or suppress the fetch wrongly.
                selectedEvent.refresh();  // Get the latest version of this object before checking for version changes or other methods that could use outdated data
                // A missing lastUpdated is treated as epoch 0, which the check below turns into an
                // immediate fetch.
                lastUpdated = selectedEvent.getLastUpdated() != null ? selectedEvent.getLastUpdated() : new Date(0L);
                updateInterval = now.getTime() - lastUpdated.getTime();

                if (lastUpdated.getTime() == 0L || updateInterval > updateIntervalOpenEvent) {
                    //1.  Request fresh event details
                    fetchEventDetails(selectedEvent.getId(), selectedEvent.getIsPreview(),
                            selectedEvent.getPreviewCode(), selectedEvent.getLastVersion(), false, true, selectedEvent.getCatchUpFrom(), selectedEvent.getCaughtUpThrough());

                    //2.  Ensure access to selected event if not already set
                    if (selectedEvent.getIsSelected() == null) {
                        selectedEvent.setIsSelected(true);
                        selectedEventSpecialNeed = true;
                    }

                    //3.  Update 'last updated' time
                    selectedEvent.setLastUpdated(now);
                    // It is written first and then refreshed so the in-memory object matches the
                    // stored row before the time zone is regenerated.
                    eventDao.update(selectedEvent);
                    selectedEvent.refresh();

                    //4.  Regenerate the time zone after the refresh
                    selectedEvent.generateTimeZone();

                    //5.  Send broadcast letting classes know that event data is available
                    sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, selectedEvent.getId(), true);
                }
            } catch (Exception e) {
                Log.e("ApplicationManager", "Failed to update selected event: " + e.getMessage());
            }
        }

        /****END --- SYNCING SELECTED EVENT --- END*****/

        /****BEGIN --- SYNCING EVENTS NOT ASSOCIATED TO SELECTED EVENT --- BEGIN*****/
        for (Event event : events) {
            // The selected event was handled above, so it is skipped here to avoid fetching it
            // twice.
            if (event.getIsActive() == null || !event.getIsActive() || (!event.getEndDate().after(eventCutOffDate)) || (selectedEvent != null && selectedEvent.getId().equals(event.getId()))) {
                continue;
            }

            lastUpdated = event.getLastUpdated() != null ? event.getLastUpdated() : new Date(0L);
            updateInterval = now.getTime() - lastUpdated.getTime();

            // A fetch is due when the event was never updated, when it starts soon and the short
            // interval has passed, or when the long interval has passed.
            if ((lastUpdated.getTime() == 0L) ||
                    (event.getStartDate().before(currentCutOffDate) && updateInterval > updateIntervalOtherCurrent) ||
                    updateInterval > updateIntervalOther) {
                // Only events marked selected are fetched. Events explicitly marked not selected
                // are left alone.
                if (event.getIsSelected() != null && event.getIsSelected()) {
                    //1.  Request fresh event details
                    fetchEventDetails(event.getId(), event.getIsPreview(),
                            event.getPreviewCode(), event.getLastVersion(), false, true, event.getCatchUpFrom(), event.getCaughtUpThrough());
                    event.setLastUpdated(now);
                    eventDao.update(event);

                    // Send broadcast letting classes know that event data is available
                    sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, event.getId(), true);
                } else if (event.getIsSelected() == null) {
                    event.resetSessions();
                    event.resetAppointments();
                    event.resetAlerts();
                    event.resetExhibitors();

                    if (event.getSessions().isEmpty() && event.getAppointments().isEmpty() &&
                            event.getAlerts().isEmpty() && event.getExhibitors().isEmpty()) {
                        event.setIsSelected(false);
                    } else {
                        event.setIsSelected(true);
                        selectedEventSpecialNeed = true;
                    }
                }
            }
        }
        /****END --- SYNCING EVENTS NOT ASSOCIATED TO SELECTED EVENT --- END*****/

        // Update all messages if need be
        long lastUpdatedTimestamp = SettingsManager.getLastCheckedAllMessagesTimestamp(this);
        // A stored timestamp of 0 means messages were never checked, so the fetch is forced.
        updateInterval = now.getTime() - lastUpdatedTimestamp;

        if (lastUpdatedTimestamp == 0 || updateInterval > updateIntervalAllMessages) {
            ESAccountManager.getInstance().fetchAllMessages(this);
        }

        // Update organization catalog if need be
        lastUpdatedTimestamp = SettingsManager.getLastUpdatedOrgCatalog(this);
        updateInterval = now.getTime() - lastUpdatedTimestamp;

        if (lastUpdatedTimestamp == 0 || updateInterval > updateIntervalOrgCatalog) {
            fetchOrganizationCatalog(this);
        }

        // Update relevant UA tag properties
        if (selectedEventSpecialNeed) {
            updateUAProperties(this);
        }
    }

    /**
     * Replaces this event's local agenda state with the server's reconciliation message. Every
     * session, exhibitor, appointment and custom list item of the event is first cleared (not
     * modified, interest 0), so any item absent from the server's selections ends up at interest
     * 0. The session and exhibitor resets are written before the message is parsed, so they stay
     * written even if parsing below throws.
     */
    private synchronized void updateDataFromReconciliation(String message, Long eventId) {
        SessionDao sessionDao = getDaoSession().getSessionDao();
        ExhibitorDao exhibitorDao = getDaoSession().getExhibitorDao();
        AppointmentDao appointmentDao = getDaoSession().getAppointmentDao();
        CustomListItemDao customListItemDao = getDaoSession().getCustomListItemDao();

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


        try {
            JSONObject payload = new JSONObject(message);
            JSONObject agendaResponse = payload.optJSONObject("agenda");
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
                        // One agenda id may name a session, an exhibitor or a custom list item.
                        // They are tried in that order and the first match wins. An id matching
                        // none of them is ignored.
                        Long id = selection.optLong("agendaItemID");
                        Session session = sessionDao.load(id);
                        if (session != null) {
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
                exhibitorDao.updateInTx(resolvedExhibitors);
                customListItemDao.updateInTx(resolvedCustomListItems);
            }


            // Process appointments
            if (appointmentData != null) {
                for (int i = 0; i < appointmentData.length(); i++) {
                    JSONObject appointment = appointmentData.optJSONObject(i);
                    if (appointment != null) {
                        String clientIdentifier = Tools.optString(appointment, "clientIdentifier");
                        // Appointments are matched on the client identifier, not on appointmentID.
                        // unique() throws when more than one row matches, which ends the whole
                        // reconciliation in the catch below.
                        Appointment existingAppointment = appointmentDao.queryBuilder()
                                .where(AppointmentDao.Properties.ClientIdentifier.eq(clientIdentifier)).unique();
                        Date startTime = Tools.parseDateString(Tools.optString(appointment, "startTime"), new Date());
                        Date endTime = Tools.parseDateString(Tools.optString(appointment, "endTime"), new Date());

                        if (existingAppointment != null) {
                            existingAppointment.setApiId(appointment.optLong("appointmentID"));
                            existingAppointment.setName(Tools.optString(appointment, "name"));
                            existingAppointment.setAboutContent(Tools.optString(appointment, "aboutContent"));
                            existingAppointment.setLocation(Tools.optString(appointment, "location"));

                            existingAppointment.setStartTime(startTime);
                            existingAppointment.setEndTime(endTime);

                            existingAppointment.setApiId(appointment.optLong("appointmentID"));
                            existingAppointment.setVersion(Tools.optString(appointment, "version"));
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
                            resolvedAppointments.add(newAppointment);
                        }
                    }
                }

                // Update resolved items in database
                appointmentDao.insertOrReplaceInTx(resolvedAppointments);

            }

            // Log errors that may have been returned
            if (errors != null && errors.length() > 0) {
                Log.e("ApplicationManager", "Agenda reconciliation errors: " + errors.toString());
            }

            // Send broadcast letting classes know that data is available
            sendUpdateBroadcast("RD_Palermo_ScheduleUpdated", null, eventId, true);
            sendUpdateBroadcast("RD_Palermo_ExhibitorsUpdated", null, eventId, true);
            sendUpdateBroadcast("RD_Palermo_SpeakersUpdated", null, eventId, true);

        } catch (Exception e) {
            Log.e("ApplicationManager", "Error attempting to update agenda data based on server response: " + e.getMessage());
            // A stack trace is printed only when the exception has no message, since the log line
            // above would then carry nothing useful.
            if (e.getMessage() == null)  {
                e.printStackTrace();
            }
        }

    }

    /**
     * Lazily opens the "palermodb" database once and keeps a single shared DaoSession. Being
     * synchronized keeps concurrent first callers from opening two sessions.
     */
    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            DBHelper helper = new DBHelper(this.getApplicationContext(), "palermodb", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoSession daoSession = new DaoMaster(db).newSession();
            setDaoSession(daoSession);
            return daoSession;
        }
        return daoSession;
    }

    // ##### Getters and setters ##### ##### ##### ##### ##### ##### ##### #####

    public void sendUpdateBroadcast(String message, Long tenantId, Long eventId, boolean success) {
        // The message string becomes the broadcast action, so receivers must register for that
        // exact string. Tenant and event ids may be null.
        Intent intent = new Intent(message);
        intent.putExtra("TenantID", tenantId);
        intent.putExtra("EventID", eventId);
        intent.putExtra("Success", success);

        sendBroadcast(intent);
    }

    private void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }



}
