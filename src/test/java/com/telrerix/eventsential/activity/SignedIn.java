package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Tenant;

/**
 * What the screen tests share: Alice signed in, an organization of the catalogue selected, and an
 * event of the catalogue downloaded and opened the way EventLoaderActivity opens it.
 */
public final class SignedIn {

    private SignedIn() {
    }

    public static ApplicationManager asAlice() {
        ApplicationManager app = ApplicationManager.getInstance();
        assertTrue(ESAccountManager.getInstance().login(app, "alice@example.com", "alice-pass1", null).success);
        return app;
    }

    public static Event openEvent(final ApplicationManager app, final long eventId) throws Exception {
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("event " + eventId + " in the catalogue", () -> app.getDaoSession().getEventDao().load(eventId) != null);
        final boolean[] loaded = {false};
        BroadcastReceiver lastPage = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0] |= intent.getLongExtra("EventID", 0) == eventId && intent.getBooleanExtra("Success", false)
                        && !intent.getBooleanExtra("EventDetailsLoaded", false);
            }
        };
        app.registerReceiver(lastPage, new IntentFilter("RD_Palermo_EventLoaded"));
        app.fetchEventDetails(eventId, false, null, null, true, true, 1, null);
        Jobs.waitFor("every page of event " + eventId, () -> loaded[0]);
        app.unregisterReceiver(lastPage);
        Jobs.waitForQueuedTasks();
        Event event = app.getDaoSession().getEventDao().load(eventId);
        event.setIsSelected(true);
        app.getDaoSession().getEventDao().update(event);
        app.setSelectedEvent(event);
        return event;
    }

    public static Tenant openOrg(final ApplicationManager app, final long orgId) throws Exception {
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("organization " + orgId + " in the catalogue", () -> app.getDaoSession().getTenantDao().load(orgId) != null);
        Tenant org = app.getDaoSession().getTenantDao().load(orgId);
        app.setSelectedOrg(org);
        return org;
    }
}
