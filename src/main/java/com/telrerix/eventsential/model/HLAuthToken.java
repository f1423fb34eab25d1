/*
 * An immutable record of a token, the IAM key and provider it belongs to, and the time the caller
 * gave as its creation.
 */
package com.telrerix.eventsential.model;

import java.util.Date;

/**
 * A HigherLogic auth token, with the IAM key and provider it was issued for and when it was
 * received.
 */
public class HLAuthToken {
    private String token;
    private String iamKey;
    private String provider;
    /**
     * Set by the caller at construction; nothing here compares it against the current time.
     */
    private Date createdOn;

    public HLAuthToken(String token, String iamKey, String provider, Date createdOn) {
        this.token = token;
        this.iamKey = iamKey;
        this.provider = provider;
        this.createdOn = createdOn;
    }

    public String getToken() {
        return token;
    }

    public String getIamKey() {
        return iamKey;
    }

    public String getProvider() {
        return provider;
    }

    public Date getCreatedOn() {
        return createdOn;
    }
}
