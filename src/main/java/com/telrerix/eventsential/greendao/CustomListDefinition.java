/*
 * Holds one custom list definition as plain fields, each with a getter and setter and no further
 * logic. The id is a String and eventId a Long. The header, field, sort and label settings are
 * kept as raw Strings that this class never parses. Every field is a reference type, so any value
 * that was never set stays null, including isSelectable and sortOrder.
 */
package com.telrerix.eventsential.greendao;

public class CustomListDefinition {

    private String id;
    private String name;
    private Long eventId;
    private String headerImageUrl;
    private String headerText;
    private String includedFields;
    private String dateStyle;
    private String listDisplayFields;
    private String sortByFields;
    private String custom1Label;
    private String custom2Label;
    private String relatedItemTypes;
    private Boolean isSelectable;
    private Integer sortOrder;
    private String resourceRequirementId;

    /**
     * Leaves every field null; callers fill it in through the setters.
     */
    public CustomListDefinition() {
    }

    /**
     * Sets only the id; every other field stays null until its setter is called.
     */
    public CustomListDefinition(String id) {
        this.id = id;
    }

    /**
     * Takes the fields in declaration order. Twelve of the fifteen parameters are Strings, so
     * swapping two of them still compiles and stores the values under the wrong fields without
     * notice.
     */
    public CustomListDefinition(String id, String name, Long eventId, String headerImageUrl, String headerText, String includedFields, String dateStyle, String listDisplayFields, String sortByFields, String custom1Label, String custom2Label, String relatedItemTypes, Boolean isSelectable, Integer sortOrder, String resourceRequirementId) {
        this.id = id;
        this.name = name;
        this.eventId = eventId;
        this.headerImageUrl = headerImageUrl;
        this.headerText = headerText;
        this.includedFields = includedFields;
        this.dateStyle = dateStyle;
        this.listDisplayFields = listDisplayFields;
        this.sortByFields = sortByFields;
        this.custom1Label = custom1Label;
        this.custom2Label = custom2Label;
        this.relatedItemTypes = relatedItemTypes;
        this.isSelectable = isSelectable;
        this.sortOrder = sortOrder;
        this.resourceRequirementId = resourceRequirementId;
    }

    public String getId() {
        return id;
    }

    /**
     * Setters store the value exactly as passed, with no check, so a null or empty id is accepted.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getHeaderImageUrl() {
        return headerImageUrl;
    }

    public void setHeaderImageUrl(String headerImageUrl) {
        this.headerImageUrl = headerImageUrl;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public String getIncludedFields() {
        return includedFields;
    }

    public void setIncludedFields(String includedFields) {
        this.includedFields = includedFields;
    }

    public String getDateStyle() {
        return dateStyle;
    }

    public void setDateStyle(String dateStyle) {
        this.dateStyle = dateStyle;
    }

    public String getListDisplayFields() {
        return listDisplayFields;
    }

    public void setListDisplayFields(String listDisplayFields) {
        this.listDisplayFields = listDisplayFields;
    }

    public String getSortByFields() {
        return sortByFields;
    }

    public void setSortByFields(String sortByFields) {
        this.sortByFields = sortByFields;
    }

    public String getCustom1Label() {
        return custom1Label;
    }

    public void setCustom1Label(String custom1Label) {
        this.custom1Label = custom1Label;
    }

    public String getCustom2Label() {
        return custom2Label;
    }

    public void setCustom2Label(String custom2Label) {
        this.custom2Label = custom2Label;
    }

    public String getRelatedItemTypes() {
        return relatedItemTypes;
    }

    public void setRelatedItemTypes(String relatedItemTypes) {
        this.relatedItemTypes = relatedItemTypes;
    }

    /**
     * Returns null when the flag was never set, so unboxing it directly in a condition throws
     * NullPointerException.
     */
    public Boolean getIsSelectable() {
        return isSelectable;
    }

    public void setIsSelectable(Boolean isSelectable) {
        this.isSelectable = isSelectable;
    }

    /**
     * Null when unset, like isSelectable; code that unboxes it for sorting must handle that case.
     */
    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getResourceRequirementId() {
        return resourceRequirementId;
    }

    public void setResourceRequirementId(String resourceRequirementId) {
        this.resourceRequirementId = resourceRequirementId;
    }

}
