/*
 * Reports user actions and screen openings to two analytics back ends: Flurry, through
 * FlurryAgent.logEvent with a map of string properties, and Google Analytics, through the default
 * Tracker held by ApplicationManager. The screen-opening methods all pass through the two
 * logScreenView overloads into logScreenView_impl, which builds both reports from whichever of
 * event or tenant is present. The action methods build their own Flurry map and GA hit builder
 * inline. Where a method reports to both back ends, Flurry is sent first, and a null tracker skips
 * only the GA half. Exceptions thrown while reporting are caught and written to Logcat instead of
 * reaching the caller.
 */
package com.telrerix.eventsential.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Tenant;

import java.util.HashMap;
import java.util.Map;

/**
 * Description:
 *
 * Light-weight static calls that report app events and screen views to Flurry
 * and Google Analytics, attaching the basic properties (tenantId, eventId)
 * required on every call.
 *
 * Custom dimensions sent to Google Analytics:
 *   1 -- eventId
 *   2 -- tenantId
 *   3 -- package name
 *   4 -- item id (screen views only)
 *
 *
 * Typical Usage:
 *
 * Analytics.eventMethod(...argument list varies...);
 *
 */

public class Analytics
{
    /**
     * Logcat tag shared by every error message in this class.
     */
    private static final String TAG = "Analytics";

    ///
    /// API methods are below
    ///

    public static void logEvent_aboutThisApp_opened(@Nullable Tenant tenant, @Nullable Event event)
    {
        // The final true makes the Flurry event timed; it has no effect on the GA screen view,
        // which is untimed.
        logScreenView(tenant, event, "About This App", true);
    }

    public static void logEvent_alerts_opened(@Nullable Tenant tenant, @Nullable Event event)
    {
        logScreenView(tenant, event, "Announcements", true);
    }

    public static void logEvent_community_opened(@Nullable Tenant tenant, @Nullable Event event)
    {
        logScreenView(tenant, event, "My Community", true);
    }

    /**
     * itemId becomes the Flurry "itemID" property and GA custom dimension 4; the overload at
     * logScreenView converts it to a String first.
     */
    public static void logEvent_content_feed_viewed(@Nullable Tenant tenant, @Nullable Event event, @NonNull Long itemId)
    {
        logScreenView(tenant, event, "Feed", itemId, true);
    }

    public static void logEvent_conversation_detail_opened(@Nullable Tenant tenant, @Nullable Event event)
    {
        logScreenView(tenant, event, "Conversation", true);
    }

    public static void logEvent_conversations_list_opened(@Nullable Tenant tenant, @Nullable Event event)
    {
        logScreenView(tenant, event, "Messaging", true);
    }

    public static void logEvent_dashboard_opened(@Nullable Tenant tenant, @Nullable Event event)
    {
        logScreenView(tenant, event, "Dashboard", true);
    }

    /**
     * The tenant argument is null here, so the organization id is read from event.getTenantId();
     * if event were null, the both-null guard in logScreenView_impl would log an error and nothing
     * would be sent.
     */
    public static void logEvent_directory_opened(@NonNull Event event)
    {
        logScreenView(null, event, "Directory", true);
    }

    public static void logEvent_event_details_internal_opened(@NonNull Event event)
    {
        logScreenView(null, event, "Event Details", true);
    }

    // Flurry Key: Enter Event
    // eventID, eventName
    public static void logEvent_event_entered(@NonNull Event event)
    {
        try
        {
            // String.valueOf on the id means a null id is sent as the text "null" rather than
            // throwing.
            Map<String,String> eventProperties = new HashMap<>();
            eventProperties.put("eventID", String.valueOf(event.getId()));
            eventProperties.put("eventName", event.getName());
            // Flurry is reported before the tracker is fetched, so an exception in the GA part
            // still leaves the Flurry event recorded.
            FlurryAgent.logEvent("Enter Event", eventProperties);

            // The tracker can be null, in which case only the GA hit is skipped and Flurry has
            // already been sent.
            Tracker androidTracker = ApplicationManager.getInstance().getDefaultTracker();

            if(androidTracker != null)
            {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory("event");
                builder.setAction("entry");
                builder.setLabel(event.getName());
                builder.setCustomDimension(1, String.valueOf(event.getId())); // A.K.A. eventId
                builder.setCustomDimension(2, String.valueOf(event.getTenantId())); // A.K.A. tenantId
                // Dimension 3 carries the running app's package name and is set on every GA hit in
                // this class.
                builder.setCustomDimension(3, ApplicationManager.getInstance().getPackageName());
                androidTracker.send(builder.build());
            }
        }
        catch(Exception e)
        {
            // Only the exception message is logged, not the stack trace, and the caller is never
            // told that reporting failed.
            Log.e(TAG, "Exception caught in logEvent_event_entered: " + e.getMessage());
        }
    }

    // Flurry Key: Select Event
    // eventID, eventName
    public static void logEvent_event_selected(@NonNull Event event)
    {
        try
        {
            Map<String,String> eventProperties = new HashMap<>();
            eventProperties.put("eventID", String.valueOf(event.getId()));
            eventProperties.put("eventName", event.getName());
            FlurryAgent.logEvent("Select Event", eventProperties);

            Tracker androidTracker = ApplicationManager.getInstance().getDefaultTracker();
            if(androidTracker != null)
            {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                // Filed under the "organization" category rather than "event", so in GA it groups
                // with the organization entry, browse and exit hits.
                builder.setCategory("organization");
                builder.setAction("select event");
                builder.setLabel(event.getName());
                builder.setCustomDimension(1, String.valueOf(event.getId())); // A.K.A. eventId
                builder.setCustomDimension(2, String.valueOf(event.getTenantId())); // A.K.A. tenantId
                builder.setCustomDimension(3, ApplicationManager.getInstance().getPackageName());
                androidTracker.send(builder.build());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception caught in logEvent_event_selected: " + e.getMessage());
        }
    }

    // Reported to Google Analytics only.
    public static void logEvent_event_exited(@NonNull Event event)
    {
        try
        {
            // No Flurry event is sent on exit; the GA hit matches logEvent_event_entered except
            // for the "exit" action.
            Tracker androidTracker = ApplicationManager.getInstance().getDefaultTracker();
            if(androidTracker != null)
            {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory("event");
                builder.setAction("exit");
                builder.setLabel(event.getName());
                builder.setCustomDimension(1, String.valueOf(event.getId())); // A.K.A. eventId
                builder.setCustomDimension(2, String.valueOf(event.getTenantId())); // A.K.A. tenantId
                builder.setCustomDimension(3, ApplicationManager.getInstance().getPackageName());
                androidTracker.send(builder.build());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception caught in logEvent_event_exited: " + e.getMessage());
        }
    }

    // Flurry Key: Set Interest Level
    // eventID, eventName, itemID, itemName, newInterest
    public static void logEvent_exhibitors_interestLevelChanged(@NonNull Event event, @NonNull Long exhibitorId, @NonNull String exhibitorName, @NonNull Integer interestLevel)
    {
        try
        {
            // The Flurry event name "Set Interest Level" and these property keys are shared with
            // the session and custom list interest methods, so Flurry cannot tell the item types
            // apart except by itemID and itemName.
            Map<String,String> eventProperties = new HashMap<>();
            eventProperties.put("eventID", String.valueOf(event.getId()));
            eventProperties.put("eventName", event.getName());
            eventProperties.put("itemID", String.valueOf(exhibitorId));
            eventProperties.put("itemName", exhibitorName);
            eventProperties.put("newInterest", String.valueOf(interestLevel));
            FlurryAgent.logEvent("Set Interest Level", eventProperties);

            Tracker androidTracker = ApplicationManager.getInstance().getDefaultTracker();
            if(androidTracker != null)
            {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory("agenda");
                builder.setAction("interest");
                // The label joins the item type and id, e.g. exhibitor 42 gives "exhibitor|42";
                // sessions use "session|" and custom lists "custom|", which is what separates item
                // types within the shared "interest" action.
                builder.setLabel("exhibitor" + "|" + String.valueOf(exhibitorId));
                // A null interestLevel would fail on unboxing here and be caught below, after the
                // Flurry event was already sent.
                builder.setValue(interestLevel);

                // Metrics for event:interest
                // The custom Index 1 below is tracked for this kind of GA event and then summed in GA dashboards.
                if(interestLevel == 1) // Adding interest
                {
                    // The comparisons unbox the Integer, so they compare values, not references.
                    // Metric 1 is +1 for level 1, -1 for level 0 and 0 for anything else, e.g.
                    // levels 1, 1, 0, 2 sum to 1 net interested user.
                    builder.setCustomMetric(1,1.0f);
                }
                else
                {
                    if(interestLevel == 0) // Removing interest
                    {
                        builder.setCustomMetric(1, -1.0f);
                    }
                    else // Any other level leaves the sum unchanged
                    {
                        builder.setCustomMetric(1,0.0f);
                    }
                }

                builder.setCustomDimension(1,String.valueOf(event.getId())); // A.K.A. eventId
                builder.setCustomDimension(2, String.valueOf(event.getTenantId())); // A.K.A. tenantId
                builder.setCustomDimension(3, ApplicationManager.getInstance().getPackageName());

                androidTracker.send(builder.build());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception caught in logEvent_exhibitors_interestLevelChanged: " + e.getMessage());
        }
    }

    public static void logEvent_exhibitors_opened(@NonNull Event event)
    {
        logScreenView(null, event, "Exhibitors", true);
    }

    public static void logEvent_html_content_viewed(@Nullable Tenant tenant, @Nullable Event event, @NonNull Long itemID)
    {
        logScreenView(tenant, event, "HTML Content", itemID, false);
    }

    // Reported to Google Analytics only.
    // mapType other than "Exhibitors" or "Sessions" is logged as "Floorplan: unknown".
    public static void logEvent_map_opened(@NonNull Event event, @NonNull String mapType)
    {
        try
        {
            // This method reports to GA only, so with no tracker nothing at all is recorded.
            Tracker androidTracker = ApplicationManager.getInstance().getDefaultTracker();
            if(androidTracker != null)
            {
                HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

                // Matching is exact and case-sensitive, so "exhibitors" falls through to
                // "Floorplan: unknown"; a null mapType throws here and is caught below.
                if(mapType.equals("Exhibitors"))
                {
                    // The screen name is set on the shared Tracker, so it stays attached to later
                    // hits sent through that tracker until another screen name replaces it.
                    androidTracker.setScreenName("Floorplan: Exhibitors");
                }
                else
                {
                    if(mapType.equals("Sessions"))
                    {
                        androidTracker.setScreenName("Floorplan: Sessions");
                    }
                    else
                    {
                        androidTracker.setScreenName("Floorplan: unknown");
                    }
                }

                builder.setCustomDimension(1, String.valueOf(event.getId())); // A.K.A. eventId
                builder.setCustomDimension(2, String.valueOf(event.getTenantId())); // A.K.A. tenantId
                builder.setCustomDimension(3, ApplicationManager.getInstance().getPackageName());
                androidTracker.send(builder.build());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception caught in logEvent_map_opened: " + e.getMessage());
        }
    }

    // Flurry Key: Opened MemberCentric
    // eventID, organizationID, eventName, memberCentricLabel, memberCentricURL
    public static void logEvent_memberCentric_launched(@Nullable Long eventId, @Nullable Long organizationId, @Nullable String eventName, @NonNull String memberCentricLabel, @NonNull String memberCentricURL)
    {
        try
        {
            Map<String,String> eventProperties = new HashMap<>();
            // Every argument is nullable, and String.valueOf turns a null id into the text "null";
            // eventName is put into the map as-is, null included.
            eventProperties.put("eventID", String.valueOf(eventId));
            eventProperties.put("organizationID", String.valueOf(organizationId));
            eventProperties.put("eventName", eventName);
            eventProperties.put("memberCentricLabel", memberCentricLabel);
            eventProperties.put("memberCentricURL", memberCentricURL);
            FlurryAgent.logEvent("Opened MemberCentric", eventProperties);
            Tracker androidTracker = ApplicationManager.getInstance().getDefaultTracker();

            if(androidTracker != null)
            {
                // Sent as a GA social hit with the URL as target, unlike the other launches here
                // which use event hits.
                HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder();
                builder.setNetwork("MemberCentric");
                builder.setAction("launch");
                builder.setTarget(memberCentricURL);
                builder.setCustomDimension(1, String.valueOf(eventId)); // A.K.A. eventId
                // Dimension 2 is filled from organizationId directly, since there is no Event
                // object to read a tenant id from.
                builder.setCustomDimension(2, String.valueOf(organizationId)); // A.K.A. tenantId
                builder.setCustomDimension(3, ApplicationManager.getInstance().getPackageName());
                androidTracker.send(builder.build());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception caught in logEvent_memberCentric_launched: " + e.getMessage());
        }
    }

    // Flurry Key: Enter Organization
    public static void logEvent_organization_entered(@NonNull Tenant tenant)
    {
        try
        {
            Map<String,String> eventProperties = new HashMap<>();
            eventProperties.put("organizationID", String.valueOf(tenant.getId()));
            // The Flurry key is "name", not "eventName", because the value is the tenant's name.
            eventProperties.put("name", tenant.getName());
            FlurryAgent.logEvent("Enter Organization", eventProperties);

            Tracker androidTracker = ApplicationManager.getInstance().getDefaultTracker();
            if(androidTracker != null)
            {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory("organization");
                builder.setAction("entry");
                builder.setLabel(tenant.getName());

                // Dimension 1 is left unset because organization hits have no event id.
                builder.setCustomDimension(2, String.valueOf(tenant.getId())); // A.K.A. tenantId
                builder.setCustomDimension(3, ApplicationManager.getInstance().getPackageName());

                androidTracker.send(builder.build());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception caught in logEvent_organization_entered: " + e.getMessage());
        }
    }

    // Flurry Key: View Organization Events
    public static void logEvent_organization_events_list_opened(@NonNull Tenant tenant)
    {
        try
        {
            Map<String,String> eventProperties = new HashMap<>();
            eventProperties.put("organizationID", String.valueOf(tenant.getId()));
            eventProperties.put("name", tenant.getName());
            FlurryAgent.logEvent("View Organization Events", eventProperties);

            Tracker androidTracker = ApplicationManager.getInstance().getDefaultTracker();
            if(androidTracker != null)
            {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory("organization");
                // Same shape as the organization entry and exit hits, with only the Flurry event
                // name and the GA action differing.
                builder.setAction("browse");
                builder.setLabel(tenant.getName());

                builder.setCustomDimension(2, String.valueOf(tenant.getId())); // A.K.A. tenantId
                builder.setCustomDimension(3, ApplicationManager.getInstance().getPackageName());

                androidTracker.send(builder.build());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception caught in logEvent_organization_events_list_opened: " + e.getMessage());
        }
    }

    // Flurry Key: Exit Organization
    public static void logEvent_organization_exited(@NonNull Tenant tenant)
    {
        try
        {
            Map<String,String> eventProperties = new HashMap<>();
            eventProperties.put("organizationID", String.valueOf(tenant.getId()));
            eventProperties.put("name", tenant.getName());
            FlurryAgent.logEvent("Exit Organization", eventProperties);

            Tracker androidTracker = ApplicationManager.getInstance().getDefaultTracker();
            if(androidTracker != null)
            {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory("organization");
                // Paired with logEvent_organization_entered by GA action, "entry" versus "exit",
                // under the same "organization" category.
                builder.setAction("exit");
                builder.setLabel(tenant.getName());

                builder.setCustomDimension(2, String.valueOf(tenant.getId())); // A.K.A. tenantId
                builder.setCustomDimension(3, ApplicationManager.getInstance().getPackageName());
                androidTracker.send(builder.build());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception caught in logEvent_organization_exited: " + e.getMessage());
        }
    }

    public static void logEvent_schedule_opened(@NonNull Event event)
    {
        logScreenView(null, event, "Schedule", true);
    }

    // Flurry Key: Set Interest Level
    // eventID, eventName, itemID, itemName, newInterest
    public static void logEvent_sessions_interestLevelChanged(@NonNull Event event, @NonNull Long sessionId, @NonNull String sessionName, @NonNull Integer interestLevel)
    {
        try
        {
            Map<String,String> eventProperties = new HashMap<>();
            eventProperties.put("eventID", String.valueOf(event.getId()));
            eventProperties.put("eventName", event.getName());
            eventProperties.put("itemID", String.valueOf(sessionId));
            eventProperties.put("itemName", sessionName);
            eventProperties.put("newInterest", String.valueOf(interestLevel));
            FlurryAgent.logEvent("Set Interest Level", eventProperties);

            Tracker androidTracker = ApplicationManager.getInstance().getDefaultTracker();
            if(androidTracker != null)
            {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory("agenda");
                builder.setAction("interest");
                // Same scheme as the exhibitor version, with the "session|" label prefix, e.g.
                // session 7 gives "session|7".
                builder.setLabel("session" + "|" + String.valueOf(sessionId));
                builder.setValue(interestLevel);

                // Metrics for event:interest
                // The custom Index 1 below is tracked for this kind of GA event and then summed in GA dashboards.
                if(interestLevel == 1) // Adding interest
                {
                    // Level 1 adds 1, level 0 subtracts 1 and any other level adds 0 to the summed
                    // metric 1.
                    builder.setCustomMetric(1,1.0f);
                }
                else
                {
                    if(interestLevel == 0) // Removing interest
                    {
                        builder.setCustomMetric(1,-1.0f);
                    }
                    else // Any other level leaves the sum unchanged
                    {
                        builder.setCustomMetric(1,0.0f);
                    }
                }

                builder.setCustomDimension(1,String.valueOf(event.getId())); // A.K.A. eventId
                builder.setCustomDimension(2, String.valueOf(event.getTenantId())); // A.K.A. tenantId
                builder.setCustomDimension(3, ApplicationManager.getInstance().getPackageName());

                androidTracker.send(builder.build());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception caught in logEvent_sessions_interestLevelChanged: " + e.getMessage());
        }
    }

    // Flurry Key: Sharing Completed
    // target, activityType
    public static void logEvent_shared_an_item(@NonNull Event event, String shareTarget, String shareActivity)
    {
        try
        {
            // The Flurry properties carry only the share target and activity, with no event id;
            // the event is used only for the GA dimensions.
            Map<String,String> eventProperties = new HashMap<>();
            eventProperties.put("target", shareTarget);
            eventProperties.put("activityType", shareActivity);
            FlurryAgent.logEvent("Sharing Completed", eventProperties);

            Tracker androidTracker = ApplicationManager.getInstance().getDefaultTracker();

            if(androidTracker != null)
            {
                HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder();
                builder.setNetwork("Sharing");
                // The share activity goes into the social action and the target into the social
                // target, under the fixed network "Sharing".
                builder.setAction(shareActivity);
                builder.setTarget(shareTarget);
                builder.setCustomDimension(1, String.valueOf(event.getId())); // A.K.A. eventId
                builder.setCustomDimension(2, String.valueOf(event.getTenantId())); // A.K.A. tenantId
                builder.setCustomDimension(3, ApplicationManager.getInstance().getPackageName());
                androidTracker.send(builder.build());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception caught in logEvent_shared_an_item: " + e.getMessage());
        }
    }

    public static void logEvent_speakers_opened(@NonNull Event event)
    {
        logScreenView(null, event, "Speakers", true);
    }

    public static void logEvent_timeline_comment_compose_opened(@NonNull Event event)
    {
        // Compose screens are logged untimed, unlike the list and detail screens above.
        logScreenView(null, event, "Timeline Commenting", false);
    }

    public static void logEvent_timeline_post_compose_opened(@NonNull Event event)
    {
        logScreenView(null, event, "Timeline Posting", false);
    }

    public static void logEvent_timeline_opened(@NonNull Event event)
    {
        // The screen name is "TimelineFragment", not "Timeline", so GA reports it under that exact
        // string.
        logScreenView(null, event, "TimelineFragment", true);
    }

    public static void logEvent_twitter_opened(@Nullable Tenant tenant, @Nullable Event event)
    {
        logScreenView(tenant, event, "Twitter", true);
    }

    // The list name is not included in the screen view.
    public static void logEvent_customlist_opened(@NonNull Event event, @NonNull String cmaName)
    {
        logScreenView(null, event, "Custom List", true);
    }

    // Flurry Key: Set Interest Level
    // eventID, eventName, itemID, itemName, newInterest
    public static void logEvent_customlist_interestLevelChanged(@NonNull Event event, @NonNull Long entityId, @NonNull String entityName, @NonNull Integer interestLevel)
    {
        try
        {
            Map<String,String> eventProperties = new HashMap<>();
            eventProperties.put("eventID", String.valueOf(event.getId()));
            eventProperties.put("eventName", event.getName());
            eventProperties.put("itemID", String.valueOf(entityId));
            eventProperties.put("itemName", entityName);
            eventProperties.put("newInterest", String.valueOf(interestLevel));
            FlurryAgent.logEvent("Set Interest Level", eventProperties);

            Tracker androidTracker = ApplicationManager.getInstance().getDefaultTracker();
            if(androidTracker != null)
            {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory("agenda");
                builder.setAction("interest");
                // Label prefix "custom|" marks custom list items, e.g. entity 3 gives "custom|3",
                // keeping them apart from exhibitors and sessions under the same action.
                builder.setLabel("custom" + "|" + String.valueOf(entityId));
                builder.setValue(interestLevel);

                // Metrics for event:interest
                // The custom Index 1 below is tracked for this kind of GA event and then summed in GA dashboards.
                if(interestLevel == 1) // Adding interest
                {
                    // Same +1, -1, 0 metric mapping as the exhibitor and session versions.
                    builder.setCustomMetric(1,1.0f);
                }
                else
                {
                    if(interestLevel == 0) // Removing interest
                    {
                        builder.setCustomMetric(1, -1.0f);
                    }
                    else // Any other level leaves the sum unchanged
                    {
                        builder.setCustomMetric(1,0.0f);
                    }
                }

                builder.setCustomDimension(1,String.valueOf(event.getId())); // A.K.A. eventId
                builder.setCustomDimension(2, String.valueOf(event.getTenantId())); // A.K.A. tenantId
                builder.setCustomDimension(3, ApplicationManager.getInstance().getPackageName());

                androidTracker.send(builder.build());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception caught in logEvent_customlist_interestLevelChanged: " + e.getMessage());
        }
    }

    ///
    /// ---------------------------------- SCREEN VIEW HELPERS
    ///

    private static void logScreenView(@Nullable Tenant tenant, @Nullable Event event, @NonNull String screenName, boolean timed)
    {
        // Passing a null item id means no "itemID" property and no dimension 4 are sent.
        logScreenView_impl(tenant, event, screenName, null, timed);
    }

    private static void logScreenView(@Nullable Tenant tenant, @Nullable Event event, @NonNull String screenName, @Nullable Long itemID, boolean timed)
    {
        // The explicit null check keeps a missing id as null; String.valueOf on a null Long would
        // instead produce the text "null" and send it as an item id.
        logScreenView_impl(tenant, event, screenName, itemID != null ? String.valueOf(itemID) : null, timed);
    }

    // Logs the screen view to Flurry (optionally as a timed event) and to Google Analytics.
    // The event takes precedence over the tenant when both are given.
    private static void logScreenView_impl(@Nullable Tenant tenant, @Nullable Event event, @NonNull String screenName, @Nullable String itemID, boolean timed)
    {
        // Both null leaves no id for either report, so it logs and returns before anything is
        // sent.
        if (tenant == null && event == null) {
            Log.e(TAG, "Unable to log screen view: tenant and event were both null.");
            return;
        }

        try
        {
            Map<String,String> eventProperties = new HashMap<>();

            // The event takes precedence: with a tenant whose id is 7 and an event whose tenantId
            // is 9, "organizationID" is "9" and the tenant is ignored.
            if (event != null) {
                eventProperties.put("eventID", String.valueOf(event.getId()));
                eventProperties.put("eventName", event.getName());
                eventProperties.put("organizationID", String.valueOf(event.getTenantId()));
            } else {
                // Reached only when event is null, which the guard above guarantees means tenant
                // is non-null.
                eventProperties.put("organizationID", String.valueOf(tenant.getId()));
            }

            if(itemID != null)
            {
                eventProperties.put("itemID", String.valueOf(itemID));
            }

            // The three-argument Flurry call passes the timed flag from the public method, e.g.
            // true for "Dashboard" and false for "HTML Content".
            FlurryAgent.logEvent(screenName, eventProperties, timed);

            Tracker androidTracker = ApplicationManager.getInstance().getDefaultTracker();

            if(androidTracker != null)
            {
                // GA screen views are never timed.
                androidTracker.setScreenName(screenName);
                // setScreenName is called before the hit is built, so the screen view is
                // attributed to that name; the name also remains set on the shared tracker
                // afterwards.
                HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

                if (event != null) {
                    builder.setCustomDimension(1,String.valueOf(event.getId())); // A.K.A. eventId
                    builder.setCustomDimension(2, String.valueOf(event.getTenantId())); // A.K.A. tenantId
                } else {
                    // In the tenant-only case only dimension 2 is set, so the hit has no event id.
                    builder.setCustomDimension(2, String.valueOf(tenant.getId()));
                }

                builder.setCustomDimension(3, ApplicationManager.getInstance().getPackageName());

                if(itemID != null)
                {
                    // Dimension 4 is present only for item screens such as "Feed" and "HTML
                    // Content".
                    builder.setCustomDimension(4, String.valueOf(itemID));
                }

                androidTracker.send(builder.build());
            }
        }
        catch(Exception e)
        {
            // The same message is used for every screen, so the log does not say which screen
            // failed.
            Log.e(TAG, "Exception caught while attempting to log screen view: " + e.getMessage());
        }
    }
}
