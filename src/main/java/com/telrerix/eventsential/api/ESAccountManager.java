package com.telrerix.eventsential.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.ExternalIdentityProvider;
import com.telrerix.eventsential.greendao.FavoritePerson;
import com.telrerix.eventsential.greendao.Message;
import com.telrerix.eventsential.greendao.MutedUser;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.SocialExternalIdentity;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantAlert;
import com.telrerix.eventsential.greendao.TenantSocialProfile;
import com.telrerix.eventsential.greendao.TimelineComment;
import com.telrerix.eventsential.greendao.TimelineLike;
import com.telrerix.eventsential.greendao.TimelinePost;
import com.telrerix.eventsential.greendao.TimelineSnapshot;
import com.telrerix.eventsential.greendao.TimelineSnapshotPost;
import com.telrerix.eventsential.greendao.UserExternalIdentity;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.greendao.UserRole;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.FavoritePersonDao;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.MutedUserDao;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;
import com.telrerix.eventsential.greendao.dao.SocialExternalIdentityDao;
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.greendao.dao.TenantAlertDao;
import com.telrerix.eventsential.greendao.dao.TenantDao;
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao;
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao;
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao;
import com.telrerix.eventsential.greendao.dao.TimelinePostDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao;
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao;
import com.telrerix.eventsential.greendao.dao.UserRoleDao;
import com.telrerix.eventsential.model.Conversation;
import com.telrerix.eventsential.model.ESAccountInfo;
import com.telrerix.eventsential.model.ESAuthToken;
import com.telrerix.eventsential.model.ESEmailAddress;
import com.telrerix.eventsential.model.PackedConversation;
import com.telrerix.eventsential.model.PackedConversationSet;
import com.telrerix.eventsential.model.PackedDirectory;
import com.telrerix.eventsential.model.PackedDirectoryEntry;
import com.telrerix.eventsential.model.PackedTimelinePost;
import com.telrerix.eventsential.model.PackedTimelinePostSet;
import com.telrerix.eventsential.model.SocialProfileContainer;
import com.telrerix.eventsential.util.SettingsManager;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.CountQuery;
import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton holding the account's auth token, stored credentials and in-memory social lookups, and
 * wrapping the API calls that need them. Most public methods block on the network and run on
 * background threads; the fetch and update methods start AsyncTasks instead.
 */
public class ESAccountManager {

    private static final String TAG = "ESAccountManager";
    /**
     * Two SharedPreferences files are used. This one holds the token, the refresh token and the
     * expiry. accountDataKey holds the encrypted ID, email and password plus the message "current
     * through" markers. terminateUserSession clears both.
     */
    private static final String authDataKey = "PALERMO_AUTH";
    private static final String accountDataKey = "PALERMO_ACCOUNT";

    private static final String esAuthTokenKey = "ESAUTHTOKEN";
    private static final String esAuthRefreshTokenKey = "ESAUTHREFRESHTOKEN";
    private static final String esAuthTokenExpirationKey = "ESAUTHTOKENEXPIRATION";
    private static final String esAccountIdKey = "ESPROFILEID";
    private static final String esAccountEmailKey = "ESPROFILEEMAIL";
    private static final String esAccountPasswordKey = "ESPROFILEPASSWORD";
    private static final String esAccountLatestMessageKey = "ESPROFILELATESTMESSAGE";

    // Interval after a successful re-login during which rejected credentials are attributed to
    // requests that were issued before the re-login.
    private static final long RELOGIN_REPROMPT_DELAY = 10000L; // 10 seconds

    // Upper bound for the auth backoff interval, which doubles after each auth service failure.
    private static final long AUTH_BACKOFF_TIMER_MAX = 1000L * 60L * 60L; // 60 minutes

    // Initial auth backoff interval.
    private static final long AUTH_BACKOFF_TIMER_STARTING_INTERVAL = 5000L; // 5 seconds

    /**
     * Created eagerly when the class is first loaded, so the constructor's DAO session lookup runs
     * then. ApplicationManager must be able to supply a session by that point.
     */
    private static final ESAccountManager instance = new ESAccountManager();

    public static ESAccountManager getInstance() {
        return instance;
    }

    /**
     * Reentrant because the locked methods call each other on one thread. validateSession holds
     * the lock while refreshToken takes it again, and refreshToken may call acquireNewToken, which
     * takes it a third time. A non-reentrant lock would deadlock on that path. The false argument
     * means waiting threads are not served in arrival order.
     */
    private final ReentrantLock lock = new ReentrantLock(false);
    private ESAuthToken authToken = null;
    private ESAccountInfo accountInfo = null;
    private boolean hasCheckedPersistedToken = false;

    private PushProfileChangesToAPITask pushProfileChangesToAPITask = null;
    private RefreshProfileFromAPITask refreshProfileFromAPITask = null;
    private FetchAllMessagesTask fetchAllMessagesTask = null;
    private FetchOrganizationAnnouncementsTask fetchOrganizationAnnouncementsTask = null;
    private FetchKnownContactsTask fetchKnownContactsTask = null;
    private PushSelectedOrgsToAPITask pushSelectedOrgsToAPITask = null;

    private Query<FavoritePerson> modifiedFavorites = null;
    private Query<MutedUser> modifiedMutes = null;
    private Query<SelectedTenant> modifiedSelectedTenants = null;
    private Query<SocialParticipation> socialParticipation = null;
    private Long socialParticipationEventId = null;

    private long currentAuthBackoffInterval = AUTH_BACKOFF_TIMER_STARTING_INTERVAL;
    private long lastAuthAttempt = 0L;
    private int consecutiveAuthFailureCount = 0;

    private boolean showReloginPrompt = false;
    private long lastSuccessfulReloginTime = 0L;

    /**
     * Keyed by the address exactly as given to addEmailAddress; parseMyProfile lowercases first.
     */
    private ConcurrentHashMap<String, ESEmailAddress> emailAddresses = new ConcurrentHashMap<String, ESEmailAddress>();
    private ConcurrentHashMap<String, Boolean> favoriteEmailAddresses = new ConcurrentHashMap<String, Boolean>();
    private ConcurrentHashMap<String, Boolean> favoriteUserIds = null; // Not instantiated until first use (favorited IDs are lazily mapped)
    /**
     * The Boolean values in these maps carry no meaning; the maps serve as concurrent sets of
     * keys.
     */
    private ConcurrentHashMap<String, Boolean> mutedUserIds = new ConcurrentHashMap<String, Boolean>();
    private ConcurrentHashMap<String, Boolean> userRoles = new ConcurrentHashMap<String, Boolean>();

    private boolean hasInitializedMutedUserList = false;

    /**
     * The three queries are built on whichever thread first loads the class. greenDAO ties a built
     * query to that thread, which is why other threads reach them through forCurrentThread().
     */
    private ESAccountManager() {
        // Initialize queries for modified favorites, mutes, and selected tenants
        DaoSession session = ApplicationManager.getInstance().getDaoSession();
        modifiedFavorites = session.getFavoritePersonDao().queryBuilder().where(
                FavoritePersonDao.Properties.IsModified.eq(true)).build();
        modifiedMutes = session.getMutedUserDao().queryBuilder().where(
                MutedUserDao.Properties.IsModified.eq(true)).build();
        modifiedSelectedTenants = session.getSelectedTenantDao().queryBuilder().where(
                SelectedTenantDao.Properties.IsModified.eq(true)).build();
    }

    /**
     * Called to acknowledge to the ESAccountManager that the app has recently logged the user in.
     */
    public void logSuccessfulRelogin() {
        // Device clock time, compared with RELOGIN_REPROMPT_DELAY in setShouldShowReloginPrompt.
        lastSuccessfulReloginTime = new Date().getTime();
    }

    /**
     * Checks if the ESAccountManager believes that the app should show the onscreen notification
     * prompting the user to log in again.
     *
     * @param context The current context
     * @return TRUE if the re-login prompt flag is set and the user is logged in, FALSE otherwise.
     */
    public boolean shouldShowReloginPrompt(Context context) {
        // A logged-out user never sees the prompt, even with the flag set.
        return showReloginPrompt && isLoggedIn(context);
    }

    /**
     * Records a failed request to acquire a new auth token.
     */
    private void authServiceUnavailable() {
        // The backoff window is measured from this moment, so every failure restarts the wait
        // instead of adding to the previous one.
        lastAuthAttempt = new Date().getTime();
        // Each failure doubles the wait before the next token request, capped at one hour.
        // Starting from 5 s, the waits run 10 s, 20 s, 40 s, 80 s, 160 s, 320 s, 640 s, 1280 s and
        // 2560 s. From the tenth consecutive failure on they stay at 3600 s, because 5120 s
        // exceeds the cap.
        currentAuthBackoffInterval = Math.min(currentAuthBackoffInterval * 2,
                AUTH_BACKOFF_TIMER_MAX);

        // The count stops at Integer.MAX_VALUE instead of wrapping to a negative value.
        // isInAuthBackoffState only compares it with zero, so any positive count keeps throttling
        // active.
        if (consecutiveAuthFailureCount < Integer.MAX_VALUE) {
            consecutiveAuthFailureCount++;
        }
    }

    /**
     * Records a successful auth token refresh.
     */
    private void authServiceReachedSuccessfully() {
        // Only a non-zero count triggers the reset. The interval can only have grown while the
        // count was positive, so nothing else needs restoring.
        if (consecutiveAuthFailureCount > 0) {
            consecutiveAuthFailureCount = 0;
            currentAuthBackoffInterval = AUTH_BACKOFF_TIMER_STARTING_INTERVAL;
        }
    }

    /**
     * Checks if the user has a complete auth token. Does not validate whether the token is stale.
     *
     * @param context The current context
     * @return True, if the user is logged in, and False otherwise.
     */
    public boolean isLoggedIn(Context context) {

        if (authToken != null && authToken.isComplete())
            return true;

        // A complete stored token is copied into authToken here, so this check also primes the
        // in-memory token the network methods read. Staleness is not considered; validateSession
        // handles that.
        ESAuthToken token = getSavedToken(context);
        if (token != null && token.isComplete()) {
            authToken = token;
            return true;
        }

        return false;
    }

    /**
     * Gets the user's most-recently persisted token data. Local storage is only checked once
     * during the lifetime of this object.
     *
     * @param context Current context
     * @return The user's auth token, if they are logged in, and null otherwise.
     */
    private ESAuthToken getSavedToken(Context context) {

        // Returning the cached token first avoids decrypting on every call once a complete token
        // is in memory.
        if (authToken != null && authToken.isComplete())
            return authToken;

        // The persisted token is read at most once. The flag is set even when the stored token is
        // incomplete or fails to decrypt, so later calls return null without reading storage
        // again. After that, a new token can only arrive through parseAuthToken.
        if (!hasCheckedPersistedToken) {
            SharedPreferences user = context.getSharedPreferences(authDataKey, Context.MODE_PRIVATE);
            ESAuthToken token = new ESAuthToken(getESAccountAuthToken(context, user),
                    getESAccountRefreshToken(context, user),
                    getESAccountAccessTokenExpiration(user));
            hasCheckedPersistedToken = true;

            if (token.isComplete())
                return token;
        }

        return null;
    }

    /**
     * Retrieves the Palermo auth token.
     *
     * @param context The current Context
     * @return The Palermo auth token.
     */
    private String getESAccountAuthToken(@NonNull Context context,
                                         @NonNull SharedPreferences settings) {
        if (settings.contains(esAuthTokenKey)) {
            KeyStoreManager ksm = KeyStoreManager.getInstance();
            String encryptedToken = settings.getString(esAuthTokenKey, "");
            String decryptedToken = ksm.decryptString(context, encryptedToken);
            // An empty decryption result counts as a failure, so such a token is treated as
            // missing.
            if (TextUtils.isEmpty(decryptedToken)) {
                Log.e(TAG, "Expected to find auth token in local storage, but failed to decrypt it.");
                return null;
            }
            return decryptedToken;
        }

        return null;
    }

    /**
     * Retrieves the Palermo refresh token.
     *
     * @param context The current Context
     * @return The Palermo refresh token.
     */
    private String getESAccountRefreshToken(@NonNull Context context,
                                            @NonNull SharedPreferences settings) {
        if (settings.contains(esAuthRefreshTokenKey)) {
            KeyStoreManager ksm = KeyStoreManager.getInstance();
            String encryptedToken = settings.getString(esAuthRefreshTokenKey, "");
            String decryptedToken = ksm.decryptString(context, encryptedToken);
            if (TextUtils.isEmpty(decryptedToken)) {
                Log.e(TAG, "Expected to find refresh token in local storage, but failed to decrypt it.");
                return null;
            }
            return decryptedToken;
        }

        return null;
    }

    /**
     * Gets the datetime that the current Palermo authorization token will expire.
     *
     * @return The expiration date.
     */
    private Date getESAccountAccessTokenExpiration(SharedPreferences settings) {
        if (settings.contains(esAuthTokenExpirationKey)) {
            long rawDate = settings.getLong(esAuthTokenExpirationKey, 0);

            // A stored 0 is treated the same as no value. The expiration is kept as a plain long,
            // not through the key store.
            if (rawDate == 0L) {
                Log.e(TAG, "Expected to find token expiration in local storage, but failed to decrypt it.");
                return null;
            }
            return new Date(rawDate);
        }
        return null;
    }

    /**
     * Stores the user's Palermo auth token.
     *
     * @param context  The current Context
     * @param settings A SharedPreferences object for the current Context.
     * @param value    The auth token.
     */
    public void setESAccountAuthToken(@NonNull Context context,
                                      @NonNull SharedPreferences settings,
                                      @Nullable String value) {
        // Encryption or storage errors are only logged. The caller gets no signal, and
        // parseAuthToken still reports success afterwards.
        try {
            SharedPreferences.Editor editor = settings.edit();
            KeyStoreManager ksm = KeyStoreManager.getInstance();
            String encryptedToken = ksm.encryptString(context, value);
            editor.putString(esAuthTokenKey, encryptedToken);
            editor.apply();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to save auth token: " + ex.getMessage());
        }
    }

    /**
     * Stores the user's Palermo refresh token.
     *
     * @param context   The current Context
     * @param settings  A SharedPreferences object for the current Context.
     * @param authToken The refresh token.
     */
    public void setESAccountRefreshToken(@NonNull Context context,
                                         @NonNull SharedPreferences settings,
                                         @Nullable String authToken) {
        try {
            SharedPreferences.Editor editor = settings.edit();
            KeyStoreManager ksm = KeyStoreManager.getInstance();
            String encryptedToken = ksm.encryptString(context, authToken);
            editor.putString(esAuthRefreshTokenKey, encryptedToken);
            editor.apply();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to save refresh token: " + ex.getMessage());
        }
    }

    /**
     * Sets the datetime that the current Palermo authorization token will expire.
     *
     * @param settings   A SharedPreferences object for the current Context.
     * @param expiration The expiration date.
     */
    private void setESAccountAuthTokenExpiration(SharedPreferences settings,
                                                 Date expiration) {
        SharedPreferences.Editor editor = settings.edit();
        // Only parseAuthToken calls this, always with a freshly computed, non-null Date.
        editor.putLong(esAuthTokenExpirationKey, expiration.getTime());
        editor.apply();
    }

    /**
     * Sets the user's Palermo account information.
     *
     * @param context    The current Context
     * @param settings   A SharedPreferences object for the current Context.
     * @param newAccount The account information.
     */
    public void setAccountInfo(@NonNull Context context,
                               @NonNull SharedPreferences settings,
                               @NonNull ESAccountInfo newAccount) {
        // The in-memory copy is replaced before anything is persisted, so it stays current even if
        // encryption throws and nothing is written.
        this.accountInfo = newAccount;
        try {
            KeyStoreManager ksm = KeyStoreManager.getInstance();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(esAccountIdKey, ksm.encryptString(context,
                    newAccount.getId()));
            editor.putString(esAccountEmailKey, ksm.encryptString(context,
                    newAccount.getEmail()));
            editor.putString(esAccountPasswordKey, ksm.encryptString(context,
                    newAccount.getPassword()));
            editor.apply();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to save account info: " + ex.getMessage());
        }
    }

    /**
     * Returns the user's Palermo account information.
     *
     * @param context The current Context
     * @return The account information.
     */
    public ESAccountInfo getAccountInfo(Context context) {
        // Once accountInfo is set it is returned as is, and storage is not read again.
        if (this.accountInfo != null)
            return this.accountInfo;

        SharedPreferences settings = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE);

        if (settings == null) {
            Log.e(TAG, "Unable to load SharedPreferences in getAccountInfo()");
            return null;
        }

        return getAccountInfo(context, settings);
    }

    /**
     * Returns the user's Palermo account information.
     *
     * @param context  The current Context
     * @param settings A SharedPreferences object for the current Context.
     * @return The account information.
     */
    @Nullable
    private ESAccountInfo getAccountInfo(@NonNull Context context,
                                         @NonNull SharedPreferences settings) {
        if (this.accountInfo != null)
            return this.accountInfo;

        // Only the email key decides whether stored account data exists. The ID and password keys
        // are not checked; their empty defaults go to decryptString as is.
        if (!settings.contains(esAccountEmailKey))
            return null;

        KeyStoreManager ksm = KeyStoreManager.getInstance();
        ESAccountInfo info = new ESAccountInfo();
        info.setId(ksm.decryptString(context, settings.getString(esAccountIdKey, "")));
        info.setEmail(ksm.decryptString(context, settings.getString(esAccountEmailKey, "")));
        info.setPassword(ksm.decryptString(context, settings.getString(esAccountPasswordKey, "")));

        // The decoded account is not cached in accountInfo, so each call decrypts again until
        // setAccountInfo runs.
        return info;
    }

    /**
     * Attempts to obtain a new auth token using the stored refresh token, falling back to the
     * stored credentials if the refresh token is rejected.
     *
     * @param context Current context
     */
    @NonNull
    private NetworkResponse refreshToken(Context context) {

        // Early exits return distinct negative codes: -998 when no complete token is held, and
        // -995 while throttled, the same code acquireNewToken uses.
        if (!isLoggedIn(context)) {
            return new NetworkResponse(false, -998);
        }

        if (isInAuthBackoffState()) {
            return new NetworkResponse(false, -995);
        }

        // A token that is not stale reports success without any network call.
        if (!authToken.isStale()) {
            Log.d(TAG, "Auth token isn't stale anymore; no need to acquire a new token.");
            return new NetworkResponse(true);
        }

        try {
            lock.lock();

            NetworkResponse response = NetworkDelegate.getInstance().refreshESAuthToken(context, authToken.getRefreshToken());

            if (response.success) {
                JSONObject json = new JSONObject((String) response.data);

                // Success only counts once the new token has been stored. A 2xx response with an
                // unusable body is treated like a service failure and starts the backoff.
                if (parseAuthToken(context, json)) {
                    authServiceReachedSuccessfully();
                    return response;
                }

                Log.e(TAG, "Login request was approved by server, but couldn't process the server response");

                authServiceUnavailable();
                return new NetworkResponse(false);
            } else if (response.statusCode >= 500 && response.statusCode < 600) {
                Log.e(TAG, "Attempted to refresh the user's token but the server returned a 500-class error.");
                authServiceUnavailable();
                return response;
            } else {
                // Any other failure, including 4xx rejections and client-side connectivity codes,
                // falls back to a full login with the stored email and password.
                return acquireNewToken(context);
            }
        } catch (Exception e) {
            Log.e(TAG, "Token refresh failed: " + e.getMessage());
            return new NetworkResponse(false);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets the user's active Palermo auth token. Unless {@code forceOffline} is true, the session
     * is validated first (which may refresh the token over the network), and null is returned if
     * validation fails.
     *
     * @param context      Current context
     * @param forceOffline If true, the token will be returned without validating the session
     * @return The user's current Palermo auth token, or null.
     */
    @Nullable
    public ESAuthToken getToken(Context context, boolean forceOffline) {
        // With forceOffline the held token is returned even if it is stale or null, and no network
        // call is made.
        if (!forceOffline) {
            if (!validateSession(context))
                return null;
        }

        return authToken;
    }

    /**
     * Determines whether the current session is valid, refreshing a stale auth token if
     * necessary. This method must be run from a background thread.
     *
     * @param context Current context
     * @return True if the user is authenticated and the session is valid.
     */
    public boolean validateSession(Context context) {
        // The lock is held for the whole check. Concurrent callers on other threads wait here,
        // then see the token the first caller refreshed and skip the network.
        try {
            lock.lock();

            if (!isLoggedIn(context)) {
                return false;
            }

            if (!authToken.isStale()) {
                return true;
            }

            if (isInAuthBackoffState()) {
                // While throttled, the stale token is treated as valid.
                return true;
            }

            Log.d(TAG, "Auth token is stale, attempting to refresh it");

            NetworkResponse response = refreshToken(context);

            if (!response.success && response.statusCode >= 500 && response.statusCode < 600) {
                Log.e(TAG, "Attempted to acquire new token but the server returned a 500-class error.");
                authServiceUnavailable();
            }

            // A refresh that fell back to the stored credentials and was refused with 400 also
            // ends here as false. In that case acquireNewToken has already set the relogin prompt
            // flag.
            return response.success;
        } catch (Exception e) {
            Log.e(TAG, "validateSession failed: " + e.getMessage());
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Attempts to log the user into Palermo.
     *
     * @param context  The current context.
     * @param email    The user's email address
     * @param password The user's password
     * @return NetworkResponse indicating success, and data if successful.
     */
    @NonNull
    public NetworkResponse login(Context context, String email, String password, String encryptedPassword) {
        try {
            lock.lock();

            // Both the plain and the encrypted password are passed on. Only the plain one is
            // stored locally, through parseMyProfile.
            NetworkResponse response = NetworkDelegate.getInstance().loginWithESAccount(context, email, password, encryptedPassword);

            if (response.success) {
                JSONObject json = new JSONObject((String) response.data);

                JSONObject token = json.optJSONObject("token");
                JSONObject user = json.optJSONObject("user");

                boolean success = true;

                // Token and user are checked separately rather than short-circuited, so both
                // failures are logged when both parts are bad.
                if (token == null || !parseAuthToken(context, token)) {
                    Log.e(TAG, "Login: token failed to parse");
                    success = false;
                }

                if (user == null || !parseMyProfile(context, user, password)) {
                    Log.e(TAG, "Login: user failed to parse");
                    success = false;
                }

                if (!success) {
                    Log.e(TAG, "Login request was approved by server, but couldn't process some part of the server response");
                    // A partial login is not kept. The session is torn down; if a token was
                    // already parsed it is sent for invalidation, and local data is wiped.
                    terminateUserSession(context, "Login request was approved by server, but couldn't process some part of the server response");
                    return new NetworkResponse(false);
                }

                Log.v(TAG, "Login successful.");

                // This runs synchronously on the calling thread and includes a blocking request,
                // so login returns only after the selected events and organizations have been
                // sent.
                performPostLoginTasks(context);
            } else {
                if (response.statusCode == -999) {
                    Log.e(TAG, "Attempted to log in but the device is offline.");
                } else if (response.statusCode == -996) {
                    Log.e(TAG, "Attempted to log in but the app doesn't have permission to access the internet.");
                } else if (response.statusCode == -1) {
                    Log.e(TAG, "Attempted to log in but the request failed to complete; possibly failed to contact server or resolve DNS.");
                } else if (response.statusCode >= 400 && response.statusCode < 500) {
                    authServiceReachedSuccessfully();
                } else if (response.statusCode >= 500 && response.statusCode < 600) {
                    Log.e(TAG, "Attempted to log in but the server returned a 500-class error.");
                    authServiceUnavailable();
                } else {
                    Log.e(TAG, "Attempted to log in but the request failed for an unrecognized reason.");
                }
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, "Login failed: " + e.getMessage());
            // Any exception, including a malformed body, ends the session and clears all local
            // data.
            terminateUserSession(context, "Login request failed: " + e.getMessage());
            return new NetworkResponse(false);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Attempts to create the user a new Palermo account.
     *
     * @param context   The current context.
     * @param email     User's email address.
     * @param password  User's password.
     * @param firstName User's first name.
     * @param lastName  User's last name.
     * @param title     Additional profile field sent with the request.
     * @return NetworkResponse indicating success, and data if successful.
     */
    @NonNull
    public NetworkResponse createAccount(Context context, String email, String password, String firstName, String lastName, String title) {
        // Unlike login, this path takes no lock and does not touch the backoff state.
        try {
            NetworkResponse response = NetworkDelegate.getInstance().createESAccount(context, email, password, firstName, lastName, title);

            if (response.success) {
                JSONObject json = new JSONObject((String) response.data);
                boolean success = true;

                // getJSONObject throws when "token" holds something other than an object. The
                // exception is caught below and ends the session.
                if (!json.has("token") || !parseAuthToken(context, json.getJSONObject("token"))) {
                    success = false;
                }

                if (!json.has("user") || !parseMyProfile(context, json.getJSONObject("user"), password)) {
                    success = false;
                }

                if (!success) {
                    Log.e(TAG, "New account request was approved by server, but couldn't process the server response");
                    terminateUserSession(context, "New account request was approved by server, but couldn't process the server response");
                    return new NetworkResponse(false);
                }

                Log.v(TAG, "New account created successfully. User has been logged in.");
                performPostLoginTasks(context);
            }

            // A failed server response is returned unchanged, without ending the session.
            return response;
        } catch (Exception e) {
            Log.e(TAG, "Account creation failed: " + e.getMessage());
            terminateUserSession(context, "Attempt to create new account, but an exception was thrown: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * The steps are independent: a failed selection notice is only logged, messages are fetched by
     * a background task, and known contacts are fetched only when the selected organization has
     * HasBologna set.
     */
    private void performPostLoginTasks(Context context) {
        ApplicationManager.getInstance().updateUAProperties(context);

        NetworkResponse updateResponse = notifyAPIOfSelectedEventsAndOrgs(context);

        if (!updateResponse.success)
            Log.e(TAG, "Failed to notify API of selected events");

        fetchAllMessages(context);

        Tenant tenant = ApplicationManager.getInstance().getSelectedOrg();

        // getHasBologna returns a nullable Boolean, so the null check comes first to avoid
        // unboxing null.
        if (tenant != null && tenant.getHasBologna() != null && tenant.getHasBologna()) {
            fetchKnownContacts(context, tenant.getId());
        }
    }

    /**
     * Obtains the currently logged-in user's profile information from the API and updates the
     * locally-saved profile information.
     * <p/>
     * This is a blocking call that is only capable of running on a background thread.
     *
     * @return The response; on success its data holds the user's account information.
     */
    @NonNull
    public NetworkResponse pullProfileFromAPI(Context context) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().getMyProfile(context, authToken.getToken());

                if (response.success) {
                    JSONObject json = new JSONObject((String) response.data);

                    // A null password keeps the password already stored for the account.
                    if (parseMyProfile(context, json, null)) {
                        SharedPreferences settings = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE);
                        // On success the response carries the account info instead of the raw
                        // body. After parseMyProfile this is the object setAccountInfo just
                        // cached.
                        response = new NetworkResponse(true, response.statusCode, getAccountInfo(context, settings));
                    } else {
                        Log.e(TAG, "Profile data was received from server, but couldn't parse it");
                        response = new NetworkResponse(false);
                    }
                } else {
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to pull user's profile from API: " + e.getMessage());
            // Any exception here, including a body that is not valid JSON, ends the session and
            // clears local data. The other pull methods only log.
            terminateUserSession(context, "Failed to pull the user's profile from the API: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Uploads the currently logged-in user's profile information to the API and stores the
     * profile returned by the server.
     * <p/>
     * This is a blocking call that is only capable of running on a background thread.
     *
     * @return The structured response received from the API, if any.
     */
    @NonNull
    public NetworkResponse pushProfileToAPI(Context context, UserProfile myProfile) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                return new NetworkResponse(false, -998);
            } else {
                // The version is sent along with the profile fields. The profile the server
                // returns replaces the local row through parseMyProfile.
                response = NetworkDelegate.getInstance().updateMyProfile(context, authToken.getToken(),
                        myProfile.getEmailAddress(), myProfile.getGivenName(),
                        myProfile.getFamilyName(), myProfile.getTitle(),
                        myProfile.getCompany(), myProfile.getWebsiteUrl(),
                        myProfile.getPhoneNumber(), myProfile.getBio(),
                        myProfile.getPictureUrl(), myProfile.getVersion());

                if (response.success) {
                    JSONObject json = new JSONObject((String) response.data);

                    if (parseMyProfile(context, json, null)) {
                        return response;
                    }

                    Log.e(TAG, "The user's profile data was probably updated on the server, but we couldn't parse the profile data contained in the server's response");

                    return new NetworkResponse(false);
                } else {
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to update profile in API: " + e.getMessage());
            return new NetworkResponse(false);
        }
    }

    /**
     * Obtains the currently logged-in user's social participation settings for an event and
     * stores them in the local database.
     * <p/>
     * This is a blocking call that is only capable of running on a background thread.
     *
     * @return The structured response received from the API, if any.
     */
    @NonNull
    public NetworkResponse pullSocialParticipationFromAPI(Context context, Long eventId) {

        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().getSocialParticipation(context, authToken.getToken(), eventId);

                if (response.success) {
                    JSONObject json = new JSONObject((String) response.data);

                    // The stored record takes its event from the response's eventID, not from the
                    // eventId argument.
                    if (parseSocialParticipation(json)) {
                        return response;
                    }

                    Log.e(TAG, "Social participation data was received from server, but couldn't parse it");

                    response = new NetworkResponse(false);
                } else {
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to pull social participation data from API: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Uploads the currently logged-in user's social participation settings for an event and
     * stores the settings returned by the server.
     * <p/>
     * This is a blocking call that is only capable of running on a background thread.
     *
     * @return The structured response received from the API, if any.
     */
    @NonNull
    public NetworkResponse pushSocialParticipationToAPI(Context context,
                                                        Long eventId,
                                                        boolean isApproved,
                                                        boolean addToSocialDirectory,
                                                        boolean allowMessaging,
                                                        String version) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().updateSocialParticipation(context,
                        authToken.getToken(),
                        eventId,
                        isApproved,
                        addToSocialDirectory,
                        allowMessaging,
                        version);

                if (response.success) {
                    JSONObject json = new JSONObject((String) response.data);

                    if (parseSocialParticipation(json)) {
                        return response;
                    }

                    Log.e(TAG, "The user's social participation data was probably updated on the server, but we couldn't parse the data contained in the server's response");

                    return new NetworkResponse(false);
                } else {
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to push social participation status to API: " + e.getMessage());
            return new NetworkResponse(false);
        }
    }

    /**
     * Attempts to update the user's selected organizations on the server.
     * <p/>
     * This is a blocking call that is only capable of running on a background thread.
     *
     * @param context The current context
     * @return The structured response received from the API, if any.
     */
    @NonNull
    public NetworkResponse pushSelectedOrgsToAPI(Context context, List<SelectedTenant> selectedTenants) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                return new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance()
                        .updateSelectedOrganizations(context, authToken.getToken(), selectedTenants);

                if (response.success) {
                    JSONObject json = new JSONObject((String) response.data);
                    JSONArray selectedOrgs = json.optJSONArray("selectedOrgs");

                    if (selectedOrgs == null) {
                        Log.e(TAG, "The user's selected organizations data was probably updated on the server, but we couldn't parse the data contained in the server's response");
                        return new NetworkResponse(false);
                    }

                    if (parseSelectedTenants(selectedOrgs)) {
                        return response;
                    }
                } else {
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to push selected organization data to API: " + e.getMessage());
            return new NetworkResponse(false);
        }
    }

    /**
     * Obtains the currently logged-in user's muted users list and stores it in the local database.
     * <p/>
     * This is a blocking call that is only capable of running on a background thread.
     *
     * @return The structured response received from the API, if any.
     */
    @NonNull
    public NetworkResponse pullMutedUsersFromAPI(Context context) {

        NetworkResponse response;

        try {
            response = NetworkDelegate.getInstance().getSocialMutedUsers(context, authToken.getToken());

            if (response.success) {
                JSONObject json = new JSONObject((String) response.data);
                // getJSONArray throws when the key is absent, so a response without mutedUsers
                // ends in the catch below and returns a plain failure.
                JSONArray mutedUsers = json.getJSONArray("mutedUsers");

                boolean success = true;

                if (!json.has("mutedUsers") || !parseMutedUsers(mutedUsers)) {
                    success = false;
                }

                if (!success) {
                    Log.e(TAG, "Request for muted users list was approved by server, but couldn't process some part of the server response");
                    return new NetworkResponse(false);
                }
            } else {
                onAPIRequestFailed(context, response);
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch muted users from API: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Server entries are merged with insertOrReplace: rows sharing a key are overwritten with
     * isModified false, and local rows the response omits are kept. The lookup table is rebuilt
     * from the database afterwards, even for an empty array.
     */
    private boolean parseMutedUsers(JSONArray mutedUsers) {
        if (mutedUsers == null) {
            throw new IllegalArgumentException("Muted users JSON is required");
        }

        try {
            List<MutedUser> mutes = new ArrayList<>();

            for (int i = 0; i < mutedUsers.length(); i++) {
                JSONObject mutedUser = mutedUsers.optJSONObject(i);

                if (mutedUser != null) {
                    String userId = Tools.optString(mutedUser, "userID");
                    String name = Tools.optString(mutedUser, "name");
                    boolean isMuted = mutedUser.optBoolean("isActive");
                    Date updatedOn = Tools.parseDateString(Tools.optString(mutedUser, "updatedOn"), new Date());

                    MutedUser person = new MutedUser(userId, name, isMuted, updatedOn, false);
                    mutes.add(person);
                }
            }

            if (mutes.size() > 0) {
                ApplicationManager.getInstance().getDaoSession().getMutedUserDao().insertOrReplaceInTx(mutes);
            }

            createMutedUsersLookupTable();

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to parse muted users list from server: " + e.getMessage());
        }

        return false;
    }

    /**
     * Checks the status code of a failed API request, and if the user's auth token was rejected
     * (401), attempts to acquire a new token. If the credentials are refused (400), the re-login
     * prompt flag is set.
     * <p/>
     * This method must be called on a background thread.
     *
     * @param context  The App context
     * @param response The response received from the API
     */
    private void onAPIRequestFailed(Context context, NetworkResponse response) {
        if (response == null) {
            throw new IllegalArgumentException("NetworkResponse is required");
        }

        // Only a rejected token (401) is acted on; other status codes are left to the caller. The
        // retry goes straight to a credential login rather than to the refresh token.
        if (response.statusCode == 401) {
            Log.w(TAG, "User's auth token was rejected, attempting to re-acquire...");

            NetworkResponse tokenRefreshResponse = acquireNewToken(context);

            if (tokenRefreshResponse.success) {
                Log.i(TAG, "New auth token acquired successfully.");
            } else if (tokenRefreshResponse.statusCode == 400) {
                Log.e(TAG, "Failed to acquire a new auth token due to credentials being refused; re-login required.");
                setShouldShowReloginPrompt(true);
            }
        }
    }

    /**
     * Obtains a new auth token using the stored user credentials. This is the fallback to refreshing
     * a user's token when the stored refresh token doesn't work (see {@link #refreshToken}.) If no
     * stored credentials are found, the user session is terminated.
     *
     * @param context The current context
     * @return The response of the login request, or an unsuccessful response.
     */
    @NonNull
    private NetworkResponse acquireNewToken(Context context) {
        // The throttle check runs before the lock is taken, so throttled callers return -995
        // without waiting for another thread's request.
        if (isInAuthBackoffState()) {
            return new NetworkResponse(false, -995);
        }

        try {
            lock.lock();

            SharedPreferences settings = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE);
            ESAccountInfo account = getAccountInfo(context, settings);

            // Without a stored email and password there is no way to sign in again. The whole
            // session is cleared and -998 is returned.
            if (account == null || TextUtils.isEmpty(account.getEmail()) || TextUtils.isEmpty(account.getPassword())) {
                terminateUserSession(context, "Attempted to acquire new token but no credentials were found");
                return new NetworkResponse(false, -998);
            }

            // The encrypted-password argument is null here; the request relies on the stored plain
            // password.
            NetworkResponse response = NetworkDelegate.getInstance()
                    .loginWithESAccount(context, account.getEmail(), account.getPassword(), null);

            if (response.success) {
                JSONObject json = new JSONObject((String) response.data);

                JSONObject token = json.optJSONObject("token");
                JSONObject user = json.optJSONObject("user");

                boolean success = true;

                if (token == null || !parseAuthToken(context, token)) {
                    success = false;
                }

                if (user == null || !parseMyProfile(context, user, account.getPassword())) {
                    success = false;
                }

                if (!success) {
                    Log.e(TAG, "Request to acquire new token returned from the server, but unable to parse the response.");
                    authServiceUnavailable();
                    return new NetworkResponse(false);
                }

                authServiceReachedSuccessfully();
                return response;
            } else {
                if (response.statusCode == -999) {
                    // Client-side connectivity problems don't count as auth service failures.
                    Log.e(TAG, "Attempted to acquire new token but the device is offline.");
                } else if (response.statusCode == -996) {
                    Log.e(TAG, "Attempted to acquire new token but the app doesn't have permission to access the internet.");
                } else if (response.statusCode == -1) {
                    Log.e(TAG, "Attempted to acquire new token but the request failed to complete; possibly failed to contact server or resolve DNS.");
                } else if (response.statusCode == 400) {
                    Log.e(TAG, "Attempted to acquire new token but the server indicated that the user must log in again.");
                    authServiceReachedSuccessfully();
                    showReloginPrompt = true;
                } else if (response.statusCode >= 500 && response.statusCode < 600) {
                    Log.e(TAG, "Attempted to acquire new token but the server returned a 500-class error.");
                    authServiceUnavailable();
                } else {
                    // Unrecognized codes neither start nor clear the backoff.
                    Log.e(TAG, "Attempted to acquire new token but the request failed for an unrecognized reason (" + response.statusCode + ")");
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Token acquisition failed: " + e.getMessage());
        } finally {
            lock.unlock();
        }

        return new NetworkResponse(false);
    }

    /**
     * Sets whether the app should show the on-screen notification prompting the user to log in
     * again.
     *
     * @param showReloginPrompt True if the app believes a re-login prompt should be shown.
     */
    public void setShouldShowReloginPrompt(boolean showReloginPrompt) {
        // A request to show the prompt within RELOGIN_REPROMPT_DELAY of a successful re-login is
        // attributed to a request issued before that re-login, so the flag is cleared instead. For
        // example, a re-login recorded 4 s earlier falls inside the 10 s window: no prompt.
        this.showReloginPrompt = showReloginPrompt;

        if (showReloginPrompt) {
            long currentTime = new Date().getTime();

            if (currentTime - lastSuccessfulReloginTime > RELOGIN_REPROMPT_DELAY) {
                Log.e(TAG, "Forcing re-login because the user's credentials appear to have been rejected.");
            } else {
                Log.d(TAG, "The user's credentials were rejected but a successful re-login recently occurred" +
                        " -- possibly from a request that was issued before the successful re-login -- so not forcing another re-login.");
                this.showReloginPrompt = false;
            }
        }
    }

    /**
     * Checks if attempts to acquire a new auth token are currently throttled because of recent
     * consecutive auth service failures.
     *
     * @return True if the current backoff interval hasn't elapsed since the last failed attempt.
     */
    private boolean isInAuthBackoffState() {
        // With no recorded failure there is nothing to wait for, whatever lastAuthAttempt holds.
        if (consecutiveAuthFailureCount == 0)
            return false;

        long timeNow = new Date().getTime();
        long timeSinceLastAuthAttempt = timeNow - lastAuthAttempt;

        // Worked example: after one failure the interval is 10 s, so a call 7 s later is throttled
        // and a call 12 s later is allowed through. That next attempt only counts as a failure if
        // it actually fails.
        return currentAuthBackoffInterval > timeSinceLastAuthAttempt;
    }

    /**
     * Terminates the current user's session in the app, invalidating the auth token and deleting
     * the user's data from local storage and the local database.
     *
     * @param context Current context
     * @param reason  An explanation describing the reason the session was ended.
     * @return True if the user session is successfully cleared.
     */
    public boolean terminateUserSession(Context context, String reason) {
        // Invalidating the token is a network call made while the lock is held, so other locked
        // account calls wait until it returns. A failed invalidation does not stop the local
        // cleanup.
        Log.d(TAG, "TERMINATING USER SESSION. REASON: " + reason);
        try {
            lock.lock();

            if (authToken != null) {
                NetworkResponse response = NetworkDelegate.getInstance().invalidateESAuthToken(context, authToken.getToken());

                if (!response.success)
                    Log.e(TAG, "Failed to invalidate auth token.");

                authToken = null;
            }

            accountInfo = null;

            SharedPreferences authPreferences = context.getSharedPreferences(authDataKey, Context.MODE_PRIVATE);
            // Clearing the account file also drops the message "current through" markers kept
            // there, so the next fetch starts again from marker 0.
            authPreferences.edit().clear().apply();

            SharedPreferences accountPreferences = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE);
            accountPreferences.edit().clear().apply();

            SettingsManager.clearAllData(context);
            HLUserDataManager.clearAllData(context);

            emailAddresses.clear();
            favoriteEmailAddresses.clear();

            // favoriteUserIds is still null if no favorites lookup has been built yet.
            if (favoriteUserIds != null)
                favoriteUserIds.clear();

            mutedUserIds.clear();

            showReloginPrompt = false;

            // If any earlier step throws, this and the remaining steps are skipped and false is
            // returned.
            ApplicationManager.getInstance().resetDatabase();
            ApplicationManager.getInstance().updateUAProperties(context);

        } catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to terminate user session: " + e.getMessage());
            return false;
        } finally {
            lock.unlock();
        }

        return true;
    }

    /**
     * Parses the token block returned from the API, persists it to SharedPreferences and caches a
     * new token instance.
     *
     * @param context Current context
     * @param json    The token JSON block
     * @return True if the token is successfully parsed
     */
    private boolean parseAuthToken(Context context, JSONObject json) {
        if (json == null) {
            throw new IllegalArgumentException("Token JSON is required");
        }

        try {
            String accessToken = Tools.optString(json, "access_token");
            long tokenLifetime = json.optLong("expires_in"); // Number of seconds that the user's new access token is valid for
            String refreshToken = Tools.optString(json, "refresh_token");

            SharedPreferences settings = context.getSharedPreferences(authDataKey, Context.MODE_PRIVATE);
            Date now = new Date();
            // Worked example: expires_in of 3600 gives an expiration 3,600,000 ms after now. A
            // missing expires_in reads as 0, so the expiration equals the current time. The
            // multiplication is done in long, so long lifetimes do not overflow.
            Date expirationDate = new Date(now.getTime() + (tokenLifetime * 1000));
            // The three values are written before the in-memory token is replaced. All writes go
            // through apply(), so they may still be pending on disk when this method returns.
            setESAccountAuthTokenExpiration(settings, expirationDate);
            setESAccountAuthToken(context, settings, accessToken);
            setESAccountRefreshToken(context, settings, refreshToken);

            authToken = new ESAuthToken(accessToken, refreshToken, expirationDate);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to parse token data from server: " + e.getMessage());
        }

        return false;
    }

    /**
     * Attempts to parse the JSON block containing the user's stored profile data and persist it to local
     * storage.
     *
     * @param context Current context
     * @param json    User's profile JSON block
     * @return True if the profile data is successfully parsed
     */
    private boolean parseMyProfile(Context context, JSONObject json, String password) {
        if (json == null) {
            throw new IllegalArgumentException("Profile JSON is required");
        }

        try {
            boolean success = true;
            String id = Tools.optString(json, "id");
            String emailAddress = Tools.optString(json, "emailAddress");
            String givenName = Tools.optString(json, "givenName");
            String familyName = Tools.optString(json, "familyName");
            String fullName = Tools.optString(json, "name");
            String title = Tools.optString(json, "title");
            String company = Tools.optString(json, "organization"); // The company name is returned as "organization".
            String websiteUrl = Tools.optString(json, "websiteURL");
            String phoneNumber = Tools.optString(json, "phoneNumber");
            String bio = Tools.optString(json, "bio");
            String pictureUrl = Tools.optString(json, "pictureURL");
            String displayPictureUrl = Tools.optString(json, "displayPictureURL");
            String version = Tools.optString(json, "version");

            // Addresses are lowercased here and in the address list so that exact-match lookups
            // such as hasEmailAddress see a single form.
            if (!TextUtils.isEmpty(emailAddress)) {
                emailAddress = emailAddress.toLowerCase();
            }

            JSONArray emailAddresses = json.optJSONArray("emailAddresses");
            // The cached address list is replaced only when the response carries a non-empty
            // array. A missing or empty array keeps the existing entries.
            if (emailAddresses != null && emailAddresses.length() > 0) {
                this.emailAddresses.clear();

                for (int i = 0; i < emailAddresses.length(); i++) {
                    JSONObject emailObj = emailAddresses.optJSONObject(i);

                    if (emailObj != null) {
                        // getString throws when an entry has no emailAddress. The whole parse then
                        // fails, after some addresses may already have been added.
                        addEmailAddress(emailObj.getString("emailAddress").toLowerCase(),
                                emailObj.optBoolean("isVerified", false));
                    }
                }
            }

            SharedPreferences settings = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE);
            ESAccountInfo info = new ESAccountInfo();
            info.setId(id);
            info.setEmail(emailAddress);

            // The password comes from the argument when it is non-empty, otherwise from the
            // previously stored account. With neither, the account is saved without a password,
            // and acquireNewToken can no longer sign in again.
            if (!TextUtils.isEmpty(password)) {
                info.setPassword(password);
            } else {
                ESAccountInfo old = getAccountInfo(context, settings);
                if (old != null && !TextUtils.isEmpty(old.getPassword())) {
                    info.setPassword(old.getPassword());
                }
            }

            // Account info and the profile row are written before the sub-lists are parsed. A
            // false result can therefore still leave the new profile stored.
            setAccountInfo(context, settings, info);
            UserProfile profile = new UserProfile(id, emailAddress, givenName, familyName,
                    fullName, title, company, websiteUrl, phoneNumber, bio,
                    pictureUrl, displayPictureUrl, version);
            ApplicationManager.getInstance().getDaoSession().getUserProfileDao().insertOrReplace(profile);

            // Each sub-list is attempted even when an earlier one failed. A key that is present
            // but holds no array makes getJSONArray throw, which skips the remaining lists and
            // returns false from the catch.
            if (!json.has("externalIdentities") || !parseExternalIdentities(json.getJSONArray("externalIdentities"))) {
                Log.e(TAG, "Profile update: external identities failed to parse");
                success = false;
            }

            if (!json.has("mutedUsers") || !parseMutedUsers(json.getJSONArray("mutedUsers"))) {
                Log.e(TAG, "Profile update: muted users failed to parse");
                success = false;
            }

            if (!json.has("favoritePeople") || !parseFavoritePeople(json.getJSONArray("favoritePeople"))) {
                Log.e(TAG, "Profile update: favorite people failed to parse");
                success = false;
            }

            if (!json.has("selectedOrgs") || !parseSelectedTenants(json.getJSONArray("selectedOrgs"))) {
                Log.e(TAG, "Profile update: selected orgs failed to parse");
                success = false;
            }

            return success;
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to parse profile data from server: " + e.getMessage());
        }

        return false;
    }

    /**
     * Adds an email address to the user's list of email addresses. An unverified address that
     * already exists is not added again.
     *
     * @param emailAddress The email address
     * @param isVerified   True, if the email address is already verified.
     */
    public void addEmailAddress(String emailAddress, boolean isVerified) {
        // A verified entry always overwrites. An unverified one is only added when absent, so a
        // later unverified report never downgrades an address already verified.
        if (TextUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException("The supplied email address was invalid.");
        }

        if (!isVerified && hasEmailAddress(emailAddress)) {
            Log.d(TAG, "This email address already exists; not adding again.");
            return;
        }

        ESEmailAddress esEmail = new ESEmailAddress(emailAddress, isVerified);
        // Keys are matched exactly; callers that lowercase first, as parseMyProfile does, keep
        // lookups consistent.
        emailAddresses.put(emailAddress, esEmail);
    }

    /**
     * Parses a JSON array of external identity objects and updates the database with them.
     *
     * @param externalIdentityArray The users external identity JSON array
     * @return True if the external identities are successfully parsed
     */
    private boolean parseExternalIdentities(JSONArray externalIdentityArray) {
        if (externalIdentityArray == null) {
            throw new IllegalArgumentException("External identities JSON is required");
        }

        try {
            UserExternalIdentityDao externalIdentityDao = ApplicationManager.getInstance().getDaoSession().getUserExternalIdentityDao();
            Set<String> externalIds = new HashSet<>();
            List<UserExternalIdentity> externalIdentities = new ArrayList<>();

            for (int i = 0; i < externalIdentityArray.length(); i++) {
                JSONObject externalIdentityObj = externalIdentityArray.optJSONObject(i);

                if (externalIdentityObj != null) {
                    // An identity that fails to parse is skipped rather than failing the list. Its
                    // ID is not collected, so a stored row with that ID is deleted below.
                    UserExternalIdentity externalIdentity = parseExternalIdentity(externalIdentityObj);

                    if (externalIdentity != null) {
                        externalIdentities.add(externalIdentity);
                        externalIds.add(externalIdentity.getId());
                    }
                }
            }

            if (!externalIdentities.isEmpty()) {
                externalIdentityDao.insertOrReplaceInTx(externalIdentities);
            }

            // The table should not contain any entries that weren't in the API response.
            DeleteQuery<UserExternalIdentity> deleteQuery = externalIdentityDao.queryBuilder()
                    .where(UserExternalIdentityDao.Properties.Id.notIn(externalIds)).buildDelete();

            // The delete runs after the insert, so only IDs outside the response are removed. It
            // deletes without detaching entities, so objects already loaded in the session may
            // still show deleted rows.
            deleteQuery.executeDeleteWithoutDetachingEntities();

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to parse external identities list from server: " + e.getMessage());
        }
        return false;
    }

    /**
     * Uses the same merge as the muted users: server entries overwrite matching rows with
     * isModified false, and other local rows stay. Addresses are lowercased to match how favorites
     * are looked up, and the lookup tables are rebuilt even for an empty array.
     */
    private boolean parseFavoritePeople(JSONArray favoritePeople) {
        if (favoritePeople == null) {
            throw new IllegalArgumentException("Favorite people JSON is required");
        }

        try {
            List<FavoritePerson> people = new ArrayList<>();

            for (int i = 0; i < favoritePeople.length(); i++) {
                JSONObject person = favoritePeople.optJSONObject(i);

                if (person != null) {
                    String emailAddress = Tools.optString(person, "emailAddress");
                    boolean isFavorite = person.optBoolean("isActive");
                    Date updatedOn = Tools.parseDateString(Tools.optString(person, "updatedOn"), new Date());

                    if (!TextUtils.isEmpty(emailAddress)) {
                        emailAddress = emailAddress.toLowerCase();
                    }

                    FavoritePerson favoritePerson = new FavoritePerson(emailAddress, isFavorite, updatedOn, false);
                    people.add(favoritePerson);
                }
            }

            if (people.size() > 0) {
                ApplicationManager.getInstance().getDaoSession().getFavoritePersonDao().insertOrReplaceInTx(people);
            }

            createFavoritesLookupTable();

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to parse favorite people list from server: " + e.getMessage());
        }
        return false;
    }

    private boolean parseSelectedTenants(JSONArray selectedTenants) {
        if (selectedTenants == null) {
            throw new IllegalArgumentException("Selected organizations JSON is required");
        }

        try {
            SelectedTenantDao dao = ApplicationManager.getInstance().getDaoSession().getSelectedTenantDao();
            List<SelectedTenant> tenants = new ArrayList<>();

            // Rows replaced below would lose their HasShownWidgetOnboarding flag. The IDs that had
            // it set are collected first and the flag is carried into the new rows.
            List<SelectedTenant> previouslySeen = dao.queryBuilder().where(
                    SelectedTenantDao.Properties.HasShownWidgetOnboarding.eq(true)).list();

            Set<Long> widgetTenantIds = new HashSet<Long>();

            for (SelectedTenant previouslySeenTenant : previouslySeen) {
                widgetTenantIds.add(previouslySeenTenant.getTenantId());
            }

            for (int i = 0; i < selectedTenants.length(); i++) {
                JSONObject tenant = selectedTenants.optJSONObject(i);

                if (tenant != null) {
                    // A missing organizationID reads as 0 and is stored under that ID.
                    long orgId = tenant.optLong("organizationID");
                    boolean isActive = tenant.optBoolean("isActive");
                    Date updatedOn = Tools.parseDateString(Tools.optString(tenant, "updatedOn"), new Date());

                    SelectedTenant selection = new SelectedTenant(orgId, isActive, updatedOn, false,
                            widgetTenantIds.contains(orgId));
                    tenants.add(selection);
                }
            }

            // Tenants absent from the response are left as they are; only the returned entries are
            // replaced.
            if (tenants.size() > 0) {
                dao.insertOrReplaceInTx(tenants);
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to parse selected organizations list from server: " + e.getMessage());
        }
        return false;
    }

    /**
     * Parses the announcements response for an organization: marks inactive announcements,
     * inserts/updates active ones and stores the latest version on the organization.
     *
     * @param json  The announcements JSON object.
     * @param orgId The organization's ID.
     * @return True if the announcements have been successfully parsed/saved.
     */
    private boolean parseOrganizationAnnouncements(JSONObject json, Long orgId) {
        // Inactive IDs are handled before active announcements. If an ID appears in both, the
        // active entry's own isActive value wins, because it is written second.
        try {
            JSONArray inactiveIds = json.optJSONArray("inactiveAnnouncementIDs");
            JSONArray activeAnnouncements = json.optJSONArray("announcements");
            String latestVersion = json.optString("lastVersion");

            TenantAlertDao tenantAlertDao = ApplicationManager.getInstance().getDaoSession().getTenantAlertDao();

            if (inactiveIds != null) {
                Set<Long> inactiveAnnouncementIds = new HashSet<>();

                for (int i = 0; i < inactiveIds.length(); i++) {
                    Long announcementId = inactiveIds.optLong(i);

                    // optLong yields 0 for non-numeric entries, so those entries and any
                    // non-positive IDs are dropped.
                    if (announcementId > 0L) {
                        inactiveAnnouncementIds.add(announcementId);
                    }
                }

                if (!inactiveAnnouncementIds.isEmpty()) {
                    // Only alerts already stored are flagged. Unknown inactive IDs are ignored
                    // rather than creating rows.
                    List<TenantAlert> defunctTenantAlerts = tenantAlertDao.queryBuilder()
                            .where(TenantAlertDao.Properties.Id.in(inactiveAnnouncementIds)).list();

                    for (TenantAlert staleAlert : defunctTenantAlerts) {
                        staleAlert.setIsActive(false);
                    }

                    tenantAlertDao.insertOrReplaceInTx(defunctTenantAlerts);
                }
            }

            if (activeAnnouncements != null) {
                List<TenantAlert> tenantAlerts = new ArrayList<>();

                for (int i = 0; i < activeAnnouncements.length(); i++) {
                    JSONObject announcement = activeAnnouncements.optJSONObject(i);

                    if (announcement != null) {
                        // Each alert row is rebuilt from the response alone. Nothing from an
                        // existing row with the same key survives the replace.
                        TenantAlert newAlert = new TenantAlert(
                                announcement.optLong("id"),
                                orgId,
                                Tools.optString(announcement, "title"),
                                Tools.parseDateString(Tools.optString(announcement, "postedOn")),
                                Tools.optString(announcement, "content"),
                                announcement.optBoolean("isUrgent"),
                                false,
                                announcement.optBoolean("isActive"),
                                announcement.optLong("timestamp"),
                                Tools.optString(announcement, "version"));

                        tenantAlerts.add(newAlert);
                    }
                }

                tenantAlertDao.insertOrReplaceInTx(tenantAlerts);
            }

            // optString returns "" when lastVersion is absent, so the stored version is left
            // alone. The version is written only after both lists succeeded; a failure above keeps
            // the old version, and the next fetch asks from it again.
            if (!TextUtils.isEmpty(latestVersion)) {
                TenantDao tenantDao = ApplicationManager.getInstance().getDaoSession().getTenantDao();
                Tenant tenant = tenantDao.load(orgId);

                if (tenant != null) {
                    tenant.setAlertsLatestVersion(latestVersion);
                    tenantDao.update(tenant);
                }
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse organization alerts: " + e.getMessage());
            return false;
        }
    }

    /**
     * Determines whether the specified email address is on the user's account.
     *
     * @param emailAddress Email address to look for
     * @return True if the email address exists.
     */
    public boolean hasEmailAddress(String emailAddress) {
        // Matching is case-sensitive. A null address throws NullPointerException from
        // ConcurrentHashMap.
        return emailAddresses.containsKey(emailAddress);
    }

    /**
     * Parses a JSON external identity object
     *
     * @param externalIdentity The JSON external identity object
     * @return The external identity, if it was successfully parsed, and null otherwise
     */
    @Nullable
    private UserExternalIdentity parseExternalIdentity(JSONObject externalIdentity) {
        if (externalIdentity == null) {
            throw new IllegalArgumentException("External identity JSON is required");
        }

        try {
            String id = Tools.optString(externalIdentity, "id");
            String name = Tools.optString(externalIdentity, "name");
            String auth = Tools.optString(externalIdentity, "auth");
            String provider = Tools.optString(externalIdentity, "provider");
            String displayValue = Tools.optString(externalIdentity, "externalName");
            String value = Tools.optString(externalIdentity, "externalKey");
            String url = Tools.optString(externalIdentity, "profileURL");

            return new UserExternalIdentity(id, name, auth, provider, displayValue, value, url);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse external identity: " + e.getMessage());
            return null;
        }
    }

    /**
     * Rebuilds both favorite lookups from the database; only the keys matter. User IDs are the IDs
     * of SocialProfile rows whose email matches a favorite, so a profile stored after this runs is
     * not covered until the next rebuild.
     */
    private void createFavoritesLookupTable() {
        List<FavoritePerson> favorites =
                ApplicationManager.getInstance().getDaoSession().getFavoritePersonDao().queryBuilder().where(
                        FavoritePersonDao.Properties.IsActive.eq(true)).list();

        favoriteEmailAddresses.clear();

        for (FavoritePerson favorite : favorites)
            if (favorite.getIsActive()) {
                if (!favoriteEmailAddresses.containsKey(favorite.getEmailAddress()))
                    favoriteEmailAddresses.put(favorite.getEmailAddress(), false);
            }

        Set<String> keySet = favoriteEmailAddresses.keySet();

        // Map the favorite email addresses to the IDs of the matching social profiles
        List<SocialProfile> profiles =
                ApplicationManager.getInstance().getDaoSession().getSocialProfileDao().queryBuilder().where(
                        SocialProfileDao.Properties.EmailAddress.in(keySet)).list();

        // favoriteUserIds is first created here. Callers that find it still null build it through
        // this method.
        if (this.favoriteUserIds == null) {
            this.favoriteUserIds = new ConcurrentHashMap<String, Boolean>();
        } else {
            this.favoriteUserIds.clear();
        }

        for (SocialProfile profile : profiles) {
            this.favoriteUserIds.put(profile.getId(), false);
        }
    }

    /**
     * Obtains the external identity providers from the API and replaces the locally-saved list.
     * <p/>
     * This is a blocking call that is only capable of running on a background thread.
     *
     * @return The structured response received from the API, if any.
     */
    @NonNull
    public NetworkResponse pullExternalIdentityProvidersFromAPI(Context context) {

        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().getExternalIdentityProviders(context, authToken.getToken());

                if (response.success) {
                    JSONArray jsonArray = new JSONArray((String) response.data);

                    if (parseExternalIdentityProviders(jsonArray)) {
                        return response;
                    }

                    Log.e(TAG, "External identity provider data was received from server, but couldn't parse it");
                    response = new NetworkResponse(false);
                } else {
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to pull external identity provider data from API: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Creates or updates an external identity record for the logged-in user and stores the
     * record returned by the server.
     * <p/>
     * This is a blocking call that is only capable of running on a background thread.
     *
     * @param context    The current context
     * @param id         The ID of the external identity record.
     * @param name       The internal name for the identity
     * @param auth       The internal auth property for the identity
     * @param provider   The internal provider property for the identity
     * @param importData The data associated with the external identity.
     * @return The structured response received from the API, if any.
     */
    @NonNull
    public NetworkResponse addOrUpdateExternalIdentity(
            Context context,
            String id,
            String name,
            String auth,
            String provider,
            String importData) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                return new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().addOrUpdateExternalIdentity(context, authToken.getToken(),
                        id, name, auth, provider, importData);

                if (response.success) {
                    JSONObject json = new JSONObject((String) response.data);
                    UserExternalIdentity identity = parseExternalIdentity(json);

                    if (identity != null) {
                        ApplicationManager.getInstance().getDaoSession().getUserExternalIdentityDao().insertOrReplace(identity);
                        Log.v(TAG, "External identity record updated successfully");
                        return new NetworkResponse(true, response.statusCode, identity);
                    }

                    // When parsing fails, the server's original response is returned, and its data
                    // is still the raw body.
                    Log.e(TAG, "External identity was accepted by server, but failed to parse the server response");
                    return response;
                } else {
                    onAPIRequestFailed(context, response);
                    return response;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to update external identity record: " + e.getMessage());
            return new NetworkResponse(false);
        }
    }

    /**
     * Deletes an external identity from the user's account.
     * <p/>
     * This is a blocking call that is only capable of running on a background thread.
     *
     * @param context    The current context
     * @param identityId The unique ID of the external identity record to delete.
     * @return The structured response received from the API, if any.
     */
    @NonNull
    public NetworkResponse deleteExternalIdentity(Context context, String identityId) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                return new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().deleteExternalIdentity(context, authToken.getToken(), identityId);

                if (response.success) {
                    Log.v(TAG, "External identity record deleted successfully");
                } else {
                    Log.e(TAG, "Failed to delete external identity record");
                    // The local identity row is not deleted here.
                    onAPIRequestFailed(context, response);
                }

                return response;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete external identity record: " + e.getMessage());
            return new NetworkResponse(false);
        }
    }

    /**
     * Retrieves an event's social directory and stores its profiles and external identities.
     *
     * @param context The current context.
     * @param eventId ID of the event to download the data for.
     * @return The response from the API.
     */
    @NonNull
    public NetworkResponse pullDirectoryFromAPI(Context context, Long eventId) {
        // This check throws outside the try, so an invalid ID reaches the caller as an exception.
        if (eventId == null || eventId <= 0) {
            throw new IllegalArgumentException("eventId is invalid");
        }

        try {
            // The directory is requested without an auth token.
            NetworkResponse response = NetworkDelegate.getInstance()
                    .getSocialDirectory(context, null, eventId);

            if (response.success) {
                PackedDirectory directory = (PackedDirectory) response.data;
                DaoSession session = ApplicationManager.getInstance().getDaoSession();

                List<PackedDirectoryEntry> entries = directory.getEntries();
                List<SocialProfile> profiles = new ArrayList<>();
                List<SocialExternalIdentity> identities = new ArrayList<>();

                // External identities grouped by profile ID
                Map<String, List<SocialExternalIdentity>> profileIdentityMap = new HashMap<>();

                // Only the keys (profile IDs in the response) are used
                Map<String, Object> profileMap = new HashMap<>();

                List<SocialProfile> existingProfiles = session.getSocialProfileDao().queryBuilder()
                        .where(SocialProfileDao.Properties.EventId.eq(eventId)).list();

                for (PackedDirectoryEntry entry : entries) {
                    profiles.add(entry.getSocialProfile());
                    // If two entries share a profile ID, the later entry's identities replace the
                    // earlier ones.
                    profileMap.put(entry.getSocialProfile().getId(), null);
                    profileIdentityMap.put(entry.getSocialProfile().getId(),
                            entry.getExternalIdentities());
                }

                for (Map.Entry<String, List<SocialExternalIdentity>> entry : profileIdentityMap.entrySet())
                    for (SocialExternalIdentity mapEntry : entry.getValue())
                        identities.add(mapEntry);

                // If a profile exists in the database but was not in the API's response, hide it from the directory
                for (SocialProfile existingProfile : existingProfiles) {
                    if (!profileMap.containsKey(existingProfile.getId())) {
                        existingProfile.setShowInDirectory(false);
                        profiles.add(existingProfile);
                    }
                }

                // load returns null for an unknown event, and the update then throws. Because this
                // comes before every write, the catch returns a failure with nothing stored.
                Event event = session.getEventDao().load(eventId);
                event.setSocialDirectoryCustom1Label(directory.getCustom1Label());
                event.setSocialDirectoryCustom2Label(directory.getCustom2Label());
                session.getEventDao().update(event);
                session.getSocialProfileDao().insertOrReplaceInTx(profiles);

                // Remove stale identities
                QueryBuilder<SocialExternalIdentity> staleIdentityQuery =
                        session.getSocialExternalIdentityDao().queryBuilder()
                                .where(SocialExternalIdentityDao.Properties.EventId.eq(eventId));

                DeleteQuery<SocialExternalIdentity> deleteQuery =
                        staleIdentityQuery.buildDelete();
                // All of the event's identities are deleted, then the response's identities are
                // inserted with insertInTx rather than insertOrReplace. The response's identity
                // keys must therefore be unique; the old rows are already gone when the insert
                // runs.
                deleteQuery.forCurrentThread().executeDeleteWithoutDetachingEntities();

                session.getSocialExternalIdentityDao().insertInTx(identities);
            } else {
                Log.e(TAG, "Directory data import for event " + eventId + " failed");
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to download social directory for event " + eventId + " from API: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Retrieves a timeline page from the API and stores it in the local database, keeping the
     * user's reported flags on posts and comments. If the response reports a discontinuity, older
     * local posts of the event (and event item, if given) are deleted first.
     *
     * @param context            The current context.
     * @param eventId            The event to get timeline data for.
     * @param eventItemId        The event item to get timeline data for. Optional.
     * @param cursor             The marker indicating where to start fetching data.
     * @param ascending          The sort direction.
     * @param snapshot           Snapshot parameter passed to the API.
     * @param createSnapshot     Not used.
     * @param clearPendingStatus Passed on to {@link #insertOrUpdateTimelineData}.
     * @return The response from the API.
     */
    @NonNull
    public NetworkResponse pullTimelineFromAPI(Context context,
                                               Long eventId,
                                               Long eventItemId,
                                               Long cursor,
                                               Boolean ascending,
                                               String snapshot,
                                               boolean createSnapshot,
                                               boolean clearPendingStatus) {
        try {
            // The outcome is ignored. The timeline request goes out with whatever token is held,
            // or without one when none is held.
            validateSession(context);

            NetworkResponse response = NetworkDelegate.getInstance()
                    .getTimeline(context, (authToken != null ? authToken.getToken() : null),
                            eventId, eventItemId, cursor, ascending, snapshot);

            if (response.success) {
                PackedTimelinePostSet timelinePostSet = (PackedTimelinePostSet) response.data;
                DaoSession session = ApplicationManager.getInstance().getDaoSession();
                // Server copies replace local rows below, so the user's own report flags are read
                // first and reapplied to matching posts and comments.
                List<TimelinePost> reportedPosts = session.getTimelinePostDao().queryBuilder().where(
                        TimelinePostDao.Properties.HasBeenReportedByUser.eq(true)).list();
                List<TimelineComment> reportedComments = session.getTimelineCommentDao().queryBuilder().where(
                        TimelineCommentDao.Properties.HasBeenReportedByUser.eq(true)).list();

                List<String> postIds = new ArrayList<>();

                for (TimelinePost reportedPost : reportedPosts) {
                    postIds.add(reportedPost.getId());
                }

                List<String> commentIds = new ArrayList<>();

                for (TimelineComment reportedComment : reportedComments) {
                    commentIds.add(reportedComment.getId());
                }

                for (PackedTimelinePost timelinePost : timelinePostSet.getPosts()) {
                    if (postIds.size() > 0 && postIds.contains(timelinePost.getPost().getId())) {
                        timelinePost.getPost().setHasBeenReportedByUser(true);
                    }

                    for (TimelineComment comment : timelinePost.getComments()) {
                        if (commentIds.size() > 0 && commentIds.contains(comment.getId())) {
                            comment.setHasBeenReportedByUser(true);
                        }
                    }

                    timelinePost.setComments(timelinePost.getComments());
                }

                // On a discontinuity, delete local posts (with their comments and likes) older than it.
                if (timelinePostSet.getDiscontinuity() != null && timelinePostSet.getDiscontinuity() > 0) {
                    Set<String> postIdsToDelete = new HashSet<>();
                    QueryBuilder<TimelinePost> deleteQuery = session.getTimelinePostDao().queryBuilder().where(
                            TimelinePostDao.Properties.EventId.eq(eventId),
                            TimelinePostDao.Properties.Timestamp.lt(timelinePostSet.getDiscontinuity()));

                    // For an event item's timeline, only that item's posts are removed.
                    if (eventItemId != null && eventItemId > 0) {
                        deleteQuery.where(TimelinePostDao.Properties.EventItemId.isNotNull(),
                                TimelinePostDao.Properties.EventItemId.eq(eventItemId));
                    }

                    // IDs are collected before the delete so that the removed posts' comments and
                    // likes can still be matched afterwards.
                    List<TimelinePost> postsToBeDeleted = deleteQuery.list();

                    for (TimelinePost post : postsToBeDeleted) {
                        postIdsToDelete.add(post.getId());
                    }

                    deleteQuery.buildDelete().executeDeleteWithoutDetachingEntities();

                    session.getTimelineCommentDao().queryBuilder().where(
                            TimelineCommentDao.Properties.TimelinePostId.in(postIdsToDelete)).buildDelete().executeDeleteWithoutDetachingEntities();

                    session.getTimelineLikeDao().queryBuilder().where(
                            TimelineLikeDao.Properties.TimelinePostId.in(postIdsToDelete)).buildDelete().executeDeleteWithoutDetachingEntities();


                    Event eventModel = session.getEventDao().load(eventId);

                    if (eventModel != null) {
                        eventModel.setLastSocialTimelineDiscontinuity(timelinePostSet.getDiscontinuity());
                        session.getEventDao().update(eventModel);

                        Event selectedEvent = ApplicationManager.getInstance().getSelectedEvent();

                        // The selected event object is swapped for the updated one, so the
                        // in-memory selection sees the new discontinuity.
                        if (selectedEvent != null && selectedEvent.getId() != null &&
                                selectedEvent.getId().equals(eventId)) {
                            ApplicationManager.getInstance().setSelectedEvent(eventModel);
                        }
                    }
                }

                // clearPendingStatus is passed on as insertOrUpdateTimelineData's
                // pendingAsUnpublished.
                insertOrUpdateTimelineData(context, eventItemId, timelinePostSet, clearPendingStatus);
            } else {
                Log.e(TAG, "Timeline data import failed");
                onAPIRequestFailed(context, response);
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to download timeline from API: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Fetches announcements for an organization that supports them and inserts/updates them in
     * the database. The user's auth token is sent if the session is valid.
     *
     * @param context                           The current context
     * @param orgId                             The ID of the organization.
     * @param alertId                           Announcement ID passed to the API. If specified,
     *                                          the organization's latest alert version is not
     *                                          sent. Optional.
     * @param announcementVersionEarlierThanIds Additional version filter passed to the API.
     *                                          Optional.
     * @return The structured response received from the API, if any.
     */
    @NonNull
    public NetworkResponse pullOrganizationAnnouncementsFromAPI(
            @NonNull Context context,
            @NonNull Long orgId,
            @Nullable Long alertId,
            @Nullable String announcementVersionEarlierThanIds) {

        // These checks return a plain failure with no status code.
        Tenant tenant = ApplicationManager.getInstance().getDaoSession().getTenantDao().load(orgId);

        if (tenant == null) {
            Log.e(TAG, "Failed to locate organization ID " + orgId);
            return new NetworkResponse(false);
        }

        if (tenant.getHasBologna() == null || !tenant.getHasBologna()) {
            Log.e(TAG, "Organization " + orgId + " doesn't currently support organization announcements.");
            return new NetworkResponse(false);
        }

        String token = null;

        // validateSession runs only when a complete token is held. Otherwise, or if validation
        // fails, the request is sent without a token.
        if (authToken != null && authToken.isComplete() && validateSession(context))
            token = authToken.getToken();

        NetworkDelegate delegate = NetworkDelegate.getInstance();
        // The request sits outside the try, so an exception it throws reaches the caller.
        NetworkResponse response = delegate.getOrganizationAnnouncements(
                context,
                token,
                orgId,
                tenant.getPreviewCode(),
                alertId != null ? null : tenant.getAlertsLatestVersion(),
                alertId,
                announcementVersionEarlierThanIds);

        try {
            if (!response.success || response.data == null) {
                Log.e(TAG, "Tried to fetch organization announcements, but failed: " + response.statusCode);
                // The failure keeps the status code but drops the body.
                return new NetworkResponse(false, response.statusCode);
            }

            JSONObject json = new JSONObject((String) response.data);

            if (!parseOrganizationAnnouncements(json, orgId))
                return new NetworkResponse(false);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while fetching organization announcements: " + e.getMessage());
            return new NetworkResponse(false);
        }

        return response;
    }

    /**
     * Retrieves all messages for the logged-in user's account that arrived since the
     * most-recently stored marker, and stores them locally.
     *
     * @param context The current context.
     * @return The result of storing the messages, or the failed response from the API.
     */
    @NonNull
    public NetworkResponse getAllMessages(Context context) {
        try {
            NetworkResponse response;

            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                return new NetworkResponse(false, -998);
            } else {
                // The account-wide marker is sent as the starting point. It is 0 before the first
                // successful fetch and after the session is ended.
                response = NetworkDelegate.getInstance().getMessages(context,
                        authToken.getToken(), null, null, null,
                        getLatestMessageTimestamp(context),
                        null, null);

                if (response.success) {
                    PackedConversationSet conversations =
                            (PackedConversationSet) response.data;
                    response = insertOrUpdateMessages(context, conversations, null, null, null);

                    if (response.success) {
                        // The last-checked time uses the device clock and is recorded only when
                        // storing succeeded.
                        SettingsManager.setLastCheckedAllMessagesTimestamp(context,
                                new Date().getTime());
                    }

                    return response;
                } else {
                    Log.e(TAG, "Account-wide message data import failed");
                    onAPIRequestFailed(context, response);
                    return response;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to download messages from API: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Retrieves the messages for a specific event that arrived since the most-recently stored
     * marker for that event, and stores them locally.
     *
     * @param context The current context.
     * @param eventId The ID of the event to get messages for.
     * @return The result of storing the messages, or the failed response.
     */
    @NonNull
    public NetworkResponse getMessagesForEvent(@NonNull Context context, @NonNull Long eventId) {
        try {
            NetworkResponse response;

            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                return new NetworkResponse(false, -998);
            } else if (!isApprovedForSocialFeatures(eventId)) {
                return new NetworkResponse(false, -997);
            } else {
                response = NetworkDelegate.getInstance().getMessages(context,
                        authToken.getToken(), null, eventId, null,
                        getLastEventMessageTimestamp(context, eventId),
                        null, null);

                if (response.success) {
                    PackedConversationSet conversations =
                            (PackedConversationSet) response.data;
                    return insertOrUpdateMessages(context, conversations, null, eventId, null);
                } else {
                    Log.e(TAG, "Message data import failed for event ID " + eventId);
                    onAPIRequestFailed(context, response);
                    return response;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to download messages from API: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Retrieves the messages for an organization that arrived since the most-recently stored
     * marker for that organization, and stores them locally.
     *
     * @param context The current context.
     * @param orgId   The ID of the organization to get messages for.
     * @return The result of storing the messages, or the failed response from the API.
     */
    @NonNull
    public NetworkResponse getMessagesForOrganization(@NonNull Context context, @NonNull Long orgId) {
        try {
            NetworkResponse response;

            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                return new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().getMessages(context,
                        authToken.getToken(), orgId, null, null,
                        getLastOrgMessageTimestamp(context, orgId),
                        null, null);

                if (response.success) {
                    PackedConversationSet conversations =
                            (PackedConversationSet) response.data;
                    return insertOrUpdateMessages(context, conversations, orgId, null, null);
                } else {
                    Log.e(TAG, "Message data import failed for org ID " + orgId);
                    onAPIRequestFailed(context, response);
                    return response;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to download messages from API: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Retrieves a message thread between the logged-in user and another user and stores it
     * locally. Unless {@code announcementAlias} is given, either an orgId or eventId must be
     * specified, but not both, and otherUserId is required.
     *
     * @param context           The current context.
     * @param orgId             The ID of the organization; mutually exclusive with eventId.
     * @param eventId           The ID of the event; mutually exclusive with orgId.
     * @param otherUserId       The other user ID.
     * @param startTime         Start of the requested range. Optional.
     * @param endTime           End of the requested range. Optional.
     * @param announcementAlias Alias passed to the API. Optional.
     * @return The response from the API.
     */
    @NonNull
    public NetworkResponse getMessageThread(
            @NonNull Context context,
            @Nullable Long orgId,
            @Nullable Long eventId,
            @NonNull String otherUserId,
            @Nullable Long startTime,
            @Nullable Long endTime,
            @Nullable String announcementAlias) {
        try {

            NetworkResponse response;

            // With an announcementAlias none of these three rules apply. They throw inside the
            // try, so callers get a failed response and a log entry rather than an exception.
            if (TextUtils.isEmpty(announcementAlias) &&
                    orgId == null &&
                    eventId == null) {
                throw new IllegalArgumentException("OrgId or EventId is required.");
            }

            if (TextUtils.isEmpty(announcementAlias) &&
                    orgId != null &&
                    eventId != null) {
                throw new IllegalArgumentException("OrgId and EventId are mutually-exclusive.");
            }

            if (TextUtils.isEmpty(announcementAlias) &&
                    TextUtils.isEmpty(otherUserId)) {
                throw new IllegalArgumentException("OtherUserID is required.");
            }

            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                return new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().getMessages(context, authToken.getToken(),
                        orgId, eventId, otherUserId, startTime, endTime, announcementAlias);

                if (response.success) {
                    PackedConversationSet conversations =
                            (PackedConversationSet) response.data;
                    // The storing result is ignored; the API response is returned even if storing
                    // failed.
                    insertOrUpdateMessages(context, conversations, orgId, eventId, otherUserId);
                } else {
                    Log.e(TAG, "Message data import failed");
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to download conversation from API: " + e.getMessage());
            e.printStackTrace();
        }

        return new NetworkResponse(false);
    }

    /**
     * Sends a private message to another user. Either an orgId or eventId must be specified, but
     * not both.
     *
     * @param context     The current context.
     * @param orgId       The ID of the organization context; mutually exclusive with eventId.
     * @param eventId     The ID of the event context; mutually exclusive with orgId.
     * @param toId        The other participant's user ID.
     * @param messageId   The ID to assign to the message object on the backend.
     * @param messageText The text of the message to send.
     * @return The response from the API, indicating success or failure.
     */
    @NonNull
    public NetworkResponse sendMessageToUser(
            @NonNull Context context,
            @Nullable Long orgId,
            @Nullable Long eventId,
            @Nullable String toId,
            @NonNull String messageId,
            @NonNull String messageText) {
        try {
            // These checks throw inside the try, and the catch turns them into a plain failed
            // response.
            if (orgId == null &&
                    eventId == null) {
                throw new IllegalArgumentException("OrgId or EventId is required.");
            }

            if (orgId != null &&
                    eventId != null) {
                throw new IllegalArgumentException("OrgId and EventId are mutually-exclusive.");
            }

            if (TextUtils.isEmpty(toId)) {
                throw new IllegalArgumentException("OtherUserID is required.");
            }

            if (TextUtils.isEmpty(messageId)) {
                throw new IllegalArgumentException("Message ID is required.");
            }

            if (TextUtils.isEmpty(messageText)) {
                throw new IllegalArgumentException("A message is required.");
            }

            NetworkResponse response;

            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                return new NetworkResponse(false, -998);
            }

            response = NetworkDelegate.getInstance()
                    .sendMessage(context, authToken.getToken(), messageId, orgId, eventId, toId, messageText);

            if (response.success) {
                String data = (String) response.data;
                JSONObject json = new JSONObject(data);

                // The local message takes the recipient and the organization or event from the
                // arguments, and everything else from the response. It replaces any row with the
                // same key.
                Message newMessage = new Message(
                        Tools.optString(json, "id"),
                        toId,
                        orgId,
                        eventId,
                        true,
                        Tools.optString(json, "content"),
                        Tools.parseDateString(Tools.optString(json, "sentOn")),
                        json.optLong("timestamp"),
                        true);
                ApplicationManager.getInstance().getDaoSession().getMessageDao().insertOrReplace(newMessage);
                // On success, data holds the stored Message instead of the response body.
                response.data = newMessage;
                Log.v(TAG, "Message sent successfully.");
            } else {
                Log.e(TAG, "Failed to send message");
                onAPIRequestFailed(context, response);
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to send message: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Downloads the known contacts of a Bologna-enabled organization and replaces the locally
     * stored known contacts of that organization.
     *
     * @param context The current context.
     * @param orgId   The organization ID that we want to get contacts for.
     * @return The response from the API.
     */
    @NonNull
    private NetworkResponse getKnownContacts(Context context, Long orgId) {
        // This check throws outside the try, so an invalid ID reaches the caller as an exception.
        if (orgId == null || orgId <= 0) {
            throw new IllegalArgumentException("orgId is invalid");
        }

        try {
            Tenant tenant = ApplicationManager.getInstance().getDaoSession().getTenantDao().load(orgId);

            // An organization that is unknown or lacks HasBologna gets a plain failure before any
            // session check.
            if (tenant == null || tenant.getHasBologna() == null || !tenant.getHasBologna()) {
                return new NetworkResponse(false);
            }

            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                return new NetworkResponse(false, -998);
            }

            NetworkResponse response = NetworkDelegate.getInstance()
                    .getMyKnownContacts(context, authToken.getToken(), orgId);

            if (response.success) {
                List<TenantSocialProfile> profiles = (List<TenantSocialProfile>) response.data;
                Set<String> defunctUserIds = new HashSet<>();

                Map<String, TenantSocialProfile> profileMap = new HashMap<>();

                TenantSocialProfileDao profileDao = ApplicationManager.getInstance().getDaoSession().getTenantSocialProfileDao();

                for (TenantSocialProfile profile : profiles) {
                    profile.setIsKnownContact(true);
                    // The map is keyed by user ID, so a user listed twice keeps the later entry.
                    profileMap.put(profile.getUserId(), profile);
                }

                List<TenantSocialProfile> locallySavedProfiles = profileDao.queryBuilder().where(
                        TenantSocialProfileDao.Properties.TenantId.eq(orgId)).list();

                for (TenantSocialProfile localProfile : locallySavedProfiles) {
                    if (!profileMap.containsKey(localProfile.getUserId())) {
                        defunctUserIds.add(localProfile.getUserId());
                    } else {
                        TenantSocialProfile retainedProfile = profileMap.get(localProfile.getUserId());
                        // Replacement rows carry over the local row's key and its locally recorded
                        // LastViewedConversation.
                        retainedProfile.setId(localProfile.getId());
                        retainedProfile.setLastViewedConversation(localProfile.getLastViewedConversation());
                    }
                }

                // Only this organization's rows are considered; its users absent from the response
                // are deleted.
                if (!defunctUserIds.isEmpty()) {
                    profileDao.queryBuilder().where(TenantSocialProfileDao.Properties.TenantId.eq(orgId),
                            TenantSocialProfileDao.Properties.UserId.in(defunctUserIds))
                            .buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
                    Log.v(TAG, "Deleted " + defunctUserIds.size() + " old known contacts that were no longer present in the API's data");
                }

                profileDao.insertOrReplaceInTx(profileMap.values());
                // The broadcast is sent from the calling thread, which for FetchKnownContactsTask
                // is its background thread.
                ApplicationManager.getInstance().sendUpdateBroadcast(
                        "RD_Palermo_Messages", orgId, null, true);
            } else {
                Log.e(TAG, "Known contacts data import for organization " + orgId + " failed");
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to download known contacts data for organization " + orgId + " from API: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Performs a user search.
     *
     * @param context The current context.
     * @param scopeId The scope ID passed to the API.
     * @param term    The search terms.
     * @param params  Optional additional search parameters.
     * @return The response from the API.
     */
    @NonNull
    public NetworkResponse searchForUsers(
            Context context,
            @NonNull Long scopeId,
            @NonNull String term,
            @Nullable String params) {
        try {

            NetworkResponse response;

            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                return new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().searchForUsers(context,
                        authToken.getToken(), scopeId, term, params);
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to perform user search: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Gets the current social stats for an event item.
     *
     * @param context     The current context
     * @param eventItemId The ID of the event item to look up social stats for.
     * @return The response from the API, including the structured social stats, if the request
     * succeeded.
     */
    @NonNull
    public NetworkResponse getEventItemSocialStats(Context context, Long eventItemId) {
        NetworkResponse response;

        try {
            // validateSession is only attempted when a complete token is held; otherwise the stats
            // are requested without a token. A failed request goes through onAPIRequestFailed
            // either way.
            if (authToken == null || !authToken.isComplete() || !validateSession(context)) {
                response = NetworkDelegate.getInstance().getEventItemSocialStats(
                        context, null, eventItemId);
            } else {
                response = NetworkDelegate.getInstance().getEventItemSocialStats(
                        context, authToken.getToken(), eventItemId);
            }

            if (!response.success) {
                Log.e(TAG, "Failed to retrieve event item social stats: " + response.statusCode);
                onAPIRequestFailed(context, response);
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to retrieve event item social stats: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Sends a post to the social timeline on behalf of the logged-in user and stores the created
     * post locally, unless it already exists.
     *
     * @param context     The current context
     * @param eventId     The event ID whose timeline the post should be sent to.
     * @param content     The text (body) of the post.
     * @param photoUrl    The URL of a photo that should be associated with this post. Optional.
     * @param eventItemId The event item the post belongs to. Optional.
     * @param orgId       The organization ID passed to the API. Optional.
     * @return The response from the API.
     */
    @NonNull
    public NetworkResponse postToTimeline(Context context,
                                          Long eventId,
                                          String content,
                                          String photoUrl,
                                          Long eventItemId,
                                          Long orgId) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().postToTimeline(context, authToken.getToken(),
                        content, eventId, photoUrl, eventItemId, orgId);

                if (response.success) {
                    JSONObject json = new JSONObject((String) response.data);
                    String postId = Tools.optString(json, "id");
                    long expectedEventId = json.optLong("eventID");
                    String userId = Tools.optString(json, "posterID");
                    String responseContent = Tools.optString(json, "content");
                    String responsePhotoUrl = Tools.optString(json, "photoURL");
                    Long responseTimestamp = json.optLong("timestamp");
                    JSONObject responseEventItem = json.optJSONObject("eventItem");
                    // Stays 0 when the response has no eventItem.
                    long responseEventItemId = 0;
                    String responseEventItemName = null;
                    String responseEventItemType = null;

                    if (responseEventItem != null) {
                        responseEventItemId = responseEventItem.optLong("id");
                        responseEventItemName = Tools.optString(responseEventItem, "name");
                        responseEventItemType = Tools.optString(responseEventItem, "type");
                    }

                    Date timelineDate = Tools.parseDateString(Tools.optString(json, "postedOn"),
                            new Date());
                    Date latestContentDate = Tools.parseDateString(Tools.optString(json, "latestContentOn"),
                            new Date());
                    boolean isRemoved = json.optBoolean("isRemoved");
                    TimelinePostDao dao = ApplicationManager.getInstance().getDaoSession()
                            .getTimelinePostDao();

                    TimelinePost post = new TimelinePost(postId, expectedEventId, userId,
                            responseContent, responsePhotoUrl, responseEventItemId,
                            responseEventItemType, responseEventItemName,
                            timelineDate, responseTimestamp, latestContentDate,
                            0, 0, false, isRemoved, false);

                    TimelinePost existing = dao.queryBuilder().where(
                            TimelinePostDao.Properties.Id.eq(postId)).unique();

                    // A timeline pull that ran in the meantime may already have stored the post.
                    // In that case the existing row is kept rather than overwritten.
                    if (existing != null) {
                        Log.w(TAG, "Database record already exists for newly-created timeline post; not adding again.");
                    } else {
                        dao.insert(post);
                    }
                } else {
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to send timeline post to API: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Posts a comment to a timeline post and stores the created comment locally, unless it
     * already exists.
     *
     * @param context        The current context
     * @param timelinePostId The ID of the timeline post to comment to.
     * @param content        The content of the comment.
     * @return The response from the API.
     */
    @NonNull
    public NetworkResponse postTimelineComment(Context context, String timelinePostId, String content) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                // The client generates the comment ID sent to the API, but the row stored below
                // uses the ID in the response.
                String testCommentId = UUID.randomUUID().toString();
                response = NetworkDelegate.getInstance().postTimelineComment(context,
                        authToken.getToken(), testCommentId, timelinePostId, content);

                if (response.success) {
                    JSONObject json = new JSONObject((String) response.data);
                    String commentId = Tools.optString(json, "id");
                    String responsePostId = Tools.optString(json, "postID");
                    JSONObject posterJson = json.optJSONObject("poster");
                    String responseUserId = posterJson != null ?
                            Tools.optString(posterJson, "userID") : null;
                    String responseContent = Tools.optString(json, "content");
                    Date postedOn = Tools.parseDateString(Tools.optString(json, "postedOn"),
                            new Date());
                    boolean isRemoved = json.optBoolean("isRemoved");

                    TimelineCommentDao commentDao = ApplicationManager.getInstance().getDaoSession()
                            .getTimelineCommentDao();

                    TimelineComment newComment = new TimelineComment(
                            commentId, responsePostId, responseUserId, responseContent,
                            postedOn, isRemoved, false);
                    TimelineComment existingComment = commentDao.queryBuilder().where(
                            TimelineCommentDao.Properties.Id.eq(commentId)).unique();

                    if (existingComment != null) {
                        Log.w(TAG, "Database record already exists for newly-created timeline comment; not adding again.");
                    } else {
                        commentDao.insert(newComment);
                    }
                } else {
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to push social participation status to API: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Likes a timeline post as the currently-logged in user.
     *
     * @param context        The current context
     * @param timelinePostId The ID of the timeline post to like.
     * @return The response from the API.
     */
    @NonNull
    public NetworkResponse likeTimelinePost(Context context, String timelinePostId) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().likeTimelinePost(context,
                        authToken.getToken(), timelinePostId);

                if (!response.success) {
                    Log.e(TAG, "Failed to like timeline post: " + response.statusCode);
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to like timeline post: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Unlikes a timeline post as the currently-logged in user.
     *
     * @param context        The current context
     * @param timelinePostId The ID of the timeline post to unlike.
     * @return The response from the API.
     */
    @NonNull
    public NetworkResponse unlikeTimelinePost(Context context, String timelinePostId) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().unlikeTimelinePost(context,
                        authToken.getToken(), timelinePostId);

                if (!response.success) {
                    Log.e(TAG, "Failed to unlike timeline post: " + response.statusCode);
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to unlike timeline post: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Reports a timeline post as the currently-logged in user.
     *
     * @param context        The current context
     * @param timelinePostId The ID of the timeline post to report.
     * @param reason         The reason for reporting the timeline post.
     * @return The response from the API.
     */
    @NonNull
    public NetworkResponse reportTimelinePost(Context context, String timelinePostId, String reason) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().reportTimelinePost(context,
                        authToken.getToken(), timelinePostId, reason);

                if (!response.success) {
                    Log.e(TAG, "Failed to report timeline post: " + response.statusCode);
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to report timeline post: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Reports a timeline comment as the currently-logged in user.
     *
     * @param context           The current context
     * @param timelineCommentId The ID of the timeline comment to report.
     * @param reason            The reason for reporting the timeline comment.
     * @return The response from the API.
     */
    @NonNull
    public NetworkResponse reportTimelineComment(Context context, String timelineCommentId, String reason) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().reportTimelineComment(context,
                        authToken.getToken(), timelineCommentId, reason);

                if (!response.success) {
                    Log.e(TAG, "Failed to report timeline comment: " + response.statusCode);
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to report timeline comment: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }


    /**
     * Marks the event item as "liked" by the current user account.
     *
     * @param context     The current context
     * @param eventItemId The ID of the event item to mark as liked.
     * @return The response from the API. A 200-class status code indicates success.
     */
    @NonNull
    public NetworkResponse likeEventItem(Context context, Long eventItemId) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().likeEventItem(context, authToken.getToken(), eventItemId);

                if (!response.success) {
                    Log.e(TAG, "Failed to like event item: " + response.statusCode);
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to like event item: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Removes the "liked" mark of the current user account from the event item.
     *
     * @param context     The current context
     * @param eventItemId The ID of the event item to unlike.
     * @return The response from the API. A 200-class status code indicates success.
     */
    @NonNull
    public NetworkResponse unlikeEventItem(Context context, Long eventItemId) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().unlikeEventItem(context, authToken.getToken(), eventItemId);

                if (!response.success) {
                    Log.e(TAG, "Failed to unlike event item: " + response.statusCode);
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to unlike event item: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Deletes an email address from the user's account.
     *
     * @param context      The current context
     * @param emailAddress The email address to delete.
     * @return The response from the API. A 200-class status code indicates success.
     */
    @NonNull
    public NetworkResponse deleteEmail(Context context, String emailAddress) {
        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().deleteEmailAddress(context, authToken.getToken(), emailAddress);

                if (!response.success) {
                    Log.e(TAG, "Failed to delete email address: " + response.statusCode);
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete email address: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Change the Palermo account password.
     *
     * @param context  The current context
     * @param password The current password.
     * @param newPass  The new password.
     * @return The response from the API. A 200-class status code indicates success.
     */
    @NonNull
    public NetworkResponse changePassword(Context context, String password, String newPass) {
        // This check throws before the try, so empty passwords reach the caller as an exception.
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(newPass)) {
            throw new IllegalArgumentException("Both old and new passwords are required.");
        }

        NetworkResponse response;

        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                response = new NetworkResponse(false, -998);
            } else {
                response = NetworkDelegate.getInstance().changeESAccountPassword(context, authToken.getToken(), password, newPass);

                if (response.success) {
                    SharedPreferences settings = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE);
                    // getInstance() returns this object. The new password is stored only after the
                    // server accepted it, so a later credential login uses it.
                    ESAccountInfo account = getInstance().getAccountInfo(context);

                    if (settings != null && account != null) {
                        account.setPassword(newPass);
                        getInstance().setAccountInfo(context, settings, account);
                    } else {
                        Log.e(TAG, "Failed to update password locally.");
                    }
                } else {
                    Log.e(TAG, "Failed to update password: " + response.statusCode);
                    onAPIRequestFailed(context, response);
                }
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, "Failed to update password: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Sends the locally selected event and organization IDs to the API and stores the social
     * participation and selected organizations returned. This must be run on a background thread.
     *
     * @param context The current context
     * @return The response from the API.
     */
    @NonNull
    public NetworkResponse notifyAPIOfSelectedEventsAndOrgs(Context context) {
        try {
            if (!validateSession(context) || authToken == null || !authToken.isComplete()) {
                return new NetworkResponse(false, -998);
            } else {
                DaoSession session = ApplicationManager.getInstance().getDaoSession();

                List<Long> selectedEventIds = new ArrayList<>();
                List<Event> events = session.getEventDao().queryBuilder().where(
                        EventDao.Properties.IsSelected.eq(true)).list();

                // Duplicates are skipped so each ID is sent once.
                for (Event e : events) {
                    Long id = e.getId();

                    if (!selectedEventIds.contains(id))
                        selectedEventIds.add(id);
                }

                List<Long> selectedOrgIds = new ArrayList<>();
                List<SelectedTenant> selectedTenants = ApplicationManager.getInstance().getDaoSession().getSelectedTenantDao().queryBuilder().where(
                        SelectedTenantDao.Properties.IsActive.eq(true)).list();

                for (SelectedTenant t : selectedTenants) {
                    Long id = t.getTenantId();

                    if (!selectedOrgIds.contains(id))
                        selectedOrgIds.add(id);
                }

                NetworkResponse response = NetworkDelegate.getInstance()
                        .notifyAPIOfSelectedEventsAndOrgs(
                                context,
                                authToken.getToken(),
                                selectedEventIds,
                                selectedOrgIds);

                if (response.success) {
                    JSONObject apiResponse = new JSONObject((String) response.data);
                    // Each participation entry is parsed on its own. A bad entry is logged inside
                    // parseSocialParticipation, does not stop the rest, and is not reported to the
                    // caller.
                    JSONArray socialParticipationArray = apiResponse.optJSONArray("socialParticipation");

                    if (socialParticipationArray != null) {
                        for (int i = 0; i < socialParticipationArray.length(); i++) {
                            JSONObject socialParticipationJson = socialParticipationArray.optJSONObject(i);

                            if (socialParticipationJson != null)
                                parseSocialParticipation(socialParticipationJson);
                        }
                    } else {
                        Log.w(TAG, "Social participation was not present in server response to list of selected event IDs");
                    }

                    JSONArray selectedOrgsJson = apiResponse.optJSONArray("selectedOrgs");

                    if (selectedOrgsJson != null) {
                        parseSelectedTenants(selectedOrgsJson);
                    } else {
                        Log.w(TAG, "Selected organizations were not present in server response to list of selected event IDs");
                    }
                } else {
                    Log.e(TAG, "Failed to notify API of selected events on this device: " + response.statusCode);
                    onAPIRequestFailed(context, response);
                }

                return response;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to update password: " + e.getMessage());
        }

        return new NetworkResponse(false);
    }

    /**
     * Parses the JSON block containing the user's social participation data for an event and
     * persists it to local storage.
     *
     * @param json The user's social participation JSON block
     * @return True if the social participation data is successfully parsed.
     */
    private boolean parseSocialParticipation(JSONObject json) {
        if (json == null) {
            throw new IllegalArgumentException("Social participation JSON is required");
        }

        try {
            // A missing eventID reads as 0. Absent booleans default to false. directoryOption is
            // stored as showInDirectory and messagingOption as showNotifications.
            long eventId = json.optLong("eventID");
            boolean isApproved = json.optBoolean("isApproved", false);
            boolean showInDirectory = json.optBoolean("directoryOption", false);
            boolean showNotifications = json.optBoolean("messagingOption", false);
            boolean showEmail = json.optBoolean("showEmail", false);
            String version = Tools.optString(json, "version");
            Date updatedOn = Tools.parseDateString(Tools.optString(json, "updatedOn"), new Date());

            SocialParticipation participationRecord = new SocialParticipation(eventId, isApproved, showInDirectory, showNotifications, showEmail, updatedOn, version);
            ApplicationManager.getInstance().getDaoSession().getSocialParticipationDao().insertOrReplace(participationRecord);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to parse social participation data from server: " + e.getMessage());
        }
        return false;
    }

    /**
     * Attempts to parse the JSON block containing the external identity provider data from the API.
     *
     * @param externalIdentityProviders JSON array of external identify providers
     * @return True if the external identity provider data is successfully parsed
     */
    private boolean parseExternalIdentityProviders(JSONArray externalIdentityProviders) {
        if (externalIdentityProviders == null) {
            throw new IllegalArgumentException("External identity providers JSON is required");
        }

        try {
            List<ExternalIdentityProvider> providers = new ArrayList<>();

            for (int i = 0; i < externalIdentityProviders.length(); i++) {
                JSONObject externalIdentityProviderObj = externalIdentityProviders.optJSONObject(i);

                if (externalIdentityProviderObj != null) {
                    String name = Tools.optString(externalIdentityProviderObj, "name");
                    String auth = Tools.optString(externalIdentityProviderObj, "auth");
                    String provider = Tools.optString(externalIdentityProviderObj, "provider");

                    ExternalIdentityProvider externalIdentityProvider = new ExternalIdentityProvider(name, auth, provider);
                    providers.add(externalIdentityProvider);
                }
            }

            // Delete all records in the table as part of the sync
            ApplicationManager.getInstance().getDaoSession().getExternalIdentityProviderDao().deleteAll();
            // Delete and insert are separate steps, so a failing insert leaves the table empty. An
            // empty array also empties it.
            ApplicationManager.getInstance().getDaoSession().getExternalIdentityProviderDao().insertOrReplaceInTx(providers);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to parse external identity providers list from server: " + e.getMessage());
        }

        return false;
    }

    /**
     * Inserts or updates timeline data received from the API in the local database.
     *
     * @param context              The current context
     * @param eventItemId          The event item the timeline data was requested for. Optional.
     * @param timelinePostSet      The set of posts, comments and likes received from the server
     * @param pendingAsUnpublished If true, received posts that aren't pending mark the matching
     *                             timeline snapshots as outdated, and received pending posts are
     *                             removed from the stored pending IDs.
     */
    public void insertOrUpdateTimelineData(
            Context context,
            Long eventItemId,
            PackedTimelinePostSet timelinePostSet,
            boolean pendingAsUnpublished) {
        if (timelinePostSet == null) {
            throw new IllegalArgumentException("PostSet is required.");
        }

        Collection<PackedTimelinePost> postSet = new ArrayList<>();
        Collection<SocialProfile> posters = new ArrayList<>();
        Collection<TimelinePost> posts = new ArrayList<>();
        Collection<TimelineComment> comments = new ArrayList<>();
        Collection<TimelineLike> likes = new ArrayList<>();
        Set<String> postIds = new HashSet<>();

        DaoSession session = ApplicationManager.getInstance().getDaoSession();
        EventDao eventDao = ApplicationManager.getInstance().getDaoSession().getEventDao();

        if (timelinePostSet.getPosts() != null) {
            postSet = timelinePostSet.getPosts();
        }

        if (timelinePostSet.getPosters() != null) {
            posters = timelinePostSet.getPosters();
        }

        Long timelineEventId = null;

        if (timelinePostSet.getEventId() != null &&
                timelinePostSet.getEventId() > 0L) {
            timelineEventId = timelinePostSet.getEventId();
        }

        if (timelineEventId != null) {
            Event event = eventDao.load(timelineEventId);

            if (event != null) {
                // The cursor is only stored for the main timeline, not for an event item's timeline.
                if ((eventItemId == null || eventItemId == 0) && timelinePostSet.getCursor() != null && timelinePostSet.getCursor() > 0)
                    event.setSocialTimelineCursor(timelinePostSet.getCursor());

                if (timelinePostSet.getPageSize() != null && timelinePostSet.getPageSize() > 0)
                    event.setSocialTimelinePageSize(timelinePostSet.getPageSize());

                if (timelinePostSet.getDiscontinuity() != null && timelinePostSet.getDiscontinuity() > 0) {
                    Log.v(TAG, "API response indicates a discontinuity at " + timelinePostSet.getDiscontinuity());
                    event.setLastSocialTimelineDiscontinuity(timelinePostSet.getDiscontinuity());
                    QueryBuilder<TimelinePost> discontinuityQuery = session.getTimelinePostDao().queryBuilder().where(
                            TimelinePostDao.Properties.EventId.eq(timelineEventId),
                            TimelinePostDao.Properties.Timestamp.lt(timelinePostSet.getDiscontinuity()));

                    if (eventItemId != null && eventItemId > 0) {
                        discontinuityQuery.where(TimelinePostDao.Properties.EventItemId.eq(eventItemId));
                    }

                    discontinuityQuery.buildDelete().executeDeleteWithoutDetachingEntities();
                }

                eventDao.update(event);

                Event selectedEvent = ApplicationManager.getInstance().getSelectedEvent();

                if (selectedEvent != null && selectedEvent.getId() != null && selectedEvent.getId().equals(timelineEventId)) {
                    ApplicationManager.getInstance().setSelectedEvent(event);
                }
            }
        }

        for (PackedTimelinePost timelinePost : postSet) {
            posts.add(timelinePost.getPost());
            comments.addAll(timelinePost.getComments());
            likes.addAll(timelinePost.getLikes());
            postIds.add(timelinePost.getPost().getId());
        }

        if (!posters.isEmpty()) {
            // A response without an event ID takes it from the first poster. That ID then scopes
            // the profile check, the pending-post step and the snapshot step.
            if (timelineEventId == null) {
                SocialProfile firstPoster = posters.iterator().next();
                timelineEventId = firstPoster.getEventId();
            }

            SocialProfileDao profileDao = session.getSocialProfileDao();
            Set<String> userIds = new HashSet<>();
            List<SocialProfile> completeProfiles = new ArrayList<>();

            List<SocialProfile> existingEventProfiles = profileDao.queryBuilder()
                    .where(SocialProfileDao.Properties.EventId.eq(timelineEventId)).list();

            for (SocialProfile existingProfile : existingEventProfiles)
                if (!TextUtils.isEmpty(existingProfile.getUserId())) {
                    userIds.add(existingProfile.getUserId());
                }

            // Only posters without a stored profile for the event are added
            for (SocialProfile poster : posters) {
                if (!TextUtils.isEmpty(poster.getUserId()) &&
                        !userIds.contains(poster.getUserId())) {
                    completeProfiles.add(poster);
                    userIds.add(poster.getUserId());
                }
            }

            if (!completeProfiles.isEmpty())
                profileDao.insertOrReplaceInTx(completeProfiles);

        }

        // Comments and likes of the received posts are deleted before the replace, so ones gone on
        // the server disappear locally. Posts not in this page keep theirs.
        if (!postSet.isEmpty()) {
            // Delete stale items
            session.getTimelineCommentDao().queryBuilder().where(
                    TimelineCommentDao.Properties.TimelinePostId.in(postIds)).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();

            session.getTimelineLikeDao().queryBuilder().where(
                    TimelineLikeDao.Properties.TimelinePostId.in(postIds)).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();

            session.getTimelinePostDao().insertOrReplaceInTx(posts);
            session.getTimelineCommentDao().insertOrReplaceInTx(comments);
            session.getTimelineLikeDao().insertOrReplaceInTx(likes);
        }

        // Example: with pending IDs {a, b} and posts a and c received, a is dropped from the
        // pending set, leaving {b}. Post c marks the event's whole-timeline snapshots, and those
        // of c's event item, as outdated.
        if (pendingAsUnpublished) {
            Set<String> pendingIds = SettingsManager.getPendingTimelinePostIds(context, timelineEventId);
            Set<String> outdatedPostIds = new HashSet<>();
            Set<Long> outdatedEventItemIds = new HashSet<>();
            Set<String> leftoverPendingIds = new HashSet<>();
            leftoverPendingIds.addAll(pendingIds);
            boolean pendingPostsReported = false;

            for (TimelinePost timelinePost : posts) {
                if (pendingIds.contains(timelinePost.getId())) {
                    leftoverPendingIds.remove(timelinePost.getId());
                    pendingPostsReported = true;
                } else {
                    outdatedPostIds.add(timelinePost.getId());

                    if (timelinePost.getEventItemId() != null &&
                            timelinePost.getEventItemId() > 0L) {
                        outdatedEventItemIds.add(timelinePost.getEventItemId());
                    }
                }
            }

            if (!outdatedPostIds.isEmpty()) {
                // greenDAO ANDs this event condition with the whereOr group below: EventId = event
                // AND (EventItemId IS NULL OR = 0 OR IN the affected items).
                QueryBuilder<TimelineSnapshot> query = session.getTimelineSnapshotDao().queryBuilder().where(
                        TimelineSnapshotDao.Properties.EventId.eq(timelineEventId));

                // Snapshots of the whole timeline and of the affected event items are outdated.
                query.whereOr(
                        TimelineSnapshotDao.Properties.EventItemId.isNull(),
                        TimelineSnapshotDao.Properties.EventItemId.eq(0L),
                        TimelineSnapshotDao.Properties.EventItemId.in(outdatedEventItemIds));

                List<TimelineSnapshot> outdatedSnapshots = query.list();

                for (TimelineSnapshot snapshot : outdatedSnapshots) {
                    snapshot.setIsOutdated(true);
                }

                session.getTimelineSnapshotDao().updateInTx(outdatedSnapshots);
            }

            // The pending set is rewritten only when at least one pending post came back.
            if (pendingPostsReported) {
                SettingsManager.setPendingTimelinePostIds(context, timelineEventId, leftoverPendingIds);
            }
        }

        // Removed posts are flagged rather than deleted, both in the posts table and in the
        // snapshot copies. IDs not stored locally are ignored.
        if (timelinePostSet.getRemovedPostIds() != null && !timelinePostSet.getRemovedPostIds().isEmpty()) {
            Set<String> removedIds = new HashSet<>();

            for (String id : timelinePostSet.getRemovedPostIds()) {
                removedIds.add(id);
            }

            List<TimelinePost> removedPosts = session.getTimelinePostDao().queryBuilder().where(
                    TimelinePostDao.Properties.Id.in(removedIds)).list();

            for (TimelinePost removedPost : removedPosts) {
                removedPost.setIsRemoved(true);
            }

            session.getTimelinePostDao().updateInTx(removedPosts);

            List<TimelineSnapshotPost> removedSnapshotPosts = session.getTimelineSnapshotPostDao().queryBuilder().where(
                    TimelineSnapshotPostDao.Properties.PostId.in(removedIds)).list();

            for (TimelineSnapshotPost removedSnapshotPost : removedSnapshotPosts) {
                removedSnapshotPost.setIsRemoved(true);
            }

            session.getTimelineSnapshotPostDao().updateInTx(removedSnapshotPosts);
        }
    }

    /**
     * Inserts or updates messages received from the API in the local database, adds missing
     * social profiles for the other participants, and stores the new "current through" marker.
     *
     * @param context         The current context
     * @param conversationSet The set of conversations received from the server
     * @param orgId           The organization the messages were requested for. Optional.
     * @param eventId         The event the messages were requested for. Optional.
     * @param otherUserId     The other user the messages were requested for. Optional.
     */
    @NonNull
    private NetworkResponse insertOrUpdateMessages(Context context,
                                                   PackedConversationSet conversationSet,
                                                   Long orgId,
                                                   Long eventId,
                                                   String otherUserId
    ) {
        // A missing set or conversation list counts as a failure even though the API reported
        // success.
        if (conversationSet == null || conversationSet.getConversations() == null) {
            Log.e(TAG, "Server response to request for user messages indicated success, but the response couldn't be validated");
            return new NetworkResponse(false);
        }

        MessageDao messageDao = ApplicationManager.getInstance().getDaoSession().getMessageDao();
        List<PackedConversation> conversations = conversationSet.getConversations();

        List<Message> messages = new ArrayList<>();
        SocialProfileDao eventProfileDao = ApplicationManager.getInstance().getDaoSession().getSocialProfileDao();
        Set<String> knownEventUserIds = new HashSet<>();
        List<SocialProfile> missingEventProfiles = new ArrayList<>();

        TenantSocialProfileDao tenantProfileDao = ApplicationManager.getInstance().getDaoSession().getTenantSocialProfileDao();
        Set<String> knownOrgUserIds = new HashSet<>();
        List<TenantSocialProfile> missingOrgProfiles = new ArrayList<>();

        List<SocialProfile> allEventProfiles;
        List<TenantSocialProfile> allOrgProfiles;

        // Known-user lookups follow the request's scope. They use the event or organization when
        // given, narrow to the other user for a single thread, and otherwise load every stored
        // profile.
        if (eventId != null && eventId > 0L) {
            if (TextUtils.isEmpty(otherUserId)) {
                allEventProfiles = eventProfileDao.queryBuilder().where(SocialProfileDao.Properties.EventId.eq(eventId)).list();
            } else {
                allEventProfiles = eventProfileDao.queryBuilder().where(SocialProfileDao.Properties.EventId.eq(eventId),
                        SocialProfileDao.Properties.UserId.eq(otherUserId)).list();
            }
        } else {
            if (TextUtils.isEmpty(otherUserId)) {
                allEventProfiles = eventProfileDao.loadAll();
            } else {
                allEventProfiles = eventProfileDao.queryBuilder().where(SocialProfileDao.Properties.UserId.eq(otherUserId)).list();
            }
        }

        if (orgId != null && orgId > 0L) {
            if (TextUtils.isEmpty(otherUserId)) {
                allOrgProfiles = tenantProfileDao.queryBuilder()
                        .where(TenantSocialProfileDao.Properties.TenantId.eq(orgId)).list();
            } else {
                allOrgProfiles = tenantProfileDao.queryBuilder()
                        .where(TenantSocialProfileDao.Properties.TenantId.eq(orgId),
                                TenantSocialProfileDao.Properties.UserId.eq(otherUserId)).list();
            }
        } else {
            if (TextUtils.isEmpty(otherUserId)) {
                allOrgProfiles = tenantProfileDao.loadAll();
            } else {
                allOrgProfiles = tenantProfileDao.queryBuilder()
                        .where(TenantSocialProfileDao.Properties.UserId.eq(otherUserId)).list();
            }
        }

        for (SocialProfile profile : allEventProfiles) {
            knownEventUserIds.add(profile.getUserId());
        }

        for (TenantSocialProfile profile : allOrgProfiles) {
            knownOrgUserIds.add(profile.getUserId());
        }

        for (PackedConversation conversation : conversations) {
            messages.addAll(conversation.getMessages());

            // On a discontinuity in a single thread, the locally stored messages of that thread are deleted.
            if (conversation.getDiscontinuity() != null && conversation.getDiscontinuity() > 0 &&
                    !TextUtils.isEmpty(otherUserId) &&
                    ((eventId != null && eventId > 0) || (orgId != null && orgId > 0))) {
                QueryBuilder<Message> messageQuery = messageDao.queryBuilder().where(MessageDao.Properties.OtherPartyId.eq(otherUserId));

                if (eventId != null && eventId != 0L) {
                    messageQuery.where(MessageDao.Properties.EventId.eq(eventId));
                } else {
                    // The resulting condition reads TenantId = orgId AND (EventId IS NULL OR
                    // EventId = 0), because greenDAO ANDs a whereOr group with the conditions
                    // added before it.
                    messageQuery.where(MessageDao.Properties.TenantId.eq(orgId)).whereOr(
                            MessageDao.Properties.EventId.isNull(),
                            MessageDao.Properties.EventId.eq(0L));
                }

                messageQuery.buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
            }

            // Finds the newest outgoing message in each conversation. Example: with outgoing
            // messages at 1000 and 1500, 1500 is stored, and incoming messages of that thread
            // stamped below 1500 are marked read further down.
            Long latestPostedTime = 0L;
            Message latestPost = null;

            for (Message message : conversation.getMessages()) {
                if (latestPostedTime < message.getTimestamp() && message.getIsOutgoing()) {
                    latestPostedTime = message.getTimestamp();
                    latestPost = message;
                }
            }

            if (latestPostedTime > 0) {
                SettingsManager.setLastOutgoingMessageTimestamp(
                        context, latestPost.getEventId(), latestPost.getOtherPartyId(), latestPostedTime);
            }

            // An event conversation takes precedence. An organization placeholder is only added
            // when the conversation has no positive event ID.
            if (conversation.getEventId() != null &&
                    conversation.getEventId() > 0 &&
                    !knownEventUserIds.contains(conversation.getOtherUserId())) {
                SocialProfile newProfile = new SocialProfile(conversation.getOtherUserId(),
                        conversation.getEventId(),
                        null,
                        conversation.getOtherUserId(),
                        null,
                        conversation.getOtherUserGivenName(),
                        conversation.getOtherUserFamilyName(),
                        conversation.getOtherUserTitle(),
                        conversation.getOtherUserOrganization(),
                        null,
                        null,
                        null,
                        conversation.getOtherUserPictureUrl(),
                        null,
                        null,
                        null,
                        true,
                        false,
                        true,
                        null);
                missingEventProfiles.add(newProfile);
                // Adding the user to the known set stops later conversations with the same user in
                // this batch from creating duplicate placeholders.
                knownEventUserIds.add(conversation.getOtherUserId());
            } else if (conversation.getTenantId() != null &&
                    conversation.getTenantId() > 0 &&
                    !knownOrgUserIds.contains(conversation.getOtherUserId())) {

                TenantSocialProfile newProfile = new TenantSocialProfile(null,
                        conversation.getOtherUserId(),
                        conversation.getTenantId(),
                        conversation.getOtherUserGivenName(),
                        conversation.getOtherUserFamilyName(),
                        conversation.getOtherUserTitle(),
                        conversation.getOtherUserOrganization(),
                        conversation.getOtherUserPictureUrl(),
                        null,
                        true,
                        false,
                        false,
                        null);
                missingOrgProfiles.add(newProfile);
                knownOrgUserIds.add(conversation.getOtherUserId());
            }
        }

        if (!missingEventProfiles.isEmpty()) {
            eventProfileDao.insertOrReplaceInTx(missingEventProfiles);
        }

        if (!missingOrgProfiles.isEmpty()) {
            tenantProfileDao.insertOrReplaceInTx(missingOrgProfiles);
        }

        // IDs of all locally stored messages
        Map<String, Object> knownIds = new HashMap<>();

        for (Message knownMessage : messageDao.loadAll()) {
            if (!knownIds.containsKey(knownMessage.getId())) {
                knownIds.put(knownMessage.getId(), null);
            }
        }

        // Server copies replace the local rows at the end of this method, so the local read state
        // is collected first and reapplied. Its scope matches the request: by event, else by
        // organization, narrowed to the other user for a single thread.
        Map<String, Object> readMessageIds = new HashMap<>();
        QueryBuilder<Message> messageQuery = messageDao.queryBuilder().where(MessageDao.Properties.IsRead.eq(true));

        if (eventId != null && eventId != 0L) {
            messageQuery.where(MessageDao.Properties.EventId.eq(eventId));
        } else if (orgId != null && orgId != 0L) {
            messageQuery.where(MessageDao.Properties.TenantId.eq(orgId));
        }

        if (!TextUtils.isEmpty(otherUserId)) {
            messageQuery.where(MessageDao.Properties.OtherPartyId.eq(otherUserId));
        }

        List<Message> readMessages = messageQuery.list();
        for (Message readMessage : readMessages)
            if (!readMessageIds.containsKey(readMessage.getId())) {
                readMessageIds.put(readMessage.getId(), null);
            }

        List<Message> unreadMessagesToMark = new ArrayList<>();

        for (Message message : messages) {
            // Messages older than the last outgoing message of the thread count as read
            if (message.getTimestamp() < SettingsManager.getLastOutgoingMessageTimestamp(
                    context, message.getEventId(), message.getOtherPartyId())) {
                message.setIsRead(true);
            }

            if (message.getIsOutgoing() || readMessageIds.containsKey(message.getId())) {
                message.setIsRead(true);
            }

            if (!message.getIsOutgoing() &&
                    !knownIds.containsKey(message.getId()) &&
                    !readMessageIds.containsKey(message.getId()) &&
                    !message.getIsRead()) {
                unreadMessagesToMark.add(message);
            }
        }

        Collections.sort(unreadMessagesToMark, new Comparator<Message>() {
            @Override
            public int compare(Message mA, Message mB) {
                // Newest first
                return mB.getSentOn().compareTo(mA.getSentOn());
            }
        });

        // The "current through" marker is only stored for requests that aren't limited to one thread.
        if (TextUtils.isEmpty(otherUserId) &&
                conversationSet.getCurrentThrough() != null &&
                conversationSet.getCurrentThrough() > 0) {
            // The event marker is chosen over the organization marker, which is chosen over the
            // account-wide one. For event 42 the key is ESPROFILELATESTMESSAGE_42; for
            // organization 42 it is ESPROFILELATESTMESSAGE_ORG_42.
            if (eventId != null && eventId > 0) {
                setLatestEventMessageTimestamp(
                        context,
                        eventId,
                        conversationSet.getCurrentThrough());
            } else if (orgId != null && orgId > 0) {
                setLatestOrgMessageTimestamp(
                        context,
                        orgId,
                        conversationSet.getCurrentThrough());
            } else {
                setLatestMessageTimestamp(
                        context,
                        conversationSet.getCurrentThrough());
            }
        }

        // Rows with the same key are replaced by the server copies, which by now carry the read
        // flags applied above.
        messageDao.insertOrReplaceInTx(messages);

        return new NetworkResponse(true);
    }

    /**
     * Builds a list of Conversation objects for the local data for a specific event ID.
     *
     * @param eventId The ID of the event for which you want conversations.
     * @return A list of Conversation objects.
     */
    @NonNull
    public List<Conversation> getConversationsForEvent(@NonNull Long eventId) {
        MessageDao messageDao = ApplicationManager.getInstance().getDaoSession().getMessageDao();
        List<Conversation> conversations = new ArrayList<>();
        List<Message> userMessages = messageDao.queryBuilder().where(MessageDao.Properties.EventId.eq(eventId)).list();
        List<String> conversationParticipantIds = new ArrayList<>();

        for (Message userMessage : userMessages) {

            if (userMessage.getOtherPartyId() == null) {
                Log.e(TAG, "OtherPartyID was null for message ID " + userMessage.getId());
                continue;
            }

            if (!conversationParticipantIds.contains(userMessage.getOtherPartyId())) {
                // The participant is recorded even when no conversation could be built. Later
                // messages from that user then take the branch below, find no match, and try to
                // build one again.
                conversationParticipantIds.add(userMessage.getOtherPartyId());
                Conversation newConversation = createNewConversationFromMessage(userMessage, false);

                if (newConversation != null) {
                    conversations.add(newConversation);
                }
            } else {
                // This user is already in a conversation; find and update it.
                Conversation conversationToReplace = null;
                int conversationToReplaceIndex = 0;

                for (Conversation testConversation : conversations) {
                    try {
                        SocialProfileContainer profile = testConversation.getOtherUserProfile();

                        if (profile == null) {
                            continue;
                        }

                        if (profile.getUserId().equals(userMessage.getOtherPartyId())) {
                            conversationToReplace = testConversation;
                            conversationToReplaceIndex = conversations.indexOf(testConversation);
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to add message to conversation: " + e.getMessage());
                    }
                }

                if (conversationToReplace != null) {
                    conversationToReplace.getMessages().add(userMessage);

                    // The latest timestamp only moves forward, so message order in the query does
                    // not matter.
                    if (userMessage.getSentOn().after(conversationToReplace.getLatestMessageTimestamp())) {
                        conversationToReplace.setLatestMessageTimestamp(userMessage.getSentOn());
                    }

                    // A null read flag counts as unread.
                    if (userMessage.getIsRead() == null || !userMessage.getIsRead()) {
                        conversationToReplace.setUnreadMessageCount(conversationToReplace.getUnreadMessageCount() + 1);
                    }

                    conversations.set(conversationToReplaceIndex, conversationToReplace);
                } else {
                    Conversation newConversation = createNewConversationFromMessage(userMessage, false);

                    if (newConversation != null) {
                        conversations.add(newConversation);
                    }
                }
            }
        }

        return conversations;
    }

    /**
     * Builds a list of Conversation objects for the local data of an organization: messages of
     * the organization without an event, and messages of the organization's events.
     *
     * @param orgId The ID of the organization for which you want conversations.
     * @return A list of Conversation objects.
     */
    @NonNull
    public List<Conversation> getConversationsForOrg(@NonNull Long orgId) {
        MessageDao messageDao = ApplicationManager.getInstance().getDaoSession().getMessageDao();
        List<Conversation> conversations = new ArrayList<>();

        List<Event> orgEvents = ApplicationManager.getInstance()
                .getDaoSession().getEventDao().queryBuilder().where(EventDao.Properties.TenantId.eq(orgId)).list();
        Set<Long> orgEventIds = new HashSet<>();

        for (Event orgEvent : orgEvents) {
            orgEventIds.add(orgEvent.getId());
        }

        QueryBuilder<Message> messageQuery = messageDao.queryBuilder();
        // Selects messages with TenantId = orgId and no event, plus any message belonging to one
        // of the organization's events.
        WhereCondition orgQuery = messageQuery.and(MessageDao.Properties.TenantId.eq(orgId),
                MessageDao.Properties.EventId.isNull());
        WhereCondition eventsQuery = MessageDao.Properties.EventId.in(orgEventIds);
        messageQuery.whereOr(orgQuery, eventsQuery);
        List<Message> userMessages = messageQuery.list();
        List<String> conversationParticipantIds = new ArrayList<>();

        for (Message userMessage : userMessages) {

            if (userMessage.getOtherPartyId() == null) {
                Log.e(TAG, "OtherPartyID was null for message ID " + userMessage.getId());
                continue;
            }

            if (!conversationParticipantIds.contains(userMessage.getOtherPartyId())) {
                Conversation newConversation = createNewConversationFromMessage(userMessage, true);

                if (newConversation != null) {
                    // Unlike the event version, the participant is recorded only once a
                    // conversation exists.
                    conversationParticipantIds.add(userMessage.getOtherPartyId());
                    conversations.add(newConversation);
                }
            } else {
                // This user is already in a conversation; find and update it.
                Conversation conversationToReplace = null;
                int conversationToReplaceIndex = 0;

                for (Conversation testConversation : conversations) {
                    try {
                        SocialProfileContainer profile = testConversation.getOtherUserProfile();

                        if (profile == null) {
                            continue;
                        }

                        if (profile.getUserId().equals(userMessage.getOtherPartyId())) {
                            conversationToReplace = testConversation;
                            conversationToReplaceIndex = conversations.indexOf(testConversation);
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to add message to conversation: " + e.getMessage());
                    }
                }

                if (conversationToReplace != null) {
                    conversationToReplace.getMessages().add(userMessage);

                    if (userMessage.getSentOn().after(conversationToReplace.getLatestMessageTimestamp())) {
                        conversationToReplace.setLatestMessageTimestamp(userMessage.getSentOn());
                    }

                    if (userMessage.getIsRead() == null || !userMessage.getIsRead()) {
                        conversationToReplace.setUnreadMessageCount(conversationToReplace.getUnreadMessageCount() + 1);
                    }

                    conversations.set(conversationToReplaceIndex, conversationToReplace);
                } else {
                    Conversation newConversation = createNewConversationFromMessage(userMessage, true);

                    if (newConversation != null) {
                        conversations.add(newConversation);
                    }
                }
            }
        }

        return conversations;
    }

    /**
     * Creates a new Conversation object from a message.
     *
     * @param message           The message to base the newly-created conversation from.
     * @param isOrgConversation If true, the organization profile of the other user is looked up
     *                          first.
     * @return A newly-created Conversation object, or null if no profile of the other user exists.
     */
    @Nullable
    private Conversation createNewConversationFromMessage(Message message, boolean isOrgConversation) {
        Conversation newConversation = new Conversation();
        List<Message> conversationMessages = new ArrayList<>();
        conversationMessages.add(message);
        newConversation.setMessages(conversationMessages);
        SocialProfileContainer otherUserProfile = null;

        // For organization conversations, check the organization profile first.
        if (isOrgConversation &&
                (message.getTenantId() != null &&
                        message.getTenantId() > 0L)) {
            try {
                TenantSocialProfile tenantSocialProfile = ApplicationManager.getInstance().getDaoSession().getTenantSocialProfileDao().queryBuilder().where(
                        TenantSocialProfileDao.Properties.UserId.eq(message.getOtherPartyId()),
                        TenantSocialProfileDao.Properties.TenantId.eq(message.getTenantId())).unique();

                if (tenantSocialProfile != null) {
                    otherUserProfile = new SocialProfileContainer(tenantSocialProfile);
                }

            } catch (DaoException e) {
                Log.e(TAG, "createNewConversationFromMessages: Organization social profile was not unique");
            }
        }

        // Otherwise try the event profile.
        if (otherUserProfile == null &&
                message.getEventId() != null &&
                message.getEventId() > 0L) {
            try {
                SocialProfile socialProfile = ApplicationManager.getInstance().getDaoSession().getSocialProfileDao().queryBuilder().where(
                        SocialProfileDao.Properties.UserId.eq(message.getOtherPartyId()),
                        SocialProfileDao.Properties.EventId.eq(message.getEventId())).unique();

                if (socialProfile != null) {
                    otherUserProfile = new SocialProfileContainer(socialProfile);
                }

            } catch (DaoException e) {
                Log.e(TAG, "createNewConversationFromMessages: Event social profile was not unique");
            }

            // Fall back to the organization profile.
            if (otherUserProfile == null &&
                    message.getTenantId() != null &&
                    message.getTenantId() > 0L) {
                try {
                    TenantSocialProfile tenantSocialProfile = ApplicationManager.getInstance().getDaoSession().getTenantSocialProfileDao().queryBuilder().where(
                            TenantSocialProfileDao.Properties.UserId.eq(message.getOtherPartyId()),
                            TenantSocialProfileDao.Properties.TenantId.eq(message.getTenantId())).unique();

                    if (tenantSocialProfile != null) {
                        otherUserProfile = new SocialProfileContainer(tenantSocialProfile);
                    }

                } catch (DaoException e) {
                    Log.e(TAG, "createNewConversationFromMessages: Organization social profile was not unique");
                }
            }
        }

        // Without a profile there is no conversation, so messages from participants without a
        // stored profile are left out of the list.
        if (otherUserProfile != null) {
            newConversation.setOtherUserProfile(otherUserProfile);
        } else {
            Log.e(TAG, "No social profile was found in createNewConversationFromMessage for user id " +
                    message.getOtherPartyId());
            return null;
        }

        newConversation.setLatestMessageTimestamp(message.getSentOn());
        // Example: a message with a null or false read flag starts the conversation at 1 unread; a
        // read one starts it at 0.
        int unreadCount = message.getIsRead() == null || !message.getIsRead() ? 1 : 0;
        newConversation.setUnreadMessageCount(unreadCount);

        return newConversation;
    }

    /**
     * @return A collection of email addresses at which the account is known.
     */
    public Collection<ESEmailAddress> getEmailAddresses() {
        // Returns a live view of the map, not a copy, so it reflects later changes.
        return emailAddresses.values();
    }

    /**
     * Removes an email addresses from this account.
     *
     * @param emailAddress A non-nullable string with the email address to remove.
     */
    public void removeEmailAddress(String emailAddress) {
        if (TextUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException("The supplied email address was invalid.");
        }

        emailAddresses.remove(emailAddress);
    }

    /**
     * Checks if the given email address has been verified with this user's account.
     *
     * @param emailAddress The non-nullable email address to check.
     * @return {@code True}, if the email address has been associated and verified with this user's
     * account, or {@code False} otherwise.
     */
    public boolean isEmailAddressVerified(String emailAddress) {

        try {
            // containsKey throws NullPointerException for a null address, and the catch turns that
            // into false.
            if (!emailAddresses.containsKey(emailAddress))
                return false;

            return emailAddresses.get(emailAddress).isVerified();
        } catch (Exception e) {
            Log.e(TAG, "Unable to check if email address " + emailAddress + " is verified: " + e.getMessage());
            return false;
        }
    }

    /**
     * Checks if an email address exists in the user's list of favorites.
     *
     * @param emailAddress The email address
     * @return True if the email address is a favorite.
     */
    public boolean isFavoriteEmailAddress(String emailAddress) {
        // The empty check also keeps a null key away from ConcurrentHashMap, which would throw.
        return !TextUtils.isEmpty(emailAddress) && favoriteEmailAddresses.containsKey(emailAddress);
    }

    /**
     * @return The user's favorite email addresses.
     */
    public ConcurrentHashMap<String, Boolean> getFavoriteEmailAddresses() {
        // Returns the internal map itself, so changes made through it alter this manager's
        // favorites.
        return this.favoriteEmailAddresses;
    }

    /**
     * Checks if a user ID exists in the user's list of favorites.
     *
     * @param userId The user ID
     * @return True if the user ID is a favorite.
     */
    public boolean isFavoriteUserId(String userId) {
        if (this.favoriteUserIds == null) {
            createFavoritesLookupTable();
        }

        // favoriteUserIds holds SocialProfile IDs, as filled by createFavoritesLookupTable and
        // setIsFavorite.
        return !TextUtils.isEmpty(userId) && this.favoriteUserIds.containsKey(userId);
    }

    /**
     * Sets/unsets an email address as a favorite, marking the stored record as modified.
     *
     * @param emailAddress The email address
     * @param isFavorite   True to mark as favorite
     */
    public void setIsFavorite(String emailAddress, boolean isFavorite) {
        // The address is used as given. Unlike server data it is not lowercased, and the profile
        // and record lookups match it exactly.
        if (TextUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException("Email address is required");
        }

        if (this.favoriteUserIds == null) {
            createFavoritesLookupTable();
        }

        List<SocialProfile> profiles = ApplicationManager.getInstance().getDaoSession()
                .getSocialProfileDao().queryBuilder().where(SocialProfileDao.Properties.EmailAddress.eq(emailAddress)).list();

        FavoritePersonDao favoritePersonDao = ApplicationManager.getInstance().getDaoSession().getFavoritePersonDao();
        FavoritePerson person = favoritePersonDao.queryBuilder().where(FavoritePersonDao.Properties.EmailAddress.eq(emailAddress)).unique();

        if (person == null) {
            person = new FavoritePerson(emailAddress, isFavorite, new Date(), true);
        } else {
            person.setIsActive(isFavorite);
            person.setUpdatedOn(new Date());
            // isModified marks the row for upload on the next updateProfile.
            // PushProfileChangesToAPITask clears it after a successful upload.
            person.setIsModified(true);
        }

        favoritePersonDao.insertOrReplace(person);

        if (isFavorite) {
            this.favoriteEmailAddresses.put(emailAddress, false);

            for (SocialProfile profile : profiles) {
                this.favoriteUserIds.put(profile.getId(), false);
            }
        } else {
            this.favoriteEmailAddresses.remove(emailAddress);

            for (SocialProfile profile : profiles) {
                this.favoriteUserIds.remove(profile.getId());
            }
        }
    }

    /**
     * Checks if a user ID exists in the user's list of muted users.
     *
     * @param userId The user ID
     * @return True if the user ID is a muted user.
     */
    public boolean isMutedUserId(String userId) {
        return !TextUtils.isEmpty(userId) && this.mutedUserIds.containsKey(userId);
    }

    /**
     * Mutes or unmutes a user ID.
     *
     * @param userId      The user ID
     * @param displayName Muted user display name
     * @param isMuting    True to mute, false to unmute
     */
    public void setIsMuted(String userId, String displayName, boolean isMuting) {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("User ID is required");
        }

        if (isMuting && TextUtils.isEmpty(displayName)) {
            throw new IllegalArgumentException("When muting, display name is required");
        }

        MutedUserDao mutedUserDao = ApplicationManager.getInstance().getDaoSession().getMutedUserDao();
        // unique() throws DaoException if more than one row has this user ID.
        MutedUser existingMute = mutedUserDao.queryBuilder().where(MutedUserDao.Properties.UserId.eq(userId)).unique();

        if (existingMute == null && isMuting) {
            existingMute = new MutedUser(userId, displayName, true, new Date(), true);
        } else if (existingMute != null) {
            existingMute.setIsActive(isMuting);
            existingMute.setUpdatedOn(new Date());
            existingMute.setIsModified(true);
        } else {
            // Unmuting a user who was never muted is an error, not a no-op.
            throw new IllegalStateException("Attempted to unmute user " + userId + ", but no MutedUser record exists.");
        }

        mutedUserDao.insertOrReplace(existingMute);

        if (isMuting) {
            this.mutedUserIds.put(userId, false);
        } else {
            this.mutedUserIds.remove(userId);
        }
    }

    /**
     * Populates the in-memory lookup list of muted users.
     */
    private void createMutedUsersLookupTable() {
        List<MutedUser> mutedUsers =
                ApplicationManager.getInstance().getDaoSession().getMutedUserDao().queryBuilder().where(
                        MutedUserDao.Properties.IsActive.eq(true)).list();

        mutedUserIds.clear();

        for (MutedUser mute : mutedUsers)
            if (mute.getIsActive()) {
                if (!mutedUserIds.containsKey(mute.getUserId()))
                    mutedUserIds.put(mute.getUserId(), false);
            }
    }

    public Set<String> getMutedUsersList() {
        if (mutedUserIds.isEmpty() && !hasInitializedMutedUserList) {
            // Load from the database only once; an empty list may be genuine afterwards.
            createMutedUsersLookupTable();
            hasInitializedMutedUserList = true;
        }

        // Returns a live key view of the map, not a snapshot.
        return mutedUserIds.keySet();
    }

    /**
     * Checks if the user is approved by an event to participate in all social features.
     *
     * @param eventId Event to check for approval
     * @return True if the user is approved for social by the event.
     */
    public boolean isApprovedForSocialFeatures(Long eventId) {
        if (eventId == null) {
            throw new IllegalArgumentException("Event ID is required.");
        }

        try {
            // The built query is cached for the last event asked about; a different event rebuilds
            // it. forCurrentThread below is needed because a built greenDAO query belongs to the
            // thread that built it.
            if (socialParticipation == null ||
                    socialParticipationEventId == null ||
                    !eventId.equals(socialParticipationEventId)) {
                socialParticipation = ApplicationManager.getInstance().getDaoSession().getSocialParticipationDao().queryBuilder().where(
                        SocialParticipationDao.Properties.EventId.eq(eventId)).build();
                socialParticipationEventId = eventId;
            }

            SocialParticipation participation = socialParticipation.forCurrentThread().unique();

            if (participation != null &&
                    participation.getIsApproved() != null &&
                    participation.getIsApproved()) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to load social participation status");
            // Dropping the cached query makes the next call rebuild it.
            socialParticipation = null;
            return false;
        }

        return false;
    }

    /**
     * Checks whether the current app user has a role for an event, org, or both.
     *
     * @param eventId  The ID of the event to check for privileges; one of eventId or tenantId is required.
     * @param tenantId The ID of the organization to check for privileges; one of eventId or tenantId is required.
     * @param roleId   Role needed to access the resource. If this is not specified, this check automatically returns true.
     * @return True if the user is authorized to access the resource.
     */
    public boolean canAccessResource(@Nullable Long eventId, @Nullable Long tenantId, @Nullable String roleId) {
        if (TextUtils.isEmpty(roleId)) {
            return true;
        }

        if (eventId == null && tenantId == null) {
            Log.e(TAG, "No event or organization was specified in order to check the user's access permissions.");
            return false;
        }

        QueryBuilder<UserRole> query = ApplicationManager.getInstance().getDaoSession().getUserRoleDao().queryBuilder().where(
                UserRoleDao.Properties.RoleId.eq(roleId));

        // When both IDs are given, a role must match the event and the organization together.
        if (eventId != null) {
            query.where(UserRoleDao.Properties.EventId.eq(eventId));
        }

        if (tenantId != null) {
            query.where(UserRoleDao.Properties.TenantId.eq(tenantId));
        }

        CountQuery<UserRole> countQuery = query.buildCount();
        return countQuery.forCurrentThread().count() > 0;
    }

    /**
     * Checks whether the current app user has any of a list of roles for an event, org, or both.
     *
     * @param eventId  The ID of the event to check for privileges; one of eventId or tenantId is required.
     * @param tenantId The ID of the organization to check for privileges; one of eventId or tenantId is required.
     * @param roleIds  A list of role IDs needed to access the resource. If this is not specified or is empty,
     *                 this check automatically returns true.
     * @return True if the user is authorized to access the resource.
     */
    public boolean canAccessResource(@Nullable Long eventId, @Nullable Long tenantId, @Nullable JSONArray roleIds) {
        if (roleIds == null || roleIds.length() == 0) {
            return true;
        }

        if (eventId == null && tenantId == null) {
            Log.e(TAG, "No event or organization was specified in order to check the user's access permissions.");
            return false;
        }

        List<String> rolesList = new ArrayList<>();

        for (int i = 0; i < roleIds.length(); i++) {
            String role = Tools.optString(roleIds, i);
            rolesList.add(role);
        }

        QueryBuilder<UserRole> query = ApplicationManager.getInstance().getDaoSession().getUserRoleDao().queryBuilder().where(
                UserRoleDao.Properties.RoleId.in(rolesList));

        if (eventId != null) {
            query.where(UserRoleDao.Properties.EventId.eq(eventId));
        }

        if (tenantId != null) {
            query.where(UserRoleDao.Properties.TenantId.eq(tenantId));
        }

        CountQuery<UserRole> countQuery = query.buildCount();
        return countQuery.forCurrentThread().count() > 0;
    }

    /**
     * Gets the stored marker up to which all of the account's messages are known to be current.
     *
     * @param context Current context
     * @return The stored timestamp, or 0.
     */
    public long getLatestMessageTimestamp(Context context) {
        SharedPreferences settings = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE);

        return settings.getLong(esAccountLatestMessageKey, 0L);
    }

    /**
     * Stores the marker up to which all of the account's messages are known to be current.
     *
     * @param context   Current context
     * @param timestamp The timestamp
     */
    public void setLatestMessageTimestamp(Context context, long timestamp) {
        SharedPreferences settings = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(esAccountLatestMessageKey, timestamp);
        editor.apply();
    }

    /**
     * Gets the stored marker up to which an event's messages are known to be current.
     *
     * @param context Current context
     * @param eventId Event ID to get this value for.
     * @return The stored timestamp, or 0.
     */
    public long getLastEventMessageTimestamp(Context context, long eventId) {
        SharedPreferences settings = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE);

        // Example: event 42 uses the key ESPROFILELATESTMESSAGE_42. It lives in the account file,
        // so terminateUserSession clears it.
        return settings.getLong(esAccountLatestMessageKey + "_" + String.valueOf(eventId), 0L);
    }

    /**
     * Stores the marker up to which an event's messages are known to be current.
     *
     * @param context   Current context
     * @param eventId   Event ID to store this value for.
     * @param timestamp The timestamp
     */
    public void setLatestEventMessageTimestamp(Context context, long eventId, long timestamp) {
        SharedPreferences settings = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(esAccountLatestMessageKey + "_" + String.valueOf(eventId), timestamp);
        editor.apply();
    }

    /**
     * Gets the stored marker up to which an organization's messages are known to be current.
     *
     * @param context Current context
     * @param orgId   Org ID to get this value for.
     * @return The stored timestamp, or 0.
     */
    public long getLastOrgMessageTimestamp(Context context, long orgId) {
        SharedPreferences settings = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE);

        // Example: organization 42 uses ESPROFILELATESTMESSAGE_ORG_42, which keeps organization
        // IDs apart from event IDs.
        return settings.getLong(esAccountLatestMessageKey + "_ORG_" + String.valueOf(orgId), 0L);
    }

    /**
     * Stores the marker up to which an organization's messages are known to be current.
     *
     * @param context   Current context
     * @param orgId     Org ID to store this value for.
     * @param timestamp The timestamp
     */
    public void setLatestOrgMessageTimestamp(Context context, long orgId, long timestamp) {
        SharedPreferences settings = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(esAccountLatestMessageKey + "_ORG_" + String.valueOf(orgId), timestamp);
        editor.apply();
    }

    /**
     * Gets the user profile for the app's current account, if the user is logged in.
     *
     * @param context Current context
     * @return The user's profile, or null if the user isn't logged in.
     */
    @Nullable
    public UserProfile getMyProfile(Context context) {
        if (!isLoggedIn(context))
            return null;

        ESAccountInfo account = getAccountInfo(context);

        // The profile row is found by the stored account ID. Without that ID no profile is
        // returned, even when logged in.
        if (account == null || TextUtils.isEmpty(account.getId())) {
            return null;
        } else {
            return ApplicationManager.getInstance().getDaoSession().getUserProfileDao().load(account.getId());
        }
    }

    /**
     * Starts a background task that uploads local profile modifications, or refreshes the
     * profile from the API if there are none, if the user is currently logged in.
     *
     * @param context Current context
     */
    public void updateProfile(Context context) {

        if (!isLoggedIn(context))
            return;

        // These queries were built in the constructor, so each thread must get its own instance
        // through forCurrentThread.
        List<FavoritePerson> favorites = modifiedFavorites.forCurrentThread().list();
        List<MutedUser> mutes = modifiedMutes.forCurrentThread().list();
        List<SelectedTenant> selectedTenants = modifiedSelectedTenants.forCurrentThread().list();

        // Pending local changes take priority. The profile is refreshed from the API only when
        // nothing is waiting for upload; after a successful upload, the upload task starts the
        // refresh itself.
        if (favorites.isEmpty() &&
                mutes.isEmpty() &&
                selectedTenants.isEmpty()) {
            // Only a running task blocks a new one; a task that is pending or finished is
            // replaced.
            if (refreshProfileFromAPITask == null ||
                    refreshProfileFromAPITask.getStatus() != AsyncTask.Status.RUNNING) {
                refreshProfileFromAPITask = new RefreshProfileFromAPITask(context);
                refreshProfileFromAPITask.execute();
            }
        } else if (pushProfileChangesToAPITask == null ||
                pushProfileChangesToAPITask.getStatus() != AsyncTask.Status.RUNNING) {
            pushProfileChangesToAPITask = new PushProfileChangesToAPITask(
                    context, authToken.getToken(), favorites, mutes, selectedTenants);

            pushProfileChangesToAPITask.execute();
        }
    }

    /**
     * Starts a background task to load new messages from the server for the current account.
     *
     * @param context Current context
     */
    public void fetchAllMessages(Context context) {

        if (!isLoggedIn(context))
            return;

        if (fetchAllMessagesTask == null ||
                fetchAllMessagesTask.getStatus() != AsyncTask.Status.RUNNING) {
            fetchAllMessagesTask = new FetchAllMessagesTask(context);
            fetchAllMessagesTask.execute();
        }
    }

    /**
     * Starts a background task to fetch announcements for an organization.
     *
     * @param context The current context
     * @param orgId   Organization ID to get new alerts for.
     */
    public void fetchOrganizationAnnouncements(Context context, Long orgId) {

        // There is no login check here. One task serves every organization, so a call for another
        // organization while one runs is dropped, not queued.
        if (fetchOrganizationAnnouncementsTask == null ||
                fetchOrganizationAnnouncementsTask.getStatus() != AsyncTask.Status.RUNNING) {
            fetchOrganizationAnnouncementsTask = new FetchOrganizationAnnouncementsTask(context, orgId);
            fetchOrganizationAnnouncementsTask.execute();
        }
    }

    /**
     * Starts a background task to load all known contacts from the server for an org.
     *
     * @param context Current context
     */
    public void fetchKnownContacts(Context context, Long orgId) {

        // One task serves every organization, so a call made while a fetch runs is dropped, not
        // queued.
        if (fetchKnownContactsTask == null ||
                fetchKnownContactsTask.getStatus() != AsyncTask.Status.RUNNING) {
            fetchKnownContactsTask = new FetchKnownContactsTask(context, orgId);
            fetchKnownContactsTask.execute();
        }
    }

    /**
     * Starts a background task to upload the user's modified selected orgs, if the user is
     * currently logged in. The user's profile is refreshed after a successful upload.
     *
     * @param context Current context
     */
    public void updateSelectedOrgs(Context context) {
        if (!isLoggedIn(context))
            return;

        // Only rows marked as modified are uploaded.
        List<SelectedTenant> selectedTenants = modifiedSelectedTenants.list();

        if (!selectedTenants.isEmpty()) {
            if (pushSelectedOrgsToAPITask == null ||
                    pushSelectedOrgsToAPITask.getStatus() != AsyncTask.Status.RUNNING) {
                pushSelectedOrgsToAPITask = new PushSelectedOrgsToAPITask(
                        context, selectedTenants);

                pushSelectedOrgsToAPITask.execute();
            }
        }
    }

    /**
     * While offline this task does nothing, but onPostExecute still sends the profile broadcast.
     */
    private class RefreshProfileFromAPITask extends AsyncTask<Void, Void, Void> {

        private Context context;

        public RefreshProfileFromAPITask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!ApplicationManager.getInstance().isOnline())
                return null;

            // pullProfileFromAPI validates the session again itself; this call only gets the token
            // refreshed first.
            ESAccountManager.this.validateSession(context);

            ESAccountManager.this.pullProfileFromAPI(context);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Sent on the main thread after every run, including offline runs and failed pulls.
            ApplicationManager.getInstance().sendUpdateBroadcast(
                    "RD_Palermo_Profile", null, null, true);
        }
    }

    private class FetchAllMessagesTask extends AsyncTask<Void, Void, NetworkResponse> {

        private Context context;

        public FetchAllMessagesTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // -999 is the same code logged elsewhere as the device being offline.
            if (!ApplicationManager.getInstance().isOnline())
                return new NetworkResponse(false, -999);

            ESAccountManager.this.validateSession(context);

            return ESAccountManager.this.getAllMessages(context);
        }

        @Override
        protected void onPostExecute(NetworkResponse param) {
            super.onPostExecute(param);
            // Sent after every run, whether or not the messages were fetched.
            ApplicationManager.getInstance().sendUpdateBroadcast(
                    "RD_Palermo_Messages", null, null, true);
        }
    }


    private class FetchOrganizationAnnouncementsTask extends AsyncTask<Void, Void, NetworkResponse> {

        private Context context;
        private Long orgId;

        public FetchOrganizationAnnouncementsTask(Context context, Long orgId) {
            this.context = context;
            this.orgId = orgId;
        }

        @Override
        protected NetworkResponse doInBackground(Void... voids) {
            if (!ApplicationManager.getInstance().isOnline())
                return new NetworkResponse(false, -999);

            ESAccountManager.this.validateSession(context);

            return ESAccountManager.this.pullOrganizationAnnouncementsFromAPI(context, orgId, null, null);
        }

        @Override
        protected void onPostExecute(NetworkResponse params) {
            super.onPostExecute(params);

            // Only a successful fetch is broadcast.
            if (params != null && params.success) {
                ApplicationManager.getInstance().sendUpdateBroadcast(
                        "RD_Palermo_TenantAlertsUpdated", orgId, null, true);
            }
        }
    }


    private class FetchKnownContactsTask extends AsyncTask<Void, Void, NetworkResponse> {

        private Context context;
        private Long orgId;

        public FetchKnownContactsTask(Context context, Long orgId) {
            this.context = context;
            this.orgId = orgId;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            if (!ApplicationManager.getInstance().isOnline())
                return new NetworkResponse(false, -999);

            return ESAccountManager.this.getKnownContacts(context, orgId);
        }
    }

    /**
     * The three uploads run independently. Each group's modified flags are cleared only when its
     * own upload succeeds, so a failed group is uploaded again on the next updateProfile. Any
     * failure returns false and skips the follow-up refresh.
     */
    private class PushProfileChangesToAPITask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private String authToken;
        private List<FavoritePerson> favoriteUsers;
        private List<MutedUser> mutedUsers;
        private List<SelectedTenant> selectedTenants;

        public PushProfileChangesToAPITask(Context context,
                                           String authToken,
                                           List<FavoritePerson> favoriteUsers,
                                           List<MutedUser> mutedUsers,
                                           List<SelectedTenant> selectedTenants) {
            this.context = context;
            this.authToken = authToken;
            this.favoriteUsers = favoriteUsers;
            this.mutedUsers = mutedUsers;
            this.selectedTenants = selectedTenants;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!ApplicationManager.getInstance().isOnline())
                return false;

            if (!ESAccountManager.this.validateSession(context)) {
                return false;
            }

            boolean success = true;

            DaoSession session = ApplicationManager.getInstance().getDaoSession();

            NetworkResponse response = NetworkDelegate.getInstance().updateSocialFavoritePeople(
                    context, authToken, favoriteUsers);

            if (response.success) {
                for (FavoritePerson person : favoriteUsers) {
                    person.setIsModified(false);
                }

                // updateInTx writes the cleared flags back to the same rows.
                session.getFavoritePersonDao().updateInTx(favoriteUsers);
            } else {
                Log.e(TAG, "Failed to upload changes to favorite users: " + response.statusCode);
                success = false;
            }

            response = NetworkDelegate.getInstance().updateSocialMutedUsers(
                    context, authToken, mutedUsers);

            if (response.success) {
                for (MutedUser person : mutedUsers) {
                    person.setIsModified(false);
                }

                session.getMutedUserDao().updateInTx(mutedUsers);
            } else {
                Log.e(TAG, "Failed to upload changes to muted users: " + response.statusCode);
                success = false;
            }

            response = NetworkDelegate.getInstance()
                    .updateSelectedOrganizations(context, authToken, selectedTenants);

            if (response.success) {
                for (SelectedTenant person : selectedTenants) {
                    person.setIsModified(false);
                }

                session.getSelectedTenantDao().updateInTx(selectedTenants);
            } else {
                Log.e(TAG, "Failed to upload changes to selected tenants: " + response.statusCode);
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean params) {
            super.onPostExecute(params);

            if (params) {
                Log.v(TAG, "Profile modifications uploaded successfully.");

                if (refreshProfileFromAPITask == null ||
                        refreshProfileFromAPITask.getStatus() != AsyncTask.Status.RUNNING) {
                    refreshProfileFromAPITask = new RefreshProfileFromAPITask(context);
                    refreshProfileFromAPITask.execute();
                }
            } else {
                Log.e(TAG, "Failed to upload profile modifications.");
            }
        }
    }

    private class PushSelectedOrgsToAPITask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private List<SelectedTenant> selectedTenants;

        public PushSelectedOrgsToAPITask(Context context,
                                         List<SelectedTenant> selectedTenants) {
            this.context = context;
            this.selectedTenants = selectedTenants;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!ApplicationManager.getInstance().isOnline())
                return false;

            if (!ESAccountManager.this.validateSession(context)) {
                return false;
            }

            boolean success = true;

            DaoSession session = ApplicationManager.getInstance().getDaoSession();

            // pushSelectedOrgsToAPI validates the session again and stores the selection the
            // server returns.
            NetworkResponse response = ESAccountManager.getInstance()
                    .pushSelectedOrgsToAPI(context, selectedTenants);

            if (response.success) {
                for (SelectedTenant tenantToUpload : selectedTenants) {
                    tenantToUpload.setIsModified(false);
                }

                session.getSelectedTenantDao().updateInTx(selectedTenants);
            } else {
                Log.e(TAG, "Failed to upload changes to selected tenants: " + response.statusCode);
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean params) {
            super.onPostExecute(params);

            if (params) {
                Log.v(TAG, "Selected organizations uploaded successfully.");

                if (refreshProfileFromAPITask == null ||
                        refreshProfileFromAPITask.getStatus() != AsyncTask.Status.RUNNING) {
                    refreshProfileFromAPITask = new RefreshProfileFromAPITask(context);
                    refreshProfileFromAPITask.execute();
                }
            } else {
                Log.e(TAG, "Failed to upload changes to selected organizations.");
            }
        }
    }
}
