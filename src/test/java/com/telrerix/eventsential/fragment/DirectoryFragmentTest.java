/*
 * Robolectric tests of the attendee directory of event 101 and of the profile screen opened from
 * it. They run against one StubServer shared by the class and reset before each test. Most tests
 * sign in or deliberately skip signing in, open the event, and wait until its two directory
 * profiles are stored locally. They then drive the list, the search box, the profile menu, the
 * confirmation dialogs and the message button, checking the started intents, view visibility,
 * local account state and the server's copy of the profile. Dialogs are found by the tag
 * "YesNoDialogFragment" after the main looper is drained.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.JsonReader;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.AccountSalesPitchActivity;
import com.telrerix.eventsential.activity.ConversationDetailActivity;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.SignedIn;
import com.telrerix.eventsential.activity.SocialProfileActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.model.PackedDirectory;
import com.telrerix.eventsential.model.PackedDirectoryEntry;
import com.telrerix.eventsential.parser.DirectoryParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DirectoryFragmentTest {

    /**
     * A class rule, so a single server instance serves every test in the class; per-test isolation
     * comes from the reset in setUp.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        // Reset first so no account, like, mute or message left by an earlier test leaks into this
        // one.
        server.reset();
        app = ApplicationManager.getInstance();
    }

    @Test
    public void aProfileWithAFieldOfTheWrongTypeIsLeftOutAndTheRestLoads() throws Exception {
        // The first entry carries eventID as a string, "abc", and the second as a number, 101.
        // This is the case the parser has to survive.
        String json = "{\"entries\": [{\"id\": 1, \"eventID\": \"abc\", \"givenName\": \"Xavier\"},"
                + " {\"id\": 2, \"eventID\": 101, \"givenName\": \"Yolanda\"}]}";
        // The parse runs on its own thread behind a FutureTask, and get() waits at most 10
        // seconds, so a parser that hangs fails the test instead of stalling the run.
        FutureTask<PackedDirectory> parse = new FutureTask<>(() -> new DirectoryParser().readJsonStream(new JsonReader(new StringReader(json))));
        new Thread(parse).start();
        List<PackedDirectoryEntry> entries = parse.get(10, TimeUnit.SECONDS).getEntries();
        // One entry means only the malformed profile was dropped; the whole stream was not
        // rejected. The survivor must be the second entry.
        assertEquals(1, entries.size());
        assertEquals("Yolanda", entries.get(0).getSocialProfile().getGivenName());
    }

    @Test
    public void anAttendeeFoundInTheDirectoryIsFavouritedMutedAddedToContactsAndMessaged() throws Exception {
        openEventAs("bob@example.com", "bob-pass1");
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class)
                .putExtra("EventID", 101L).putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://directory")).setup().get();
        final ListView people = main.findViewById(R.id.listView);
        // Two rows, matching the two profiles openEventAs waited for.
        assertEquals(2, people.getAdapter().getCount());

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The action view is expanded before the query is set, as a user tapping the search icon
        // would. setQuery(..., true) then submits the query.
        menu.findItem(R.id.search).expandActionView();
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("product manager", true);
        // Filtering finishes asynchronously, so the count is polled until it drops from 2 to 1
        // instead of being asserted at once.
        Jobs.waitFor("one attendee found", () -> people.getAdapter().getCount() == 1);
        assertEquals("u-alice", ((SocialProfile) people.getAdapter().getItem(0)).getUserId());
        // The row view from getView stands in for the tapped view, at position 0 with id 0.
        people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SocialProfileActivity.class.getName(), opened.getComponent().getClassName());

        SocialProfileActivity profile = Robolectric.buildActivity(SocialProfileActivity.class, opened).setup().get();
        Menu profileMenu = ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu();
        profileMenu.performIdentifierAction(R.id.favorite, 0);
        // The favourite is recorded locally at once, keyed by email address, before any server
        // round trip.
        assertTrue(ESAccountManager.getInstance().isFavoriteEmailAddress("alice@example.com"));
        profileMenu.performIdentifierAction(R.id.mute, 0);
        // Muting asks for confirmation first; the positive button confirms it, and the muted card
        // then appears.
        answer(profile, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.mutedCard).getVisibility());
        // The app sends these changes with its next profile update, which its update timer starts.
        ESAccountManager.getInstance().updateProfile(app);
        // Polls the server's own copy of the signed-in profile, using the current token. It waits
        // until exactly one favourite, matched by email, and exactly one muted user, matched by
        // "u-alice", are present.
        Jobs.waitFor("the favourite and the mute at the server", () -> {
            JSONObject me = new JSONObject((String) NetworkDelegate.getInstance().getMyProfile(app,
                    ESAccountManager.getInstance().getToken(app, false).getToken()).data);
            return me.getJSONArray("favoritePeople").length() == 1 && me.getJSONArray("mutedUsers").length() == 1
                    && "alice@example.com".equals(me.getJSONArray("favoritePeople").getJSONObject(0).getString("emailAddress"))
                    && "u-alice".equals(me.getJSONArray("mutedUsers").getJSONObject(0).getString("userID"));
        });
        // Tapping the muted card opens a second confirmation. Confirming it hides the card and
        // clears the local mute.
        profile.findViewById(R.id.mutedCard).performClick();
        answer(profile, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, profile.findViewById(R.id.mutedCard).getVisibility());
        assertTrue(!ESAccountManager.getInstance().isMutedUserId("u-alice"));

        // Add to contacts starts an ACTION_INSERT intent that carries the profile's full name and
        // email as Insert extras.
        profileMenu.performIdentifierAction(R.id.addToContacts, 0);
        Intent contact = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Alice Archer", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("alice@example.com", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        // The message button opens the conversation with "u-alice" in the context of event 101.
        profile.findViewById(R.id.sendMessage).performClick();
        Intent message = shadowOf(profile).getNextStartedActivity();
        assertEquals(ConversationDetailActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("u-alice", message.getStringExtra("UserID"));
        assertEquals(101L, message.getLongExtra("EventID", 0));
    }

    @Test
    public void messagingSignedOutOpensThePitch() throws Exception {
        openEventAs("bob@example.com", "bob-pass1");
        // The profile is built while signed in; the session ends only afterwards, so the click
        // below meets a screen that was set up signed in but now has no session.
        SocialProfileActivity profile = openProfile("u-alice");
        ESAccountManager.getInstance().terminateUserSession(app, "signed out");

        profile.findViewById(R.id.sendMessage).performClick();
        Intent pitch = shadowOf(profile).getNextStartedActivity();
        assertEquals(AccountSalesPitchActivity.class.getName(), pitch.getComponent().getClassName());
        // "Messaging" is the LoginMessage extra the pitch screen receives for this entry point.
        assertEquals("Messaging", pitch.getStringExtra("LoginMessage"));
    }

    @Test
    public void messagingBeforeApprovalExplainsTheWait() throws Exception {
        // No login follows: openEventAs is called with nulls, so the test runs in whatever account
        // state createAccount left.
        assertTrue(ESAccountManager.getInstance().createAccount(app, "dave@example.com", "dave-pass1", "Dave", "Doe", null).success);
        openEventAs(null, null);
        SocialProfileActivity profile = openProfile("u-bob");

        profile.findViewById(R.id.sendMessage).performClick();
        // The looper is drained so the prompt fragment's transaction runs before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        assertEquals(app.getString(R.string.DialogUnapprovedMessageMessaging),
                ((TextView) prompt.getDialog().findViewById(android.R.id.message)).getText().toString());
        // Only the prompt appears; no conversation or pitch screen is started.
        assertEquals(null, shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void anApprovalCheckThatEndsAfterTheProfileTurnedLeavesTheTurnedProfileFree() throws Exception {
        assertTrue(ESAccountManager.getInstance().createAccount(app, "dave@example.com", "dave-pass1", "Dave", "Doe", null).success);
        openEventAs(null, null);
        // The controller is kept rather than only its activity, so the screen can be recreated
        // later in the test.
        ActivityController<SocialProfileActivity> profile = Robolectric.buildActivity(SocialProfileActivity.class,
                new Intent(app, SocialProfileActivity.class).putExtra("id", "u-bob").putExtra("UserID", "u-bob")
                        .putExtra("EventID", 101L).putExtra("ContextEventID", 101L)).setup();
        // The click and the approval check run inside Jobs.holdingTasks. The assertion below
        // requires exactly one captured task, the pending check.
        List<Runnable> check = Jobs.holdingTasks(() -> {
            profile.get().findViewById(R.id.sendMessage).performClick();
            return Jobs.checkApproval(profile.get());
        });
        assertEquals(1, check.size());

        // The activity is recreated, as on rotation, while the check is still pending. The check
        // is finished only afterwards, against the replaced instance.
        profile.recreate();
        Jobs.finish(check);
        // The new instance must not be left showing a loading state that only the old instance's
        // check could have cleared.
        assertFalse(Jobs.showsLoading(profile.get()));
    }

    @Test
    public void anAttendeeFavouritedFromHerProfileShowsTheStarWhenTheDirectoryShowsHerAgain() throws Exception {
        openEventAs("bob@example.com", "bob-pass1");
        ActivityController<EventMainActivity> directory = Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class)
                .putExtra("EventID", 101L).putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://directory")).setup();
        ListView people = directory.get().findViewById(R.id.listView);
        // The row is looked up by user id rather than assuming a fixed position in the list.
        int alice = position(people, "u-alice");
        View row = people.getAdapter().getView(alice, null, people);
        // The star starts hidden because nothing is favourited yet.
        assertEquals(View.GONE, row.findViewById(R.id.avatar_layout_favorite).getVisibility());

        people.performItemClick(row, alice, 0);
        // The directory is paused as it would be when the profile covers it, and resumed
        // afterwards, so the return goes through its resume path.
        directory.pause();
        SocialProfileActivity profile = Robolectric.buildActivity(SocialProfileActivity.class,
                shadowOf(directory.get()).getNextStartedActivity()).setup().get();
        ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.favorite, 0);
        directory.resume();

        // The list shows her again in the row it showed her in before.
        alice = position(people, "u-alice");
        // The old row is passed back as convertView, so the test covers a recycled row being
        // refreshed rather than a newly inflated one.
        row = people.getAdapter().getView(alice, row, people);
        assertEquals(View.VISIBLE, row.findViewById(R.id.avatar_layout_favorite).getVisibility());
    }

    /**
     * Linear scan of the adapter. A missing id throws an AssertionError naming it, so a test fails
     * with a message instead of using an index of -1.
     */
    private static int position(ListView people, String userId) {
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            if (userId.equals(((SocialProfile) people.getAdapter().getItem(i)).getUserId())) return i;
        }
        throw new AssertionError(userId + " is not in the directory");
    }

    private SocialProfileActivity openProfile(String userId) {
        // As the directory opens a profile.
        return Robolectric.buildActivity(SocialProfileActivity.class, new Intent(app, SocialProfileActivity.class).putExtra("id", userId)
                .putExtra("UserID", userId).putExtra("EventID", 101L).putExtra("ContextEventID", 101L)).setup().get();
    }

    /**
     * A null email skips the login, leaving the current account state as it is. The event is then
     * opened, pending jobs settle, and the test blocks until exactly two profiles of event 101 are
     * stored.
     */
    private void openEventAs(String email, String password) throws Exception {
        if (email != null) assertTrue(ESAccountManager.getInstance().login(app, email, password, null).success);
        SignedIn.openEvent(app, 101L);
        Jobs.settle();
        Jobs.waitFor("the directory of event 101", () -> app.getDaoSession().getSocialProfileDao().queryBuilder()
                .where(SocialProfileDao.Properties.EventId.eq(101L)).count() == 2);
    }

    /**
     * Drains the looper before the lookup so the dialog exists, clicks the chosen button, then
     * drains again so the click's effects land before the caller asserts.
     */
    private static void answer(SocialProfileActivity profile, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        ((AlertDialog) prompt.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
