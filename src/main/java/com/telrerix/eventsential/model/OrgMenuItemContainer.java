/*
 * Wraps either an organisation menu item or a group of them, plus an access flag that is true
 * unless the two-argument constructor sets it. isItem and isGroup tell the two cases apart by
 * which field is non-null.
 */
package com.telrerix.eventsential.model;

import com.telrerix.eventsential.greendao.TenantNavMenuItem;
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup;

public class OrgMenuItemContainer {
    private TenantNavMenuItem item;
    private boolean hasAccess;
    private TenantNavMenuItemGroup group;

    public OrgMenuItemContainer(TenantNavMenuItem item) {
        this.item = item;
        this.hasAccess = true;
    }

    public OrgMenuItemContainer(TenantNavMenuItem item, boolean hasAccess) {
        this.item = item;
        this.hasAccess = hasAccess;
    }

    /**
     * Item stays null here, so isGroup is true as long as the group passed in is non-null.
     */
    public OrgMenuItemContainer(TenantNavMenuItemGroup group) {
        this.group = group;
        this.hasAccess = true;
    }

    public TenantNavMenuItem getItem() {
        return item;
    }
    public void setItem(TenantNavMenuItem item) {
        this.item = item;
    }
    public TenantNavMenuItemGroup getGroup() {
        return group;
    }
    public void setGroup(TenantNavMenuItemGroup group) {
        this.group = group;
    }

    /**
     * An item takes precedence: if both item and group are set through the setters, isItem is true
     * and isGroup false.
     */
    public boolean isItem() {
        return item != null;
    }

    /**
     * False when both fields are null, so a container built with a null argument is neither an
     * item nor a group.
     */
    public boolean isGroup() {
        return (item == null && group != null);
    }


    public boolean hasAccess() {
        return hasAccess;
    }
    public void setHasAccess(boolean hasAccess) {
        this.hasAccess = hasAccess;
    }

}
