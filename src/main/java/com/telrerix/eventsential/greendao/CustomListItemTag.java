/*
 * Links a custom list item to a tag by holding both Long ids next to its own Long id, with only
 * getters and setters. Any id not supplied, as with the no-argument and id-only constructors,
 * stays null.
 */
package com.telrerix.eventsential.greendao;

public class CustomListItemTag {

    private Long id;
    private Long customListItemId;
    private Long tagId;

    public CustomListItemTag() {
    }

    public CustomListItemTag(Long id) {
        this.id = id;
    }

    public CustomListItemTag(Long id, Long customListItemId, Long tagId) {
        this.id = id;
        this.customListItemId = customListItemId;
        this.tagId = tagId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCustomListItemId() {
        return customListItemId;
    }

    public void setCustomListItemId(Long customListItemId) {
        this.customListItemId = customListItemId;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

}
