package com.telrerix.eventsential.activity;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.fragment.AboutThisAppFragment;
import com.telrerix.eventsential.fragment.BaseFragment;
import com.telrerix.eventsential.fragment.CommunityFragment;
import com.telrerix.eventsential.fragment.DashboardFragment;
import com.telrerix.eventsential.fragment.DashboardWidgetInfoFragment;
import com.telrerix.eventsential.fragment.EventsFragment;
import com.telrerix.eventsential.fragment.FeedFragment;
import com.telrerix.eventsential.fragment.FeedItemDetailFragment;
import com.telrerix.eventsential.fragment.MyOrgsFragment;
import com.telrerix.eventsential.fragment.OrgAlertDetailFragment;
import com.telrerix.eventsential.fragment.OrgAlertsFragment;
import com.telrerix.eventsential.fragment.OrgConversationsFragment;
import com.telrerix.eventsential.fragment.OrgShortcutInfoFragment;
import com.telrerix.eventsential.fragment.TwitterFragment;
import com.telrerix.eventsential.fragment.WebViewFragment;
import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Message;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantAlert;
import com.telrerix.eventsential.greendao.TenantNavMenuItem;
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup;
import com.telrerix.eventsential.greendao.TenantPushPreferences;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.greendao.Widget;
import com.telrerix.eventsential.greendao.dao.AlertDao;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;
import com.telrerix.eventsential.greendao.dao.TenantAlertDao;
import com.telrerix.eventsential.greendao.dao.TenantDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.TenantPushPreferencesDao;
import com.telrerix.eventsential.greendao.dao.WidgetDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.model.ContentStash;
import com.telrerix.eventsential.model.Conversation;
import com.telrerix.eventsential.model.CustomOrgMenuItem;
import com.telrerix.eventsential.model.OrgMenuItemContainer;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.SettingsManager;
import com.telrerix.eventsential.util.Tools;
import com.telrerix.eventsential.widget.DashboardWidgetProvider;

import de.greenrobot.dao.query.CountQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Main screen of one organization: a navigation drawer built from the org's stored menu items,
 * plus badge counts, a manual refresh button and an optional tablet detail pane.
 */
public class OrgMainActivity extends OrgBaseActivity {
    private static final String TAG = "OrgMainActivity"; //for logging purposes
    
    //used for keeping track of the active fragment for purposes of simplifying "Up" button handling
    private BaseFragment activeFragment = null; 
    
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private RelativeLayout mDrawerContainer;
    private CharSequence mTitle;
    private CharSequence mSubtitle;
    private RelativeLayout hero; //views inside the hero layout
    private AvatarLayout avatar;
    private ImageView orgLogo;
    private ImageView adBanner;
    private TextView heroTitle;
    private TextView heroSubtitle;
    private RelativeLayout refresh; //views inside the refresh layout
    private AppCompatButton updateButton;
    private ProgressBar updateSpinner;
    private TextView lastUpdatedLabel;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavItemAdapter adapter; 
    private FrameLayout detailStub = null;
    private List<OrgMenuItemContainer> navItems = new ArrayList<OrgMenuItemContainer>();
    private OrgDataUpdateReceiver orgUpdateReceiver = null;
    private AlertsUpdateReceiver alertsReceiver = null;
    private MessagesUpdateReceiver messagesReceiver = null;
    private int brandingColor; //the org-specific color to apply to various UI elements
    private CountQuery<TenantAlert> qryAlertsBadge = null;
    private long numUpcomingEvents = 0;
    
    /**
     * The menu item that is currently selected. May be null, but can't be saved
     * into the saved instance state because it's not parcelable.
     */
    private TenantNavMenuItem selectedMenuItem = null;
    
    /**
     * If the organization has marked any of its menu items as the default,
     * this variable contains the details of that item. The same as selectedMenuItem,
     * it is a reference to an object that is managed by GreenDAO. Because it's not parcelable,
     * it can't be saved into the saved instance state.
     */
    private TenantNavMenuItem defaultMenuItem = null;
    
    /**
     * Reference to the tenant object that corresponds to this org. It can be taken from the selected org
     * or loaded from the DB using the ID in the intent.
     */
    private Tenant _tenant = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getTenant() == null || CONTEXT_INVALID) {
            finish();
            return;
        }
        
        orgUpdateReceiver = new OrgDataUpdateReceiver();
        alertsReceiver = new AlertsUpdateReceiver();
        messagesReceiver = new MessagesUpdateReceiver();
        
        if (getIntent().hasExtra("OverrideTransition"))
            if (getIntent().getStringExtra("OverrideTransition").equals("Slide"))
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        
        setContentView(R.layout.activity_root_org);
        
        //load the tenant
        Tenant tenant = getTenant();
        if (tenant == null) {
            Log.e(TAG, "Unable to load organization, exiting.");
            finish();
            return;
        }
        // A null HasBologna is treated the same as false.
        if (tenant.getHasBologna() == null || !tenant.getHasBologna()) {
            Log.e(TAG, "Bologna is not enabled for this organization, exiting.");
            finish();
            return;
        }
        // The theme color is the fallback, used when the org has no branding color of its own.
        brandingColor = ContextCompat.getColor(this, R.color.ThemeColor); //default color
        if (tenant.getBrandingColor() != null)
            brandingColor = tenant.getBrandingColor(); //org-specific color
        
        //set up action bar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar); 
        ActionBar actionBar = setUpActionBar(toolbar, brandingColor, false);
        if (actionBar == null) {
            Log.e(TAG, "ActionBar not found; can't set up navigation.");
            finish();
            return;
        }
        
        //set up push
        if (tenant.getHasBologna() != null && tenant.getHasBologna()) {
            TenantPushPreferencesDao tppDao = (TenantPushPreferencesDao) getApplicationManager().getDaoSession().getTenantPushPreferencesDao();
            TenantPushPreferences tpp = tppDao.load(tenant.getId());
            if (tpp == null) {
                Log.v(TAG, "No push preferences found for this organization; creating a default set");
                tpp = new TenantPushPreferences(tenant.getId(), true, true);
                tppDao.insertOrReplace(tpp);
                
                getApplicationManager().updateUAProperties(this);
            }
        }
        
        //see if there's a detail fragment pane (this is a tablet/landscape view), and determine if we're in tablet mode
        detailStub = (FrameLayout) findViewById(R.id.detailFragmentStub);
        // Tablet mode depends only on whether the inflated layout includes a detail pane.
        // detailStub is null in phone mode, so every branch in selectItem touches it only when
        // isTabletMode() is true.
        getApplicationManager().setTabletMode(detailStub != null);

        // initialize titles
        mTitle = tenant.getName();
        mSubtitle = null;
        
        //set up references to the left nav drawer widgets
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        
        //set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        
        mDrawerContainer = (RelativeLayout) findViewById(R.id.drawerContainer); 
        mDrawerList = (ListView) findViewById(R.id.nav_menu);
        
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position counts the hero header row, so the header count is subtracted
                // to get the index into navItems. Example: with one header, a tap at position 3
                // selects navItems.get(2).
                selectItem(navItems.get(position - (int)mDrawerList.getHeaderViewsCount()));
            }
        });
        // The adapter holds this same navItems list, not a copy. buildNavMenu must therefore clear
        // and refill navItems in place; assigning a new list to the field would leave the adapter
        // drawing the old one.
        adapter = new NavItemAdapter(this, navItems); //the array adapter is responsible for dressing up the section headings so they look different
        hero = (RelativeLayout) getLayoutInflater().inflate(R.layout.navigation_menu_hero_org, mDrawerList, false);
        avatar = (AvatarLayout) hero.findViewById(R.id.avatar);
        orgLogo = (ImageView) hero.findViewById(R.id.orgLogo);
        heroTitle = (TextView) hero.findViewById(R.id.heroTitle);
        heroSubtitle = (TextView) hero.findViewById(R.id.heroSubtitle);
        refresh = (RelativeLayout) getLayoutInflater().inflate(R.layout.navigation_menu_footer_org, mDrawerList, false);
        updateButton = (AppCompatButton) refresh.findViewById(R.id.updateButton);
        updateSpinner = (ProgressBar) refresh.findViewById(R.id.progress);
        lastUpdatedLabel = (TextView) refresh.findViewById(R.id.lastUpdatedLabel);
        
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //before continuing, check that the tenant is still valid
                Tenant tenant = getApplicationManager().getSelectedOrg();
                if (tenant == null)
                    return;
                
                //reveal the progress bar and hide the button
                updateSpinner.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.GONE);
                
                //fire the download
                getApplicationManager().fetchOrganizationDetails(tenant.getId());
            }
        });
        // Both views are added with isSelectable false, so taps on them never reach the item click
        // listener. They are added before setAdapter because older platform versions throw if a
        // header is added after the adapter is set.
        mDrawerList.addHeaderView(hero, null, false);
        mDrawerList.addFooterView(refresh, null, false);
        mDrawerList.setAdapter(adapter);
        
        //enable the home button so it can open the drawer
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        
        //get reference to the drawer toggle (links the sliding drawer with the action bar & hamburger)
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        
        buildNavMenu(); //initialize the menu adapter
        
        
        //figure out which menu item IS the default
        for (OrgMenuItemContainer containedItem : navItems) {
            if (containedItem.getItem() != null && containedItem.getItem().getIsEntry() != null && containedItem.getItem().getIsEntry()) {
                defaultMenuItem = containedItem.getItem();
                break;
            }
        }
        
        
        
        //---------- Figure out which menu item to select. --------------
        if (navItems != null && selectedMenuItem == null) {
            // This extra is left on the intent here. onResume reads it again, clears it and
            // selects the matching item a second time.
            String selectedHref = getIntent().getStringExtra("SelectedItemHref");
            
            // Zero means nothing is remembered. onPause writes zero when the community item was
            // the last one open.
            long lastViewedOrgMenuItem = 0;
            lastViewedOrgMenuItem = SettingsManager.getLastViewedOrgMenuItem(this, tenant.getId());

            //(1) if there's a particular menu item specified (via an href), select that
            if (!TextUtils.isEmpty(selectedHref)) {
                for (OrgMenuItemContainer containedItem : navItems) {
                    if (containedItem.getItem() != null && !TextUtils.isEmpty(containedItem.getItem().getHref())) { //if we lack info, don't bother
                        if (containedItem.getItem().getHref().equalsIgnoreCase(selectedHref)) {
                            selectedMenuItem = containedItem.getItem();
                            break;
                        }
                    }
                }
            }
            
            
            //(2) if there's no particular item to select, but we remember the last one they viewed in this org, select it
            else if (lastViewedOrgMenuItem != 0) {
                for (OrgMenuItemContainer containedItem : navItems) {
                    if (containedItem.getItem() != null && containedItem.getItem().getId() != null) { //if we lack info, don't bother
                        if (containedItem.getItem().getId().equals(lastViewedOrgMenuItem)) {
                            selectedMenuItem = containedItem.getItem();
                            break;
                        }
                    }
                }
            }
            
            
            //(3) if we don't remember one, then select the default, if there is one
            else if (defaultMenuItem != null) {
                selectedMenuItem = defaultMenuItem;
            }
        }
        if (selectedMenuItem != null)
            selectItem(selectedMenuItem); //selectItem also checks the state for proper display
        
        
        //record that this organization has been selected
        SelectedTenantDao stDao = (SelectedTenantDao) getApplicationManager().getDaoSession().getSelectedTenantDao();
        // unique() expects at most one SelectedTenant row per tenant. An existing record is left
        // as is.
        SelectedTenant st = stDao.queryBuilder()
            .where(SelectedTenantDao.Properties.TenantId.eq(tenant.getId()))
            .unique();
        if (st == null) {
            st = new SelectedTenant(tenant.getId(), true, new Date(), false, false); //this DB record will keep track of the user's Active status in the organization
            stDao.insert(st);
        }
        
        //load banner ad
        adBanner = (ImageView)findViewById(R.id.adbanner);
        loadBannerAd(null, tenant, adBanner, "Schedule", "banner");
        
        
        //initialize the events badge count
        calculateEventsBadgeCount();
        
        
        //whelp, as a last step, fire off another update check if we're not just d/l'ing the data
        if (getIntent().hasExtra("JustDownloaded")) {
            //as long as we're here, get rid of that flag
            getIntent().removeExtra("JustDownloaded");
        }
        else {
            getApplicationManager().fetchOrganizationDetails(tenant.getId());
        }
    }
    
    protected void onResume() {
        super.onResume();     
        
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
        
        // Receivers are active only between onResume and onPause, so badges may go stale while the
        // activity is hidden. onResume recalculates them below to catch up.
        registerReceiver(orgUpdateReceiver, new IntentFilter("RD_Palermo_OrgLoaded"));
        registerReceiver(alertsReceiver, new IntentFilter("RD_Palermo_TenantAlertsUpdated"));
        registerReceiver(messagesReceiver, new IntentFilter("RD_Palermo_Messages"));
        
        // A load result may have arrived while paused, so the update control is shown again.
        updateButton.setVisibility(View.VISIBLE);
        updateSpinner.setVisibility(View.GONE);
        
        //make sure we have a valid tenant loaded
        Tenant tenant = getTenant();
        boolean dataRefreshed = false;
        if (tenant != null && tenant.getId() != null) {
            SettingsManager.setLastViewedTenant(this, tenant.getId());
            
            //update the tenant name in Settings
            if (tenant.getName() != null)
                SettingsManager.setLastViewedTenantName(this, tenant.getName());
            else
                SettingsManager.setLastViewedTenantName(this, null);
            
            //clear the selected event
            SettingsManager.setLastViewedEvent(this, null);
            getApplicationManager().setSelectedEvent(null);
            
            // Attaches the tenant id to crash reports sent while this org is open.
            Crashlytics.setLong("organizationId", tenant.getId()); //log which tenant is selected during a crash!
            
            ViewCompat.setBackgroundTintList(updateButton, ColorStateList.valueOf(brandingColor));
            updateSpinner.getIndeterminateDrawable().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
            
            //update the "last updated" message
            updateLastUpdatedTimestamp();
            
            //did we just update data that may necessitate a change to the app?
            if (getApplicationManager().isRebuildNavMenu()) {
                dataRefreshed = true;
                getApplicationManager().setRebuildNavMenu(false);
                buildNavMenu();
            }
            
            //it's possible that the app just opened or was brought into focus as a result of the user tapping on a notification;
            //check the intent for a menu item to open
            long selectedItemId = getIntent().getLongExtra("SelectedItemId", 0);
            String selectedItemHref = getIntent().getStringExtra("SelectedItemHref");
            if (selectedItemHref != null) {
                //make sure to clear to eliminate repeated notification openings
                getIntent().removeExtra("SelectedItemHref"); 
                
                //don't even try selecting an item if it's going to be handled by the browser;
                //(this prevents triggering two selections for the same item at once)
                if (!selectedItemHref.startsWith("http") || !Tools.shouldOpenUrlInExternalBrowser(selectedItemHref)) {
                    //check to see if there's an item that matches up
                    for (OrgMenuItemContainer containedItem : navItems) {
                        if (containedItem.getItem() != null && !TextUtils.isEmpty(containedItem.getItem().getHref())) { //if we lack info, don't bother
                            if (containedItem.getItem().getHref().equalsIgnoreCase(selectedItemHref)) {
                                //select this item and then we're done
                                selectItem(containedItem);
                                dataRefreshed = true;
                                break;
                            }
                        }
                    }
                }
            }
            else if (selectedItemId != 0) {
                //make sure to clear to eliminate repeated notification openings
                getIntent().removeExtra("SelectedItemId"); 
                
                //check to see if there's an item that matches up
                for (OrgMenuItemContainer containedItem : navItems) {
                    if (containedItem.getItem() != null && containedItem.getItem().getId() != null) { //if we lack info, don't bother
                        if (containedItem.getItem().getId().equals(selectedItemId)) {
                            //don't bother processing the selection if it's going to result in an external go
                            if (containedItem.getItem() != null) {
                                boolean isLinkOut = containedItem.getItem().getHref().startsWith("http");
                                boolean shouldLaunchBrowser = Tools.shouldOpenUrlInExternalBrowser(containedItem.getItem().getHref());

                                if (isLinkOut && shouldLaunchBrowser) {
                                    //don't select it, as this will just launch the browser, which they can just dismiss, and we don't want to
                                    //have the page they were on already replaced
                                }
                                else {
                                    //select this item and then we're done
                                    selectItem(containedItem);
                                    dataRefreshed = true;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            
            
            //(3) if we've come this far, we either don't have an item to specify, or can't find the one they chose, so,
            //just load the first item and be done
            if (selectedMenuItem == null) {
                for (OrgMenuItemContainer containedItem : navItems) {
                    if (containedItem.getItem() == null) //will be true for headers
                        continue;
                    
                    selectItem(containedItem); 
                    dataRefreshed = true;
                    break;
                }
            }
            
            //always recalculate the Alerts badge, in case we've returned from AlertDetails
            calculateAlertsBadgeCount();
            calculateConversationsBadgeCount();
            
            // Selecting an item or rebuilding the menu already notifies the adapter, so the
            // refresh is only needed when neither happened.
            if (!dataRefreshed)
                adapter.notifyDataSetChanged(); //rebuilding the nav menu or selecting an item takes care of this already
        }
        else {
            Log.e(TAG, "Unable to load tenant, exiting.");
            finish();
            return;
        }
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        //Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }
    
    protected void onPause() {
        // Must stay paired with the registrations in onResume; unregistering a receiver that isn't
        // registered throws.
        unregisterReceiver(orgUpdateReceiver);      
        unregisterReceiver(alertsReceiver);
        unregisterReceiver(messagesReceiver);
        
        //save the last viewed menu item
        if (selectedMenuItem != null) {
            if (selectedMenuItem.getHref() != null && selectedMenuItem.getHref().equalsIgnoreCase("screen://community")) {
                SettingsManager.setLastViewedOrgMenuItem(this, selectedMenuItem.getTenantId(), 0); 
            }
            else { //in all other contexts, save the last viewed item
                // Stored under the item's own tenant id. The negative ids of the synthetic entries
                // are stored like any other id and can be restored.
                SettingsManager.setLastViewedOrgMenuItem(this, selectedMenuItem.getTenantId(), selectedMenuItem.getId());
            }
        }
        
        super.onPause();
    }
    
    private void buildNavMenu() {
        //make sure we have a valid tenant loaded
        Tenant tenant = getTenant();
        if (tenant == null) {
            return;
        }
        
        List<TenantNavMenuItem> items = new ArrayList<TenantNavMenuItem>();
        List<OrgMenuItemContainer> finalItems = new ArrayList<OrgMenuItemContainer>();
        
        try {
            items = getApplicationManager().getDaoSession().getTenantNavMenuItemDao().queryBuilder()
                .where(TenantNavMenuItemDao.Properties.TenantId.eq(tenant.getId()))
                .orderAsc(TenantNavMenuItemDao.Properties.SortOrder)
                .list();
            
            
            // A group header is inserted whenever an item's group id differs from the last group
            // seen. Items are in SortOrder, so a group whose items are split by another group gets
            // its header twice. An ungrouped item does not reset oldGroupId. Example: groups A, B,
            // A give headers A, B, A, while A, null, A give a single A.
            Long oldGroupId = null;
            for (TenantNavMenuItem item : items) {
                //if this is the first item in a group, add the group object first;
                //(the only exception is if the item has no group ID)
                if (item.getGroupId() != null && !item.getGroupId().equals(oldGroupId)) {
                    TenantNavMenuItemGroup thisGroup = item.getGroup();
                    // If the group object can't be resolved, no header is added, but oldGroupId
                    // still advances. The group's remaining items then follow without a header.
                    if (thisGroup != null)
                        finalItems.add(new OrgMenuItemContainer(thisGroup));
                    
                    oldGroupId = item.getGroupId();
                }
                
                //add the item itself --- we don't support a lot of item types right now so for the unsupported ones, just skip them
                String type = item.getItemType();
                String href = item.getHref();
                
                if (type != null && (                       //we only support a few item types right now on mobile
                        type.equals("feed") || 
                        type.equals("html") ||
                        type.equals("url") || 
                        (type.equals("stock") && href != null && (
                            href.startsWith("screen://about") ||
                            href.startsWith("screen://announcements") || 
                            href.startsWith("screen://community") ||
                            href.startsWith("screen://conversations") || 
                            href.startsWith("screen://dashboard") || 
                            href.startsWith("screen://directory") || 
                            href.startsWith("screen://event-details") || 
                            href.startsWith("screen://info/") || 
                            href.startsWith("screen://events") || 
                            href.startsWith("screen://exhibitors") || 
                            href.startsWith("screen://feed.info/") || 
                            href.startsWith("screen://maps") || 
                            href.startsWith("screen://schedule") || 
                            href.startsWith("screen://speakers") || 
                            href.startsWith("screen://timeline") || 
                            href.startsWith("screen://top-contributor") || 
                            href.startsWith("screen://twitter")
                            ))
                        )
                    )
                {
                    finalItems.add(new OrgMenuItemContainer(item)); 
                }
            }
            
            //rebuild headerview of navigation drawer with updated user profile information; 
            //try to load the user profile onto the hero (if available)
            UserProfile userProfile = ESAccountManager.getInstance().getMyProfile(this);
            PicassoHttp.getInstance(this).load(getTenant().getLogoUrl()).into(orgLogo);
            hero.setBackgroundColor(brandingColor);
            if (userProfile != null) {
                heroTitle.setText(userProfile.getName());
                heroSubtitle.setText(userProfile.getEmailAddress());
                avatar.setAvatar(
                    userProfile.getDisplayPictureUrl(), 
                    userProfile.getGivenName(), 
                    userProfile.getFamilyName(),
                    (int)Tools.convertDipsIntoPx(this, 36), 
                    (int)getResources().getDimension(R.dimen.small_initials_text_size), 
                    false
                );
                hero.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(OrgMainActivity.this, ProfileActivity.class);
                        startActivity(intent);
                    }
                });
            }
            else { //offer a link to the login screen/sales brochure
                heroTitle.setText(getString(R.string.NavDrawerLoggedOutTitle));
                heroSubtitle.setText(getString(R.string.NavDrawerLoggedOutSubtitle));
                
                avatar.setAvatar(R.drawable.nophoto);
                hero.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(OrgMainActivity.this, AccountSalesPitchActivity.class);
                        OrgMainActivity.this.startActivity(i);
                    }
                });
            }
            
            //wire in any custom menu items
            for (CustomOrgMenuItem customItem : getApplicationManager().getCustomOrgMenuItems()) {
                try {
                    // A custom item with a null tenant id is added for every organization. Only an
                    // item tied to a different tenant is skipped.
                    if (customItem.getMenuItem().getTenantId() != null && !customItem.getMenuItem().getTenantId().equals(tenant.getId())) 
                        continue; //for some reason this item is tied to a tenant that's not the one we're loading
                    
                    //determine where to insert the item; default to the end of the list
                    int position = finalItems.size(); 
                    switch (customItem.getListPositionType()) {
                        case RELATIVE_TO_START:
                            position = customItem.getListPositionOffset(); 
                            break;
                        case RELATIVE_TO_END:
                            position = finalItems.size() + customItem.getListPositionOffset(); 
                            break;
                        case RELATIVE_TO_HREF:
                            for (int i = 0; i < finalItems.size(); i++) {
                                OrgMenuItemContainer thisItem = finalItems.get(i);
                                if (thisItem == null || !thisItem.isItem()) //skip over groups
                                    continue;
                                
                                if (thisItem.getItem().getHref() == null)   //can't match someone that doesn't have an href; skip
                                    continue;
                                
                                if (thisItem.getItem().getHref().equalsIgnoreCase(customItem.getListPositionHref())) { //found a match!
                                    position = i + customItem.getListPositionOffset(); 
                                    break;
                                }
                            }
                            break;
                        default: 
                            break;
                    }
                    
                    //now normalize the position so it doesn't exceed the bounds of the menu array
                    if (position < 0)
                        position = 0;
                    else if (position > finalItems.size())
                        position = finalItems.size();
                    
                    //finally, insert the item
                    TenantNavMenuItem itemToInsert = customItem.getMenuItem();
                    // Each insert shifts later entries. Custom items processed afterwards compute
                    // their positions against the list as already grown, so the order of
                    // getCustomOrgMenuItems affects where each one lands.
                    finalItems.add(position, new OrgMenuItemContainer(itemToInsert));
                } catch (Exception e) {
                    Log.e(TAG, "Unable to add custom menu item: " + e.getMessage());
                }
            }

            //add some permanent items at the end: (1) all widgets that can be pinned to the dashboard
            TenantNavMenuItemGroup miWidgetGroup = new TenantNavMenuItemGroup();
            finalItems.add(new OrgMenuItemContainer(miWidgetGroup));
            // Fixed negative ids identify the synthetic entries. The selected-item highlight, the
            // remembered-item lookup in onCreate and the value saved in onPause all go by id.
            Long tmpItemId = (long) -2;
            Long tmpTenantId = tenant.getId();
            String tmpName = getString(R.string.MainMenuDashboardWidgetLabel).replace("[appName]", getString(R.string.app_name));
            String tmpHref = "screen://widget-dashboard";
            // Because IsEntry is false, the loop in onCreate never picks this entry as
            // defaultMenuItem.
            Boolean tmpIsEntry = false; //not eligible to be the selected item by default!
            TenantNavMenuItem miDashboardWidget = new TenantNavMenuItem(tmpItemId, tmpTenantId, tmpName, null, tmpHref, null, null, null, null, null, tmpIsEntry, null, null);
            finalItems.add(new OrgMenuItemContainer(miDashboardWidget));
            
            //add the org shortcut widget information screen if the user's OS supports it and this is a Branded org
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && tenant.getIsBranded() != null && tenant.getIsBranded()) {
                Long tmpItemIdTwo = (long) -3;
                Long tmpTenantIdTwo = tenant.getId();
                String tmpNameTwo = getString(R.string.MainMenuOrgShorcutLabel);
                String tmpHrefTwo = "screen://org-shortcut";
                Boolean tmpIsEntryTwo = false; //not eligible to be the selected item by default!
                TenantNavMenuItem miDashboardWidgetTwo = new TenantNavMenuItem(tmpItemIdTwo, tmpTenantIdTwo, tmpNameTwo, null, tmpHrefTwo, null, null, null, null, null, tmpIsEntryTwo, null, null);
                finalItems.add(new OrgMenuItemContainer(miDashboardWidgetTwo));
            }
            
            // Cleared in place rather than replaced, because the adapter holds a reference to this
            // exact list. Nothing before this point touches navItems, so an exception thrown
            // earlier leaves the previous menu intact.
            navItems.clear();
            
            //before accepting the new item collection, check for empty groups
            try {
                // Prunes empty groups before the list goes live. A group is dropped when the next
                // entry is another group or when it is the last entry. Each check looks at the
                // next entry in finalItems, not in the pruned list, so a run of empty groups is
                // dropped one by one. Example: [G1, G2, item, G3] becomes [G2, item].
                for (int i = 0; i < finalItems.size(); i++) {
                    OrgMenuItemContainer thisContainer = finalItems.get(i);
                    
                    OrgMenuItemContainer nextContainer = null;
                    if (i < finalItems.size() - 1) {
                        nextContainer = finalItems.get(i + 1);
                    }
                    
                    boolean isGroup = (thisContainer.getGroup() != null);
                    boolean nextIsNotAnItem = nextContainer == null || nextContainer.getGroup() != null;
                    
                    if (isGroup && nextIsNotAnItem) {
                        //it's a group, and the item beneath it is either not an item, or, doesn't exist (meaning the group is empty!);
                        //this group is NOT added to the new list
                        Log.d(TAG, "Empty group '" + thisContainer.getGroup().getName() + "' detected; omitting from menu.");
                    }
                    else {
                        //looks solid: either it's not a group, or, the item beneath it is another item
                        navItems.add(thisContainer);
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Exception caught while attempting to look for empty menu groups: " + e.getMessage());
                
                //if there's an exception, accept all the items
                navItems.clear();
                navItems.addAll(finalItems);
            }
            
            
            //determine how many upcoming events there are
            numUpcomingEvents = getApplicationManager().getDaoSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.TenantId.eq(tenant.getId()), 
                        EventDao.Properties.IsActive.eq(true), 
                        EventDao.Properties.IsPreview.notEq(true),
                        EventDao.Properties.EndDate.ge(new Date()))
                .count();
            
            
            //update the "last updated" message
            updateLastUpdatedTimestamp();
            
            
            //notify that there may be data changes
            adapter.notifyDataSetChanged();
            
            
            //lastly, indicate that the nav menu is per the most recent changes to the DB
            getApplicationManager().setRebuildNavMenu(false);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to set up menu: " + e.getMessage());
            if (e.getMessage() == null)
                e.printStackTrace();
        }
    }
    
    private void selectItem(OrgMenuItemContainer containedItem) {
        //protect from blank items
        if (containedItem.getItem() != null)
            selectItem(containedItem.getItem());
    }
    
    private void selectItem(TenantNavMenuItem item) {
        Tenant tenant = getTenant();
        
        //protect from blank items
        if (item == null || tenant == null)
            return;
        
        Bundle bundle;
        boolean updateTitle = true;
        String customClassName = null;
        TenantNavMenuItem oldItem = null;
        
        //---- some content items shouldn't be considered the "selectedItem" ---
        if (item.getHref() != null && item.getHref().equalsIgnoreCase("screen://community")) {
            oldItem = selectedMenuItem; //keep track of the old value
            updateTitle = false;
        }
        
        // Assigned before any content branch runs. The adapter highlights by this item's id, and
        // onPause saves it.
        selectedMenuItem = item;
        
        //==== Load the content!
        if (item.getItemType() != null && !item.getItemType().equalsIgnoreCase("stock")) {
            //whelp, it's a custom content item, so, process it accordingly
            bundle = new Bundle();
            if (item.getItemType().equalsIgnoreCase("feed")) { //setup the Feed fragment
                // The feed definition is passed through the ContentStash singleton instead of the
                // argument bundle; only the id goes in the bundle. The fragment therefore depends
                // on nothing else replacing the stashed feed first.
                ContentStash.getInstance().setActiveFeedJson(item.getContent()); //hand off the Feed JSON definition
                
                activeFragment = new FeedFragment();
                bundle.putLong("id", item.getId());
                activeFragment.setArguments(bundle);
                
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainFragmentStub, activeFragment, "FeedFragment");
                
                if (getApplicationManager().isTabletMode()) { //in tablet mode a FeedItemDetailFragment needs to be instantiated
                    ft.replace(R.id.detailFragmentStub, new FeedItemDetailFragment(), "FeedItemDetailFragment");
                    detailStub.setVisibility(View.VISIBLE);
                }
                
                // commitAllowingStateLoss lets selection run even after the activity state has
                // been saved, for example from a broadcast. Such a transaction is not restored if
                // the activity is recreated.
                ft.commitAllowingStateLoss();
            }
            else if (item.getItemType().equalsIgnoreCase("html")) { //setup the HTML fragment
                activeFragment = new WebViewFragment();
                bundle.putString("ContentType", "HTML");
                ContentStash.getInstance().setActiveTextBlob(item.getContent()); //hand off the HTML blob
                activeFragment.setArguments(bundle);
                
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainFragmentStub, activeFragment, "WebViewFragment");
                
                if (getApplicationManager().isTabletMode()) { //in tablet mode the detail pane is cleared and hidden
                    ft.replace(R.id.detailFragmentStub, new BaseFragment());
                    detailStub.setVisibility(View.GONE);
                }
                
                ft.commitAllowingStateLoss();
                
                Analytics.logEvent_html_content_viewed(getApplicationManager().getSelectedOrg(), null, item.getOrgItemId());
            }
            else if (item.getItemType().equalsIgnoreCase("url")) { //setup the URL fragment
                activeFragment = new WebViewFragment();
                bundle.putString("URL", item.getHref());
                activeFragment.setArguments(bundle);
                
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainFragmentStub, activeFragment, "WebViewFragment");
                
                if (getApplicationManager().isTabletMode()) { //in tablet mode the detail pane is cleared and hidden
                    ft.replace(R.id.detailFragmentStub, new BaseFragment());
                    detailStub.setVisibility(View.GONE);
                }
                
                ft.commitAllowingStateLoss();
            }
            else {
                Log.e(TAG, "Unrecognized custom navigation item type: " + item.getItemType());
                return;
            }
        }
        else if (item.getHref() != null && item.getHref().equalsIgnoreCase("screen://events")) { //setup the Events fragment
            activeFragment = new EventsFragment();
            
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainFragmentStub, activeFragment, "EventsFragment");
            
            if (getApplicationManager().isTabletMode()) { //in tablet mode the detail pane is cleared and hidden
                ft.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            
            ft.commitAllowingStateLoss();
        }
        else if (item.getHref() != null && item.getHref().startsWith("screen://conversations")) { //setup the Conversations fragment          
            activeFragment = new OrgConversationsFragment();
            
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainFragmentStub, activeFragment, "ConversationsFragment");
            
            if (getApplicationManager().isTabletMode()) { //in tablet mode the detail pane is cleared and hidden
                ft.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            
            ft.commitAllowingStateLoss();
        }
        else if (item.getHref() != null && item.getHref().equalsIgnoreCase("screen://announcements")) { //setup the Alerts fragment
            activeFragment = new OrgAlertsFragment();
            
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainFragmentStub, activeFragment, "OrgAlertDetailFragment");
            
            if (getApplicationManager().isTabletMode()) { //in tablet mode an OrgAlertDetailFragment needs to be instantiated
                ft.replace(R.id.detailFragmentStub, new OrgAlertDetailFragment(), "OrgAlertDetailFragment");
                detailStub.setVisibility(View.VISIBLE);
            }
            
            ft.commitAllowingStateLoss();
        }
        
        // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
        // %%%%% Special-case views based on HREFs %%%%%%
        // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
        else if (item.getHref() != null && item.getHref().equalsIgnoreCase("screen://community")) { //ready the "Community" pseudo-page
            // if MemberCentric is installed, launch it; otherwise, just load the CommunityFragment as normal
            boolean memberCentricInstalled = false;
            try {
                //iterate through installed apps checking each package name
                List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
                for (PackageInfo packageInfo : packages) {
                    if (getTenant() != null && getTenant().getMemberCentricPackageId() != null && packageInfo.packageName.equals(getTenant().getMemberCentricPackageId())) {
                        memberCentricInstalled = true;
                        break;
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Exception caught while attempting to search for MemberCentric on the device: " + e.getMessage());
            }

            if (memberCentricInstalled) {
                String appLabel = tenant.getMemberCentricLabel();
                String packageId = tenant.getMemberCentricPackageId();
                String tenantCode = tenant.getMemberCentricTenantCode();
                try {
                    Analytics.logEvent_memberCentric_launched(null, tenant.getId(), null, appLabel, packageId);
                    
                    // If the package has no launchable activity, this intent is null, and the
                    // failure ends in the catch below with a toast. NEW_TASK together with
                    // CLEAR_TASK starts the other app in a fresh task, replacing any task it
                    // already had.
                    Intent memberCentricIntent = getPackageManager().getLaunchIntentForPackage(packageId);
                    memberCentricIntent.setAction(Intent.ACTION_MAIN);
                    memberCentricIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    memberCentricIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if (!TextUtils.isEmpty(tenantCode))
                        memberCentricIntent.putExtra("TenantCode", tenantCode);
                    startActivity(memberCentricIntent);
                    
                    //revert to the old view
                    selectItem(oldItem);
                    return;
                    
                } catch (Exception e) {
                    Log.e(TAG, "Unable to launch MemberCentric: " + e.getMessage());
                    if (e.getMessage() == null)
                        e.printStackTrace();
                    
                    String msg = getResources().getString(R.string.ErrorUnableToLaunchMemberCentric);
                    msg = msg.replace("[AppName]", appLabel);
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                //initialize the Community fragment
                activeFragment = new CommunityFragment();
                
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainFragmentStub, activeFragment, "CommunityFragment");
                
                if (getApplicationManager().isTabletMode()) { //in tablet mode the detail pane is cleared and hidden
                    ft.replace(R.id.detailFragmentStub, new BaseFragment());
                    detailStub.setVisibility(View.GONE);
                }
                
                ft.commitAllowingStateLoss();
                updateTitle = true; //the Community fragment is shown in place, so it gets the title
            }
        }
        else if (item.getHref() != null && item.getHref().equalsIgnoreCase("screen://twitter")) { //setup the Twitter fragment
            activeFragment = new TwitterFragment();
            
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainFragmentStub, activeFragment, "TwitterFragment");
            
            if (getApplicationManager().isTabletMode()) { //in tablet mode the detail pane is cleared and hidden
                ft.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            
            ft.commitAllowingStateLoss();
        }
        else if (item.getHref() != null && item.getHref().equalsIgnoreCase("screen://about")) { //setup the "About This App" fragment
            activeFragment = new AboutThisAppFragment();
            
            Bundle args = new Bundle();
            args.putString("ProductFlavor", "Engagefully"); //specify the product flavor
            activeFragment.setArguments(args);
            
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainFragmentStub, activeFragment, "AboutThisAppFragment");
            
            if (getApplicationManager().isTabletMode()) { //in tablet mode the detail pane is cleared and hidden
                ft.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            
            ft.commitAllowingStateLoss();
        }
        else if (item.getHref() != null && item.getHref().startsWith("screen://dashboard")) { //setup the Dashboard fragment
            activeFragment = new DashboardFragment();
            
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainFragmentStub, activeFragment, "DashboardFragment");
            
            if (getApplicationManager().isTabletMode()) { //in tablet mode the detail pane is cleared and hidden
                ft.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            
            ft.commitAllowingStateLoss();
        }
        else if (item.getHref() != null && item.getHref().startsWith("http")) { //setup the web view fragment
            activeFragment = new WebViewFragment();
            
            Bundle args = new Bundle();
            args.putString("URL", item.getHref());
            args.putString("Title", item.getName());
            activeFragment.setArguments(args);
            
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainFragmentStub, activeFragment, "WebViewFragment");
            
            if (getApplicationManager().isTabletMode()) { //in tablet mode the detail pane is cleared and hidden
                ft.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            
            ft.commitAllowingStateLoss();
            
            //clear the selected view so that when they come back, it's not there
            if (Tools.shouldOpenUrlInExternalBrowser(item.getHref())) {
                selectItem(oldItem); //revert to the old view
            }
        }
        else if (item.getHref() != null && item.getHref().equalsIgnoreCase("screen://my-organizations")) { //setup the My Organizations fragment
            activeFragment = new MyOrgsFragment();
            
            //load the fragment
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainFragmentStub, activeFragment, "MyOrgsFragment");
            
            if (getApplicationManager().isTabletMode()) { //in tablet mode the detail pane is cleared and hidden
                ft.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            
            ft.commitAllowingStateLoss();
            
            //update the action bar title and subtitle
            setTitle(item.getName(), null);
            updateTitle = false;
        }
        else if (item.getHref() != null && item.getHref().equalsIgnoreCase("screen://widget-dashboard")) { //setup the Dashboard Widget Info fragment
            activeFragment = new DashboardWidgetInfoFragment();
            
            //load the fragment
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainFragmentStub, activeFragment, "WidgetInfoFragment");
            
            if (getApplicationManager().isTabletMode()) { //in tablet mode the detail pane is cleared and hidden
                ft.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            
            ft.commitAllowingStateLoss();
        }
        else if (item.getHref() != null && item.getHref().equalsIgnoreCase("screen://org-shortcut")) {
            activeFragment = new OrgShortcutInfoFragment();
            
            //load the fragment
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainFragmentStub, activeFragment, "OrgShortcutInfoFragment");
            
            if (getApplicationManager().isTabletMode()) { //in tablet mode the detail pane is cleared and hidden
                ft.replace(R.id.detailFragmentStub, new BaseFragment());
                detailStub.setVisibility(View.GONE);
            }
            
            ft.commitAllowingStateLoss();
        }
        else if (item.getHref() != null && item.getHref().startsWith("class://")) { //setup a custom fragment
            // The href names a fully qualified class. It must extend BaseFragment and have a
            // public no-argument constructor. On any failure, including a failed cast,
            // activeFragment and the visible screen stay as they were.
            customClassName = item.getHref().substring("class://".length());
            
            //instantiate it via reflection
            try
            {
                activeFragment = (BaseFragment) Class.forName(customClassName).newInstance();
    
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainFragmentStub, activeFragment, "CustomFragment");
                
                if (getApplicationManager().isTabletMode()) { //in tablet mode the detail pane is cleared and hidden
                    ft.replace(R.id.detailFragmentStub, new BaseFragment());
                    detailStub.setVisibility(View.GONE);
                }
                
                ft.commitAllowingStateLoss();
            }
            catch (Exception e) //e.g. catches ClassNotFound and also IllegalAccess and Instantiation
            {
                Log.e(TAG, "Unable to instantiate custom class: " + customClassName);
                e.printStackTrace();
            }
        }
        
        //display item name as title bar label if the item indicates that the title should be updated
        if (updateTitle)
            setTitle(item.getName(), getTenant().getName());
        
        // update selected item and title, then close the drawer
        mDrawerContainer.refreshDrawableState();
        // Closing the drawer after every selection includes selections made from intents or
        // onResume, where the drawer is already closed.
        mDrawerLayout.closeDrawer(mDrawerContainer);
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //forward the hardware search button (if the device has one) to the active fragment
        if (keyCode == KeyEvent.KEYCODE_SEARCH && activeFragment != null) {              
            activeFragment.onSearchPressed();
            return true;
        }
        
        return super.onKeyUp(keyCode, event);
    }
    
    public void onBackPressed() {
        //if the nav drawer's open, we'll just close it and be done
        if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
            //close the drawer
            mDrawerLayout.closeDrawer(mDrawerContainer);
            return;
        }
        
        //first see if the fragment is a WebView, and if so, check to see if it has history (and if so, step back)
        if (activeFragment != null && activeFragment.getTag() != null && activeFragment.getTag().equals("WebViewFragment")) {
            try {
                WebViewFragment webViewFragment  = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("WebViewFragment"); 
                if (webViewFragment != null) {
                    if (webViewFragment.canGoBack()) {
                        webViewFragment.goBack();
                        return; //let the webView handle the Up button
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Couldn't send back notification to Twitter fragment: " + e.getMessage());
            }
        }
        
        // Comparisons use the entity objects themselves. Group headers, whose getItem() returns
        // null, are skipped when looking for the topmost item.
        if (defaultMenuItem != null && selectedMenuItem != null && !selectedMenuItem.equals(defaultMenuItem)) {
            //if there IS a default menu item available AND it's not currently selected, select the default
            selectItem(defaultMenuItem);
            return;
        }
        else if (defaultMenuItem == null && selectedMenuItem != null && getFirstMenuItem() != null && !selectedMenuItem.equals(getFirstMenuItem())) {
            //conversely, if there is no default menu item, and there ARE menu items, and the topmost isn't currently selected, select it!
            selectItem(getFirstMenuItem());
            return;
        }
        
        //Otherwise, allow
        super.onBackPressed();
    }
    
    private TenantNavMenuItem getFirstMenuItem() {
        for (OrgMenuItemContainer containedItem : navItems) {
            if (containedItem.getItem() != null)
                return containedItem.getItem();
        }
        return null;
    }
    
    //wrap exception-throwing code in a fetch 'n store method
    private Tenant getTenant() {
        //try to get around having to look up the tenant
        if (_tenant != null)
            return _tenant;
        else if (getApplicationManager().getSelectedOrg() != null) {
            _tenant = getApplicationManager().getSelectedOrg();
            return _tenant;
        }
        
        //first check whether we have a Tenant ID with which to look up an org
        Long tenantId = getIntent().getLongExtra("TenantID", 0);
        if (tenantId != 0) {
            try {
                getIntent().removeExtra("TenantID"); //a one-time thing
                _tenant = (Tenant)getApplicationManager().getDaoSession().getTenantDao().queryBuilder()
                    .where(TenantDao.Properties.Id.eq(tenantId))
                    .unique();
                getApplicationManager().setSelectedOrg(_tenant);
                return _tenant;
            }
            catch (Exception e) {
                Log.e(TAG, "Unable to find organization in database");
                //fall through...
            }
        }
        
        //we don't have a valid tenant to load at this point
        Log.e(TAG, "Unable to load organization data");
        Toast.makeText(this, R.string.ErrorUnableToLoadOrg, Toast.LENGTH_SHORT).show();
        finish();
        return null;
    }
    
    /**
     * Recalculates the badge count of unseen alerts for this organization.
     */
    public void calculateAlertsBadgeCount() {
        // The count query is built once with this tenant's id and reused on each call. _tenant
        // does not change for the life of this activity, so the cached query stays valid.
        if (adapter == null || getTenant() == null) //e.g. when the selected organization becomes outdated
            return;
        
        if (qryAlertsBadge == null)
            qryAlertsBadge = getApplicationManager().getDaoSession().getTenantAlertDao().queryBuilder()
                .where(
                    TenantAlertDao.Properties.TenantId.eq(getTenant().getId()),
                    TenantAlertDao.Properties.IsActive.isNotNull(),
                    TenantAlertDao.Properties.IsActive.eq(true),
                    TenantAlertDao.Properties.Seen.eq(false)
                )
                .buildCount();
            
        long oldNumUnreadAlerts = adapter.alertsBadgeCount;
        long numUnreadAlerts = qryAlertsBadge.count();
        // Badges show at most two digits. The comparison runs on the capped value, so a change
        // from 120 to 130 neither redraws the menu nor updates the widgets.
        if (numUnreadAlerts > 99)
            numUnreadAlerts = 99; //max 2 digits
        Log.d(TAG, "Tenant alert badge count: " + numUnreadAlerts + " (old value: " + oldNumUnreadAlerts + ")");
        if (oldNumUnreadAlerts != numUnreadAlerts) {
            adapter.alertsBadgeCount = numUnreadAlerts;
            adapter.notifyDataSetChanged();
            
            // Home screen widgets are refreshed only when the displayed count actually changes.
            updateWidgets();
        }
    }
    
    /**
     * Rudimentary way of keeping the number of conversations with new messages current
     */
    public void calculateConversationsBadgeCount() {
        if (adapter == null || getTenant() == null) //e.g. when the selected organization becomes outdated
            return;
        
        List<Conversation> conversations = ESAccountManager.getInstance().getConversationsForOrg(getTenant().getId());
        int numConversationsWithNewMessages = 0;
        for (Conversation conversation : conversations) {
            if (conversation.getUnreadMessageCount() > 0)
                numConversationsWithNewMessages++;
        }
        
        if (numConversationsWithNewMessages > 99)
            numConversationsWithNewMessages = 99; //max 2 digits
        
        long oldNumConversations = adapter.conversationsBadgeCount;
        if (oldNumConversations != numConversationsWithNewMessages) {
            adapter.conversationsBadgeCount = numConversationsWithNewMessages;
            adapter.notifyDataSetChanged();
            
            //update the events overall badge count because there may have been a new chat!
            calculateEventsBadgeCount(); //a new Conversation could mean a new message was added!
            
            updateWidgets();
        }
    }
    
    public void calculateEventsBadgeCount() {
        if (adapter == null || getTenant() == null) //e.g. when the selected organization becomes outdated
            return;
        
        //Get IDs of all events in the organization
        Set<Long> eventIds = new HashSet<Long>();
        List<Event> eventsInOrg = getApplicationManager().getDaoSession().getEventDao().queryBuilder()
            .where(EventDao.Properties.TenantId.eq(getTenant().getId()))
            .list();
        for (Event event : eventsInOrg)
            eventIds.add(event.getId());
        
        //tally up the number of events that contain unseen alerts
        Set<Long> eventsWithUnreadAlerts = new HashSet<Long>();
        List<Alert> unseenAlertsInOrg = getApplicationManager().getDaoSession().getAlertDao().queryBuilder()
            .where(AlertDao.Properties.EventId.in(eventIds), AlertDao.Properties.IsActive.isNotNull(), AlertDao.Properties.IsActive.eq(true), AlertDao.Properties.Seen.eq(false))
            .list();
        for (Alert alert : unseenAlertsInOrg)
            eventsWithUnreadAlerts.add(alert.getEventId());
        
        //tally up the number of events that contain unseen chat messages
        List<Message> unseenMessagesInOrg = getApplicationManager().getDaoSession().getMessageDao().queryBuilder()
            .where(MessageDao.Properties.EventId.in(eventIds), MessageDao.Properties.IsRead.eq(false))
            .list();
        for (Message message : unseenMessagesInOrg)
            eventsWithUnreadAlerts.add(message.getEventId());
        
        //accept the new number (unless it exceeds the max)
        long originalNumUnreadEventAlerts = adapter.eventsBadgeCount;
        long actualNumUnreadEventAlerts = eventsWithUnreadAlerts.size();
        if (actualNumUnreadEventAlerts > 99)
            actualNumUnreadEventAlerts = 99; //max 2 digits
        if (originalNumUnreadEventAlerts != actualNumUnreadEventAlerts) {
            adapter.eventsBadgeCount = actualNumUnreadEventAlerts;
            adapter.notifyDataSetChanged();
            
            updateWidgets();
        }
    }
    
    private void updateWidgets() {
        Tenant tenant = getTenant();
        if (tenant == null)
            return;
        
        //update the widgets that query this tenant's data
        List<Widget> widgetRecordsForTenant = getApplicationManager().getDaoSession().getWidgetDao().queryBuilder()
            .where(WidgetDao.Properties.TenantId.eq(tenant.getId())).list();

        for (Widget widgetRecord : widgetRecordsForTenant) {
            // The stored widget record id is the app widget id, narrowed to int.
            int appWidgetId = widgetRecord.getId().intValue();

            AppWidgetManager awm = AppWidgetManager.getInstance(this);
            Bundle options = awm.getAppWidgetOptions(appWidgetId);
            // The widget's current minimum width is passed along so the provider can build views
            // that fit it.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

            awm.updateAppWidget(appWidgetId, DashboardWidgetProvider.buildRemoteViews(this, minWidth, appWidgetId));
        }
    }
    
    private void updateLastUpdatedTimestamp() {
        Tenant tenant = getTenant();
        if (tenant == null)
            return;
        
        if (tenant.getLastUpdated() != null)
        {
            Date now = new Date();
            // A minimum resolution of 1000 ms reports spans in seconds or coarser units.
            // FORMAT_ABBREV_RELATIVE gives short forms such as "5 min. ago", which replace [t].
            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(tenant.getLastUpdated().getTime(), now.getTime(), 1000L, DateUtils.FORMAT_ABBREV_RELATIVE);
            lastUpdatedLabel.setText(getString(R.string.OrgLastUpdatedLabel).replace("[t]", timeAgo));
        }
        else
            lastUpdatedLabel.setText(getString(R.string.OrgLastUpdatedNever));
    }
    
    /**
     * Will translate the provided icon name into a drawable resource name 
     */
    private String getIconName(String iconName) {
        // Maps a server icon name to a drawable name. "cus-star-big" becomes "cus_star_big",
        // "nav_home" is unchanged, and "home" becomes "nav_home". Dashes are replaced only for
        // "cus-" names, so any other name with a dash finds no drawable and the row shows no icon.
        if (iconName == null)
            return null;
        
        if (iconName.startsWith("cus-"))
        {
            return iconName.replace("-", "_");
        }
        else if (iconName.startsWith("nav_"))
        {
            return iconName;
        }
        else
        {
            return "nav_" + iconName;
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the home button before any other handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    public void setTitle(CharSequence title, CharSequence subtitle) {
        mTitle = title;
        mSubtitle = subtitle;
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(mTitle);
            ab.setSubtitle(mSubtitle);
        }
    }       
    
    /**
     * Renders group headers and items from the shared navItems list. The three badge counts are
     * written by the activity's calculate methods, which call notifyDataSetChanged after changing
     * them.
     */
    private class NavItemAdapter extends ArrayAdapter<OrgMenuItemContainer> {
        private Context context;
        private Resources resources;
        
        //badges
        public long alertsBadgeCount = 0;
        public long conversationsBadgeCount = 0;
        public long eventsBadgeCount = 0;
        
        public NavItemAdapter(Context context, List<OrgMenuItemContainer> navItems) {
            super(context, R.layout.navigation_menu_item, navItems);
            this.context = context;
            this.resources = OrgMainActivity.this.getResources();
        }
        
        @Override
        public boolean isEnabled(int position) { 
            OrgMenuItemContainer container = getItem(position);
            return container != null && container.getItem() != null;
        }
        
        @Override
        public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
            OrgMenuItemContainer container = getItem(position);
            
            FrameLayout wrapper;
            
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                wrapper = (FrameLayout)inflater.inflate(R.layout.navigation_menu_item, parent, false);
            } else {
                wrapper = (FrameLayout) convertView;
            }
            
            if (container == null)
                return wrapper;

            RelativeLayout content = (RelativeLayout)wrapper.findViewById(R.id.content);
            LinearLayout header = (LinearLayout)wrapper.findViewById(R.id.header);
            ImageView icon = (ImageView)wrapper.findViewById(R.id.icon);
            TextView label = (TextView)wrapper.findViewById(R.id.label);
            TextView label2 = (TextView)wrapper.findViewById(R.id.label2);
            TextView headerLabel = (TextView)wrapper.findViewById(R.id.headerTitle);
            TextView badgeLabel = (TextView)wrapper.findViewById(R.id.badgeLabel);
            View divider = (View)wrapper.findViewById(R.id.divider);

            if (container.isGroup())
            {
                content.setVisibility(View.GONE);
                header.setVisibility(View.VISIBLE);
                
                // A group in the first row gets no divider above it.
                if (position == 0)
                    divider.setVisibility(View.GONE); 
                else
                    divider.setVisibility(View.VISIBLE);
                
                wrapper.setTag(null); //can't select it, so when it gets tapped nothing happens.
                if (!TextUtils.isEmpty(container.getGroup().getName()))
                {
                    headerLabel.setText(container.getGroup().getName());
                    headerLabel.setVisibility(View.VISIBLE);
                }
                else
                    headerLabel.setVisibility(View.GONE);
            }
            else if (container.isItem())
            {
                content.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);
                
                wrapper.setTag(container.getItem().getId()); //store the ID
                label.setText(container.getItem().getName());
                
                String iconName = container.getItem().getIcon();
                if (iconName != null)
                {
                    try
                    {
                        String drawableName = OrgMainActivity.this.getIconName(iconName);
                        // getIdentifier returns 0 when no drawable matches. Loading resource 0
                        // throws, so the catch below shows no icon.
                        icon.setImageDrawable(ContextCompat.getDrawable(context, resources.getIdentifier(drawableName, "drawable", OrgMainActivity.this.getPackageName())));
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Unable to load menu item icon: " + container.getItem().getIcon());
                        icon.setImageResource(0); //load no icon
                    }
                }
                else
                {
                    icon.setImageResource(0); //load no icon
                }
             
                //badge support
                if (container.getItem().getHref() != null && container.getItem().getHref().equalsIgnoreCase("screen://announcements") && alertsBadgeCount > 0)
                {
                    badgeLabel.setText(String.valueOf(alertsBadgeCount));
                    badgeLabel.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP); //style the badge
                    badgeLabel.setVisibility(View.VISIBLE);
                }
                else if (container.getItem().getHref() != null && container.getItem().getHref().equalsIgnoreCase("screen://conversations") && conversationsBadgeCount > 0)
                {
                    badgeLabel.setText(String.valueOf(conversationsBadgeCount));
                    badgeLabel.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP); //style the badge
                    badgeLabel.setVisibility(View.VISIBLE);
                }
                else if (container.getItem().getHref() != null && container.getItem().getHref().equalsIgnoreCase("screen://events") && eventsBadgeCount > 0)
                {
                    badgeLabel.setText(String.valueOf(eventsBadgeCount));
                    badgeLabel.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP); //style the badge
                    badgeLabel.setVisibility(View.VISIBLE);
                }
                else
                {
                    badgeLabel.setVisibility(View.GONE);
                }
                
                //append a # of upcoming events if there are any
                if (container.getItem().getHref() != null && container.getItem().getHref().equalsIgnoreCase("screen://events") && numUpcomingEvents > 0) {
                    label2.setVisibility(View.VISIBLE);
                    label2.setText(getString(R.string.OrgEventsNavLabelUpcoming).replace("[n]", String.valueOf(numUpcomingEvents)));
                }
                else
                    label2.setVisibility(View.GONE);
                
                //indicate whether or not this is the currently selected item
                if (container.getItem().getId() != null && selectedMenuItem != null && container.getItem().getId().equals(selectedMenuItem.getId())) {
                    label.setTextColor(brandingColor);
                    label2.setTextColor(brandingColor);
                    content.setBackgroundColor(ContextCompat.getColor(context, R.color.MaterialSelectedNavigationItemBackgroundColor));
                    icon.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
                    icon.setAlpha(1.0f); //tint the icon using the branding color
                }
                else {
                    label.setTextColor(ContextCompat.getColor(context, R.color.MaterialPrimaryTextColor));
                    label2.setTextColor(ContextCompat.getColor(context, R.color.MaterialSecondaryTextColor)); //secondary text color is a lighter grey
                    content.setBackgroundColor(Color.TRANSPARENT); 
                    icon.setColorFilter(null);
                    // Unselected icons are drawn untinted at 54% opacity; the selected row uses
                    // full opacity with the branding tint.
                    icon.setAlpha(.54f); //no icon tint
                }
            }
            
            return wrapper;
        }
    }
    
    //executed after the org update has fetched all data from the remote server 
    public class OrgDataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Tenant tenant = getTenant();
            // getLongExtra defaults to 0, so a broadcast without a TenantID is ignored. The Long
            // id is unboxed and compared by value.
            if (tenant == null || intent.getLongExtra("TenantID", 0) != tenant.getId())
                return; //this isn't our organization
            
            boolean wasSuccessful = intent.getBooleanExtra("Success", false);
            // The update has ended either way, so the button comes back and the spinner goes.
            updateButton.setVisibility(View.VISIBLE);
            updateSpinner.setVisibility(View.GONE);
            if (wasSuccessful) {
                updateLastUpdatedTimestamp(); 
                calculateEventsBadgeCount(); //if the org sync brought in new alerts/chats, show that on the main screen
                
                //the following statement will also update the org logo if it changed
                if (_tenant != null) {
                    try {
                        // refresh() reloads the cached tenant from the database. The menu rebuild
                        // then redraws the logo and the hero from the new values.
                        _tenant.refresh();
                        buildNavMenu(); //if something may have changed (color, logo, etc) then we'll need to update the navigation menu
                    }
                    catch(Exception e) {
                        Log.e(TAG, "Unable to refresh tenant object");
                    }
                }
            }
        }
    }
    
    //handlers for updates to the list of Tenant Alerts
    public class AlertsUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Tenant tenant = getTenant();
            if (tenant == null || intent.getLongExtra("TenantID", 0) != tenant.getId())
                return; //this isn't our organization
            
            boolean wasSuccessful = intent.getBooleanExtra("Success", false);
            if (wasSuccessful) {
                calculateAlertsBadgeCount(); //refresh the alerts badge
            }
        }
    }
    
    //handlers for updates to the list of Event Alerts (meaning Chat Messages when in the context of an Org)
    public class MessagesUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Tenant tenant = getTenant();
            if (tenant == null || intent.getLongExtra("TenantID", 0) != tenant.getId())
                return; //this isn't our organization
            
            boolean wasSuccessful = intent.getBooleanExtra("Success", false);
            if (wasSuccessful) {
                calculateConversationsBadgeCount(); //refresh the conversations badge
            }
        }
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the fragment that is currently shown.
        activeFragment.onActivityResult(requestCode, resultCode, data);
    }
}
