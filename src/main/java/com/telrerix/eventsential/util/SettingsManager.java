/*
 * Stores app state as key/value pairs in one private SharedPreferences file, through static getter
 * and setter pairs that each open the file with mode 0 and build the same key. The values cover
 * last-viewed tenant, event and menu selections, message timestamps, one-time migration flags,
 * pending timeline post ids, the install referrer and badge counts. Setters write through an
 * Editor, mostly with apply. Getters return a fixed default when the key is absent. clearAllData
 * wipes everything at once.
 */
package com.telrerix.eventsential.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class SettingsManager {

    private static final String TAG = "SettingsManager";

    /**
     * Private so that the class is used only through its static methods.
     */
    private SettingsManager() {
    }

    /**
     * Every method reads and writes this single file, so renaming it would leave previously stored
     * values unreachable.
     */
    private static final String preferencesFilename = "palermo";

    //Active tenant preferences
    private static final String lastViewedTenantKey = "LASTVIEWEDTENANT";
    /**
     * These strings are the keys stored on disk; changing one makes existing values read back as
     * their defaults.
     */
    private static final String lastViewedTenantNameKey = "LASTVIEWEDTENANTNAME";

    //Active event preferences
    private static final String lastViewedEventKey = "LASTVIEWEDEVENT";
    /**
     * Used only as a prefix: the stored key adds "-" and the navigation index.
     */
    private static final String lastViewedEventMenuItemKey = "LASTVIEWEDFRAGMENT";

    //Active instance preferences
    private static final String lastCheckedAllMessagesKey = "LASTCHECKEDMESSAGES";
    /**
     * Prefix for the per-event, per-sender keys built in the outgoing message methods.
     */
    private static final String lastOutgoingMessageKey = "LASTOUTGOINGMESSAGE";
    private static final String lastViewedOrgMenuItemKey = "LASTVIEWEDORGFRAGMENT";
    private static final String lastUpdatedOrgCatalogKey = "LASTUPDATEDORGCATALOG";

    //App migration tracking
    private static final String hasPerformedTenantSelectionMigrationKey = "HASPERFORMEDTENANTSELECTIONMIGRATION";
    /**
     * Migration flags are booleans read with a default of false, so a fresh install or a cleared
     * file reports each migration as not yet done.
     */
    private static final String hasPerformedES2SyncAccountMigrationKey = "HASPERFORMEDESACCOUNTMIGRATION";
    private static final String hasPerformedES2ProtectedEventsMigrationKey = "HASPERFORMEDPROTECTEDEVENTSMIGRATION";
    private static final String shouldShowES2ProtectedEventsPromptKey = "SHOULDSHOWES2PROTECTEDEVENTSPROMPT";
    private static final String hasRedownloadedMapsForES3_3_1_Key = "HASREDOWNLOADEDMAPSFORES331";
    private static final String hasResetEventDataForES3_3_2_Key = "HASRESETEVENTDATAFORES332";
    private static final String hasMigratedCredentialsForES4_0_Key = "HASMIGRATEDCREDENTIALSFORES40";

    //Timeline
    private static final String pendingTimelinePostsKey = "PENDINGTIMELINEPOSTS";

    //Campaign tracking
    private static final String campaignTrackingReferrerKey = "CAMPAIGNTRACKINGREFERRER";

    public static void setLastViewedTenant(Context context, Long value) {
        int activeInstance = 0;

        // Storing 0 for null matches the getter's default, so 0 reads back as "no tenant" whether
        // the value was cleared or never set.
        Long writingValue = (value == null) ? 0 : value; //Default to 0 when no value is given
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(lastViewedTenantKey, writingValue);
        // apply returns before the disk write finishes, but a later get in the same process
        // already sees the new value.
        editor.apply();
    }

    public static Long getLastViewedTenant(Context context) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        // The long is boxed on return, so the result is never null; callers must test for 0 rather
        // than null.
        return settings.getLong(lastViewedTenantKey, 0);
    }

    public static void setLastViewedTenantName(Context context, String value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        // Unlike the tenant id, the name is stored as given; SharedPreferences treats a null
        // string as removing the key, so the getter then returns null.
        editor.putString(lastViewedTenantNameKey, value);
        editor.apply();
    }

    public static String getLastViewedTenantName(Context context) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        return settings.getString(lastViewedTenantNameKey, null);
    }

    public static void setLastViewedEvent(Context context, Long value) {
        int activeInstance = 0;

        // Same null-to-0 rule as the tenant id.
        Long writingValue = (value == null) ? 0 : value; //Default to 0 when no value is given
        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(lastViewedEventKey, writingValue);
        editor.apply();
    }

    public static Long getLastViewedEvent(Context context) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        return settings.getLong(lastViewedEventKey, 0);
    }

    public static void setLastViewedEventMenuItem(Context context, long navigationIndex, String value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        // Example: navigationIndex 3 stores under "LASTVIEWEDFRAGMENT-3", so each navigation index
        // keeps its own last item.
        editor.putString(lastViewedEventMenuItemKey + "-" + String.valueOf(navigationIndex), value);
        editor.apply();
    }

    public static String getLastViewedEventMenuItem(Context context, long navigationIndex) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        // Returns null when nothing was stored for that index.
        return settings.getString(lastViewedEventMenuItemKey + "-" + String.valueOf(navigationIndex), null);
    }

    public static void setLastViewedOrgMenuItem(Context context, long navigationIndex, long value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        // Same index-suffixed key scheme as the event menu item, but the value is a long and reads
        // back as 0 when absent.
        editor.putLong(lastViewedOrgMenuItemKey + "-" + String.valueOf(navigationIndex), value);
        editor.apply();
    }

    public static long getLastViewedOrgMenuItem(Context context, long navigationIndex) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        // Returns 0 for an index with nothing stored.
        return settings.getLong(lastViewedOrgMenuItemKey + "-" + String.valueOf(navigationIndex), 0);
    }

    public static void setLastCheckedAllMessagesTimestamp(Context context, long value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(lastCheckedAllMessagesKey, value);
        editor.apply();
    }

    public static long getLastCheckedAllMessagesTimestamp(Context context) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        return settings.getLong(lastCheckedAllMessagesKey, 0);
    }

    public static void setLastOutgoingMessageTimestamp(Context context, Long eventId, String senderUsername, long value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        // Example: event 42 and sender user1 give the key "LASTOUTGOINGMESSAGE_42_user1"; a null
        // eventId or sender becomes the text "null" in the key instead of failing.
        editor.putLong(lastOutgoingMessageKey + "_" + eventId + "_" + senderUsername, value);
        editor.apply();
    }

    public static long getLastOutgoingMessageTimestamp(Context context, Long eventId, String senderUsername) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        // Must build the key exactly as the setter does, or the read falls back to 0.
        return settings.getLong(lastOutgoingMessageKey + "_" + eventId + "_" + senderUsername, 0);
    }

    public static void setLastUpdatedOrgCatalog(Context context, long value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(lastUpdatedOrgCatalogKey, value);
        editor.apply();
    }

    public static long getLastUpdatedOrgCatalog(Context context) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        // Reads 0 when the catalog was never updated.
        return settings.getLong(lastUpdatedOrgCatalogKey, 0);
    }

    public static void setHasPerformedFirstTimeES3Setup(Context context, boolean value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        // The ES3 first-time setup flag is stored under the tenant selection migration key, so
        // both names refer to one stored value.
        editor.putBoolean(hasPerformedTenantSelectionMigrationKey, value);
        editor.apply();
    }

    public static boolean getHasPerformedFirstTimeES3Setup(Context context) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        return settings.getBoolean(hasPerformedTenantSelectionMigrationKey, false);
    }

    public static void setHasPerformedES2SyncAccountMigration(Context context, boolean value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(hasPerformedES2SyncAccountMigrationKey, value);
        editor.apply();
    }

    public static boolean getHasPerformedES2SyncAccountMigration(Context context) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        return settings.getBoolean(hasPerformedES2SyncAccountMigrationKey, false);
    }

    public static void setPerformedES2ProtectedEventsMigration(Context context, boolean value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(hasPerformedES2ProtectedEventsMigrationKey, value);
        editor.apply();
    }

    public static boolean getPerformedES2ProtectedEventsMigration(Context context) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        return settings.getBoolean(hasPerformedES2ProtectedEventsMigrationKey, false);
    }

    public static void setShouldShowES2ProtectedEventsPrompt(Context context, boolean value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        // Also defaults to false, so the prompt counts as wanted only after something sets this to
        // true.
        editor.putBoolean(shouldShowES2ProtectedEventsPromptKey, value);
        editor.apply();
    }

    public static boolean getShouldShowES2ProtectedEventsPrompt(Context context) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        return settings.getBoolean(shouldShowES2ProtectedEventsPromptKey, false);
    }

    public static void setHasRedownloadedMapsForES_3_3_1(Context context, boolean value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(hasRedownloadedMapsForES3_3_1_Key, value);
        editor.apply();
    }

    public static boolean getHasRedownloadedMapsForES_3_3_1(Context context) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        return settings.getBoolean(hasRedownloadedMapsForES3_3_1_Key, false);
    }

    public static void setHasMigratedCredentialsForES_4_0(Context context, boolean value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(hasMigratedCredentialsForES4_0_Key, value);
        editor.apply();
    }

    public static boolean getHasMigratedCredentialsForES_4_0(Context context) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        // Each version flag is independent; setting one does not mark earlier ones as done.
        return settings.getBoolean(hasMigratedCredentialsForES4_0_Key, false);
    }

    public static void setHasResetEventDataForES_3_3_2(Context context, boolean value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(hasResetEventDataForES3_3_2_Key, value);
        editor.apply();
    }

    public static boolean getHasResetEventDataForES_3_3_2(Context context) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        return settings.getBoolean(hasResetEventDataForES3_3_2_Key, false);
    }

    public static void setPendingTimelinePostIds(Context context, Long eventId, Set<String> value) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        // Example: event 7 stores its set under "PENDINGTIMELINEPOSTS_7", giving one set per
        // event.
        editor.putStringSet(pendingTimelinePostsKey + "_" + eventId, value);
        editor.apply();
    }

    @NonNull
    public static Set<String> getPendingTimelinePostIds(Context context, Long eventId) {
        int activeInstance = 0;

        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        // A fresh empty HashSet is the default, so the @NonNull result holds when nothing is
        // stored. A stored set returned here should be copied before it is changed, because
        // SharedPreferences may hand back its own instance.
        return settings.getStringSet(pendingTimelinePostsKey + "_" + eventId, new HashSet<String>());
    }

    /**
     * The annotation silences the lint warning for commit, which writes to disk synchronously
     * before returning, unlike the apply used elsewhere.
     */
    @SuppressLint("ApplySharedPref")
    public static void setInstallReferrer(Context context, String value) {
        try {
            SharedPreferences settings = context.getSharedPreferences(preferencesFilename, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(campaignTrackingReferrerKey, value);
            editor.commit();
        } catch (Exception e) {
            // Failures are only logged, so a caller cannot tell whether the referrer was saved.
            Log.w(TAG, "Exception caught in PreferencesManager.setInstallReferrer(): " + e.getMessage());
        }
    }

    public static String getInstallReferrer(Context context) {
        try {
            SharedPreferences settings = context.getSharedPreferences(preferencesFilename, 0);
            // Null when no referrer was stored or when the read failed.
            return settings.getString(campaignTrackingReferrerKey, null);
        } catch (Exception e) {
            Log.w(TAG, "Exception caught in PreferencesManager.getInstallReferrer(): " + e.getMessage());
            return null;
        }
    }

    public static void clearInstallReferrer(Context context) {
        try {
            SharedPreferences settings = context.getSharedPreferences(preferencesFilename, 0);
            SharedPreferences.Editor editor = settings.edit();
            // Removing the key makes getInstallReferrer return null again.
            editor.remove(campaignTrackingReferrerKey);
            editor.apply();
        } catch (Exception e) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearInstallReferrer(): " + e.getMessage());
        }
    }

    public static void setBadgeCount(Context context, Long eventID, String badgeKey, int count) {
        try {
            SharedPreferences settings = context.getSharedPreferences(preferencesFilename, 0);
            SharedPreferences.Editor editor = settings.edit();
            // Badge keys have no constant prefix. Example: event 42 and badge key "messages" store
            // under "42-messages".
            editor.putInt(eventID + "-" + badgeKey, count);
            editor.apply();
        } catch (Exception e) {
            Log.w(TAG, "Exception caught in PreferencesManager.setBadgeCount(): " + e.getMessage());
        }
    }

    public static int getBadgeCount(Context context, Long eventID, String badgeKey) {
        try {
            SharedPreferences settings = context.getSharedPreferences(preferencesFilename, 0);
            // Returns 0 both when no count is stored and when the read throws, for example because
            // the key holds a non-int value.
            return settings.getInt(eventID + "-" + badgeKey, 0);
        } catch (Exception e) {
            Log.w(TAG, "Exception caught in PreferencesManager.getBadgeCount(): " + e.getMessage());
            return 0;
        }
    }

    public static void clearBadgeCount(Context context, Long eventID, String badgeKey) {
        try {
            SharedPreferences settings = context.getSharedPreferences(preferencesFilename, 0);
            SharedPreferences.Editor editor = settings.edit();
            // Removing the key instead of writing 0 lets getBadgeCount fall back to its default of
            // 0.
            editor.remove(eventID + "-" + badgeKey);
            editor.apply();
        } catch (Exception e) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearBadgeCount(): " + e.getMessage());
        }
    }

    // Clears all stored preferences
    public static void clearAllData(Context context) {
        // Affects every key in the file, including migration flags and the install referrer, so
        // all getters return their defaults afterwards.
        int activeInstance = 0;
        SharedPreferences settings = context.getSharedPreferences(preferencesFilename, activeInstance);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }

}
