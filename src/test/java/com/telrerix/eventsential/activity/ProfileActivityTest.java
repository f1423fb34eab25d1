package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.dialog.LogoutWithNotesConfirmDialog;
import com.telrerix.eventsential.dialog.LogoutWithNotesDialog;
import com.telrerix.eventsential.greendao.Session;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** C4: the profile screen's log-out menu item ends the session and restarts the app at its loader. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;
    private String token;
    private ProfileActivity profile;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
        token = ESAccountManager.getInstance().getToken(app, false).getToken();
        SignedIn.openEvent(app, 101L);
    }

    private DialogFragment logOutFromTheMenu() {
        // As the drawer's profile header opens it.
        profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        profile.onOptionsItemSelected(((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().findItem(R.id.logout));
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
    }

    private void assertLoggedOutAndRestarted() throws Exception {
        Jobs.waitFor("the restart", () -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent restart = shadowOf(profile).getNextStartedActivity();
        assertEquals(AppLoaderActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(profile.isFinishing());
        assertEquals(401, NetworkDelegate.getInstance().getMyProfile(app, token).statusCode);
        assertFalse(ESAccountManager.getInstance().isLoggedIn(app));
        assertNull(app.getDaoSession().getUserProfileDao().load("u-alice"));
        assertEquals(0, app.getDaoSession().getEventDao().count());
        assertEquals(0, app.getDaoSession().getSessionDao().count());
    }

    @Test
    public void loggingOutInvalidatesTheTokenResetsTheDataAndRestartsTheApp() throws Exception {
        DialogFragment prompt = logOutFromTheMenu();
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertLoggedOutAndRestarted();
    }

    @Test
    public void withNotesStoredTheNotesAreOfferedForExportFirst() throws Exception {
        Session session = app.getDaoSession().getSessionDao().load(1101L);
        session.setNotes("Ask about the roadmap");
        app.getDaoSession().getSessionDao().update(session);

        DialogFragment notesPrompt = logOutFromTheMenu();
        assertTrue(notesPrompt instanceof LogoutWithNotesDialog);
        notesPrompt.getDialog().findViewById(R.id.export).performClick();
        ShadowActivity.IntentForResult share = shadowOf(profile).getNextStartedActivityForResult();
        Intent shared = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Ask about the roadmap"));

        shadowOf(profile).receiveResult(share.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        assertTrue(confirm instanceof LogoutWithNotesConfirmDialog);
        confirm.getDialog().findViewById(R.id.logOutAndDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertLoggedOutAndRestarted();
    }
}
