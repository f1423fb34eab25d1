/*
 * Wraps an event navigation menu item together with where it should be placed in a list: a
 * position type, an href and an offset, as ICustomMenuItem requires. The constructor assigns the
 * item directly but routes the three position values through their setters.
 */
package com.telrerix.eventsential.model;

import com.telrerix.eventsential.greendao.NavMenuItem;

public class CustomEventMenuItem implements ICustomMenuItem {
    public CustomEventMenuItem(NavMenuItem menuItem, ListPositionType listPositionType, String listPositionHref, int listPositionOffset) {
        this.menuItem = menuItem;
        setListPositionType(listPositionType);
        setListPositionHref(listPositionHref);
        setListPositionOffset(listPositionOffset);
    }

    /**
     * Public as well as exposed through a getter and setter, so callers can replace it without
     * going through setMenuItem.
     */
    public NavMenuItem menuItem;

    public NavMenuItem getMenuItem() {
        return menuItem;
    }

    public void setMenuItem(NavMenuItem menuItem) {
        this.menuItem = menuItem;
    }

    private ListPositionType listPositionType;

    public ListPositionType getListPositionType() {
        return listPositionType;
    }

    public void setListPositionType(ListPositionType listPositionType) {
        this.listPositionType = listPositionType;
    }

    /**
     * Stored as given; nothing here checks that it is set for any particular position type.
     */
    private String listPositionHref;

    public String getListPositionHref() {
        return listPositionHref;
    }

    public void setListPositionHref(String listPositionHref) {
        this.listPositionHref = listPositionHref;
    }

    /**
     * No range check: any int, negative included, is stored.
     */
    private int listPositionOffset;

    public int getListPositionOffset() {
        return listPositionOffset;
    }

    public void setListPositionOffset(int listPositionOffset) {
        this.listPositionOffset = listPositionOffset;
    }
}
