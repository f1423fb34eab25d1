package com.telrerix.eventsential;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import com.telrerix.eventsential.greendao.Beacon;
import com.telrerix.eventsential.greendao.CustomListDefinition;
import com.telrerix.eventsential.greendao.DashboardItem;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.EventTerminology;
import com.telrerix.eventsential.greendao.NavMenuItem;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.UserRole;
import com.telrerix.eventsential.greendao.dao.BeaconDao;
import com.telrerix.eventsential.greendao.dao.CustomListDefinitionDao;
import com.telrerix.eventsential.greendao.dao.DashboardItemDao;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.EventTerminologyDao;
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao;
import com.telrerix.eventsential.greendao.dao.TimelinePostDao;
import com.telrerix.eventsential.greendao.dao.UserRoleDao;
import com.telrerix.eventsential.util.Tools;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application-wide instance; the event parser below runs on it and uses its DAO session, broadcast
 * and fetch helpers.
 */
public class ApplicationManager extends MultiDexApplication {

    /**
     * Handler for API response when fetching full event data
     *
     * @param jsonObj A JSON object that represents the full event data.
     */
    public synchronized Event parseFullEvent(JSONObject jsonObj) {
        Event currentEvent = null;

        try {

            //drill into details object of response
            JSONObject detailsObject = jsonObj.optJSONObject("details");
            if (detailsObject == null) {
                Log.e("ApplicationManager", "Details sub-element not found in event data");
                return null;
            }

            // optLong yields 0 when "id" is missing or not a number, and that id 0 is then looked
            // up like any other.
            Long eventId = detailsObject.optLong("id");

            // get data access object services
            EventDao eventDAO = getDaoSession().getEventDao();

            /*
             * Fetch the event based on the event ID.
             */
            currentEvent = eventDAO.load(eventId);

            if (currentEvent == null) {
                Log.e("ApplicationManager", "Unable to find existing event in local database");
                return null;
            }

            //get details object from returned json
            JSONObject detailsJsonObj = jsonObj.optJSONObject("details");
            if (detailsJsonObj != null) {
                // A missing or unparsable date becomes the epoch (new Date(0)), not null.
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
                // The app theme color is passed as the fallback to parseHexColor.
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
                // optInt yields 0 when the radius is missing or not numeric.
                currentEvent.setVenueRegionRadius(detailsJsonObj.optInt("venueRegionRadius"));
                currentEvent.setMemberCentricLabel(Tools.optString(detailsJsonObj, "memberCentricLabel"));
                currentEvent.setHasSocial(detailsJsonObj.optBoolean("hasSocial"));

                // Only an explicit, non-null "selectedByUser" changes the stored flag; a missing
                // key or a JSON null keeps the previous value.
                if (detailsJsonObj.has("selectedByUser") && !detailsJsonObj.isNull("selectedByUser"))
                    currentEvent.setIsSelectedInApi(detailsJsonObj.optBoolean("selectedByUser"));
                currentEvent.setIsPreview(detailsJsonObj.optBoolean("isPreview"));
                // This uses org.json's own optString, so a missing "eventCode" is stored as an
                // empty string.
                currentEvent.setPreviewCode(detailsJsonObj.optString("eventCode"));
                currentEvent.setChildSessionsLabel(Tools.optString(detailsJsonObj, "childSessionsLabel"));

                JSONObject socialDefaults = detailsJsonObj.optJSONObject("socialDefaults");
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
                // There are three cases: an object sets the timeline fields, an explicit JSON null
                // clears them, and a missing key leaves the stored settings unchanged.
                if (detailsJsonObj.has("twitterTimelineConfig") && !detailsJsonObj.isNull("twitterTimelineConfig")) {
                    twitterTimelineConfig = detailsJsonObj.optJSONObject("twitterTimelineConfig");
                    currentEvent.setTwitterTimelineType(Tools.optString(twitterTimelineConfig, "type"));
                    // "searchQuery" takes precedence over "screenName"; with neither present the
                    // stored keyword is kept.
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
                    // With no "memberCentricApp" object the label is cleared too, overriding the
                    // value read from "memberCentricLabel" above.
                    currentEvent.setMemberCentricLabel(null);
                    currentEvent.setMemberCentricIconUrl(null);
                    currentEvent.setMemberCentricPlayStoreUrl(null);
                }

                currentEvent.setIsActive(detailsJsonObj.optBoolean("isActive"));
                currentEvent.setLastVersion(Tools.optString(detailsJsonObj, "lastVersion"));

                currentEvent.setLastUpdated(new Date());
                // The event row is saved at this point. If a later step throws, the outer catch
                // returns null, but this update and any table writes made before the failure stay
                // in place.
                eventDAO.update(currentEvent);

                JSONObject venueCoordinates;
                try {
                    venueCoordinates = detailsJsonObj.optJSONObject("venueCoordinates");
                    if (venueCoordinates != null) {
                        // getDouble throws when "lat" or "long" is missing or not numeric. The
                        // catch then clears both, so latitude and longitude are always set or
                        // cleared together. Both values are narrowed to float.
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
                // Terminology is keyed by the event id itself, one row per event.
                EventTerminology currentTerminology = terminologyDAO.load(eventId);

                // An empty terminology object is treated like a missing one, so the stored
                // terminology for this event is deleted rather than kept.
                if (terminologyObj != null && terminologyObj.length() > 0) {

                    //insert/update terminology if existing, delete otherwise
                    if (currentTerminology == null) {
                        currentTerminology = new EventTerminology();
                        currentTerminology.setEventId(eventId);
                    }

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
                            // The detection, server-check and message times are carried over from
                            // the stored row, because insertOrReplace below writes the whole row
                            // and would otherwise set them to null.
                            Beacon currentBeacon = beaconDao.load(beaconObj.optLong("id"));
                            if (currentBeacon != null) {
                                lastDetected = currentBeacon.getLastDetected();
                                lastChecked = currentBeacon.getLastCheckedServer();
                                lastUpdate = currentBeacon.getLastUpdatedMessage();
                            }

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
                            // Only beacons built without error are recorded here. One that throws
                            // is left out and is therefore deleted below, as if the server had
                            // dropped it.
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
                    // Rows of this event whose id is absent from the payload are removed. An empty
                    // "beacons" array removes every beacon of the event, while a missing key
                    // leaves them all.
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
                    // Every menu row of this event is removed before the rebuild, so the stored
                    // menu always mirrors the latest payload. An empty array leaves the event with
                    // no menu, while a missing "menu" key keeps the old one.
                    menuItemDao.queryBuilder()
                            .where(NavMenuItemDao.Properties.EventId.eq(eventId))
                            .buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();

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
                                // A header row is added for every named group and for every group
                                // after the first, so only a nameless first group gets no header.
                                // sortOrder advances for each group either way. For [{group:"",
                                // items:[a,b]}, {group:"More", items:[c]}] the rows get a=1, b=2,
                                // More=3, c=4.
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
                            // If one group throws, the rows it already queued stay in the list and
                            // the remaining groups are still parsed; only the rest of that group
                            // is lost.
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
                if (socialParticipation != null) {
                    SocialParticipationDao participationDAO = getDaoSession().getSocialParticipationDao();
                    SocialParticipation currentParticipation = participationDAO.queryBuilder()
                            .where(SocialParticipationDao.Properties.EventId.eq(eventId))
                            .unique();
                    if (currentParticipation == null)
                        currentParticipation = new SocialParticipation();
                    // There is one participation row per event. unique() expects at most one
                    // match, and an existing row is overwritten in place.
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
                if (dashboardObject != null) {

                    //remove existing items
                    dashDAO.queryBuilder()
                            .where(DashboardItemDao.Properties.EventId.eq(eventId))
                            .buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();

                    // The event's modules were deleted just above, so plain insertInTx cannot
                    // collide with an existing row. A "dashboard" object without "modules" leaves
                    // the dashboard empty.
                    ArrayList<DashboardItem> dashboardItemsToInsert = new ArrayList<>();
                    JSONArray modulesArray = dashboardObject.optJSONArray("modules");
                    if (modulesArray != null) {
                        for (int i = 0; i<modulesArray.length(); i++) {
                            JSONObject moduleObj = modulesArray.optJSONObject(i);
                            if (moduleObj == null)
                                continue;

                            JSONObject contentObj = moduleObj.optJSONObject("content");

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
                if (rolesArray != null) {

                    //build a list of unique roles we will get back from the api
                    Set<String> uniqueUserRoles = new HashSet<>();
                    // The set drops duplicates and empty ids, so a role listed twice is stored
                    // once.
                    for (int i = 0; i<rolesArray.length(); i++) {
                        String roleId = Tools.optString(rolesArray, i);
                        if (!TextUtils.isEmpty(roleId))
                            uniqueUserRoles.add(roleId);
                    }

                    //get current roles from db
                    Set<String> existingRole = new HashSet<>();
                    // Only event-level roles, those with no tenant id, are synced here; tenant
                    // roles are never touched.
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

                    // Roles missing from the payload are removed and only new ids are inserted, so
                    // unchanged roles keep their rows. An empty array removes all event-level
                    // roles of this event.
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
                        // The event id comes from each definition's own "eventID", not from the
                        // event being parsed, and a missing value gives 0.
                        newList.setEventId(listDefinitionObj.optLong("eventID"));
                        newList.setHeaderImageUrl(Tools.optString(listDefinitionObj, "headerImageURL"));
                        newList.setHeaderText(Tools.optString(listDefinitionObj, "headerText"));
                        newList.setIncludedFields(Tools.serializeJSONArray(listDefinitionObj.optJSONArray("includedFields")));
                        newList.setDateStyle(Tools.optString(listDefinitionObj, "dateStyle"));
                        newList.setListDisplayFields(Tools.serializeJSONArray(listDefinitionObj.optJSONArray("listDisplayFields")));
                        newList.setSortByFields(Tools.serializeCustomListSortProperties(listDefinitionObj.optJSONArray("sortByFields")));
                        newList.setCustom1Label(Tools.optString(listDefinitionObj, "custom1Label"));
                        newList.setCustom2Label(Tools.optString(listDefinitionObj, "custom2Label"));
                        newList.setRelatedItemTypes(Tools.serializeJSONArray(listDefinitionObj.optJSONArray("relatedItemTypes")));
                        newList.setIsSelectable(listDefinitionObj.optBoolean("isSelectable", false));
                        newList.setSortOrder(listDefinitionObj.optInt("sortOrder", 0));

                        listsToAdd.add(newList);
                    }
                    // Definitions are only inserted or replaced by id, so ones the server no
                    // longer sends stay stored.
                    customListDAO.insertOrReplaceInTx(listsToAdd);
                }

                JSONObject updatesObj = jsonObj.optJSONObject("updates");
                if (updatesObj != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("EventDetailsLoaded", true);
                    // The loaded broadcast is sent before the update data is parsed, and only this
                    // path carries the "EventDetailsLoaded" extra.
                    sendUpdateBroadcast("RD_Palermo_EventLoaded", null, eventId, true, bundle);
                    // The preview flag and event code here are read from the top level of the
                    // response, not from "details".
                    parseEventUpdateData(eventId, jsonObj.optBoolean("isPreview"),
                            Tools.optString(jsonObj,"eventCode"), updatesObj.toString());
                } else {
                    sendUpdateBroadcast("RD_Palermo_EventLoaded", null, eventId, true);
                }

                if (detailsJsonObj.optBoolean("hasSocial")) {
                    fetchSocialDirectory(getApplicationContext(), eventId);
                    fetchEventMessages(getApplicationContext(), eventId);

                    //load timeline if data hasn't been requested yet
                    TimelinePostDao postDao = getDaoSession().getTimelinePostDao();
                    long timelineCount = postDao.queryBuilder()
                            .where(TimelinePostDao.Properties.EventId.eq(eventId))
                            .count();
                    // The timeline is requested only while no posts are stored for this event, so
                    // repeated loads do not request it again once any post exists.
                    if (timelineCount == 0)
                        fetchTimeline(getApplicationContext(), eventId, null, null, null, null, false, false);
                }
            }
        } catch(Exception err) {
            // Any failure returns null, even though writes made before it are kept.
            Log.e("ApplicationManager", "Exception caught while parsing event data: " + err.getMessage());
            if (err.getMessage() == null)
                err.printStackTrace();
            return null;
        }
        return currentEvent;
    }

}
