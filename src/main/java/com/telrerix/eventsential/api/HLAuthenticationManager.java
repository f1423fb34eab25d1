/*
 * Fetches Hub Cloud auth tokens by sending a stored username and password to the API's login
 * endpoint, and decides when a cached token is old enough to need replacing. validateSession takes
 * a cached token and returns it unchanged if it is under 22 hours old. Otherwise it loads the
 * provider's saved credentials from HLUserDataManager and calls getToken. getToken parses the
 * "Token" field of the JSON reply, stamps it with the current time and writes it back to
 * HLUserDataManager, so the next lookup sees the fresh token. Both methods run under one lock
 * owned by the single shared instance.
 */
package com.telrerix.eventsential.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.model.HLAccountInfo;
import com.telrerix.eventsential.model.HLAuthToken;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class HLAuthenticationManager {
    private static HLAuthenticationManager ourInstance = new HLAuthenticationManager();
    private static final String TAG = "HLAuthenticationManager";
    /**
     * The lock must be reentrant because validateSession holds it when it calls getToken, which
     * locks it again; a non-reentrant lock would deadlock there. Holding it across the network
     * call lets only one token request run at a time.
     */
    private final ReentrantLock lock = new ReentrantLock(false);


    private HLAuthenticationManager() {
    }

    public static HLAuthenticationManager getInstance() {
        return ourInstance;
    }

    /**
     * Attempts to fetch an auth token from the HL API server
     * @param context The context used for resources and the permission check
     * @param iamKey The IAMKey associated with the account we're trying to access
     * @param provider String indicating the source HL application.
     * @param credentials The credentials used to authenticate.
     * @return An HLAuthToken object if a token was received, or null if authentication failed.
     */
    public HLAuthToken getToken(Context context, String iamKey, String provider, HLAccountInfo credentials) {
        // These checks sit outside the try block, so the IllegalArgumentException reaches the
        // caller instead of becoming a null return.
        if (credentials == null || !credentials.isValid()) { throw new IllegalArgumentException("Credentials are required."); }
        if (iamKey == null) { throw new IllegalArgumentException("An IAMKey is required."); }
        if (provider == null) { throw new IllegalArgumentException("A provider code is required."); }

        //We can't do anything without Internet Permissions.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            // Missing INTERNET permission yields null, the same as a failed login, and nothing is
            // logged.
            return null;
        }

        try {
            lock.lock();
            // The root comes from the hl.api.root system property when set, and it must end in a
            // slash because the endpoint is appended directly. Username and password go in the
            // query string, URL-encoded as UTF-8.
            String strURL = System.getProperty("hl.api.root", "https://api.connectedcommunity.org/api/v2.0/") + "Authentication/GetLogin?username=";
            strURL = strURL + URLEncoder.encode(credentials.getUsername(), "UTF-8");
            strURL = strURL + "&password=" + URLEncoder.encode(credentials.getPassword(), "UTF-8");
            URL url = new URL(strURL);

            NetworkResponse response = null;
            String auth = null;
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            int responseCode = -1;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("HLIAMKey", iamKey);
                urlConnection.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString));
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);

                in = new BufferedInputStream(urlConnection.getInputStream());
                // The body is read before the status code. HttpURLConnection's getInputStream
                // throws for error statuses such as 401, so a rejected login ends in the catch
                // below with auth still null.
                auth = readStream(in, "UTF-8");
                responseCode = urlConnection.getResponseCode();

                in.close();
                in = null;
            } catch (Exception e) {
                Log.e(TAG, "Exception caught while attempting to open connection to obtain new auth token");
                e.printStackTrace();
            } finally {
                if (urlConnection != null) { urlConnection.disconnect(); urlConnection = null; }
            }

            // auth is null only if an exception struck before the body was read. responseCode is
            // assigned after the body, so this failure always carries -1.
            if (auth == null) {
                response = new NetworkResponse(false, responseCode);
            } else {
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK: //Status 200. Success.
                    case HttpURLConnection.HTTP_ACCEPTED: //Status 202. Accepted.
                    case HttpURLConnection.HTTP_NO_CONTENT: //Status 204. No data but request was successful
                    case 201: //Status: 201. Created.
                        try {
                            // An empty body with a success status gives a success response without
                            // data. The data check below treats that like a failure, so no token
                            // is returned.
                            if (auth.length() > 0) {
                                response = new NetworkResponse(true, responseCode, auth);
                            } else {
                                response = new NetworkResponse(true);
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Request returned OK, but couldn't parse the response: " + e.getMessage());
                            if (e.getMessage() == null) { e.printStackTrace(); }
                            response = new NetworkResponse(false, responseCode);
                        }

                        break;
                    default:
                        Log.e(TAG, "Received unknown status code (" + responseCode + "); request failed.");
                        response = new NetworkResponse(false, responseCode);
                }
            }

            if (response.success && response.data != null) {
                try {
                    String token = (String) response.data;
                    JSONObject tokendata = new JSONObject(token);

                    if (tokendata.has("Token")) {
                        // The creation time is the local clock at receipt, not a server value;
                        // validateSession measures the 22-hour age from it.
                        HLAuthToken retval = new HLAuthToken(tokendata.getString("Token"), iamKey, provider, new Date());

                        //Cache this token for future use
                        HLUserDataManager.setAuthToken(context, retval.getProvider(), retval);
                        return retval;
                    } else {
                        Log.e(TAG, "Token request succeeded, but response was invalid");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Token request succeeded, but failed to parse server response");
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Token acquisition failed:");
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        // Reached once the lock is taken for every failure: a bad status, an empty or non-JSON
        // body, a reply without "Token", or any exception.
        return null;
    }

    /**
     * This function checks to see if the currently cached HLAuthToken (if any) is still valid. If not, a new
     * HLAuthToken will be returned
     * @param context The context to pass to the auth token fetch routine.
     * @return An HLAuthToken that is probably valid and can be used for a network request.
     */
    public HLAuthToken validateSession(Context context, HLAuthToken auth) {
        HLAuthToken retval = null;
        HLAccountInfo credentials = null;

        try {
            lock.lock();

            // A null token or an empty provider returns null with no network call, since
            // credentials are looked up by provider.
            if (auth == null || TextUtils.isEmpty(auth.getProvider())) {
                return retval;
            } else {
                Date authDate = auth.getCreatedOn();
                Date now = new Date();

                //Tokens created more than 22 hours ago are refreshed.
                Date minimumDateRequired = new Date(now.getTime() - 79200000); //Subtract 22 hours in ms from now's milliseconds
                if ((authDate == null) || authDate.before(minimumDateRequired)) {
                    credentials = HLUserDataManager.getCredentials(context, auth.getProvider());
                    // If the refresh fails, null is returned rather than the old token. When the
                    // saved credentials fail isValid, getToken throws IllegalArgumentException; it
                    // is caught below and also yields null.
                    retval = getToken(context, auth.getIamKey(), auth.getProvider(), credentials);
                } else {
                    //The cached token should still be good - return it.
                    retval = auth;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Token acquisition failed:");
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        return retval;
    }

    /**
     * The whole byte array is decoded at once, so a multi-byte UTF-8 character split across two
     * 1024-byte reads still decodes correctly.
     */
    private String readStream(InputStream inputStream, String charset) throws IOException {
        byte[] bytes = readByteStream(inputStream);
        return new String(bytes, charset);
    }

    private byte[] readByteStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;

        // Reads until end of stream, holding the entire reply in memory.
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }

        return bos.toByteArray();
    }

}
