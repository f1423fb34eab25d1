/*
 * Shows the signed-in user's profile screen and lets the user change social-participation options
 * and notification preferences, or log out. onResume reloads the selected event or, when there is
 * none, the selected organization, along with their stored push preferences. It then starts a
 * server fetch of the event's social-participation record and calls setUpView, which fills the
 * views from local data and wires the notification switches; a broadcast receiver re-runs
 * setUpView when a profile update reports success. Social switches write to the local record and
 * restart a two-second timer whose expiry uploads that record. Log-out can export notes first,
 * then runs a background task that ends the session and relaunches the app loader in a cleared
 * task.
 */
package com.telrerix.eventsential.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.dialog.LogoutWithNotesConfirmDialog;
import com.telrerix.eventsential.dialog.LogoutWithNotesDialog;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.EventPushPreferences;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.MutedUser;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantPushPreferences;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.greendao.dao.ExhibitorDao;
import com.telrerix.eventsential.greendao.dao.MutedUserDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.util.EnhancedSwitch;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.query.CountQuery;

import java.text.DateFormat;
import java.util.List;

/**
 * Holds the selection and preference state shared between onResume, setUpView and the switch
 * listeners. After onResume, selectedEvent and selectedOrg are never both set, because the
 * organization is looked up only when no event is selected.
 */
public class ProfileActivity extends BaseActivity {
    private static final String TAG = "ProfileActivity";

    private Toolbar toolbar;

    private ScrollView scrollView;
    private LinearLayout headerContainer;
    private AvatarLayout avatar;
    private TextView name;
    private TextView title;
    private TextView company;
    private TextView email;
    private TextView itemProfileInfo;
    private TextView itemSocialNetworks;
    private TextView itemChangePassword;

    private LinearLayout socialStatusContainer;
    private LinearLayout itemSocialStatus;
    private TextView itemSocialStatusValue;

    private LinearLayout mutedUsersContainer;
    private TextView itemMutedUsers;

    private EnhancedSwitch swShowInDirectory;
    private EnhancedSwitch swAvailableForMessaging;
    private EnhancedSwitch swShowEmail;

    private LinearLayout notificationsContainer;
    private TextView notificationsHeader;
    private EnhancedSwitch swNotifyAnnouncements;
    private EnhancedSwitch swNotifyMessages;
    private TextView helpNotifications;

    private TextView socialHeader;
    private TextView helpSocial;

    private View socialStatusDivider;
    private View swDirectoryDivider;
    private View swShowEmailDivider;
    private View swMessagingDivider;

    /**
     * These task fields keep the last task of each kind so its status can be checked; a new fetch,
     * upload or log-out task is started only when the previous one of that kind is not running.
     */
    private FetchSocialParticipationTask fetchSocialParticipationTask = null;
    private UploadSocialParticipationTask uploadSocialParticipationTask = null;

    private LogOutTask logOutTask = null;

    /**
     * Count of active muted users from the last setUpView; the muted-users row opens its list only
     * when this is above zero.
     */
    private long mutedUsers = 0;

    private ProfileUpdateReceiver profileUpdateReceiver = null;
    /**
     * Created on the first social switch change and reused after that; each later change cancels
     * and restarts it, so only the last change within two seconds leads to an upload.
     */
    private CountDownTimer socialParticipationUploadTimer = null;
    /**
     * Set by any notification switch change and never cleared in this class. Once true, setUpView
     * stops re-syncing the switches from stored preferences, and every later onPause pushes
     * properties again.
     */
    private boolean notificationPreferencesChanged = false;

    /**
     * Built once in onCreate and re-run by setUpView to count MutedUser rows whose IsActive flag
     * is true.
     */
    private CountQuery<MutedUser> qryMutedUsers;
    private Event selectedEvent = null;
    private EventPushPreferences eventPushPreferences = null;
    private Tenant selectedOrg = null;
    private TenantPushPreferences tenantPushPreferences = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class sets CONTEXT_INVALID, the activity closes before any layout, view
        // lookup or query is set up.
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_profile);

        // Only one selection scope is used: the organization is looked up only when no event is
        // selected.
        selectedEvent = getApplicationManager().getSelectedEvent();
        if(selectedEvent==null)
        {
            selectedOrg = getApplicationManager().getSelectedOrg();
        }

        // Registered in onResume and unregistered in onPause, so it only reacts while the screen
        // is in the foreground.
        profileUpdateReceiver  = new ProfileUpdateReceiver();

        scrollView = (ScrollView)findViewById(R.id.scrollView);
        headerContainer = (LinearLayout)findViewById(R.id.headerContainer);
        avatar = (AvatarLayout)findViewById(R.id.avatar);
        name = (TextView)findViewById(R.id.name);
        title = (TextView) findViewById(R.id.title);
        company = (TextView)findViewById(R.id.company);
        email = (TextView)findViewById(R.id.email);
        itemProfileInfo = (TextView)findViewById(R.id.editProfile);
        itemSocialNetworks = (TextView) findViewById(R.id.socialNetworks);
        itemChangePassword = (TextView) findViewById(R.id.changePassword);

        socialStatusContainer = (LinearLayout)findViewById(R.id.socialStatusContainer);
        itemSocialStatusValue = (TextView)findViewById(R.id.socialStatusValue);

        mutedUsersContainer = (LinearLayout)findViewById(R.id.mutedUsersContainer);
        itemMutedUsers = (TextView)findViewById(R.id.mutedUsersValue);

        swShowInDirectory = (EnhancedSwitch)findViewById(R.id.switchDirectory);
        swAvailableForMessaging = (EnhancedSwitch)findViewById(R.id.switchMessaging);
        swShowEmail = (EnhancedSwitch)findViewById(R.id.switchShowEmail);

        notificationsContainer = (LinearLayout)findViewById(R.id.notificationsContainer);
        notificationsHeader = (TextView)findViewById(R.id.notificationsHeader);
        swNotifyAnnouncements = (EnhancedSwitch)findViewById(R.id.swNotifyAnnouncements);
        swNotifyMessages = (EnhancedSwitch)findViewById(R.id.swNotifyMessages);
        helpNotifications = (TextView)findViewById(R.id.notificationsHelp);


        socialStatusDivider = findViewById(R.id.socialStatusDivider);
        swDirectoryDivider = findViewById(R.id.swDirectoryDivider);
        swShowEmailDivider = findViewById(R.id.swShowEmailDivider);
        swMessagingDivider = findViewById(R.id.swMessagingDivider);

        setUpActionBar((Toolbar) findViewById(R.id.toolbar), ContextCompat.getColor(ProfileActivity.this, R.color.ThemeColor), false);

        qryMutedUsers =
                getApplicationManager().getDaoSession().getMutedUserDao().queryBuilder()
                    .where(MutedUserDao.Properties.IsActive.eq(Boolean.TRUE))
                    .buildCount();

        // Tapping the header or the profile-info row opens the same edit screen, but only when
        // online; offline, a short connectivity toast is shown instead.
        headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getApplicationManager().isOnline()) {
                    Intent intent = new Intent(ProfileActivity.this, ProfileEditActivity.class);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(ProfileActivity.this,
                        R.string.ErrorConnectivityRequired, Toast.LENGTH_SHORT).show();
                }
            }
        });

        itemProfileInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getApplicationManager().isOnline()) {
                    Intent intent = new Intent(ProfileActivity.this, ProfileEditActivity.class);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(ProfileActivity.this,
                            R.string.ErrorConnectivityRequired, Toast.LENGTH_SHORT).show();
                }
            }
        });

        itemSocialNetworks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getApplicationManager().isOnline()) {
                    Intent intent = new Intent(ProfileActivity.this, ProfileSocialNetworksActivity.class);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(ProfileActivity.this,
                            R.string.ErrorConnectivityRequired, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Unlike the edit and social-network rows, changing the password has no connectivity check
        // here.
        itemChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ProfileChangePasswordActivity.class);
                startActivity(intent);
            }
        });

        mutedUsersContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the count cached by the last setUpView, so with zero muted users the tap
                // does nothing.
                if(mutedUsers>0) {
                    Intent intent = new Intent(ProfileActivity.this, MutedUsersActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Each of the three social switches updates one column of the local SocialParticipation
        // row for the selected event and restarts the upload timer; with no selected event, the
        // change is not stored anywhere.
        swShowInDirectory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(selectedEvent!=null) {
                    try {
                        SocialParticipationDao socialParticipationDao =
                                getApplicationManager().getDaoSession().getSocialParticipationDao();

                        // unique() returns null when no row matches and throws when more than one
                        // row matches; the catch below logs the latter case.
                        SocialParticipation sp = socialParticipationDao.queryBuilder()
                                .where(SocialParticipationDao.Properties.EventId.eq(selectedEvent.getId()))
                                .unique();

                        if (sp != null) {
                            sp.setDirectoryOption(isChecked);
                            socialParticipationDao.update(sp);
                            // Debounces the upload: toggling several switches within two seconds
                            // produces a single upload of the combined state.
                            startSocialParticipationUploadTimer();
                        }
                        else {
                            Log.e(TAG, "Social participation record was not found");
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Social participation record was not unique: " + e.getMessage());
                    }
                }
            }
        });

        // Same flow as the directory switch, but writes the show-email column.
        swShowEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(selectedEvent!=null) {
                    try {
                        SocialParticipationDao socialParticipationDao =
                                getApplicationManager().getDaoSession().getSocialParticipationDao();

                        SocialParticipation sp = socialParticipationDao.queryBuilder()
                                .where(SocialParticipationDao.Properties.EventId.eq(selectedEvent.getId()))
                                .unique();

                        if (sp != null) {
                            sp.setShowEmail(isChecked);
                            socialParticipationDao.update(sp);
                            startSocialParticipationUploadTimer();
                        }
                        else {
                            Log.e(TAG, "Social participation record was not found");
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Social participation record was not unique: " + e.getMessage());
                    }
                }
            }
        });

        // Same flow as the directory switch, but writes the messaging column.
        swAvailableForMessaging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(selectedEvent!=null){
                    try {
                        SocialParticipationDao socialParticipationDao =
                                getApplicationManager().getDaoSession().getSocialParticipationDao();

                        SocialParticipation sp = socialParticipationDao.queryBuilder()
                                .where(SocialParticipationDao.Properties.EventId.eq(selectedEvent.getId()))
                                .unique();

                        if (sp != null) {
                            sp.setMessagingOption(isChecked);
                            socialParticipationDao.update(sp);
                            startSocialParticipationUploadTimer();
                        }
                        else {
                            Log.e(TAG, "Social participation record was not found");
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Social participation record was not unique: " + e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; the receiver must be registered before this
        // runs.
        unregisterReceiver(profileUpdateReceiver);

        // Pushes the selected organizations through the account manager each time the screen is
        // left.
        updateSelectedOrgs();

        // Only after a notification switch has changed, during this visit or an earlier one, are
        // the push properties updated through the application manager.
        if(notificationPreferencesChanged){
            //send preferences to UA
            ApplicationManager.getInstance().updateUAProperties(this);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        // The receiver listens for this action only while the screen is resumed; it reads a
        // Success extra from the intent.
        registerReceiver(profileUpdateReceiver,  new IntentFilter("RD_Palermo_Profile"));

        // A logged-out user cannot stay on this screen; the activity closes right after the
        // receiver is registered.
        if(!ESAccountManager.getInstance().isLoggedIn(this)){
            Log.e(TAG, "Not logged in; finishing activity");
            finish();
            return;
        }

        // The selection may have changed while the screen was paused, so both scope fields are
        // refreshed and the unused one is cleared.
        selectedEvent = getApplicationManager().getSelectedEvent();

        if(selectedEvent==null)
        {
            selectedOrg = getApplicationManager().getSelectedOrg();
        }
        else
        {
            selectedOrg = null;
        }

        if(selectedEvent!=null){
            // Preferences are loaded by the event or organization id; when no row is stored, the
            // field stays null, and setUpView then hides the notification switches or leaves them
            // without listeners.
            eventPushPreferences =
                    getApplicationManager().getDaoSession().getEventPushPreferencesDao().load(selectedEvent.getId());
        }
        else
        {
            eventPushPreferences = null;
        }

        if(selectedOrg!=null){
            tenantPushPreferences =
                    getApplicationManager().getDaoSession().getTenantPushPreferencesDao().load(selectedOrg.getId());
        }
        else
        {
            tenantPushPreferences = null;
        }

        // Both server refreshes complete asynchronously, so setUpView first shows local data;
        // their results refresh the view later, through the fetch task callback and the broadcast
        // receiver.
        refreshProfile();
        setUpView();
    }

    /**
     * Starts the social-participation fetch and the profile update without waiting for either.
     */
    private void refreshProfile(){
        fetchSocialParticipationStatus();

        ESAccountManager.getInstance().updateProfile(this);
    }

    /**
     * Fills the screen from the locally stored profile and the current scope. It runs from
     * onResume and from the receiver, so on every call it reassigns listeners and visibilities
     * rather than assuming a previous state.
     */
    private void setUpView() {
        UserProfile profile = ESAccountManager.getInstance().getMyProfile(this);

        // Without a stored profile there is nothing to show, so the activity closes.
        if(profile==null){
            Log.e(TAG, "Profile not found; finishing activity");
            finish();
            return;
        }

        // getDimension returns float pixels, which are truncated to int for the avatar's photo and
        // initials sizes.
        avatar.setAvatar(
                profile.getDisplayPictureUrl(),
                profile.getGivenName(),
                profile.getFamilyName(),
                (int) getResources().getDimension(R.dimen.detail_photo_size),
                (int) getResources().getDimension(R.dimen.detail_initials_text_size),
                false);
        name.setText(profile.getName());

        // A null or empty title or company hides its row instead of leaving a blank line.
        if(!TextUtils.isEmpty(profile.getTitle())){
            title.setText(profile.getTitle());
            title.setVisibility(View.VISIBLE);
        }
        else
        {
            title.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(profile.getCompany())){
            company.setText(profile.getCompany());
            company.setVisibility(View.VISIBLE);
        }
        else
        {
            company.setVisibility(View.GONE);
        }

        email.setText(profile.getEmailAddress());

        // Event scope: the notification section is always shown, while the social block appears
        // only when hasSocial is true; a null hasSocial counts as false.
        if(selectedEvent!=null){
            notificationsHeader.setVisibility(View.VISIBLE);
            notificationsContainer.setVisibility(View.VISIBLE);
            swNotifyAnnouncements.setVisibility(View.VISIBLE);
            helpNotifications.setVisibility(View.VISIBLE);
            if(selectedEvent.getHasSocial()!=null&&selectedEvent.getHasSocial()){
                updateSocialParticipationControls();
                socialStatusContainer.setVisibility(View.VISIBLE);
                swShowInDirectory.setVisibility(View.VISIBLE);
                swShowEmail.setVisibility(View.VISIBLE);
                swAvailableForMessaging.setVisibility(View.VISIBLE);

                socialStatusDivider.setVisibility(View.VISIBLE);
                swDirectoryDivider.setVisibility(View.VISIBLE);
                swShowEmailDivider.setVisibility(View.VISIBLE);
                swMessagingDivider.setVisibility(View.VISIBLE);
            }
            else
            {
                socialStatusContainer.setVisibility(View.GONE);
                swShowInDirectory.setVisibility(View.GONE);
                swShowEmail.setVisibility(View.GONE);
                swAvailableForMessaging.setVisibility(View.GONE);

                socialStatusDivider.setVisibility(View.GONE);
                swDirectoryDivider.setVisibility(View.GONE);
                swShowEmailDivider.setVisibility(View.GONE);
                swMessagingDivider.setVisibility(View.GONE);
            }
        }
        else if(selectedOrg!=null){
            socialStatusContainer.setVisibility(View.GONE);
            swShowInDirectory.setVisibility(View.GONE);
            swShowEmail.setVisibility(View.GONE);
            swAvailableForMessaging.setVisibility(View.GONE);

            socialStatusDivider.setVisibility(View.GONE);
            swDirectoryDivider.setVisibility(View.GONE);
            swShowEmailDivider.setVisibility(View.GONE);
            swMessagingDivider.setVisibility(View.GONE);

            if(tenantPushPreferences != null) {
                swNotifyAnnouncements.setText(R.string.ProfileEditNotifyOrgAnnouncements);
                swNotifyMessages.setVisibility(View.VISIBLE);
            }
            else {
                notificationsHeader.setVisibility(View.GONE);
                notificationsContainer.setVisibility(View.GONE);
                helpNotifications.setVisibility(View.GONE);
            }
        }

        // Recounted on every call, so returning from the muted-users list shows the current
        // number.
        mutedUsers = qryMutedUsers.count();
        itemMutedUsers.setText(String.valueOf(mutedUsers));

        // Listeners are attached according to which preference object exists, with event
        // preferences checked first. Each change sets notificationPreferencesChanged and writes
        // the whole object back with insertOrReplace.
        if(eventPushPreferences != null) {
            swNotifyAnnouncements.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (eventPushPreferences != null) {
                        notificationPreferencesChanged = true;
                        eventPushPreferences.setAnnouncements(isChecked);
                        getApplicationManager().getDaoSession().getEventPushPreferencesDao()
                                .insertOrReplace(eventPushPreferences);
                    }
                }
            });

            swNotifyMessages.setVisibility(View.VISIBLE);
        }
        else if(tenantPushPreferences != null) {
            swNotifyAnnouncements.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (tenantPushPreferences != null) {
                        notificationPreferencesChanged = true;
                        tenantPushPreferences.setAnnouncements(isChecked);
                        getApplicationManager().getDaoSession().getTenantPushPreferencesDao()
                                .insertOrReplace(tenantPushPreferences);
                    }
                }
            });

            swNotifyMessages.setVisibility(View.VISIBLE);
        }
        else {
            // With neither preference object, the messages switch is hidden.
            swNotifyMessages.setVisibility(View.GONE);
        }

        // Same selection as above for the messages switch, which writes the privateMessages flag.
        if(eventPushPreferences != null) {
            swNotifyMessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (eventPushPreferences != null) {
                        notificationPreferencesChanged = true;
                        eventPushPreferences.setPrivateMessages(isChecked);
                        getApplicationManager().getDaoSession().getEventPushPreferencesDao()
                                .insertOrReplace(eventPushPreferences);
                    }
                }
            });

            swNotifyMessages.setVisibility(View.VISIBLE);
        }
        else if(tenantPushPreferences != null) {
            swNotifyMessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (tenantPushPreferences != null) {
                        notificationPreferencesChanged = true;
                        tenantPushPreferences.setPrivateMessages(isChecked);
                        getApplicationManager().getDaoSession().getTenantPushPreferencesDao()
                                .insertOrReplace(tenantPushPreferences);
                    }
                }
            });

            swNotifyMessages.setVisibility(View.VISIBLE);
        }
        else {
            swNotifyMessages.setVisibility(View.GONE);
        }

        // Switch states are taken from storage only until the user has changed one; after that,
        // the states already on screen are kept.
        if(eventPushPreferences != null && !notificationPreferencesChanged) {
            swNotifyAnnouncements.silentlySetChecked(eventPushPreferences.getAnnouncements());
            swNotifyMessages.silentlySetChecked(eventPushPreferences.getPrivateMessages());
        }
        else if(tenantPushPreferences != null && !notificationPreferencesChanged){
            swNotifyAnnouncements.silentlySetChecked(tenantPushPreferences.getAnnouncements());
            swNotifyMessages.silentlySetChecked(tenantPushPreferences.getPrivateMessages());
        }
    }

    /**
     * Starts a background pull only for an event that has an id and a hasSocial flag of true. A
     * null id or a null flag returns early, and no second fetch starts while one is running.
     */
    private void fetchSocialParticipationStatus(){
        if(selectedEvent==null||selectedEvent.getId()==null||selectedEvent.getHasSocial()==null){
            return;
        }
        if(selectedEvent.getHasSocial()){
            if (fetchSocialParticipationTask == null ||
                    fetchSocialParticipationTask.getStatus() != AsyncTask.Status.RUNNING) {
                fetchSocialParticipationTask = new FetchSocialParticipationTask(this, selectedEvent.getId());
                fetchSocialParticipationTask.execute();
            }
        }
    }

    /**
     * Reads the local row for the selected event, which must be non-null. Each null option falls
     * back to the event's default; for example, a stored directory option of null with a default
     * of true checks the directory switch. The status reads approved only when isApproved is
     * non-null and true; a missing row shows pending and all three defaults.
     */
    private void updateSocialParticipationControls(){
        SocialParticipation sp =
                getApplicationManager().getDaoSession().getSocialParticipationDao().queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(selectedEvent.getId())).unique();

        if(sp != null) {
            itemSocialStatusValue.setText(sp.getIsApproved() != null && sp.getIsApproved() ?
                    getString(R.string.ProfileSocialStatusApproved) :
                    getString(R.string.ProfileSocialStatusPending));

            swShowInDirectory.silentlySetChecked(sp.getDirectoryOption() != null ?
                    sp.getDirectoryOption() : selectedEvent.getSocialDirectoryDefault());

            swShowEmail.silentlySetChecked(sp.getShowEmail() != null ?
                    sp.getShowEmail() : selectedEvent.getSocialShowEmailDefault());

            swAvailableForMessaging.silentlySetChecked(sp.getMessagingOption() != null ?
                    sp.getMessagingOption() : selectedEvent.getSocialMessagingDefault());

        }
        else{
            itemSocialStatusValue.setText(getString(R.string.ProfileSocialStatusPending));

            swShowInDirectory.silentlySetChecked(selectedEvent.getSocialDirectoryDefault());
            swShowEmail.silentlySetChecked(selectedEvent.getSocialShowEmailDefault());
            swAvailableForMessaging.silentlySetChecked(selectedEvent.getSocialMessagingDefault());
        }
    }

    /**
     * Shared by onPause and every log-out path, so the selected organizations are pushed before
     * the session ends.
     */
    private void updateSelectedOrgs() {
        ESAccountManager.getInstance().updateSelectedOrgs(this);
    }

    /**
     * The first call creates and starts a two-second timer; later calls cancel and restart it. For
     * example, toggles at 0 s and 1.5 s lead to one upload at about 3.5 s.
     */
    private void startSocialParticipationUploadTimer() {
        if(socialParticipationUploadTimer ==null){
            socialParticipationUploadTimer = new CountDownTimer( 2000, 2000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    uploadSocialParticipation();
                }
            };
            socialParticipationUploadTimer.start();
        }
        else {
            socialParticipationUploadTimer.cancel();
            socialParticipationUploadTimer.start();
        }
    }

    /**
     * Re-reads the row at upload time, so the request carries the latest value of every switch. If
     * an earlier upload is still running, this timer expiry sends nothing.
     */
    private void uploadSocialParticipation(){
        if(selectedEvent==null){
            return;
        }

        if(uploadSocialParticipationTask == null ||
                uploadSocialParticipationTask.getStatus() != AsyncTask.Status.RUNNING) {
            SocialParticipation sp =
                    getApplicationManager().getDaoSession().getSocialParticipationDao().queryBuilder()
                    .where(SocialParticipationDao.Properties.EventId.eq(selectedEvent.getId())).unique();
            uploadSocialParticipationTask = new UploadSocialParticipationTask(this, sp);
            uploadSocialParticipationTask.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.profile_overview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else if (item.getItemId() == R.id.logout) {
            displayLogoutPrompt();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Counts sessions and exhibitors whose notes are non-null and non-empty; for example, two
     * noted sessions and one noted exhibitor give 3, which selects the notes dialog. In that
     * dialog, positive exports the notes first, neutral logs out at once and negative just closes.
     * Without notes, a two-button dialog logs out on positive.
     */
    private void displayLogoutPrompt(){
        long dbNoteCount =
                getApplicationManager().getDaoSession().getSessionDao().queryBuilder()
                        .where(SessionDao.Properties.Notes.isNotNull(),
                                SessionDao.Properties.Notes.notEq("")).count() +
                        getApplicationManager().getDaoSession().getExhibitorDao().queryBuilder()
                                .where(ExhibitorDao.Properties.Notes.isNotNull(),
                                        ExhibitorDao.Properties.Notes.notEq("")).count();

        if (dbNoteCount > 0) {
            LogoutWithNotesDialog yesNoDialog = LogoutWithNotesDialog.newInstance();

            Bundle args = new Bundle();
            args.putString("title", getString(R.string.DialogLogOutTitle));
            yesNoDialog.setArguments(args);
            yesNoDialog.setListener(new MultiButtonDialogFragmentListener() {
                @Override
                public void onPositiveActionSelected() {
                    closeDialog();
                    exportNotes();
                }

                @Override
                public void onNegativeActionSelected() {
                    closeDialog();
                }

                @Override
                public void onNeutralActionSelected() {
                    closeDialog();
                    updateSelectedOrgs();
                    logOut();
                }
            });
            // All log-out dialogs use this tag, which closeDialog relies on to find and dismiss
            // whichever one is showing.
            yesNoDialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
        }
        else {
            MultiButtonDialogFragment yesNoDialog = MultiButtonDialogFragment.newInstance();

            Bundle args = new Bundle();
            args.putInt("iconId", 0);
            args.putString("title", getString(R.string.DialogLogOutTitle));
            args.putString("message", getString(R.string.DialogLogOutMessageNoNotes));
            args.putString("yesButtonText", getString(R.string.LogOut));
            args.putString("noButtonText", getString(R.string.Cancel));
            yesNoDialog.setArguments(args);
            yesNoDialog.setListener(new MultiButtonDialogFragmentListener() {
                @Override
                public void onPositiveActionSelected() {
                    closeDialog();
                    updateSelectedOrgs();
                    logOut();
                }

                @Override
                public void onNegativeActionSelected() {
                    closeDialog();
                }

                @Override
                public void onNeutralActionSelected() {
                }
            });
            yesNoDialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
        }
    }

    /**
     * Builds one plain-text body from every noted session, formatted with full dates and short
     * times, followed by every noted exhibitor, and opens a share chooser. No log-out happens
     * here; it waits for the chooser's result.
     */
    private void exportNotes(){
        StringBuilder notes = new StringBuilder();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        List<Session> sessions =
                getApplicationManager().getDaoSession().getSessionDao().queryBuilder()
                        .where(SessionDao.Properties.Notes.isNotNull(),
                                SessionDao.Properties.Notes.notEq("")).list();

        List<Exhibitor> exhibitors =
                getApplicationManager().getDaoSession().getExhibitorDao().queryBuilder()
                        .where(ExhibitorDao.Properties.Notes.isNotNull(),
                                ExhibitorDao.Properties.Notes.notEq("")).list();


        for (Session session : sessions) {
            notes = Tools.appendToNotebook(this, notes, session, dateFormat, timeFormat);
        }

        for (Exhibitor exhibitor : exhibitors) {
            notes = Tools.appendToNotebook(this, notes, exhibitor);
        }

        String message = notes.toString();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        // This request code must equal the one checked in onActivityResult, which then offers the
        // final log-out confirmation.
        int ID_DIALOG_ALL_NOTES = 1012;
        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.MenuItemShareAllNotes)), ID_DIALOG_ALL_NOTES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        int ID_DIALOG_ALL_NOTES = 1012;
        // The result code is not checked, so the confirmation appears whether the share finished
        // or was cancelled.
        if(requestCode == ID_DIALOG_ALL_NOTES){
            LogoutWithNotesConfirmDialog yesNoDialog = LogoutWithNotesConfirmDialog.newInstance();

            Bundle args = new Bundle();
            args.putString("title", getString(R.string.DialogLogOutConfirmTitle));
            yesNoDialog.setArguments(args);
            yesNoDialog.setListener(new MultiButtonDialogFragmentListener(){
                @Override
                public void onPositiveActionSelected() {
                    closeDialog();
                    updateSelectedOrgs();
                    logOut();
                }

                @Override
                public void onNegativeActionSelected() {
                    closeDialog();
                }

                @Override
                public void onNeutralActionSelected() {
                }
            });
            yesNoDialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
        }
    }

    /**
     * Looks up the dialog by its shared tag and dismisses it. A missing fragment is ignored, and
     * any exception, such as one from the cast, is only logged as a warning.
     */
    private void closeDialog() {
        try {
            MultiButtonDialogFragment yesNoDialog = (MultiButtonDialogFragment)
                    getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
            if (yesNoDialog != null) {
                yesNoDialog.dismiss();
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Could not close dialog fragment");
        }
    }

    private void logOut() {
        // Ignores repeat requests while a log-out task is still running.
        if (logOutTask == null || logOutTask.getStatus() != AsyncTask.Status.RUNNING) {
            logOutTask = new LogOutTask(this, "User explicitly logged out from profile screen");
            logOutTask.execute();
        }
    }

    /**
     * Re-renders the screen when a broadcast reports Success as true; a missing extra counts as
     * false.
     */
    public class ProfileUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean success = intent.getBooleanExtra("Success", false);
           if(success){
               setUpView();
           }
        }
    }

    /**
     * Shows a loading dialog, ends the user session off the main thread with the given reason,
     * then either restarts the app or handles the failure.
     */
    private class LogOutTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String reason;

        public LogOutTask(Context context, String reason) {
            this.context = context;
            this.reason = reason;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoggingOut))
                    .show(getSupportFragmentManager(), "LoadingDialogFragment");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(TAG, "Terminating user session...");
            return ESAccountManager.getInstance().terminateUserSession(context, reason);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            LoadingDialogFragment loadingDialogFragment = (LoadingDialogFragment)
                    getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
            if(loadingDialogFragment!=null){
                // dismissAllowingStateLoss lets the dialog close even if the activity saved its
                // state while the task was running.
                loadingDialogFragment.dismissAllowingStateLoss();
            }

            // A null result counts as failure. On success, the selections are cleared before the
            // loader starts in a new, cleared task, and finishAffinity closes this task's
            // activities.
            if (success != null && success) {
                getApplicationManager().setSelectedOrg(null);
                getApplicationManager().setSelectedEvent(null);

                Intent intent = new Intent(context, AppLoaderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                Toast.makeText(context, R.string.ToastLoggedOut, Toast.LENGTH_SHORT).show();
                finishAffinity();
            } else {
                Log.e(TAG, "Failed to clear user data.");
                // On failure, API 19 and later wipe the app's data through ActivityManager,
                // logging any exception; older versions only show an error toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        ((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Failed to clear user data using ActivityManager: " + e.getMessage());
                    }
                } else {
                    Toast.makeText(context, R.string.ErrorFailedToLogOut, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends the record's event id, its three options and its version to the server and logs the
     * outcome; the record passed in must be non-null, since doInBackground reads it directly.
     */
    private class UploadSocialParticipationTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private SocialParticipation sp;

        public UploadSocialParticipationTask(Context context, SocialParticipation sp) {
            this.context = context;
            this.sp = sp;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            return ESAccountManager.getInstance().pushSocialParticipationToAPI(
                    context,
                    sp.getEventId(),
                    sp.getDirectoryOption(),
                    sp.getMessagingOption(),
                    sp.getShowEmail(),
                    sp.getVersion());
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if(response.success){
                Log.v(TAG, "Social participation data uploaded to server successfully");
            }
            else {
                Log.e(TAG, "Failed to upload social participation data to server: " + response.statusCode);
            }
        }
    }

    /**
     * Pulls the record for one event id; on success the controls are refreshed from the local row,
     * otherwise the status code is logged.
     */
    private class FetchSocialParticipationTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private Long eventId;

        public FetchSocialParticipationTask(Context context, Long eventId) {
            this.context = context;
            this.eventId = eventId;
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            return ESAccountManager.getInstance().pullSocialParticipationFromAPI(context, eventId);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if(response.success){
                updateSocialParticipationControls();
            }
            else {
                Log.e(TAG, "Failed to refresh social participation status from server: " + response.statusCode);
            }
        }
    }
}
