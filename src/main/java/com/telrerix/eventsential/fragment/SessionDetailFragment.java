/*
 * Shows one session in detail and lets the user act on it: add it to their schedule, open its
 * parent, sub-sessions, handouts and speakers, edit notes, post to the timeline and share it. The
 * record is loaded by sessionId and cached in _session. loadDetails rebuilds every section from
 * that record and runs from onResume, from a successful schedule-update broadcast for the selected
 * event, and when the tablet pane switches sessions. Notes typed inline are written back on pause,
 * before switching sessions and before sharing. Two AsyncTasks do network work: one refreshes
 * posting approval, the other replaces the local post count with the server's.
 */
package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.AccountSalesPitchActivity;
import com.telrerix.eventsential.activity.NoteEntryActivity;
import com.telrerix.eventsential.activity.SessionDetailActivity;
import com.telrerix.eventsential.activity.SpeakerDetailActivity;
import com.telrerix.eventsential.activity.TimelineActivity;
import com.telrerix.eventsential.activity.TimelinePostComposeActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.Handout;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SessionSpeaker;
import com.telrerix.eventsential.greendao.SessionTag;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.Speaker;
import com.telrerix.eventsential.greendao.Tag;
import com.telrerix.eventsential.greendao.TagGroup;
import com.telrerix.eventsential.greendao.dao.ExhibitorDao;
import com.telrerix.eventsential.greendao.dao.HandoutDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao;
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao;
import com.telrerix.eventsential.greendao.dao.SpeakerDao;
import com.telrerix.eventsential.greendao.dao.TagDao;
import com.telrerix.eventsential.greendao.dao.TagGroupDao;
import com.telrerix.eventsential.greendao.dao.TimelinePostDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.EventTerminologyHelper;
import com.telrerix.eventsential.util.TerminologyStyle;
import com.telrerix.eventsential.util.Tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * getApplicationManager, getBrandingColor, loadRelatedCustomItems(container, ids) and
 * getRelatedCustomItemsShareContent are inherited, not declared here. In tablet mode the detail
 * pane holds this fragment under the tag "SessionDetailFragment", and openSessionDetails looks up
 * that tag to reuse it instead of adding a second detail fragment.
 */
public class SessionDetailFragment extends EventItemDetailFragment {

	/**
	 * The four share menu actions that shareContent branches on; EVENT and SUMMARY share one
	 * intent-building path and differ only in action, MIME type and chooser title.
	 */
	private enum ShareType {EVENT, SUMMARY, NOTES, ALL_NOTES};

	private static final String TAG = "SessionDetailFragment";

	/**
	 * Zero means no session has been chosen yet; the broadcast receiver skips reloading while it
	 * is zero. Set from the "SessionID" argument in onCreate or later by setSessionId.
	 */
	private Long sessionId = Long.valueOf(0);
	/**
	 * Lazy cache filled by getSession. setSessionId and refreshSession clear it so the next read
	 * goes back to the database instead of showing stale fields.
	 */
	private Session _session = null;

	private ScrollView scrollView;

	private ScheduleUpdateReceiver receiver;
	/**
	 * Reloads the page after a schedule sync. A broadcast is ignored unless the fragment is
	 * attached, an event is selected, the intent's "EventID" extra equals that event's id and its
	 * "Success" extra is true. A missing EventID reads as 0, and a missing Success reads as false,
	 * so a bare intent never triggers a reload unless the selected event's id is 0. The receiver
	 * is only live between onResume and onPause, so updates sent while paused are not seen here,
	 * but onResume reloads anyway.
	 */
	public class ScheduleUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(getActivity() == null) return;
			if(getApplicationManager().getSelectedEvent() == null) return;
			if(intent.getLongExtra("EventID", 0) != getApplicationManager().getSelectedEvent().getId())
				return;
			if(getActivity() == null) return;
			Log.v(TAG, "Received broadcast notification for schedule update");
			boolean wasSuccessful = intent.getBooleanExtra("Success", false);
			if(wasSuccessful) {
				//Refresh contents
				if(sessionId == 0) return;
				loadDetails();
			}
		}
	}

	private LinearLayout innerContainer;

	private TextView title;
	private TextView date;
	private TextView time;
	private TextView location;
	private TextView featured;
	private TextView tags;
	private TextView details;
	private AppCompatButton postsLink;
	private AppCompatButton postButton;

	private TextView parentSessionHeader;
	private LinearLayout parentSessionContainer;
	private TextView parentSessionName;
	private TextView parentSessionDate;
	private TextView parentSessionLocation;

	private RelativeLayout childSessionsHeader;
	private TextView childSessionsLabel;
	private LinearLayout childSessionsSelectButton;
	private TextView childSessionsSelectLabel;
	private ImageView childSessionsSelectIcon;
	private LinearLayout childSessionsContainer;

	private TextView resourcesHeader;
	private LinearLayout resourcesContainer;
	private TextView resourcesNoItems;

	private TextView speakersHeader;
	private LinearLayout speakersItemsContainer;

	private LinearLayout customItemsContainer;

	private EditText notes;
	private TextView notesLink;

	private ImageView toggle;
	private Drawable unselected;
	private Drawable selected;
	private Drawable parentSelected;
	private Drawable parentUnselected;
	private Drawable posts;
	private Drawable smallSelected;
	private Drawable smallUnselected;

	/**
	 * Approval record for social posting in the selected event. A null record, a null flag and a
	 * false flag all send the post button to the approval prompt. Loaded in onResume and replaced
	 * after a successful CheckApprovalTask.
	 */
	private SocialParticipation socialParticipation = null;
	/**
	 * Kept so checkApprovalStatus can refuse to start a second check while one is still running.
	 */
	private CheckApprovalTask checkApprovalTask;

	/**
	 * Set by the notes TextWatcher. saveNotesIfNecessary writes to the database only when it is
	 * true, and loadDetails leaves the inline field's text alone while it is true so a reload does
	 * not wipe unsaved typing.
	 */
	private boolean userHasChangedNotes = false;
	/**
	 * Post count from the server, or -1 while none has arrived for the current session;
	 * refreshSocialStats falls back to counting local posts while it is -1. setSessionId resets it
	 * so one session's count never shows on another.
	 */
	private int socialPosts =-1;

	/**
	 * Tint for the selected schedule icons, the posts link and icon, the post button and the
	 * featured tag; read from the base class on each resume.
	 */
	private int brandingColor = 0;

	/**
	 * Computed by the field initializer when the fragment is constructed, so it keeps the
	 * collective sub-session term from that moment. Used for the section label and, lowercased,
	 * inside the confirmation message of the parent toggle.
	 */
	private String childSessionsLabelText = EventTerminologyHelper.INSTANCE.getSubSessionNameCollective(getApplicationManager());

	/**
	 * Active sessions whose parent is this one, requeried on each loadDetails. Its emptiness
	 * decides whether the main toggle behaves as a parent or a plain session, and the toggle and
	 * select-all handlers pass it to the bulk update.
	 */
	private List<Session> childSessions = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getLong returns 0 when the bundle lacks "SessionID", which leaves the fragment in its
		// no-session state. The options menu is enabled so the share items from
		// R.menu.sessiondetail appear.
		Bundle args = getArguments();
		if(args != null) {
			sessionId = args.getLong("SessionID");
		}
		receiver = new ScheduleUpdateReceiver();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		if(container == null) {
			//Currently in a layout without a container, so no reason to create our view.
			return new View(getActivity());
		}
		rootView = inflater.inflate(R.layout.fragment_sessiondetail, container, false);

		// Views are only looked up here; listeners and tint are attached in onActivityCreated and
		// onResume, and loadDetails fills them, all of which use these fields directly.
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		innerContainer = (LinearLayout) rootView.findViewById(R.id.innerContainer);

		title = (TextView) rootView.findViewById(R.id.sessionName);
		date = (TextView) rootView.findViewById(R.id.sessionDate);
		time = (TextView) rootView.findViewById(R.id.sessionTime);
		location = (TextView) rootView.findViewById(R.id.sessionLocation);
		featured = (TextView) rootView.findViewById(R.id.featured);
		tags = (TextView) rootView.findViewById(R.id.sessionTags);
		details = (TextView) rootView.findViewById(R.id.sessionDetails);
		postButton = (AppCompatButton) rootView.findViewById(R.id.postButton);
		postsLink = (AppCompatButton) rootView.findViewById(R.id.postsLink);

		parentSessionHeader = (TextView) rootView.findViewById(R.id.parentSessionHeader);
		parentSessionContainer = (LinearLayout) rootView.findViewById(R.id.parentSessionContainer);
		parentSessionName = (TextView) rootView.findViewById(R.id.parentSessionName);
		parentSessionDate = (TextView) rootView.findViewById(R.id.parentSessionDate);
		parentSessionLocation = (TextView) rootView.findViewById(R.id.parentSessionLocation);

		childSessionsHeader = (RelativeLayout) rootView.findViewById(R.id.childSessionsHeader);
		childSessionsLabel = (TextView) rootView.findViewById(R.id.childSessionsLabel);
		childSessionsSelectButton = (LinearLayout) rootView.findViewById(R.id.childSessionsSelectButton);
		childSessionsSelectLabel = (TextView) rootView.findViewById(R.id.childSessionsSelectLabel);
		childSessionsSelectIcon = (ImageView) rootView.findViewById(R.id.childSessionsSelectIcon);
		childSessionsContainer = (LinearLayout) rootView.findViewById(R.id.childSessionsContainer);

		resourcesHeader = (TextView) rootView.findViewById(R.id.resourcesHeader);
		resourcesContainer = (LinearLayout) rootView.findViewById(R.id.resourcesItemsContainer);
		resourcesNoItems = (TextView) rootView.findViewById(R.id.resourcesNoItems);

		speakersHeader = (TextView) rootView.findViewById(R.id.speakersHeader);
		speakersItemsContainer = (LinearLayout) rootView.findViewById(R.id.speakersItemsContainer);

		customItemsContainer = (LinearLayout) rootView.findViewById(R.id.customItemsContainer);

		notes = (EditText) rootView.findViewById(R.id.notes);
		notesLink = (TextView) rootView.findViewById(R.id.notesLink);

		toggle = (ImageView) rootView.findViewById(R.id.sessionToggle);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Drawables are loaded once per activity. onResume tints only the selected variants and
		// the posts icon with the branding colour; the unselected variants keep their own colours.
		unselected = ContextCompat.getDrawable(getActivity(), R.drawable.schedule_unselected_selector);
		selected = ContextCompat.getDrawable(getActivity(), R.drawable.schedule_selected_selector);
		parentUnselected = ContextCompat.getDrawable(getActivity(), R.drawable.parent_session_unselected);
		parentSelected = ContextCompat.getDrawable(getActivity(), R.drawable.parent_session_selected);
		posts = ContextCompat.getDrawable(getActivity(), R.drawable.session_posts);
		smallSelected = ContextCompat.getDrawable(getActivity(), R.drawable.schedule_selected_selector_small);
		smallUnselected = ContextCompat.getDrawable(getActivity(), R.drawable.schedule_unselected_selector_small);

		// Opens the timeline filtered to this item; sessionId is read at click time, so after
		// setSessionId the link follows the new session.
		postsLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TimelineActivity.class);
				intent.putExtra("EventItemID", sessionId);
				startActivity(intent);
			}
		});

		// Posting gate: a logged-out user is sent to the account pitch with the "TimelinePost"
		// message, a logged-in user without confirmed approval gets the approval prompt, and only
		// an approved user reaches the compose screen for this session.
		postButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!ESAccountManager.getInstance().isLoggedIn(getActivity())) {
					Intent intent = new Intent(getActivity(), AccountSalesPitchActivity.class);
					intent.putExtra("LoginMessage", "TimelinePost");
					startActivity(intent);
					return;
				}
				if(socialParticipation == null || socialParticipation.getIsApproved() == null || !socialParticipation.getIsApproved()) {
					displayApprovalPrompt();
				}
				else {
					Intent intent = new Intent(getActivity(), TimelinePostComposeActivity.class);
					intent.putExtra("EventItemID", sessionId);
					startActivity(intent);
				}
			}
		});

		// Any change to the field marks the notes as needing a save; the before and after
		// callbacks are intentionally empty.
		notes.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				userHasChangedNotes = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with unregisterReceiver in onPause, so schedule updates are only handled while
		// the fragment is resumed.
		getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_ScheduleUpdated"));

		try {
			// greenDAO's unique() returns null when no row matches and throws when several do.
			// Either outcome, or an exception from a missing selected event, leaves
			// socialParticipation null, which routes the post button to the approval prompt.
			socialParticipation = getApplicationManager().getDaoSession().getSocialParticipationDao().queryBuilder().
					where(SocialParticipationDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId())).
					unique();
		} catch(Exception ex) {
			Log.e(TAG, "Social participation record was not unique!");
			socialParticipation = null;
		}
		// Tinting is reapplied on every resume so a changed branding colour takes effect. The
		// session is then reread from the database before rendering, so changes saved by other
		// screens while this one was paused are shown.
		brandingColor = getBrandingColor();
		selected.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
		parentSelected.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
		smallSelected.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
		posts.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
		postsLink.setCompoundDrawablesWithIntrinsicBounds(posts, null, null, null);
		postsLink.setTextColor(brandingColor);
		ViewCompat.setBackgroundTintList(postButton, ColorStateList.valueOf(brandingColor));
		childSessionsSelectLabel.setTextColor(brandingColor);
		refreshSession();
		loadDetails();
	}

	@Override
	public void onPause() {
		// Notes are saved before unregistering and before super.onPause so a pending inline edit
		// is stored against the current sessionId.
		saveNotesIfNecessary();
		getActivity().unregisterReceiver(receiver);
		super.onPause();
	}

	public void loadDetails() {
		// Returns silently when detached or when no event is selected. A missing or inactive
		// session falls to the else branch at the end, which hides the content instead of showing
		// stale data.
		if(getActivity() == null) return;
		Event event = getApplicationManager().getSelectedEvent();
		if(event == null) return;
		Session session = getSession();
		if(session != null && session.getIsActive()) {
			// Children are matched by ParentSessionId equal to this fragment's sessionId and must
			// be active; the result replaces the field used by the toggle handlers.
			childSessions = getApplicationManager().getDaoSession().getSessionDao().queryBuilder()
					.where(SessionDao.Properties.ParentSessionId.eq(sessionId), SessionDao.Properties.IsActive.eq(true))
					.list();
			innerContainer.setVisibility(View.VISIBLE);
			title.setText(session.getName());

			// Every formatter gets the event's time zone, so times show as at the event rather
			// than in the device zone. The day pattern "E" gives the locale's short weekday name
			// for the parent and child cards.
			DateFormat sdfDate = DateFormat.getDateInstance(DateFormat.FULL);
			DateFormat sdfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
			DateFormat displayedDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
			SimpleDateFormat displayedDayFormat = new SimpleDateFormat("E", Locale.getDefault());

			sdfDate.setTimeZone(event.getTimeZone());
			sdfTime.setTimeZone(event.getTimeZone());
			displayedDateFormat.setTimeZone(event.getTimeZone());
			displayedDayFormat.setTimeZone(event.getTimeZone());

			date.setText(sdfDate.format(session.getStartTime()));
			// Html.fromHtml turns the &ndash; entity into an en dash, giving text such as "9:00 AM
			// – 10:30 AM".
			time.setText(Html.fromHtml(sdfTime.format(session.getStartTime()) + " &ndash; " + sdfTime.format(session.getEndTime())));
			// Location is hidden when null, empty or the literal text "null", which stored fields
			// can hold; the same check recurs for descriptions, speaker fields and sharing.
			if(!TextUtils.isEmpty(session.getLocation()) && !session.getLocation().equals("null")) {
				location.setText(session.getLocation());
				location.setVisibility(View.VISIBLE);
			}
			else {
				location.setVisibility(View.GONE);
			}
			// Hidden by default. The loop shows the name of the first tag whose group role is
			// "featured", tints it and stops; tags that fail to load are skipped, and an exception
			// on one tag is logged before moving to the next.
			featured.setVisibility(View.GONE);
			TagDao tagDao = getApplicationManager().getDaoSession().getTagDao();
			for(SessionTag sessionTag : session.getTags()) {
				Tag tag = tagDao.load(sessionTag.getTagId());
				if(tag == null) continue;
				try {
					TagGroup tagGroup = tag.getTagGroup();
					if(tagGroup != null && tagGroup.getRole() != null && tagGroup.getRole().equals("featured")) {
						featured.setText(tag.getName());
						featured.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
						featured.setTextColor(brandingColor);
						featured.setVisibility(View.VISIBLE);
						break;
					}
				} catch (Exception ex) {
					Log.w(TAG, "Unable to check tag featured status: " + ex.getMessage());
					if(ex.getMessage() == null) ex.printStackTrace();
				}
			}
			// Builds one HTML block: custom field 1 and then 2, each prefixed by the event's label
			// when that label is set, then one bold line per tag group. The view stays hidden when
			// nothing was added or when any step throws.
			tags.setVisibility(View.GONE);
			try {
				StringBuilder builder = new StringBuilder();
				if(!TextUtils.isEmpty(session.getCustom1())) {
					if(!TextUtils.isEmpty(event.getSessionCustom1Label())) {
						builder.append(event.getSessionCustom1Label());
						builder.append(": ");
					}
					builder.append(session.getCustom1());
					builder.append("<br/>");
				}
				if(!TextUtils.isEmpty(session.getCustom2())) {
					if (!TextUtils.isEmpty(event.getSessionCustom2Label())) {
						builder.append(event.getSessionCustom2Label());
						builder.append(": ");
					}
					builder.append(session.getCustom2());
					builder.append("<br/>");
				}
				if(session.getTags() != null && session.getTags().size() > 0) {
					// The TreeMap keys are group names, so lines come out sorted by group name
					// while tags within a group keep session-tag order. Example: tags A in
					// "Track", B in "Level", C in "Track" give "Level: B" then "Track: A, C". Tags
					// or groups that fail to load are skipped.
					TreeMap<String, String> groupedTags = new TreeMap<>();
					TagDao dao = getApplicationManager().getDaoSession().getTagDao();
					TagGroupDao groupDao = getApplicationManager().getDaoSession().getTagGroupDao();
					for(SessionTag sessionTag : session.getTags()) {
						Tag tag = dao.load(sessionTag.getTagId());
						if(tag != null) {
							TagGroup group = groupDao.load(tag.getGroupId());
							if(group == null) {
								Log.w(TAG, "TagGroup is null");
							}
							else {
								if (groupedTags.containsKey(group.getName())) {
									groupedTags.put(group.getName(), groupedTags.get(group.getName()) + ", " + tag.getName());
								}
								else {
									groupedTags.put(group.getName(), tag.getName());
								}
							}
						}
					}
					for (Map.Entry curEntry : groupedTags.entrySet()) {
						builder.append("<b>");
						builder.append(curEntry.getKey());
						builder.append(":</b> ");
						builder.append(curEntry.getValue());
						// No break follows the last group line; custom-field lines always end with
						// one. Comparing to lastKey identifies the final line because map keys are
						// unique.
						if (!curEntry.getKey().equals(groupedTags.lastKey())) {
							builder.append("<br/>");
						}
					}
				}
				if(builder.length() > 0) {
					tags.setText(Html.fromHtml(builder.toString()));
					tags.setVisibility(View.VISIBLE);
				}
			}
			catch(Exception ex) {
				Log.e(TAG, "Exception caught while attempting to build list of tags: " + ex.getMessage());
				if(ex.getMessage() == null) ex.printStackTrace();
			}
			// The description is stored as HTML; it is rendered, passed through Tools.trim and
			// hidden when empty or "null".
			if(!TextUtils.isEmpty(session.getAboutContent()) && !session.getAboutContent().equals("null")) {
				details.setText(Tools.trim(Html.fromHtml(session.getAboutContent())));
				details.setVisibility(View.VISIBLE);
			}
			else {
				details.setVisibility(View.GONE);
			}

			String sessionName = session.getName();

			// Only level 1 counts as selected for the icon. A session with active children gets
			// the parent icons and syncs the select-all button; a plain session gets the normal
			// icons and leaves the button alone.
			if (session.getInterestLevel() == 1) {
				if (childSessions == null || childSessions.isEmpty()) {
					toggle.setImageDrawable(selected);
				} else {
					toggle.setImageDrawable(parentSelected);
					updateChildSessionsSelectAllButton(true);
				}
			} else {
				if (childSessions == null || childSessions.isEmpty()) {
					toggle.setImageDrawable(unselected);
				} else {
					toggle.setImageDrawable(parentUnselected);
					updateChildSessionsSelectAllButton(false);
				}
			}
			// The id and current level live on the views so click handlers read and update state
			// there; the cached Session is not modified when the user taps, so the tags, not the
			// entity, hold the latest choice until the next reload.
			toggle.setTag(R.id.scheduleListItemId, session.getId());
			toggle.setTag(R.id.scheduleListItemIsSelected, session.getInterestLevel());
			childSessionsSelectButton.setTag(R.id.scheduleListItemIsSelected, session.getInterestLevel());
			if(childSessions != null && !childSessions.isEmpty()) {
				// Parent toggle: asks for confirmation, and on confirm sets the parent's own flag,
				// bulk-sets the children to the same level, then updates the icon, its tag, the
				// select-all button and that button's tag. Any nonzero stored level counts as
				// selected here, so 1 or 2 becomes 0 and only 0 becomes 1.
				toggle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							final Long id = (Long) v.getTag(R.id.scheduleListItemId);
							final Integer interestLevel = (Integer) v.getTag(R.id.scheduleListItemIsSelected);
							final Integer newInterestLevel = (interestLevel != 0 ? 0
									: 1);
							// Message and button text are chosen from the level before the change:
							// level 1 gives the remove wording, anything else the add wording. The
							// placeholders take the lowercased collective term and this session's
							// name.
							String strMessage = (interestLevel == 1) ? getResources().getString(R.string.RemoveChildSessions) :
									getResources().getString(R.string.AddChildSessions);
							strMessage = strMessage.replace("[sub-sessions]", childSessionsLabelText.toLowerCase());
							strMessage = strMessage.replace("[parentSessionName]", sessionName);
							int titleString = (interestLevel == 1) ? R.string.Remove : R.string.Add;
							final ImageView image = (ImageView) v;
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
							alertDialogBuilder.setMessage(strMessage);
							alertDialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//Cancelling. Do nothing.
								}
							});
							alertDialogBuilder.setPositiveButton(titleString, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									updateSessionSelection(id, sessionName, newInterestLevel);
									updateChildSessionSelections(childSessions, id, newInterestLevel);
									image.setImageDrawable(newInterestLevel == 1 ? parentSelected : parentUnselected);
									image.setTag(R.id.scheduleListItemIsSelected, newInterestLevel);
									image.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
									updateChildSessionsSelectAllButton(newInterestLevel == 1);
									childSessionsSelectButton.setTag(R.id.scheduleListItemIsSelected, newInterestLevel);
								}
							});
							alertDialogBuilder.show();
						} catch (Exception ex) {
							Log.e(TAG, "Exception caught while attempting to update session selection: " + ex.getMessage());
							if(ex.getMessage() == null) ex.printStackTrace();
						}
					}
				});
			} else {
				// Plain toggle: 1 becomes 0 and every other value becomes 1. The flag is persisted
				// first, then the icon and stored level change and haptic feedback plays; an
				// exception is logged and leaves the icon as it was.
				toggle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							final Long id = (Long) v.getTag(R.id.scheduleListItemId);
							final Integer interestLevel = (Integer) v.getTag(R.id.scheduleListItemIsSelected);
							final Integer newInterestLevel = (interestLevel == 1 ? 0
									: 1);
							updateSessionSelection(id, sessionName, newInterestLevel);
							((ImageView) v).setImageDrawable(newInterestLevel == 1 ? selected : unselected);
							v.setTag(R.id.scheduleListItemIsSelected, newInterestLevel);
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						} catch (Exception ex) {
							Log.e(TAG, "Exception caught while attempting to update session selection: " + ex.getMessage());
							if(ex.getMessage() == null) ex.printStackTrace();
						}
					}
				});
			}

			// Parent card shows the parent's name, weekday, short date, start–end time and
			// location, with its id stored on the container. A tap opens the parent through
			// openSessionDetails; failure shows the could-not-load toast using the singular
			// resource term.
			Session parentSession = session.getParent();
			if(parentSession != null) {
				parentSessionName.setText(parentSession.getName());
				String dayLine = displayedDayFormat.format(parentSession.getStartTime());
				String dateLine = displayedDateFormat.format(parentSession.getStartTime());
				String startTime = sdfTime.format(parentSession.getStartTime());
				String endTime = sdfTime.format(parentSession.getEndTime());
				parentSessionDate.setText(Html.fromHtml(dayLine + " " + dateLine + " " + startTime + " &ndash; " + endTime));
				parentSessionLocation.setText(parentSession.getLocation());
				parentSessionContainer.setTag(R.id.scheduleListItemId, parentSession.getId());
				parentSessionContainer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							final Long parentId = (Long) view.getTag(R.id.scheduleListItemId);
							openSessionDetails(parentId);
						} catch (Exception ex) {
							Log.w(TAG, "Unable to open parent session: " + ex.getMessage());
							if(ex.getMessage() == null) ex.printStackTrace();
							if(getActivity() != null)
								Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.INSTANCE.getResourceName(getApplicationManager(), TerminologyStyle.SINGULAR).toLowerCase()), Toast.LENGTH_LONG).show();
						}
					}
				});

				parentSessionHeader.setVisibility(View.VISIBLE);
				parentSessionContainer.setVisibility(View.VISIBLE);
			}
			else {
				parentSessionHeader.setVisibility(View.GONE);
				parentSessionContainer.setVisibility(View.GONE);
			}

			if(childSessions.size() > 0) {
				childSessionsHeader.setVisibility(View.VISIBLE);
				childSessionsContainer.setVisibility(View.VISIBLE);
				// Old rows are removed first because loadDetails runs repeatedly and would
				// otherwise append duplicate children.
				childSessionsContainer.removeAllViews();
				childSessionsLabel.setText(childSessionsLabelText);
				LayoutInflater relatedSessionInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for(Session childSession : childSessions) {
					Log.d(TAG, "Found child session ID: " + childSession.getId() + ", name: " + childSession.getName() + ", parent: " + childSession.getParentSessionId());
					LinearLayout row = (LinearLayout) relatedSessionInflater.inflate(R.layout.listitem_inline_session, innerContainer, false);
					ImageView childSessionToggle = (ImageView) row.findViewById(R.id.sessionToggle);
					TextView childSessionName = (TextView) row.findViewById(R.id.sessionName);
					TextView childSessionDate = (TextView) row.findViewById(R.id.sessionDate);
					TextView childSessionLocation = (TextView) row.findViewById(R.id.sessionLocation);
					childSessionName.setText(childSession.getName());
					String dayLine = displayedDayFormat.format(childSession.getStartTime());
					String dateLine = displayedDateFormat.format(childSession.getStartTime());
					String startTime = sdfTime.format(childSession.getStartTime());
					String endTime = sdfTime.format(childSession.getEndTime());
					childSessionDate.setText(Html.fromHtml(dayLine + " " + dateLine + " " + startTime + " &ndash; " + endTime));
					childSessionLocation.setText(childSession.getLocation());
					// Each child row gets its own toggle that flips only that child (1 to 0,
					// anything else to 1) through updateSessionSelection; the parent icon and
					// select-all button are not changed by it. Tapping elsewhere on the row opens
					// the child.
					if(childSession.getInterestLevel() == 1)
						childSessionToggle.setImageDrawable(selected);
					else
						childSessionToggle.setImageDrawable(unselected);
					childSessionToggle.setTag(R.id.scheduleListItemId, childSession.getId());
					childSessionToggle.setTag(R.id.scheduleListItemName, childSession.getName());
					childSessionToggle.setTag(R.id.scheduleListItemIsSelected, childSession.getInterestLevel());
					childSessionToggle.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							final Long id = (Long) v.getTag(R.id.scheduleListItemId);
							final String name = (String) v.getTag(R.id.scheduleListItemName);
							final Integer interestLevel = (Integer) v.getTag(R.id.scheduleListItemIsSelected);
							final Integer newInterestLevel = (interestLevel == 1 ? 0
									: 1);
							updateSessionSelection(id, name, newInterestLevel);
							((ImageView) v).setImageDrawable(newInterestLevel == 1 ? selected : unselected);
							v.setTag(R.id.scheduleListItemIsSelected, newInterestLevel);
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						}
					});
					row.setTag(R.id.scheduleListItemId, childSession.getId());
					row.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								final Long childId = (Long) view.getTag(R.id.scheduleListItemId);
								openSessionDetails(childId);
							} catch (Exception ex) {
								Log.w(TAG, "Unable to open child session: " + ex.getMessage());
								if(ex.getMessage() == null) ex.printStackTrace();
								if(getActivity() != null)
									Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.INSTANCE.getResourceName(getApplicationManager(), TerminologyStyle.SINGULAR).toLowerCase()), Toast.LENGTH_LONG).show();
							}
						}
					});
					childSessionsContainer.addView(row);
				}
				// Select-all reads the level stored on the button, flips it (1 to 0, otherwise 1),
				// applies it to the parent and every child, then sets the button, its stored
				// level, the parent icon and the parent toggle's stored level to match.
				childSessionsSelectButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							final int prevInterestLevel = (Integer) view.getTag(R.id.scheduleListItemIsSelected);
							final Integer newInterestLevel = (prevInterestLevel == 1 ? 0
									: 1);
							updateChildSessionSelections(childSessions, sessionId, newInterestLevel);
							updateSessionSelection(sessionId, sessionName, newInterestLevel);
							updateChildSessionSelections(childSessions, sessionId, newInterestLevel);
							updateChildSessionsSelectAllButton(newInterestLevel == 1);
							childSessionsSelectButton.setTag(R.id.scheduleListItemIsSelected, newInterestLevel);
							toggle.setImageDrawable(newInterestLevel == 1 ? parentSelected : parentUnselected);
							toggle.setTag(R.id.scheduleListItemIsSelected, newInterestLevel);
						} catch (Exception ex) {
							Log.e(TAG, "Exception caught while attempting to update session selection: " + ex.getMessage());
							if(ex.getMessage() == null) ex.printStackTrace();
						}
					}
				});
			}
			else {
				childSessionsHeader.setVisibility(View.GONE);
				childSessionsContainer.setVisibility(View.GONE);
			}

			// Active handouts for this session, sorted by name. When the event names a resource
			// requirement, a logged-out user, or one whose account cannot access that requirement,
			// sees a message instead of the list; the message wording depends on which of the two
			// applies.
			List<Handout> handouts = getApplicationManager().getDaoSession().getHandoutDao().queryBuilder()
					.where(HandoutDao.Properties.SessionId.eq(sessionId), HandoutDao.Properties.IsActive.eq(true))
					.orderAsc(HandoutDao.Properties.Name).list();
			resourcesHeader.setText(getString(R.string.RelatedResourcesHeader).replace("[Resources]", EventTerminologyHelper.INSTANCE.getResourceName(getApplicationManager(), TerminologyStyle.COLLECTIVE)));
			if(handouts.size() > 0) {
				ESAccountManager accountManager = ESAccountManager.getInstance();
				if(!TextUtils.isEmpty(event.getSessionResourceRequirementId()) && (!accountManager.isLoggedIn(getActivity()) || !accountManager.canAccessResource(event.getId(), null, event.getSessionResourceRequirementId()))) {
					resourcesContainer.setVisibility(View.GONE);
					resourcesNoItems.setVisibility(View.VISIBLE);
					if(!accountManager.isLoggedIn(getActivity())) {
						resourcesNoItems.setText(getString(R.string.AccessDeniedResourcesNotLoggedIn).replace("[resources]", EventTerminologyHelper.INSTANCE.getResourceName(ApplicationManager.getInstance(), TerminologyStyle.COLLECTIVE).toLowerCase()));
					} else {
						resourcesNoItems.setText(getString(R.string.AccessDeniedResources).replace("[resources]", EventTerminologyHelper.INSTANCE.getResourceName(ApplicationManager.getInstance(), TerminologyStyle.COLLECTIVE).toLowerCase()));
					}
				}
				else {
					resourcesContainer.removeAllViews();
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					for (Handout handout : handouts) {
						// Handouts whose URL is null or the text "null" get no row.
						if(handout.getFileUrl() != null && !handout.getFileUrl().equals("null")) {
							LinearLayout row = (LinearLayout) inflater.inflate(R.layout.listitem_related_resource, innerContainer, false);

							TextView txtName = (TextView) row.findViewById(R.id.handoutName);
							TextView txtDetails = (TextView) row.findViewById(R.id.handoutDetails);

							txtName.setText(handout.getName());
							if(!TextUtils.isEmpty(handout.getAboutContent()) && !handout.getAboutContent().equals("null")){
								txtDetails.setText(handout.getAboutContent());
								txtDetails.setVisibility(View.VISIBLE);
							}
							else {
								txtDetails.setVisibility(View.GONE);
							}

							row.setFocusable(true);
							row.setTag(handout.getFileUrl());
							row.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										String url = (String) v.getTag();
										Uri uri = null;
										try {
											uri = Uri.parse((!url.startsWith("http") ? "http://" + url : url));
										} catch (Exception ex) {
											Log.w(TAG, "Unable to open handout: " + ex.getMessage());
											if(ex.getMessage() == null) ex.printStackTrace();
										}
										if (uri != null) {
											Intent intent = new Intent(Intent.ACTION_VIEW, uri);
											startActivity(intent);
										} else {
											if(getActivity() != null)
												Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.INSTANCE.getResourceName(getApplicationManager(), TerminologyStyle.SINGULAR).toLowerCase()), Toast.LENGTH_LONG).show();
										}
									} catch (Exception ex) {
										Log.w(TAG, "Unable to open handout: " + ex.getMessage());
										if(ex.getMessage() == null) ex.printStackTrace();
										if(getActivity() != null)
											Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.INSTANCE.getResourceName(getApplicationManager(), TerminologyStyle.SINGULAR).toLowerCase()), Toast.LENGTH_LONG).show();
									}
								}
							});

							resourcesContainer.addView(row);
						}
					}
					resourcesContainer.setVisibility(View.VISIBLE);
					resourcesNoItems.setVisibility(View.GONE);
				}
			}
			else {
				resourcesContainer.setVisibility(View.GONE);
				resourcesNoItems.setVisibility(View.VISIBLE);
				resourcesNoItems.setText(getString(R.string.SessionResourcesNoItems)
						.replace("[resources]", EventTerminologyHelper.INSTANCE.getResourceName(getApplicationManager(), TerminologyStyle.COLLECTIVE).toLowerCase())
						.replace("[session]", EventTerminologyHelper.INSTANCE.getSessionName(getApplicationManager(), TerminologyStyle.SINGULAR).toLowerCase()));
			}

			SessionSpeakerDao sessionSpeakerDao = getApplicationManager().getDaoSession().getSessionSpeakerDao();
			SpeakerDao speakerDao = getApplicationManager().getDaoSession().getSpeakerDao();
			// Speakers are found in two steps: the speaker ids from the session-speaker join rows,
			// then the active speakers whose ids are in that list.
			List<SessionSpeaker> sessionSpeakers = sessionSpeakerDao.queryBuilder().where(SessionSpeakerDao.Properties.SessionId.eq(sessionId)).list();
			List<Long> speakerIds = new ArrayList<>();
			for(SessionSpeaker sessionSpeaker : sessionSpeakers) {
				speakerIds.add(sessionSpeaker.getSpeakerId());
			}
			List<Speaker> speakers = speakerDao.queryBuilder()
					.where(SpeakerDao.Properties.Id.in(speakerIds), SpeakerDao.Properties.IsActive.eq(true))
					.list();
			if(speakers.size() > 0)
			{
				speakersItemsContainer.removeAllViews();
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for(Speaker speaker : speakers) {
					LinearLayout row = (LinearLayout) inflater.inflate(R.layout.listitem_related_speaker, innerContainer, false);

					AvatarLayout photo = (AvatarLayout) row.findViewById(R.id.photo);
					TextView txtName = (TextView) row.findViewById(R.id.name);
					TextView txtTitle = (TextView) row.findViewById(R.id.title);
					TextView txtCompany = (TextView) row.findViewById(R.id.company);

					photo.setAvatar(speaker.getPhotoUrl(), speaker.getFirstName(), speaker.getLastName());
					// The display name falls back to first plus last name when the full name is
					// empty or "null"; title and company are hidden under the same check.
					if(!TextUtils.isEmpty(speaker.getName()) && !speaker.getName().equals("null")) {
						txtName.setText(speaker.getName());
					}
					else {
						txtName.setText(speaker.getFirstName() + " " + speaker.getLastName());
					}
					if(!TextUtils.isEmpty(speaker.getTitle()) && !speaker.getTitle().equals("null")) {
						txtTitle.setText(speaker.getTitle());
						txtTitle.setVisibility(View.VISIBLE);
					}
					else {
						txtTitle.setVisibility(View.GONE);
					}
					if(!TextUtils.isEmpty(speaker.getCompany()) && !speaker.getCompany().equals("null")) {
						txtCompany.setText(speaker.getCompany());
						txtCompany.setVisibility(View.VISIBLE);
					}
					else {
						txtCompany.setVisibility(View.GONE);
					}
					row.setFocusable(true);
					row.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The speaker id comes from the row's tag, which is set just below
							// before the row is added, so it is present by the time a click
							// arrives.
							Long speakerId = (Long)v.getTag();
							openSpeakerDetails(speakerId);
						}
					});
					row.setTag(speaker.getId());

					speakersItemsContainer.addView(row);
				}
				speakersHeader.setVisibility(View.VISIBLE);
				speakersHeader.setText(getString(R.string.RelatedSpeakersHeader).replace("[Speakers]", EventTerminologyHelper.INSTANCE.getSpeakerName(getApplicationManager(), TerminologyStyle.COLLECTIVE)));
				speakersItemsContainer.setVisibility(View.VISIBLE);
			}
			else {
				speakersHeader.setVisibility(View.GONE);
				speakersItemsContainer.setVisibility(View.GONE);
			}

			// Both the posts link and the post button show only when getHasSocial is Boolean true;
			// a null value counts as disabled.
			boolean socialEnabled = true;
			if(getApplicationManager().getSelectedEvent().getHasSocial() == null || getApplicationManager().getSelectedEvent().getHasSocial() != true) {
				socialEnabled = false;
			}
			if(socialEnabled) {
				postsLink.setVisibility(View.VISIBLE);
			}
			else {
				postsLink.setVisibility(View.GONE);
			}
			if(socialEnabled) {
				postButton.setVisibility(View.VISIBLE);
			}
			else {
				postButton.setVisibility(View.GONE);
			}

			// Tablets edit notes inline; phones show a tappable summary that opens
			// NoteEntryActivity. On tablets the field is refilled from the session only while no
			// edit is pending.
			if(getApplicationManager().isTabletMode()) {
				notes.setVisibility(View.VISIBLE);
				notesLink.setVisibility(View.GONE);
				if(!userHasChangedNotes) notes.setText(session.getNotes());
			} else {
				notes.setVisibility(View.GONE);
				notesLink.setVisibility(View.VISIBLE);
				notesLink.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), NoteEntryActivity.class);
						intent.putExtra("SessionID", sessionId);
						startActivity(intent);
					}
				});
				// The phone link shows the note text in the primary text colour, or the prompt
				// string in the hint colour when there are no notes.
				if(!TextUtils.isEmpty(session.getNotes())) {
					notesLink.setText(session.getNotes());
					notesLink.setTextColor(ContextCompat.getColor(getActivity(), R.color.MaterialPrimaryTextColor));
				}
				else {
					notesLink.setText(R.string.SessionNotesLink);
					notesLink.setTextColor(ContextCompat.getColor(getActivity(), R.color.MaterialHintTextColor));
				}

			}

			loadRelatedCustomItems();

			// The count is shown at once from local data, or from an earlier server value, and the
			// task may then replace it with the server's count; the fetch only runs when social is
			// enabled.
			refreshSocialStats();
			if(getApplicationManager().getSelectedEvent().getHasSocial() != null && getApplicationManager().getSelectedEvent().getHasSocial()) {
				new FetchSocialStatsTask(getActivity(), sessionId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		else {
			// Missing or inactive session: children are cleared so toggle handlers see none, the
			// content is hidden, and the error toast appears only when not in tablet mode.
			childSessions.clear();
			innerContainer.setVisibility(View.GONE);
			if(!getApplicationManager().isTabletMode())
				Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The container is hidden first so a session without related items shows nothing from a
	 * previous session; building the items from the id string is left to the base class.
	 */
	private void loadRelatedCustomItems() {
		if(getActivity() == null) return;
		Session session = getSession();
		if(session == null) return;
		customItemsContainer.setVisibility(View.GONE);
		if(TextUtils.isEmpty(session.getRelatedCustomItemIds())) return;
		super.loadRelatedCustomItems(customItemsContainer, session.getRelatedCustomItemIds());
	}

	/**
	 * The dialog's "no" button carries the check-status label and triggers checkApprovalStatus
	 * through the negative callback; OK and the neutral action do nothing.
	 */
	private void displayApprovalPrompt() {
		MultiButtonDialogFragment dialogFragment = MultiButtonDialogFragment.newInstance();
		Bundle args = new Bundle();
		args.putInt("iconId", 0);
		args.putString("title", getString(R.string.DialogUnapprovedTitle));
		args.putString("message", getString(R.string.DialogUnapprovedMessageTimeline));
		args.putString("yesButtonText", getString(android.R.string.ok));
		args.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus));
		dialogFragment.setArguments(args);
		dialogFragment.setListener(new MultiButtonDialogFragmentListener() {
			@Override
			public void onNegativeActionSelected() {
				//User selected "Check Approval Status"
				checkApprovalStatus();
			}

			@Override
			public void onNeutralActionSelected() {
			}

			@Override
			public void onPositiveActionSelected() {
			}
		});
		dialogFragment.show(getFragmentManager(), "YesNoDialogFragment");
	}

	private void checkApprovalStatus() {
		if(getActivity() == null || getApplicationManager().getSelectedEvent() == null) return;
		// Only one approval check runs at a time; a finished or not-yet-started task is replaced
		// by a new one.
		if(checkApprovalTask != null && checkApprovalTask.getStatus().equals(AsyncTask.Status.RUNNING)) return;
		checkApprovalTask = new CheckApprovalTask(getActivity(), getApplicationManager().getSelectedEvent().getId());
		checkApprovalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void saveNotesIfNecessary() {
		// Reads the text from the EditText, which is only visible in tablet mode. The session is
		// loaded directly from the DAO, updated, then refreshSession reloads the cache. The dirty
		// flag is cleared even when no session row exists.
		if(sessionId == null || !userHasChangedNotes) return;
		Session session = getApplicationManager().getDaoSession().getSessionDao().load(sessionId);
		if(session != null) {
			session.setNotes(notes.getText().toString());
			getApplicationManager().getDaoSession().getSessionDao().update(session);
			refreshSession(); //Force a read of the information from the database
		}
		userHasChangedNotes = false;
	}

	private void refreshSocialStats() {
		if(getActivity() == null) return;
		// With socialPosts at -1 the count is local: posts for this item that are not removed and
		// not by muted users. Example: three such posts give the plural string with "[n]" replaced
		// by 3; exactly 1 uses the singular string; 0 uses the plural with 0.
		long posts = (socialPosts != -1) ? (long)socialPosts :
				getApplicationManager().getDaoSession().getTimelinePostDao().queryBuilder().
						where(TimelinePostDao.Properties.EventItemId.eq(sessionId),
								TimelinePostDao.Properties.IsRemoved.notEq(true),
								TimelinePostDao.Properties.UserId.notIn(ESAccountManager.getInstance().getMutedUsersList())).
						count();
		if(posts == 1)
		{
			postsLink.setText(R.string.SessionPostsButtonSingle);
		}
		else {
			postsLink.setText(getString(R.string.SessionPostsButton).replace("[n]", String.valueOf(posts)));
		}
	}

	private void openSpeakerDetails(Long speakerId) {
		if (getActivity() == null) return;
		Intent intent = new Intent(getActivity(), SpeakerDetailActivity.class);
		intent.putExtra("SpeakerID", speakerId);
		// The current session id goes along with the speaker id so the speaker screen can relate
		// back to this session.
		intent.putExtra("SessionID", sessionId);
		startActivity(intent);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sessiondetail, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each share item is consumed here; any other item goes to the superclass.
		boolean result = false;
		if(item.getItemId() == R.id.shareAsEvent) {
			shareContent(ShareType.EVENT);
			result = true;
		}
		else if(item.getItemId() == R.id.shareAsText) {
			shareContent(ShareType.SUMMARY);
			result = true;
		}
		else if(item.getItemId() == R.id.shareNotes) {
			shareContent(ShareType.NOTES);
			result = true;
		}
		else if(item.getItemId() == R.id.shareAllNotes) {
			shareContent(ShareType.ALL_NOTES);
			result = true;
		}
		else{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}


	public void setSessionId(Long sessionId){
		// Notes are saved while sessionId still points at the old session, so edits land on the
		// right record. The cache and server count are reset and the view scrolls to the top; the
		// caller must then call loadDetails, as openSessionDetails does.
		saveNotesIfNecessary();
		this.sessionId = sessionId;
		_session = null;
		socialPosts = -1;
		if(scrollView != null) {
			scrollView.scrollTo(0, 0);
		}
	}

	private Session getSession() {
		// Loads by sessionId on first use; the result is null when no row has that id, and
		// loadDetails treats null like an inactive session.
		if(_session == null) {
			_session = getApplicationManager().getDaoSession().getSessionDao().load(sessionId);
		}
		return _session;
	}

	/**
	 * Clears the cached instance of the session data to force it to be loaded from the database.
	 */
	public void refreshSession(){
		_session = null;
		getSession();
	}

	private void openSessionDetails(long sessionToOpen) {
		// Not in tablet mode, a new detail activity is started. In tablet mode the fragment tagged
		// "SessionDetailFragment" is reused by switching its id and reloading it; if none exists,
		// a new one is created with the id as argument and replaces the detail stub.
		if(!getApplicationManager().isTabletMode()) {
			Intent intent;
			intent = new Intent(getActivity(), SessionDetailActivity.class);
			intent.putExtra("SessionID", sessionToOpen);
			startActivity(intent);
		}
		else {
			SessionDetailFragment sessionDetailFragment = (SessionDetailFragment)getActivity().getSupportFragmentManager().findFragmentByTag("SessionDetailFragment");
			if (sessionDetailFragment == null) {
				sessionDetailFragment = new SessionDetailFragment();
				Bundle args = new Bundle();
				args.putLong("SessionID", sessionToOpen);
				sessionDetailFragment.setArguments(args);
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailFragmentStub, sessionDetailFragment, "SessionDetailFragment").commit();
			} else {
				sessionDetailFragment.setSessionId(sessionToOpen);
				sessionDetailFragment.loadDetails();
			}
		}
	}

	private void updateSessionSelection(Long sessionId, String sessionName, Integer interestLevel) {
		// Skipped when no event is selected. Analytics are logged before the flag is persisted
		// through the ApplicationManager.
		if(getApplicationManager().getSelectedEvent() == null) return;
		Analytics.logEvent_sessions_interestLevelChanged(getApplicationManager().getSelectedEvent(), sessionId, sessionName, interestLevel);
		getApplicationManager().updateSessionFlag(sessionId, getApplicationManager().getSelectedEvent().getId(), interestLevel);
	}

	private void updateChildSessionSelections(List<Session> childSessions, Long parentSessionId, Integer interestLevel) {
		// Passes the child list, the parent's id, the selected event id and the new level to one
		// bulk update in the ApplicationManager.
		if(getApplicationManager().getSelectedEvent() == null) return;
		getApplicationManager().bulkUpdateSessionFlags(childSessions, parentSessionId, getApplicationManager().getSelectedEvent().getId(), interestLevel);
	}

	private void updateChildSessionsSelectAllButton(boolean parentSessionIsSelected) {
		// The label shows the opposite action: when the parent is selected the button offers
		// unselect-all, otherwise select-all.
		if(parentSessionIsSelected) {
			childSessionsSelectIcon.setImageDrawable(smallSelected);
			childSessionsSelectLabel.setText(R.string.ChildSessionsUnselectAll);
		}
		else {
			childSessionsSelectIcon.setImageDrawable(smallUnselected);
			childSessionsSelectLabel.setText(R.string.ChildSessionsSelectAll);
		}
	}

	private void shareContent(ShareType shareType) {
		Event event = getApplicationManager().getSelectedEvent();
		if(event == null || shareType == null) return;

		// Shared dates and times use the event's time zone so they match what the page shows.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

		dateFormat.setTimeZone(event.getTimeZone());
		timeFormat.setTimeZone(event.getTimeZone());

		// EVENT uses ACTION_EDIT with the calendar event MIME type so a calendar app can prefill
		// from the CalendarContract extras; SUMMARY uses ACTION_SEND as plain text. Both intents
		// receive the full text in EXTRA_TEXT.
		if(shareType == ShareType.EVENT || shareType == ShareType.SUMMARY) {
			try {
				Session session = getSession();
				if(session == null) {return;}

				// The text layout is: name, newline, full date and start time, " -- " end time,
				// newline, location, blank line, parent line, blank line, plain-text description,
				// then related custom items; each part is skipped when its data is missing.
				StringBuilder content = new StringBuilder();
				Intent intent = new Intent();
				if(shareType == ShareType.EVENT) {
					intent.setAction(Intent.ACTION_EDIT);
					intent.setType("vnd.android.cursor.item/event");
				}
				else {
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
				}

				if(!TextUtils.isEmpty(session.getName()) && !session.getName().equals("null")) {
					// The calendar title and location are stripped of HTML through fromHtml; the
					// description extra keeps the raw stored HTML.
					intent.putExtra(CalendarContract.Events.TITLE, android.text.Html.fromHtml(session.getName()).toString());
					content.append(session.getName());
					content.append("\n");
				}
				if(session.getStartTime() != null) {
					intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, session.getStartTime().getTime());
					content.append(dateFormat.format(session.getStartTime()));
					content.append(" ");
					content.append(android.text.Html.fromHtml(timeFormat.format(session.getStartTime())));
				}
				if(session.getEndTime() != null) {
					intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, session.getEndTime().getTime());
					content.append(" -- ");
					content.append(timeFormat.format(session.getEndTime()));
				}
				if(!TextUtils.isEmpty(session.getLocation()) && !session.getLocation().equals("null")) {
					intent.putExtra(CalendarContract.Events.EVENT_LOCATION, android.text.Html.fromHtml(session.getLocation()).toString());
					content.append("\n");
					content.append(session.getLocation());
				}
				if(session.getParent() != null && !TextUtils.isEmpty(session.getParent().getName()) && !session.getParent().getName().equals("null")) {
					content.append("\n\n");
					content.append(getResources().getString(R.string.ParentSessionIdentifier).replace("[parentSessionName]", session.getParent().getName()));
				}
				if(!TextUtils.isEmpty(session.getAboutContent()) && !session.getAboutContent().equals("null")) {
					intent.putExtra(CalendarContract.Events.DESCRIPTION, session.getAboutContent());
					content.append("\n\n");
					content.append(android.text.Html.fromHtml(session.getAboutContent()).toString());
				}
				if(session.getRelatedCustomItemIds() != null) {
					String relatedCustomItems = getRelatedCustomItemsShareContent(session.getRelatedCustomItemIds());
					if(!TextUtils.isEmpty(relatedCustomItems)) {
						content.append(relatedCustomItems);
					}
				}

				intent.putExtra(Intent.EXTRA_TEXT, content.toString());

				if(shareType == ShareType.EVENT) {
					Analytics.logEvent_shared_an_item(event, "Session", "Calendar Event");
					startActivity(Intent.createChooser(intent, getString(R.string.MenuItemShareAsEvent)));
				}
				else {
					Analytics.logEvent_shared_an_item(event, "Session", "Summary");
					startActivity(Intent.createChooser(intent, getString(R.string.MenuItemShareAsSummary)));
				}
			} catch(Exception ex) {
				Toast.makeText(getActivity(), R.string.ErrorMissingFeature, Toast.LENGTH_LONG).show();
			}
		}
		else if(shareType == ShareType.NOTES) {
			StringBuilder content = new StringBuilder();
			// Pending inline edits are saved first so the shared text matches what is on screen.
			// Empty notes give a toast naming the session term and nothing is shared.
			saveNotesIfNecessary();
			Session session = getSession();
			if(session == null) return;
			if(TextUtils.isEmpty(session.getNotes())) {Toast.makeText(getActivity(), getString(R.string.ErrorSessionEmptyNotes).replace("[session]", EventTerminologyHelper.INSTANCE.getSessionName(getApplicationManager(), TerminologyStyle.SINGULAR).toLowerCase()), Toast.LENGTH_SHORT).show(); return;}
			content = Tools.appendToNotebook(getActivity(), content, session, dateFormat, timeFormat);
			Analytics.logEvent_shared_an_item(event, "Session Notes", "Summary");
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, content.toString());
			startActivity(Intent.createChooser(intent, getString(R.string.MenuItemShareNotes)));
		}
		else if(shareType == ShareType.ALL_NOTES) {
			StringBuilder content = new StringBuilder();
			saveNotesIfNecessary();
			// Collects every session and every exhibitor of the selected event with non-null,
			// non-empty notes; sessions are appended first, then exhibitors, each in query order.
			// An empty result shows the empty-notebook toast.
			List<Session> notedSessions = getApplicationManager().getDaoSession().getSessionDao().queryBuilder()
					.where(SessionDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()), SessionDao.Properties.Notes.isNotNull(), SessionDao.Properties.Notes.notEq(""))
					.list();
			List<Exhibitor> notedSponsors = getApplicationManager().getDaoSession().getExhibitorDao().queryBuilder()
					.where(ExhibitorDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()), ExhibitorDao.Properties.Notes.isNotNull(), ExhibitorDao.Properties.Notes.notEq(""))
					.list();
			for(Session noteSession : notedSessions) {
				content = Tools.appendToNotebook(getActivity(), content, noteSession, dateFormat, timeFormat);
			}
			for(Exhibitor noteExhibitor : notedSponsors) {
				content = Tools.appendToNotebook(getActivity(), content, noteExhibitor);
			}
			String toShare = content.toString();
			if(TextUtils.isEmpty(toShare)) {
				Toast.makeText(getActivity(), R.string.ErrorEmptyNotebook, Toast.LENGTH_SHORT).show();
			}
			else {
				Analytics.logEvent_shared_an_item(event, "Notebook", "Summary");
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, toShare);
				startActivity(Intent.createChooser(intent, getString(R.string.MenuItemShareAllNotes)));
			}
		}
	}

	/**
	 * Refreshes the social approval record from the server. A loading dialog is shown before the
	 * call and found again by its tag to be dismissed afterwards; offline devices short-circuit
	 * with status -999 without calling the API.
	 */
	private class CheckApprovalTask extends AsyncTask<Void, Void, NetworkResponse> {
		private Context context;
		private Long eventId;

		public CheckApprovalTask(Context context, Long eventId) {
			this.context = context;
			this.eventId = eventId;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageCheckingApprovalStatus));
			loadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
		}

		protected NetworkResponse doInBackground(Void... params) {
			if(!getApplicationManager().isOnline()) {
				return new NetworkResponse(false, -999);
			}
			return ESAccountManager.getInstance().pullSocialParticipationFromAPI(context, eventId);
		}

		protected void onPostExecute(NetworkResponse result) {
			super.onPostExecute(result);
			// Nothing is updated once the fragment is detached; the loading dialog is then left
			// for the fragment manager to deal with.
			if (getActivity() == null) {
				return;
			}
			LoadingDialogFragment loadingDialogFragment = (LoadingDialogFragment) getFragmentManager().findFragmentByTag("LoadingDialogFragment");
			if(loadingDialogFragment != null) {
				loadingDialogFragment.dismissAllowingStateLoss();
			}
			if(result == null || !result.success) {
				String strResult = getString(R.string.ErrorServiceUnavailable);
				if(result != null) {
					// -999 no connection, -998 invalid session, -996 internet permission denied
					switch (result.statusCode) {
						case -996:
							strResult = getString(R.string.ErrorPermissionDeniedInternet);
							break;
						case -999:
							strResult = getString(R.string.ErrorNoConnection);
							break;
						case -998:
							strResult = getString(R.string.ErrorInvalidSession);
							break;
						default:
							strResult = getString(R.string.ErrorServiceUnavailable);
							break;
					}
				}
				Toast.makeText(context, strResult, Toast.LENGTH_SHORT).show();
			}
			else {
				// On success the record is reloaded with the event id as its key, and the toast
				// reports approved only when the flag is true.
				socialParticipation = getApplicationManager().getDaoSession().getSocialParticipationDao().load(eventId);
				if (socialParticipation != null && socialParticipation.getIsApproved() != null && socialParticipation.getIsApproved()) {
					Toast.makeText(context, R.string.ApprovedForSocialFeatures, Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(context, R.string.NotYetApprovedForSocialFeatures, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Fetches the server's post count for one item. Failures are silent and leave the local count
	 * in place; on success the "posts" field of the JSON body, which optInt reads as 0 when
	 * absent, becomes socialPosts and the link label is rebuilt.
	 */
	private class FetchSocialStatsTask extends AsyncTask<Void, Void, NetworkResponse> {
		private Context context;
		private Long eventItemId;
		public FetchSocialStatsTask(Context context, Long eventItemId) {
			this.context = context;
			this.eventItemId = eventItemId;
		}

		protected NetworkResponse doInBackground(Void... params) {
			if(!getApplicationManager().isOnline()) {
				return new NetworkResponse(false, -999);
			}
			return ESAccountManager.getInstance().getEventItemSocialStats(context, eventItemId);
		}

		protected void onPostExecute(NetworkResponse result) {
			super.onPostExecute(result);
			if(result != null && result.success) {
				try {
					JSONObject jsonObject = new JSONObject((String) result.data);
					socialPosts = jsonObject.optInt("posts");
					// refreshSocialStats checks for a detached fragment itself, so a late result
					// after the fragment is gone only updates the stored count.
					refreshSocialStats();
				}
				catch(Exception ex) {
					Log.e(TAG, "Unable to parse JSON response: " + ex.getMessage());
				}
			}
		}
	}
}
