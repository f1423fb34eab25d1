// Stand-in for Twitter Kit's TwitterSession: the signed-in user's name and id.
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final String userName;
    private final long userId;

    public TwitterSession(String userName, long userId) {
        this.userName = userName;
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public long getUserId() {
        return userId;
    }
}
