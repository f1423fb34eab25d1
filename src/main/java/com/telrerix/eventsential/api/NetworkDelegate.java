package com.telrerix.eventsential.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.greendao.FavoritePerson;
import com.telrerix.eventsential.greendao.MutedUser;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.parser.DirectoryParser;
import com.telrerix.eventsential.parser.MessagesParser;
import com.telrerix.eventsential.parser.OrgContactsParser;
import com.telrerix.eventsential.parser.TimelineParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This class acts as the network interface for the API of the app's server (R.string.API_ROOT). Every call to the app's server goes through one of its wrappers, which build the request and hand it to doAPIRequest
 */
public class NetworkDelegate {
    private static final NetworkDelegate instance = new NetworkDelegate();
    private static final String TAG="NetworkDelegate";

    private NetworkDelegate() { }

    public static NetworkDelegate getInstance() { return instance; }

    public String getUserAgent(Context context) {
        return context.getString(R.string.UserAgentString);
    }

    //  ======================
    //  API METHOD WRAPPERS
    //  ======================

    //  Accounts
    public NetworkResponse createESAccount(Context context, String email, String password, String givenName, String familyName, String oldAuthToken) {
        String body = jsonObject("emailAddress", email, "password", password, "givenName", givenName, "familyName", familyName, "oldAuthToken", oldAuthToken).toString();
        return doAPIRequest(context, getApiUrl(context, "accounts"), "POST", null, body, null);
    }

    public NetworkResponse loginWithESAccount(Context context, String email, String password, String oldAuthToken) {
        String body = jsonObject("emailAddress", email, "password", password, "oldAuthToken", oldAuthToken).toString();
        return doAPIRequest(context, getApiUrl(context, "accounts/login"), "POST", null, body, null);
    }

    public NetworkResponse refreshESAuthToken(Context context, String refreshToken) {
        return doAPIRequest(context, getApiUrl(context, "accounts/token/refresh"), "POST", null, jsonObject("refresh_token", refreshToken).toString(), null);
    }

    public NetworkResponse invalidateESAuthToken(Context context, String authToken) {
        return doAPIRequest(context, getApiUrl(context, "accounts/token"), "DELETE", authToken, null, null);
    }

    public NetworkResponse resetESAccountPassword(Context context, String email) {
        return doAPIRequest(context, getApiUrl(context, "accounts/password-reset"), "POST", null, jsonObject("emailAddress", email).toString(), null);
    }

    public NetworkResponse changeESAccountPassword(Context context, String authToken, String oldPassword, String newPassword) {
        String body = jsonObject("oldPassword", oldPassword, "newPassword", newPassword).toString();
        return doAPIRequest(context, getApiUrl(context, "accounts/me/password"), "PUT", authToken, body, null);
    }

    public NetworkResponse getMyProfile(Context context, String authToken) {
        return doAPIRequest(context, getApiUrl(context, "accounts/me"), "GET", authToken, null, null);
    }

    public NetworkResponse updateMyProfile(Context context, String authToken, String email, String givenName, String familyName, String title,
                                           String company, String websiteUrl, String phoneNumber, String bio, String pictureUrl, String version) {
        String body = jsonObject("emailAddress", email, "givenName", givenName, "familyName", familyName, "title", title, "organization", company,
                "websiteURL", websiteUrl, "phoneNumber", phoneNumber, "bio", bio, "pictureURL", pictureUrl, "version", version).toString();
        return doAPIRequest(context, getApiUrl(context, "accounts/me"), "PUT", authToken, body, null);
    }

    public NetworkResponse addEmailAddress(Context context, String authToken, String email) {
        return doAPIRequest(context, getApiUrl(context, "accounts/me/emails"), "POST", authToken, jsonObject("emailAddress", email).toString(), null);
    }

    public NetworkResponse deleteEmailAddress(Context context, String authToken, String email) {
        return doAPIRequest(context, getApiUrl(context, "accounts/me/emails/" + email), "DELETE", authToken, null, null);
    }

    public NetworkResponse updateSelectedOrganizations(Context context, String authToken, List<SelectedTenant> selectedTenants) {
        JSONArray body = new JSONArray();
        for (SelectedTenant tenant : selectedTenants) {
            body.put(jsonObject("organizationID", tenant.getTenantId(), "isActive", tenant.getIsActive(), "updatedOn", formatDate(tenant.getUpdatedOn())));
        }
        return doAPIRequest(context, getApiUrl(context, "accounts/me/selected-organizations"), "PUT", authToken, body.toString(), null);
    }

    public NetworkResponse notifyAPIOfSelectedEventsAndOrgs(Context context, String authToken, List<Long> eventIds, List<Long> organizationIds) {
        String body = jsonObject("eventIDs", new JSONArray(eventIds), "organizationIDs", new JSONArray(organizationIds)).toString();
        return doAPIRequest(context, getApiUrl(context, "accounts/me/selections"), "POST", authToken, body, null);
    }

    public NetworkResponse updateSocialFavoritePeople(Context context, String authToken, List<FavoritePerson> favoritePeople) {
        JSONArray body = new JSONArray();
        for (FavoritePerson person : favoritePeople) {
            body.put(jsonObject("emailAddress", person.getEmailAddress(), "isActive", person.getIsActive(), "updatedOn", formatDate(person.getUpdatedOn())));
        }
        return doAPIRequest(context, getApiUrl(context, "accounts/me/favorite-people"), "PUT", authToken, body.toString(), null);
    }

    public NetworkResponse getSocialMutedUsers(Context context, String authToken) {
        return doAPIRequest(context, getApiUrl(context, "accounts/me/muted-users"), "GET", authToken, null, null);
    }

    public NetworkResponse updateSocialMutedUsers(Context context, String authToken, List<MutedUser> mutedUsers) {
        JSONArray body = new JSONArray();
        for (MutedUser user : mutedUsers) {
            body.put(jsonObject("userID", user.getUserId(), "name", user.getName(), "isActive", user.getIsActive(), "updatedOn", formatDate(user.getUpdatedOn())));
        }
        return doAPIRequest(context, getApiUrl(context, "accounts/me/muted-users"), "PUT", authToken, body.toString(), null);
    }

    public NetworkResponse getExternalIdentityProviders(Context context, String authToken) {
        return doAPIRequest(context, getApiUrl(context, "external-identity-providers"), "GET", authToken, null, null);
    }

    public NetworkResponse getExternalIdentityProviderDetails(Context context, String source, String provider) {
        return doAPIRequest(context, getApiUrl(context, "external-identity-providers/" + encode(source) + "/" + encode(provider)), "GET", null, null, null);
    }

    public NetworkResponse addOrUpdateExternalIdentity(Context context, String authToken, String auth, String provider, String externalName, String externalKey, String profileUrl) {
        String body = jsonObject("auth", auth, "provider", provider, "externalName", externalName, "externalKey", externalKey, "profileURL", profileUrl).toString();
        return doAPIRequest(context, getApiUrl(context, "accounts/me/external-identities"), "POST", authToken, body, null);
    }

    public NetworkResponse deleteExternalIdentity(Context context, String authToken, String identityId) {
        return doAPIRequest(context, getApiUrl(context, "accounts/me/external-identities/" + encode(identityId)), "DELETE", authToken, null, null);
    }

    //  Organizations
    public NetworkResponse getOrganizations(Context context, String authToken, String previewCodes) {
        return doAPIRequest(context, getApiUrl(context, "organizations", "previewCodes", previewCodes), "GET", authToken, null, null);
    }

    public NetworkResponse getOrganizationDetails(Context context, String authToken, Long organizationId, String previewCode) {
        return doAPIRequest(context, getApiUrl(context, "organizations/" + organizationId, "previewCode", previewCode), "GET", authToken, null, null);
    }

    public NetworkResponse verifyPreviewOrganizationContent(Context context, String previewCode) {
        return doAPIRequest(context, getApiUrl(context, "previews/organizations/" + encode(previewCode)), "GET", null, null, null);
    }

    /**
     * @param olderThan for a further page of the list (OrgAlertsFragment's load-more), the timestamp of its oldest announcement
     * @param nextPageUrl the next page's URL from the previous page's metadata; used as is when given
     */
    public NetworkResponse getOrganizationAnnouncements(Context context, String authToken, Long organizationId, String previewCode,
                                                        String sinceVersion, Long olderThan, String nextPageUrl) {
        String url = !TextUtils.isEmpty(nextPageUrl) ? nextPageUrl : getApiUrl(context, "organizations/" + organizationId + "/announcements",
                "previewCode", previewCode, "sinceVersion", sinceVersion, "olderThan", olderThan);
        return doAPIRequest(context, url, "GET", authToken, null, null);
    }

    public NetworkResponse getMyKnownContacts(Context context, String authToken, Long organizationId) {
        return doAPIRequest(context, getApiUrl(context, "organizations/" + organizationId + "/contacts"), "GET", authToken, null, new OrgContactsParser());
    }

    public NetworkResponse searchForUsers(Context context, String authToken, Long organizationId, String term, String workgroup) {
        String url = getApiUrl(context, "organizations/" + organizationId + "/users", "search", term, "workgroup", workgroup);
        return doAPIRequest(context, url, "GET", authToken, null, new OrgContactsParser());
    }

    //  Events
    public NetworkResponse getEvent(Context context, String authToken, Long eventId, String lastVersion, int catchUpFrom, String caughtUpThrough) {
        String url = getApiUrl(context, "events/" + eventId, "lastVersion", lastVersion, "catchUpFrom", catchUpFrom, "caughtUpThrough", caughtUpThrough);
        return doAPIRequest(context, url, "GET", authToken, null, null);
    }

    public NetworkResponse getPreviewEvent(Context context, String authToken, String eventCode, String lastVersion, int catchUpFrom, String caughtUpThrough) {
        String url = getApiUrl(context, "events/code/" + encode(eventCode), "lastVersion", lastVersion, "catchUpFrom", catchUpFrom, "caughtUpThrough", caughtUpThrough);
        return doAPIRequest(context, url, "GET", authToken, null, null);
    }

    public NetworkResponse verifyPreviewEvent(Context context, String previewCode) {
        return doAPIRequest(context, getApiUrl(context, "previews/events/" + encode(previewCode)), "GET", null, null, null);
    }

    /**
     * @param nextPageUrl The next-page URL of the previous page of updates; if given, it is requested as is.
     */
    public NetworkResponse getUpdates(Context context, String authToken, Long eventId, String lastVersion, String nextPageUrl, int catchUpFrom, String caughtUpThrough) {
        String url = !TextUtils.isEmpty(nextPageUrl) ? nextPageUrl : getApiUrl(context, "events/" + eventId + "/updates",
                "lastVersion", lastVersion, "catchUpFrom", catchUpFrom, "caughtUpThrough", caughtUpThrough);
        return doAPIRequest(context, url, "GET", authToken, null, null);
    }

    public NetworkResponse getPreviewEventUpdates(Context context, String authToken, String eventCode, String lastVersion, String nextPageUrl, int catchUpFrom, String caughtUpThrough) {
        String url = !TextUtils.isEmpty(nextPageUrl) ? nextPageUrl : getApiUrl(context, "events/code/" + encode(eventCode) + "/updates",
                "lastVersion", lastVersion, "catchUpFrom", catchUpFrom, "caughtUpThrough", caughtUpThrough);
        return doAPIRequest(context, url, "GET", authToken, null, null);
    }

    public NetworkResponse getEventAnnouncements(Context context, String authToken, long eventId) {
        return doAPIRequest(context, getApiUrl(context, "events/" + eventId + "/announcements"), "GET", authToken, null, null);
    }

    public NetworkResponse getBeaconMessage(Context context, String authToken, Long eventId, String uuid, Integer major, Integer minor) {
        String url = getApiUrl(context, "events/" + eventId + "/beacon-message", "uuid", uuid, "major", major, "minor", minor);
        return doAPIRequest(context, url, "GET", authToken, null, null);
    }

    public NetworkResponse getSocialParticipation(Context context, String authToken, Long eventId) {
        return doAPIRequest(context, getApiUrl(context, "events/" + eventId + "/social-participation"), "GET", authToken, null, null);
    }

    /**
     * Both callers (ProfileActivity, EventLoaderActivity) hand ESAccountManager the directory, messaging and
     * show-e-mail choices in this order, whatever its parameter names say; approval is the server's.
     */
    public NetworkResponse updateSocialParticipation(Context context, String authToken, Long eventId, boolean directoryOption, boolean messagingOption, boolean showEmail, String version) {
        String body = jsonObject("directoryOption", directoryOption, "messagingOption", messagingOption, "showEmail", showEmail, "version", version).toString();
        return doAPIRequest(context, getApiUrl(context, "events/" + eventId + "/social-participation"), "PUT", authToken, body, null);
    }

    public NetworkResponse getSocialDirectory(Context context, String authToken, Long eventId) {
        return doAPIRequest(context, getApiUrl(context, "events/" + eventId + "/directory"), "GET", authToken, null, new DirectoryParser());
    }

    //  Agenda
    public NetworkResponse reconcileAgenda(Context context, Long eventId, String authToken, String agendaJson) {
        return doAPIRequest(context, getApiUrl(context, "events/" + eventId + "/agenda/reconcile"), "POST", authToken, agendaJson, null);
    }

    public NetworkResponse updateAgendaItem(Context context, String authToken, String agendaItemJson) {
        return doAPIRequest(context, getApiUrl(context, "agenda/items"), "PUT", authToken, agendaItemJson, null);
    }

    public NetworkResponse createOrUpdateAppointment(Context context, String authToken, String appointmentJson) {
        return doAPIRequest(context, getApiUrl(context, "agenda/appointments"), "PUT", authToken, appointmentJson, null);
    }

    public NetworkResponse deleteAppointment(Context context, String authToken, UUID clientIdentifier) {
        return doAPIRequest(context, getApiUrl(context, "agenda/appointments/" + clientIdentifier), "DELETE", authToken, null, null);
    }

    //  Timeline
    /**
     * @param nextPageUrl The next-page URL of the previous page of posts; if given, it is requested as is.
     */
    public NetworkResponse getTimeline(Context context, String authToken, Long eventId, Long eventItemId, Long cursor, Boolean olderThanCursor, String nextPageUrl) {
        String url = !TextUtils.isEmpty(nextPageUrl) ? nextPageUrl : getApiUrl(context, "events/" + eventId + "/timeline",
                "eventItemID", eventItemId, "cursor", cursor, "olderThanCursor", olderThanCursor);
        return doAPIRequest(context, url, "GET", authToken, null, new TimelineParser());
    }

    public NetworkResponse postToTimeline(Context context, String authToken, String content, Long eventId, String photoUrl, Long eventItemId, Long organizationId) {
        String body = jsonObject("content", content, "photoURL", photoUrl, "eventItemID", eventItemId, "organizationID", organizationId).toString();
        return doAPIRequest(context, getApiUrl(context, "events/" + eventId + "/timeline"), "POST", authToken, body, null);
    }

    public NetworkResponse postTimelineComment(Context context, String authToken, String commentId, String timelinePostId, String content) {
        String body = jsonObject("id", commentId, "content", content).toString();
        return doAPIRequest(context, getApiUrl(context, "timeline/posts/" + encode(timelinePostId) + "/comments"), "POST", authToken, body, null);
    }

    public NetworkResponse likeTimelinePost(Context context, String authToken, String timelinePostId) {
        return doAPIRequest(context, getApiUrl(context, "timeline/posts/" + encode(timelinePostId) + "/like"), "PUT", authToken, null, null);
    }

    public NetworkResponse unlikeTimelinePost(Context context, String authToken, String timelinePostId) {
        return doAPIRequest(context, getApiUrl(context, "timeline/posts/" + encode(timelinePostId) + "/like"), "DELETE", authToken, null, null);
    }

    public NetworkResponse reportTimelinePost(Context context, String authToken, String timelinePostId, String reason) {
        return doAPIRequest(context, getApiUrl(context, "timeline/posts/" + encode(timelinePostId) + "/reports"), "POST", authToken, jsonObject("reason", reason).toString(), null);
    }

    public NetworkResponse reportTimelineComment(Context context, String authToken, String timelineCommentId, String reason) {
        return doAPIRequest(context, getApiUrl(context, "timeline/comments/" + encode(timelineCommentId) + "/reports"), "POST", authToken, jsonObject("reason", reason).toString(), null);
    }

    //  Event items
    public NetworkResponse getEventItemSocialStats(Context context, String authToken, Long eventItemId) {
        return doAPIRequest(context, getApiUrl(context, "event-items/" + eventItemId + "/social-stats"), "GET", authToken, null, null);
    }

    public NetworkResponse likeEventItem(Context context, String authToken, Long eventItemId) {
        return doAPIRequest(context, getApiUrl(context, "event-items/" + eventItemId + "/like"), "PUT", authToken, null, null);
    }

    public NetworkResponse unlikeEventItem(Context context, String authToken, Long eventItemId) {
        return doAPIRequest(context, getApiUrl(context, "event-items/" + eventItemId + "/like"), "DELETE", authToken, null, null);
    }

    //  Messages
    /**
     * @param nextPageUrl The next-page URL of the previous page of a conversation; if given, it is requested as is.
     */
    public NetworkResponse getMessages(Context context, String authToken, Long organizationId, Long eventId, String otherUserId,
                                       Long since, Long olderThan, String nextPageUrl) {
        String url = !TextUtils.isEmpty(nextPageUrl) ? nextPageUrl : getApiUrl(context, "messages", "organizationID", organizationId,
                "eventID", eventId, "otherPartyID", otherUserId, "since", since, "olderThan", olderThan);
        return doAPIRequest(context, url, "GET", authToken, null, new MessagesParser());
    }

    public NetworkResponse sendMessage(Context context, String authToken, String messageId, Long organizationId, Long eventId, String toUserId, String content) {
        String body = jsonObject("id", messageId, "organizationID", organizationId, "eventID", eventId, "toUserID", toUserId, "content", content).toString();
        return doAPIRequest(context, getApiUrl(context, "messages"), "POST", authToken, body, null);
    }

    //  Ads
    public NetworkResponse getAd(Context context, Long eventId, Long organizationId, String area, String size) {
        String url = getApiUrl(context, "ads", "eventID", eventId, "organizationID", organizationId, "area", area, "size", size);
        return doAPIRequest(context, url, "GET", null, null, null);
    }


//    ===========================
//    LOW-LEVEL API
//    ===========================

    /**
     * Wrapper function for all HTTP requests to the app's server. All other routines should call this function to perform network API requests with standard response handling.
     * @param context The context used for the permission and connection checks and the User-Agent.
     * @param url The API URL to be called
     * @param method The HTTP method to be used ("GET", "POST", etc).
     * @param authToken The access token sent as a bearer token. If omitted or empty, the request is sent without one.
     * @param body The JSON body to be sent. If omitted or empty, no body is sent.
     * @param parser A DirectoryParser, TimelineParser, MessagesParser or OrgContactsParser that reads a successful response into the response data; if null, the data is the response body.
     * @return The server response from the attempted HTTP API request: for a 2xx status the parsed data or the body, otherwise the status with any error body,
     * -996 without the INTERNET permission, -999 when offline and -1 when no response came.
     */
    private NetworkResponse doAPIRequest(Context context, String url, String method, String authToken, String body, Object parser) {
        //We can't do anything without Internet Permissions.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return new NetworkResponse(false, NetworkResponse.SC_OS_PERMISSION_BLOCKED);
        }

        if (!ApplicationManager.getInstance().isOnline()) {
            return new NetworkResponse(false, NetworkResponse.SC_OFFLINE);
        }

        Object result = null;
        String err = null;
        boolean readFailed = false;
        HttpURLConnection urlConnection = null;

        int responseCode = -1;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();

            if (!TextUtils.isEmpty(authToken)) { urlConnection.setRequestProperty("Authorization", "Bearer " + authToken); }

            //Set those other standard headers
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context));
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            //The request method must be set before opening the output stream
            urlConnection.setRequestMethod(method.toUpperCase(Locale.US));

            //If a body was supplied, add that now.
            if ((body != null) && (body.length() > 0)) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);

                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                out.write(body);
                out.flush();
                out.close();
            }

            responseCode = urlConnection.getResponseCode();

            //Get the response or error output
            if (responseCode >= 200 && responseCode < 300) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                try {
                    if (parser instanceof DirectoryParser) {
                        result = ((DirectoryParser) parser).readJsonStream(new JsonReader(new InputStreamReader(in, "UTF-8")));
                    } else if (parser instanceof TimelineParser) {
                        result = ((TimelineParser) parser).readJsonStream(new JsonReader(new InputStreamReader(in, "UTF-8")));
                    } else if (parser instanceof MessagesParser) {
                        result = ((MessagesParser) parser).readJsonStream(new JsonReader(new InputStreamReader(in, "UTF-8")));
                    } else if (parser instanceof OrgContactsParser) {
                        result = ((OrgContactsParser) parser).readJsonStream(new JsonReader(new InputStreamReader(in, "UTF-8")));
                    } else {
                        String text = readStream(in, "UTF-8");
                        if (text.length() > 0) { result = text; }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Request returned OK, but couldn't read the response: " + e.getMessage());
                    readFailed = true;
                }
                in.close();
            } else if (urlConnection.getErrorStream() != null) {
                InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                err = readStream(in, "UTF-8");
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to open connection for API request: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                try { urlConnection.disconnect(); }
                catch (Exception e) {
                    Log.e(TAG, "Exception caught while attempting to terminate API request connection: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        if (responseCode >= 200 && responseCode < 300 && !readFailed) {
            return new NetworkResponse(true, responseCode, result);
        }

        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Log.e(TAG, "INVALID CREDENTIALS for request: " + url);
        } else {
            Log.e(TAG, "Received status code (" + responseCode + "); request failed: " + method + " " + url);
        }

        //The error output, if any, is handed on; some callers read the server's messages from it.
        return new NetworkResponse(false, responseCode, (err != null && err.length() > 0) ? err : null);
    }

    //  ===============
    //  UTIL FUNCTIONS
    //  ===============
    private String getApiUrl(Context context, String endpoint, Object... queryNamesAndValues) {
        StringBuilder url = new StringBuilder(context.getString(R.string.API_ROOT)).append(endpoint);
        char separator = '?';

        //Parameters with a null value are left out
        for (int i = 0; i + 1 < queryNamesAndValues.length; i += 2) {
            if (queryNamesAndValues[i + 1] == null) { continue; }
            url.append(separator).append(queryNamesAndValues[i]).append('=').append(encode(String.valueOf(queryNamesAndValues[i + 1])));
            separator = '&';
        }

        return url.toString();
    }

    private String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return value; }
    }

    private JSONObject jsonObject(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            //putOpt leaves out the names whose value is null
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                json.putOpt((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to build request body: " + e.getMessage());
        }
        return json;
    }

    private String formatDate(Date date) {
        if (date == null) { return null; }

        //Dates are sent in ISO 8601 in UTC, like the agenda requests in ApplicationManager
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormatter.format(date);
    }

    private String readStream(InputStream inputStream, String charset) throws IOException {
        byte[] bytes = readByteStream(inputStream);
        return new String(bytes, charset);
    }

    private byte[] readByteStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;

        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }

        return bos.toByteArray();
    }

}
