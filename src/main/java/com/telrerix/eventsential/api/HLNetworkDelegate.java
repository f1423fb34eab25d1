/*
 * Performs authenticated Hub Cloud API calls: wrapper methods build an endpoint URL with
 * getHlApiUrl and hand it to doAPIRequest, which runs the whole HTTP exchange. Before connecting,
 * doAPIRequest loads the provider's cached token from HLUserDataManager and passes it through
 * HLAuthenticationManager.validateSession, which may swap it for a freshly fetched one. It then
 * sends the IAM key and token as headers, writes an optional JSON body, reads the reply and maps
 * the status code onto a NetworkResponse. Apart from a missing URL, failures never throw to the
 * caller; they come back as an unsuccessful response.
 */
package com.telrerix.eventsential.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.model.HLAuthToken;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * This class acts as the network interface for Hub Cloud. It assists in the entirety of the network protocol required for communication with the Hub Cloud API, to include attempting to authenticate with the API or renew an authentication token
 */
public class HLNetworkDelegate {
    private static final HLNetworkDelegate instance = new HLNetworkDelegate();
    private static final String TAG="HLNetworkDelegate";

    private HLNetworkDelegate() { }
    
    public static HLNetworkDelegate getInstance() { return instance; }

    //  ======================
    //  API METHOD WRAPPERS
    //  ======================
    public NetworkResponse getMyProfile(Context context, String provider, String iamKey) {
        // Sends an explicit GET with no query string.
        return doAPIRequest(context, getHlApiUrl("Contacts/GetWhoAmI", null), "GET", provider, iamKey, null);
    }

    public NetworkResponse getUserProfile(Context context, String provider, String iamKey, String contactKey) {
        // getHlApiUrl strips the leading "&", so contactKey "42" yields
        // "…Contacts/GetContact?contactKey=42". A null method leaves HttpURLConnection's default
        // of GET.
        String qsuffix = "&contactKey=" + contactKey;
        return doAPIRequest(context, getHlApiUrl("Contacts/GetContact", qsuffix), null, provider, iamKey, null);
    }
    
    
//    ===========================
//    LOW-LEVEL API
//    ===========================

    /**
     * Wrapper function for all Hub Cloud HTTP API requests. All other routines should call this function to perform network API requests with standard response handling.
     * @param context The context to pass to the auth token fetch routine.
     * @param url The API URL to be called
     * @param method The HTTP method to be used ("GET", "POST", etc). If omitted or empty, the connection's default method is used.
     * @param iamKey The IAMKey to be used to authenticate this request. If omitted or empty, only the authorization token will be used.
     * @param provider The Hub Cloud data source to be accessed
     * @param body The body content to be sent. If omitted or empty, no body is sent.
     * @return The server response from the attempted HTTP API request
     */
    private NetworkResponse doAPIRequest(Context context, URL url, String method, String provider, String iamKey, String body) {
        // getHlApiUrl returns null for an empty endpoint or a malformed URL, and that surfaces
        // here as an exception rather than a failed response.
        if (url == null) { throw new IllegalArgumentException("Cannot perform network request: URL is required."); }

        //We can't do anything without Internet Permissions.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            // Fails without any network access and reports -996 as the status code.
            return new NetworkResponse(false, -996);
        }

        //Grab the auth token
        HLAuthToken auth = HLUserDataManager.getAuthToken(context, provider);
        if (auth != null) {
            //Refresh the auth token if it's expired.
            auth = HLAuthenticationManager.getInstance().validateSession(context, auth);
        }

        NetworkResponse response = null;
        String result = null, err = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;

        int responseCode = -1;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();

            //If we have an IAMKey, add it to the HLIAMKey header
            if (!TextUtils.isEmpty(iamKey)) { urlConnection.setRequestProperty("HLIAMKey", iamKey); }

            // All headers must be set before getOutputStream or getResponseCode, because either
            // call connects and later header changes throw IllegalStateException.
            if (auth != null) { urlConnection.setRequestProperty("HLAuthToken", auth.getToken()); }

            //Set those other standard headers
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString));
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            if ((method != null) && (method.length() > 0)) {
                //The request method must be set before opening the output stream
                urlConnection.setRequestMethod(method.toUpperCase(Locale.US));
            }

            //If a body was supplied, add that now.
            if ((body != null) && (body.length() > 0)) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // The fixed length is the UTF-8 byte count, not the character count: {"n":"é"} is
                // 9 characters but 10 bytes. The writer below encodes with the same UTF-8, so the
                // bytes written match the declared length.
                urlConnection.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);

                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                out.write(body);
                out.flush();
                out.close();
            }

            // getResponseCode sends the request if it hasn't been sent yet and blocks for the
            // reply. If it throws, responseCode stays -1 and the default branch reports a failure.
            responseCode = urlConnection.getResponseCode();

            //Get the response or error output
            if (responseCode < 400) {
                if (urlConnection.getInputStream() != null) {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    result = readStream(in, "UTF-8");
                    in.close();
                }

                //Even when responseCode < 400, the server may report that there were problems processing the request
                if (urlConnection.getErrorStream() != null) {
                    in = new BufferedInputStream(urlConnection.getErrorStream());
                    err = readStream(in, "UTF-8");
                    in.close();
                }
            }
        } catch (Exception e) {
            // An exception after the status was read, such as a failed body read, keeps that
            // status, so a 200 can still produce a success response with no data.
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

        //If we got an errmsg in the response, log it.
        if ((err != null) && (err.length() > 0)) {
            // Error-stream text is only logged; it never changes success or failure.
            Log.e(TAG, "Error response: " + err);
        }

        // 200, 201, 202 and 204 count as success. Every other code, including -1 when no status
        // arrived, is a failure that keeps the code in the response.
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK: //Status 200. Success.
            case HttpURLConnection.HTTP_ACCEPTED: //Status 202. Accepted.
            case HttpURLConnection.HTTP_NO_CONTENT: //Status 204. No data but request was successful
            case 201: //Status: 201. Created.
                try {
                    if ((result != null) && (result.length() > 0)) {
                        response = new NetworkResponse(true, responseCode, result);
                    } else {
                        response = new NetworkResponse(true);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Request returned OK, but couldn't parse the response: " + e.getMessage());
                    if (e.getMessage() == null) { e.printStackTrace(); }
                    response = new NetworkResponse(false, responseCode);
                }

                break;
            // A 401 is only logged with the URL; the cached token and credentials stay in place
            // and no retry is made.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                Log.e(TAG, "INVALID CREDENTIALS for request: " + url.toString());
                response = new NetworkResponse(false, responseCode);
                break;
            default:
                Log.e(TAG, "Received unknown status code (" + responseCode + "); request failed.");
                response = new NetworkResponse(false, responseCode);
        }

        return response;
    }

    //  ===============
    //  UTIL FUNCTIONS
    //  ===============
    private URL getHlApiUrl(String endpoint, String qsuffix) {
        // The endpoint is appended to the hl.api.root system property, or to the default root, and
        // the query is added after "?". Returns null for an empty endpoint or a malformed result.
        if ((endpoint == null) || (endpoint.length() == 0)) { return null; }
        String strUrl = System.getProperty("hl.api.root", "https://api.connectedcommunity.org/api/v2.0/") + endpoint;

        if ((qsuffix != null) && (qsuffix.length() > 0)) {
            // Only one leading "&" is removed: "&a=1&b=2" becomes "?a=1&b=2", while "&&a=1" would
            // keep one "&".
            if (qsuffix.startsWith("&")) { qsuffix = qsuffix.substring(1); }
            strUrl = strUrl + "?" + qsuffix;
        }

        URL retval = null;
        try { retval = new URL(strUrl); }
        catch (Exception e) { Log.e(TAG, "Malformed URL"); }

        return retval;
    }

    /**
     * The full body is buffered and then decoded in one step, so a multi-byte character split
     * between reads decodes correctly.
     */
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
