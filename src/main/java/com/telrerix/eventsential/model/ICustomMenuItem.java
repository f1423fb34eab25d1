/*
 * Contract shared by event and organisation custom menu items for placing an item in a list: a
 * position type, an href and an integer offset, each with a getter and setter.
 */
package com.telrerix.eventsential.model;

public interface ICustomMenuItem {

    public enum ListPositionType {
        RELATIVE_TO_HREF,
        RELATIVE_TO_START,
        RELATIVE_TO_END
    }
    ListPositionType getListPositionType();
    void setListPositionType(ListPositionType listPositionType);
    String getListPositionHref();
    void setListPositionHref(String listPositionHref);

    int getListPositionOffset();
    void setListPositionOffset(int listPositionOffset);
}
