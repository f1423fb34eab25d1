/*
 * Same shape as CustomEventMenuItem but wraps an organisation-level TenantNavMenuItem, so both
 * kinds can be handled through ICustomMenuItem. The constructor assigns the item directly and the
 * three position values through their setters.
 */
package com.telrerix.eventsential.model;

import com.telrerix.eventsential.greendao.TenantNavMenuItem;

public class CustomOrgMenuItem implements ICustomMenuItem {
    public CustomOrgMenuItem(TenantNavMenuItem menuItem, ListPositionType listPositionType, String listPositionHref, int listPositionOffset) {
        this.menuItem = menuItem;
        setListPositionType(listPositionType);
        setListPositionHref(listPositionHref);
        setListPositionOffset(listPositionOffset);
    }

    /**
     * Public field, so callers can change it without calling setMenuItem.
     */
    public TenantNavMenuItem menuItem;

    public TenantNavMenuItem getMenuItem() {
        return menuItem;
    }

    public void setMenuItem(TenantNavMenuItem menuItem) {
        this.menuItem = menuItem;
    }

    private ListPositionType listPositionType;
    @Override
    public ListPositionType getListPositionType() {
        return listPositionType;
    }

    @Override
    public void setListPositionType(ListPositionType listPositionType) {
        this.listPositionType = listPositionType;
    }

    public String getListPositionHref() {
        return listPositionHref;
    }

    public void setListPositionHref(String listPositionHref) {
        this.listPositionHref = listPositionHref;
    }

    private String listPositionHref;

    /**
     * Any int is stored, negative included; nothing here checks its range.
     */
    private int listPositionOffset;

    public int getListPositionOffset() {
        return listPositionOffset;
    }

    public void setListPositionOffset(int listPositionOffset) {
        this.listPositionOffset = listPositionOffset;
    }
}
