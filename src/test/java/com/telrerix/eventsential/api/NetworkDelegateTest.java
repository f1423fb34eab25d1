package com.telrerix.eventsential.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.greendao.dao.SessionDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkDelegateTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void loginStoresTokensAndProfileAndRefusesAWrongPassword() {
        ApplicationManager app = ApplicationManager.getInstance();
        ESAccountManager accounts = ESAccountManager.getInstance();

        NetworkResponse refused = accounts.login(app, "alice@example.com", "wrong-pass", null);
        assertFalse(refused.success);
        assertEquals(400, refused.statusCode);
        assertFalse(accounts.isLoggedIn(app));

        NetworkResponse response = accounts.login(app, "alice@example.com", "alice-pass1", null);
        assertTrue(response.success);
        assertTrue(accounts.isLoggedIn(app));
        assertNotNull(accounts.getMyProfile(app));
        assertEquals(1, app.getDaoSession().getUserProfileDao().count());
    }

    @Test
    public void catalogThenEventDownloadStoreTheEventAndItsSessions() throws Exception {
        final ApplicationManager app = ApplicationManager.getInstance();
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("event 101 in the catalogue", () -> app.getDaoSession().getEventDao().load(101L) != null);
        app.fetchEventDetails(101L, false, null, null, true, true, 1, null);
        Jobs.waitFor("the sessions of event 101", () ->
                app.getDaoSession().getSessionDao().queryBuilder().where(SessionDao.Properties.EventId.eq(101L)).count() >= 4);
    }
}
