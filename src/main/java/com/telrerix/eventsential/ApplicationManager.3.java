package com.telrerix.eventsential;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.BeaconMessage;
import com.telrerix.eventsential.greendao.CustomListItem;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.EventTerminology;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.Message;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantAlert;
import com.telrerix.eventsential.greendao.TenantSocialProfile;
import com.telrerix.eventsential.greendao.dao.AlertDao;
import com.telrerix.eventsential.greendao.dao.AppointmentDao;
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao;
import com.telrerix.eventsential.greendao.dao.CustomListItemDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorDao;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.TenantAlertDao;
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.query.QueryBuilder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application-wide state for the selected event, plus methods that write greenDAO records, push
 * agenda changes to the server and broadcast updates. Most writers are synchronized on this
 * instance, so their database changes run one at a time.
 */
public class ApplicationManager extends MultiDexApplication {

    /**
     * Age in milliseconds, subtracted from the current epoch time in pruneOrgConversations. For
     * example, 604800000 marks conversations not viewed in the last 7 days as stale.
     */
    private long orgMessagesPruneCutoff;

    private Event selectedEvent = null;
    private EventTerminology selectedEventTerminology = null;

    /**
     * Applies the server's reply for one agenda item: stores its version and server time and
     * clears isModified, so the item is no longer pending. Null input, unparseable JSON, an
     * unknown kind or a missing record logs and returns without writing.
     */
    private synchronized void updateDataFromAgendaUpdate(String responseJSON, String userActivityKind, Long userActivityApiId, UUID userActivityClientId) {
        if (responseJSON == null || userActivityKind == null) {
            Log.e("ApplicationManager", "No response JSON received or unspecified kind; aborting.");
            return;
        }

        JSONObject responseObject = null;

        try {
            responseObject = new JSONObject(responseJSON);
        } catch (JSONException je) {
            Log.e("ApplicationManager", "Error parsing JSON response: " + je.getMessage());
            // Prints the stack trace only when there is no message, so the log always says
            // something.
            if (je.getMessage() == null) je.printStackTrace();
        }

        if (responseObject == null) {
            Log.e("ApplicationManager", "Error parsing agenda data: response was null");
            return;
        }

        try {
            // Dates and times are supplied by ES server in ISO 8601 time in UTC, and need to be handled accordingly
            SimpleDateFormat currentParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Without this, the literal-Z pattern would parse in the device's default zone and
            // shift every time by the local offset.
            currentParser.setTimeZone(TimeZone.getTimeZone("UTC"));

            // line up which object to update and set each updateable field.
            if (userActivityKind.equals("session")) {
                if (userActivityApiId == null) {
                    Log.e("ApplicationManager", "API ID was null, so couldn't update database record");
                    return;
                }

                // unique() returns null when nothing matches and throws when more than one row
                // matches; the outer catch logs that case.
                Session mySession = getDaoSession().getSessionDao().queryBuilder().where(SessionDao.Properties.Id.eq(userActivityApiId)).unique();
                if (mySession == null) {
                    Log.e("ApplicationManager", "Could not find session record; aborting.");
                    return;
                }

                // version + isModified flag + lastModified time
                mySession.setVersion(Tools.optString(responseObject, "version"));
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
                Log.e("ApplicationManager", "Unrecognized kind, cannot update data. Aborting.");
                return;
            }

            // broadcast our changes so that the relevant fragments can update their UI
            if ((userActivityKind.equals("session")) || (userActivityKind.equals("appointment"))) {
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
     * Sends nothing when there is no auth token. The local row stays marked isModified either way.
     */
    private void updateAgendaItem(String itemType, Long itemId, Long eventId, Integer interestLevel, String version, Date itemUpdatedOn) {
        // get the ES auth token, and if it's not null, then proceed with updating the agenda item on the server
        String authToken = getESAuthToken();
        if (authToken != null) {
            // type of update in this case is one of our different agenda item types
            AgendaUpdateTask taskWithSessionArgs = new AgendaUpdateTask();
            taskWithSessionArgs.execute(taskWithSessionArgs.new Args(authToken, itemType, itemId, eventId, interestLevel, version, itemUpdatedOn));
        }
    }

    /**
     * Saves the session's interest level, tells the server, then adjusts the parent. Setting 1
     * marks the parent too and recurses up the chain while an ancestor is not already 1. Setting 0
     * clears the parent only when no other active child is still at 1. The recursive call
     * re-enters this synchronized method on the same thread.
     */
    public synchronized void updateSessionFlag(Long id, Long eventId, Integer sessionFlag) {

        Session mySession = null;

        SessionDao localSessionDao = getDaoSession().getSessionDao();
        mySession = localSessionDao.load(id);

        mySession.setInterestLevel(sessionFlag);
        mySession.setIsModified(true);
        mySession.setLastModified(new Date());
        // Must be saved before the child count below, so that this session's new 0 is not counted
        // as a flagged child.
        localSessionDao.update(mySession);

        // send the server a heads up to modify this session accordingly
        updateAgendaItem("session", id, eventId, sessionFlag, mySession.getVersion(), new Date());

        sendUpdateBroadcast("RD_Palermo_ScheduleUpdated", null, eventId, true);

        // see if we have a parent session, handle it accordingly
        Session parentSession = mySession.getParent();

        if (parentSession != null) {
            if (sessionFlag == 1 && parentSession.getInterestLevel() != 1) {
                updateSessionFlag(parentSession.getId(), eventId, sessionFlag);
            } else if (sessionFlag == 0) {
                // we may need to adjust the status of the parent session, but first we need to figure out whether or not there are any other child sessions flagged for My Agenda.
                QueryBuilder queryBuilder = localSessionDao.queryBuilder().where(
                        SessionDao.Properties.ParentSessionId.eq(parentSession.getId()),
                        SessionDao.Properties.IsActive.eq(true),
                        SessionDao.Properties.InterestLevel.eq(1));

                // Only active children are counted, so an inactive child at 1 does not keep the
                // parent on the agenda.
                if (queryBuilder.count() == 0) {
                    updateSessionFlag(parentSession.getId(), eventId, sessionFlag);
                }

            }
        }
    }

    /**
     * Sets every session in the list to the same flag and writes them in one transaction, with one
     * broadcast. No server request is made here, so the rows are left marked isModified. The
     * caller's list is changed: the parent may be appended, so the list must be mutable.
     */
    public synchronized void bulkUpdateSessionFlags(List<Session> sessionList, Long parentSessionId, Long eventId, Integer sessionFlag) {
        Session parentSession = null;

        SessionDao localSessionDao = getDaoSession().getSessionDao();

        for (Session thisSession: sessionList) {
            thisSession.setInterestLevel(sessionFlag);
            thisSession.setIsModified(true);
            thisSession.setLastModified(new Date());
        }

        // if there is a parent session ID passed in, update the flag value of the parent session as well, if necessary
        if (parentSessionId != null) {
            parentSession = localSessionDao.load(parentSessionId);

            if (parentSession != null) {
                // if we are trying to update a child session to not be on the agenda, make sure that there are in fact no child sessions of the parent on the agenda
                QueryBuilder queryBuilder = localSessionDao.queryBuilder().where(
                        SessionDao.Properties.ParentSessionId.eq(parentSessionId),
                        SessionDao.Properties.InterestLevel.eq(1));

                // The parent is set to 1 when a child is being flagged and the parent is not yet
                // 1. It is set to 0 when children are being cleared and no child has 1.
                if ((sessionFlag == 1 && parentSession.getInterestLevel().intValue() != 1) || (sessionFlag == 0 && queryBuilder.count() == 0)) {

                    // update the flag on this parent session, then add it to the list for bulk update later
                    parentSession.setInterestLevel(sessionFlag);
                    parentSession.setIsModified(true);
                    parentSession.setLastModified(new Date());
                    // Appended so that the parent is written in the same transaction as its
                    // children.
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
     * An unknown id does nothing: no write, no server call and no broadcast.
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
     * The broadcast action is built from the item's list definition id. For example, "42" gives
     * "RD_CustomListID_42".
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

        sendUpdateBroadcast("RD_CustomListID_[id]".replace("[id]", myCustomItem.getListDefinitionId()), null, eventId, true);

    }

    /**
     * An unknown alert id returns quietly. The broadcast uses the alert's own event id.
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
     * Tenant alerts are broadcast by tenant id with no event id.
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
     * The broadcast uses the currently selected event, not the message, and is skipped when no
     * event is selected.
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
     * Also prepares the event's time zone for date formatting and loads its terminology, using the
     * event id as the key. The terminology may be null if none is stored.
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
     * The appointment is saved locally first, so the local copy survives a failed or skipped
     * server push. insertOrReplace replaces any row with the same primary key. A client identifier
     * that is not a valid UUID makes fromString throw; this is logged, and the broadcast still
     * goes out.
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
            updateAppointment(UUID.fromString(inputAppointment.getClientIdentifier()), inputAppointment.getApiId(), "createOrUpdate", inputAppointment.getStartTime(), inputAppointment.getEndTime(), inputAppointment.getLocation(), inputAppointment.getName(), inputAppointment.getAboutContent(), inputAppointment.getIsActive(), inputAppointment.getEventId(), new Date(), inputAppointment.getVersion());
        } catch (Exception ex) {
            Log.e("ApplicationManager", "Unable to update appointment: " + ex.getMessage());
            if (ex.getMessage() == null) ex.printStackTrace();
        }

        sendUpdateBroadcast("RD_Palermo_ScheduleUpdated", null, inputAppointment.getEventId(), true);

    }

    /**
     * kind is "createOrUpdate" or "delete". booleanValue() throws on a null isActive; both callers
     * catch and log that. No token means nothing is sent.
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
     * Soft delete: the row is kept with isActive false and sent to the server as "delete". Only
     * appointments already stored with a positive id are handled.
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
     * For each of the tenant's profiles whose conversation was last viewed before the cutoff,
     * keeps the 20 newest organization-level messages and deletes the rest. Organization-level
     * means EventId is null or 0. For example, a stale conversation with 35 messages loses its 15
     * oldest. Profiles never viewed are skipped. The delete does not detach entities, so copies
     * already loaded in the DAO session can outlive their rows.
     */
    private void pruneOrgConversations(@NonNull Long id) {
        // create DB tools
        TenantSocialProfileDao localTenantSocialProfileDao = getDaoSession().getTenantSocialProfileDao();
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
                // Ids to keep. The delete below removes every message in the same conversation
                // filter whose id is not in this set.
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
     * Wraps one organization as {"organizations":[obj]} so the list parser can be reused. Returns
     * null unless exactly one tenant comes back or an exception is caught.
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

}
