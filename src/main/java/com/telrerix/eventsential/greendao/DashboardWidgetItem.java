/*
 * Holds one item of a dashboard widget: its own Long id, the widgetId it belongs to, a String
 * itemType with free-form extraData, a sortOrder and a badgeCount. It only stores and returns
 * these values, and nothing here checks that widgetId matches an existing widget or that the count
 * is non-negative.
 */
package com.telrerix.eventsential.greendao;

public class DashboardWidgetItem {

    private Long id;
    private Long widgetId;
    private String itemType;
    private String extraData;
    private Integer sortOrder;
    private Integer badgeCount;

    public DashboardWidgetItem() {
    }

    public DashboardWidgetItem(Long id) {
        this.id = id;
    }

    public DashboardWidgetItem(Long id, Long widgetId, String itemType, String extraData, Integer sortOrder, Integer badgeCount) {
        this.id = id;
        this.widgetId = widgetId;
        this.itemType = itemType;
        this.extraData = extraData;
        this.sortOrder = sortOrder;
        this.badgeCount = badgeCount;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(Long widgetId) {
        this.widgetId = widgetId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Null when no count was set, so callers that unbox it for display must handle null before
     * comparing it with zero.
     */
    public Integer getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(Integer badgeCount) {
        this.badgeCount = badgeCount;
    }

}
