/*
 * Tests ProfileActivity after Alice signs in. The event participation switches are checked to
 * reach the server. The push switches are checked to be stored as local preferences and as
 * UAirship push tags. The log-out paths are checked with and without stored notes. The profile is
 * opened either through the drawer header of an event or organization main screen, which gives it
 * that context, or directly without one. The log-out tests share one helper that opens the prompt
 * from the toolbar menu and another that checks the token was rejected, the data cleared and the
 * app restarted.
 */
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.dialog.LogoutWithNotesConfirmDialog;
import com.telrerix.eventsential.dialog.LogoutWithNotesDialog;
import com.telrerix.eventsential.greendao.Session;
import com.urbanairship.UAirship;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
    }

    @Test
    public void eventSwitchesReachTheServersParticipationAndThePushTags() throws Exception {
        SignedIn.openEvent(app, 101L);
        // Opening from event 101's main screen makes this the profile for that event.
        ActivityController<ProfileActivity> controller = openProfileFrom(EventMainActivity.class,
                new Intent(app, EventMainActivity.class).putExtra("EventID", 101L).putExtra("ContextEventID", 101L));
        ProfileActivity profile = controller.get();
        final CompoundButton showEmail = profile.findViewById(R.id.switchShowEmail);
        // The switch turns on only once Alice's participation is loaded. Waiting for it makes each
        // of the three clicks turn an option off.
        Jobs.waitFor("Alice's participation shown", showEmail::isChecked);

        showEmail.performClick();
        profile.findViewById(R.id.switchMessaging).performClick();
        profile.findViewById(R.id.switchDirectory).performClick();
        // Advancing the main looper two seconds runs any delayed work the switches posted before
        // the server is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final String token = ESAccountManager.getInstance().getToken(app, false).getToken();
        // Polls the server until all three options are off while the participation stays approved.
        Jobs.waitFor("the participation on the server", () -> {
            JSONObject onServer = new JSONObject((String) NetworkDelegate.getInstance().getSocialParticipation(app, token, 101L).data);
            return !onServer.getBoolean("showEmail") && !onServer.getBoolean("messagingOption")
                    && !onServer.getBoolean("directoryOption") && onServer.getBoolean("isApproved");
        });

        profile.findViewById(R.id.swNotifyAnnouncements).performClick();
        profile.findViewById(R.id.swNotifyMessages).performClick();
        // The push checks come only after pause. In that state announcements are stored as off,
        // the opt-out tag is present and the private-message tag is gone.
        controller.pause();

        assertFalse(app.getDaoSession().getEventPushPreferencesDao().load(101L).getAnnouncements());
        Set<String> tags = UAirship.shared().getPushManager().getTags();
        assertTrue(tags.contains("event_101_anncOptOut"));
        assertFalse(tags.contains("event_101_notifyPMs"));
    }

    @Test
    public void organizationPushSwitchesBecomePushTags() throws Exception {
        SignedIn.openOrg(app, 1L);
        ActivityController<ProfileActivity> controller = openProfileFrom(OrgMainActivity.class,
                new Intent(app, OrgMainActivity.class).putExtra("TenantID", 1L).putExtra("ContextTenantID", 1L));
        // Before any click, the organization's private-message tag is already set.
        assertTrue(UAirship.shared().getPushManager().getTags().contains("org_1_notifyPMs"));

        controller.get().findViewById(R.id.swNotifyAnnouncements).performClick();
        controller.get().findViewById(R.id.swNotifyMessages).performClick();
        controller.pause();

        // For an organization, the message switch is stored as the private-messages preference.
        assertFalse(app.getDaoSession().getTenantPushPreferencesDao().load(1L).getPrivateMessages());
        Set<String> tags = UAirship.shared().getPushManager().getTags();
        assertTrue(tags.contains("org_1_anncOptOut"));
        assertFalse(tags.contains("org_1_notifyPMs"));
    }

    @Test
    public void loggingOutOffersToShareAllNotes() throws Exception {
        SignedIn.openEvent(app, 101L);
        // The note is typed and saved by pause, so the log-out sees stored notes.
        ActivityController<NoteEntryActivity> note = Robolectric.buildActivity(NoteEntryActivity.class,
                new Intent(app, NoteEntryActivity.class).putExtra("SessionID", 1101L)).setup();
        ((EditText) note.get().findViewById(R.id.notes)).setText("Ask about the roadmap");
        note.pause();

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)).setup().get();
        // The log-out item is taken from the toolbar's own menu and passed to the activity's
        // handler.
        profile.onOptionsItemSelected(((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().findItem(R.id.logout));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment)
                profile.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        // The export button of the notes dialog starts a share.
        prompt.getDialog().findViewById(R.id.export).performClick();

        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The share is wrapped in a chooser, and the actual send intent sits in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Ask about the roadmap"));
        // Sharing alone leaves the user signed in.
        assertTrue(ESAccountManager.getInstance().isLoggedIn(app));
    }

    /** C4: the log-out item of the screen's menu. */
    private DialogFragment logOutFromTheMenu(ProfileActivity profile) {
        // The first idle finishes work posted by setup. The second lets the dialog fragment be
        // added, so it can be found by its tag. Which dialog class comes back depends on whether
        // notes are stored.
        shadowOf(Looper.getMainLooper()).idle();
        profile.onOptionsItemSelected(((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().findItem(R.id.logout));
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
    }

    /**
     * Checks that the app restarts into AppLoaderActivity in a fresh task, that the old token now
     * gets 401 from the server, and that the profile, events and sessions are gone locally.
     */
    private void assertLoggedOutAndRestarted(ProfileActivity profile, String token) throws Exception {
        // (The screen may also finish on its own once the profile is gone, so the restart itself is waited for.)
        Jobs.waitFor("the restart", () -> shadowOf(profile).peekNextStartedActivity() != null
                && shadowOf(profile).peekNextStartedActivity().getComponent() != null);
        Intent restart = shadowOf(profile).getNextStartedActivity();
        assertEquals(AppLoaderActivity.class.getName(), restart.getComponent().getClassName());
        // Masking keeps only the two task flags, so any other flags on the intent don't affect the
        // check.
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
        // The token is read before logging out so its rejection can be checked afterwards.
        String token = ESAccountManager.getInstance().getToken(app, false).getToken();
        SignedIn.openEvent(app, 101L);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)).setup().get();

        DialogFragment prompt = logOutFromTheMenu(profile);
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirm button posted before the outcome is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertLoggedOutAndRestarted(profile, token);
    }

    @Test
    public void withNotesStoredTheNotesDialogsComeBeforeTheLogOut() throws Exception {
        String token = ESAccountManager.getInstance().getToken(app, false).getToken();
        SignedIn.openEvent(app, 101L);
        // Notes are written straight into the stored session, so logging out takes the notes
        // dialogs path.
        Session session = app.getDaoSession().getSessionDao().load(1101L);
        session.setNotes("Ask about the roadmap");
        app.getDaoSession().getSessionDao().update(session);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)).setup().get();

        DialogFragment notesPrompt = logOutFromTheMenu(profile);
        assertTrue(notesPrompt instanceof LogoutWithNotesDialog);
        notesPrompt.getDialog().findViewById(R.id.export).performClick();
        ShadowActivity.IntentForResult share = shadowOf(profile).getNextStartedActivityForResult();

        // Back from sharing, the last dialog confirms the log-out.
        shadowOf(profile).receiveResult(share.intent, Activity.RESULT_OK, null);
        // Idling lets the confirm dialog replace the notes dialog under the same tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        assertTrue(confirm instanceof LogoutWithNotesConfirmDialog);
        // Choosing log-out-and-delete finishes the flow the same way as the plain confirm.
        confirm.getDialog().findViewById(R.id.logOutAndDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertLoggedOutAndRestarted(profile, token);
    }

    /** Opens the profile the way the main screen's drawer does: through the header with the user's name. */
    private <T extends Activity> ActivityController<ProfileActivity> openProfileFrom(Class<T> main, Intent intent) {
        // Builds the main screen and clicks drawer row 0, the header. The profile is built from
        // the intent that click started, so it carries whatever extras the main screen added.
        T activity = Robolectric.buildActivity(main, intent).setup().get();
        ListView drawer = activity.findViewById(R.id.nav_menu);
        drawer.getAdapter().getView(0, null, drawer).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileActivity.class, opened).setup();
    }
}
