/*
 * Reads the badge shown beside a named item in a main screen's navigation drawer list, so tests
 * can check it by the item's visible label.
 */
package com.telrerix.eventsential.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.R;

/**
 * What the announcement tests share: the badge the main screens' drawer shows beside a menu item.
 */
final class Drawer {

    private Drawer() {
    }

    /** The badge beside the named item, or null when none shows. */
    static String badge(Activity main, String item) {
        ListView drawer = main.findViewById(R.id.nav_menu);
        // Counting starts after the header views, whose rows have no label; each row is built
        // fresh with a null view to reuse.
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (item.equals(((TextView) row.findViewById(R.id.label)).getText().toString())) {
                TextView badge = row.findViewById(R.id.badgeLabel);
                // A hidden badge counts as no badge and returns null.
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
            }
        }
        // An unknown label fails the test instead of reading as no badge.
        throw new AssertionError("No menu item " + item);
    }
}
