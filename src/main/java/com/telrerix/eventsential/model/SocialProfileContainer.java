/*
 * Wraps one of two profile kinds, an event-level SocialProfile or an organization-level
 * TenantSocialProfile. Each constructor stores the profile it is given, leaves the other null, and
 * copies out its user id so callers need not check which kind is present.
 */
package com.telrerix.eventsential.model;

import android.support.annotation.NonNull;

import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.TenantSocialProfile;

public class SocialProfileContainer {

    private SocialProfile eventProfile;
    private TenantSocialProfile orgProfile;
    /**
     * Captured once at construction, so a later setUserId on the wrapped profile is not seen here.
     */
    private String userId;

    public SocialProfileContainer(@NonNull SocialProfile eventProfile) {
        this.eventProfile = eventProfile;
        this.orgProfile = null;
        this.userId = eventProfile.getUserId();
    }

    public SocialProfileContainer(@NonNull TenantSocialProfile orgProfile) {
        this.orgProfile = orgProfile;
        this.eventProfile = null;
        this.userId = orgProfile.getUserId();
    }

    public SocialProfile getEventProfile() {
        return eventProfile;
    }

    public TenantSocialProfile getOrgProfile() {
        return orgProfile;
    }

    public String getUserId() {
        return userId;
    }

}
