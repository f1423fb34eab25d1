/*
 * Checks that a signed-out user who selects a restricted event is sent to the account pitch
 * screen, signs in there and is brought back to the loader for the same event, which then
 * downloads it. The class also holds static helpers that the other activity tests call:
 * fromEventDetail builds the loader Intent, next waits for an activity to hand off to another
 * screen, and continueFrom waits for a download and presses Continue. Setup fetches the catalogue
 * and waits for event 102 without signing anyone in.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class EventLoaderActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        // Unlike the other tests in this package, setup signs no one in, because this test needs a
        // signed-out user.
        app = ApplicationManager.getInstance();
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("event 102 in the catalogue", () -> app.getDaoSession().getEventDao().load(102L) != null);
    }

    @Test
    public void aLoginRequiredEventSendsASignedOutUserToThePitchAndOnAfterSigningIn() throws Exception {
        Intent pitch = next(Robolectric.buildActivity(EventLoaderActivity.class, fromEventDetail(102L)).setup().get());
        assertEquals(AccountSalesPitchActivity.class.getName(), pitch.getComponent().getClassName());
        // The "LoginMessage" extra tells the pitch screen why sign-in is being asked for.
        assertEquals("RestrictedEvent", pitch.getStringExtra("LoginMessage"));

        AccountSalesPitchActivity pitchScreen = Robolectric.buildActivity(AccountSalesPitchActivity.class, pitch).setup().get();
        pitchScreen.findViewById(R.id.switchToLoginModeButton).performClick();
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class,
                shadowOf(pitchScreen).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.emailInput1)).setText("bob@example.com");
        ((EditText) login.findViewById(R.id.passwordInput)).setText("bob-pass1");
        login.findViewById(R.id.submitButton).performClick();

        // After a successful sign-in, the login screen finishes and restarts the loader for event
        // 102.
        Intent again = next(login);
        assertEquals(EventLoaderActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(102L, again.getLongExtra("EventID", 0));
        Intent home = continueFrom(Robolectric.buildActivity(EventLoaderActivity.class, again).setup().get());
        assertEquals(EventMainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1, app.getDaoSession().getSessionDao().queryBuilder().where(SessionDao.Properties.EventId.eq(102L)).count());
    }

    /** The Intent EventDetailActivity's Select sends. */
    static Intent fromEventDetail(long eventId) {
        // Both event ids are the same, no update is forced and the loader is not in the middle of
        // authentication, so the loader decides on access by itself.
        return new Intent(ApplicationManager.getInstance(), EventLoaderActivity.class).putExtra("EventID", eventId)
                .putExtra("ContextEventID", eventId).putExtra("ForceUpdate", false).putExtra("IsAuthenticatingForRestricted", false);
    }

    /** Waits for the download, presses Continue and returns the Intent that opens the event. */
    static Intent continueFrom(EventLoaderActivity loader) throws Exception {
        // The button is looked up once and captured by the wait lambda, which polls its
        // visibility.
        final View proceed = loader.findViewById(R.id.continueButton);
        Jobs.waitFor("the download", () -> proceed.getVisibility() == View.VISIBLE);
        proceed.performClick();
        return next(loader);
    }

    /**
     * Waits until the activity has started another screen and checks that the activity finished
     * itself. The peek leaves the Intent recorded, and the final get removes and returns it, so a
     * second call sees only a later start.
     */
    static Intent next(final Activity activity) throws Exception {
        Jobs.waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }
}
