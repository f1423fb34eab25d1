/*
 * Prepares an organization screen for tests in two steps that must run in order: download fetches
 * the catalogue and then the organization's details, waiting on the rows each step stores, and
 * open starts OrgMainActivity with the extras the loader sends. open expects download to have run
 * for the same id.
 */
package com.telrerix.eventsential;

import android.content.Intent;

import com.telrerix.eventsential.activity.OrgMainActivity;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao;

import org.robolectric.Robolectric;

/**
 * What the organization screen tests share: an organization downloaded the way OrgLoaderActivity downloads it,
 * then opened in OrgMainActivity with the Intent the loader sends.
 */
public final class OrgHome {

    private OrgHome() {
    }

    public static void download(final ApplicationManager app, final long orgId) throws Exception {
        app.fetchOrganizationCatalog(app);
        // The details are fetched only after the tenant row exists.
        Jobs.waitFor("organization " + orgId + " in the catalogue", () -> app.getDaoSession().getTenantDao().load(orgId) != null);
        app.fetchOrganizationDetails(orgId);
        // Menu rows for the organization are taken as the sign that its details are stored.
        Jobs.waitFor("the menu of organization " + orgId, () -> app.getDaoSession().getTenantNavMenuItemDao().queryBuilder()
                .where(TenantNavMenuItemDao.Properties.TenantId.eq(orgId)).count() > 0);
    }

    /** Opens the organization at the menu item with that href, or at its entry item when href is null. */
    public static OrgMainActivity open(ApplicationManager app, long orgId, String href) {
        // JustDownloaded true is what the loader passes right after a download; SelectedItemHref
        // is added only when a start item is given.
        Intent open = new Intent(app, OrgMainActivity.class).putExtra("TenantID", orgId).putExtra("JustDownloaded", true);
        if (href != null) open.putExtra("SelectedItemHref", href);
        return Robolectric.buildActivity(OrgMainActivity.class, open).setup().get();
    }
}
