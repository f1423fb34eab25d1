/*
 * Records one like: a Long id, the liked item's eventItemId and eventItemType, and the String
 * userId of the user who liked it. The class has only constructors, getters and setters, so
 * nothing here stops two records for the same user and item.
 */
package com.telrerix.eventsential.greendao;

public class EventItemLike {

    private Long id;
    private Long eventItemId;
    private String userId;
    private String eventItemType;

    public EventItemLike() {
    }

    public EventItemLike(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the field order, with userId before eventItemType.
     */
    public EventItemLike(Long id, Long eventItemId, String userId, String eventItemType) {
        this.id = id;
        this.eventItemId = eventItemId;
        this.userId = userId;
        this.eventItemType = eventItemType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEventItemId() {
        return eventItemId;
    }

    public void setEventItemId(Long eventItemId) {
        this.eventItemId = eventItemId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEventItemType() {
        return eventItemType;
    }

    public void setEventItemType(String eventItemType) {
        this.eventItemType = eventItemType;
    }

}
