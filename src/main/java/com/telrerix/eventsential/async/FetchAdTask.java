package com.telrerix.eventsential.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;

import org.json.JSONObject;

/**
 * An AsyncTask ("asynchronous task") to retrieve an ad from the API.
 *
 */
public class FetchAdTask extends AsyncTask<Void, Void, NetworkResponse> {

    /**
     * Debugging tag.
     */
    private static final String TAG = "FetchAdTask";

    /**
     * The context.
     */
    private Context context;

    /**
     * The event ID.
     */
    private Long eventId;

    /**
     * The organization ID.
     */
    private Long tenantId;

    /**
     * The area to load.
     */
    private String area;

    /**
     * The size of the ad.
     */
    private String size;

    /**
     * The callback to report success or failure.
     */
    private FetchAdCallback callback;

    /**
     * Constructor.
     * @param context the application context.
     * @param eventId the event ID.
     * @param tenantId the organization ID.
     * @param area the area to load.
     * @param size the size of the ad.
     * @param callback the callback object.
     */
    public FetchAdTask(Context context, Long eventId, Long tenantId, String area, String size, FetchAdCallback callback) {
        this.context = context;
        this.eventId = eventId;
        this.tenantId = tenantId;
        this.area = area;
        this.size = size;
        this.callback = callback;
    }

    /**
     * Executed on the alternate thread; calls the API.
     * @param params not used.
     * @return the API response.
     * @throws IllegalArgumentException if required information not provided.
     */
    @Override
    protected NetworkResponse doInBackground(Void... params) {
        if (context == null) throw new IllegalArgumentException("Context is null.");
        // Only one of the two IDs has to be positive. For example, eventId 0 with tenantId 12
        // passes, but null with 0 throws.
        if ((eventId == null || eventId <= 0) && (tenantId == null || tenantId <= 0))
            throw new IllegalArgumentException("Either an event ID or organization ID is required.");

        // When offline, the network is never called, and the callback later receives SC_OFFLINE.
        if (!ApplicationManager.getInstance().isOnline()) {
            Log.v(TAG, "Tried to load ad banner but no internet connection was found");
            return new NetworkResponse(false, NetworkResponse.SC_OFFLINE);
        }

        return NetworkDelegate.getInstance().getAd(context, eventId, tenantId, area, size);
    }

    /**
     * Executed on main thread once the API response is received.
     * @param response the API response.
     */
    @Override
    protected void onPostExecute(NetworkResponse response) {
        super.onPostExecute(response);

        // A null response is reported as status code 0.
        if (response == null) {
            Log.e(TAG, "Response object was null");
            callback.onError(0);
            return;
        }

        // On success, response.data is expected to be a JSON object string. A failed cast or parse
        // goes to onError with the original status code.
        if (response.success) {
            try {
                JSONObject data = new JSONObject((String)response.data);
                callback.onSuccess(data);
            } catch (Exception e) {
                Log.e(TAG, "Exception caught while attempting to retrieve ad banner details: " + e.getMessage());
                // The stack trace is printed only when there is no message to log.
                if (e.getMessage() == null) e.printStackTrace();
                callback.onError(response.statusCode);
            }

        } else {
            callback.onError(response.statusCode);
        }
    }

}
