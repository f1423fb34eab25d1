/*
 * Holds an access token, its refresh token and its expiry, and answers two checks on them: whether
 * both token strings are usable and whether the expiry falls within ten minutes from now. Every
 * field is mutable through setters, so either check can give a different answer between calls.
 */
package com.telrerix.eventsential.model;

import android.text.TextUtils;

import java.util.Date;

public class ESAuthToken {
    /**
     * Evaluates to 600000.
     */
    private static final long STALE_CUTOFF_MS = 10 * 60 * 1000; // times 10 minutes, STILL MILLISECONDS
    public ESAuthToken(String token, String refreshToken, Date expiry) {
        this.token = token;
        this.refreshToken = refreshToken;
        this.expiry = expiry;
    }

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    private String refreshToken;

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    private Date expiry;

    public Date getExpiry() {
        return expiry;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    /**
     * TextUtils.isEmpty catches null before equals is reached, so null tokens give false without a
     * NullPointerException. Example: token "abc" with refresh token "null" returns false.
     */
    public boolean isComplete() {
        // The literal string "null" counts as missing too
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(refreshToken)
                && !token.equals("null") && !refreshToken.equals("null");
    }

    /**
     * Example: an expiry 5 minutes ahead is before now plus 10 minutes, so stale; 15 minutes ahead
     * is not. An expiry exactly at that boundary is not before it, so it counts as fresh.
     */
    public boolean isStale() {
        Date now = new Date();
        Date almostNow = new Date(now.getTime() + STALE_CUTOFF_MS);

        // If our expiry is either null
        // or earlier than 10 minutes from now, then we consider ourselves stale
        return expiry == null || expiry.before(almostNow);
    }

    /**
     * Null fields print as [null].
     */
    public String toString() {
        return "Token: " + "[" + token + "] RefreshToken: " + "[" + refreshToken + "]";
    }
}
