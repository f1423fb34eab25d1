/*
 * Holds one event row as nullable boxed fields and, once a DaoSession is attached through
 * __setDaoSession, lazily loads its tenant and eleven child lists and forwards delete, update and
 * refresh to the EventDao taken from that session. The column fields are plain state, set by the
 * full constructor or the setters. The lazy getters share only the relation caches and the tenant
 * key; each to-many cache is filled once and kept until its reset method clears it. A getter that
 * must load, and each of the three active operations, throws DaoException while no session is
 * attached, so a session must be attached first. The derived TimeZone changes only when
 * generateTimeZone or setTimeZone is called, and toString joins five text fields into one
 * lowercased string.
 */
package com.telrerix.eventsential.greendao;

import android.text.TextUtils;

import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.EventDao;

import de.greenrobot.dao.DaoException;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fields passed to the long constructor are the stored columns; timeZone, the relation caches,
 * the resolved tenant key and the two session references are runtime state that the constructors
 * never fill.
 */
public class Event {

    /**
     * Primary key, and also the parent key passed to every _queryEvent_* call below, so each child
     * list is looked up by whatever id holds at the moment the list is first loaded.
     */
    private Long id;
    /**
     * Foreign key that getTenant compares against tenant__resolvedKey; the two differing is the
     * only signal that the cached tenant object is out of date.
     */
    private Long tenantId;
    private String name;
    private java.util.Date startDate;
    private java.util.Date endDate;
    private String venue;
    private String locality;
    /**
     * Only input read by generateTimeZone; assigning it does not touch the timeZone field.
     */
    private String timeZoneName;
    private String aboutContent;
    private String logoUrl;
    private String secondaryImageUrl;
    private String hashtag;
    private String twitterContentUrl;
    private Integer brandingColor;
    private String searchKeywords;
    private String authentication;
    private String authInstructions;
    private String externalAuthLoginUrl;
    private String externalAuthSuccessUrl;
    private Boolean hasSessions;
    private Boolean hasExhibitors;
    private Boolean hasSpeakerArea;
    private Boolean hasTwitter;
    private Boolean hasConcierge;
    private String conciergeEmail;
    private String conciergeSms;
    private Boolean hasAdvertising;
    private String adSpaceUrl;
    private Boolean hasMemberCentric;
    private String memberCentricAppName;
    private String memberCentricPackageId;
    private String memberCentricTenantCode;
    private String memberCentricLabel;
    private String memberCentricIconUrl;
    private String memberCentricPlayStoreUrl;
    private Boolean hasBeacons;
    private Float venueLatitude;
    private Float venueLongitude;
    private Integer venueRegionRadius;
    private Boolean isActive;
    private String lastVersion;
    private java.util.Date lastUpdated;
    private Boolean isSelected;
    private Boolean syncEnabled;
    private String previewCode;
    private Boolean isPreview;
    private String defaultMap;
    private Boolean hasSocial;
    private Boolean socialDirectoryDefault;
    private Boolean socialMessagingDefault;
    private Boolean socialShowEmailDefault;
    private String socialDirectoryCustom1Label;
    private String socialDirectoryCustom2Label;
    private String sessionCustom1Label;
    private String sessionCustom2Label;
    private String speakerCustom1Label;
    private String speakerCustom2Label;
    private String exhibitorCustom1Label;
    private String exhibitorCustom2Label;
    /**
     * Determines if this event was "selected" by the API for the current user.
     */
    private Boolean isSelectedInApi;
    private String twitterTimelineType;
    private String twitterTimelineKeyword;
    private String twitterTimelineResultsType;
    private Boolean twitterTimelineIncludeReplies;
    private Boolean twitterTimelineIncludeRetweets;
    private Integer socialTimelinePageSize;
    private Long socialTimelineCursor;
    private Long lastSocialTimelineDiscontinuity;
    private String lockedMenuInstructions;
    private String sessionResourceRequirementId;
    private String speakerResourceRequirementId;
    private String exhibitorResourceRequirementId;
    private Integer catchUpFrom;
    private String caughtUpThrough;
    private String childSessionsLabel;
    private String profileAccessRoleId;

    /**
     * Value of tenantId for which the tenant field was last loaded or set; null means no
     * resolution has happened yet. While both this and tenantId are null, every getTenant call
     * goes to the DAO again, because the null check forces a reload.
     */
    private Long tenant__resolvedKey;

    /** Used for active entity operations. */
    private transient DaoSession daoSession;

    /** Used to resolve relations */
    private Tenant tenant;
    /**
     * Cache for the sessions relation, and the pattern shared by each of the eleven lists declared
     * here: null means not yet loaded, the matching getter fills it on first access, and the
     * matching reset method sets it back to null.
     */
    private List<Session> sessions;
    private List<Appointment> appointments;
    private List<Exhibitor> exhibitors;
    private List<Alert> alerts;
    private List<Beacon> beacons;
    private List<BeaconMessage> beaconMessages;
    private List<Floorplan> floorplans;
    private List<Information> infoItems;
    private List<NavMenuItem> navMenuItems;
    private List<ExhibitorBooth> exhibitorBooths;
    private List<TagGroup> tagGroups;
    /**
     * Runtime-only zone derived from timeZoneName; it is null after construction until
     * generateTimeZone or setTimeZone runs, so callers reading getTimeZone first get null.
     */
    private TimeZone timeZone;
    
    /** Used for active entity operations. */
    private transient EventDao myDao;


    /**
     * Leaves every field null, including the session, so relation getters and active operations
     * throw until __setDaoSession is called.
     */
    public Event() {
    }

    /**
     * Sets only the key; the entity is still detached, and a later getter can only load relations
     * once a session is attached.
     */
    public Event(Long id) {
        this.id = id;
    }

    /**
     * Assigns each argument to the field of the same name in declaration order. Many neighbouring
     * parameters share a type (String, Boolean), so swapping two of them in a call compiles and
     * silently stores values in the wrong columns. Nothing here attaches a session or derives
     * timeZone.
     */
    public Event(Long id, Long tenantId, String name, java.util.Date startDate, java.util.Date endDate, String venue, String locality, String timeZoneName, String aboutContent, String logoUrl, String secondaryImageUrl, String hashtag, String twitterContentUrl, Integer brandingColor, String searchKeywords, String authentication, String authInstructions, String externalAuthLoginUrl, String externalAuthSuccessUrl, Boolean hasSessions, Boolean hasExhibitors, Boolean hasSpeakerArea, Boolean hasTwitter, Boolean hasConcierge, String conciergeEmail, String conciergeSms, Boolean hasAdvertising, String adSpaceUrl, Boolean hasMemberCentric, String memberCentricAppName, String memberCentricPackageId, String memberCentricTenantCode, String memberCentricLabel, String memberCentricIconUrl, String memberCentricPlayStoreUrl, Boolean hasBeacons, Float venueLatitude, Float venueLongitude, Integer venueRegionRadius, Boolean isActive, String lastVersion, java.util.Date lastUpdated, Boolean isSelected, Boolean syncEnabled, String previewCode, Boolean isPreview, String defaultMap, Boolean hasSocial, Boolean socialDirectoryDefault, Boolean socialMessagingDefault, Boolean socialShowEmailDefault, String socialDirectoryCustom1Label, String socialDirectoryCustom2Label, String sessionCustom1Label, String sessionCustom2Label, String speakerCustom1Label, String speakerCustom2Label, String exhibitorCustom1Label, String exhibitorCustom2Label, Boolean isSelectedInApi, String twitterTimelineType, String twitterTimelineKeyword, String twitterTimelineResultsType, Boolean twitterTimelineIncludeReplies, Boolean twitterTimelineIncludeRetweets, Integer socialTimelinePageSize, Long socialTimelineCursor, Long lastSocialTimelineDiscontinuity, String lockedMenuInstructions, String sessionResourceRequirementId, String speakerResourceRequirementId, String exhibitorResourceRequirementId, Integer catchUpFrom, String caughtUpThrough, String childSessionsLabel, String profileAccessRoleId) {
        this.id = id;
        this.tenantId = tenantId;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.venue = venue;
        this.locality = locality;
        this.timeZoneName = timeZoneName;
        this.aboutContent = aboutContent;
        this.logoUrl = logoUrl;
        this.secondaryImageUrl = secondaryImageUrl;
        this.hashtag = hashtag;
        this.twitterContentUrl = twitterContentUrl;
        this.brandingColor = brandingColor;
        this.searchKeywords = searchKeywords;
        this.authentication = authentication;
        this.authInstructions = authInstructions;
        this.externalAuthLoginUrl = externalAuthLoginUrl;
        this.externalAuthSuccessUrl = externalAuthSuccessUrl;
        this.hasSessions = hasSessions;
        this.hasExhibitors = hasExhibitors;
        this.hasSpeakerArea = hasSpeakerArea;
        this.hasTwitter = hasTwitter;
        this.hasConcierge = hasConcierge;
        this.conciergeEmail = conciergeEmail;
        this.conciergeSms = conciergeSms;
        this.hasAdvertising = hasAdvertising;
        this.adSpaceUrl = adSpaceUrl;
        this.hasMemberCentric = hasMemberCentric;
        this.memberCentricAppName = memberCentricAppName;
        this.memberCentricPackageId = memberCentricPackageId;
        this.memberCentricTenantCode = memberCentricTenantCode;
        this.memberCentricLabel = memberCentricLabel;
        this.memberCentricIconUrl = memberCentricIconUrl;
        this.memberCentricPlayStoreUrl = memberCentricPlayStoreUrl;
        this.hasBeacons = hasBeacons;
        this.venueLatitude = venueLatitude;
        this.venueLongitude = venueLongitude;
        this.venueRegionRadius = venueRegionRadius;
        this.isActive = isActive;
        this.lastVersion = lastVersion;
        this.lastUpdated = lastUpdated;
        this.isSelected = isSelected;
        this.syncEnabled = syncEnabled;
        this.previewCode = previewCode;
        this.isPreview = isPreview;
        this.defaultMap = defaultMap;
        this.hasSocial = hasSocial;
        this.socialDirectoryDefault = socialDirectoryDefault;
        this.socialMessagingDefault = socialMessagingDefault;
        this.socialShowEmailDefault = socialShowEmailDefault;
        this.socialDirectoryCustom1Label = socialDirectoryCustom1Label;
        this.socialDirectoryCustom2Label = socialDirectoryCustom2Label;
        this.sessionCustom1Label = sessionCustom1Label;
        this.sessionCustom2Label = sessionCustom2Label;
        this.speakerCustom1Label = speakerCustom1Label;
        this.speakerCustom2Label = speakerCustom2Label;
        this.exhibitorCustom1Label = exhibitorCustom1Label;
        this.exhibitorCustom2Label = exhibitorCustom2Label;
        this.isSelectedInApi = isSelectedInApi;
        this.twitterTimelineType = twitterTimelineType;
        this.twitterTimelineKeyword = twitterTimelineKeyword;
        this.twitterTimelineResultsType = twitterTimelineResultsType;
        this.twitterTimelineIncludeReplies = twitterTimelineIncludeReplies;
        this.twitterTimelineIncludeRetweets = twitterTimelineIncludeRetweets;
        this.socialTimelinePageSize = socialTimelinePageSize;
        this.socialTimelineCursor = socialTimelineCursor;
        this.lastSocialTimelineDiscontinuity = lastSocialTimelineDiscontinuity;
        this.lockedMenuInstructions = lockedMenuInstructions;
        this.sessionResourceRequirementId = sessionResourceRequirementId;
        this.speakerResourceRequirementId = speakerResourceRequirementId;
        this.exhibitorResourceRequirementId = exhibitorResourceRequirementId;
        this.catchUpFrom = catchUpFrom;
        this.caughtUpThrough = caughtUpThrough;
        this.childSessionsLabel = childSessionsLabel;
        this.profileAccessRoleId = profileAccessRoleId;
    }

    /**
     * Stores the session and caches its EventDao in one step, so delete, update and refresh need
     * no further lookup. Passing null clears both references and detaches the entity. Lists and a
     * tenant that were already loaded stay readable afterwards, because the getters check the
     * session only when they have to load.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getEventDao() : null;
    }

    public Long getId() {
        return id;
    }

    /**
     * Changing the key does not clear relation caches already filled for the old id; call the
     * reset methods if the lists must follow the new key.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    /**
     * Leaves the tenant field pointing at the old object; the next getTenant sees the key differ
     * from tenant__resolvedKey and reloads.
     */
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public java.util.Date getEndDate() {
        return endDate;
    }

    public void setEndDate(java.util.Date endDate) {
        this.endDate = endDate;
    }

    public String getVenue() {
        return venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }

    /**
     * Does not update timeZone; call generateTimeZone afterwards to derive the matching zone.
     */
    public void setTimeZoneName(String timeZoneName) {
        this.timeZoneName = timeZoneName;
    }

    public String getAboutContent() {
        return aboutContent;
    }

    public void setAboutContent(String aboutContent) {
        this.aboutContent = aboutContent;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getSecondaryImageUrl() {
        return secondaryImageUrl;
    }

    public void setSecondaryImageUrl(String secondaryImageUrl) {
        this.secondaryImageUrl = secondaryImageUrl;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getTwitterContentUrl() {
        return twitterContentUrl;
    }

    public void setTwitterContentUrl(String twitterContentUrl) {
        this.twitterContentUrl = twitterContentUrl;
    }

    public Integer getBrandingColor() {
        return brandingColor;
    }

    public void setBrandingColor(Integer brandingColor) {
        this.brandingColor = brandingColor;
    }

    public String getSearchKeywords() {
        return searchKeywords;
    }

    public void setSearchKeywords(String searchKeywords) {
        this.searchKeywords = searchKeywords;
    }

    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public String getAuthInstructions() {
        return authInstructions;
    }

    public void setAuthInstructions(String authInstructions) {
        this.authInstructions = authInstructions;
    }

    public String getExternalAuthLoginUrl() {
        return externalAuthLoginUrl;
    }

    public void setExternalAuthLoginUrl(String externalAuthLoginUrl) {
        this.externalAuthLoginUrl = externalAuthLoginUrl;
    }

    public String getExternalAuthSuccessUrl() {
        return externalAuthSuccessUrl;
    }

    public void setExternalAuthSuccessUrl(String externalAuthSuccessUrl) {
        this.externalAuthSuccessUrl = externalAuthSuccessUrl;
    }

    /**
     * Like every Boolean flag on this entity, this can return null; unboxing it straight into a
     * boolean throws NullPointerException.
     */
    public Boolean getHasSessions() {
        return hasSessions;
    }

    public void setHasSessions(Boolean hasSessions) {
        this.hasSessions = hasSessions;
    }

    public Boolean getHasExhibitors() {
        return hasExhibitors;
    }

    public void setHasExhibitors(Boolean hasExhibitors) {
        this.hasExhibitors = hasExhibitors;
    }

    public Boolean getHasSpeakerArea() {
        return hasSpeakerArea;
    }

    public void setHasSpeakerArea(Boolean hasSpeakerArea) {
        this.hasSpeakerArea = hasSpeakerArea;
    }

    public Boolean getHasTwitter() {
        return hasTwitter;
    }

    public void setHasTwitter(Boolean hasTwitter) {
        this.hasTwitter = hasTwitter;
    }

    public Boolean getHasConcierge() {
        return hasConcierge;
    }

    public void setHasConcierge(Boolean hasConcierge) {
        this.hasConcierge = hasConcierge;
    }

    public String getConciergeEmail() {
        return conciergeEmail;
    }

    public void setConciergeEmail(String conciergeEmail) {
        this.conciergeEmail = conciergeEmail;
    }

    public String getConciergeSms() {
        return conciergeSms;
    }

    public void setConciergeSms(String conciergeSms) {
        this.conciergeSms = conciergeSms;
    }

    public Boolean getHasAdvertising() {
        return hasAdvertising;
    }

    public void setHasAdvertising(Boolean hasAdvertising) {
        this.hasAdvertising = hasAdvertising;
    }

    public String getAdSpaceUrl() {
        return adSpaceUrl;
    }

    public void setAdSpaceUrl(String adSpaceUrl) {
        this.adSpaceUrl = adSpaceUrl;
    }

    public Boolean getHasMemberCentric() {
        return hasMemberCentric;
    }

    public void setHasMemberCentric(Boolean hasMemberCentric) {
        this.hasMemberCentric = hasMemberCentric;
    }

    public String getMemberCentricAppName() {
        return memberCentricAppName;
    }

    public void setMemberCentricAppName(String memberCentricAppName) {
        this.memberCentricAppName = memberCentricAppName;
    }

    public String getMemberCentricPackageId() {
        return memberCentricPackageId;
    }

    public void setMemberCentricPackageId(String memberCentricPackageId) {
        this.memberCentricPackageId = memberCentricPackageId;
    }

    public String getMemberCentricTenantCode() {
        return memberCentricTenantCode;
    }

    public void setMemberCentricTenantCode(String memberCentricTenantCode) {
        this.memberCentricTenantCode = memberCentricTenantCode;
    }

    public String getMemberCentricLabel() {
        return memberCentricLabel;
    }

    public void setMemberCentricLabel(String memberCentricLabel) {
        this.memberCentricLabel = memberCentricLabel;
    }

    public String getMemberCentricIconUrl() {
        return memberCentricIconUrl;
    }

    public void setMemberCentricIconUrl(String memberCentricIconUrl) {
        this.memberCentricIconUrl = memberCentricIconUrl;
    }

    public String getMemberCentricPlayStoreUrl() {
        return memberCentricPlayStoreUrl;
    }

    public void setMemberCentricPlayStoreUrl(String memberCentricPlayStoreUrl) {
        this.memberCentricPlayStoreUrl = memberCentricPlayStoreUrl;
    }

    public Boolean getHasBeacons() {
        return hasBeacons;
    }

    public void setHasBeacons(Boolean hasBeacons) {
        this.hasBeacons = hasBeacons;
    }

    /**
     * Boxed Float that may be null, so any arithmetic or unboxing needs a null check first.
     */
    public Float getVenueLatitude() {
        return venueLatitude;
    }

    public void setVenueLatitude(Float venueLatitude) {
        this.venueLatitude = venueLatitude;
    }

    public Float getVenueLongitude() {
        return venueLongitude;
    }

    public void setVenueLongitude(Float venueLongitude) {
        this.venueLongitude = venueLongitude;
    }

    public Integer getVenueRegionRadius() {
        return venueRegionRadius;
    }

    public void setVenueRegionRadius(Integer venueRegionRadius) {
        this.venueRegionRadius = venueRegionRadius;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }

    public java.util.Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(java.util.Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Boolean getIsSelected() {
        return isSelected;
    }

    /**
     * Stored flag with its own setter, separate from isSelectedInApi; setting one does not change
     * the other.
     */
    public void setIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }

    public Boolean getSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(Boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public String getPreviewCode() {
        return previewCode;
    }

    public void setPreviewCode(String previewCode) {
        this.previewCode = previewCode;
    }

    public Boolean getIsPreview() {
        return isPreview;
    }

    public void setIsPreview(Boolean isPreview) {
        this.isPreview = isPreview;
    }

    public String getDefaultMap() {
        return defaultMap;
    }

    public void setDefaultMap(String defaultMap) {
        this.defaultMap = defaultMap;
    }

    public Boolean getHasSocial() {
        return hasSocial;
    }

    public void setHasSocial(Boolean hasSocial) {
        this.hasSocial = hasSocial;
    }

    public Boolean getSocialDirectoryDefault() {
        return socialDirectoryDefault;
    }

    public void setSocialDirectoryDefault(Boolean socialDirectoryDefault) {
        this.socialDirectoryDefault = socialDirectoryDefault;
    }

    public Boolean getSocialMessagingDefault() {
        return socialMessagingDefault;
    }

    public void setSocialMessagingDefault(Boolean socialMessagingDefault) {
        this.socialMessagingDefault = socialMessagingDefault;
    }

    public Boolean getSocialShowEmailDefault() {
        return socialShowEmailDefault;
    }

    public void setSocialShowEmailDefault(Boolean socialShowEmailDefault) {
        this.socialShowEmailDefault = socialShowEmailDefault;
    }

    public String getSocialDirectoryCustom1Label() {
        return socialDirectoryCustom1Label;
    }

    public void setSocialDirectoryCustom1Label(String socialDirectoryCustom1Label) {
        this.socialDirectoryCustom1Label = socialDirectoryCustom1Label;
    }

    public String getSocialDirectoryCustom2Label() {
        return socialDirectoryCustom2Label;
    }

    public void setSocialDirectoryCustom2Label(String socialDirectoryCustom2Label) {
        this.socialDirectoryCustom2Label = socialDirectoryCustom2Label;
    }

    public String getSessionCustom1Label() {
        return sessionCustom1Label;
    }

    public void setSessionCustom1Label(String sessionCustom1Label) {
        this.sessionCustom1Label = sessionCustom1Label;
    }

    public String getSessionCustom2Label() {
        return sessionCustom2Label;
    }

    public void setSessionCustom2Label(String sessionCustom2Label) {
        this.sessionCustom2Label = sessionCustom2Label;
    }

    public String getSpeakerCustom1Label() {
        return speakerCustom1Label;
    }

    public void setSpeakerCustom1Label(String speakerCustom1Label) {
        this.speakerCustom1Label = speakerCustom1Label;
    }

    public String getSpeakerCustom2Label() {
        return speakerCustom2Label;
    }

    public void setSpeakerCustom2Label(String speakerCustom2Label) {
        this.speakerCustom2Label = speakerCustom2Label;
    }

    public String getExhibitorCustom1Label() {
        return exhibitorCustom1Label;
    }

    public void setExhibitorCustom1Label(String exhibitorCustom1Label) {
        this.exhibitorCustom1Label = exhibitorCustom1Label;
    }

    public String getExhibitorCustom2Label() {
        return exhibitorCustom2Label;
    }

    public void setExhibitorCustom2Label(String exhibitorCustom2Label) {
        this.exhibitorCustom2Label = exhibitorCustom2Label;
    }

    /**
     * Determines if this event was "selected" by the API for the current user.
     */
    public Boolean getIsSelectedInApi() {
        return isSelectedInApi;
    }

    /**
     * Determines if this event was "selected" by the API for the current user.
     */
    public void setIsSelectedInApi(Boolean isSelectedInApi) {
        this.isSelectedInApi = isSelectedInApi;
    }

    public String getTwitterTimelineType() {
        return twitterTimelineType;
    }

    public void setTwitterTimelineType(String twitterTimelineType) {
        this.twitterTimelineType = twitterTimelineType;
    }

    public String getTwitterTimelineKeyword() {
        return twitterTimelineKeyword;
    }

    public void setTwitterTimelineKeyword(String twitterTimelineKeyword) {
        this.twitterTimelineKeyword = twitterTimelineKeyword;
    }

    public String getTwitterTimelineResultsType() {
        return twitterTimelineResultsType;
    }

    public void setTwitterTimelineResultsType(String twitterTimelineResultsType) {
        this.twitterTimelineResultsType = twitterTimelineResultsType;
    }

    public Boolean getTwitterTimelineIncludeReplies() {
        return twitterTimelineIncludeReplies;
    }

    public void setTwitterTimelineIncludeReplies(Boolean twitterTimelineIncludeReplies) {
        this.twitterTimelineIncludeReplies = twitterTimelineIncludeReplies;
    }

    public Boolean getTwitterTimelineIncludeRetweets() {
        return twitterTimelineIncludeRetweets;
    }

    public void setTwitterTimelineIncludeRetweets(Boolean twitterTimelineIncludeRetweets) {
        this.twitterTimelineIncludeRetweets = twitterTimelineIncludeRetweets;
    }

    public Integer getSocialTimelinePageSize() {
        return socialTimelinePageSize;
    }

    public void setSocialTimelinePageSize(Integer socialTimelinePageSize) {
        this.socialTimelinePageSize = socialTimelinePageSize;
    }

    public Long getSocialTimelineCursor() {
        return socialTimelineCursor;
    }

    public void setSocialTimelineCursor(Long socialTimelineCursor) {
        this.socialTimelineCursor = socialTimelineCursor;
    }

    public Long getLastSocialTimelineDiscontinuity() {
        return lastSocialTimelineDiscontinuity;
    }

    public void setLastSocialTimelineDiscontinuity(Long lastSocialTimelineDiscontinuity) {
        this.lastSocialTimelineDiscontinuity = lastSocialTimelineDiscontinuity;
    }

    public String getLockedMenuInstructions() {
        return lockedMenuInstructions;
    }

    public void setLockedMenuInstructions(String lockedMenuInstructions) {
        this.lockedMenuInstructions = lockedMenuInstructions;
    }

    public String getSessionResourceRequirementId() {
        return sessionResourceRequirementId;
    }

    public void setSessionResourceRequirementId(String sessionResourceRequirementId) {
        this.sessionResourceRequirementId = sessionResourceRequirementId;
    }

    public String getSpeakerResourceRequirementId() {
        return speakerResourceRequirementId;
    }

    public void setSpeakerResourceRequirementId(String speakerResourceRequirementId) {
        this.speakerResourceRequirementId = speakerResourceRequirementId;
    }

    public String getExhibitorResourceRequirementId() {
        return exhibitorResourceRequirementId;
    }

    public void setExhibitorResourceRequirementId(String exhibitorResourceRequirementId) {
        this.exhibitorResourceRequirementId = exhibitorResourceRequirementId;
    }

    public Integer getCatchUpFrom() {
        return catchUpFrom;
    }

    public void setCatchUpFrom(Integer catchUpFrom) {
        this.catchUpFrom = catchUpFrom;
    }

    public String getCaughtUpThrough() {
        return caughtUpThrough;
    }

    public void setCaughtUpThrough(String caughtUpThrough) {
        this.caughtUpThrough = caughtUpThrough;
    }

    public String getChildSessionsLabel() {
        return childSessionsLabel;
    }

    public void setChildSessionsLabel(String childSessionsLabel) {
        this.childSessionsLabel = childSessionsLabel;
    }

    public String getProfileAccessRoleId() {
        return profileAccessRoleId;
    }

    public void setProfileAccessRoleId(String profileAccessRoleId) {
        this.profileAccessRoleId = profileAccessRoleId;
    }

    /** To-one relationship, resolved on first access. */
    public Tenant getTenant() {
        // Reads the key once so that the comparison, the load and the stored resolved key all use
        // the same value, even if setTenantId runs on another thread meanwhile.
        Long __key = this.tenantId;
        // Reloads only when nothing has been resolved or the foreign key has moved. For example,
        // after a load for tenantId 5 a call to setTenantId(7) makes 5 differ from 7, and this
        // call loads tenant 7.
        if (tenant__resolvedKey == null || !tenant__resolvedKey.equals(__key)) {
            // The session is needed only on this load path; a tenant that is already resolved is
            // returned even from a detached entity.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock so other synchronized methods on this entity are not
            // held up by database work.
            Tenant tenantNew = daoSession.getTenantDao().load(__key);
            // Assigns the object and its key together under the lock, so no reader sees a tenant
            // paired with another tenant's key.
            synchronized (this) {
                tenant = tenantNew;
                tenant__resolvedKey = __key;
            }
        }
        return tenant;
    }

    /**
     * Keeps the object, tenantId and resolved key in step so the next getTenant returns this
     * object without a query. Passing null clears the foreign key. A tenant whose getId() is null
     * also yields a null key, so the next getTenant reloads and replaces the object given here.
     */
    public void setTenant(Tenant tenant) {
        synchronized (this) {
            this.tenant = tenant;
            tenantId = tenant == null ? null : tenant.getId();
            tenant__resolvedKey = tenantId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<Session> getSessions() {
        // Queries only when the cache is empty; a filled list is returned even if the session has
        // since been detached.
        if (sessions == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Runs outside the lock, so two threads may both reach this query for the same event.
            List<Session> sessionsNew = daoSession.getSessionDao()._queryEvent_Sessions(id);
            synchronized (this) {
                // Second check under the lock: if another thread stored its list first, that list
                // is kept and this one is dropped, so every caller gets the same list instance.
                if(sessions == null) {
                    sessions = sessionsNew;
                }
            }
        }
        return sessions;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSessions() {
        // Only drops the cached list; no rows change. Being synchronized, it cannot interleave
        // with the guarded store in getSessions.
        sessions = null;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<Appointment> getAppointments() {
        // Same lazy, double-checked fill as getSessions, querying appointments by this event's id.
        if (appointments == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<Appointment> appointmentsNew = daoSession.getAppointmentDao()._queryEvent_Appointments(id);
            synchronized (this) {
                if(appointments == null) {
                    appointments = appointmentsNew;
                }
            }
        }
        return appointments;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetAppointments() {
        // Forces the next getAppointments to run a new query.
        appointments = null;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<Exhibitor> getExhibitors() {
        // Exhibitors are fetched on first access and kept until resetExhibitors; a detached entity
        // with an empty cache throws.
        if (exhibitors == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Query runs unlocked; the block below keeps whichever list was stored first.
            List<Exhibitor> exhibitorsNew = daoSession.getExhibitorDao()._queryEvent_Exhibitors(id);
            synchronized (this) {
                if(exhibitors == null) {
                    exhibitors = exhibitorsNew;
                }
            }
        }
        return exhibitors;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetExhibitors() {
        // Clears only the exhibitor cache; the booth list is cached separately and needs
        // resetExhibitorBooths.
        exhibitors = null;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<Alert> getAlerts() {
        // Alerts for this event, loaded with the same lazy fill and double check used for the
        // other child lists.
        if (alerts == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<Alert> alertsNew = daoSession.getAlertDao()._queryEvent_Alerts(id);
            synchronized (this) {
                if(alerts == null) {
                    alerts = alertsNew;
                }
            }
        }
        return alerts;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetAlerts() {
        // Call after alerts change in storage; until then getAlerts returns the list loaded
        // earlier.
        alerts = null;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<Beacon> getBeacons() {
        // Beacons load once per cache lifetime; the list returned is the cached instance itself,
        // so changes made to it by callers are seen by later callers.
        if (beacons == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<Beacon> beaconsNew = daoSession.getBeaconDao()._queryEvent_Beacons(id);
            synchronized (this) {
                if(beacons == null) {
                    beacons = beaconsNew;
                }
            }
        }
        return beacons;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetBeacons() {
        // Drops the beacon cache without touching the beacon-message cache.
        beacons = null;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<BeaconMessage> getBeaconMessages() {
        // Beacon messages are queried by this event's id, independently of the beacons list above.
        if (beaconMessages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<BeaconMessage> beaconMessagesNew = daoSession.getBeaconMessageDao()._queryEvent_BeaconMessages(id);
            synchronized (this) {
                if(beaconMessages == null) {
                    beaconMessages = beaconMessagesNew;
                }
            }
        }
        return beaconMessages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetBeaconMessages() {
        // Next getBeaconMessages queries again.
        beaconMessages = null;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<Floorplan> getFloorplans() {
        // Floorplans follow the same first-access load, detached check and keep-first-stored rule.
        if (floorplans == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<Floorplan> floorplansNew = daoSession.getFloorplanDao()._queryEvent_Floorplans(id);
            synchronized (this) {
                if(floorplans == null) {
                    floorplans = floorplansNew;
                }
            }
        }
        return floorplans;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetFloorplans() {
        // Clears the floorplan cache so the next read reflects current storage.
        floorplans = null;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<Information> getInfoItems() {
        // The query comes from InformationDao, and its results are cached in infoItems.
        if (infoItems == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The id read here is the key at the moment of loading; a later setId does not re-key
            // this list.
            List<Information> infoItemsNew = daoSession.getInformationDao()._queryEvent_InfoItems(id);
            synchronized (this) {
                if(infoItems == null) {
                    infoItems = infoItemsNew;
                }
            }
        }
        return infoItems;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetInfoItems() {
        // Only the infoItems cache is cleared.
        infoItems = null;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<NavMenuItem> getNavMenuItems() {
        // Navigation menu entries for this event, loaded lazily and kept until resetNavMenuItems.
        if (navMenuItems == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<NavMenuItem> navMenuItemsNew = daoSession.getNavMenuItemDao()._queryEvent_NavMenuItems(id);
            synchronized (this) {
                if(navMenuItems == null) {
                    navMenuItems = navMenuItemsNew;
                }
            }
        }
        return navMenuItems;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetNavMenuItems() {
        // Forces a fresh navigation menu query on the next get.
        navMenuItems = null;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<ExhibitorBooth> getExhibitorBooths() {
        // Exhibitor booths are loaded by event id, separately from the exhibitors list.
        if (exhibitorBooths == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<ExhibitorBooth> exhibitorBoothsNew = daoSession.getExhibitorBoothDao()._queryEvent_ExhibitorBooths(id);
            synchronized (this) {
                if(exhibitorBooths == null) {
                    exhibitorBooths = exhibitorBoothsNew;
                }
            }
        }
        return exhibitorBooths;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetExhibitorBooths() {
        // Clears only the booth cache.
        exhibitorBooths = null;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<TagGroup> getTagGroups() {
        // Tag groups use the same lazy, double-checked fill; throws if it must load while
        // detached.
        if (tagGroups == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<TagGroup> tagGroupsNew = daoSession.getTagGroupDao()._queryEvent_TagGroups(id);
            synchronized (this) {
                if(tagGroups == null) {
                    tagGroups = tagGroupsNew;
                }
            }
        }
        return tagGroups;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTagGroups() {
        // Next getTagGroups queries again for this event.
        tagGroups = null;
    }

    /**
     * Deletes this entity through its DAO.
     * Entity must be attached to an entity context.
     */
    public void delete() {
        // myDao is set only through __setDaoSession, so an entity built with a constructor and
        // never attached fails here instead of with a NullPointerException.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Nothing on this object is cleared afterwards; its fields and cached lists stay as they
        // were.
        myDao.delete(this);
    }

    /**
     * Updates this entity through its DAO.
     * Entity must be attached to an entity context.
     */
    public void update() {
        // Same attachment rule as delete: an entity never attached, or detached by passing null,
        // throws before the DAO is reached.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Passes this instance to the DAO as it is now, so any setters must run before this call.
        myDao.update(this);
    }

    /**
     * Refreshes this entity through its DAO.
     * Entity must be attached to an entity context.
     */
    public void refresh() {
        // Requires an attached session, like the other two active operations.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // No relation cache or timeZone is reset here, so call the reset methods and
        // generateTimeZone as well when those must match the reloaded row.
        myDao.refresh(this);
    }

    /**
     * Returns null until generateTimeZone or setTimeZone has run on this instance.
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Leaves timeZoneName unchanged, so the name and the zone can disagree until generateTimeZone
     * is called again.
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    //Generate Time Zone
    public void generateTimeZone() {
        // TextUtils.isEmpty is true for both null and "", so either case falls through to the
        // device default zone.
        if (!TextUtils.isEmpty(this.timeZoneName)) {
            try {
                // TimeZone.getTimeZone does not reject an unknown ID; it returns GMT. A misspelled
                // name therefore gives GMT here, not the device default.
                this.timeZone = TimeZone.getTimeZone(this.timeZoneName);
            } catch (Exception e) {
                // Fallback to the device zone if the lookup throws.
                this.timeZone = TimeZone.getDefault();
            }
        } else {
            // With no name stored, times are shown in the device's current zone.
            this.timeZone = TimeZone.getDefault();
        }
    }

    /**
     * Builds one string out of name, aboutContent, venue, locality and searchKeywords, joined by "
     * | ", so callers can match text against all five fields at once.
     */
    @Override
    public String toString() {
        return (this.name + " | " + this.aboutContent + " | " + this.venue + " | " + this.locality + " | " + this.searchKeywords)
                .toLowerCase(Locale.getDefault());
    }

}
