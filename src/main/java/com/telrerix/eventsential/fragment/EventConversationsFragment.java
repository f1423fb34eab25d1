/*
 * Shows the signed-in user's message threads for the selected event as a list, newest first, and
 * hides the list behind login and social-approval checks. onResume registers a broadcast receiver,
 * loads the participation record, fills the list from the account manager's cache and requests a
 * fresh fetch; a matching successful broadcast then reloads the list. Tapping a row, or picking a
 * recipient from the compose picker, opens the thread in a new activity or, in tablet mode, in a
 * detail fragment found by tag. A placeholder thread is added when the picked recipient has none
 * yet. A background task re-checks approval and reloads once approved.
 */
package com.telrerix.eventsential.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.AccountSalesPitchActivity;
import com.telrerix.eventsential.activity.ConversationDetailActivity;
import com.telrerix.eventsential.activity.EventMessageComposePickerActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.model.Constants;
import com.telrerix.eventsential.model.Conversation;
import com.telrerix.eventsential.model.SocialProfileContainer;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Displays all the conversations an active user has in the currently selected event.
 */
public class EventConversationsFragment extends BaseFragment {

  /**
   * Used for the fragment's own log lines; the adapter declares its own TAG that shadows this one
   * inside it.
   */
  private final static String TAG = "ConversationsFragment";

  private ListView mListView;

  private TextView noItems;

  private FloatingActionButton compose;

  /**
   * Created on the first non-empty load and reused afterwards; it holds the same list object as
   * conversations, so that list must be refilled in place and never replaced.
   */
  private ConversationsAdapter adapter = null;
  private ArrayList<Conversation> conversations = null;
  /**
   * Placeholder thread for a recipient picked from the compose picker who has no messages yet; it
   * is re-appended on every reload until removeTemporaryConversationForUserId clears it.
   */
  private Conversation tempComposeConversation = null;

  // Message receiver object
  private MessagesUpdateReceiver receiver = null;

  // Arrow drawable marking the selected list item
  private Drawable selectionArrow;

  // Async task to check approval status
  private CheckApprovalTask checkApprovalTask = null;

  /**
   * Keyed by event ID; a null record or a null or false approval flag keeps the list hidden and
   * makes the compose button show the approval prompt.
   */
  private SocialParticipation socialParticipation = null;


  /**
   * This is fired when the fragment is first created. Initializes variables.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(false);
    // Created once; onResume registers it and onPause unregisters it, so those two calls must stay
    // paired.
    receiver = new MessagesUpdateReceiver();

  }

  /**
   * When our view for the fragment is created this is called. We inflate the layout and return it
   * to be displayed. We also find all of the views and store reference to them.
   * @param inflater LayoutInflater used to inflate the layout.
   * @param container ViewGroup used to contain the view.
   * @param savedInstanceState Bundle used to save data.
   * @return The view to display.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (container == null) {
      // Without a containing frame, create a full-size layout to inflate into.
      container = new RelativeLayout(getActivity());
      container.setLayoutParams(new RelativeLayout.LayoutParams(
          android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT));
    }
    final View v = inflater.inflate(R.layout.fragment_conversations, container, false);

    mListView = (ListView)v.findViewById(R.id.listView);
    noItems = (TextView)v.findViewById(R.id.noItems);
    compose = (FloatingActionButton)v.findViewById(R.id.fabCompose);

    return v;
  }

  /**
   * When our owning activity is created we prepare some of our resources.
   * @param savedInstanceState Bundle used to save state.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // One drawable instance is shared by every list row (see getView), so the tint applied in
    // onResume recolours all arrows at once; onResume depends on this having run first.
    selectionArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_arrow_right);
  }

  /**
   * This is fired when the fragment is resumed into view.  We update the display and reconnect the
   * handler to receive and process new messages from the API.
   */
  @Override
  public void onResume() {
    super.onResume();

    // Registered before the fetch below so that its completion broadcast, carrying EventID and
    // Success extras, reaches the receiver.
    getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_Messages"));

    // With no selected event nothing is tinted, loaded or fetched, and the list keeps whatever it
    // showed before.
    if (getApplicationManager().getSelectedEvent() != null) {
      ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle(this.getString(R.string.ActivityTitleConversations));
        actionBar.setSubtitle(getApplicationManager().getSelectedEvent().getName());
      }

      Analytics.logEvent_conversations_list_opened(null, getApplicationManager().getSelectedEvent());

      selectionArrow.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP);
      compose.setBackgroundTintList(Tools.getPressableColorStateList(getBrandingColor()));
      if (ESAccountManager.getInstance().isLoggedIn(getActivity()) && getApplicationManager().getSelectedEvent() != null) {
        // Read from the local DAO by event ID; loadConversations uses it right after to decide
        // whether the list may be shown.
        socialParticipation = getApplicationManager().getDaoSession().getSocialParticipationDao().load(getApplicationManager().getSelectedEvent().getId());
      }

      // Shows the locally cached threads at once; the fetch on the next line reports back by
      // broadcast, and the receiver then calls loadConversations again.
      loadConversations();
      getApplicationManager().fetchEventMessages(getActivity(), getApplicationManager().getSelectedEvent().getId());
    }
  }

  /**
   * Called when the fragment is stopped from being visible.  Analytics end messaging timed event.
   */
  @Override
  public void onPause() {
    // Balances the registerReceiver call in onResume.
    getActivity().unregisterReceiver(receiver);

    FlurryAgent.endTimedEvent("Messaging");

    super.onPause();
  }

  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The only result handled is the recipient picker's; passing true lets openConversation add a
    // placeholder thread when the picked user has none.
    if (resultCode == Activity.RESULT_OK && data != null) {
      switch (requestCode) {
        case Constants.REQUEST_CODE_CHOOSE_RECIPIENT:
          openConversation(data.getStringExtra("UserID"), true);
          break;
      }
    }
  }

  /**
   * This loads all of the conversations into our list so that they can be displayed.
   */
  private void loadConversations() {
    // Can be reached from the receiver and the approval task after the fragment has lost its
    // activity, so this guard keeps them from touching views.
    if (getActivity() == null || getApplicationManager().getSelectedEvent() == null) {
      return;
    }

    // Logged-out state: the list is hidden, a message replaces it, and the compose button opens
    // the account sales pitch instead of the picker.
    if (!ESAccountManager.getInstance().isLoggedIn(getActivity())) {
      mListView.setVisibility(View.GONE);
      noItems.setVisibility(View.VISIBLE);
      noItems.setText(R.string.ConversationsNotLoggedIn);

      compose.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          openAccountSalesPitch("Messaging");
        }
      });

      return;
    }

    // A missing record and a null flag are both treated as unapproved.
    if (socialParticipation == null || socialParticipation.getIsApproved() == null || socialParticipation.getIsApproved() == false) {
      mListView.setVisibility(View.GONE);
      noItems.setVisibility(View.VISIBLE);
      noItems.setText(R.string.DialogUnapprovedMessageMessaging);

      compose.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          EventConversationsFragment.this.displayApprovalPrompt();
        }
      });

      return;
    }


    // Only reached when logged in and approved; the picker's answer comes back through
    // onActivityResult under REQUEST_CODE_CHOOSE_RECIPIENT.
    compose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (getApplicationManager().getSelectedEvent() != null) {
          Intent intent = new Intent(getActivity(), EventMessageComposePickerActivity.class);
          intent.putExtra("ContextEventID", getApplicationManager().getSelectedEvent().getId());
          getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_RECIPIENT);
        }
      }
    });

    List<Conversation> eventConversationsLoaded = ESAccountManager.getInstance().getConversationsForEvent(getApplicationManager().getSelectedEvent().getId());

    // Cleared and refilled in place because the adapter keeps a reference to this exact list.
    if (conversations == null) {
      conversations = new ArrayList<Conversation>(eventConversationsLoaded);
    }
    else {
      conversations.clear();
      conversations.addAll(eventConversationsLoaded);
    }

    // Re-appended after each refill so a thread started from the picker stays visible across
    // reloads until it is removed.
    if (tempComposeConversation != null) {
      conversations.add(tempComposeConversation);
    }

    // Newest latest-message first, so a placeholder stamped with the current time sorts to the
    // top.
    Collections.sort(conversations, new ConversationsComparator());

    if (conversations.size() > 0) {
      if (adapter == null) {
        adapter = new ConversationsAdapter(getActivity(), R.layout.listitem_conversation_person, conversations);
        mListView.setAdapter(adapter);
      }
      else {
        adapter.notifyDataSetChanged();
      }

      // The row's tag holds the profile ID set in getView; a row whose profile could not be found
      // gets no ID set on this pass, and an empty tag is ignored here.
      mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          String userId = (String)view.getTag();
          if (TextUtils.isEmpty(userId) == false) {
            // In tablet mode the selection arrow moves to the tapped row before the detail pane is
            // updated.
            if (getApplicationManager().isTabletMode()) {
              adapter.setSelectedId(userId);
              adapter.notifyDataSetChanged();
            }

            openConversation(userId, false);
          }
        }
      });
      noItems.setVisibility(View.GONE);
      mListView.setVisibility(View.VISIBLE);
    }
    else {
      mListView.setVisibility(View.GONE);
      noItems.setVisibility(View.VISIBLE);
      noItems.setText(R.string.ConversationsNoItems);
    }
  }

  /**
   * On phones this always starts ConversationDetailActivity; in tablet mode it fills the detail
   * pane, or falls back to a full-screen activity when the pane, the list or the adapter is
   * absent. Passing true, as the picker path does, makes sure a row exists for the user by adding
   * a placeholder when no thread matches.
   */
  public void openConversation(String userId, boolean removeTempConversation) {
    if (TextUtils.isEmpty(userId) == true || getApplicationManager().getSelectedEvent() == null) {
      return;
    }

    if (getApplicationManager().isTabletMode() == false) {
      Intent intent = new Intent(getActivity(), ConversationDetailActivity.class);
      intent.putExtra("UserID", userId);
      intent.putExtra("EventID", getApplicationManager().getSelectedEvent().getId());
      startActivity(intent);
    }
    else {
      // The detail pane is found by its fragment tag; if the hosting layout has no such fragment,
      // the full-screen branch below is used.
      ConversationDetailFragment detailPane = (ConversationDetailFragment)getActivity().getSupportFragmentManager().findFragmentByTag("ConversationDetailFragment");
      if (detailPane != null && conversations != null && adapter != null) {
        // Find out if we already have an existing conversation
        if (removeTempConversation == true) {
          boolean found = false;
          // Matches on the other participant's user ID, skipping threads whose profile or ID is
          // null, so a user never gets a second row.
          for (Conversation c : conversations) {
            if (c.getOtherUserProfile() != null &&  c.getOtherUserProfile().getUserId() != null && c.getOtherUserProfile().getUserId().equals(userId)) {
              Log.d(TAG, "Existing conversation found in list");
              found = true;
              break;
            }
          }

          if (found == false) {
            // Looks for the user's event profile of type Profile for the selected event; when
            // nothing matches, unique() returns null and the thread is not opened at all.
            SocialProfile socialProfile = getApplicationManager().getDaoSession().getSocialProfileDao().queryBuilder().where(
                SocialProfileDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                SocialProfileDao.Properties.Type.eq("Profile"),
                SocialProfileDao.Properties.UserId.eq(userId)).unique();

            if (socialProfile == null) {
              Log.e(TAG, "Unable to find profile " + userId);
              return;
            }

            Log.d(TAG, "Adding conversation to list");
            // Placeholder with the current time, zero unread and an empty message list; sorting
            // then places it at the top.
            tempComposeConversation = new Conversation(new SocialProfileContainer(socialProfile), new Date(), 0, new ArrayList());
            conversations.add(tempComposeConversation);
            Collections.sort(conversations, new ConversationsComparator());
          }

          // Show the conversation
          detailPane.setContent(userId, null, getApplicationManager().getSelectedEvent().getId());
          // The selection is set after the pane is filled so the arrow in the list matches the
          // thread being shown.
          adapter.setSelectedId(userId);
          adapter.notifyDataSetChanged();
        }
        else {
          // Show the conversation and reload the list
          detailPane.setContent(userId, null, getApplicationManager().getSelectedEvent().getId());
          // Rebuilding the list here re-sorts it and keeps any placeholder, unlike the picker
          // branch, which only marks the selection.
          loadConversations();
        }
      }
      else {
        // Open fullscreen
        Intent intent = new Intent(getActivity(), ConversationDetailActivity.class);
        intent.putExtra("UserID", userId);
        intent.putExtra("EventID", getApplicationManager().getSelectedEvent().getId());
        startActivity(intent);
      }
    }
  }


  private void openAccountSalesPitch(String loginMessage) {
    if (getActivity() == null) {
      return;
    }

    Intent intent = new Intent(getActivity(), AccountSalesPitchActivity.class);
    // The message key tells the sales pitch screen which feature prompted it; this fragment passes
    // Messaging.
    intent.putExtra("LoginMessage", loginMessage);
    startActivity(intent);
  }


  /**
   * This displays a dialog informing the user that messaging is unapproved.
   * If they select to check the status then we will pull the SocialParticipation record
   * from the API and check to see if the user was approved.
   *
   * If they are met with the SocialParticipation object and the user is still unapproved, then
   * they will be informed of this. If they were unable to connect to the server, then we tell them
   * that too.
   */
  private void displayApprovalPrompt() {
    MultiButtonDialogFragment dialog = MultiButtonDialogFragment.newInstance();
    Bundle arguments = new Bundle();
    arguments.putInt("iconId", 0);
    arguments.putString("title" , getString(R.string.DialogUnapprovedTitle));
    arguments.putString("message", getString(R.string.DialogUnapprovedMessageMessaging));
    arguments.putString("yesButtonText", getString(android.R.string.ok));
    arguments.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus));
    dialog.setArguments(arguments);
    // OK only closes the dialog; the negative button, labelled as a status check, starts the
    // background approval check.
    dialog.setListener(new MultiButtonDialogFragmentListener() {
      @Override
      public void onPositiveActionSelected() { }

      @Override
      public void onNeutralActionSelected() { }

      @Override
      public void onNegativeActionSelected() {
        checkApprovalStatus();
      }
    });

    dialog.show(getFragmentManager(), "YesNoDialogFragment");
  }


  /**
   * This checks with the API to see if the user has been approved to use the social features
   * yet.
   */
  private void checkApprovalStatus() {
    if (getActivity() == null || getApplicationManager().getSelectedEvent() == null) {
      return;
    }

    // Starts a new task only when none is running, so repeated taps don't stack requests; a
    // finished task is replaced because an AsyncTask can run only once.
    if (checkApprovalTask == null || checkApprovalTask.getStatus().equals(AsyncTask.Status.RUNNING) == false) {
      checkApprovalTask = new CheckApprovalTask(getActivity(), getApplicationManager().getSelectedEvent().getId());
      checkApprovalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * Drops the placeholder reference only when it belongs to the given user; the entry itself stays
   * in the list until the next loadConversations rebuilds it.
   */
  public void removeTemporaryConversationForUserId(String userId) {
    if (tempComposeConversation != null && tempComposeConversation.getOtherUserProfile() != null
     && tempComposeConversation.getOtherUserProfile().getUserId() != null && tempComposeConversation.getOtherUserProfile().getUserId().equals(userId)) {
      tempComposeConversation = null;
    }
  }


  /**
   * Reloads the list when a messages broadcast for the currently selected event reports success;
   * any other broadcast is ignored.
   */
  public class MessagesUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (getActivity() == null || getApplicationManager().getSelectedEvent() == null) {
        return;
      }

      // A missing EventID extra reads as 0, which never matches a selected event with a real ID.
      if (intent.getLongExtra("EventID", 0) != getApplicationManager().getSelectedEvent().getId()) {
        return;
      }

      if (intent.getBooleanExtra("Success", false) == true) {
        loadConversations();
      }
    }

  }


  /**
   * Binds each thread to a row showing name, relative time of the latest message, unread badge,
   * avatar and, in tablet mode, the selection arrow.
   */
  private class ConversationsAdapter extends ArrayAdapter<Conversation> {

    private static final String TAG = "ConvFrag$Adpt";

    private Context context;
    private final int resource;
    private LayoutInflater inflater;
    /**
     * Reused for every row's name and reset at the start of each bind to avoid a new builder per
     * row.
     */
    private StringBuilder sb;

    /**
     * Profile ID of the thread shown in the tablet detail pane, compared case-insensitively with
     * each row's profile ID.
     */
    private String selectedId;

    public ConversationsAdapter(Context context, int resource, ArrayList<Conversation> data) {
      super(context, resource, data);

      selectedId = null;

      this.context = context;
      this.resource = resource;

      inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      sb = new StringBuilder(0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Conversation conversation;

      // Any failure to fetch the item yields a bare placeholder View instead of crashing the list,
      // logged both locally and to Crashlytics.
      try {
        conversation = getItem(position);
      }
      catch (NullPointerException e) {
        Log.e(TAG, "List item was null (position: " + position + ")");
        Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from backing array (position: " + position + ")");
        if (getActivity() != null) {
          return new View(getActivity());
        }
        else {
          return new View(getApplicationManager().getApplicationContext());
        }
      }
      catch (IndexOutOfBoundsException e) {
        Log.e(TAG, "Index out of bounds: " + e.getMessage());
        Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from backing array (position: " + position + ", size: " + getCount() + ")");
        if (getActivity() != null) {
          return new View(getActivity());
        }
        else {
          return new View(getApplicationManager().getApplicationContext());
        }
      }
      catch (Exception e) {
        Log.e(TAG, "Unknown exception: " + e.getMessage());
        if (e.getMessage() == null) {
          e.printStackTrace();
        }
        Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from backing array: " + e.getMessage());
        if (getActivity() != null) {
          return new View(getActivity());
        }
        else {
          return new View(getApplicationManager().getApplicationContext());
        }
      }

      // If the convert view is somehow empty lets inflate it.
      RelativeLayout filler = null;
      // New rows are a RelativeLayout wrapper with the item layout inflated into it; recycled rows
      // are cast back to that wrapper.
      if(convertView == null) {
        filler = new RelativeLayout(getContext());
        inflater.inflate(resource, filler, true);
      }
      else {
        filler = (RelativeLayout)convertView;
      }

      // Our views and view resources
      ConversationViewHolder viewHolder;
      AvatarLayout avatar;
      TextView name;
      TextView details;
      TextView badge;
      ImageView arrow;

      // If the view already has a tag then it was already inflated and
      // we can access the views immediately.
      if(filler.getTag(R.id.viewHolder) != null)
      {
        viewHolder = (ConversationViewHolder)filler.getTag(R.id.viewHolder);
        avatar = viewHolder.avatar;
        name = viewHolder.name;
        details = viewHolder.details;
        badge = viewHolder.badge;
        arrow = viewHolder.arrow;
      }
      else {
        // Access all of our necessary views and hold on to the references.
        avatar = (AvatarLayout)filler.findViewById(R.id.avatar);
        name = (TextView)filler.findViewById(R.id.name);
        details = (TextView)filler.findViewById(R.id.details);
        badge = (TextView)filler.findViewById(R.id.badge);
        arrow = (ImageView)filler.findViewById(R.id.selectionArrow);

        // The shared, fragment-tinted arrow is assigned only on first inflation; recycled rows
        // already hold it.
        arrow.setImageDrawable(selectionArrow);

        viewHolder = new ConversationViewHolder();
        viewHolder.avatar = avatar;
        viewHolder.name = name;
        viewHolder.details = details;
        viewHolder.badge = badge;
        viewHolder.arrow = arrow;
        filler.setTag(R.id.viewHolder, viewHolder);
      }

      SocialProfile profile = null;
      if (conversation != null && conversation.getOtherUserProfile() != null) {
        profile = conversation.getOtherUserProfile().getEventProfile();
      }

      // Without a profile the row is returned unbound, so a recycled row keeps its previous
      // content.
      if (profile == null) {
        Log.e(TAG, "Unable to locate user profile");
        return filler;
      }

      // Display the users name
      sb.setLength(0);
      name.setText(sb.append(profile.getGivenName()).append(" ").append(profile.getFamilyName()).toString());

      // Display the relative time of when the last message was written.
      // If the timestamp is not in the past the relative string gets messed up,
      // so such a thread is shown as newly updated.
      long now = new Date().getTime();
      long timestamp = conversation.getLatestMessageTimestamp().getTime();
      // A future timestamp is clamped to one millisecond before now so the text still reads as
      // past; with now at 10,000 and a timestamp of 12,000 the call receives 9,999 and 10,000.
      details.setText(DateUtils.getRelativeTimeSpanString((timestamp >= now) ? now - 1 : timestamp, now, DateUtils.SECOND_IN_MILLIS, 0));

      // Display number of unread messages if > 0
      if (conversation.getUnreadMessageCount() > 0) {
        badge.setText(String.valueOf(conversation.getUnreadMessageCount()));
        badge.setVisibility(View.VISIBLE);
      }
      else {
        badge.setVisibility(View.GONE);
      }

      // Set our avatar
      avatar.setAvatar(profile.getPictureUrl(), profile.getGivenName(), profile.getFamilyName(), ESAccountManager.getInstance().isFavoriteEmailAddress(profile.getEmailAddress()));

      // The arrow is shown only in tablet mode and only on the row whose profile ID matches
      // selectedId.
      if (getApplicationManager().isTabletMode() && profile.getId().equalsIgnoreCase(selectedId)) {
        arrow.setVisibility(View.VISIBLE);
      }
      else {
        arrow.setVisibility(View.GONE);
      }

      // Store the user ID into the list item so we can open it if it is tapped.
      filler.setTag(profile.getId());

      return filler;
    }


    public String getSelectedId() {
      return selectedId;
    }

    public void setSelectedId(String selectedId) {
      this.selectedId = selectedId;
    }

  }

  /**
   * Orders threads by latest message timestamp, newest first: a thread at 10:05 comes before one
   * at 09:00, since rhs is compared against lhs.
   */
  private class ConversationsComparator implements Comparator<Conversation> {

    @Override
    public int compare(Conversation lhs, Conversation rhs) {
      return rhs.getLatestMessageTimestamp().compareTo(lhs.getLatestMessageTimestamp());
    }

  }


  /**
   * View holder class which saves time when inflating views.
   */
  private static class ConversationViewHolder {
    AvatarLayout avatar;
    TextView name;
    TextView details;
    TextView badge;
    ImageView arrow;
  }


  /**
   * Re-fetches the user's social participation for one event off the UI thread, showing a loading
   * dialog meanwhile, then reports the outcome in a toast and reloads the list when the user is
   * now approved.
   */
  private class CheckApprovalTask extends AsyncTask<Void, Void, NetworkResponse> {

    private Context context;
    private Long eventId;

    public CheckApprovalTask(Context context, Long eventId) {
      this.context = context;
      this.eventId = eventId;
    }

    @Override
    protected NetworkResponse doInBackground(Void... v) {
      NetworkResponse response;
      if (getApplicationManager().isOnline() == false) {
        // Offline is reported without a network call using status -999, which onPostExecute maps
        // to the no-connection message.
        response = new NetworkResponse(false, -999);
      }
      else {
        response = ESAccountManager.getInstance().pullSocialParticipationFromAPI(context, eventId);
      }

      return response;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // Runs on the UI thread before the background work; onPostExecute finds this dialog again by
      // the same tag to dismiss it.
      LoadingDialogFragment dialog = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageCheckingApprovalStatus));
      dialog.show(getFragmentManager(), "LoadingDialogFragment");
    }

    @Override
    protected void onPostExecute(NetworkResponse response) {
      super.onPostExecute(response);
      // If the fragment has lost its activity, everything is skipped, including dismissing the
      // loading dialog.
      if (getActivity() == null) {
        return;
      }

      LoadingDialogFragment dialog = (LoadingDialogFragment)getFragmentManager().findFragmentByTag("LoadingDialogFragment");
      if (dialog != null) {
        // Allowing state loss keeps the dismissal from throwing when the activity has already
        // saved its state.
        dialog.dismissAllowingStateLoss();
      }

      if (response != null && response.success == true) {
        // Approval is read back from the local database rather than from the response, so a
        // success alone does not mean approved.
        socialParticipation = getApplicationManager().getDaoSession().getSocialParticipationDao().load(eventId);

        if (socialParticipation != null && socialParticipation.getIsApproved() != null && socialParticipation.getIsApproved() == true) {
          loadConversations();
          Toast.makeText(context, R.string.ApprovedForSocialFeatures, Toast.LENGTH_SHORT).show();
        }
        else {
          Toast.makeText(context, R.string.NotYetApprovedForSocialFeatures, Toast.LENGTH_SHORT).show();
        }
      }
      else if (response != null) {
        String message;
        // Maps the negative status codes to messages: -999 no connection, -998 invalid session,
        // -996 internet permission denied; any other code reads as service unavailable.
        switch (response.statusCode) {
          case -999:
            message = getString(R.string.ErrorNoConnection);
            break;
          case -998:
            message = getString(R.string.ErrorInvalidSession);
            break;
          case -996:
            message = getString(R.string.ErrorPermissionDeniedInternet);
            break;
          default:
            message = getString(R.string.ErrorServiceUnavailable);
            break;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
      }
      else {
        // A null response is reported as service unavailable.
        Toast.makeText(context, R.string.ErrorServiceUnavailable, Toast.LENGTH_SHORT).show();
      }
    }
  }

}
