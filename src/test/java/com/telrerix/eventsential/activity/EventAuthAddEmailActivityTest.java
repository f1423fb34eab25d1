/*
 * Covers the screen that asks a signed-in user to add an email address before an event that
 * accepts only certain addresses will open. Setup fetches the organization catalogue and waits for
 * event 102. Each test then starts the loader with the Intent the event detail screen sends and
 * follows it to the add-email screen, where it types an address. One test taps verify twice,
 * posting a confirmation to the stub server between the taps, and then follows the detail screen
 * and the loader on to the event home. The other checks that an address held by another account is
 * refused by name.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventAuthAddEmailActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("event 102 in the catalogue", () -> app.getDaoSession().getEventDao().load(102L) != null);
    }

    @Test
    public void anAddedAndConfirmedAddressUnlocksAnEmailRestrictedEvent() throws Exception {
        // For this signed-in account the loader finishes and starts the add-email screen for event
        // 102 rather than downloading the event.
        Intent addEmail = EventLoaderActivityTest.next(Robolectric.buildActivity(EventLoaderActivity.class,
                EventLoaderActivityTest.fromEventDetail(102L)).setup().get());
        assertEquals(EventAuthAddEmailActivity.class.getName(), addEmail.getComponent().getClassName());

        final EventAuthAddEmailActivity activity = Robolectric.buildActivity(EventAuthAddEmailActivity.class, addEmail).setup().get();
        ((EditText) activity.findViewById(R.id.emailInput)).setText("alice@board.northwind.example");
        activity.findViewById(R.id.addEmailButton).performClick();
        // Success shows only in the UI: the input is disabled and the spinner is hidden. Waiting
        // for both keeps the test from tapping verify while the request is still running.
        Jobs.waitFor("the address added", () -> !activity.findViewById(R.id.emailInput).isEnabled()
                && activity.findViewById(R.id.addEmailSpinner).getVisibility() != android.view.View.VISIBLE);

        activity.findViewById(R.id.verifyButton).performClick();
        // ShadowToast returns null until a toast is shown, so the toast is how the test knows the
        // check has finished.
        Jobs.waitFor("the check", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.ErrorEmailNotConfirmed), ShadowToast.getTextOfLatestToast());
        // An address that is not yet confirmed shows an error and leaves the user on this screen.
        assertFalse(activity.isFinishing());

        // Marks the address as confirmed on the stub server, so a second tap on the same button
        // passes and the activity moves on to the event detail.
        server.post("__verify-email", "{\"emailAddress\": \"alice@board.northwind.example\"}");
        activity.findViewById(R.id.verifyButton).performClick();
        Intent detail = EventLoaderActivityTest.next(activity);
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());

        EventDetailActivity eventDetail = Robolectric.buildActivity(EventDetailActivity.class, detail).setup().get();
        // Select starts the loader again, and now that the address is confirmed the loader
        // downloads the event.
        eventDetail.findViewById(R.id.select).performClick();
        Intent home = EventLoaderActivityTest.continueFrom(Robolectric.buildActivity(EventLoaderActivity.class,
                org.robolectric.Shadows.shadowOf(eventDetail).getNextStartedActivity()).setup().get());
        assertEquals(EventMainActivity.class.getName(), home.getComponent().getClassName());
        // One stored session for event 102 shows that the event content was really downloaded.
        assertEquals(1, app.getDaoSession().getSessionDao().queryBuilder().where(SessionDao.Properties.EventId.eq(102L)).count());
    }

    @Test
    public void anAddressAnotherAccountUsesIsRefusedByName() throws Exception {
        Intent addEmail = EventLoaderActivityTest.next(Robolectric.buildActivity(EventLoaderActivity.class,
                EventLoaderActivityTest.fromEventDetail(102L)).setup().get());
        EventAuthAddEmailActivity activity = Robolectric.buildActivity(EventAuthAddEmailActivity.class, addEmail).setup().get();
        ((EditText) activity.findViewById(R.id.emailInput)).setText("bob@example.com");
        activity.findViewById(R.id.addEmailButton).performClick();
        Jobs.waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        // The message resource holds an "[email]" placeholder that the app fills with the typed
        // address, so the expected text is built the same way.
        assertEquals(app.getString(R.string.ErrorEmailInUse).replace("[email]", "bob@example.com"), ShadowToast.getTextOfLatestToast());
        // The input stays enabled after a refusal, so the user can type another address.
        assertTrue(activity.findViewById(R.id.emailInput).isEnabled());
    }
}
