/*
 * Holds one page of timeline posts for an event together with the profiles of their posters and
 * paging data: a cursor, a discontinuity value, a page size, the ids of removed posts and a
 * next-page link. Everything is stored as passed; no field is derived or checked.
 */
package com.telrerix.eventsential.model;

import com.telrerix.eventsential.greendao.SocialProfile;

import java.util.Collection;
import java.util.Set;

public class PackedTimelinePostSet {
    /**
     * A Collection rather than a List, so iteration order depends on the implementation the caller
     * supplies.
     */
    private Collection<PackedTimelinePost> posts;
    /**
     * Kept apart from the posts; nothing here links a profile to the posts it wrote.
     */
    private Collection<SocialProfile> posters;

    private Long eventId;
    private Long cursor;
    private Long discontinuity;
    /**
     * Boxed Integer, so a missing page size is null rather than 0, and unboxing it into an int
     * would throw NullPointerException.
     */
    private Integer pageSize;
    /**
     * A Set, so duplicate ids collapse into one; null when not supplied.
     */
    private Set<String> removedPostIds;
    private String nextPageUrl;
    /**
     * Leaves every field null, for callers that fill it in through setters.
     */
    public PackedTimelinePostSet() {
    }

    /**
     * Eight arguments in field order; the three Longs sit side by side, so swapping them still
     * compiles.
     */
    public PackedTimelinePostSet(Collection<PackedTimelinePost> posts, Collection<SocialProfile> posters, Long eventId, Long cursor, Long discontinuity, Integer pageSize, Set<String> removedPostIds, String nextPageUrl) {
        this.posts = posts;
        this.posters = posters;

        this.eventId = eventId;
        this.cursor = cursor;
        this.discontinuity = discontinuity;
        this.pageSize = pageSize;
        this.removedPostIds = removedPostIds;

        this.nextPageUrl = nextPageUrl;
    }

    public Collection<PackedTimelinePost> getPosts() {
        return posts;
    }

    public void setPosts(Collection<PackedTimelinePost> posts) {
        this.posts = posts;
    }

    public Collection<SocialProfile> getPosters() {
        return posters;
    }

    public void setPosters(Collection<SocialProfile> posters) {
        this.posters = posters;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Long getCursor() {
        return cursor;
    }

    public void setCursor(Long cursor) {
        this.cursor = cursor;
    }

    public Long getDiscontinuity() {
        return discontinuity;
    }

    public void setDiscontinuity(Long discontinuity) {
        this.discontinuity = discontinuity;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Set<String> getRemovedPostIds() {
        return removedPostIds;
    }

    public void setRemovedPostIds(Set<String> removedPostIds) {
        this.removedPostIds = removedPostIds;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public void setNextPageUrl(String nextPageUrl) {
        this.nextPageUrl = nextPageUrl;
    }
}
