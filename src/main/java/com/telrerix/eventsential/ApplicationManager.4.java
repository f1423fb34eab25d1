package com.telrerix.eventsential;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantNavMenuItem;
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.TenantDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemGroupDao;
import com.telrerix.eventsential.util.Tools;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationManager extends MultiDexApplication {

    /**
     * Parses the "organizations" array and merges each entry into the stored Tenant with the same
     * id. It saves tenants, their events and their nav menus, and returns the tenants in array
     * order. If the key is missing, it returns an empty list and writes nothing. Any exception
     * returns null. It is synchronized so that two overlapping refreshes cannot interleave their
     * deletes and inserts.
     */
    public synchronized List<Tenant> parseOrganizationList(JSONObject json) {
        try {
            JSONArray orgsJson = json.optJSONArray("organizations");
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
                        long thisOrgId = thisOrgJson.optLong("id");

                        // optLong gives 0 when "id" is missing, so such entries all load and
                        // replace the tenant with id 0.
                        Tenant thisTenant = tenantDao.load(thisOrgId);

                        if (thisTenant == null) {
                            // For a first-seen tenant, every bolognaContent field starts as null
                            // and is only filled below if bolognaContent is sent. This lastUpdated
                            // is overwritten before saving.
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
                            // For a known tenant, each field that is missing from the JSON keeps
                            // its stored value. previewCode and the bolognaContent-derived fields
                            // always come from the stored row here. brandingColor does not: a
                            // missing or unparseable color falls back to the theme color, not the
                            // stored one.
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

                        // When bolognaContent is present, it is authoritative. A missing
                        // twitterTimelineConfig or memberCentricApp clears the matching stored
                        // fields to null. When bolognaContent is absent, everything stays as
                        // carried over above.
                        JSONObject bologna = thisOrgJson.optJSONObject("bolognaContent");
                        if (bologna != null) {
                            thisTenant.setHasAdvertising(bologna.optBoolean("hasAdvertising"));
                            thisTenant.setHasTwitter(bologna.optBoolean("hasTwitter"));
                            JSONObject twitterConfig = bologna.optJSONObject("twitterTimelineConfig");
                            if (twitterConfig != null) {
                                thisTenant.setTwitterTimelineType(Tools.optString(twitterConfig, "type"));
                                // searchQuery wins over screenName. If neither key is sent, the
                                // keyword set earlier is left as it was.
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

                            // The flag is read on its own, so it can be true while
                            // memberCentricApp is absent and its fields are null.
                            // MemberCentricLabel is never set from this JSON.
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
                                // Only tenants listed here have their stored menu rows deleted and
                                // rewritten further down. A tenant sent without a menu keeps its
                                // old menu.
                                organizationsWithMenuData.add(thisOrgJson.optLong("id"));
                                JSONArray groups = thisOrgNavMenu.optJSONArray("groups");
                                // The menu must carry both "groups" and "items" arrays. A missing
                                // one throws here, and the catch then returns null before anything
                                // is saved.
                                for(int j = 0; j < groups.length(); j++) {
                                    JSONObject json1 = groups.optJSONObject(j);
                                    if(json1 != null) {
                                        // The owning tenant is taken from each group's own
                                        // organizationID, not from the enclosing organization. The
                                        // delete below only covers the enclosing ids.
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
                                        // The requirements are kept as the array's JSON text. An
                                        // absent or empty array is stored as null, so callers can
                                        // test for null rather than for "[]".
                                        JSONArray accessRequirementsArray = json1.optJSONArray("accessRequirements");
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

                        // The refresh time is stamped after the merge, so it replaces the
                        // lastUpdated carried over from the stored row.
                        thisTenant.setLastUpdated(new java.util.Date());
                        tenants.add(thisTenant);

                        JSONArray eventsJsonArray = thisOrgJson.optJSONArray("events");
                        if(eventsJsonArray != null) {
                            int eventCount = eventsJsonArray.length();
                            for (int j = 0; j < eventCount; j++) {
                                JSONObject eventJson = eventsJsonArray.optJSONObject(j);
                                if (eventJson != null) {
                                    // This does one database load per event to merge with what is
                                    // already stored. Events are collected here and saved in bulk
                                    // below.
                                    Event newOrUpdatedEvent = parseAbbreviatedEvent(eventJson, thisOrgId);
                                    events.add(newOrUpdatedEvent);
                                }
                            }
                        }
                    }
                }

                // Nothing is written until the whole array has parsed, so a failure during parsing
                // leaves the database untouched. Each insertOrReplaceInTx is its own transaction,
                // though. A failure after this line can leave tenants saved without their events
                // or menus.
                tenantDao.insertOrReplaceInTx(tenants);
                eventDao.insertOrReplaceInTx(events);

                // Stale rows must be deleted before the new ones are inserted. In the other order,
                // the fresh rows would be removed too. The deleted entities are not detached from
                // the DAO identity scope, so cached instances can outlive their rows.
                tenantNavMenuItemDao.queryBuilder().where(TenantNavMenuItemDao.Properties.TenantId.in(organizationsWithMenuData)).buildDelete().executeDeleteWithoutDetachingEntities();
                tenantNavMenuItemGroupDao.queryBuilder().where(TenantNavMenuItemGroupDao.Properties.TenantId.in(organizationsWithMenuData)).buildDelete().executeDeleteWithoutDetachingEntities();

                // Groups are saved before items because items refer to them through groupID.
                tenantNavMenuItemGroupDao.insertOrReplaceInTx(navMenuGroups);

                tenantNavMenuItemDao.insertOrReplaceInTx(navMenuItems);
            }

            return tenants;
        } catch(Exception e) {
            Log.e("ApplicationManager", "Exception caught while parsing tenant data: " + e.getMessage());

            // When the exception has no message, the log line above says nothing useful, so the
            // stack trace is printed instead.
            if (e.getMessage() == null) e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds an Event from the short event form sent inside an organization, merging with any
     * stored event of the same id. It does not save. tenantId always overrides the stored owner.
     * Missing or unparseable dates are given the current time as the fallback.
     */
    public Event parseAbbreviatedEvent(JSONObject jsonEvent, Long tenantId) {
        java.util.Date startDate = Tools.parseDateString(Tools.optString(jsonEvent, "startDate"), "yyyy-MM-dd", new java.util.Date());
        java.util.Date endDate = Tools.parseDateString(Tools.optString(jsonEvent, "endDate"), "yyyy-MM-dd", new java.util.Date());

        // When socialDefaults is absent, these stay false, and for a known event they overwrite
        // the stored values.
        boolean socialDirectoryOption = false, socialMessagingOption = false, socialShowEmail = false;
        JSONObject socialDefaults = jsonEvent.optJSONObject("socialDefaults");
        if(socialDefaults != null) {
            socialDirectoryOption = socialDefaults.optBoolean("directoryOption");
            socialMessagingOption = socialDefaults.optBoolean("messagingOption");
            socialShowEmail = socialDefaults.optBoolean("showEmail");
        }

        // Same for the Twitter settings: with no twitterTimelineConfig, a known event's stored
        // values are replaced by null and false.
        String twitterTimelineType = null, twitterTimelineKeyword = null, twitterTimelineResultsType = null;
        boolean twitterTimelineIncludeReplies = false, twitterTimelineIncludeRetweets = false;
        JSONObject twitterConfig = jsonEvent.optJSONObject("twitterTimelineConfig");
        if (twitterConfig != null) {
            twitterTimelineType = Tools.optString(twitterConfig, "type");
            // searchQuery wins over screenName. With neither, the keyword stays null.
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
            // optLong gives 0 when "id" is missing, so such events share id 0.
            Event existingEvent = getDaoSession().getEventDao().load(jsonEvent.optLong("id"));

            if(existingEvent != null) {
                // Text fields missing from the JSON keep the stored value. "eventCode" is stored
                // as the preview code. selectedByUser can only turn the stored flag on, never
                // clear it. brandingColor falls back to the theme color, not the stored color.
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
                // A new event starts unselected, with sync off and no lastVersion or lastUpdated.
                // The slot after the other sync fields, catchUpFrom in the merge above, is seeded
                // with the packed app version.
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
     * Packs this app's versionName into one int for comparison, for example "3.12.5" becomes
     * 3*10000 + 12*100 + 5 = 31205. Only the first three dot-separated parts count, and each must
     * parse as an integer, or NumberFormatException propagates. Minor and patch must stay below
     * 100, otherwise values collide: "1.100.0" and "2.0.0" both give 20000.
     */
    public int getESAPIVersion() {
        String versionName = "";
        int versionNumber = 0;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package. On failure, versionName stays "", and that
            // still reaches the parsing below.
            Log.e("ApplicationManager", e.toString());
        }

        // "major.minor.patch" is packed as major * 10000 + minor * 100 + patch
        String[] parts = versionName.split("\\.");
        // "3.12" gives 31200, because a missing patch part just adds nothing.
        if (0 < parts.length)
            versionNumber += Integer.parseInt(parts[0]) * 10000;
        if (1 < parts.length)
            versionNumber += Integer.parseInt(parts[1]) * 100;
        if (2 < parts.length)
            versionNumber += Integer.parseInt(parts[2]);

        return versionNumber;
    }

}
