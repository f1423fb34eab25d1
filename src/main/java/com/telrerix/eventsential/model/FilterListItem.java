/*
 * Holds one filter panel row: its label, its kind, the tag and tag group ids, and a check flag.
 * The check flag is the only field that can change after construction.
 */
package com.telrerix.eventsential.model;

/**
 * A row of the tag filter panel: a tag group heading, or a tag that can be checked. The item type
 * is Constants.FILTER_LIST_ITEM_TYPE_HEADING or Constants.FILTER_LIST_ITEM_TYPE_ITEM.
 */
public class FilterListItem {
    private String label;
    private String itemType;
    private Long tagId;
    private Long tagGroupId;
    private boolean checked;

    public FilterListItem(String label, String itemType, Long tagId, Long tagGroupId) {
        // Rows built this way start unchecked.
        this(label, itemType, tagId, tagGroupId, false);
    }

    public FilterListItem(String label, String itemType, Long tagId, Long tagGroupId, boolean checked) {
        this.label = label;
        this.itemType = itemType;
        this.tagId = tagId;
        this.tagGroupId = tagGroupId;
        this.checked = checked;
    }

    public String getLabel() {
        return label;
    }

    public String getItemType() {
        return itemType;
    }

    public Long getTagId() {
        return tagId;
    }

    public Long getTagGroupId() {
        return tagGroupId;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Only the check state changes; the label, kind and ids stay as given.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
