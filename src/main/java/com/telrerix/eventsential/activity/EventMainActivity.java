package com.telrerix.eventsential.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.fragment.AboutThisAppFragment;
import com.telrerix.eventsential.fragment.AccessDeniedFragment;
import com.telrerix.eventsential.fragment.AlertDetailFragment;
import com.telrerix.eventsential.fragment.AlertsFragment;
import com.telrerix.eventsential.fragment.BaseFragment;
import com.telrerix.eventsential.fragment.CommunityFragment;
import com.telrerix.eventsential.fragment.ConversationDetailFragment;
import com.telrerix.eventsential.fragment.CustomListFragment;
import com.telrerix.eventsential.fragment.DashboardFragment;
import com.telrerix.eventsential.fragment.DirectoryFragment;
import com.telrerix.eventsential.fragment.EventConversationsFragment;
import com.telrerix.eventsential.fragment.EventDescriptionFragment;
import com.telrerix.eventsential.fragment.EventDetailsFragment;
import com.telrerix.eventsential.fragment.ExhibitorDetailFragment;
import com.telrerix.eventsential.fragment.ExhibitorsFragment;
import com.telrerix.eventsential.fragment.FeedFragment;
import com.telrerix.eventsential.fragment.FeedItemDetailFragment;
import com.telrerix.eventsential.fragment.FloorplansFragment;
import com.telrerix.eventsential.fragment.LeaderboardFragment;
import com.telrerix.eventsential.fragment.MyOrgsFragment;
import com.telrerix.eventsential.fragment.ScheduleFragment;
import com.telrerix.eventsential.fragment.SessionDetailFragment;
import com.telrerix.eventsential.fragment.SocialProfileFragment;
import com.telrerix.eventsential.fragment.SpeakerDetailFragment;
import com.telrerix.eventsential.fragment.SpeakersFragment;
import com.telrerix.eventsential.fragment.TimelineFragment;
import com.telrerix.eventsential.fragment.TimelinePostDetailFragment;
import com.telrerix.eventsential.fragment.TwitterFragment;
import com.telrerix.eventsential.fragment.WebViewFragment;
import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.BeaconMessage;
import com.telrerix.eventsential.greendao.DashboardItem;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.EventPushPreferences;
import com.telrerix.eventsential.greendao.Information;
import com.telrerix.eventsential.greendao.Message;
import com.telrerix.eventsential.greendao.NavMenuItem;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.greendao.UserRole;
import com.telrerix.eventsential.greendao.dao.AlertDao;
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao;
import com.telrerix.eventsential.greendao.dao.DashboardItemDao;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.EventPushPreferencesDao;
import com.telrerix.eventsential.greendao.dao.InformationDao;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.UserRoleDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.model.ContentStash;
import com.telrerix.eventsential.model.CustomEventMenuItem;
import com.telrerix.eventsential.model.EventMenuItemContainer;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.SettingsManager;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.query.CountQuery;
import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class EventMainActivity extends EventBaseActivity {
    private final static String TAG = "EventMainActivity";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private NavItemAdapter adapter;

    private BaseFragment activeFragment = null;
    private FrameLayout detailStub = null;

    private CharSequence mTitle;
    private CharSequence mSubtitle;
    private LinearLayout hero;
    private AvatarLayout avatar;
    private TextView eventName;
    private TextView heroTitle;
    private TextView heroSubtitle;
    private LinearLayout leaveContainer;

    private List<EventMenuItemContainer> navItems = new ArrayList<>();
    private int brandingColor;

    private EventDataUpdateReceiver eventReceiver = null;
    private AlertsUpdateReceiver alertsReceiver = null;
    private MessagesUpdateReceiver messagesReceiver = null;

    private CountQuery<Alert> qryUnreadAlerts = null;
    private CountQuery<BeaconMessage> qryUnreadBeacons = null;
    private Query<Message> qryUnreadMessages = null;

    private String lastViewedMenuItem = null;
    private String defaultMenuItem = null;
    private String highlightedMenuItem = null;

    private Event _event = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        //If the app data was reset, bail out
        if (getEvent() == null || CONTEXT_INVALID) {
            finish();
            return;
        }

        eventReceiver = new EventDataUpdateReceiver();
        alertsReceiver = new AlertsUpdateReceiver();
        messagesReceiver = new MessagesUpdateReceiver();

        //Change an org to org transition into a side-slide
        if (getIntent().hasExtra("OverrideTransition") && getIntent().getStringExtra("OverrideTransition").equals("Slide")) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        setContentView(R.layout.activity_root_event);

        Event event = getEvent();

        //If we couldn't find the event, bail out
        if (event == null) {
            Log.e(TAG, "Unable to load event, exiting.");
            finish();
            return;
        }

        brandingColor = getBrandingColor();
        // Set up the action bar.
        final ActionBar actionBar = setUpActionBar((Toolbar) findViewById(R.id.toolbar), brandingColor, false);
        if (actionBar == null) {
            Log.e(TAG, "ActionBar not found; can't set up navigation.");
            finish();
            return;
        }

        if (event.getTenantId() != null) {
            SettingsManager.setLastViewedTenant(this, event.getTenantId());
        }
        if (event.getTenant() != null && event.getTenant().getName() != null) {
            SettingsManager.setLastViewedTenantName(this, event.getTenant().getName());
        } else {
            SettingsManager.setLastViewedTenantName(this, null);
        }
        SettingsManager.setLastViewedEvent(this, event.getId());

        //Verify we have event push enabled preferences for the event
        EventPushPreferencesDao eventPushPrefsDao = getApplicationManager().getDaoSession().getEventPushPreferencesDao();
        EventPushPreferences eventPushPrefs = eventPushPrefsDao.load(event.getId());
        if (eventPushPrefs == null) {
            Log.v(TAG, "No event push preferences found for this event; creating a default set");
            eventPushPrefsDao.insertOrReplace(new EventPushPreferences(
                    event.getId(),
                    true,
                    true,
                    true,
                    true
            ));
            //Also update the UA properties
            getApplicationManager().updateUAProperties(this);
        }

        detailStub = (FrameLayout)findViewById(R.id.detailFragmentStub);
        getApplicationManager().setTabletMode(detailStub != null);

        //Enable overlay menu; display activity title in ActionBar
        mTitle = event.getName();
        mSubtitle = null;
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.nav_menu);

        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectItem(navItems.get(i - mDrawerList.getHeaderViewsCount()));
            }
        });
        adapter = new NavItemAdapter(this, navItems);

        hero = (LinearLayout) getLayoutInflater().inflate(R.layout.navigation_menu_hero_event, mDrawerList, false);
        eventName = (TextView)hero.findViewById(R.id.eventName);
        avatar = (AvatarLayout)hero.findViewById(R.id.avatar);
        heroTitle = (TextView)hero.findViewById(R.id.heroTitle);
        heroSubtitle = (TextView)hero.findViewById(R.id.heroSubtitle);
        leaveContainer = (LinearLayout)hero.findViewById(R.id.leaveContainer);
        leaveContainer.setBackgroundColor(brandingColor);
        leaveContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        mDrawerList.addHeaderView(hero, null, false);
        mDrawerList.setAdapter(adapter);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setHomeButtonEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) ;
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        //Set up count query for unread alerts
        qryUnreadAlerts = getApplicationManager().getDaoSession().getAlertDao().queryBuilder()
                .where(
                    AlertDao.Properties.EventId.eq(event.getId()),
                    AlertDao.Properties.IsActive.isNotNull(),
                    AlertDao.Properties.IsActive.eq(true),
                    AlertDao.Properties.Seen.eq(false)
                )
                .buildCount();

        //Set up count query for unread beacon messages
        qryUnreadBeacons = getApplicationManager().getDaoSession().getBeaconMessageDao().queryBuilder()
                .where(
                    BeaconMessageDao.Properties.EventId.eq(event.getId())
                )
                .whereOr(
                    BeaconMessageDao.Properties.IsRead.isNull(),
                    BeaconMessageDao.Properties.IsRead.eq(false)
                )
                .buildCount();

        //Set up query for unread messages
        qryUnreadMessages = getApplicationManager().getDaoSession().getMessageDao().queryBuilder()
                .where(
                    MessageDao.Properties.EventId.eq(event.getId()),
                    MessageDao.Properties.IsRead.eq(false)
                )
                .build();

        //Create the list of navigation options
        buildNavMenu();

        for (EventMenuItemContainer itemContainer : navItems) {
            NavMenuItem item = itemContainer.getItem();
            if (item != null && item.getIsEntry() != null && item.getIsEntry()) {
                defaultMenuItem = item.getHref();
                break;
            }
        }

        lastViewedMenuItem = SettingsManager.getLastViewedEventMenuItem(this, event.getId());
        if (lastViewedMenuItem == null && defaultMenuItem != null) {
            lastViewedMenuItem = defaultMenuItem;
        }

        //Perform the deferred organization catalog update if requested
        if (getIntent().getBooleanExtra("IsAuthenticatingForRestricted", false) || getApplicationManager().isShouldUpdateOrgCatalogOnNextEventOpened()) {
            Log.v(TAG, "Performing deferred update of upcoming events.");
            getApplicationManager().setShouldUpdateOrgCatalogOnNextEventOpened(false);
            getApplicationManager().fetchOrganizationCatalog(getApplicationContext());
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activeFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        //Unregister the broadcast receiver(s)
        unregisterReceiver(eventReceiver);
        unregisterReceiver(alertsReceiver);
        unregisterReceiver(messagesReceiver);

        if (!TextUtils.isEmpty(highlightedMenuItem)) {
            if (highlightedMenuItem.equalsIgnoreCase("screen://community")) {
                SettingsManager.setLastViewedEventMenuItem(this, getEvent().getId(), null);
            } else {
                SettingsManager.setLastViewedEventMenuItem(this, getEvent().getId(), highlightedMenuItem);
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
		super.onResume();

        //If the app data was reset, bail out
        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        //Broadcast receivers to check for updated data
        registerReceiver(eventReceiver, new IntentFilter("RD_Palermo_EventDetailsUpdated"));
        registerReceiver(alertsReceiver, new IntentFilter("RD_Palermo_AlertsUpdated"));
        registerReceiver(messagesReceiver, new IntentFilter("RD_Palermo_Messages"));

        if (getEvent() == null) {
            Log.e(TAG, "Unable to load event, exiting.");
            finish();
            return;
        }

        Crashlytics.setLong("eventId", getEvent().getId());

        //Rebuild the menu if requested
        boolean fragmentSelected = false;
        if (getApplicationManager().isRebuildNavMenu()) {
            getApplicationManager().setRebuildNavMenu(false);
            //Create the list of navigation options
            buildNavMenu();
            fragmentSelected = true;
        }

        //If the intent is specifying an item, honor it; otherwise fall back to the last viewed item
        String itemToActivate = null;
        String requestedItem = getIntent().getStringExtra("SelectedItemHref");
        if (requestedItem != null) {
            if (requestedItem.startsWith("http") &&
                    Tools.shouldOpenUrlInExternalBrowser(requestedItem)) {
                //Links opened in the external browser aren't selected
                itemToActivate = null;
            } else {
                itemToActivate = requestedItem;
            }
            //Now that we've handled this intent, make sure we don't use it when we're resumed again
            getIntent().removeExtra("SelectedItemHref");

            //Since we were given a specific item to select, clear out the last viewed screen option
            lastViewedMenuItem = null;
        } else {
            if (!TextUtils.isEmpty(lastViewedMenuItem) && !lastViewedMenuItem.equalsIgnoreCase("screen://community")) {
                itemToActivate = lastViewedMenuItem;
                //Since we're going to select this saved menu item, clear it out so we can assume we're looking at first entry if the user navigates away from it
                lastViewedMenuItem = null;
            }
        }

        //If we have a specified item to go to, go to it
        if (itemToActivate != null) {
            for (EventMenuItemContainer itemContainer : navItems) {
                NavMenuItem item = itemContainer.getItem();
                if (item != null && item.getHref() != null && item.getHref().equalsIgnoreCase(itemToActivate)) {
                    //Skip items that open in the external browser
                    if (item.getHref().startsWith("http") && Tools.shouldOpenUrlInExternalBrowser(item.getHref())) {
                        continue;
                    }
                    //Navigate to the specified menu item
                    selectItem(itemToActivate);
                    fragmentSelected = true;
                    break;
                }
            }
        }

        //If we haven't selected a fragment to re-show, then just show the first one in the list
        if (highlightedMenuItem == null) {
            for (EventMenuItemContainer itemContainer : navItems) {
                NavMenuItem item = itemContainer.getItem();
                if (item != null && item.getIsGroup() != null && !item.getIsGroup()) {
                    selectItem(itemContainer);
                    fragmentSelected = true;
                    break;
                }
            }
        }

        //If the 'ForceUpdate' extra was included in the intent, honor it
        if (getIntent().getBooleanExtra("ForceUpdate", false)) {
            Event event = getEvent();
            Log.v(TAG, "Running forced data update");
            getApplicationManager().fetchEventDetails(event.getId(), event.getIsPreview(), event.getPreviewCode(), getEvent().getLastVersion(), false, false, getEvent().getCatchUpFrom(), getEvent().getCaughtUpThrough());
            getIntent().removeExtra("ForceUpdate");
        }

        //Calculate number of unread messages & alerts
        calculateUnreadAlerts();
        calculateUnreadMessages();

        //Selecting a fragment already refreshed the adapter
        if (!fragmentSelected) {
            adapter.notifyDataSetChanged();
        }
	}

    private Event getEvent() {
        if (_event != null) {
            return _event;
        } else if (getApplicationManager().getSelectedEvent() != null) {
            _event = getApplicationManager().getSelectedEvent();
            return _event;
        }

        Long eventId = getIntent().getLongExtra("EventID", 0);
        if (eventId != 0) {
            try {
                getIntent().removeExtra("eventId");
                _event = getApplicationManager().getDaoSession().getEventDao().queryBuilder()
                        .where(EventDao.Properties.Id.eq(eventId))
                        .unique();
                getApplicationManager().setSelectedEvent(_event);
                return _event;
            } catch (Exception e) {
                Log.e(TAG, "Unable to find event in database");
            }
        }
        Log.e(TAG, "Unable to load event data");
        Toast.makeText(EventMainActivity.this, R.string.ErrorUnableToLoadEvent, Toast.LENGTH_SHORT).show();
        finish();
        return null;
    }

    private void buildNavMenu() {
        Event event = getEvent();
        if (event == null) { return; }

        try {
            //Get the base navigation menu
            List<NavMenuItem> navMenu = getApplicationManager().getDaoSession().getNavMenuItemDao().queryBuilder()
                    .where(NavMenuItemDao.Properties.EventId.eq(event.getId()))
                    .list();

            //Set event name and profile header
            eventName.setText(getEvent().getName());
            UserProfile profile = ESAccountManager.getInstance().getMyProfile(this);
            if (profile != null) {
                heroTitle.setText(profile.getName());
                heroSubtitle.setText(profile.getEmailAddress());
                avatar.setAvatar(
                        profile.getDisplayPictureUrl(),
                        profile.getGivenName(),
                        profile.getFamilyName(),
                        (int)Tools.convertDipsIntoPx(this, 36),
                        (int)getResources().getDimension(R.dimen.small_initials_text_size),
                        false
                );
                hero.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent profile = new Intent(EventMainActivity.this, ProfileActivity.class);
                        EventMainActivity.this.startActivity(profile);
                    }
                });
            } else {
                //User is logged out
                heroTitle.setText(getString(R.string.NavDrawerLoggedOutTitle));
                heroSubtitle.setText(getString(R.string.NavDrawerLoggedOutSubtitle));
                avatar.setAvatar(R.drawable.nophoto);
                hero.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent profile = new Intent(EventMainActivity.this, AccountSalesPitchActivity.class);
                        EventMainActivity.this.startActivity(profile);
                    }
                });
            }

            //Load custom menu items
            List<CustomEventMenuItem> customMenuItems = getApplicationManager().getCustomEventMenuItems();
            for (CustomEventMenuItem customItem : customMenuItems) {
                try {
                    //If we need to restrict this menu item to a specific event, honor it
                    if ((customItem.getMenuItem().getEventId() == null) || customItem.getMenuItem().getEventId().equals(event.getId())) {
                        //Determine where in the menu to put the item
                        int index = navMenu.size();
                        switch (customItem.getListPositionType()) {
                            case RELATIVE_TO_START: {
                                index = customItem.getListPositionOffset();
                                break;
                            }
                            case RELATIVE_TO_END: {
                                index = navMenu.size() + customItem.getListPositionOffset();
                                break;
                            }
                            case RELATIVE_TO_HREF: {
                                for (int i = 0; i < navMenu.size(); i++) {
                                    NavMenuItem item = navMenu.get(i);
                                    if (item != null && item.getHref() != null && item.getHref().equalsIgnoreCase(customItem.getListPositionHref())) {
                                        index = i + customItem.getListPositionOffset();
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        if (index < 0) {
                            index = 0;
                        } else if (index > navMenu.size()) {
                            index = navMenu.size();
                        }
                        navMenu.add(index, customItem.getMenuItem());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to add custom menu item: " + e.getMessage());
                }
            }

            //Get a set of matching informationIds for items available to the user
            List<Information> infoEntries = getApplicationManager().getDaoSession().getInformationDao().queryBuilder()
                    .where(InformationDao.Properties.EventId.eq(event.getId()))
                    .where(InformationDao.Properties.IsActive.eq(true))
                    .list();
            Set<Long> informationIds = new HashSet<Long>();
            for (Information infoItem : infoEntries) {
                informationIds.add(infoItem.getId());
            }

            //Get a set of user roles to check against restricted items
            List<UserRole> roles = getApplicationManager().getDaoSession().getUserRoleDao().queryBuilder()
                    .where(UserRoleDao.Properties.EventId.eq(event.getId()))
                    .list();
            Set<Object> userRoleIds = new HashSet<Object>();
            for (UserRole role : roles) {
                Log.v(TAG, "Found user role: " + role.getRoleId());
                userRoleIds.add(role.getRoleId());
            }

            //Collect the full list of menu items the app knows how to show
            List<EventMenuItemContainer> urlOverrideNavItems = new ArrayList<EventMenuItemContainer>();
            for (NavMenuItem item : navMenu) {
                String url = item.getHref();
                if (
                    (item.getIsGroup() != null && item.getIsGroup()) ||
                    (url != null && (
                        url.startsWith("http") ||
                        url.startsWith("ftp") ||
                        url.startsWith("screen://about") ||
                        url.startsWith("screen://announcements") ||
                        url.startsWith("screen://community") ||
                        url.startsWith("screen://conversations") ||
                        url.startsWith("screen://dashboard") ||
                        url.startsWith("screen://directory") ||
                        url.startsWith("screen://event-details") ||
                        url.startsWith("screen://events") ||
                        url.startsWith("screen://exhibitors") ||
                        url.startsWith("screen://maps") ||
                        url.startsWith("screen://schedule") ||
                        url.startsWith("screen://speakers") ||
                        url.startsWith("screen://timeline") ||
                        url.startsWith("screen://top-contributor") ||
                        url.startsWith("screen://twitter") ||
                        url.startsWith("screen://custom-list") ||
                        (
                            //Feeds and info pages must match an active information entry
                            (url.startsWith("screen://feed.info/") || url.startsWith("screen://info/")) &&
                            (informationIds.contains(item.getEventItemId()))
                        )
                    ))
                ) {
                    boolean isVisible = !(item.getVisibility() != null && item.getVisibility().equalsIgnoreCase("Hidden"));
                    boolean isAccessible = true;

                    //If a non-visible item is restricted to specific roles, make sure the user has one of them
                    if (item.getVisibility() != null && !item.getVisibility().equalsIgnoreCase("Visible")) {
                        try {
                            if (item.getAccessRequirements() != null) {
                                JSONArray requiredRoles = new JSONArray(item.getAccessRequirements());
                                if (requiredRoles.length() > 0) {
                                    isAccessible = false;
                                    for (int i = 0; i < requiredRoles.length(); i++) {
                                        if (userRoleIds.contains(Tools.optString(requiredRoles, i))) {
                                            isVisible = true;
                                            isAccessible = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to check user roles against restricted item " + item.getTitle() + ": " + e.getMessage());
                        }
                    }

                    if (isVisible) {
                        urlOverrideNavItems.add(
                                new EventMenuItemContainer(
                                        item,
                                        isAccessible
                                )
                        );
                    }
                }
            }

            //Prune empty groups
            navItems.clear();
            try {
                for (int i = 0; i < urlOverrideNavItems.size(); i++) {
                    EventMenuItemContainer thisItem = urlOverrideNavItems.get(i);
                    EventMenuItemContainer nextItem = (i < urlOverrideNavItems.size() - 1) ? urlOverrideNavItems.get(i + 1) : null;

                    boolean thisIsGroup = (thisItem.getItem().getIsGroup() != null && thisItem.getItem().getIsGroup());
                    boolean nextIsNullOrGroup = (nextItem == null || (nextItem.getItem().getIsGroup() != null && nextItem.getItem().getIsGroup()));

                    if (thisIsGroup && nextIsNullOrGroup) {
                        Log.d(TAG, "Empty group '" + thisItem.getItem().getTitle() + "' detected; omitting from menu.");
                    } else {
                        navItems.add(thisItem);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception caught while attempting to look for empty menu groups: " + e.getMessage());
                navItems.clear();
                navItems.addAll(urlOverrideNavItems);
            }

            //Inform the adapter that there's an update to the data
            adapter.notifyDataSetChanged();

            getApplicationManager().setRebuildNavMenu(false);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to set up menu: " + e.getMessage());

            //Without a message, print the stack trace instead
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }
    }

    private void selectItem(String href) {
        for (EventMenuItemContainer itemContainer : navItems) {
            NavMenuItem item = itemContainer.getItem();
            if (item != null && item.getHref() != null && item.getHref().equalsIgnoreCase(href)) {
                selectItem(itemContainer);
                break;
            }
        }
    }

    private void selectItem(EventMenuItemContainer itemContainer) {
        NavMenuItem item = itemContainer.getItem();
        Event event = getEvent();
        if (item == null || item.getHref() == null || event == null) {
            return;
        }

        boolean updateTitle = true;

        //Community may hand off to another app, so remember the prior item to reactivate it
        String priorHighlightedMenuItem = null;
        if (item.getHref().equalsIgnoreCase("screen://community")) {
            priorHighlightedMenuItem = highlightedMenuItem;
            updateTitle = false;
        }

        highlightedMenuItem = item.getHref();

        if (!itemContainer.hasAccess()) {
            activeFragment = new AccessDeniedFragment();
            Bundle bundle = new Bundle();
            bundle.putString("Title", item.getTitle());
            bundle.putString("Subtitle", event.getLockedMenuInstructions());
            activeFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "AccessDeniedFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            transaction.commitAllowingStateLoss();

            if (updateTitle) {
                setTitle(item.getTitle(), event.getName());
            }

            mDrawerList.refreshDrawableState();
            mDrawerLayout.closeDrawer(mDrawerList);
            adapter.notifyDataSetChanged();
            return;
        }

        if (item.getHref().startsWith("screen://feed.info/")) {
            Information feed = getApplicationManager().getDaoSession().getInformationDao().load(item.getEventItemId());
            if (feed == null) {
                //Feed isn't available
                Toast.makeText(EventMainActivity.this, R.string.ErrorUnableToLoadItem, Toast.LENGTH_SHORT).show();
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putLong("InfoID", item.getEventItemId());

            if (feed.getInformationType() != null && feed.getInformationType().equals("RSS")) {
                activeFragment = new FeedFragment();
                ContentStash.getInstance().setActiveFeedJson(feed.getExtractedContent());

            } else if (feed.getInformationType().equals("WYSIWYG")) {
                activeFragment = new WebViewFragment();
                bundle.putString("ContentType", "HTML");
                ContentStash.getInstance().setActiveTextBlob(feed.getAboutContent());

                Analytics.logEvent_html_content_viewed(null, event, item.getEventItemId());
            }
            activeFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "FeedFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new FeedItemDetailFragment(), "FeedItemDetailFragment");
                detailStub.setVisibility(View.VISIBLE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().equalsIgnoreCase("screen://schedule")) {
            activeFragment = new ScheduleFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "ScheduleFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new SessionDetailFragment(), "SessionDetailFragment");
                detailStub.setVisibility(View.VISIBLE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().equalsIgnoreCase("screen://announcements")) {
            activeFragment = new AlertsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "AlertsFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new AlertDetailFragment(), "AlertDetailFragment");
                detailStub.setVisibility(View.VISIBLE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().equalsIgnoreCase("screen://exhibitors")) {
            activeFragment = new ExhibitorsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "ExhibitorsFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new ExhibitorDetailFragment(), "ExhibitorDetailFragment");
                detailStub.setVisibility(View.VISIBLE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().equalsIgnoreCase("screen://community")) {
            //See if we can find and launch MemberCentric app; if so, activate the prior item
            boolean isMemberCentricAvailable = false;
            try {
                List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
                for (PackageInfo packageInfo : packages) {
                    if (packageInfo.packageName.equals(event.getMemberCentricPackageId())) {
                        isMemberCentricAvailable = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception caught while attempting to search for MemberCentric on the device: " + e.getMessage());
            }
            if (isMemberCentricAvailable) {
                String memberCentricLabel = event.getMemberCentricLabel();
                String memberCentricPackageId = event.getMemberCentricPackageId();
                String memberCentricTenantCode = event.getMemberCentricTenantCode();

                try {
                    Analytics.logEvent_memberCentric_launched(event.getId(), event.getTenantId(), event.getName(), memberCentricLabel, memberCentricPackageId);
                    Intent externalApp = getPackageManager().getLaunchIntentForPackage(memberCentricPackageId);
                    externalApp.setAction(Intent.ACTION_MAIN);
                    externalApp.addCategory(Intent.CATEGORY_LAUNCHER);
                    externalApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if (!TextUtils.isEmpty(memberCentricTenantCode)) {
                        externalApp.putExtra("TenantCode", memberCentricTenantCode);
                    }
                    startActivity(externalApp);

                    //Reactivate the prior menu item
                    selectItem(priorHighlightedMenuItem);
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "Unable to launch MemberCentric: " + e.getMessage());
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                    Toast.makeText(EventMainActivity.this, getResources().getString(R.string.ErrorUnableToLaunchMemberCentric).replace("[AppName]", memberCentricLabel), Toast.LENGTH_SHORT).show();
                }
            } else {
                activeFragment = new CommunityFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.mainFragmentStub, activeFragment, "CommunityFragment");
                if (getApplicationManager().isTabletMode()) {
                    transaction.replace(R.id.detailFragmentStub, new BaseFragment());
                    detailStub.setVisibility(View.GONE);
                }
                transaction.commitAllowingStateLoss();
                updateTitle = true;
            }
        } else if (item.getHref() != null && item.getHref().equalsIgnoreCase("screen://twitter")) {
            activeFragment = new TwitterFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "TwitterFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().equalsIgnoreCase("screen://top-contributor")) {
            activeFragment = new LeaderboardFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ContentType", "Contributor");
            List<DashboardItem> items = getApplicationManager().getDaoSession().getDashboardItemDao().queryBuilder()
                    .where(DashboardItemDao.Properties.EventId.eq(event.getId()))
                    .where(DashboardItemDao.Properties.Id.eq("dashboard://org.eventsential.leaderboard.TopContributor"))
                    .list();
            if (!items.isEmpty()) {
                bundle.putString("Content", items.get(0).getContentJson());
            }
            activeFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "LeaderboardFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().equalsIgnoreCase("screen://maps")) {
            activeFragment = new FloorplansFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "FloorplanFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().equalsIgnoreCase("screen://event-details")) {
            activeFragment = new EventDetailsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "EventDetailFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().equalsIgnoreCase("screen://about")) {
            activeFragment = new AboutThisAppFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ProductFlavor", "Engagefully");
            activeFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "AboutThisAppFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().equalsIgnoreCase("screen://speakers")) {
            activeFragment = new SpeakersFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "SpeakersFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new SpeakerDetailFragment(), "SpeakerDetailFragment");
                detailStub.setVisibility(View.VISIBLE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().startsWith("screen://info/")) {
            //An item id of -1 stands for the event description
            if (item.getEventItemId() == -1L) {
                activeFragment = new EventDescriptionFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("InfoID", item.getEventItemId());
                activeFragment.setArguments(bundle);
            } else {
                Information info = getApplicationManager().getDaoSession().getInformationDao().load(item.getEventItemId());
                if (info == null) {
                    //Info entry isn't available
                    Toast.makeText(EventMainActivity.this, R.string.ErrorUnableToLoadItem, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                activeFragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ContentType", "HTML");
                ContentStash.getInstance().setActiveTextBlob(info.getAboutContent());
                activeFragment.setArguments(bundle);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "EventInfoDetailFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().startsWith("screen://directory")) {
            activeFragment = new DirectoryFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "DirectoryFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new SocialProfileFragment(), "SocialProfileFragment");
                detailStub.setVisibility(View.VISIBLE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().startsWith("screen://timeline")) {
            activeFragment = new TimelineFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "TimelineFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new TimelinePostDetailFragment(), "TimelinePostDetailFragment");
                detailStub.setVisibility(View.VISIBLE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().startsWith("screen://dashboard")) {
            activeFragment = new DashboardFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "DashboardFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().startsWith("screen://conversations")) {
            activeFragment = new EventConversationsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "ConversationsFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new ConversationDetailFragment(), "ConversationDetailFragment");
                detailStub.setVisibility(View.VISIBLE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().startsWith("screen://custom-list")) {
            activeFragment = new CustomListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("id", item.getListDefinitionId());
            activeFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "CustomListFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new ConversationDetailFragment(), "CustomListDetailFragment");
                detailStub.setVisibility(View.VISIBLE);
            }
            transaction.commitAllowingStateLoss();

        } else if (item.getHref().startsWith("http")) {
            activeFragment = new WebViewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("URL", item.getHref());
            bundle.putString("Title", item.getTitle());
            activeFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "WebViewFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            transaction.commitAllowingStateLoss();

            if (Tools.shouldOpenUrlInExternalBrowser(item.getHref())) {
                selectItem(priorHighlightedMenuItem);
            }

        } else if (item.getHref().startsWith("class://")) {
            String className = item.getHref().substring("class://".length());
            try {
                activeFragment = (BaseFragment)Class.forName(className).newInstance();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.mainFragmentStub, activeFragment, "CustomFragment");
                if (getApplicationManager().isTabletMode()) {
                    transaction.replace(R.id.detailFragmentStub, new BaseFragment());
                    detailStub.setVisibility(View.GONE);
                }
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "Unable to instantiate custom class: " + className);
                e.printStackTrace();
            }

        } else if (item.getHref() != null && item.getHref().startsWith("screen://my-organizations")) {
            activeFragment = new MyOrgsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentStub, activeFragment, "MyOrgsFragment");
            if (getApplicationManager().isTabletMode()) {
                transaction.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            transaction.commitAllowingStateLoss();
            setTitle(item.getTitle(), null);
            updateTitle = false;
        }

        if (updateTitle) {
            setTitle(item.getTitle(), event.getName());
        }
        mDrawerList.refreshDrawableState();
        mDrawerLayout.closeDrawer(mDrawerList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH && activeFragment != null) {
            activeFragment.onSearchPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Pass the event to ActionBarDrawerToggle; if it returns
        //true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        //If the overlay menu is visible, close it
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
            return;
        } else if (activeFragment != null && activeFragment.getTag() != null && activeFragment.getTag().equals("WebViewFragment")) {
            //If we're viewing a WebViewFragment and we can go back, then go back
            try {
                WebViewFragment webView = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("WebViewFragment");
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Couldn't send back notification to Twitter fragment: " + e.getMessage());
            }
        }

        if (defaultMenuItem != null && highlightedMenuItem != null && !highlightedMenuItem.equals(defaultMenuItem)) {
            //If the default item isn't selected yet, then go there
            selectItem(defaultMenuItem);
            return;
        } else if (defaultMenuItem == null && highlightedMenuItem != null && !navItems.isEmpty() && !highlightedMenuItem.equals(navItems.get(0).getItem().getHref())) {
            //If there wasn't a default menu item but a menu was generated, go to the first item
            selectItem(navItems.get(0).getItem().getHref());
            return;
        }

        //Otherwise leave the event
        close();
    }

    public void close() {
        Event event = getEvent();
        if (event == null) {
            finish();
            return;
        }

        Analytics.logEvent_event_exited(event);

        Tenant tenant = getEvent().getTenant();
        if (tenant == null) {
            finish();
            return;
        }

        //Reactivate the organization
        if (tenant.getHasBologna() != null && tenant.getHasBologna()) {
            //If no organization menu is stored for this organization, go through the loader; otherwise return to the organization menu
            long itemCount = getApplicationManager().getDaoSession().getTenantNavMenuItemDao().queryBuilder().where(TenantNavMenuItemDao.Properties.TenantId.eq(tenant.getId())).count();
            if (itemCount == 0) {
                Intent list = new Intent(this, OrgLoaderActivity.class);
                list.putExtra("TenantID", tenant.getId());
                list.putExtra("SelectedItemHref", "screen://events");
                list.putExtra("OverrideTransition", "Slide");
                startActivity(list);
            } else {
                getApplicationManager().setSelectedOrg(tenant);
                Intent list = new Intent(this, OrgMainActivity.class);
                list.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                list.putExtra("TenantID", tenant.getId());
                list.putExtra("ContextTenantID", tenant.getId());
                list.putExtra("SelectedItemHref", "screen://events");
                list.putExtra("OverrideTransition", "Slide");
                startActivity(list);
            }
        } else {
            Intent events = new Intent(this, EventsActivity.class);
            events.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            events.putExtra("TenantID", tenant.getId());
            events.putExtra("ContextTenantID", tenant.getId());
            startActivity(events);
        }

        //Finish ourselves
        finish();
    }

    public class EventDataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Event event = getEvent();
            if (event == null || intent.getLongExtra("EventID", 0) != event.getId()) { return; }
            final boolean success = intent.getBooleanExtra("Success", false);

            if (success && _event != null) {
                try {
                    _event.refresh();
                    buildNavMenu();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to refresh event object");
                }
            }
        }
    }

    public class AlertsUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Event event = getEvent();
            if (event == null || intent.getLongExtra("EventID", 0) != event.getId()) { return; }
            final boolean success = intent.getBooleanExtra("Success", false);

            if (success) {
                calculateUnreadAlerts();
            }
        }
    }

    public class MessagesUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Event event = getEvent();
            if (event == null || intent.getLongExtra("EventID", 0) != event.getId()) { return; }
            final boolean success = intent.getBooleanExtra("Success", false);

            if (success) {
                calculateUnreadMessages();
            }
        }
    }

    public void calculateUnreadAlerts() {
        if (adapter == null || qryUnreadAlerts == null) return;

        long announcementBadgeCount = (qryUnreadAlerts.count() + qryUnreadBeacons.count());
        if (announcementBadgeCount > 99) { announcementBadgeCount = 99; }

        if (adapter.announcementBadgeCount != announcementBadgeCount) {
            adapter.announcementBadgeCount = announcementBadgeCount;
            adapter.notifyDataSetChanged();
        }
    }

    public void calculateUnreadMessages() {
        if (adapter == null || qryUnreadMessages == null) return;

        List<Message> unreadMessages = qryUnreadMessages.list();
        Set<Object> threadHeaders = new HashSet<Object>();
        for (Message message : unreadMessages) {
            threadHeaders.add(message.getOtherPartyId());
        }
        long messageBadgeCount = threadHeaders.size();

        if (messageBadgeCount > 99) { messageBadgeCount = 99; }

        if (adapter.messageBadgeCount != messageBadgeCount) {
            adapter.messageBadgeCount = messageBadgeCount;
            adapter.notifyDataSetChanged();
        }
    }

    private String getIconName(String menuIcon) {
        if (menuIcon == null) { return null; }

        if (menuIcon.startsWith("cus-")) {
            return menuIcon.replace("-", "_");
        }

        if (menuIcon.startsWith("nav_")) {
            return menuIcon;
        }

        return "nav_" + menuIcon;
    }

    public void setTitle(CharSequence title, CharSequence subtitle) {
        mTitle = title;
        mSubtitle = subtitle;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mTitle);
            actionBar.setSubtitle(mSubtitle);
        }
    }

    private class NavItemAdapter extends ArrayAdapter<EventMenuItemContainer> {
        private Context context;
        private Resources resources;
        public long announcementBadgeCount = 0;
        public long messageBadgeCount = 0;

        public NavItemAdapter(Context context, List<EventMenuItemContainer> items) {
            super(context, R.layout.navigation_menu_item, items);
            this.context = context;
            resources = getResources();
        }

        @Override
        public boolean isEnabled(int position) {
            EventMenuItemContainer container = getItem(position);
            if (container == null) { return false; }

            NavMenuItem item = container.getItem();
            return (item != null && item.getIsGroup() != null && !item.getIsGroup());
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            EventMenuItemContainer itemContainer = getItem(position);
            NavMenuItem item = (itemContainer != null ? itemContainer.getItem() : null);

            //No view was sent to recycle, so generate one
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.navigation_menu_item, parent, false);
            }

            if (item == null) { return view; }

            //Get layout items
            RelativeLayout content = (RelativeLayout) view.findViewById(R.id.content);
            LinearLayout header = (LinearLayout) view.findViewById(R.id.header);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            ImageView lock = (ImageView) view.findViewById(R.id.lock);
            TextView label = (TextView) view.findViewById(R.id.label);
            TextView headerTitle = (TextView) view.findViewById(R.id.headerTitle);
            TextView announcementBadgeLabel = (TextView) view.findViewById(R.id.badgeLabel);
            View divider = view.findViewById(R.id.divider);
            view.setTag(item.getId());

            //Set up the item
            if (item.getIsGroup() != null && item.getIsGroup()) {
                content.setVisibility(View.GONE);
                header.setVisibility(View.VISIBLE);
                if (position == 0) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(item.getTitle())) {
                    headerTitle.setText(item.getTitle());
                    headerTitle.setVisibility(View.VISIBLE);
                } else {
                    headerTitle.setVisibility(View.GONE);
                }
            } else {
                content.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);
                label.setText(item.getTitle());

                //Set up icon
                String menuIcon = item.getIcon();
                if (menuIcon != null) {
                    try {
                        menuIcon = getIconName(menuIcon);
                        int picId = resources.getIdentifier(menuIcon, "drawable", getPackageName());
                        icon.setImageDrawable(ContextCompat.getDrawable(context, picId));
                        icon.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.w(TAG, "Unable to load menu item icon: " + item.getIcon());
                        icon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    icon.setVisibility(View.INVISIBLE);
                }

                //If the user is denied access to the item, show a lock icon
                if (!itemContainer.hasAccess()) {
                    lock.setVisibility(View.VISIBLE);
                } else {
                    lock.setVisibility(View.GONE);
                }

                //Determine if we have a badge to show
                if (item.getHref().equalsIgnoreCase("screen://announcements") && announcementBadgeCount > 0) {
                    announcementBadgeLabel.setText(String.valueOf(announcementBadgeCount));
                    announcementBadgeLabel.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
                    announcementBadgeLabel.setVisibility(View.VISIBLE);
                } else if (item.getHref().equalsIgnoreCase("screen://conversations") && messageBadgeCount > 0) {
                    announcementBadgeLabel.setText(String.valueOf(messageBadgeCount));
                    announcementBadgeLabel.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
                    announcementBadgeLabel.setVisibility(View.VISIBLE);
                } else {
                    announcementBadgeLabel.setVisibility(View.GONE);
                }

                if (item.getHref().equalsIgnoreCase(highlightedMenuItem)) {
                    label.setTextColor(brandingColor);
                    content.setBackgroundColor(ContextCompat.getColor(context, R.color.MaterialSelectedNavigationItemBackgroundColor));
                    if (icon.getVisibility() == View.VISIBLE) {
                        icon.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
                        icon.setAlpha(1f);
                    }
                    if (lock.getVisibility() == View.VISIBLE) {
                        lock.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
                        lock.setAlpha(1f);
                    }
                } else {
                    label.setTextColor(ContextCompat.getColor(context, R.color.MaterialPrimaryTextColor));
                    content.setBackgroundColor(0);
                    if (icon.getVisibility() == View.VISIBLE) {
                        icon.setColorFilter(null);
                        icon.setAlpha(0.54f);
                    }
                    if (lock.getVisibility() == View.VISIBLE) {
                        lock.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                        lock.setAlpha(0.54f);
                    }
                }
            }

            return view;
        }
    }
}
