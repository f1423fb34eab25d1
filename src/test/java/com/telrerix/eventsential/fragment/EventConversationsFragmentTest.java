package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.AccountSalesPitchActivity;
import com.telrerix.eventsential.activity.ConversationDetailActivity;
import com.telrerix.eventsential.activity.EventConversationsActivity;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.EventMessageComposePickerActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.model.ConversationMessage;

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

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class EventConversationsFragmentTest {

    /**
     * One server for the whole class; setUp's reset isolates tests.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = ApplicationManager.getInstance();
    }

    @Test
    public void aConversationFromTheServerOpensAndIsMarkedRead() throws Exception {
        signInAndOpenEvent(101L);
        ActivityController<EventMainActivity> main = openConversations();
        ListView list = main.get().findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Baker", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The badge shows the count of unread messages in the conversation, here one.
        assertEquals("1", ((TextView) row.findViewById(R.id.badge)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ConversationDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("u-bob", opened.getStringExtra("UserID"));
        // The list screen is paused as if covered, and the detail is built from the started
        // intent. Opening the detail is what marks message "m-1" read in the local store.
        main.pause();
        Robolectric.buildActivity(ConversationDetailActivity.class, opened).setup();
        assertTrue(app.getDaoSession().getMessageDao().load("m-1").getIsRead());

        main.resume();
        // After the resume, a fresh row is fetched so it reflects the reload; the badge is gone.
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.badge).getVisibility());
    }

    @Test
    public void theRecipientPickedForANewMessageOpensTheirThread() throws Exception {
        signInAndOpenEvent(101L);
        ActivityController<EventMainActivity> main = openConversations();
        main.get().findViewById(R.id.fabCompose).performClick();
        // Compose uses startActivityForResult, so the picker's choice comes back as a result.
        ShadowActivity.IntentForResult compose = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(EventMessageComposePickerActivity.class.getName(), compose.intent.getComponent().getClassName());

        EventMessageComposePickerActivity picker = Robolectric.buildActivity(EventMessageComposePickerActivity.class, compose.intent).setup().get();
        ListView people = picker.findViewById(R.id.listView);
        // The picker offers exactly one person in this event.
        assertEquals(1, people.getAdapter().getCount());
        people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
        // The picker and the list screen are built separately, so the result is handed back by
        // hand with the picker's result code and intent.
        shadowOf(main.get()).receiveResult(compose.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ConversationDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("u-bob", opened.getStringExtra("UserID"));
        assertEquals(101L, opened.getLongExtra("EventID", 0));
    }

    @Test
    public void aLongThreadLoadsItsOlderMessagesAndNewerOnes() throws Exception {
        // A token for u-bob is taken straight from the network layer, so messages can be sent as
        // u-bob without changing who is signed in to the app.
        String bob = new JSONObject((String) NetworkDelegate.getInstance().loginWithESAccount(app, "bob@example.com", "bob-pass1", null).data)
                .getJSONObject("token").getString("access_token");
        // Fifty messages from u-bob to u-alice in event 101. Together with the older "m-1" they
        // make fifty-one on the server.
        for (int i = 1; i <= 50; i++) {
            assertTrue(NetworkDelegate.getInstance().sendMessage(app, bob, UUID.randomUUID().toString(), null, 101L, "u-alice", "Note " + i).success);
        }
        signInAndOpenEvent(101L);
        // The sync stores exactly the newest 50. For example, 51 on the server minus the oldest
        // leaves 50 locally.
        Jobs.waitFor("Bob's last 50 messages", () -> app.getDaoSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.OtherPartyId.eq("u-bob"), MessageDao.Properties.EventId.eq(101L)).count() == 50);
        // "m-1", the oldest, is not stored yet; only scrolling back should fetch it.
        assertNull(app.getDaoSession().getMessageDao().load("m-1"));
        // A further message, sent after the sync, can reach the thread only by a later refresh.
        NetworkDelegate.getInstance().sendMessage(app, bob, UUID.randomUUID().toString(), null, 101L, "u-alice", "Still there?");

        ActivityController<EventMainActivity> main = openConversations();
        ListView list = main.get().findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ConversationDetailActivity conversation = Robolectric.buildActivity(ConversationDetailActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        final ListView thread = conversation.findViewById(R.id.listView);
        Jobs.waitFor("the newer message", () -> shows(thread.getAdapter(), "Still there?"));

        // Scrolling to the top asks for the older page, which brings in the original first
        // message.
        thread.setSelection(0);
        Jobs.waitFor("the older message", () -> shows(thread.getAdapter(), "Hi Alice, coffee after the keynote?"));
    }

    @Test
    public void signedOutTheComposeButtonOffersTheSignIn() throws Exception {
        // No sign-in here, so the catalogue and event details are fetched directly.
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("event 101 in the catalogue", () -> app.getDaoSession().getEventDao().load(101L) != null);
        app.fetchEventDetails(101L, false, null, null, true, true, 1, null);
        // Signed out there is no participation to wait for, so stored sessions serve as the sign
        // that the details arrived.
        Jobs.waitFor("the sessions of event 101", () ->
                app.getDaoSession().getSessionDao().queryBuilder().where(SessionDao.Properties.EventId.eq(101L)).count() > 0);
        select(101L);

        ActivityController<EventMainActivity> main = openConversations();
        // The empty-list text explains that messages need a signed-in account.
        assertEquals(app.getString(R.string.ConversationsNotLoggedIn), ((TextView) main.get().findViewById(R.id.noItems)).getText().toString());
        main.get().findViewById(R.id.fabCompose).performClick();

        Intent pitch = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AccountSalesPitchActivity.class.getName(), pitch.getComponent().getClassName());
        assertEquals("Messaging", pitch.getStringExtra("LoginMessage"));
    }

    @Test
    public void notYetApprovedTheComposeButtonExplainsAndChecksTheApproval() throws Exception {
        // Event 201, where the empty-list text and prompt below show the account is not yet
        // approved.
        signInAndOpenEvent(201L);
        // Opened through EventConversationsActivity, as from the dashboard, rather than through
        // the drawer of EventMainActivity.
        Intent fromDashboard = new Intent(app, EventConversationsActivity.class).putExtra("EventID", 201L).putExtra("ContextEventID", 201L);
        EventConversationsActivity conversations = Robolectric.buildActivity(EventConversationsActivity.class, fromDashboard).setup().get();
        assertEquals(app.getString(R.string.DialogUnapprovedMessageMessaging),
                ((TextView) conversations.findViewById(R.id.noItems)).getText().toString());

        conversations.findViewById(R.id.fabCompose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) conversations.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        final String notYet = app.getString(R.string.NotYetApprovedForSocialFeatures);
        // The check ends asynchronously with a toast, so that toast is awaited. No screen is
        // started after it.
        Jobs.waitFor("the approval checked", () -> notYet.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(conversations).getNextStartedActivity());
    }

    @Test
    public void anApprovalCheckThatEndsAfterTheScreenTurnedLeavesTheTurnedScreenFree() throws Exception {
        signInAndOpenEvent(201L);
        Intent fromDashboard = new Intent(app, EventConversationsActivity.class).putExtra("EventID", 201L).putExtra("ContextEventID", 201L);
        ActivityController<EventConversationsActivity> screen = Robolectric.buildActivity(EventConversationsActivity.class, fromDashboard).setup();
        // Exactly one task must be captured: the pending approval check. It is finished only after
        // the screen is recreated below.
        List<Runnable> check = Jobs.holdingTasks(() -> {
            screen.get().findViewById(R.id.fabCompose).performClick();
            return Jobs.checkApproval(screen.get());
        });
        assertEquals(1, check.size());

        screen.recreate();
        Jobs.finish(check);
        // The recreated screen must not be stuck in a loading state owned by the instance the
        // check started from.
        assertFalse(Jobs.showsLoading(screen.get()));
    }

    private void signInAndOpenEvent(final long eventId) throws Exception {
        assertTrue(ESAccountManager.getInstance().login(app, "alice@example.com", "alice-pass1", null).success);
        app.fetchOrganizationCatalog(app);
        Jobs.waitFor("event " + eventId + " in the catalogue", () -> app.getDaoSession().getEventDao().load(eventId) != null);
        app.fetchEventDetails(eventId, false, null, null, true, true, 1, null);
        Jobs.waitFor("the participation in event " + eventId, () -> app.getDaoSession().getSocialParticipationDao().load(eventId) != null);
        select(eventId);
        Jobs.settle();
    }

    /**
     * Sets the selected flag on the stored event and also on the application, so screens that read
     * either source see event 101 or 201 as current.
     */
    private void select(long eventId) {
        Event event = app.getDaoSession().getEventDao().load(eventId);
        event.setIsSelected(true);
        app.getDaoSession().getEventDao().update(event);
        app.setSelectedEvent(event);
    }

    /** The event's menu item Messages, as the drawer opens it. */
    private ActivityController<EventMainActivity> openConversations() throws Exception {
        Intent intent = new Intent(app, EventMainActivity.class).putExtra("EventID", 101L).putExtra("ContextEventID", 101L)
                .putExtra("SelectedItemHref", "screen://conversations");
        ActivityController<EventMainActivity> main = Robolectric.buildActivity(EventMainActivity.class, intent).setup();
        // Only waits when signed in; signed out the list stays empty, and waiting for a row would
        // never succeed.
        if (ESAccountManager.getInstance().isLoggedIn(app)) {
            final ListView list = main.get().findViewById(R.id.listView);
            Jobs.waitFor("the conversations", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        }
        return main;
    }

    /**
     * Scans the adapter for a message with exactly this content. A null adapter counts as not
     * shown, so Jobs.waitFor keeps polling until the adapter is attached.
     */
    private static boolean shows(ListAdapter adapter, String content) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (content.equals(((ConversationMessage) adapter.getItem(i)).getMessage().getContent())) return true;
        }
        return false;
    }
}
