package com.telrerix.eventsential;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

/**
 * What the tests of share menus share: a device with one app that takes shared text, and picking it from a
 * screen's share item (a ShareActionProvider) the way a user does.
 */
public final class Sharing {

    private Sharing() {
    }

    /** Installs an app that takes shared text; call before the screen's share menu is built. */
    public static void installShareTarget(Context context) {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.notes";
        target.activityInfo.name = "com.example.notes.ShareActivity";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "com.example.notes";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }

    /** Opens the share item of the activity's toolbar and picks the share target, returning what it was sent. */
    public static Intent share(Activity activity, int shareItemId) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(shareItemId, 0);
        menu.findItem(shareItemId).getSubMenu().performIdentifierAction(0, 0);
        return shadowOf(activity).getNextStartedActivity();
    }
}
