package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.UserProfile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {

    /**
     * One server lives for the whole class, so setUp resets it before every test instead of
     * starting a new one.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void editedNameTitleAndBioAreSavedToTheServerAndTheStoredProfileAndShown() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        ESAccountManager accounts = ESAccountManager.getInstance();
        assertTrue(accounts.login(app, "alice@example.com", "alice-pass1", null).success);

        // The edit screen is reached the way a user reaches it, from the profile overview, so that
        // the overview can be resumed at the end and checked.
        ActivityController<ProfileActivity> overview = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app, ProfileActivity.class)).setup();
        overview.get().findViewById(R.id.editProfile).performClick();
        // Pausing the overview, as Android does when another screen comes on top, lets the later
        // resume run its resume path, and that is where the test expects the new name and title to
        // show.
        overview.pause();
        ActivityController<ProfileEditActivity> screen = Robolectric.buildActivity(ProfileEditActivity.class,
                shadowOf(overview.get()).getNextStartedActivity()).setup();
        ProfileEditActivity activity = screen.get();
        // Product Manager is the title the server holds for alice before any edit; the
        // refused-save test relies on the same value.
        assertEquals("Product Manager", ((EditText) activity.findViewById(R.id.titleInput)).getText().toString());
        ((EditText) activity.findViewById(R.id.givenNameInput)).setText("Alicia");
        ((EditText) activity.findViewById(R.id.titleInput)).setText("Head of Product");
        ((EditText) activity.findViewById(R.id.phoneInput)).setText("+15555550199");

        // The primary address opens the e-mail screen with what it reads.
        ((LinearLayout) activity.findViewById(R.id.emailContainer)).getChildAt(0).performClick();
        // Robolectric only records this start; the e-mail screen does not exist until the test
        // builds it from this intent below.
        Intent email = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ProfileManageEmailActivity.class.getName(), email.getComponent().getClassName());
        assertEquals("alice@example.com", email.getStringExtra("EmailAddress"));
        assertTrue(email.getBooleanExtra("IsPrimary", false));
        // ... which offers neither delete nor anything else for the primary address.
        ProfileManageEmailActivity primary = Robolectric.buildActivity(ProfileManageEmailActivity.class, email).setup().get();
        // With both option groups hidden, the primary address offers no delete, resend or
        // make-primary button.
        assertEquals(View.GONE, primary.findViewById(R.id.verifiedEmailOptionsContainer).getVisibility());
        assertEquals(View.GONE, primary.findViewById(R.id.pendingEmailOptionsContainer).getVisibility());

        // The bio is edited in ProfileEditBioActivity and comes back as its result.
        activity.findViewById(R.id.bioContainer).performClick();
        // The request is kept because receiveResult must be given the same intent that was
        // started, so that Robolectric can match it to its request code.
        ShadowActivity.IntentForResult bioRequest = shadowOf(activity).getNextStartedActivityForResult();
        ProfileEditBioActivity bio = Robolectric.buildActivity(ProfileEditBioActivity.class, bioRequest.intent).setup().get();
        ((EditText) bio.findViewById(R.id.bio)).setText("Ships more things.");
        // Saving from the menu sets the bio screen's result code and intent, and the next line
        // reads both back.
        shadowOf(bio).clickMenuItem(R.id.save);
        shadowOf(activity).receiveResult(bioRequest.intent, shadowOf(bio).getResultCode(), shadowOf(bio).getResultIntent());

        // Turning the screen before saving keeps what was edited.
        activity = screen.recreate().get();
        // recreate destroys the screen and builds a new one from its saved state, so activity now
        // points at the new instance; saving from it shows that the edits and the bio survived the
        // turn.
        shadowOf(activity).clickMenuItem(R.id.save);
        // The save does not finish on the click itself; the test takes the screen closing itself
        // as the sign that the save is done.
        Jobs.waitFor("the profile saved", activity::isFinishing);

        // The profile is read back from the server with the current token, not from the app's
        // store, so the check covers what was actually sent.
        JSONObject onServer = new JSONObject((String) NetworkDelegate.getInstance()
                .getMyProfile(app, accounts.getToken(app, false).getToken()).data);
        assertEquals("Alicia", onServer.getString("givenName"));
        assertEquals("Head of Product", onServer.getString("title"));
        assertEquals("+15555550199", onServer.getString("phoneNumber"));
        assertEquals("Ships more things.", onServer.getString("bio"));

        // The stored profile is keyed by the user id u-alice; it must hold the saved title and bio
        // as well as the server.
        UserProfile stored = app.getDaoSession().getUserProfileDao().load("u-alice");
        assertEquals("Head of Product", stored.getTitle());
        assertEquals("Ships more things.", stored.getBio());

        // Back on the overview, the new name and title show.
        overview.resume();
        // Only the given name was edited, so the family name stays as it was next to it.
        assertEquals("Alicia Archer", ((TextView) overview.get().findViewById(R.id.name)).getText().toString());
        assertEquals("Head of Product", ((TextView) overview.get().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aRefusedSaveLeavesTheStoredProfileAsItWas() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        assertTrue(ESAccountManager.getInstance().login(app, "alice@example.com", "alice-pass1", null).success);
        // Makes the stub server refuse requests to accounts/me with status 400, so the save below
        // fails.
        server.post("__fail", "{\"path\": \"accounts/me\", \"status\": 400}");
        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class,
                new Intent(app, ProfileEditActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.titleInput)).setText("Head of Product");
        shadowOf(activity).clickMenuItem(R.id.save);
        // The screen reports the refusal with a toast of the ErrorFailedToSave text, so the test
        // waits for that toast rather than for the screen to close.
        String refused = app.getString(R.string.ErrorFailedToSave);
        Jobs.waitFor("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The stored title is still the one from before the edit: a failed save must not be
        // written locally.
        assertEquals("Product Manager", ESAccountManager.getInstance().getMyProfile(app).getTitle());
    }

    @Test
    public void aPendingAddressGetsItsConfirmationAgainAndIsDeletedThroughTheEmailScreen() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        ESAccountManager accounts = ESAccountManager.getInstance();
        assertTrue(accounts.login(app, "alice@example.com", "alice-pass1", null).success);
        String token = accounts.getToken(app, false).getToken();
        // The second address is added straight through the API and never confirmed. Pulling the
        // profile afterwards puts both addresses in the local store before the screen is built.
        assertTrue(NetworkDelegate.getInstance().addEmailAddress(app, token, "alice.work@example.com").success);
        assertTrue(accounts.pullProfileFromAPI(app).success);

        ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class,
                new Intent(app, ProfileEditActivity.class)).setup();
        ProfileEditActivity activity = controller.get();
        LinearLayout emails = (LinearLayout) activity.findViewById(R.id.emailContainer);
        // Two rows: the primary address and the new one.
        assertEquals(2, emails.getChildCount());
        // Rows are matched by their label, so the test assumes no order for the two addresses.
        for (int i = 0; i < emails.getChildCount(); i++) {
            if ("alice.work@example.com".equals(((TextView) emails.getChildAt(i).findViewById(R.id.label)).getText().toString())) {
                emails.getChildAt(i).performClick();
            }
        }
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        final ProfileManageEmailActivity manage = Robolectric.buildActivity(ProfileManageEmailActivity.class, request.intent).setup().get();
        manage.findViewById(R.id.pendingResendConfirmationButton).performClick();
        // The expected toast is the resource string with its [email] placeholder filled in by the
        // address.
        final String sent = app.getString(R.string.EventAuthAddEmailSentToast).replace("[email]", "alice.work@example.com");
        Jobs.waitFor("the confirmation sent again", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        manage.findViewById(R.id.pendingDeleteButton).performClick();
        // The prompt is shown as a fragment, so the main looper is idled before the prompt can be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) manage.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor("the address deleted", manage::isFinishing);
        // The manage screen sets -555 as its result after the delete, and the code is handed on
        // unchanged to the edit screen below.
        assertEquals(-555, shadowOf(manage).getResultCode());

        // Pause, then the result, then resume follows Android's order, where onActivityResult
        // arrives while the waiting screen is paused and before it resumes.
        controller.pause();
        // No result intent is passed; only the code is handed on.
        shadowOf(activity).receiveResult(request.intent, shadowOf(manage).getResultCode(), null);
        controller.resume();
        // emails still refers to the same container, because the screen was not recreated, so its
        // rows now reflect the deletion.
        assertEquals(1, emails.getChildCount());
        JSONObject onServer = new JSONObject((String) NetworkDelegate.getInstance().getMyProfile(app, token).data);
        assertEquals(1, onServer.getJSONArray("emailAddresses").length());
    }

    @Test
    public void ofTwoVerifiedAddressesOneIsDeletedAndTheOtherMadePrimary() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        ESAccountManager accounts = ESAccountManager.getInstance();
        assertTrue(accounts.login(app, "alice@example.com", "alice-pass1", null).success);
        String token = accounts.getToken(app, false).getToken();
        // Each address is added and then confirmed at the server, so both count as verified and
        // offer delete and make-primary.
        for (String address : new String[] {"alice.old@example.com", "alice.work@example.com"}) {
            assertTrue(NetworkDelegate.getInstance().addEmailAddress(app, token, address).success);
            verifyAtServer(address);
        }
        assertTrue(accounts.pullProfileFromAPI(app).success);

        ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class,
                new Intent(app, ProfileEditActivity.class)).setup();
        LinearLayout emails = (LinearLayout) controller.get().findViewById(R.id.emailContainer);
        final ProfileManageEmailActivity old = openAddress(controller, "alice.old@example.com");
        old.findViewById(R.id.verifiedDeleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) old.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor("the old address deleted", old::isFinishing);
        // No result is handed back here, only a pause and resume; the test expects the screen to
        // rebuild its list on resume.
        controller.pause().resume();

        final ProfileManageEmailActivity work = openAddress(controller, "alice.work@example.com");
        work.findViewById(R.id.verifiedMakePrimaryButton).performClick();
        Jobs.waitFor("the work address made primary", work::isFinishing);
        // The manage screen sets -556 as its result after making the address primary.
        assertEquals(-556, shadowOf(work).getResultCode());
        controller.pause().resume();

        // Three addresses minus the deleted old one leaves two rows: the sign-in address and the
        // work address.
        assertEquals(2, emails.getChildCount());
        // The stored profile and the server both now name the work address as primary, and the
        // server still keeps two addresses.
        assertEquals("alice.work@example.com", app.getDaoSession().getUserProfileDao().load("u-alice").getEmailAddress());
        JSONObject onServer = new JSONObject((String) NetworkDelegate.getInstance().getMyProfile(app, token).data);
        assertEquals("alice.work@example.com", onServer.getString("emailAddress"));
        assertEquals(2, onServer.getJSONArray("emailAddresses").length());
    }

    /**
     * Clicks the row whose label equals the address and builds the manage screen from the request
     * that the click starts. If no row matches, nothing is recorded and reading the intent throws
     * a NullPointerException. The IsVerified check limits this helper to confirmed addresses.
     */
    private static ProfileManageEmailActivity openAddress(ActivityController<ProfileEditActivity> controller, String address) {
        LinearLayout emails = (LinearLayout) controller.get().findViewById(R.id.emailContainer);
        for (int i = 0; i < emails.getChildCount(); i++) {
            if (address.equals(((TextView) emails.getChildAt(i).findViewById(R.id.label)).getText().toString())) {
                emails.getChildAt(i).performClick();
            }
        }
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertTrue(request.getBooleanExtra("IsVerified", false));
        return Robolectric.buildActivity(ProfileManageEmailActivity.class, request).setup().get();
    }

    /** What the link in the confirmation mail does. */
    private static void verifyAtServer(String address) throws Exception {
        // Posts to the stub server directly, without going through the app, to confirm the
        // address.
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.ROOT + "__verify-email").openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput must be true before getOutputStream, or the connection gives no stream for
        // the body.
        connection.setDoOutput(true);
        connection.getOutputStream().write(new JSONObject().put("emailAddress", address).toString().getBytes("UTF-8"));
        // getResponseCode sends the request and waits for the answer; 204 means the server took it
        // and sent no body.
        assertEquals(HttpURLConnection.HTTP_NO_CONTENT, connection.getResponseCode());
        connection.disconnect();
    }
}
