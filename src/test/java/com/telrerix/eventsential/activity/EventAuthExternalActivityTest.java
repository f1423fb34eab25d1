/*
 * Checks an event that is unlocked through an outside site's login page shown in a web view. Setup
 * waits until event 104 is in the catalogue. The loader routes the event to the external-login
 * screen, and the test then performs the page load itself: it requests the URL the web view last
 * loaded, sends the same extra headers and expects a 204 from the stub server. It then hands a
 * success URL to the web view client, which must start the loader, and the loader downloads event
 * 104 through to the event home.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.greendao.dao.SessionDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventAuthExternalActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("event 104 in the catalogue", () -> app.getDaoSession().getEventDao().load(104L) != null);
    }

    @Test
    public void theLoginPagesSuccessUrlGoesOnToTheEventLoader() throws Exception {
        Intent external = EventLoaderActivityTest.next(Robolectric.buildActivity(EventLoaderActivity.class,
                EventLoaderActivityTest.fromEventDetail(104L)).setup().get());
        assertEquals(EventAuthExternalActivity.class.getName(), external.getComponent().getClassName());

        EventAuthExternalActivity activity = Robolectric.buildActivity(EventAuthExternalActivity.class, external).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        // The outside site's login page, opened as the web view opens it, lets the account in.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // The extra headers the activity gave the web view are copied onto the request, so it
        // matches the request the web view would have sent.
        for (Map.Entry<String, String> header : shadowOf(web).getLastAdditionalHttpHeaders().entrySet()) {
            page.setRequestProperty(header.getKey(), header.getValue());
        }
        assertEquals(204, page.getResponseCode());
        // Calling the client directly acts as the login page redirecting to its success address,
        // which the client has to catch and turn into a start of the loader.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://members.northwind.example/lounge/welcome");

        Intent loader = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventLoaderActivity.class.getName(), loader.getComponent().getClassName());
        Intent home = EventLoaderActivityTest.continueFrom(Robolectric.buildActivity(EventLoaderActivity.class, loader).setup().get());
        assertEquals(EventMainActivity.class.getName(), home.getComponent().getClassName());
        // One stored session for event 104 shows the download after the login finished.
        assertEquals(1, app.getDaoSession().getSessionDao().queryBuilder().where(SessionDao.Properties.EventId.eq(104L)).count());
    }
}
