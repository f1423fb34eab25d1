/*
 * Pairs an event navigation menu item with an access flag; the one-argument constructor sets
 * access to true, the two-argument one takes the flag as given.
 */
package com.telrerix.eventsential.model;

import com.telrerix.eventsential.greendao.NavMenuItem;

public class EventMenuItemContainer {
        private NavMenuItem item;
        private boolean hasAccess;

    public EventMenuItemContainer(NavMenuItem item) {
        this.item = item;
        this.hasAccess = true;
    }

    public EventMenuItemContainer(NavMenuItem item, boolean hasAccess) {
        this.item = item;
        this.hasAccess = hasAccess;
    }

    public NavMenuItem getItem() {
        return item;
    }
    public void setItem(NavMenuItem item) {
        this.item = item;
    }
    public boolean hasAccess() {
        return hasAccess;
    }
    public void setHasAccess(boolean hasAccess) {
        this.hasAccess = hasAccess;
    }

}
