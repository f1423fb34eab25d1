/*
 * Shows one speaker's profile: name, title, company, bio, contact rows, a photo or initials,
 * handouts, the sessions the speaker takes part in and related custom items. It also builds a
 * plain-text share message from the same record. The speaker ID, and an optional session ID, come
 * from the fragment arguments or from setSpeakerId. getSpeaker loads and caches the record, and
 * loadDetails rebuilds every section from it. The calls must run in order: onCreateView binds
 * views, onActivityCreated loads drawables and builds the child-session count query, and onResume
 * sets up time-zone-aware formatters, tints icons and calls loadDetails. A receiver registered
 * from onResume until onPause reloads the page after a successful update for the selected event.
 */
package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.SessionDetailActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Handout;
import com.telrerix.eventsential.greendao.NavMenuItem;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SessionSpeaker;
import com.telrerix.eventsential.greendao.SessionTag;
import com.telrerix.eventsential.greendao.Speaker;
import com.telrerix.eventsential.greendao.Tag;
import com.telrerix.eventsential.greendao.TagGroup;
import com.telrerix.eventsential.greendao.dao.HandoutDao;
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao;
import com.telrerix.eventsential.greendao.dao.TagDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.EventTerminologyHelper;
import com.telrerix.eventsential.util.TerminologyStyle;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.query.CountQuery;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detail page for a single speaker, built on EventItemDetailFragment. The base class supplies
 * getApplicationManager, getBrandingColor and the shared loading and share text for related custom
 * items.
 */
public class SpeakerDetailFragment extends EventItemDetailFragment {

    /**
     * Log tag for every warning and error written by this class and its listeners.
     */
    private static final String TAG = "SpeakerDetailFragment";

    private ScrollView scrollView;
    private LinearLayout innerContainer;
    private AvatarLayout avatar;

    /**
     * Text views filled by loadDetails. Most of them are hidden when the speaker's value is empty
     * or the literal string "null", so the layout only shows fields that carry data.
     */
    private TextView
        name,
        title,
        company,
        bio,
        email,
        phone,
        twitter,
        website,
        custom1,
        custom2,
        custom1Label,
        custom2Label,
        contactInfoHeader,
        sessionsHeader,
        resourcesHeader,
        resourcesNoItems;

    /**
     * Row containers for each contact field. loadDetails sets each row's visibility first and then
     * reads all six back to decide whether the whole contact section is shown.
     */
    private RelativeLayout
        emailRow,
        phoneRow,
        twitterRow,
        websiteRow,
        custom1Row,
        custom2Row;

    /**
     * Wrapper for the contact rows. It is hidden together with contactInfoHeader when every row is
     * GONE.
     */
    private LinearLayout contactInfoContainer;

    /**
     * Target container passed to the base class when related custom items are loaded.
     */
    private LinearLayout
        customItemsContainer;

    /**
     * Contact icons. They receive the tinted drawables below in onResume.
     */
    private ImageView
        emailIcon,
        phoneIcon,
        websiteIcon,
        twitterIcon;
    /**
     * Contact icon drawables. They are loaded once in onActivityCreated, then tinted with the
     * branding color and assigned to the icons on each onResume.
     */
    private Drawable
        emailDrawable,
        phoneDrawable,
        websiteDrawable,
        twitterDrawable;
    /**
     * Containers rebuilt from scratch on each loadDetails call: removeAllViews runs before new
     * rows are added, so reloads do not duplicate rows.
     */
    private LinearLayout
        sessionsItemsContainer,
        resourcesItemsContainer;

    /**
     * ID of the speaker shown. It stays 0L when no argument is given, and the update receiver only
     * reloads while it is non-zero.
     */
    private Long speakerId = 0L;
    /**
     * Optional session ID from the arguments. When it is non-zero and the speaker has exactly one
     * session, the sessions section is hidden.
     */
    private Long sessionId = 0L;
    /**
     * Cache for getSpeaker. setSpeakerId resets it to null so the next access reloads the record
     * from the database.
     */
    private Speaker _speaker = null;
    /**
     * Share menu item, set in onCreateOptionsMenu.
     */
    private MenuItem shareMenuItem = null;
    /**
     * Share provider taken from the menu item. It stays null until the options menu is created,
     * and setShareIntent does nothing while it is null.
     */
    private ShareActionProvider shareActionProvider = null;

    /**
     * Session toggle images: plain and parent (has sub-sessions) variants, each selected or
     * unselected. Only the two selected variants are tinted with the branding color in onResume.
     */
    private Drawable unselected, selected, parentUnselected, parentSelected;
    /**
     * brandingColor is refreshed on each onResume. photoSize and initialsTextSize are pixel sizes
     * read from dimens and passed to the avatar.
     */
    private int brandingColor, photoSize, initialsTextSize;
    private SpeakersUpdateReceiver receiver = null;

    /**
     * Formatters for session times. They are recreated on each onResume in the event's time zone,
     * so they stay null until the first onResume has run.
     */
    private DateFormat dfTime, dfDate, dfDayOfWeek;
    /**
     * Shared builder reused for every session date line in loadDetails and reset with setLength(0)
     * per row. setShareIntent declares its own local builder with the same name.
     */
    private StringBuilder sb = new StringBuilder();
    /**
     * Collective sub-session term, lower-cased. It replaces the [sub-sessions] placeholder in the
     * add/remove confirmation dialog.
     */
    private String childSessionsLabel =
            EventTerminologyHelper.INSTANCE.getSubSessionNameCollective(getApplicationManager()).toLowerCase();

    /**
     * Prepared count of active sessions whose ParentSessionId equals query parameter 0. It is
     * built in onActivityCreated with a placeholder of 0L, and before each count the parameter is
     * replaced with a real session ID.
     */
    private CountQuery<Session> getChildSessions = null;


    //********************************************************************************************
    //
    // android component lifecycle events
    //
    //********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Base setup must run first, before arguments and menu state are read.
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getLong returns 0 when a key is missing, so absent arguments leave both IDs
            // at 0.
            speakerId = arguments.getLong("SpeakerID");
            sessionId = arguments.getLong("SessionID");
        }

        // One receiver instance is created here and reused for every register/unregister pair in
        // onResume and onPause.
        receiver = new SpeakersUpdateReceiver();

        // Required so that onCreateOptionsMenu is called and the share item and provider get set
        // up.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container no layout is inflated and none of the view fields are bound;
        // an empty placeholder view is returned instead.
        if (container == null) {
            return new View(getActivity());
        }

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_speakerdetail, container, false);

        // View references are looked up once here and reused by every later loadDetails call.
        scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        innerContainer = (LinearLayout)view.findViewById(R.id.innerContainer);
        name = (TextView) view.findViewById(R.id.speakerName);
        title = (TextView) view.findViewById(R.id.speakerTitle);
        company = (TextView) view.findViewById(R.id.speakerCompany);
        bio = (TextView) view.findViewById(R.id.speakerBio);
        contactInfoHeader = (TextView) view.findViewById(R.id.contactInfoHeader);
        contactInfoContainer = (LinearLayout)view.findViewById(R.id.contactInfoContainer);
        email = (TextView) view.findViewById(R.id.speakerEmail);
        emailIcon = (ImageView) view.findViewById(R.id.speakerEmailIcon);
        emailRow = (RelativeLayout)view.findViewById(R.id.speakerEmailRow);
        phone = (TextView) view.findViewById(R.id.speakerPhone);
        phoneIcon = (ImageView) view.findViewById(R.id.speakerPhoneIcon);
        phoneRow = (RelativeLayout)view.findViewById(R.id.speakerPhoneRow);
        twitter = (TextView) view.findViewById(R.id.speakerTwitter);
        twitterIcon = (ImageView) view.findViewById(R.id.speakerTwitterIcon);
        twitterRow = (RelativeLayout)view.findViewById(R.id.speakerTwitterRow);
        website = (TextView) view.findViewById(R.id.speakerWebsite);
        websiteIcon = (ImageView) view.findViewById(R.id.speakerWebsiteIcon);
        websiteRow = (RelativeLayout)view.findViewById(R.id.speakerWebsiteRow);
        custom1 = (TextView) view.findViewById(R.id.speakerCustom1);
        custom1Label = (TextView) view.findViewById(R.id.speakerCustom1Label);
        custom1Row = (RelativeLayout)view.findViewById(R.id.speakerCustom1Row);
        custom2 = (TextView) view.findViewById(R.id.speakerCustom2);
        custom2Label = (TextView) view.findViewById(R.id.speakerCustom2Label);
        custom2Row = (RelativeLayout)view.findViewById(R.id.speakerCustom2Row);
        avatar = (AvatarLayout) view.findViewById(R.id.speakerPhoto);
        sessionsHeader = (TextView) view.findViewById(R.id.sessionsHeader);
        sessionsItemsContainer = (LinearLayout) view.findViewById(R.id.sessionsItemsContainer);
        resourcesHeader = (TextView) view.findViewById(R.id.resourcesHeader);
        resourcesItemsContainer = (LinearLayout) view.findViewById(R.id.resourcesItemsContainer);
        resourcesNoItems = (TextView)view.findViewById(R.id.resourcesNoItems);
        customItemsContainer = (LinearLayout)view.findViewById(R.id.customItemsContainer);

        // The fragment framework attaches this view.
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the activity is available for resource lookups.
        super.onActivityCreated(savedInstanceState);

        // Drawables are loaded once per activity creation; onResume tints some of them in place.
        unselected = ContextCompat.getDrawable(getActivity(), R.drawable.schedule_unselected_selector);
        selected = ContextCompat.getDrawable(getActivity(), R.drawable.schedule_selected_selector);
        parentUnselected = ContextCompat.getDrawable(getActivity(), R.drawable.parent_session_unselected);
        parentSelected = ContextCompat.getDrawable(getActivity(), R.drawable.parent_session_selected);
        emailDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_email);
        websiteDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_website);
        phoneDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_phone);
        twitterDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_twitter);

        // getDimension returns pixels as a float; the cast truncates them to whole pixels for the
        // avatar.
        photoSize = (int)getResources().getDimension(R.dimen.detail_photo_size);
        initialsTextSize = (int)getResources().getDimension(R.dimen.detail_initials_text_size);

        // Built once and reused for every session row. The 0L value is only a placeholder for
        // parameter 0, which loadDetails overwrites with each session's ID before counting.
        getChildSessions = getApplicationManager().getDaoSession().getSessionDao().queryBuilder().where(
                SessionDao.Properties.ParentSessionId.eq(0L),
                SessionDao.Properties.IsActive.eq(true)
        ).buildCount();
    }


    @Override
    public void onResume() {
        // The receiver is registered here and unregistered in onPause, so broadcasts only reach
        // the fragment while it is resumed.
        super.onResume();
        getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_SpeakersUpdated"));

        // The date and time formatters use the device locale's SHORT styles, and "E" gives the
        // abbreviated day name.
        dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
        dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
        dfDayOfWeek = new SimpleDateFormat("E");

        // All three formatters use the selected event's time zone, so session times show in
        // event-local time rather than device time. This assumes an event is selected whenever the
        // fragment resumes.
        dfDate.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
        dfTime.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
        dfDayOfWeek.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());

        // SRC_ATOP keeps each drawable's shape and alpha and replaces its colour with the branding
        // colour. The unselected variants keep their original colours.
        brandingColor = getBrandingColor();
        selected.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        parentSelected.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        emailDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        phoneDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        websiteDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        twitterDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        // The tinted drawables are assigned to the icons here because the drawables only exist
        // after onActivityCreated.
        emailIcon.setImageDrawable(emailDrawable);
        phoneIcon.setImageDrawable(phoneDrawable);
        websiteIcon.setImageDrawable(websiteDrawable);
        twitterIcon.setImageDrawable(twitterDrawable);

        // Runs last because session rows need the formatters and the tinted drawables prepared
        // above.
        loadDetails();
    }


    @Override
    public void onPause() {
        // Unregisters before calling super, pairing with the registration in onResume.
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }


    //********************************************************************************************
    //
    // custom methods
    //
    //********************************************************************************************

    public void loadDetails() {
        // Rebuilds the entire page from the current speaker. It is called on resume, after session
        // toggles and from the update receiver, and returns quietly when detached or when no event
        // is selected.
        if (getActivity() == null) {
            return;
        }

        Event event =  getApplicationManager().getSelectedEvent();
        if (event == null) {
            return;
        }

        // Uses the cached record when there is one. A null result sends control to the else branch
        // at the end, which hides the content.
        Speaker item = getSpeaker();
        if (getActivity() != null && item != null) {
            innerContainer.setVisibility(View.VISIBLE);

            name.setText(item.getName());
            // Missing data can arrive as an empty string or the literal text "null"; both count as
            // absent here.
            if (TextUtils.isEmpty(item.getTitle()) || item.getTitle().equals("null")) {
                title.setVisibility(View.GONE);
            }
            else {
                title.setText(item.getTitle());
                title.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(item.getCompany()) || item.getCompany().equals("null")) {
                company.setVisibility(View.GONE);
            }
            else {
                company.setText(item.getCompany());
                company.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(item.getBio()) || item.getBio().equals("null")) {
                bio.setVisibility(View.GONE);
            }
            else {
                // The bio is stored as HTML; it is converted to styled text and trimmed before
                // display.
                bio.setText(Tools.trim(Html.fromHtml(item.getBio())));
                bio.setVisibility(View.VISIBLE);
            }

            //resources
            List<Handout> resources = getApplicationManager().getDaoSession().getHandoutDao().queryBuilder().where(
                    HandoutDao.Properties.SessionId.eq(speakerId),
                    HandoutDao.Properties.IsActive.eq(true)
            ).orderAsc(HandoutDao.Properties.Name).list();
            // The list holds active handouts whose SessionId column equals speakerId, sorted by
            // name. When the list is empty, the final else hides the whole resources section.
            if (resources.size() > 0) {
                ESAccountManager accountManager = ESAccountManager.getInstance();
                // Access gate: it applies only when the event has a resource requirement ID. The
                // handout list is then replaced by a message if the user is not logged in or the
                // account manager denies access to that requirement.
                if (!TextUtils.isEmpty(event.getSessionResourceRequirementId()) &&
                        (!accountManager.isLoggedIn(getActivity()) || !accountManager.canAccessResource(event.getId(), null, event.getSessionResourceRequirementId()))) {
                    resourcesHeader.setVisibility(View.VISIBLE);
                    resourcesItemsContainer.setVisibility(View.GONE);
                    resourcesNoItems.setVisibility(View.VISIBLE);
                    // The message text depends on login state. In both cases the [resources]
                    // placeholder is replaced with the lower-cased collective resource term.
                    if (!accountManager.isLoggedIn(getActivity())) {
                        resourcesNoItems.setText(
                                getString(R.string.AccessDeniedResourcesNotLoggedIn).replace(
                                        "[resources]",
                                        EventTerminologyHelper.INSTANCE.getResourceName(
                                                ApplicationManager.getInstance(),
                                                TerminologyStyle.COLLECTIVE).toLowerCase()
                                )
                        );
                    }
                    else {
                        resourcesNoItems.setText(
                                getString(R.string.AccessDeniedResources).replace(
                                        "[resources]",
                                        EventTerminologyHelper.INSTANCE.getResourceName(
                                                ApplicationManager.getInstance(),
                                                TerminologyStyle.COLLECTIVE).toLowerCase()
                                )
                        );
                    }
                }
                else {
                    // Old rows are cleared first because loadDetails runs repeatedly on the same
                    // view.
                    resourcesItemsContainer.removeAllViews();
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout listItemLayout;
                    TextView handoutName, handoutDetails;
                    for (Handout resource : resources) {
                        // Handouts with a null or "null" file URL get no row. If every handout is
                        // skipped, the header still shows over an empty container.
                        if (resource.getFileUrl() != null && !resource.getFileUrl().equals("null")) {
                            listItemLayout = (LinearLayout) inflater.inflate(R.layout.listitem_related_resource, innerContainer, false);
                            handoutName = (TextView) listItemLayout.findViewById(R.id.handoutName);
                            handoutDetails = (TextView) listItemLayout.findViewById(R.id.handoutDetails);

                            handoutName.setText(resource.getName());

                            // The description line is hidden when the about text is empty or
                            // "null".
                            if (TextUtils.isEmpty(resource.getAboutContent()) || resource.getAboutContent().equals("null")) {
                                handoutDetails.setVisibility(View.GONE);
                            } else {
                                handoutDetails.setText(resource.getAboutContent());
                                handoutDetails.setVisibility(View.VISIBLE);
                            }

                            listItemLayout.setFocusable(true);
                            // The file URL is stored as the row's tag, and the click handler reads
                            // it back from the view.
                            listItemLayout.setTag(resource.getFileUrl());
                            listItemLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        String url = (String) v.getTag();
                                        Uri uri = null;
                                        try {
                                            uri = Uri.parse(url.startsWith("http") ? url : "http://" + url);
                                        } catch (Exception ex) {
                                            Log.w(TAG, "Unable to open resources: " + ex.getMessage());
                                            // The stack trace is printed only when the exception
                                            // has no message, since the warning above would
                                            // otherwise show nothing useful.
                                            if (ex.getMessage() == null) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        // uri is null only if parsing threw. In that case a toast
                                        // using the singular resource term is shown instead of
                                        // launching.
                                        if (uri != null) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intent);
                                        } else if (getActivity() != null) {
                                            Toast.makeText(
                                                    getActivity(),
                                                    getString(R.string.ErrorUnableToLoadAsset)
                                                            .replace("[resource]", EventTerminologyHelper.INSTANCE.getResourceName(
                                                                    getApplicationManager(),
                                                                    TerminologyStyle.SINGULAR
                                                            ).toLowerCase()),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    } catch (Exception ex) {
                                        // The outer catch covers failures in startActivity, such
                                        // as ActivityNotFoundException when no app can view the
                                        // URI, and shows the same toast.
                                        Log.w(TAG, "Unable to open resources: " + ex.getMessage());
                                        if (ex.getMessage() == null) {
                                            ex.printStackTrace();
                                        }
                                        if (getActivity() != null) {
                                            Toast.makeText(
                                                    getActivity(),
                                                    getString(R.string.ErrorUnableToLoadAsset)
                                                            .replace("[resource]", EventTerminologyHelper.INSTANCE.getResourceName(
                                                                    getApplicationManager(),
                                                                    TerminologyStyle.SINGULAR
                                                            ).toLowerCase()),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    }
                                }
                            });

                            resourcesItemsContainer.addView(listItemLayout);
                        }
                    }
                    // The header's [Resources] placeholder is filled with the collective resource
                    // term, without lower-casing.
                    resourcesHeader.setVisibility(View.VISIBLE);
                    resourcesHeader.setText(
                            getString(R.string.RelatedResourcesHeader).replace(
                                    "[Resources]",
                                    EventTerminologyHelper.INSTANCE.getResourceName(
                                            getApplicationManager(),
                                            TerminologyStyle.COLLECTIVE
                                    )
                            )
                    );
                    resourcesItemsContainer.setVisibility(View.VISIBLE);
                    resourcesNoItems.setVisibility(View.GONE);
                }
            }
            else {
                // No handouts at all: the header, the list and the message are all hidden.
                resourcesHeader.setVisibility(View.GONE);
                resourcesItemsContainer.setVisibility(View.GONE);
                resourcesNoItems.setVisibility(View.GONE);
            }

            // A contact value must be non-null, longer than one character after trimming, and not
            // "null". For example, " x " trims to "x" of length 1 and the row is hidden.
            if (item.getEmail() == null || item.getEmail().trim().length() <= 1 || item.getEmail().equals("null")) {
                emailRow.setVisibility(View.GONE);
            }
            else {
                // The row's click listener reads this displayed text back, so the address opened
                // is the one shown.
                email.setText(item.getEmail());
                emailRow.setVisibility(View.VISIBLE);
                emailRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Uri uri = null;
                            try {
                                // Builds a mailto URI from the displayed address, and ACTION_VIEW
                                // hands it to a mail app.
                                uri = Uri.parse("mailto:" + email.getText().toString());
                            } catch (Exception ex) {
                                Log.w(TAG, "Unable to parse speaker's email: " + ex.getMessage());
                                if (ex.getMessage() == null) {
                                    ex.printStackTrace();
                                }
                            }
                            if (uri != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } else if (getActivity() != null) {
                                // The toast is shown only while still attached, because getString
                                // and the toast need the activity.
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadEmail), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            Log.w(TAG, "Unable to open a new email message: " + ex.getMessage());
                            if (ex.getMessage() == null) {
                                ex.printStackTrace();
                            }
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadEmail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

            // Same visibility rule as email: non-null, longer than one trimmed character, and not
            // "null".
            if (item.getPhone() == null || item.getPhone().trim().length() <= 1 || item.getPhone().equals("null")) {
                phoneRow.setVisibility(View.GONE);
            }
            else {
                phone.setText(item.getPhone());
                phoneRow.setVisibility(View.VISIBLE);
                phoneRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Uri uri = null;
                            try {
                                // The number is taken from the displayed text and prefixed with
                                // the tel: scheme.
                                uri = Uri.parse("tel:" + phone.getText().toString());
                            } catch (Exception ex) {
                                Log.w(TAG, "Unable to parse speaker's phone number: " + ex.getMessage());
                                if (ex.getMessage() == null) {
                                    ex.printStackTrace();
                                }
                            }
                            if (uri != null) {
                                // ACTION_DIAL opens the dialer with the number filled in; it does
                                // not place the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                startActivity(intent);
                            } else if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToDialNumber), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            Log.w(TAG, "Unable to parse speaker's phone number: " + ex.getMessage());
                            if (ex.getMessage() == null) {
                                ex.printStackTrace();
                            }
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToDialNumber), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

            // Same visibility rule as the other contact fields. The tag is cleared on the
            // TextView, while the click listener reads the tag on twitterRow.
            if (item.getTwitter() == null || item.getTwitter().trim().length() <= 1 || item.getTwitter().equals("null")) {
                twitter.setTag(null);
                twitterRow.setVisibility(View.GONE);
            }
            else {
                //remove leading @
                String twitterHandle;
                // Strips one leading @. For example, "@name" becomes "name" and "@@name" becomes
                // "@name". The handle is then shown with a single @ prefixed.
                if (item.getTwitter().startsWith("@")) {
                    twitterHandle = item.getTwitter().substring(1, item.getTwitter().length());
                }
                else {
                    twitterHandle = item.getTwitter();
                }
                twitter.setText("@" + twitterHandle);
                // The bare handle is stored on the row so the click listener can build the profile
                // URL from it.
                twitterRow.setTag(twitterHandle);
                twitterRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String user = (String) v.getTag();
                            Uri uri = null;
                            try {
                                // The profile URL is the handle appended to the public Twitter
                                // address.
                                uri = Uri.parse("https://twitter.com/" + user);
                            } catch (Exception ex) {
                                Log.w(TAG, "Unable to open twitter profile: " + ex.getMessage());
                                if (ex.getMessage() == null) {
                                    ex.printStackTrace();
                                }
                            }

                            if (uri != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } else if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            Log.w(TAG, "Unable to open twitter profile: " + ex.getMessage());
                            if (ex.getMessage() == null) {
                                ex.printStackTrace();
                            }
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                // The row is made visible only after its listener is attached.
                twitterRow.setVisibility(View.VISIBLE);
            }

            // Same visibility rule as the other contact fields.
            if (item.getWebsiteUrl() == null || item.getWebsiteUrl().trim().length() <= 1 || item.getWebsiteUrl().equals("null")) {
                websiteRow.setVisibility(View.GONE);
            }
            else {
                website.setText(item.getWebsiteUrl());
                websiteRow.setVisibility(View.VISIBLE);
                websiteRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String url = website.getText().toString();
                            if (url != null) {
                                url = url.startsWith("http") ? url : "http://" + url;
                            }
                            Uri uri = null;
                            try {
                                uri = Uri.parse(url);
                            } catch (Exception ex) {
                                Log.w(TAG, "Unable to parse speaker's website: " + ex.getMessage());
                                if (ex.getMessage() == null) {
                                    ex.printStackTrace();
                                }
                            }
                            if (uri != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } else if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            Log.w(TAG, "Unable to open speaker's website: " + ex.getMessage());
                            if (ex.getMessage() == null) {
                                ex.printStackTrace();
                            }
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

            // For the custom fields only emptiness is checked, so any non-empty value, including
            // the text "null", shows the row.
            if (!TextUtils.isEmpty(item.getCustom1())) {
                if (!TextUtils.isEmpty(getApplicationManager().getSelectedEvent().getSpeakerCustom1Label())) {
                    custom1Label.setText(getApplicationManager().getSelectedEvent().getSpeakerCustom1Label());
                    custom1Label.setVisibility(View.VISIBLE);
                }
                else {
                    // INVISIBLE rather than GONE keeps the label's space in the row layout when
                    // the event defines no label.
                    custom1Label.setVisibility(View.INVISIBLE);
                }

                custom1.setText(item.getCustom1());
                custom1Row.setVisibility(View.VISIBLE);
            }
            else {
                // An empty custom value hides the whole row, label included.
                custom1Row.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(item.getCustom2())) {
                if (!TextUtils.isEmpty(getApplicationManager().getSelectedEvent().getSpeakerCustom2Label())) {
                    custom2Label.setText(getApplicationManager().getSelectedEvent().getSpeakerCustom2Label());
                    custom2Label.setVisibility(View.VISIBLE);
                }
                else {
                    custom2Label.setVisibility(View.INVISIBLE);
                }

                custom2.setText(item.getCustom2());
                custom2Row.setVisibility(View.VISIBLE);
            }
            else {
                custom2Row.setVisibility(View.GONE);
            }

            // The contact section is hidden only when all six rows are GONE. This depends on every
            // row's visibility having been set earlier in this same call.
            if (emailRow.getVisibility() == View.GONE &&
                    phoneRow.getVisibility() == View.GONE &&
                    websiteRow.getVisibility() == View.GONE &&
                    twitterRow.getVisibility() == View.GONE &&
                    custom1Row.getVisibility() == View.GONE &&
                    custom2Row.getVisibility() == View.GONE) {
                contactInfoHeader.setVisibility(View.GONE);
                contactInfoContainer.setVisibility(View.GONE);
            }
            else {
                contactInfoHeader.setVisibility(View.VISIBLE);
                contactInfoContainer.setVisibility(View.VISIBLE);
            }

            // The avatar gets the photo URL plus first and last name, along with the pixel sizes
            // read in onActivityCreated.
            avatar.setAvatar(
                    item.getPhotoUrl(),
                    item.getFirstName(),
                    item.getLastName(),
                    photoSize,
                    initialsTextSize,
                    false
            );

            //set up sessions
            SessionSpeakerDao sessionSpeakerDao = getApplicationManager().getDaoSession().getSessionSpeakerDao();
            // Sessions are found in two steps: the join rows for this speaker give session IDs,
            // then the active sessions with those IDs are loaded and sorted by start time, then
            // end time.
            SessionDao sessionDao = getApplicationManager().getDaoSession().getSessionDao();

            List<SessionSpeaker> sessionSpeakerList = sessionSpeakerDao.queryBuilder().where(
                    SessionSpeakerDao.Properties.SpeakerId.eq(speakerId)
            ).list();

            // Collects the session IDs from the speaker's join rows for the IN query below.
            ArrayList<Long> sessionIds = new ArrayList<Long>();
            for (SessionSpeaker sessionSpeaker: sessionSpeakerList) {
                sessionIds.add(sessionSpeaker.getSessionId());
            }

            List<Session> sessions = sessionDao.queryBuilder().where(
                    SessionDao.Properties.Id.in(sessionIds),
                    SessionDao.Properties.IsActive.eq(true)
            ).orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.EndTime).list();

            // The list shows with two or more sessions, or with one session when no sessionId was
            // passed. With one session and sessionId 42 it is hidden, and with zero sessions it is
            // always hidden.
            if (sessions.size() > 1 || (sessions.size() == 1 && sessionId == 0)) {
                sessionsItemsContainer.removeAllViews();

                // Looks up this event's navigation entry whose icon is "schedule"; unique()
                // expects at most one match. Its title is set on sessionsHeader when found.
                NavMenuItem navMenuTitleItem = getApplicationManager().getDaoSession().getNavMenuItemDao().queryBuilder().where(
                        NavMenuItemDao.Properties.EventId.eq(item.getEventId()),
                        NavMenuItemDao.Properties.Icon.eq("schedule")
                ).unique();
                if (navMenuTitleItem != null) {
                    sessionsHeader.setText(navMenuTitleItem.getTitle());
                }

                // Maps session ID to the name of that session's featured tag and is used below for
                // the badge on each row.
                Map<Long, String> tagMap = buildTagMap(sessions);

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout listItemLayout;
                ImageView sessionToggle;
                TextView sessionNameTextView, sessionDateTextView, sessionLocationTextView, featuredTextView;
                for (final Session session : sessions) {
                    // Rows are inflated against sessionsItemsContainer for layout parameters but
                    // added to it explicitly at the end of the loop.
                    listItemLayout = (RelativeLayout) inflater.inflate(R.layout.listitem_related_session, sessionsItemsContainer, false);

                    sessionToggle = (ImageView) listItemLayout.findViewById(R.id.sessionToggle);
                    sessionNameTextView = (TextView) listItemLayout.findViewById(R.id.sessionName);
                    sessionDateTextView = (TextView) listItemLayout.findViewById(R.id.sessionDate);
                    sessionLocationTextView = (TextView) listItemLayout.findViewById(R.id.sessionLocation);
                    featuredTextView = (TextView) listItemLayout.findViewById(R.id.featured);

                    listItemLayout.setFocusable(true);
                    // Keyed tag holding the session ID. The row click reads it back and opens the
                    // session detail screen.
                    listItemLayout.setTag(R.id.scheduleListItemId, session.getId());
                    listItemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This local sessionId shadows the field of the same name.
                            Long sessionId = (Long) v.getTag(R.id.scheduleListItemId);
                            if (sessionId != null) {
                                openSessionDetails(sessionId);
                            }
                        }
                    });


                    // Stays 0 when the count query has not been built, so the session is then
                    // treated as having no sub-sessions.
                    long countSubSessions = 0;
                    if (getChildSessions != null) {
                        //noinspection SuspiciousMethodCalls
                        getChildSessions.setParameter(0, session.getId());
                        countSubSessions = getChildSessions.count();
                    }

                    final String sessionName = session.getName();

                    // Picks one of four images: the parent or plain variant by child count, and
                    // the selected or unselected variant by interest level 1. For example, a
                    // session with interest 1 and 3 children gets parentSelected.
                    if (countSubSessions > 0) {
                        if (session.getInterestLevel() == 1 ) {
                            sessionToggle.setImageDrawable(parentSelected);
                        }
                        else {
                            sessionToggle.setImageDrawable(parentUnselected);
                        }
                    }
                    else {
                        if (session.getInterestLevel() == 1) {
                            sessionToggle.setImageDrawable(selected);
                        }
                        else {
                            sessionToggle.setImageDrawable(unselected);
                        }
                    }

                    // The ID and the current level are kept in tags so repeated taps read the
                    // latest state stored on the view.
                    sessionToggle.setTag(R.id.scheduleListItemId, session.getId());
                    sessionToggle.setTag(R.id.scheduleListItemIsSelected, session.getInterestLevel());
                    // Parent sessions ask for confirmation first, because accepting also changes
                    // every active child session.
                    if (countSubSessions > 0) {
                        // will show dialog to prompt what to do regarding sub-sessions
                        sessionToggle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    final Long sessionId = (Long) v.getTag(R.id.scheduleListItemId);
                                    final Integer currentInterestLevel = (Integer) v.getTag(R.id.scheduleListItemIsSelected);
                                    // Maps level 0 to 1 and any other value to 0. A level of 2
                                    // therefore becomes 0 here, while the plain toggle below would
                                    // turn it into 1.
                                    final Integer newInterestLevel = currentInterestLevel == 0 ? 1 : 0;

                                    // Removal text is used when the current level is 1, otherwise
                                    // add text. Both placeholders are filled with the sub-session
                                    // term and the parent's name.
                                    String bodyText = currentInterestLevel == 1 ?
                                            getResources().getString(R.string.RemoveChildSessions) :
                                            getResources().getString(R.string.AddChildSessions);
                                    bodyText = bodyText.replace("[sub-sessions]", childSessionsLabel)
                                            .replace("[parentSessionName]", sessionName);
                                    final int confirmText = currentInterestLevel == 1 ?
                                        R.string.Remove : R.string.Add;

                                    // The clicked view is captured so the dialog callback can
                                    // update its image and tag after confirmation.
                                    final ImageView imageView = (ImageView) v;

                                    // The cancel button only closes the dialog, and no state
                                    // changes.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setMessage(bodyText);
                                    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // user clicked cancel
                                        }
                                    });
                                    // Order on confirm: persist the parent's level, apply the same
                                    // level to its children, update the icon and tag, give haptic
                                    // feedback, then reload the whole page.
                                    builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // user clicked add/remove button
                                            updateSessionSelection(sessionId, sessionName, newInterestLevel);
                                            // Children are queried fresh by parent ID and limited
                                            // to active sessions.
                                            updateChildSessionsSelection(sessionId, newInterestLevel);
                                            imageView.setImageDrawable(newInterestLevel == 1 ? parentSelected : parentUnselected);
                                            imageView.setTag(R.id.scheduleListItemIsSelected, newInterestLevel);
                                            imageView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                            // Reloading rebuilds every row, so the icon change
                                            // made just above is replaced by freshly built views.
                                            loadDetails();
                                        }
                                    });
                                    builder.show();

                                }
                                catch (Exception ex) {
                                    // Failures are logged only; the user sees no message.
                                    Log.e(TAG, "Exception caught while attempting to update session selection: " + ex.getMessage());
                                    if (ex.getMessage() == null) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                    else {
                        // standard behaviour
                        sessionToggle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Long sessionId = (Long) v.getTag(R.id.scheduleListItemId);
                                    Integer currentInterestLevel = (Integer) v.getTag(R.id.scheduleListItemIsSelected);
                                    // Maps level 1 to 0 and any other value to 1.
                                    Integer newInterestLevel = currentInterestLevel == 1 ? 0 : 1;

                                    // Records the change in analytics and persists it through the
                                    // application manager.
                                    updateSessionSelection(sessionId, sessionName, newInterestLevel);

                                    ((ImageView) v).setImageDrawable(newInterestLevel == 1 ? selected : unselected);
                                    v.setTag(R.id.scheduleListItemIsSelected, newInterestLevel);
                                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                    // Rebuilds the whole page, including the row that was tapped.
                                    loadDetails();
                                }
                                catch (Exception ex) {
                                    Log.e(TAG, "Exception caught while attempting to update session selection: " + ex.getMessage());
                                    if (ex.getMessage() == null) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                    sessionNameTextView.setText(session.getName());

                    // Builds the abbreviated day, short date, start time, an en dash and the end
                    // time. The &ndash; entity becomes a dash when the text is passed through
                    // Html.fromHtml.
                    sb.setLength(0);
                    sb.append(dfDayOfWeek.format(session.getStartTime()));
                    sb.append(" ");
                    sb.append(dfDate.format(session.getStartTime()));
                    sb.append(" ");
                    sb.append(dfTime.format(session.getStartTime()));
                    sb.append(" &ndash; ");
                    sb.append(dfTime.format(session.getEndTime()));
                    sessionDateTextView.setText(Html.fromHtml(sb.toString()));

                    // The location is hidden when it is null or "null"; an empty string still gets
                    // a visible, blank line.
                    if (session.getLocation() == null || session.getLocation().equals("null")) {
                        sessionLocationTextView.setVisibility(View.GONE);
                    }
                    else {
                        sessionLocationTextView.setText(session.getLocation());
                        sessionLocationTextView.setVisibility(View.VISIBLE);
                    }

                    // Only sessions in the tag map get a badge. The badge shows the featured tag's
                    // name, with its background and text tinted in the branding colour.
                    if (tagMap.containsKey(session.getId())) {
                        featuredTextView.setVisibility(View.VISIBLE);
                        featuredTextView.setText(tagMap.get(session.getId()));
                        featuredTextView.getBackground().setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP);
                        featuredTextView.setTextColor(getBrandingColor());
                    }
                    else {
                        featuredTextView.setVisibility(View.GONE);
                    }

                    // Each finished row is added in query order, which follows the start and end
                    // time sort above.
                    sessionsItemsContainer.addView(listItemLayout);
                }

                sessionsHeader.setVisibility(View.VISIBLE);
                // Sets the final header text from RelatedSessionsHeader with [Sessions] replaced
                // by the collective session term, overwriting any title set from the navigation
                // entry.
                sessionsHeader.setText(
                        getString(R.string.RelatedSessionsHeader).replace(
                                "[Sessions]",
                                EventTerminologyHelper.INSTANCE.getSessionName(
                                        getApplicationManager(),
                                        TerminologyStyle.COLLECTIVE
                                )
                        )
                );
                sessionsItemsContainer.setVisibility(View.VISIBLE);
            }
            else {
                // Hidden when the sessions count rule above fails.
                sessionsHeader.setVisibility(View.GONE);
                sessionsItemsContainer.setVisibility(View.GONE);
            }

            // Runs after the main fields so that custom items and the share text reflect the
            // speaker just shown.
            loadRelatedCustomItems();
            setShareIntent();
        }
        else {
            // No speaker could be loaded: all content is hidden, and outside tablet mode a short
            // error toast is also shown.
            innerContainer.setVisibility(View.GONE);

            if (!getApplicationManager().isTabletMode()) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    private void loadRelatedCustomItems() {
        // Returns quietly when detached or when no speaker is loaded.
        if (getActivity() == null) {
            return;
        }

        Speaker item = getSpeaker();
        if (item == null) {
            return;
        }

        // The container is hidden first, so a speaker without related IDs never shows items left
        // over from a previous speaker.
        customItemsContainer.setVisibility(View.GONE);
        if (TextUtils.isEmpty(item.getRelatedCustomItemIds())) {
            return;
        }

        // Passes the container and the raw related-ID string to the base class, which fills the
        // container.
        super.loadRelatedCustomItems(customItemsContainer, item.getRelatedCustomItemIds());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menu and takes the share provider from its share item so setShareIntent can
        // update it.
        inflater.inflate(R.menu.speakerdetail, menu);
        shareMenuItem = menu.findItem(R.id.share);
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);
        // The share intent is set here only when the speaker is already cached; otherwise the next
        // loadDetails sets it once the provider exists.
        if (this._speaker != null) {
            setShareIntent();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void openSessionDetails(Long sessionId) {
        // Opens the session detail screen, passing the session ID in the "SessionID" extra.
        Intent intent = new Intent(getActivity(), SessionDetailActivity.class);
        intent.putExtra("SessionID", sessionId);
        startActivity(intent);
    }


    private void updateSessionSelection(Long sessionId, String sessionName, Integer interestLevel) {
        // Does nothing without a selected event, because the event ID is needed to store the flag.
        if (getApplicationManager().getSelectedEvent() == null) {
            return;
        }

        // Analytics is logged before the flag is stored.
        Analytics.logEvent_sessions_interestLevelChanged(
                getApplicationManager().getSelectedEvent(),
                sessionId,
                sessionName,
                interestLevel
        );
        getApplicationManager().updateSessionFlag(
                sessionId,
                getApplicationManager().getSelectedEvent().getId(),
                interestLevel
        );
    }

    private void updateChildSessionsSelection(Long sessionId, Integer interestLevel) {
        // Does nothing without a selected event.
        if (getApplicationManager().getSelectedEvent() == null) {
            return;
        }

        // Only active direct children of the given session are loaded and passed to the bulk
        // update with the parent ID and event ID.
        List<Session> childSessionList = getApplicationManager().getDaoSession().getSessionDao().queryBuilder().where(
                SessionDao.Properties.ParentSessionId.eq(sessionId),
                SessionDao.Properties.IsActive.eq(true)
        ).list();

        getApplicationManager().bulkUpdateSessionFlags(
                childSessionList,
                sessionId,
                getApplicationManager().getSelectedEvent().getId(),
                interestLevel
        );
    }


    public Map<Long,String> buildTagMap(List<Session> sessions) {

        // A null list is rejected, while an empty list returns an empty map.
        if (sessions == null) {
            throw new IllegalArgumentException("Session list is required");
        }

        Map<Long,String> map = new HashMap<>();

        TagDao tagDao = getApplicationManager().getDaoSession().getTagDao();

        // For each session the first tag whose group role is "featured" wins, and break skips the
        // rest. For example, with tags A (role "track"), B (featured) and C (featured), the map
        // gets B's name.
        for(Session session : sessions) {

            List<SessionTag> sessionTags = session.getTags();
            for (SessionTag sessionTag : sessionTags) {
                // Tag rows are loaded by ID, and a tag that cannot be loaded is skipped.
                Tag tag = tagDao.load(sessionTag.getTagId());
                if (tag != null) {

                    try {
                        TagGroup tagGroup = tag.getTagGroup();
                        if (tagGroup != null && tagGroup.getRole() != null && tagGroup.getRole().equals("featured")) {
                            map.put(session.getId(), tag.getName());
                            break;
                        }
                    }catch(Exception ex) {
                        Log.w(TAG, "Unable to check tag featured status: " + ex.getMessage());
                        if (ex.getMessage() == null) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        return map;
    }


    /**
     * Switches to another speaker without reloading the views. The cache is cleared so the next
     * loadDetails or getSpeaker call reads the new record, and the scroll position goes back to
     * the top.
     */
    public void setSpeakerId(Long id) {
        this.speakerId = id;
        _speaker = null;
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }


    /**
     * Lazy load: a null result is not cached, so the next call queries the database again.
     */
    private Speaker getSpeaker() {
        if (this._speaker == null) {
            this._speaker = getApplicationManager().getDaoSession().getSpeakerDao().load(speakerId);
        }
        return this._speaker;
    }


    private void setShareIntent() {
        // Does nothing until the options menu has created the provider.
        if (shareActionProvider == null) {
            return;
        }

        Speaker item = getSpeaker();

        if (item != null) {
            // Plain-text share intent with the speaker's name as the subject.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, item.getName());

            StringBuilder sb = new StringBuilder();
            sb.append(item.getName());
            sb.append("\n");
            // Fields that may hold HTML are converted to plain text with
            // Html.fromHtml(...).toString().
            if (!TextUtils.isEmpty(item.getTitle()) && !item.getTitle().equals("null")) {
                sb.append(Html.fromHtml(item.getTitle()).toString());
                sb.append("\n");
            }
            if (!TextUtils.isEmpty(item.getCompany()) && !item.getCompany().equals("null")) {
                sb.append(Html.fromHtml(item.getCompany()).toString());
                sb.append("\n");
            }
            // A blank line separates the name block from the bio and contact lines.
            sb.append("\n");

            if (!TextUtils.isEmpty(item.getBio()) && !item.getBio().equals("null")) {
                sb.append(Html.fromHtml(item.getBio()).toString());
                sb.append("\n\n");
            }

            // Unlike the contact rows on screen, any non-empty value other than "null" is included
            // here, even a single character.
            if (!TextUtils.isEmpty(item.getEmail()) && !item.getEmail().equals("null")) {
                sb.append(getString(R.string.SpeakerEmailHeading));
                sb.append(" ");
                sb.append(Html.fromHtml(item.getEmail()).toString());
                sb.append("\n");
            }

            if (!TextUtils.isEmpty(item.getPhone()) && !item.getPhone().equals("null")) {
                sb.append(getString(R.string.SpeakerPhoneHeading));
                sb.append(" ");
                sb.append(Html.fromHtml(item.getPhone()).toString());
                sb.append("\n");
            }

            if (!TextUtils.isEmpty(item.getTwitter()) && !item.getTwitter().equals("null")) {
                sb.append(getString(R.string.SpeakerTwitterHeading));
                sb.append(" ");
                sb.append(Html.fromHtml(item.getTwitter()).toString());
                sb.append("\n");
            }

            if (!TextUtils.isEmpty(item.getWebsiteUrl()) && !item.getWebsiteUrl().equals("null")) {
                sb.append(getString(R.string.SpeakerWebsiteHeading));
                sb.append(" ");
                sb.append(Html.fromHtml(item.getWebsiteUrl()).toString());
                sb.append("\n");
            }

            // The base class supplies the text for related custom items, which is appended only
            // when it is non-empty.
            if (item.getRelatedCustomItemIds() != null) {
                String shareContent = getRelatedCustomItemsShareContent(item.getRelatedCustomItemIds());
                if (!TextUtils.isEmpty(shareContent)) {
                    sb.append(shareContent);
                }
            }

            //add the speaker's sessions
            sb.append("\nSession Participation\n");
            // Uses the same two-step lookup as loadDetails, but without sorting, so sessions
            // appear in whatever order the query returns them.
            SessionSpeakerDao sessionSpeakerDao = getApplicationManager().getDaoSession().getSessionSpeakerDao();
            SessionDao sessionDao = getApplicationManager().getDaoSession().getSessionDao();

            List<SessionSpeaker> sessionSpeakerList = sessionSpeakerDao.queryBuilder().where(
                    SessionSpeakerDao.Properties.SpeakerId.eq(speakerId)
            ).list();

            ArrayList<Long> sessionIds = new ArrayList<Long>();
            for (SessionSpeaker sessionSpeaker: sessionSpeakerList) {
                sessionIds.add(sessionSpeaker.getSessionId());
            }

            // The formatters used below are the ones created in onResume.
            List<Session> sessions = sessionDao.queryBuilder().where(
                    SessionDao.Properties.Id.in(sessionIds),
                    SessionDao.Properties.IsActive.eq(true)
            ).list();

            for (final Session session: sessions) {
                sb.append(session.getName());
                sb.append("\n");

                sb.append(dfDayOfWeek.format(session.getStartTime()));
                sb.append(" ");
                sb.append(dfDate.format(session.getStartTime()));
                sb.append(" ");
                sb.append(dfTime.format(session.getStartTime()));
                // A plain " -- " separator is used because the share text is not passed through
                // HTML.
                sb.append(" -- ");
                sb.append(dfTime.format(session.getEndTime()));

                // The location line is added only when the value is non-null and not "null".
                if (session.getLocation() != null && !session.getLocation().equals("null")) {
                    sb.append("\n");
                    sb.append(session.getLocation());
                }

                sb.append("\n");
            }

            // The assembled text becomes the message body.
            intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

            // Replaces any earlier intent on the provider, so the share action always carries the
            // latest speaker.
            shareActionProvider.setShareIntent(intent);
        }
    }


    /**
     * Non-static inner receiver, so it can reach this fragment's state and call loadDetails.
     */
    public class SpeakersUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts that arrive after the fragment has detached.
            if (getActivity() == null) {
                return;
            }

            //only reload content if broadcast is for the current event
            if (getApplicationManager().getSelectedEvent() == null ||
                    intent.getLongExtra("EventID", 0L) != getApplicationManager().getSelectedEvent().getId()) {
                // A missing EventID extra reads as 0L, so it only matches an event whose ID is 0.
                return;
            }

            if (getActivity() != null) {
                Log.v(TAG, "Received broadcast notification for schedule update");
                // Reloads only when the Success extra is true (it defaults to false when absent)
                // and a speaker ID has been set.
                if (intent.getBooleanExtra("Success", false) == true) {
                    if (speakerId != 0) {
                        loadDetails();
                    }
                }
            }
        }
    }
}
