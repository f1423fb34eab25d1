/*
 * Reports the result of an ad fetch: a parsed JSON object or a failing status code.
 */
package com.telrerix.eventsential.async;

import org.json.JSONObject;

public interface FetchAdCallback {

    void onSuccess(JSONObject adObject);
    void onError(int statusCode);

}
