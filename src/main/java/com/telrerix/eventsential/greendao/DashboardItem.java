/*
 * Stores one dashboard entry for an event: its String id, its position given by sortOrder and
 * groupNumber, and its content as a raw JSON string that this class keeps but never parses. All
 * fields are boxed types, so unset values read as null.
 */
package com.telrerix.eventsential.greendao;

public class DashboardItem {

    private Long eventId;
    private String id;
    private Integer sortOrder;
    private Integer groupNumber;
    private String contentJson;

    public DashboardItem() {
    }

    /**
     * Takes eventId first, before the String id, following the field order; there is no id-only
     * constructor.
     */
    public DashboardItem(Long eventId, String id, Integer sortOrder, Integer groupNumber, String contentJson) {
        this.eventId = eventId;
        this.id = id;
        this.sortOrder = sortOrder;
        this.groupNumber = groupNumber;
        this.contentJson = contentJson;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Integer getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(Integer groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getContentJson() {
        return contentJson;
    }

    public void setContentJson(String contentJson) {
        this.contentJson = contentJson;
    }

}
