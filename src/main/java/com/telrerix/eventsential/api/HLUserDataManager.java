/*
 * Stores and reads per-provider user credentials and auth tokens, plus a per-username IAM key
 * cache, in three private SharedPreferences files. Credential and token entries are keyed as
 * provider + "_" + a short data key, so several providers share one file without colliding.
 * Passwords are encrypted through KeyStoreManager on write and decrypted on read. Writes use
 * apply(), so they are queued and persisted asynchronously. Most methods catch exceptions and only
 * log them, so callers see no failure signal.
 */
package com.telrerix.eventsential.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telrerix.eventsential.model.HLAccountInfo;
import com.telrerix.eventsential.model.HLAuthToken;

import java.util.Date;

/**
 * This class manages serialization operations related to Hub Cloud user data, to include account info and HLAuthToken objects.
 */
public class HLUserDataManager {
    private static final String TAG = "HLUserDataManager";

    //Sharedpref file keys
    private static final String credentialsKey = "HLCRED";
    /**
     * Token file holding the token, IAM key and creation timestamp of each provider.
     */
    private static final String authTokenKey = "HLAUTHTOKEN";
    /**
     * Separate file keyed by username rather than provider, which keeps it outside clearAllData.
     */
    private static final String iamKeyCache = "IAMKEYCACHE";

    //Data keys - general purpose
    private static final String tokenKey = "TOKEN";
    private static final String iamKey = "IAMKEY";
    private static final String pwKey = "PW";
    private static final String unKey = "UN";
    private static final String timestampKey = "TS";

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private HLUserDataManager() {}

    /**
     * Removes all Hub Cloud user data.
     * @param context The context calling the removal routine
     */
    public static void clearAllData(Context context) {
        // Clearing the whole file drops the username and password of every provider, not just one.
        SharedPreferences.Editor iamKeyEditor = context.getSharedPreferences(credentialsKey, Context.MODE_PRIVATE).edit();
        iamKeyEditor.clear();
        iamKeyEditor.apply();

        //NOTE: The iamKey cache is not cleared here.


        iamKeyEditor = context.getSharedPreferences(authTokenKey, Context.MODE_PRIVATE).edit();
        iamKeyEditor.clear();
        iamKeyEditor.apply();
    }

    /**
     * Cache user's account credentials for future authentication token refreshing requests.
     * @param context The context to pass to the SharedPreferences component
     * @param provider Provider string
     * @param credentials The credentials entered by the user
     */
    public static void setCredentials(Context context, String provider, HLAccountInfo credentials) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(credentialsKey, Context.MODE_PRIVATE).edit();
            // For provider "p" this writes "p_UN" and, below, "p_PW".
            editor.putString(provider + "_" + unKey, credentials.getUsername());
            // If encryption throws, the catch is reached before apply(), so neither the username
            // nor the password is written.
            editor.putString(provider + "_" + pwKey, KeyStoreManager.getInstance().encryptString(context, credentials.getPassword()));
            editor.apply();

        } catch (Exception e) {
            Log.w(TAG, "Exception caught in HLUserDataManager.setCredentials(): " + e.getMessage());
        }
    }

    /**
     * Returns the username and decrypted password. A missing username comes back as an empty
     * string. There is no try/catch here, so exceptions from SharedPreferences or decryption reach
     * the caller.
     */
    public static HLAccountInfo getCredentials(Context context, String provider) {
        SharedPreferences prefs = context.getSharedPreferences(credentialsKey, Context.MODE_PRIVATE);
        String un = prefs.getString(provider + "_" + unKey, "");
        String pw = KeyStoreManager.getInstance().decryptString(context, prefs.getString(provider + "_" + pwKey, ""));
        return new HLAccountInfo(un, pw);
    }

    public static void clearCredentials(Context context, String provider) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(credentialsKey, Context.MODE_PRIVATE).edit();
            editor.remove(provider + "_" + unKey);
            editor.remove(provider + "_" + pwKey);
            editor.apply();

        } catch (Exception e) {
            Log.w(TAG, "Exception caught in HLUserDataManager.clearCredentials(): " + e.getMessage());
        }
    }

    /**
     * A null token is ignored, leaving any previously stored token for the provider unchanged.
     */
    public static void setAuthToken(Context context, String provider, HLAuthToken token) {
        if (token != null) {
            try {
                SharedPreferences.Editor editor = context.getSharedPreferences(authTokenKey, Context.MODE_PRIVATE).edit();
                editor.putString(provider + "_" + tokenKey, token.getToken());
                editor.putString(provider + "_" + iamKey, token.getIamKey());
                // Stored as epoch milliseconds. If getCreatedOn() returns null, the exception is
                // caught before apply(), so none of the three entries is written.
                editor.putLong(provider + "_" + timestampKey, token.getCreatedOn().getTime());
                editor.apply();

            } catch (Exception e) {
                Log.w(TAG, "Exception caught in HLUserDataManager.setAuthToken(): " + e.getMessage());
            }
        }
    }

    /**
     * Returns null when no usable token is stored or reading fails, so callers must check for
     * null.
     */
    public static HLAuthToken getAuthToken(Context context, String provider) {
        HLAuthToken retval = null;
        String tokenVal = null, iamKeyVal = null;
        Date createdOn = null;

        try {
            SharedPreferences prefs = context.getSharedPreferences(authTokenKey, Context.MODE_PRIVATE);
            tokenVal = prefs.getString(provider + "_" + tokenKey, null);
            iamKeyVal = prefs.getString(provider + "_" + iamKey, null);
            // A missing timestamp defaults to 0, giving a Date at the epoch (1970-01-01 UTC).
            createdOn = new Date(prefs.getLong(provider + "_" + timestampKey, 0));

            // Both strings must be non-empty. For example, token "abc" with a missing IAM key
            // yields null, even if a timestamp is stored.
            if ((tokenVal != null) && (!tokenVal.isEmpty()) && (iamKeyVal != null) && (!iamKeyVal.isEmpty())) {
                retval = new HLAuthToken(tokenVal, iamKeyVal, provider, createdOn);
            }

        } catch (Exception e) {
            Log.w(TAG, "Exception caught in HLUserDataManager.getAuthToken(): " + e.getMessage());
        }

        return retval;
    }

    /**
     * Removes all three token entries for this provider only, leaving other providers' entries
     * intact.
     */
    public static void clearAuthToken(Context context, String provider) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(authTokenKey, Context.MODE_PRIVATE).edit();
            editor.remove(provider + "_" + tokenKey);
            editor.remove(provider + "_" + iamKey);
            editor.remove(provider + "_" + timestampKey);
            editor.apply();

        } catch (Exception e) {
            Log.w(TAG, "Exception caught in HLUserDataManager.clearAuthToken(): " + e.getMessage());
        }
    }

    /**
     * A later call with the same username overwrites the earlier value.
     */
    public static void setIamKeyCache(Context context, String username, String iamKeyValue) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(iamKeyCache, Context.MODE_PRIVATE).edit();
            editor.putString(username, iamKeyValue);
            editor.apply();

        } catch (Exception e) {
            Log.w(TAG, "Exception caught in HLUserDataManager.setIamKeyCache(): " + e.getMessage());
        }
    }

    public static String getIamKeyCache(Context context, String username) {
        String retval = null;

        try {
            SharedPreferences prefs = context.getSharedPreferences(iamKeyCache, Context.MODE_PRIVATE);
            // Returns null when nothing is cached for this username.
            retval = prefs.getString(username, null);
        } catch (Exception e) {
            Log.w(TAG, "Exception caught in HLUserDataManager.getIamKeyCache(): " + e.getMessage());
        }

        return retval;
    }

}
