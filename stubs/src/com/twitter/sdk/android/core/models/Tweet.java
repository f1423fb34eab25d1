// Stand-in for Twitter Kit's Tweet model: one tweet as the stand-in tweet service (stubs/server, under /twitter/)
// sends it.
package com.twitter.sdk.android.core.models;

import org.json.JSONObject;

public class Tweet {

    public final long id;
    /**
     * Twitter Kit's Tweet keeps author name and screenName in a User field.
     */
    public final String name;
    public final String screenName;
    public final String text;
    public final String createdAt;
    public final boolean isReply;
    public final boolean isRetweet;

    public Tweet(JSONObject json) {
        id = json.optLong("id");
        name = json.optString("name");
        screenName = json.optString("screenName");
        text = json.optString("text");
        createdAt = json.optString("createdAt");
        isReply = json.optBoolean("isReply");
        isRetweet = json.optBoolean("isRetweet");
    }
}
