/*
 * Tests private messages through ConversationDetailActivity and the push path. It covers sending,
 * refusal by the device or by the server, a pushed message becoming a notification whose intent
 * opens the thread, and Up going to the event or organization the thread belongs to. setUp signs
 * in through SignedIn, opens event 101 and waits until u-bob's profile is in that event's
 * directory, since every thread here is opened with that user. Server-side results are read back
 * by fetching threads, or by calling NetworkDelegate with a token for u-bob from a direct login.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.greendao.Message;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.model.ConversationMessage;
import com.telrerix.eventsential.model.PackedConversationSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConversationDetailActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
        // Exactly one profile row for u-bob in event 101 must be stored before a thread with that
        // user is opened.
        Jobs.waitFor("Bob in event 101's directory", () -> app.getDaoSession().getSocialProfileDao().queryBuilder()
                .where(SocialProfileDao.Properties.EventId.eq(101L), SocialProfileDao.Properties.UserId.eq("u-bob")).count() == 1);
    }

    @Test
    public void aMessageSentArrivesAtTheServerAndShowsInTheThread() throws Exception {
        Intent intent = new Intent(app, ConversationDetailActivity.class).putExtra("UserID", "u-bob").putExtra("EventID", 101L);
        ConversationDetailActivity activity = Robolectric.buildActivity(ConversationDetailActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.messageInput)).setText("Keynote in Hall B?");
        activity.findViewById(R.id.send).performClick();

        final ListView thread = activity.findViewById(R.id.listView);
        // The wait ends only when a row has both the text and SUCCESSFUL status, not merely when
        // the text first appears.
        Jobs.waitFor("the message shown as sent", () -> sentMessage(thread.getAdapter(), "Keynote in Hall B?"));

        // This is the server's copy of the thread, and only its first conversation is searched for
        // an outgoing message with the text.
        NetworkResponse fetched = ESAccountManager.getInstance().getMessageThread(app, null, 101L, "u-bob", null, null, null);
        boolean atServer = false;
        for (Message m : ((PackedConversationSet) fetched.data).getConversations().get(0).getMessages()) {
            atServer |= "Keynote in Hall B?".equals(m.getContent()) && m.getIsOutgoing();
        }
        assertTrue(atServer);

        // Bob, signed in on this device next, receives it in his thread with Alice.
        assertTrue(ESAccountManager.getInstance().login(app, "bob@example.com", "bob-pass1", null).success);
        // After switching accounts, the same text must come back as an incoming message in the
        // thread fetched with u-alice.
        fetched = ESAccountManager.getInstance().getMessageThread(app, null, 101L, "u-alice", null, null, null);
        boolean delivered = false;
        for (Message m : ((PackedConversationSet) fetched.data).getConversations().get(0).getMessages()) {
            delivered |= "Keynote in Hall B?".equals(m.getContent()) && !m.getIsOutgoing();
        }
        assertTrue(delivered);
    }

    @Test
    public void whoTurnedMessagingOffCannotSendInAThreadOpenedForTheFirstTime() throws Exception {
        SocialParticipationDao participations = app.getDaoSession().getSocialParticipationDao();
        // unique() expects at most one participation for event 101; messaging is turned off
        // directly in the database, leaving the server unchanged.
        SocialParticipation mine = participations.queryBuilder().where(SocialParticipationDao.Properties.EventId.eq(101L)).unique();
        mine.setMessagingOption(false);
        participations.update(mine);

        Intent intent = new Intent(app, ConversationDetailActivity.class).putExtra("UserID", "u-bob").putExtra("EventID", 101L);
        ConversationDetailActivity activity = Robolectric.buildActivity(ConversationDetailActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.messageInput)).setText("Keynote in Hall B?");
        // Text is typed first, so the disabled button comes from the messaging setting, not from
        // an empty input.
        assertFalse(activity.findViewById(R.id.send).isEnabled());
    }

    @Test
    public void aMessageTheServerRefusesShowsAsFailed() throws Exception {
        // Bob turns messaging off after Alice's copy of the directory was made; the server refuses the message.
        assertTrue(NetworkDelegate.getInstance().updateSocialParticipation(app, bobsToken(), 101L, true, false, false, null).success);

        Intent intent = new Intent(app, ConversationDetailActivity.class).putExtra("UserID", "u-bob").putExtra("EventID", 101L);
        ConversationDetailActivity activity = Robolectric.buildActivity(ConversationDetailActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.messageInput)).setText("Still on for coffee?");
        activity.findViewById(R.id.send).performClick();

        final ListView thread = activity.findViewById(R.id.listView);
        // The refused message stays in the thread marked FAILED, and the reason is shown as a
        // toast.
        Jobs.waitFor("the message shown as failed", () -> hasMessage(thread.getAdapter(), "Still on for coffee?", ConversationMessage.Status.FAILED));
        assertEquals(app.getString(R.string.ErrorUserHasDisabledMessaging), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMessagePushFetchesTheMessageAndOpensTheThreadAndUpGoesToTheEvent() throws Exception {
        // The message is sent at the server as u-bob first, so the fetch the push triggers finds
        // it under id m-push.
        assertTrue(NetworkDelegate.getInstance().sendMessage(app, bobsToken(), "m-push", null, 101L, "u-alice",
                "Coffee after the keynote?").success);
        // The broadcast carries what a received push carries: its type, the event id and sender id
        // as strings, and the alert text.
        Intent push = new Intent("com.urbanairship.push.RECEIVED");
        push.putExtra("type", "privateMessage");
        push.putExtra("eventId", "101");
        push.putExtra("senderId", "u-bob");
        push.putExtra("com.urbanairship.push.ALERT", "Bob Baker: Coffee after the keynote?");
        app.sendBroadcast(push);
        // The wait ends when the fetched message is stored on the device, and the notification is
        // read only after that.
        Jobs.waitFor("the pushed message fetched", () -> app.getDaoSession().getMessageDao().load("m-push") != null);

        // The notification is looked up by a tag made from the push's event and sender ids, plus a
        // fixed id.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("E=101/S=u-bob", 999997);
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        // The pending intent holds a back stack, and its last intent is the screen that opens on
        // top.
        Intent opened = stack[stack.length - 1];
        assertEquals(ConversationDetailActivity.class.getName(), opened.getComponent().getClassName());

        ConversationDetailActivity activity = Robolectric.buildActivity(ConversationDetailActivity.class, opened).setup().get();
        // Up, android.R.id.home, must start the main screen for event 101 and finish the thread.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(101L, main.getLongExtra("EventID", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOrganizationMessagePushFetchesTheMessageAndUpGoesToTheOrganization() throws Exception {
        assertTrue(NetworkDelegate.getInstance().sendMessage(app, bobsToken(), "m-org-push", 1L, null, "u-alice",
                "See you at the chapter meeting").success);
        Intent push = new Intent("com.urbanairship.push.RECEIVED");
        push.putExtra("type", "privateMessage");
        // An organization push carries organizationId instead of eventId, and the message was sent
        // with organization 1 and no event.
        push.putExtra("organizationId", "1");
        push.putExtra("senderId", "u-bob");
        push.putExtra("com.urbanairship.push.ALERT", "Bob Baker: See you at the chapter meeting");
        app.sendBroadcast(push);
        Jobs.waitFor("the pushed message fetched", () -> app.getDaoSession().getMessageDao().load("m-org-push") != null);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("O=1/S=u-bob", 999997);
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent opened = stack[stack.length - 1];
        assertEquals(ConversationDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The opened thread carries the organization as TenantID, which Up passes on to
        // OrgMainActivity.
        assertEquals(1L, opened.getLongExtra("TenantID", 0));

        ConversationDetailActivity activity = Robolectric.buildActivity(ConversationDetailActivity.class, opened).setup().get();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrgMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1L, main.getLongExtra("TenantID", 0));
    }

    @Test
    public void aThreadOfAnEventNoLongerStoredCloses() {
        // Removing event 101 from the device before its thread opens makes the screen finish
        // during setup.
        app.getDaoSession().getEventDao().deleteByKey(101L);

        Intent intent = new Intent(app, ConversationDetailActivity.class).putExtra("UserID", "u-bob")
                .putExtra("EventID", 101L).putExtra("ContextEventID", 101L);
        ConversationDetailActivity activity = Robolectric.buildActivity(ConversationDetailActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
    }

    private String bobsToken() throws Exception {
        // Reads the access token from the JSON the login answers with.
        return new JSONObject((String) NetworkDelegate.getInstance().loginWithESAccount(app, "bob@example.com", "bob-pass1", null).data)
                .getJSONObject("token").getString("access_token");
    }

    private static boolean sentMessage(ListAdapter adapter, String content) {
        return hasMessage(adapter, content, ConversationMessage.Status.SUCCESSFUL);
    }

    private static boolean hasMessage(ListAdapter adapter, String content, ConversationMessage.Status status) {
        // An adapter that is not set yet counts as no match, and a row matches only on both
        // content and status.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ConversationMessage row = (ConversationMessage) adapter.getItem(i);
            if (content.equals(row.getMessage().getContent()) && row.getStatus() == status) {
                return true;
            }
        }
        return false;
    }
}
