// Part of the Twitter Kit stand-in: asks the tweet service at the root in the system property twitter.api.root (the
// stub server's /twitter/) for one page of tweets, off the main thread, and answers the callback on the main thread.
// With no root set, or the request failing, the callback's failure gets a TwitterException.
package com.twitter.sdk.android.tweetui;

import android.net.Uri;
import android.os.AsyncTask;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

class TweetService extends AsyncTask<Void, Void, Object> {

    private final String what;
    private final String url;
    private final Callback<TimelineResult<Tweet>> callback;

    private TweetService(String what, String url, Callback<TimelineResult<Tweet>> callback) {
        this.what = what;
        this.url = url;
        this.callback = callback;
    }

    /** Asks for the tweets at path newer than sinceId (all when null); query holds parameter names and values in turn. */
    static void page(String what, String path, Long sinceId, Callback<TimelineResult<Tweet>> callback, String... query) {
        String root = System.getProperty("twitter.api.root");
        if (root == null) {
            // Unlike Twitter Kit, whose timeline callbacks always arrive asynchronously, this
            // failure reaches the callback before page returns, on the caller's thread.
            callback.failure(new TwitterException(what + " is not available"));
            return;
        }
        Uri.Builder url = Uri.parse(root).buildUpon().appendEncodedPath(path);
        for (int i = 0; i < query.length; i += 2) {
            url.appendQueryParameter(query[i], query[i + 1]);
        }
        if (sinceId != null) {
            url.appendQueryParameter("since_id", String.valueOf(sinceId));
        }
        new TweetService(what, url.build().toString(), callback).executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Object doInBackground(Void... none) {
        try {
            // Requests carry no OAuth header; Twitter Kit's timelines call the Twitter REST API
            // with guest or user auth.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return new TwitterException(what + " failed: HTTP " + connection.getResponseCode());
                }
                JSONArray page = new JSONArray(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                List<Tweet> tweets = new ArrayList<>();
                for (int i = 0; i < page.length(); i++) {
                    tweets.add(new Tweet(page.getJSONObject(i)));
                }
                return tweets;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            return new TwitterException(what + " failed: " + e.getMessage());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        if (result instanceof TwitterException) {
            callback.failure((TwitterException) result);
        } else {
            callback.success(new Result<>(new TimelineResult<>((List<Tweet>) result)));
        }
    }
}
