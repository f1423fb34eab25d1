/*
 * Shows one message thread with a single other user, scoped either to an event or to an
 * organization, using the local greenDAO Message table and keeping it in step with the server
 * through background tasks. setContent and onResume lead to initializeList. It resolves the event
 * or organization, loads the other user's profile, fills the shared messages list and messageIds
 * set from stored rows (with a leading load-more placeholder), and binds MessagesAdapter. While
 * resumed, a Timer polls for newer messages every 20 seconds, and scrolling to the top fetches
 * older ones. Each AsyncTask merges its results on the main thread through insertNewerMessages or
 * insertOlderMessages. sendMessage shows a pending row at once, and SendMessageTask later marks it
 * successful or failed.
 */
package com.telrerix.eventsential.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.SocialProfileActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Message;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantSocialProfile;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.model.Constants;
import com.telrerix.eventsential.model.ConversationMessage;
import com.telrerix.eventsential.model.PackedConversation;
import com.telrerix.eventsential.model.PackedConversationSet;
import com.telrerix.eventsential.model.SocialProfileContainer;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ConversationDetailFragment extends BaseFragment {

    private final static String                 TAG = "ConvDetailFrag";

    /**
     * Orders messages by timestamp ascending, and a null timestamp sorts before any non-null one;
     * for example timestamps (null, 5, 3) sort to (null, 3, 5). Server pages are sorted with it
     * before merging, because the displayed list is kept oldest first.
     */
    private static Comparator<Message> messagesComparator = new Comparator<Message>() {
        @Override
        public int compare(Message leftSide, Message rightSide) {
            if (leftSide.getTimestamp() == null && rightSide.getTimestamp() == null) { return 0; }
            if (leftSide.getTimestamp() == null) { return -1; }
            if (rightSide.getTimestamp() == null) { return 1; }
            return leftSide.getTimestamp().compareTo(rightSide.getTimestamp());
        }
    };

    private RelativeLayout                      outerContainer;
    private ListView                            listView;
    private EditText                            messageInput;
    private AppCompatButton                     send;
    /**
     * Id of the other party in the thread; it filters stored messages by OtherPartyId, is sent
     * with every API call, and when empty the whole conversation container is hidden.
     */
    private String                              userId                  = null;
    private SocialProfileContainer              otherUserProfile        = null;
    /**
     * Created lazily by updateAdapter over the messages list; setContent sets it to null so the
     * next update attaches a new adapter to the ListView.
     */
    private MessagesAdapter                     adapter                 = null;
    /**
     * Backing list of the adapter, in ascending time order; while showLoadMoreIndicator is true,
     * index 0 holds the placeholder row whose message id is "__ID_LOAD_MORE", so real messages
     * start at index 1.
     */
    private ArrayList<ConversationMessage>      messages                = new ArrayList<ConversationMessage>();
    /**
     * Ids of messages already shown, checked when merging server results so a message already
     * listed, including a locally sent pending one, is not added twice.
     */
    private Set<String>                         messageIds              = new HashSet<String>();
    /**
     * Built query for this thread's stored messages; reused while non-null, and cleared by
     * setContent so a new user or scope builds a new query.
     */
    private Query<Message>                      qryMessages             = null;
    /**
     * Last launched task of each kind, kept so a poll is skipped while the previous one of the
     * same kind is still RUNNING.
     */
    private GetNewerMessagesTask                getNewerMessagesTask    = null;
    private GetOlderMessagesTask                getOlderMessagesTask    = null;
    private MessageDao                          messageDao;
    private Timer                               updateTimer;
    private TimerTask                           updateTask;
    /**
     * Polling period in milliseconds: 20000 ms is 20 seconds between newer-message checks.
     */
    private final long                          updateInterval = 20000L;
    /**
     * Bound to the thread that constructs the fragment; UpdateDataTask posts through it so polling
     * and list changes happen there rather than on the Timer thread.
     */
    private final Handler                       updateHandler = new Handler();
    /**
     * Both flags are set in onResume from the local SocialParticipation row and block the send
     * button in the text watcher regardless of input.
     */
    private boolean                             iAmUnapproved = false;
    private boolean                             iHaveDisabledMessaging = false;
    /**
     * True while the load-more placeholder sits at index 0; it shifts the index of the oldest real
     * message from 0 to 1 and allows top-of-list scrolling to fetch history.
     */
    private boolean                             showLoadMoreIndicator = true;
    /**
     * Set when the scroll listener starts an older-message fetch and cleared when that fetch
     * finishes or is refused, so reaching the top launches at most one request at a time.
     */
    private boolean                             isLoadingMore = false;

    private Long                                eventId = null;
    private Long                                orgId   = null;

    /**
     * Passed to GetOlderMessagesTask as its explicit URL; set to null once the server reports an
     * empty next-page URL.
     */
    private String                              _nextPageUrl = null;

    /**
     * Resolved by initializeList from eventId or orgId; polling, sending and read-marking proceed
     * only when exactly one of the two is non-null.
     */
    private Event                               event   = null;
    private Tenant                              org     = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getLong returns 0 for a missing key, so an absent id arrives here as 0;
        // initializeList treats 0 as absent through its greater-than-zero checks.
        Bundle args = this.getArguments();
        if (args != null) {
            userId = args.getString("UserID");
            eventId = args.getLong("EventID");
            orgId = args.getLong("TenantID");
        }
        // The DAO is fetched once here and reused for the thread query and for marking messages
        // read.
        messageDao = (getApplicationManager().getDaoSession())
                .getMessageDao();
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflation needs a parent for its layout params; create one if none was supplied
        if (container == null) {
            container = new FrameLayout(getActivity());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(params);
        }

        // attachToRoot is false, so the container only supplies layout params and the inflated
        // view is returned unattached.
        View mainView = inflater.inflate(R.layout.fragment_conversationdetail,
                container, false);

        outerContainer = (RelativeLayout) mainView.findViewById(R.id.container);
        listView = (ListView) mainView.findViewById(R.id.listView);
        messageInput = (EditText) mainView.findViewById(R.id.messageInput);
        send = (AppCompatButton) mainView.findViewById(R.id.send);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no placeholder row there is no further history to fetch, so scrolling to
                // the top does nothing.
                if (!showLoadMoreIndicator) { return; }
                // Ignores callbacks that report no visible rows, where firstVisibleItem is 0 only
                // because nothing is laid out yet.
                if (visibleItemCount == 0) { return; }
                // The top row is the placeholder; isLoadingMore is set before the call so the
                // repeated onScroll callbacks that follow cannot start more requests.
                if (firstVisibleItem == 0 && !isLoadingMore) {
                    isLoadingMore = true;
                    pollForOlderMessages();
                }
            }
        });
        
        // Stacking from the bottom keeps the newest messages, which are at the end of the list,
        // anchored at the bottom of the screen.
        listView.setStackFromBottom(true);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Either block flag keeps the button disabled whatever is typed; otherwise it
                // follows whether the input is empty, and isEnabled is checked so setEnabled is
                // called only when the state changes.
                if (iAmUnapproved || iHaveDisabledMessaging) {
                    send.setEnabled(false);
                } else {
                    if (s.length() > 0 && !send.isEnabled()) {
                        send.setEnabled(true);
                    } else if (s.length() == 0 && send.isEnabled()) {
                        send.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A populated list is kept as is when returning to the screen; an empty one triggers a
        // full reload through setContent with the stored arguments.
        if (messages != null && !messages.isEmpty()) {
            // use already-loaded list and adapter
        } else {
            setContent(userId, orgId, eventId);
        }

        if (event != null) {
            SocialParticipationDao spDao = getApplicationManager().getDaoSession().getSocialParticipationDao();
            // Looks up the user's participation row for this event; unique() expects at most one
            // such row.
            SocialParticipation sp = spDao.queryBuilder().where(SocialParticipationDao.Properties.EventId.eq(event.getId())).unique();
            // Unapproved when there is no row, or approval is null or false; messaging counts as
            // disabled only when the option is explicitly false. Organization threads set neither
            // flag.
            iAmUnapproved = (sp == null || sp.getIsApproved() == null || !sp.getIsApproved());
            iHaveDisabledMessaging = (sp != null && sp.getMessagingOption() != null && !sp.getMessagingOption());
        } else {
            iAmUnapproved = false;
            iHaveDisabledMessaging = false;
        }
        // Unapproved takes priority over disabled messaging; both clear any typed text and replace
        // the hint, and otherwise the button follows whether text is present.
        if (iAmUnapproved) {
            send.setEnabled(false);
            messageInput.setText("");
            messageInput.setHint(R.string.ConversationInputHintUnapproved);
        } else if (iHaveDisabledMessaging) {
            send.setEnabled(false);
            messageInput.setText("");
            messageInput.setHint(R.string.ConversationInputHintMessagingDisabled);
        } else if (messageInput.getText().length() == 0) {
            send.setEnabled(false);
        } else {
            send.setEnabled(true);
        }

        // create a timer to poll for new messages if the user sits on the conversation detail screen
        updateTask = new UpdateDataTask();
        // A daemon Timer does not keep the process alive; the first run is immediate (delay 0) and
        // then repeats every updateInterval.
        updateTimer = new Timer("updateTimer", true);
        updateTimer.scheduleAtFixedRate(updateTask, 0L, updateInterval);
    }

    @Override
    public void onPause() {
        // A cancelled Timer cannot be rescheduled, so it is cancelled, purged and dropped here,
        // and onResume creates a fresh one with a new task.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
        // Ends the Flurry timed event named "Conversation" when the screen is left.
        FlurryAgent.endTimedEvent("Conversation");
        super.onPause();
    }

    /**
     * Rebuilds the thread from local storage. A positive eventId takes precedence, and orgId is
     * used only when there is no eventId; a missing event or organization record logs an error and
     * returns, leaving the list as it was. The branding color comes from the chosen record.
     */
    public void initializeList() {
        if(getActivity() == null) { return; }
        event = null;
        org = null;
        int branding;

        if (eventId != null && eventId > 0) {
            event = getApplicationManager().getDaoSession().getEventDao().load(eventId);
            if (event != null) {
                Analytics.logEvent_conversation_detail_opened(null, event);
                branding = event.getBrandingColor();
            } else {
                Log.e(TAG, "Event " + eventId + " was not found");
                return;
            }
        } else if (orgId != null && orgId > 0) {
            org = getApplicationManager().getDaoSession().getTenantDao().load(orgId);
            if (org != null) {
                Analytics.logEvent_conversation_detail_opened(org, null);
                branding = org.getBrandingColor();
            } else {
                Log.e(TAG, "Organization " + orgId + " was not found");
                return;
            }
        } else {
            return;
        }

        // Without a selected user the conversation area is hidden and nothing is loaded.
        if (TextUtils.isEmpty(userId)) {
            outerContainer.setVisibility(View.GONE);
            return;
        } else {
            outerContainer.setVisibility(View.VISIBLE);
        }
        otherUserProfile = null;
        // In event scope org is null, so only the event profile is tried; in organization scope
        // only the organization profile is looked up.
        try {
            if (event != null) {
                otherUserProfile = getEventProfile();
            }
            if (otherUserProfile == null && org != null) {
                otherUserProfile = getOrgProfile();
            }
        } catch (DaoException de) {
            Log.e(TAG, "Social profile was not unique");
            otherUserProfile = null;
        }
        // Without the other user's profile the list is not loaded; a toast reports the failure.
        if (otherUserProfile == null) {
            Log.e(TAG, "Failed to load user's profile");
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT).show();
            return;
        }

        // Tints the send button with a pressable color state list built from the event's or
        // organization's branding color.
        send.setSupportBackgroundTintList(Tools.getPressableColorStateList(branding));

        // Outside tablet mode the action bar title becomes the other user's given and family names
        // joined by a space, or null if neither profile is present, and the subtitle becomes the
        // event or organization name.
        if (!getApplicationManager().isTabletMode()) {
            ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (ab != null) {
                String conversationName = null;
                if (otherUserProfile.getEventProfile() != null) {
                    conversationName = otherUserProfile.getEventProfile().getGivenName() +
                            " " + otherUserProfile.getEventProfile().getFamilyName();
                } else if (otherUserProfile.getOrgProfile() != null) {
                    conversationName = otherUserProfile.getOrgProfile().getGivenName() +
                            " " + otherUserProfile.getOrgProfile().getFamilyName();
                }
                ab.setTitle(conversationName);
                if (event != null) {
                    ab.setSubtitle(event.getName());
                } else {
                    ab.setSubtitle(org.getName());
                }
            }
        }

        // Event scope matches rows by EventId; organization scope matches TenantId and requires
        // EventId to be null or 0, so messages belonging to an event are excluded. Ordering by
        // SentOn ascending keeps the oldest-first order that the list relies on.
        if (qryMessages == null) {
            QueryBuilder<Message> qbMessages = messageDao.queryBuilder();
            qbMessages.where(MessageDao.Properties.OtherPartyId.eq(userId));
            if (event != null) {
                qbMessages.where(MessageDao.Properties.EventId.eq(event.getId()));
            } else {
                qbMessages.where(MessageDao.Properties.TenantId.eq(org.getId()));
                qbMessages.whereOr(MessageDao.Properties.EventId.isNull(), MessageDao.Properties.EventId.eq(0L));
            }
            qbMessages.orderAsc(MessageDao.Properties.SentOn);
            qryMessages = qbMessages.build();
        }
        // The list and id set are cleared and refilled from storage, so any server-merged rows not
        // present in the stored query result disappear on a rebuild.
        List<Message> msgList = qryMessages.list();
        messageIds.clear();
        messages.clear();
        if (msgList != null && !msgList.isEmpty()) {
            // The placeholder row is added only when stored history exists; with no stored
            // messages the user cannot scroll for more, and only the newer-message poll can add
            // rows.
            messages.add(new ConversationMessage(new Message("__ID_LOAD_MORE", null, null, null, null, null, null, null, null)));
            showLoadMoreIndicator = true;
        } else {
            showLoadMoreIndicator = false;
        }
        for (Message m : msgList) {
            if (!messageIds.contains(m.getId())) {
                messageIds.add(m.getId());
            }
            messages.add(new ConversationMessage(m));
        }
        updateAdapter();
        // In tablet mode, once the thread has content, the conversation list fragment is asked to
        // drop its temporary entry for this user.
        if (!messages.isEmpty() && getApplicationManager().isTabletMode()) {
            EventConversationsFragment conversationsFragment = (EventConversationsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ConversationsFragment");
            if (conversationsFragment != null) {
                conversationsFragment.removeTemporaryConversationForUserId(userId);
            }
        }
        
        if(!messages.isEmpty()) {
            markMessagesAsRead();
        }

        // For organization threads the other user's organization profile records now as the last
        // time this conversation was viewed, and the change is saved.
        if (org != null && otherUserProfile != null && otherUserProfile.getOrgProfile() != null) {
            TenantSocialProfile orgSP = otherUserProfile.getOrgProfile();
            orgSP.setLastViewedConversation(new Date());
            getApplicationManager().getDaoSession().getTenantSocialProfileDao().update(orgSP);
            Log.v(TAG, "Updated last-viewed conversation timestamp");
        }

        // Builds the notification tag from the scope and sender; for example event 42 with user
        // "u7" gives "E=42/S=u7". Cancelling that tag with the messages notification id clears the
        // notification for this thread.
        String tag;
        if (event != null) {
            tag = "E=[eventId]/S=[senderId]".replace("[eventId]", String.valueOf(event.getId())).replace("[senderId]", userId);
        } else {
            tag = "O=[orgId]/S=[senderId]".replace("[orgId]", String.valueOf(org.getId())).replace("[senderId]", userId);
        }
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this.getActivity());
        managerCompat.cancel(tag, Constants.NOTIFICATION_ID_MESSAGES);
    }
    
    /**
     * The first call creates the adapter over the shared messages list and attaches it; later
     * calls only notify it, because the adapter wraps that same list instance.
     */
    private void updateAdapter() {
        if(adapter == null) { 
            adapter = new MessagesAdapter(getActivity(), R.layout.listitem_conversation_message, messages);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Merges a page of older history. An empty next-page URL means the history is exhausted, so
     * paging stops and the placeholder at index 0 is removed.
     */
    private void insertOlderMessages(List<Message> olderMessages, String nextPageUrl) {
        boolean shouldUpdate = false;

        if (TextUtils.isEmpty(nextPageUrl)) {
            _nextPageUrl = null;
            showLoadMoreIndicator = false;
            ConversationMessage topItem = messages.get(0);
            if (topItem.getMessage() != null && topItem.getMessage().getId() != null && topItem.getMessage().getId().equals("__ID_LOAD_MORE")) {
                messages.remove(0);
                shouldUpdate = true;
            }
        }

        // Known ids are skipped and the rest are inserted just after the placeholder, or at 0 once
        // it is gone. For example [placeholder, m5, m6] plus page [m3, m2] gives [placeholder, m2,
        // m3, m5, m6].
        if (olderMessages != null && !olderMessages.isEmpty()) {
            Collections.sort(olderMessages, messagesComparator);

            List<ConversationMessage> toBeAdded = new ArrayList<>();
            for (Message m : olderMessages) {
                if (!messageIds.contains(m.getId())) {
                    toBeAdded.add(new ConversationMessage(m));
                }
            }
            messages.addAll((showLoadMoreIndicator ? 1 : 0), toBeAdded);
            shouldUpdate = true;

            // Re-runs the local read-marking after new rows appear.
            markMessagesAsRead();
        }

        if (shouldUpdate) {
            updateAdapter();
        }
    }

    /**
     * A positive discontinuity from the server means the thread cannot be extended by appending,
     * so the whole list is rebuilt from local storage instead.
     */
    private void insertNewerMessages(List<Message> newerMessages, Long discontinuity) {
        if (discontinuity != null && discontinuity > 0) {
            Log.v(TAG, "Discontinuity detected at " + discontinuity + "; resetting conversation history");
            initializeList();
            return;
        }

        // Results are sorted, known ids are dropped and recorded, and the remaining messages are
        // appended at the end, so they stay after everything already shown.
        if (newerMessages != null && !newerMessages.isEmpty()) {
            Collections.sort(newerMessages, messagesComparator);

            List<ConversationMessage> toBeAdded = new ArrayList<>();
            for (Message m : newerMessages) {
                if (!messageIds.contains(m.getId())) {
                    toBeAdded.add(new ConversationMessage(m));
                    messageIds.add(m.getId());
                }
            }

            if (!toBeAdded.isEmpty()) {
                messages.addAll(toBeAdded);
                updateAdapter();
                // Scrolls to the newly appended last row only when something was actually added.
                listView.smoothScrollToPosition(messages.size() - 1);
            }
        }
    }
    
    /**
     * Looks up the other user's profile for the current event by user id and event id; any
     * exception, including more than one match, is logged and the method returns null.
     */
    private SocialProfileContainer getEventProfile() {
        Log.v(TAG, "getEventProfile()");
        if (event == null) {
            Log.e(TAG, "Expected event record, but none was set.");
            return null;
        }
        try {
            SocialProfile profile = getApplicationManager()
                    .getDaoSession()
                    .getSocialProfileDao()
                    .queryBuilder()
                    .where(SocialProfileDao.Properties.UserId.eq(userId),
                            SocialProfileDao.Properties.EventId.eq(event.getId()))
                    .unique();
            if (profile != null) {
                Log.v(TAG, "Found event profile, returning it");
                return new SocialProfileContainer(profile);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to load event user profile: " + ex.getMessage());
            ex.printStackTrace();
        }
        Log.v(TAG, "Found no event profile");
        return null;
    }

    /**
     * Same lookup against organization profiles, keyed by user id and tenant id; it returns null
     * when org is unset, when no row matches, or on any exception.
     */
    private SocialProfileContainer getOrgProfile() {
        if (org == null) {
            Log.e(TAG, "Expected organization record, but none was set.");
            return null;
        }
        try {
            TenantSocialProfile profile = getApplicationManager()
                    .getDaoSession()
                    .getTenantSocialProfileDao()
                    .queryBuilder()
                    .where(
                            TenantSocialProfileDao.Properties.UserId.eq(userId),
                            TenantSocialProfileDao.Properties.TenantId.eq(org.getId()))
                    .unique();
            if (profile != null) {
                return new SocialProfileContainer(profile);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to load org user profile: " + ex.getMessage());
            ex.printStackTrace();
        }
        Log.v(TAG, "Found no org profile");
        return null;
    }

    /**
     * The oldest real message is at index 1 while the placeholder is present, so at least two
     * items are needed; for example [placeholder, message with timestamp 1000] requests messages
     * older than 1000.
     */
    private void pollForOlderMessages() {
        Long date = null;
        if (messages != null && (showLoadMoreIndicator ? messages.size() > 1 : !messages.isEmpty())) {
            try {
                Message oldestMessage = messages.get(showLoadMoreIndicator ? 1 : 0).getMessage();
                date = oldestMessage.getTimestamp();
            } catch (Exception ex) {
                Log.e(TAG, "Failed to calculate oldest message timestamp: " + ex.getMessage());
                date = null;
            }
        }

        // The request is refused when there is no user, when the scope is not exactly one of event
        // or organization, when there is no usable timestamp, or while a previous older-message
        // task is running. isLoadingMore is cleared so a later scroll to the top can retry.
        if (TextUtils.isEmpty(userId) ||
                (event != null && org != null) ||
                (event == null && org == null) ||
                date == null || date == 0L ||
                (getOlderMessagesTask != null && getOlderMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            isLoadingMore = false;
            return;
        }

        GetOlderMessagesTask task = new GetOlderMessagesTask(getActivity(),
                (org != null ? org.getId() : null), (event != null ? event.getId() : null),
                date, _nextPageUrl);
        getOlderMessagesTask = task;
        // THREAD_POOL_EXECUTOR lets this request run alongside the newer-message poll and any
        // send, instead of queueing behind them on the default serial executor.
        getOlderMessagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the server for messages after the newest shown timestamp, under the same guards as the
     * older-message poll; a running newer-message task causes the poll to be skipped.
     */
    private void pollForNewerMessages() {
        Long date = null;
        if (messages != null && !messages.isEmpty()) {
            try {
                //NOTE: Since the list is sorted ascending by date, the last item in the list has the newest date
                Message latestMessage = messages.get(messages.size() - 1).getMessage();
                date = latestMessage.getTimestamp();
            } catch (Exception ex) {
                Log.e(TAG, "Failed to calculate latest message timestamp: " + ex.getMessage());
                date = null;
            }
        }

        if (TextUtils.isEmpty(userId) ||
                (event != null && org != null) ||
                (event == null && org == null) ||
                date == null || date == 0L ||
                (getNewerMessagesTask != null && getNewerMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            return;
        }

        GetNewerMessagesTask task = new GetNewerMessagesTask(getActivity(),
                (org != null ? org.getId() : null), (event != null ? event.getId() : null),
                date);
        getNewerMessagesTask = task;
        getNewerMessagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Marks this thread's unread stored messages as read, using the same scope filter as the
     * thread query in initializeList, and writes every matching row back in a single transaction.
     */
    private void markMessagesAsRead() {
        if (TextUtils.isEmpty(userId) ||
                (event == null && org == null) ||
                (event != null && org != null)) {
            return;
        }

        QueryBuilder<Message> qb = messageDao.queryBuilder();
        qb.where(MessageDao.Properties.OtherPartyId.eq(userId),
                MessageDao.Properties.IsRead.eq(false));
        if (event != null) {
            qb.where(MessageDao.Properties.EventId.eq(event.getId()));
        } else {
            qb.where(MessageDao.Properties.TenantId.eq(org.getId()));
            qb.whereOr(MessageDao.Properties.EventId.isNull(), MessageDao.Properties.EventId.eq(0L));
        }
        List<Message> msgList = qb.list();
        for (Message m : msgList) {
            m.setIsRead(true);
        }
        messageDao.insertOrReplaceInTx(msgList);
    }

    /**
     * The send is ignored when detached, without a loaded profile or user, or without exactly one
     * scope.
     */
    private void sendMessage() {
        if (getActivity() == null ||
                otherUserProfile == null ||
                TextUtils.isEmpty(userId) ||
                (event == null && org == null) ||
                (event != null && org != null)) {
            return;
        }

        // An explicit messaging option on the event profile decides first; otherwise the
        // organization profile's option applies. Sending is blocked only by an explicit false, so
        // a null option allows it.
        if (otherUserProfile.getEventProfile() != null && otherUserProfile.getEventProfile().getMessagingOption() != null ?
                !otherUserProfile.getEventProfile().getMessagingOption() :
                otherUserProfile.getOrgProfile() != null && otherUserProfile.getOrgProfile().getMessagingOption() != null && !otherUserProfile.getOrgProfile().getMessagingOption()) {
            Toast.makeText(getActivity(), R.string.ErrorUserHasDisabledMessaging, Toast.LENGTH_SHORT).show();
            return;
        }

        String txt = messageInput.getText().toString();
        if (TextUtils.isEmpty(txt)) {
            return;
        }

        // Being offline is checked before the input is cleared, so the typed text remains when
        // sending is not possible.
        if (!getApplicationManager().isOnline()) {
            Toast.makeText(getActivity(), R.string.ErrorUnableToConnectFatal, Toast.LENGTH_SHORT).show();
            return;
        }

        messageInput.setText("");

        // A client-generated UUID becomes the message id; the server receives it, and
        // SendMessageTask uses it to find the pending row again.
        String guid = UUID.randomUUID().toString();
        Message msg = new Message(
                guid,
                userId,
                (org != null ? org.getId() : null),
                (event != null ? event.getId() : null),
                true,
                txt,
                new Date(),
                null,
                true);

        // The message is shown at once as PENDING and its id is registered, so a poll that returns
        // the same id does not add a second row.
        messages.add(new ConversationMessage(msg, ConversationMessage.Status.PENDING));
        messageIds.add(msg.getId());
        adapter.notifyDataSetChanged();
        listView.smoothScrollToPosition(messages.size() - 1);

        SendMessageTask sendMessageTask = new SendMessageTask(this.getActivity(), msg);
        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only event threads open the other user's social profile, with its send-message button
     * hidden; in organization threads tapping the avatar does nothing.
     */
    private void openOtherUserSocialProfile() {
        if (event != null) {
            Intent i = new Intent(getActivity(), SocialProfileActivity.class);
            i.putExtra("UserID", userId);
            i.putExtra("EventID", event.getId());
            i.putExtra("HideSendMessageButton", true);
            startActivity(i);
        }
    }

    /**
     * Changes the content to the selected conversation, if one is selected
     */
    public void setContent(@NonNull String userId, @Nullable Long orgId, @Nullable Long eventId) {
        this.userId = userId;

        // Negative ids become null; a zero id is kept, but initializeList treats it as absent.
        if (orgId == null || orgId < 0) {
            this.orgId = null;
        } else {
            this.orgId = orgId;
        }

        if (eventId == null || eventId < 0) {
            this.eventId = null;
        } else {
            this.eventId = eventId;
        }

        // The cached profile, adapter and query are reset so initializeList rebuilds everything
        // for the new user and scope.
        otherUserProfile = null;
        adapter = null;
        qryMessages = null;
        initializeList();
    }

    private class MessagesAdapter extends ArrayAdapter<ConversationMessage> {

        private final static String TAG = "ConvDetFrag$Adpt";

        private final int resource;
        /**
         * Timestamps are shown in the default locale's short date and short time format.
         */
        private DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        private LayoutInflater inflater;

        MessagesAdapter(Context context, int resource, ArrayList<ConversationMessage> items) {
            super(context, resource, items);
            this.resource = resource;
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Any failure to read the item returns an empty placeholder View and is logged to
         * Crashlytics; the application context is used when the fragment is detached.
         */
        @SuppressWarnings("ConstantConditions")
        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ConversationMessage cmsg;
            Message msg;
            try {
                cmsg = getItem(position);
                if (cmsg != null) {
                    msg = cmsg.getMessage();
                } else {
                    msg = null;
                }
            } catch (NullPointerException npe) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from backing array (position: " + position + ")");
                if (getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            } catch (IndexOutOfBoundsException ioobe) {
                Log.e(TAG, "Index out of bounds: " + ioobe.getMessage());
                Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from backing array (position: " + position + ", size: " + getCount() + ")");
                if (getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            } catch (Exception ex) {
                Log.e(TAG, "Unknown exception: " + ex.getMessage());
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                }
                Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from backing array: " + ex.getMessage());
                if (getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            }

            RelativeLayout rl;
            // New rows inflate the item layout into a RelativeLayout wrapper; recycled rows reuse
            // it and take their view holder from the R.id.viewHolder tag, so views are looked up
            // once per row.
            if (convertView == null) {
                rl = new RelativeLayout(getContext());
                inflater.inflate(resource, rl, true);
            } else {
                rl = (RelativeLayout) convertView;
            }

            MessageViewHolder mv;
            if (rl.getTag(R.id.viewHolder) != null) {
                mv = (MessageViewHolder) rl.getTag(R.id.viewHolder);
            } else {
                mv = new MessageViewHolder();
                mv.avatar = (AvatarLayout) rl.findViewById(R.id.avatar);
                mv.receivedMessage = (TextView) rl.findViewById(R.id.receivedMessage);
                mv.sentMessage = (TextView) rl.findViewById(R.id.sentMessage);
                mv.receivedTimestamp = (TextView) rl.findViewById(R.id.receivedTimestamp);
                mv.sentTimestamp = (TextView) rl.findViewById(R.id.sentTimestamp);
                mv.failed = (TextView) rl.findViewById(R.id.failed);
                mv.sendingSpinner = (ProgressBar) rl.findViewById(R.id.sendingSpinner);
                mv.loadingSpinner = (ProgressBar) rl.findViewById(R.id.loadingSpinner);
                // The avatar click listener is attached once, when the holder is created, and
                // opens the other user's profile.
                mv.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOtherUserSocialProfile();
                    }
                });
                rl.setTag(R.id.viewHolder, mv);
            }

            // Everything is hidden first because a recycled row may still show views from the
            // message it displayed before.
            mv.avatar.setVisibility(View.GONE);
            mv.receivedMessage.setVisibility(View.GONE);
            mv.sentMessage.setVisibility(View.GONE);
            mv.receivedTimestamp.setVisibility(View.GONE);
            mv.sentTimestamp.setVisibility(View.GONE);
            mv.failed.setVisibility(View.GONE);
            mv.sendingSpinner.setVisibility(View.GONE);
            mv.loadingSpinner.setVisibility(View.GONE);

            if (msg == null) {
                return rl;
            }

            // The placeholder row shows only the loading spinner.
            if (!TextUtils.isEmpty(msg.getId()) && msg.getId().equals("__ID_LOAD_MORE")) {
                mv.loadingSpinner.setVisibility(View.VISIBLE);
            } else if (msg.getIsOutgoing()) {
                mv.sentMessage.setVisibility(View.VISIBLE);
                mv.sentMessage.setText(msg.getContent());

                // Outgoing rows show a failed marker, a sending spinner, or the sent timestamp,
                // according to the send status.
                switch (cmsg.getStatus()) {
                    case FAILED:
                        mv.failed.setVisibility(View.VISIBLE);
                        break;
                    case PENDING:
                        mv.sendingSpinner.setVisibility(View.VISIBLE);
                        break;
                    case SUCCESSFUL:
                        mv.sentTimestamp.setText(df.format(msg.getSentOn()));
                        mv.sentTimestamp.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                // Incoming rows use the event profile's picture and names, marked as a favorite
                // according to the account manager's check of its email address; otherwise the
                // organization profile, never marked; and otherwise a placeholder image.
                mv.avatar.setVisibility(View.VISIBLE);
                mv.receivedMessage.setVisibility(View.VISIBLE);
                mv.receivedTimestamp.setVisibility(View.VISIBLE);

                if (otherUserProfile == null) {
                    mv.avatar.setAvatar(R.drawable.nophoto);
                } else {
                    SocialProfile eventProfile = otherUserProfile.getEventProfile();
                    TenantSocialProfile orgProfile = otherUserProfile.getOrgProfile();

                    if (eventProfile != null) {
                        mv.avatar.setAvatar(
                                eventProfile.getPictureUrl(),
                                eventProfile.getGivenName(),
                                eventProfile.getFamilyName(),
                                ESAccountManager.getInstance().isFavoriteEmailAddress(eventProfile.getEmailAddress()));
                    } else if (orgProfile != null) {
                        mv.avatar.setAvatar(
                                orgProfile.getPictureUrl(),
                                orgProfile.getGivenName(),
                                orgProfile.getFamilyName(),
                                false);
                    } else {
                        mv.avatar.setAvatar(R.drawable.nophoto);
                    }
                }

                mv.receivedMessage.setText(msg.getContent());
                mv.receivedTimestamp.setText(df.format(msg.getSentOn()));
            }
            return rl;
        }

        /**
         * No row can be selected or clicked as a whole; only the avatar reacts to taps.
         */
        @Override
        public boolean isEnabled(int pos) {
            return false;
        }
    }

    private static class MessageViewHolder {
        AvatarLayout avatar;
        TextView receivedMessage;
        TextView sentMessage;
        TextView receivedTimestamp;
        TextView sentTimestamp;
        TextView failed;
        ProgressBar sendingSpinner;
        ProgressBar loadingSpinner;
    }

    /**
     * Sends one message in the background and then updates its pending row. The context is the
     * activity captured when the task was created.
     */
    private class SendMessageTask extends AsyncTask<Void, Void, NetworkResponse> {

        private Context context;
        private Message msg;

        SendMessageTask(Context context, Message msg) {
            super();
            this.context = context;
            this.msg = msg;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // When offline, a failed response with status -999 is returned without calling the
            // API.
            if (!getApplicationManager().isOnline()) {
                return new NetworkResponse(false, -999);
            }
            return ESAccountManager.getInstance().sendMessageToUser(
                context,
                msg.getTenantId(),
                msg.getEventId(),
                msg.getOtherPartyId(),
                msg.getId(),
                msg.getContent());
        }

        @Override
        protected void onPostExecute(@NonNull NetworkResponse result) {
            super.onPostExecute(result);
            ConversationMessage cachedCM = null;
            // Finds the displayed row by message id, ignoring case; if several match, the last one
            // is used.
            for (ConversationMessage cm : messages) {
                if (cm.getMessage().getId().equalsIgnoreCase(msg.getId())) {
                    cachedCM = cm;
                }
            }
            if (cachedCM != null) {
                // On success the row becomes SUCCESSFUL and takes the server's copy of the message
                // from result.data; if that copy cannot be read, the error is logged and the local
                // copy is kept. Otherwise the row becomes FAILED.
                if (result.success) {
                    cachedCM.setStatus(ConversationMessage.Status.SUCCESSFUL);
                    try {
                        cachedCM.setMessage((Message) result.data);
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed to retrieve API copy of sent message: " + ex.getMessage());
                    }
                } else {
                    cachedCM.setStatus(ConversationMessage.Status.FAILED);
                }
                updateAdapter();

                if (getApplicationManager().isTabletMode() && getActivity() != null) {
                    EventConversationsFragment conversationsFragment = (EventConversationsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ConversationsFragment");
                    if (conversationsFragment != null) {
                        conversationsFragment.removeTemporaryConversationForUserId(userId);
                    }
                }

                // Broadcasts a message update carrying this message's tenant and event ids.
                getApplicationManager().sendUpdateBroadcast("RD_Palermo_Messages", msg.getTenantId(), msg.getEventId(), true);
            }

            if (!result.success) {
                Log.e(TAG, "SendMessageTask failed: " + result.statusCode);
                // Status 400 is reported as the recipient having disabled messaging, 401 as an
                // invalid session, and any other failure, including the offline result, as a
                // generic send failure.
                switch (result.statusCode) {
                    case 400:
                        Toast.makeText(context, R.string.ErrorUserHasDisabledMessaging, Toast.LENGTH_SHORT).show();
                        break;
                    case 401:
                        Toast.makeText(context, R.string.ErrorInvalidSession, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(context, R.string.ErrorFailedToSendMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Fetches messages newer than the given timestamp; userId is read from the fragment field when
     * the request runs, not captured at construction.
     */
    private class GetNewerMessagesTask extends AsyncTask<Void, Void, NetworkResponse> {

        private Context context;
        private Long orgId;
        private Long eventId;
        private Long since = null;

        GetNewerMessagesTask(@NonNull Context context, @Nullable Long orgId, @Nullable Long eventId, @NonNull Long since) {
            super();
            this.context = context;
            this.orgId = orgId;
            this.eventId = eventId;
            this.since = since;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            if (!getApplicationManager().isOnline()) {
                return new NetworkResponse(false, -999);
            }
            return ESAccountManager.getInstance().getMessageThread(
                    context,
                    orgId,
                    eventId,
                    userId,
                    since,
                    null,
                    null);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            try {
                // A single conversation in the response is merged; an empty list does nothing,
                // more than one is logged and ignored, and any exception while parsing or merging
                // is caught and logged.
                if (response == null || !response.success) {
                    Log.e(TAG, "Failed to check for newer messages");
                } else {
                    PackedConversationSet result = (PackedConversationSet) response.data;
                    if (result != null) {
                        List<PackedConversation> conversationsList = result.getConversations();
                        if (conversationsList == null) {
                            Log.e(TAG, "Conversations list in GetNewerMessagesTask API response was null");
                        } else if (!conversationsList.isEmpty()) {
                            if (conversationsList.size() == 1) {
                                PackedConversation conversation = conversationsList.get(0);
                                insertNewerMessages(conversation.getMessages(), conversation.getDiscontinuity());
                            } else if (conversationsList.size() > 1) {
                                Log.e(TAG, "An unexpected number of conversation threads was found in the API response in GetNewerMessagesTask: " + conversationsList.size());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to parse response in GetNewerMessagesTask: " + ex.getMessage());
            }
        }
    }

    /**
     * Fetches messages older than the given timestamp, or the explicit page URL when one is
     * supplied.
     */
    private class GetOlderMessagesTask extends AsyncTask<Void, Void, NetworkResponse> {

        private Context context;
        private Long orgId;
        private Long eventId;
        private Long olderThan = null;
        private String explicitUrl = null;

        GetOlderMessagesTask(@NonNull Context context, @Nullable Long orgId, @Nullable Long eventId,
                             @NonNull Long olderThan, @Nullable String explicitUrl) {
            super();
            this.context = context;
            this.orgId = orgId;
            this.eventId = eventId;
            this.olderThan = olderThan;
            this.explicitUrl = explicitUrl;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            if (!getApplicationManager().isOnline()) {
                return new NetworkResponse(false, -999);
            }
            return ESAccountManager.getInstance().getMessageThread(
                    context,
                    orgId,
                    eventId,
                    userId,
                    null,
                    olderThan,
                    explicitUrl);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // Cleared before anything else so the next scroll to the top can start another fetch,
            // whatever the outcome.
            isLoadingMore = false;

            try {
                if (response == null || !response.success) {
                    Log.e(TAG, "Failed to check for older messages");
                } else {
                    PackedConversationSet result = (PackedConversationSet) response.data;
                    if (result != null) {
                        List<PackedConversation> conversationsList = result.getConversations();
                        if (conversationsList == null) {
                            Log.e(TAG, "Conversations list in API response was null in GetOlderMessagesTask");
                        } else if (!conversationsList.isEmpty()) {
                            if (conversationsList.size() == 1) {
                                PackedConversation conversation = conversationsList.get(0);
                                insertOlderMessages(conversation.getMessages(), conversation.getNextPageUrl());
                                // Returning here skips the fallback below; this is the only path
                                // that keeps paging going.
                                return;
                            } else if (conversationsList.size() > 1) {
                                Log.e(TAG, "An unexpected number of conversation threads was found in the API response in GetOlderMessagesTask: " + conversationsList.size());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to parse response in GetOlderMessagesTask: " + ex.getMessage());
            }

            // Every failure, null or unexpected response ends with insertOlderMessages(null,
            // null), which removes the placeholder and stops further attempts to load older
            // messages.
            insertOlderMessages(null, null);
        }
    }

    private class UpdateDataTask extends TimerTask {
        /**
         * Runs on the Timer thread and only posts the work through the handler.
         */
        public void run() {
            // post to the handler so polling runs on the thread that created the fragment
            updateHandler.post(new Runnable() {
                public void run() {
                    // Exceptions are caught and logged inside the posted work so a failed poll
                    // does not crash the handler's thread, and the Timer keeps firing on schedule.
                    try {
                        pollForNewerMessages();
                    } catch (Exception ex) {
                        Log.w(TAG, "Error updating data: " + ex.getMessage());
                        if (ex.getMessage() == null) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
