/*
 * Pairs one social profile with its list of external identities for a directory entry. Only a
 * two-argument constructor exists, so both values are supplied up front, though either may be
 * null; the list reference is kept as passed.
 */
package com.telrerix.eventsential.model;

import com.telrerix.eventsential.greendao.SocialExternalIdentity;
import com.telrerix.eventsential.greendao.SocialProfile;

import java.util.List;

public class PackedDirectoryEntry {
    private SocialProfile socialProfile;
    private List<SocialExternalIdentity> externalIdentities;

    public PackedDirectoryEntry(SocialProfile socialProfile, List<SocialExternalIdentity> externalIdentities) {
        this.socialProfile = socialProfile;
        this.externalIdentities = externalIdentities;
    }

    public SocialProfile getSocialProfile() {
        return socialProfile;
    }

    public void setSocialProfile(SocialProfile socialProfile) {
        this.socialProfile = socialProfile;
    }

    public List<SocialExternalIdentity> getExternalIdentities() {
        return externalIdentities;
    }

    public void setExternalIdentities(List<SocialExternalIdentity> externalIdentities) {
        this.externalIdentities = externalIdentities;
    }
}
