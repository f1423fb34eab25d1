/*
 * Plain mutable record describing one navigation menu entry of an event: its title, icon, link
 * target, optional event item and list definition references, grouping and entry flags, sort
 * position, and visibility and access text. Getters and setters read and replace single fields
 * with no checks or defaults, so anything not passed to a constructor stays null.
 */
package com.telrerix.eventsential.greendao;

public class NavMenuItem {

    private Long id;
    private Long eventId;
    private String title;
    private String icon;
    private String href;
    private Long eventItemId;
    /**
     * The Boolean and Integer fields are boxed and may be null; a caller that unboxes one, for
     * example in an if test or a numeric comparison, gets a NullPointerException when it was never
     * set.
     */
    private Boolean isGroup;
    private Integer sortOrder;
    private Boolean isEntry;
    /**
     * Visibility and access requirements are kept as free text; this class neither parses nor
     * enforces them.
     */
    private String visibility;
    private String accessRequirements;
    private String listDefinitionId;

    public NavMenuItem() {
    }

    /**
     * Only the id is set; every other field, the flags and sort order included, stays null.
     */
    public NavMenuItem(Long id) {
        this.id = id;
    }

    public NavMenuItem(Long id, Long eventId, String title, String icon, String href, Long eventItemId, Boolean isGroup, Integer sortOrder, Boolean isEntry, String visibility, String accessRequirements, String listDefinitionId) {
        this.id = id;
        this.eventId = eventId;
        this.title = title;
        this.icon = icon;
        this.href = href;
        this.eventItemId = eventItemId;
        this.isGroup = isGroup;
        this.sortOrder = sortOrder;
        this.isEntry = isEntry;
        this.visibility = visibility;
        this.accessRequirements = accessRequirements;
        this.listDefinitionId = listDefinitionId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public Long getEventItemId() {
        return eventItemId;
    }

    public void setEventItemId(Long eventItemId) {
        this.eventItemId = eventItemId;
    }

    public Boolean getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(Boolean isGroup) {
        this.isGroup = isGroup;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Boolean getIsEntry() {
        return isEntry;
    }

    public void setIsEntry(Boolean isEntry) {
        this.isEntry = isEntry;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getAccessRequirements() {
        return accessRequirements;
    }

    public void setAccessRequirements(String accessRequirements) {
        this.accessRequirements = accessRequirements;
    }

    public String getListDefinitionId() {
        return listDefinitionId;
    }

    public void setListDefinitionId(String listDefinitionId) {
        this.listDefinitionId = listDefinitionId;
    }

}
