/*
 * Builds the state the screen tests start from. asAlice signs in through the account manager and
 * asserts success. openEvent and openOrg each fetch the catalogue and wait for the requested row
 * before selecting it. openEvent also downloads the event's details and waits until its sessions
 * are stored.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertTrue;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.dao.SessionDao;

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
        // The details fetch needs the event's row, so the wait is on that row being stored.
        Jobs.waitFor("event " + eventId + " in the catalogue", () -> app.getDaoSession().getEventDao().load(eventId) != null);
        app.fetchEventDetails(eventId, false, null, null, true, true, 1, null);
        Jobs.waitFor("the sessions of event " + eventId, () ->
                app.getDaoSession().getSessionDao().queryBuilder().where(SessionDao.Properties.EventId.eq(eventId)).count() > 0);
        Event event = app.getDaoSession().getEventDao().load(eventId);
        // The event is marked selected in its stored row and on the application, and Jobs.settle
        // lets the work this starts finish before a test builds screens.
        event.setIsSelected(true);
        app.getDaoSession().getEventDao().update(event);
        app.setSelectedEvent(event);
        Jobs.settle();
        return event;
    }

    public static Tenant openOrg(final ApplicationManager app, final long orgId) throws Exception {
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("organization " + orgId + " in the catalogue", () -> app.getDaoSession().getTenantDao().load(orgId) != null);
        Tenant org = app.getDaoSession().getTenantDao().load(orgId);
        // Unlike openEvent, only the application's selection is set; the stored tenant row is not
        // updated.
        app.setSelectedOrg(org);
        return org;
    }
}
