/*
 * Reads and erases the stored authentication data, a request token, an auth token and a sync
 * email, all kept in one private SharedPreferences file. The getters only read and the clear
 * helpers only remove, so nothing in this class writes these keys.
 */
package com.telrerix.eventsential.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ES2AuthDataManager {
    private static final String TAG = "UserDataManager";
    
    private static final String globalDataKey = "PALERMO_USERDATA";
    
    //Data keys
    private static final String requestTokenKey = "REQUESTTOKEN";
    private static final String authTokenKey = "AUTHTOKEN";
    private static final String syncEmailKey = "SYNCEMAIL";
    
    
    /**
     * The private constructor leaves only the static methods usable.
     */
    private ES2AuthDataManager() {}


    //Request/Auth Tokens and Sync info getters/clearers
    private static void clearRequestToken(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(globalDataKey, Context.MODE_PRIVATE).edit();
        editor.remove(requestTokenKey);
        editor.apply();
    }

    /**
     * Returns an empty string, not null, when the key is absent.
     */
    public static String getAuthToken(Context context) {
        return context.getSharedPreferences(globalDataKey, Context.MODE_PRIVATE).getString(authTokenKey, "");
    }
    
    private static void clearAuthToken(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(globalDataKey, Context.MODE_PRIVATE).edit();
        editor.remove(authTokenKey);
        editor.apply();
    }
    
    public static String getSyncEmail(Context context) {
        return context.getSharedPreferences(globalDataKey, Context.MODE_PRIVATE).getString(syncEmailKey, "");
    }
    
    private static void clearSyncEmail(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(globalDataKey, Context.MODE_PRIVATE).edit();
        editor.remove(syncEmailKey);
        editor.apply();
    }
    
    /**
     * Each helper opens its own editor and applies one removal. Removing an absent key does no
     * harm, so this can run even when nothing was ever stored.
     */
    public static void clearES2AuthenticationData(Context context) {
        clearRequestToken(context);
        clearAuthToken(context);
        clearSyncEmail(context);
        Log.d(TAG, "Eventsential 2.0 authentication data has been erased.");
    }

}
