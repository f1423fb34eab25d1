/*
 * Shows one event attendee's profile by merging two local greenDAO records: a social profile
 * record found by user ID, and a roster record found by roster id or else by email address. It
 * also offers messaging, favoriting, muting and saving the person as a phone contact. Arguments
 * arrive in onCreate or later through setContent, and onResume refreshes the participation record
 * and runs loadDetails on its first call. loadDetails fills the header, bio, contact and roster
 * views, gathers the fields for the addToContacts menu item, and ends with setUpMenu, which
 * onCreateOptionsMenu also calls once the menu exists. Most contact details depend on the event's
 * profile access role, and messaging needs an approved participation record, which
 * CheckApprovalTask can refresh from the server.
 */
package com.telrerix.eventsential.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.AccountSalesPitchActivity;
import com.telrerix.eventsential.activity.ConversationDetailActivity;
import com.telrerix.eventsential.activity.HLProfileActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.SocialExternalIdentity;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.greendao.UserRole;
import com.telrerix.eventsential.greendao.dao.SocialExternalIdentityDao;
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.greendao.dao.UserRoleDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.model.ESAccountInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The layout has two independent blocks: a profile block (header, bio, contact rows, external
 * identities) fed by socialProfileRecord, and a roster block fed by attendeeRosterRecord. Each
 * block has its own avatar, email, phone and website rows, and either block can be hidden alone.
 */
public class SocialProfileFragment extends BaseFragment {

    private static final String TAG = "SocialProfileFragment";

    /**
     * Icons loaded and tinted with the branding color in onActivityCreated; the phone, website and
     * email drawables are each set on both a profile icon and a roster icon, so the two views
     * share one Drawable instance and one color filter.
     */
    private Drawable facebookDrawable;
    private Drawable twitterDrawable;
    private Drawable higherLogicDrawable;
    private Drawable linkedInDrawable;
    private Drawable likesDrawable;
    private Drawable emailDrawable;
    private Drawable messageDrawable;
    private Drawable phoneDrawable;
    private Drawable postsDrawable;
    private Drawable websiteDrawable;
    /**
     * Overlay that loadDetails makes visible when the signed-in user lacks the event's profile
     * access role; its large text depends on whether the user is logged in.
     */
    private FrameLayout accessDenied;
    private TextView accessDeniedLargeText;
    private TextView accessDeniedSmallText;
    /**
     * Wraps the bio and the tap-to-contact details; it is visible only when showStubOnly has been
     * cleared.
     */
    private LinearLayout bioContainer;
    /**
     * Banner shown while the profile's id is in the muted list; tapping it opens the unmute
     * prompt, and setMuteStatus toggles it directly.
     */
    private CardView mutedCard;
    private TextView likedItems;
    private TextView posts;
    private ScrollView scrollView;
    private TextView sendMessage;

    private RelativeLayout profileWebsiteContainer;
    private RelativeLayout profileEmailContainer;
    private RelativeLayout profilePhoneContainer;
    private LinearLayout headerContainer;
    private LinearLayout externalIdentitiesContainer;
    private ImageView profileEmailIcon;
    private ImageView profilePhoneIcon;
    private ImageView profileWebIcon;

    private RelativeLayout rosterWebsiteContainer;
    private RelativeLayout rosterEmailContainer;
    private RelativeLayout rosterPhoneContainer;
    private LinearLayout contactInfoContainer;
    private TextView contactInfoHeader;
    private ImageView rosterEmailIcon;
    private ImageView rosterPhoneIcon;
    private ImageView rosterWebIcon;

    private AvatarLayout profileAvatar;
    private TextView profileName;
    private TextView profileTitle;
    private TextView profileCompany;
    private TextView profileBio;
    private TextView profileEmail;
    private TextView profilePhone;
    private TextView profileWebsite;
    /**
     * Pixel sizes read from dimension resources and truncated to int; passed to both avatars so
     * profile and roster pictures render at the same size.
     */
    private int photoSize;
    private int initialsTextSize;

    private AvatarLayout rosterAvatar;
    private TextView rosterName;
    private TextView rosterTitle;
    private TextView rosterCompany;
    private LinearLayout rosterSection;
    private TextView rosterHeader;
    private TextView rosterEmail;
    private TextView rosterPhone;
    private TextView rosterWebsite;
    private LinearLayout rosterCustom1Container;
    private LinearLayout rosterCustom2Container;
    private TextView rosterCustom1;
    private TextView rosterCustom1Label;
    private TextView rosterCustom2;
    private TextView rosterCustom2Label;

    /**
     * Kept so checkApprovalStatus can skip starting a second request while one is still running.
     */
    private CheckApprovalTask checkApprovalTask;
    private LinearLayout outerContainer;

    /**
     * Roster record id; when set, loadDetails looks up a "Roster" record with this id.
     */
    private String id = null;
    /**
     * User id of the profile owner; it drives the profile lookup, external identities, messaging
     * and muting.
     */
    private String userId = null;
    /**
     * Rebuilt by each loadDetails: the profile record's email if it has one, otherwise the roster
     * record's; it is the key for favorites and for the roster lookup by email.
     */
    private String emailAddress = null;
    /**
     * Zero means no event; onCreate reads it with getLong, which yields 0 when the argument is
     * absent, and checkApprovalStatus refuses to run with 0.
     */
    private long eventId = 0;
    /**
     * Profile record of type "Profile" or of null type for userId; null means the header, bio and
     * contact sections are hidden.
     */
    private SocialProfile socialProfileRecord = null;
    private SocialProfile attendeeRosterRecord = null;
    /**
     * The signed-in user's participation in this event, reloaded on each onResume and after a
     * successful approval check; the send-message button reads it at tap time.
     */
    private SocialParticipation socialParticipation = null;
    /**
     * Null until onCreateOptionsMenu runs; setUpMenu and setMuteStatus do nothing to the menu
     * until then.
     */
    private Menu menu = null;
    /**
     * Reused buffer for the contact notes; loadDetails clears it with setLength(0) rather than
     * allocating a new one on each load.
     */
    private StringBuilder sb = null;
    /**
     * Values passed to the contacts insert screen. Profile values are written first, and roster
     * values fill only those still empty.
     */
    private String contactName = null;
    private String contactTitle = null;
    private String contactCompany = null;
    private String contactEmail = null;
    private String contactPhone = null;
    private String contactNotes = null;
    /**
     * True only until the first onResume has called loadDetails, so later resumes do not rebuild
     * the views; setContent does not set it back.
     */
    private boolean refreshContent = true;
    /**
     * Set by loadDetails when the shown person matches the signed-in user by email or user id; it
     * hides messaging, favorite and mute.
     */
    private boolean isMyProfile = false;
    /**
     * Set back to true by each loadDetails, then cleared for a person shown in the directory.
     */
    private boolean showStubOnly = true;

    /**
     * From the HideSendMessageButton argument; when true the send-message row stays hidden even if
     * the profile allows messaging.
     */
    private boolean hideSendMessageButton = false;

    /**
     * Cached account of the signed-in user; setContent clears it so the next loadDetails fetches
     * it again.
     */
    private ESAccountInfo accountInfo = null;

    /**
     * Reads the arguments bundle once; missing keys leave id and userId null, eventId 0 and
     * hideSendMessageButton false. setHasOptionsMenu is needed for onCreateOptionsMenu and
     * onOptionsItemSelected to be called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            id = args.getString("id");
            userId = args.getString("UserID");
            eventId = args.getLong("EventID");
            hideSendMessageButton = args.getBoolean("HideSendMessageButton");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container nothing is inflated, so none of the view fields get assigned and the
        // fragment shows an empty View.
        if (container == null) {
            return new View(getActivity());
        }

        View rootView = inflater.inflate(R.layout.fragment_socialprofile, container, false);
        scrollView = (ScrollView)rootView.findViewById(R.id.scrollView);
        outerContainer = (LinearLayout)rootView.findViewById(R.id.outerContainer);
        bioContainer = (LinearLayout)rootView.findViewById(R.id.bioContainer);
        mutedCard = (CardView) rootView.findViewById(R.id.mutedCard);
        sendMessage = (TextView)rootView.findViewById(R.id.sendMessage);
        likedItems = (TextView)rootView.findViewById(R.id.likedItems);
        posts = (TextView)rootView.findViewById(R.id.posts);
        accessDenied = (FrameLayout)rootView.findViewById(R.id.accessDenied);
        // The large and small texts are looked up inside the overlay, because these ids are
        // searched only within accessDenied.
        accessDeniedLargeText = (TextView)accessDenied.findViewById(R.id.largeText);
        accessDeniedSmallText = (TextView)accessDenied.findViewById(R.id.smallText);

        headerContainer = (LinearLayout) rootView.findViewById(R.id.headerContainer);
        externalIdentitiesContainer = (LinearLayout) rootView.findViewById(R.id.externalIdentitiesContainer);
        contactInfoContainer = (LinearLayout) rootView.findViewById(R.id.contactInfoContainer);
        contactInfoHeader = (TextView) rootView.findViewById(R.id.contactInfoHeader);
        profileAvatar = (AvatarLayout)rootView.findViewById(R.id.profileAvatar);
        profileName = (TextView)rootView.findViewById(R.id.profileName);
        profileTitle = (TextView)rootView.findViewById(R.id.profileTitle);
        profileCompany = (TextView)rootView.findViewById(R.id.profileCompany);
        profileBio = (TextView)rootView.findViewById(R.id.profileBio);
        profileEmail = (TextView)rootView.findViewById(R.id.profileEmail);
        profilePhone = (TextView)rootView.findViewById(R.id.profilePhone);
        profileWebsite = (TextView)rootView.findViewById(R.id.profileWebsite);
        profileEmailIcon = (ImageView)rootView.findViewById(R.id.profileEmailIcon);
        profilePhoneIcon = (ImageView)rootView.findViewById(R.id.profilePhoneIcon);
        profileWebIcon = (ImageView)rootView.findViewById(R.id.profileWebIcon);
        profileEmailContainer = (RelativeLayout) rootView.findViewById(R.id.profileEmailContainer);
        profilePhoneContainer = (RelativeLayout) rootView.findViewById(R.id.profilePhoneContainer);
        profileWebsiteContainer = (RelativeLayout) rootView.findViewById(R.id.profileWebsiteContainer);

        rosterSection = (LinearLayout)rootView.findViewById(R.id.rosterSection);
        rosterHeader = (TextView)rootView.findViewById(R.id.rosterHeader);
        rosterAvatar = (AvatarLayout)rootView.findViewById(R.id.rosterAvatar);
        rosterName = (TextView)rootView.findViewById(R.id.rosterName);
        rosterTitle = (TextView)rootView.findViewById(R.id.rosterTitle);
        rosterCompany = (TextView)rootView.findViewById(R.id.rosterCompany);
        rosterEmail = (TextView)rootView.findViewById(R.id.rosterEmail);
        rosterPhone = (TextView)rootView.findViewById(R.id.rosterPhone);
        rosterWebsite = (TextView)rootView.findViewById(R.id.rosterWeb);
        rosterCustom1 = (TextView)rootView.findViewById(R.id.rosterCustom1);
        rosterCustom1Label = (TextView)rootView.findViewById(R.id.rosterCustom1Label);
        rosterCustom2 = (TextView)rootView.findViewById(R.id.rosterCustom2);
        rosterCustom2Label = (TextView)rootView.findViewById(R.id.rosterCustom2Label);
        rosterEmailIcon = (ImageView)rootView.findViewById(R.id.rosterEmailIcon);
        rosterPhoneIcon = (ImageView)rootView.findViewById(R.id.rosterPhoneIcon);
        rosterWebIcon = (ImageView)rootView.findViewById(R.id.rosterWebIcon);
        rosterEmailContainer = (RelativeLayout)rootView.findViewById(R.id.rosterEmailContainer);
        rosterPhoneContainer = (RelativeLayout)rootView.findViewById(R.id.rosterPhoneContainer);
        rosterWebsiteContainer = (RelativeLayout)rootView.findViewById(R.id.rosterWebsiteContainer);
        rosterCustom1Container = (LinearLayout)rootView.findViewById(R.id.rosterCustom1Container);
        rosterCustom2Container = (LinearLayout)rootView.findViewById(R.id.rosterCustom2Container);

        // In tablet mode the content starts invisible and is revealed by setContent once a person
        // has been chosen.
        if (getApplicationManager().isTabletMode()) {
            outerContainer.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    /**
     * Drawables are loaded here rather than in onCreateView because the views they go on must
     * already exist and the activity is needed as context.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //
        // Drawables
        //
        messageDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_message);
        likesDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_likes);
        postsDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_posts);
        phoneDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_phone);
        websiteDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_website);
        emailDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_email);
        twitterDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_twitter);
        facebookDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_facebook);
        higherLogicDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_higherlogic);
        linkedInDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_linkedin);

        // getDimension returns pixels as a float; the cast drops the fraction, for example 72.5
        // becomes 72.
        photoSize = (int)getResources().getDimension(R.dimen.detail_photo_size);
        initialsTextSize = (int)getResources().getDimension(R.dimen.detail_initials_text_size);

        // SRC_ATOP keeps each icon's shape and paints its opaque pixels with the branding color.
        int brandingColor = getBrandingColor();
        messageDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        likesDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        postsDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        phoneDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        websiteDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        emailDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        twitterDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        facebookDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        higherLogicDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        linkedInDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        sendMessage.setCompoundDrawablesWithIntrinsicBounds(messageDrawable, null, null, null);
        likedItems.setCompoundDrawablesWithIntrinsicBounds(likesDrawable, null, null, null);
        posts.setCompoundDrawablesWithIntrinsicBounds(postsDrawable, null, null, null);
        profilePhoneIcon.setImageDrawable(phoneDrawable);
        rosterPhoneIcon.setImageDrawable(phoneDrawable);
        profileWebIcon.setImageDrawable(websiteDrawable);
        rosterWebIcon.setImageDrawable(websiteDrawable);
        profileEmailIcon.setImageDrawable(emailDrawable);
        rosterEmailIcon.setImageDrawable(emailDrawable);
    }

    /**
     * The participation record is reloaded on every resume so approval granted elsewhere takes
     * effect; the full view rebuild runs only the first time.
     */
    @Override
    public void onResume() {
        super.onResume();

        // greenDAO's unique() throws when more than one row matches; that case is logged and
        // treated as no participation, so the message button then shows the approval prompt.
        try {
            socialParticipation = getApplicationManager().getDaoSession().getSocialParticipationDao().queryBuilder()
                    .where(SocialParticipationDao.Properties.EventId.eq(eventId)).unique();
        } catch (Exception ex) {
            Log.e(TAG, "Social participation record was not unique!");
            socialParticipation = null;
        }

        if (refreshContent) {
            loadDetails();
            refreshContent = false;
        }
    }

    /**
     * Rebuilds the whole screen from the local database for the current id, userId and eventId. It
     * resets the derived state, finds the profile and roster records, works out profile access,
     * fills or hides each section, gathers the contact fields and notes, sets isMyProfile, and
     * finally updates the menu.
     */
    public void loadDetails() {

        // With no activity or no event row it returns before touching any view, so the previous
        // person's content stays on screen.
        if (getActivity() == null) {
            return;
        }

        Event event = getApplicationManager().getDaoSession().getEventDao().load(eventId);

        if (event == null) {
            return;
        }

        if (accountInfo == null) {
            accountInfo = ESAccountManager.getInstance().getAccountInfo(getActivity());
        }

        // All derived fields are cleared first so that nothing from the previously shown person
        // survives when the new lookups find nothing.
        if (attendeeRosterRecord != null) {
            attendeeRosterRecord = null;
        }
        socialProfileRecord = null;
        showStubOnly = true;
        contactNotes = null;
        contactPhone = null;
        contactEmail = null;
        contactCompany = null;
        contactTitle = null;
        contactName = null;
        emailAddress = null;

        // Removes the external identity rows from the previous load; without this, each reload
        // would append a duplicate set.
        externalIdentitiesContainer.removeAllViews();

        if (sb == null) {
            sb = new StringBuilder();
        } else {
            sb.setLength(0);
        }

        SocialProfileDao socialProfileDao = getApplicationManager().getDaoSession().getSocialProfileDao();

        // A profile of type "Profile" is preferred; a record with null Type for the same user and
        // event is the fallback. When userId is empty, both lookups are skipped and
        // socialProfileRecord stays null.
        if (!TextUtils.isEmpty(userId)) {
            socialProfileRecord = socialProfileDao.queryBuilder().where(
                    SocialProfileDao.Properties.EventId.eq(event.getId()),
                    SocialProfileDao.Properties.Type.eq("Profile"),
                    SocialProfileDao.Properties.UserId.eq(userId)
            ).unique();
            if (socialProfileRecord == null) {
                socialProfileRecord = socialProfileDao.queryBuilder().where(
                        SocialProfileDao.Properties.EventId.eq(event.getId()),
                        SocialProfileDao.Properties.Type.isNull(),
                        SocialProfileDao.Properties.UserId.eq(userId)
                ).unique();
            }

            if (socialProfileRecord != null && !TextUtils.isEmpty(socialProfileRecord.getEmailAddress())) {
                emailAddress = socialProfileRecord.getEmailAddress();
            }
        }

        // The roster email is used only when the profile gave none. For example, a profile email
        // "a@x" and a roster email "b@x" give emailAddress "a@x"; an empty profile email gives
        // "b@x".
        if (!TextUtils.isEmpty(id)) {
            attendeeRosterRecord = socialProfileDao.queryBuilder().where(
                    SocialProfileDao.Properties.EventId.eq(event.getId()),
                    SocialProfileDao.Properties.Type.eq("Roster"),
                    SocialProfileDao.Properties.Id.eq(id)
            ).unique();

            if (TextUtils.isEmpty(emailAddress) && attendeeRosterRecord != null && !TextUtils.isEmpty(attendeeRosterRecord.getEmailAddress())) {
                emailAddress = attendeeRosterRecord.getEmailAddress();
            }
        }
        // If the roster id found nothing, or was not given, the roster record is matched by
        // emailAddress instead, which can come from the profile record.
        if (attendeeRosterRecord == null && !TextUtils.isEmpty(emailAddress)) {
            attendeeRosterRecord = socialProfileDao.queryBuilder().where(
                    SocialProfileDao.Properties.EventId.eq(event.getId()),
                    SocialProfileDao.Properties.Type.eq("Roster"),
                    SocialProfileDao.Properties.EmailAddress.eq(emailAddress)
            ).unique();
        }

        // Access is open unless the event names a profile access role; then it is granted only if
        // one of the stored user roles for this event has that role id. For example, required role
        // R with stored roles {A, B} denies access.
        boolean profileAccessGranted = true;

        if (!TextUtils.isEmpty(event.getProfileAccessRoleId())) {
            profileAccessGranted = false;
            Set<String> roleIdsOfSignedInUser = new HashSet<>();
            UserRoleDao userRoleDao = getApplicationManager().getDaoSession().getUserRoleDao();
            List<UserRole> userRoles = userRoleDao.queryBuilder().where(
                    UserRoleDao.Properties.EventId.eq(event.getId())
            ).list();

            for (UserRole userRole : userRoles) {
                roleIdsOfSignedInUser.add(userRole.getRoleId());
            }

            if (roleIdsOfSignedInUser.contains(event.getProfileAccessRoleId())) {
                profileAccessGranted = true;
            }

            // Hides the contacts item as soon as a role is configured, even when access is
            // granted; setUpMenu, run at the end of this method, applies the same role check.
            if (menu != null) {
                // Profile Access Role: hide the "Add to Contacts" item while a profile access role is set
                menu.findItem(R.id.addToContacts).setVisible(false).setEnabled(false);
            }
        }

        // Only explicit true counts as shown in the directory, and access must also be granted;
        // otherwise the profile shows just its header.
        if (socialProfileRecord != null) {
            // showStubOnly is set back to true above for each load and only ever cleared here. A
            // null ShowInDirectory counts as not shown.
            if (profileAccessGranted && socialProfileRecord.getShowInDirectory() != null && socialProfileRecord.getShowInDirectory()) {
                showStubOnly = false;
            }

            headerContainer.setVisibility(View.VISIBLE);

            // The roster picture is used only when the profile has no picture URL and the roster
            // has one; the initials always come from the profile's names.
            if (attendeeRosterRecord != null && (TextUtils.isEmpty(socialProfileRecord.getPictureUrl())
                    && !TextUtils.isEmpty(attendeeRosterRecord.getPictureUrl()))) {
                profileAvatar.setAvatar(attendeeRosterRecord.getPictureUrl(), socialProfileRecord.getGivenName(),
                        socialProfileRecord.getFamilyName(), photoSize, initialsTextSize,
                        ESAccountManager.getInstance().isFavoriteEmailAddress(emailAddress));
            } else {
                profileAvatar.setAvatar(socialProfileRecord.getPictureUrl(), socialProfileRecord.getGivenName(),
                        socialProfileRecord.getFamilyName(), photoSize, initialsTextSize,
                        ESAccountManager.getInstance().isFavoriteEmailAddress(emailAddress));
            }

            // The name, and the activity title, are set only when both given and family name are
            // present; otherwise the name view is hidden and contactName may later come from the
            // roster record.
            if (!TextUtils.isEmpty(socialProfileRecord.getGivenName()) && !TextUtils.isEmpty(socialProfileRecord.getFamilyName())) {
                String name = socialProfileRecord.getGivenName() + " " + socialProfileRecord.getFamilyName();
                profileName.setText(name);
                // setTitle is wrapped because getActivity() may return null at this point; a
                // failure is only logged.
                try {
                    getActivity().setTitle(name);
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to set activity title: " + ex.getMessage());
                }
                profileName.setVisibility(View.VISIBLE);
                contactName = name;
            } else {
                profileName.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(socialProfileRecord.getTitle())) {
                profileTitle.setText(socialProfileRecord.getTitle());
                profileTitle.setVisibility(View.VISIBLE);
                contactTitle = socialProfileRecord.getTitle();
            } else {
                profileTitle.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(socialProfileRecord.getCompany())) {
                profileCompany.setText(socialProfileRecord.getCompany());
                profileCompany.setVisibility(View.VISIBLE);
                contactCompany = socialProfileRecord.getCompany();
            } else {
                profileCompany.setVisibility(View.GONE);
            }

            // Only allow messaging if not explicitly disabled.
            if (!hideSendMessageButton && (socialProfileRecord.getMessagingOption() == null || socialProfileRecord.getMessagingOption())) {
                sendMessage.setVisibility(View.VISIBLE);
                // The listener reads socialParticipation and accountInfo when tapped, not when it
                // is set, so a later onResume or approval check changes what a tap does.
                // Logged-out users go to the sales pitch screen, approved users open a one-to-one
                // conversation, and everyone else gets the approval prompt.
                sendMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ESAccountManager.getInstance().isLoggedIn(getActivity())) {
                            Intent intent = new Intent(getActivity(), AccountSalesPitchActivity.class);
                            intent.putExtra("LoginMessage", "Messaging");
                            startActivity(intent);
                            return;
                        }
                        if (socialParticipation != null && socialParticipation.getIsApproved() != null && socialParticipation.getIsApproved()) {
                            // Messaging oneself shows a toast instead of opening a conversation;
                            // the comparison is case-sensitive here.
                            if (accountInfo != null && userId.equals(accountInfo.getId())) {
                                Toast.makeText(getActivity(), R.string.ConversationUserAttemptedToSendMessageToSelf, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent selectOneToOneConversationIntent = new Intent(getActivity(), ConversationDetailActivity.class);
                            selectOneToOneConversationIntent.putExtra("UserID", userId);
                            // EventID and TenantID extras are added only when available, so the
                            // conversation screen gets just the user id when there is no event or
                            // selected org.
                            if (eventId > 0) {
                                selectOneToOneConversationIntent.putExtra("EventID", eventId);
                            }
                            if (getApplicationManager().getSelectedOrg() != null) {
                                selectOneToOneConversationIntent.putExtra("TenantID", getApplicationManager().getSelectedOrg().getId());
                            }
                            startActivity(selectOneToOneConversationIntent);
                        } else {
                            displayApprovalPrompt();
                        }
                    }
                });
            } else {
                sendMessage.setVisibility(View.GONE);
            }

            // The listener checks the profile id again at tap time because loadDetails can clear
            // socialProfileRecord after this listener has been set.
            mutedCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (socialProfileRecord != null && !TextUtils.isEmpty(socialProfileRecord.getId())) {
                        displayUnmutePrompt();
                    } else {
                        Log.e(TAG, "User ID not found; can't unmute.");
                    }
                }
            });

            // Muting is keyed by the profile record's id, matching the key setMuteStatus writes.
            if (ESAccountManager.getInstance().isMutedUserId(socialProfileRecord.getId())) {
                mutedCard.setVisibility(View.VISIBLE);
            } else {
                mutedCard.setVisibility(View.GONE);
            }

            // Full details appear only for a person shown in the directory to a user with access;
            // in stub mode, bio and contact sections are hidden together below.
            if (!showStubOnly) {
                bioContainer.setVisibility(View.VISIBLE);

                // A bio holding the literal text "null" is treated as empty; other text is parsed
                // as HTML so markup shows formatted.
                if (!TextUtils.isEmpty(socialProfileRecord.getBio()) && !socialProfileRecord.getBio().equals("null")) {
                    profileBio.setText(Html.fromHtml(socialProfileRecord.getBio()));
                    profileBio.setVisibility(View.VISIBLE);
                } else {
                    profileBio.setVisibility(View.GONE);
                }

                // Set when at least one contact row or identity is shown; it decides whether the
                // contact header and container appear at all.
                boolean tapToContactSectionVisible = false;

                // Only an explicit false HideEmail shows the email; null is treated like true.
                if (socialProfileRecord.getHideEmail() != null && !socialProfileRecord.getHideEmail()) {
                    if (!TextUtils.isEmpty(socialProfileRecord.getEmailAddress())) {

                        profileEmail.setText(socialProfileRecord.getEmailAddress());
                        profileEmailContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The inner try covers building the mailto Uri, and the outer try
                                // covers startActivity, which fails when no app handles the
                                // intent. Both paths end in the same toast.
                                try {
                                    Uri uri = null;
                                    try {
                                        uri = Uri.parse("mailto:" + profileEmail.getText().toString());
                                    } catch (Exception e) {
                                        Log.w(TAG, "Unable to parse attendee's email: " + e.getMessage());
                                        if (e.getMessage() == null) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (uri != null) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    } else {
                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadEmail), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "Unable to open a new email message: " + e.getMessage());
                                    if (e.getMessage() == null) {
                                        e.printStackTrace();
                                    }
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadEmail), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });

                        profileEmailContainer.setVisibility(View.VISIBLE);
                        // The profile email feeds the contact only when the email row is shown, so
                        // a hidden email is never copied into the contact.
                        contactEmail = socialProfileRecord.getEmailAddress();
                        tapToContactSectionVisible = true;
                    } else {
                        profileEmailContainer.setVisibility(View.GONE);
                    }
                } else {
                    profileEmailContainer.setVisibility(View.GONE);
                }

                // The profile phone has no hide flag of its own; it shows whenever present, and
                // ACTION_DIAL only opens the dialer with the number filled in.
                if (!TextUtils.isEmpty(socialProfileRecord.getPhoneNumber())) {
                    profilePhone.setText(socialProfileRecord.getPhoneNumber());
                    profilePhoneContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Uri uri = null;
                                try {
                                    uri = Uri.parse("tel:" + profilePhone.getText().toString());
                                } catch (Exception e) {
                                    Log.w(TAG, "Unable to parse attendee's phone number: " + e.getMessage());
                                    if (e.getMessage() == null) {
                                        e.printStackTrace();
                                    }
                                }
                                if (uri != null) {
                                    Intent phoneNumberIntent = new Intent(Intent.ACTION_DIAL, uri);
                                    startActivity(phoneNumberIntent);
                                } else {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), getString(R.string.ErrorUnableToDialNumber), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Unable to parse attendee's phone number: " + e.getMessage());
                                if (e.getMessage() == null) {
                                    e.printStackTrace();
                                }
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToDialNumber), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    profilePhoneContainer.setVisibility(View.VISIBLE);
                    contactPhone = socialProfileRecord.getPhoneNumber();
                    tapToContactSectionVisible = true;
                } else {
                    profilePhoneContainer.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(socialProfileRecord.getWebsiteUrl())) {
                    profileWebsite.setText(socialProfileRecord.getWebsiteUrl());
                    profileWebsiteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String url = profileWebsite.getText().toString();
                                if (!url.startsWith("http")) {
                                    url = "http://" + url;
                                }
                                Uri uri = null;
                                try {
                                    uri = Uri.parse(url);
                                } catch (Exception e) {
                                    Log.w(TAG, "Unable to parse attendee's website: " + e.getMessage());
                                    if (e.getMessage() == null) {
                                        e.printStackTrace();
                                    }
                                }
                                if (uri != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                } else {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Unable to open attendee's website: " + e.getMessage());
                                if (e.getMessage() == null) {
                                    e.printStackTrace();
                                }
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    profileWebsiteContainer.setVisibility(View.VISIBLE);
                    // The website goes into the contact notes, one line per site; if both profile
                    // and roster have a site, both lines are added, profile first.
                    sb.append(socialProfileRecord.getWebsiteUrl()).append("\n");
                    tapToContactSectionVisible = true;
                } else {
                    profileWebsiteContainer.setVisibility(View.GONE);
                }

                // Identities are sorted by Provider descending, then by Name ascending within a
                // provider, and they are shown in that order.
                List<SocialExternalIdentity> identities = getApplicationManager().
                        getDaoSession().getSocialExternalIdentityDao().queryBuilder()
                        .where(SocialExternalIdentityDao.Properties.UserId.eq(userId),
                                SocialExternalIdentityDao.Properties.EventId.eq(event.getId()))
                        .orderDesc(SocialExternalIdentityDao.Properties.Provider)
                        .orderAsc(SocialExternalIdentityDao.Properties.Name)
                        .list();
                if (identities.size() > 0) {
                    // Rows are inflated with headerContainer only for layout parameters, not
                    // attached to it, and are then added to externalIdentitiesContainer.
                    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    for (SocialExternalIdentity externalIdentity : identities) {
                        RelativeLayout container = (RelativeLayout) inflater.inflate(R.layout.listitem_socialprofile_item,
                                headerContainer, false);
                        ImageView icon = (ImageView) container.findViewById(R.id.icon);
                        TextView header = (TextView) container.findViewById(R.id.header);
                        TextView text = (TextView) container.findViewById(R.id.text);

                        header.setText(externalIdentity.getName());
                        text.setText(externalIdentity.getValue());

                        // Sources are matched without regard to case. A non-null source that
                        // matches none of the four branches keeps a visible but empty icon and
                        // gets no click listener; a null source leaves the icon invisible.
                        if (externalIdentity.getSource() != null) {
                            if (externalIdentity.getSource().equalsIgnoreCase("HigherLogic")) {
                                icon.setImageDrawable(higherLogicDrawable);
                                container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The listeners read the key, provider and url from the
                                        // row's tags, which are set further below before the row
                                        // is added, so one listener design works for every row.
                                        String key = (String) v.getTag(R.id.key);
                                        String provider = (String) v.getTag(R.id.provider);
                                        Intent intent = new Intent(getActivity(), HLProfileActivity.class);
                                        intent.putExtra("ContactKey", key);
                                        intent.putExtra("Provider", provider);
                                        startActivity(intent);
                                    }
                                });
                            } else if (externalIdentity.getSource().equalsIgnoreCase("Twitter")) {
                                icon.setImageDrawable(twitterDrawable);
                                container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // A null Uri and any exception from parsing or
                                            // starting the activity lead to the same "unable to
                                            // load profile" toast.
                                            String url = (String) v.getTag(R.id.url);
                                            Uri uri = Uri.parse(url);
                                            if (uri != null) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                            } else {
                                                if (getActivity() != null) {
                                                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadProfile), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Failed to open Twitter profile: " + ex.getMessage());
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadProfile), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            } else if (externalIdentity.getSource().equalsIgnoreCase("Facebook")) {
                                icon.setImageDrawable(facebookDrawable);
                                container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            String url = (String) v.getTag(R.id.url);
                                            Uri uri = Uri.parse(url);
                                            if (uri != null) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                            } else {
                                                if (getActivity() != null) {
                                                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadProfile), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Failed to open Facebook profile: " + ex.getMessage());
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadProfile), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            } else if (externalIdentity.getSource().equalsIgnoreCase("LinkedIn")) {
                                icon.setImageDrawable(linkedInDrawable);
                                container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            String url = (String) v.getTag(R.id.url);
                                            Uri uri = Uri.parse(url);
                                            if (uri != null) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                            } else {
                                                if (getActivity() != null) {
                                                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadProfile), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Failed to open LinkedIn profile: " + ex.getMessage());
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadProfile), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            }

                            icon.setVisibility(View.VISIBLE);
                        } else {
                            icon.setVisibility(View.INVISIBLE);
                        }

                        // The tags hold the identity's key, provider and url for the click
                        // listeners; setFocusable lets the row take focus.
                        container.setFocusable(true);
                        container.setTag(R.id.key, externalIdentity.getKey());
                        container.setTag(R.id.provider, externalIdentity.getProvider());
                        container.setTag(R.id.url, externalIdentity.getUrl());

                        externalIdentitiesContainer.addView(container);
                    }
                    externalIdentitiesContainer.setVisibility(View.VISIBLE);
                    tapToContactSectionVisible = true;
                } else {
                    externalIdentitiesContainer.setVisibility(View.GONE);
                }

                // The contact header is tied to the rows: with no email, phone, website or
                // identity row to show, both header and container are hidden.
                if (tapToContactSectionVisible) {
                    contactInfoHeader.setVisibility(View.VISIBLE);
                    contactInfoContainer.setVisibility(View.VISIBLE);
                } else {
                    contactInfoHeader.setVisibility(View.GONE);
                    contactInfoContainer.setVisibility(View.GONE);
                }
            } else {
                // Stub mode: the header stays visible with picture, name, title, company, message
                // button and muted banner, but bio and contact details are hidden.
                bioContainer.setVisibility(View.GONE);
                contactInfoHeader.setVisibility(View.GONE);
                contactInfoContainer.setVisibility(View.GONE);
            }
        } else {
            // Without a profile record, the whole profile block is hidden and only the roster
            // block, if any, shows this person.
            headerContainer.setVisibility(View.GONE);
            bioContainer.setVisibility(View.GONE);
            contactInfoHeader.setVisibility(View.GONE);
            contactInfoContainer.setVisibility(View.GONE);
        }


        if (attendeeRosterRecord != null) {
            rosterHeader.setVisibility(View.VISIBLE);
            rosterSection.setVisibility(View.VISIBLE);

            // The roster avatar appears only when there is no profile header, so the screen never
            // shows two pictures of the same person.
            if (socialProfileRecord == null) {
                rosterAvatar.setVisibility(View.VISIBLE);
                rosterAvatar.setAvatar(attendeeRosterRecord.getPictureUrl(), attendeeRosterRecord.getGivenName(),
                        attendeeRosterRecord.getFamilyName(), photoSize, initialsTextSize,
                        ESAccountManager.getInstance().isFavoriteEmailAddress(attendeeRosterRecord.getEmailAddress()));
            } else {
                rosterAvatar.setVisibility(View.GONE);
            }

            // Unlike the profile header, the roster name is set without checking that given and
            // family name are non-empty.
            String rosterRecordName = attendeeRosterRecord.getGivenName() + " " + attendeeRosterRecord.getFamilyName();
            rosterName.setText(rosterRecordName);

            // The roster supplies the contact name, title and company only where the profile left
            // them empty.
            if (TextUtils.isEmpty(contactName)) {
                contactName = rosterRecordName;
            }

            if (!TextUtils.isEmpty(attendeeRosterRecord.getTitle())) {
                rosterTitle.setText(attendeeRosterRecord.getTitle());
                rosterTitle.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(contactTitle)) {
                    contactTitle = attendeeRosterRecord.getTitle();
                }
            } else {
                rosterTitle.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(attendeeRosterRecord.getCompany())) {
                rosterCompany.setText(attendeeRosterRecord.getCompany());
                rosterCompany.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(contactCompany)) {
                    contactCompany = attendeeRosterRecord.getCompany();
                }
            } else {
                rosterCompany.setVisibility(View.GONE);
            }

            // The roster email needs profile access and an explicit false HideEmail; null hides
            // it, as it does for the profile email.
            if (profileAccessGranted && (attendeeRosterRecord.getHideEmail() != null && !attendeeRosterRecord.getHideEmail())) {
                if (!TextUtils.isEmpty(attendeeRosterRecord.getEmailAddress())) {

                    rosterEmail.setText(attendeeRosterRecord.getEmailAddress());
                    rosterEmailContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Uri uri = null;
                                try {
                                    uri = Uri.parse("mailto:" + rosterEmail.getText().toString());
                                } catch (Exception e) {
                                    Log.w(TAG, "Unable to parse roster attendee's email: " + e.getMessage());
                                    if (e.getMessage() == null) {
                                        e.printStackTrace();
                                    }
                                }
                                if (uri != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                } else {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Unable to open a new email message for this roster attendee: " + e.getMessage());
                                if (e.getMessage() == null) {
                                    e.printStackTrace();
                                }
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    rosterEmailContainer.setVisibility(View.VISIBLE);
                    // contactEmail takes the roster email only if the profile did not already
                    // supply a shown email.
                    if (TextUtils.isEmpty(contactEmail)) {
                        contactEmail = attendeeRosterRecord.getEmailAddress();
                    }
                } else {
                    rosterEmailContainer.setVisibility(View.GONE);
                }
            } else {
                rosterEmailContainer.setVisibility(View.GONE);
            }

            // Roster phone, website and custom fields are gated only by profile access, not by the
            // directory flag that gates the profile block.
            if (profileAccessGranted && !TextUtils.isEmpty(attendeeRosterRecord.getPhoneNumber())) {
                rosterPhone.setText(attendeeRosterRecord.getPhoneNumber());
                rosterPhoneContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Uri uri = null;
                            try {
                                uri = Uri.parse("tel:" + rosterPhone.getText().toString());
                            } catch (Exception e) {
                                Log.w(TAG, "Unable to parse roster attendee's phone number: " + e.getMessage());
                                if (e.getMessage() == null) {
                                    e.printStackTrace();
                                }
                            }
                            if (uri != null) {
                                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                startActivity(intent);
                            } else {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Unable to parse roster attendee's phone number: " + e.getMessage());
                            if (e.getMessage() == null) {
                                e.printStackTrace();
                            }
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                rosterPhoneContainer.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(contactPhone)) {
                    contactPhone = attendeeRosterRecord.getPhoneNumber();
                }
            } else {
                rosterPhoneContainer.setVisibility(View.GONE);
            }

            if (profileAccessGranted && !TextUtils.isEmpty(attendeeRosterRecord.getWebsiteUrl())) {
                rosterWebsite.setText(attendeeRosterRecord.getWebsiteUrl());
                rosterWebsiteContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String url = rosterWebsite.getText().toString();
                            if (!url.startsWith("http")) {
                                url = "http://" + url;
                            }
                            Uri uri = null;
                            try {
                                uri = Uri.parse(url);
                            } catch (Exception e) {
                                Log.w(TAG, "Unable to prase roster attendee's website: " + e.getMessage());
                                if (e.getMessage() == null) {
                                    e.printStackTrace();
                                }
                            }
                            if (uri != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } else {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Unable to open roster attendee's website: " + e.getMessage());
                            if (e.getMessage() == null) {
                                e.printStackTrace();
                            }
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                rosterWebsiteContainer.setVisibility(View.VISIBLE);
                sb.append(attendeeRosterRecord.getWebsiteUrl()).append("\n");
            } else {
                rosterWebsiteContainer.setVisibility(View.GONE);
            }

            // The custom label comes from the event, and the value from the roster record. For
            // example, label "Booth" and value "12" add the notes line "Booth: 12".
            if (profileAccessGranted && !TextUtils.isEmpty(attendeeRosterRecord.getCustom1())) {
                rosterCustom1.setText(attendeeRosterRecord.getCustom1());
                rosterCustom1Label.setText(event.getSocialDirectoryCustom1Label());
                rosterCustom1Container.setVisibility(View.VISIBLE);
                sb.append(event.getSocialDirectoryCustom1Label()).append(": ").append(attendeeRosterRecord.getCustom1()).append("\n");
            } else {
                rosterCustom1Container.setVisibility(View.GONE);
            }

            if (profileAccessGranted && !TextUtils.isEmpty(attendeeRosterRecord.getCustom2())) {
                rosterCustom2.setText(attendeeRosterRecord.getCustom2());
                rosterCustom2Label.setText(event.getSocialDirectoryCustom2Label());
                rosterCustom2Container.setVisibility(View.VISIBLE);
                // The custom-2 line is written last and without a trailing newline. For example, a
                // website plus both custom fields give notes like "site\nLabel1: v1\nLabel2: v2".
                sb.append(event.getSocialDirectoryCustom2Label()).append(": ").append(attendeeRosterRecord.getCustom2());
            } else {
                rosterCustom2Container.setVisibility(View.GONE);
            }

        } else {
            rosterHeader.setVisibility(View.GONE);
            rosterSection.setVisibility(View.GONE);
        }

        // Notes are copied to a String here because the builder is cleared and reused on the next
        // load.
        contactNotes = sb.toString();

        // The match uses the signed-in user's stored UserProfile. Equal emails or equal user ids,
        // both ignoring case, mark the profile as the user's own; with no stored profile it stays
        // false.
        isMyProfile = false;
        if (accountInfo != null) {
            UserProfile profile = getApplicationManager().getDaoSession().getUserProfileDao().load(accountInfo.getId());
            if (profile != null) {
                if ((!TextUtils.isEmpty(emailAddress) && !TextUtils.isEmpty(profile.getEmailAddress()) && emailAddress.equalsIgnoreCase(profile.getEmailAddress())) ||
                        (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(profile.getId()) && userId.equalsIgnoreCase(profile.getId()))) {
                    isMyProfile = true;
                }
            }
        }

        // Runs after the profile block may have shown the send-message row, so denied access or
        // one's own profile hides it in the end.
        if (!profileAccessGranted || isMyProfile) {
            sendMessage.setVisibility(View.GONE);
        }

        // When access is denied, the overlay text depends on login state: logged-out users get a
        // text that differs from the one shown to logged-in users without the role.
        if (!profileAccessGranted) {
            // Display the access denied message
            accessDenied.setVisibility(View.VISIBLE);
            if (ESAccountManager.getInstance().isLoggedIn(getApplicationManager())) {
                accessDeniedLargeText.setText(getString(R.string.AccessDeniedProfile));
            } else {
                accessDeniedLargeText.setText(getString(R.string.AccessDeniedProfileNotLoggedIn));
            }
        }

        // Called here because the menu may already exist when loadDetails runs; if it does not yet
        // exist, onCreateOptionsMenu calls setUpMenu later.
        setUpMenu();
    }

    /**
     * Writes the mute flag for the profile record's id through the account manager, then sets the
     * mute menu item and the muted banner to the new state. Without a profile id, nothing is
     * changed and only an error is logged.
     */
    private void setMuteStatus(boolean setMuted) {
        if (socialProfileRecord != null && !TextUtils.isEmpty(socialProfileRecord.getId())) {
            String name = socialProfileRecord.getGivenName() + " " + socialProfileRecord.getFamilyName();
            ESAccountManager.getInstance().setIsMuted(socialProfileRecord.getId(), name, setMuted);
            MenuItem item = null;
            if (menu != null) {
                item = menu.findItem(R.id.mute);
            }
            if (setMuted) {
                if (item != null) {
                    item.setIcon(R.drawable.ic_action_social_unmute);
                    item.setTitle(R.string.MenuItemUnmuteUser);
                }
                mutedCard.setVisibility(View.VISIBLE);
            } else {
                if (item != null) {
                    item.setIcon(R.drawable.ic_action_social_mute);
                    item.setTitle(R.string.MenuItemMuteUser);
                }
                mutedCard.setVisibility(View.GONE);
            }
        } else {
            Log.e(TAG, "User ID not found; can't set mute status.");
        }
    }

    /**
     * Confirms before muting. All three prompts share the tag "YesNoDialogFragment", and the
     * listener finds the dialog by that tag to dismiss it, so at most the most recently shown one
     * is found.
     */
    private void displayMutePrompt() {

        MultiButtonDialogFragment dialogFragment = MultiButtonDialogFragment.newInstance();

        Bundle args = new Bundle();
        args.putInt("iconId", 0);
        args.putString("title", getString(R.string.SocialProfileMuteDialogTitle));
        args.putString("message", getString(R.string.SocialProfileMuteDialogMessage));

        args.putString("yesButtonText",getString(R.string.SocialProfileMuteDialogYesButton));
        args.putString("noButtonText", getString(R.string.Cancel));
        dialogFragment.setArguments(args);

        dialogFragment.setListener(new MultiButtonDialogFragmentListener() {
            @Override
            public void onPositiveActionSelected() {
                // Dismissing is wrapped because getFragmentManager() can return null once the
                // fragment is detached; the mute is still applied if dismissing fails.
                try {
                    MultiButtonDialogFragment dialogFragment =
                            (MultiButtonDialogFragment)getFragmentManager().findFragmentByTag("YesNoDialogFragment");
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not close dialog fragment");
                }
                setMuteStatus(true);
            }
            @Override
            public void onNegativeActionSelected() {
                try {
                    MultiButtonDialogFragment dialogFragment =
                            (MultiButtonDialogFragment)getFragmentManager().findFragmentByTag("YesNoDialogFragment");
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not close dialog fragment");
                }
            }
            @Override
            public void onNeutralActionSelected() {

            }
        });

        dialogFragment.show(getFragmentManager(), "YesNoDialogFragment");
    }

    /**
     * Mirror of displayMutePrompt: confirming calls setMuteStatus(false) and cancel only closes
     * the dialog. It is reached from the muted banner or from the mute menu item.
     */
    private void displayUnmutePrompt() {

        MultiButtonDialogFragment dialogFragment = MultiButtonDialogFragment.newInstance();

        Bundle args = new Bundle();
        args.putInt("iconId", 0);
        args.putString("title", getString(R.string.SocialProfileUnmuteDialogTitle));
        args.putString("message", getString(R.string.SocialProfileUnmuteDialogMessage));

        args.putString("yesButtonText",getString(R.string.SocialProfileUnmuteDialogYesButton));
        args.putString("noButtonText", getString(R.string.Cancel));
        dialogFragment.setArguments(args);

        dialogFragment.setListener(new MultiButtonDialogFragmentListener() {
            @Override
            public void onPositiveActionSelected() {
                try {
                    MultiButtonDialogFragment dialogFragment =
                            (MultiButtonDialogFragment)getFragmentManager().findFragmentByTag("YesNoDialogFragment");
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not close dialog fragment");
                }
                setMuteStatus(false);
            }
            @Override
            public void onNegativeActionSelected() {
                try {
                    MultiButtonDialogFragment dialogFragment =
                            (MultiButtonDialogFragment)getFragmentManager().findFragmentByTag("YesNoDialogFragment");
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not close dialog fragment");
                }
            }
            @Override
            public void onNeutralActionSelected() {

            }
        });

        dialogFragment.show(getFragmentManager(), "YesNoDialogFragment");
    }

    /**
     * Shown when an unapproved user taps send message. The positive OK button does nothing, and
     * the negative "check status" button starts checkApprovalStatus.
     */
    private void displayApprovalPrompt() {

        MultiButtonDialogFragment dialogFragment = MultiButtonDialogFragment.newInstance();

        Bundle args = new Bundle();
        args.putInt("iconId", 0);
        args.putString("title", getString(R.string.DialogUnapprovedTitle));
        args.putString("message", getString(R.string.DialogUnapprovedMessageMessaging));

        args.putString("yesButtonText", getString(android.R.string.ok));
        args.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus));
        dialogFragment.setArguments(args);

        dialogFragment.setListener(new MultiButtonDialogFragmentListener() {
            @Override
            public void onPositiveActionSelected() {}
            @Override
            public void onNegativeActionSelected() {
                checkApprovalStatus();
            }
            @Override
            public void onNeutralActionSelected() {

            }
        });

        dialogFragment.show(getFragmentManager(), "YesNoDialogFragment");
    }

    private void checkApprovalStatus() {
        // Without an activity or an event there is nothing to check, so the request is skipped
        // silently.
        if (getActivity() == null || eventId == 0) {
            return;
        }
        // A new task is created only when none exists or the last one has finished; AsyncTask
        // instances cannot be executed twice, so a finished one is replaced.
        if (checkApprovalTask == null || !checkApprovalTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            checkApprovalTask = new CheckApprovalTask(getActivity(), eventId);
            checkApprovalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sets the favorite, mute and add-to-contacts items from the current state; it does nothing
     * until both the menu and an activity exist.
     */
    private void setUpMenu() {
        if (menu == null || getActivity() == null) {
            return;
        }

        ESAccountManager accountManager = ESAccountManager.getInstance();
        MenuItem favoriteMenuItem = menu.findItem(R.id.favorite);
        if (favoriteMenuItem != null) {
            // Favorites are keyed by email address, so without an email, or for one's own profile,
            // the favorite item is hidden.
            if (isMyProfile || TextUtils.isEmpty(emailAddress)) {
                favoriteMenuItem.setVisible(false).setEnabled(false);
            } else {
                favoriteMenuItem.setVisible(true).setEnabled(true);
                if (accountManager.isFavoriteEmailAddress(emailAddress)) {
                    favoriteMenuItem.setIcon(R.drawable.ic_action_social_favorite_on);
                } else {
                    favoriteMenuItem.setIcon(R.drawable.ic_action_social_favorite_off);
                }
            }
        }

        MenuItem muteItem = menu.findItem(R.id.mute);
        if (muteItem != null) {
            // Mute is offered only to a logged-in user with loaded account info, viewing someone
            // else's profile that has a user id. An empty account id counts as someone else.
            if ((accountManager.isLoggedIn(getActivity())) && !isMyProfile && !TextUtils.isEmpty(userId)
                    && accountInfo != null && (TextUtils.isEmpty(accountInfo.getId()) || !userId.equalsIgnoreCase(accountInfo.getId()))) {
                muteItem.setVisible(true).setEnabled(true);
                if (ESAccountManager.getInstance().isMutedUserId(userId)) {
                    muteItem.setIcon(R.drawable.ic_action_social_unmute);
                    muteItem.setTitle(R.string.MenuItemUnmuteUser);
                } else {
                    muteItem.setIcon(R.drawable.ic_action_social_mute);
                    muteItem.setTitle(R.string.MenuItemMuteUser);
                }
            } else {
                muteItem.setVisible(false).setEnabled(false);
            }
        }

        // Profile Access Role: Hide "Add to Contacts" button for users without access to profiles
        MenuItem addToContactsMenuItem = menu.findItem(R.id.addToContacts);
        // The role check is repeated here because setUpMenu can run from onCreateOptionsMenu
        // before any loadDetails. Unlike loadDetails, it hides the item only when the user lacks
        // the role.
        Event event = getApplicationManager().getDaoSession().getEventDao().load(eventId);
        if (event != null && !TextUtils.isEmpty(event.getProfileAccessRoleId())) {
            Set<String> roleIdsOfSignedInUser = new HashSet<>();
            UserRoleDao userRoleDao = getApplicationManager().getDaoSession().getUserRoleDao();
            List<UserRole> userRoles = userRoleDao.queryBuilder().where(
                    UserRoleDao.Properties.EventId.eq(event.getId())
            ).list();

            for (UserRole userRole : userRoles) {
                roleIdsOfSignedInUser.add(userRole.getRoleId());
            }

            if (!roleIdsOfSignedInUser.contains(event.getProfileAccessRoleId())) {
                addToContactsMenuItem.setVisible(false).setEnabled(false);
            }
        }
    }

    /**
     * Keeps the menu so later loads and mute changes can update it; calling setUpMenu right away
     * applies the current state when loadDetails ran first.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.socialprofile, menu);
        this.menu = menu;
        setUpMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles the favorite flag for emailAddress. For example, a current favorite becomes
        // isFavorite false, turning the icon off and clearing the avatar markers. A directory
        // fragment found under the "DirectoryFragment" tag is reloaded so its list reflects the
        // change.
        if (item.getItemId() == R.id.favorite) {
            if (TextUtils.isEmpty(emailAddress)) {
                Log.w(TAG, "Email address is empty; unable to set favorites preference");
            } else {
                ESAccountManager accountManager = ESAccountManager.getInstance();
                boolean isFavorite = !accountManager.isFavoriteEmailAddress(emailAddress);
                accountManager.setIsFavorite(emailAddress, isFavorite);
                if (isFavorite) {
                    item.setIcon(R.drawable.ic_action_social_favorite_on);
                } else {
                    item.setIcon(R.drawable.ic_action_social_favorite_off);
                }
                profileAvatar.setIsFavorite(isFavorite);
                rosterAvatar.setIsFavorite(isFavorite);
                DirectoryFragment directoryFragment = (DirectoryFragment)getFragmentManager().findFragmentByTag("DirectoryFragment");
                if (directoryFragment != null) {
                    directoryFragment.loadDirectory();
                }
            }
            return true;
        } else if (item.getItemId() == R.id.addToContacts) {
            // Opens the system contact insert screen prefilled with the fields gathered by the
            // last loadDetails; null extras leave those fields blank, and email and phone are
            // typed as work.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contactTitle);
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contactCompany);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contactEmail);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, contactPhone);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            intent.putExtra(ContactsContract.Intents.Insert.NOTES, contactNotes);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.mute) {
            ESAccountManager accountManager = ESAccountManager.getInstance();
            // Mute is refused with a toast when the shown user id equals the signed-in account id,
            // ignoring case; otherwise the prompt matching the current mute state opens.
            if (TextUtils.isEmpty(userId)) {
                Log.w(TAG, "User ID is empty; unable to set mute preference");
            } else if (accountInfo != null && !TextUtils.isEmpty(accountInfo.getId()) && accountInfo.getId().equalsIgnoreCase(userId)) {
                Toast.makeText(getActivity(), "You cannot mute yourself.", Toast.LENGTH_SHORT).show();
            } else {
                if (accountManager.isMutedUserId(userId)) {
                    displayUnmutePrompt();
                } else {
                    displayMutePrompt();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the profile when a broadcast reports success for the event on screen. It does so
     * only when an activity is attached and an email address was found by the last load.
     */
    public class SocialProfileUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) {
                return;
            }
            // Both checks must pass: eventId must be set and equal the broadcast's EventID, and
            // the Success extra must be true, which defaults to false when absent.
            if (eventId != 0
                    && intent.getLongExtra("EventID", 0) == eventId) {
                if (getActivity() != null && intent.getBooleanExtra("Success", false)) {
                    if (emailAddress != null && emailAddress.length() > 0) {
                        loadDetails();
                    }
                }
            }
        }
    }

    /**
     * Checks the signed-in user's participation approval on a background thread while a loading
     * dialog is shown, then reports the result with a toast.
     */
    private class CheckApprovalTask extends AsyncTask<Void, Void, NetworkResponse> {

        private Context context;
        /**
         * Boxed copy of the event id passed to the constructor; inside the task it hides the
         * fragment's field of the same name.
         */
        private Long eventId;

        public CheckApprovalTask(Context context, Long eventId) {
            this.context = context;
            this.eventId = eventId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown under the tag "LoadingDialogFragment" so onPostExecute can find
            // and dismiss it.
            LoadingDialogFragment.newInstance(getString(R.string.DialogMessageCheckingApprovalStatus))
                    .show(getFragmentManager(), "LoadingDialogFragment");
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // When offline, no request is made and a failed response with status -999 is returned,
            // which onPostExecute maps to the no-connection message.
            if (!getApplicationManager().isOnline()) {
                return new NetworkResponse(false, -999);
            }
            return ESAccountManager.getInstance().pullSocialParticipationFromAPI(context, eventId);
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);
            if (getActivity() == null) {
                return;
            }

            // dismissAllowingStateLoss avoids an exception when the fragment's state has already
            // been saved by the time the task finishes.
            LoadingDialogFragment progressDialog = (LoadingDialogFragment)getFragmentManager().findFragmentByTag("LoadingDialogFragment");
            if (progressDialog != null) {
                progressDialog.dismissAllowingStateLoss();
            }

            if (networkResponse != null && networkResponse.success) {

                // Reload the participation record stored by the account manager
                socialParticipation = getApplicationManager().getDaoSession().getSocialParticipationDao().load(eventId);

                if (socialParticipation != null && socialParticipation.getIsApproved() != null && socialParticipation.getIsApproved()) {
                    Toast.makeText(context, R.string.ApprovedForSocialFeatures, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.NotYetApprovedForSocialFeatures, Toast.LENGTH_SHORT).show();
                }

            } else if (networkResponse != null) {

                String errorMessage;

                // Status -999 maps to the no-connection message, -998 to invalid session and -996
                // to the internet permission message; any other failure code gets the
                // service-unavailable message.
                switch (networkResponse.statusCode) {

                    case -999:
                        errorMessage = getString(R.string.ErrorNoConnection);
                        break;

                    case -998:
                        errorMessage = getString(R.string.ErrorInvalidSession);
                        break;

                    case -996:
                        errorMessage = getString(R.string.ErrorPermissionDeniedInternet);
                        break;

                    default:
                        errorMessage = getString(R.string.ErrorServiceUnavailable);
                }

                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();

            } else {
                // No network response
                String errorMessage = getString(R.string.ErrorServiceUnavailable);
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Points the fragment at another person without reloading; the views keep showing the previous
     * person until loadDetails runs.
     */
    public void setContent(String id, String userId, Long eventId) {
        this.id = id;
        this.userId = userId;
        this.eventId = eventId;
        // Cleared so the next loadDetails fetches account info again, in case the signed-in
        // account changed.
        this.accountInfo = null;

        if (socialProfileRecord != null) {
            this.socialProfileRecord = null;
        }

        if (attendeeRosterRecord != null) {
            this.attendeeRosterRecord = null;
        }

        // Reveals the content that onCreateView hid in tablet mode; outerContainer must have been
        // set, so this must not run before onCreateView.
        if (getApplicationManager().isTabletMode()) {
            outerContainer.setVisibility(View.VISIBLE);
        }

        // Scrolls back to the top so the new person's profile starts at its header.
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }
}
