/*
 * Decides which screen the app opens on launch. onCreate takes a tenant ID from the launch URI and
 * consumes one-shot extras (tenant, event, menu href, force update). onResume registers two
 * broadcast receivers and may divert to an account upgrade or protected-events screen; otherwise
 * it requests tenant data. Once at least one active tenant is stored, either right away or when
 * the tenants-updated broadcast arrives, beginBootstrap picks a target by priority, and
 * launchRestoredState or launchInitialState starts it and finishes this activity. The
 * finishedLoading flag is shared with TenantUpdateReceiver, which only bootstraps while the flag
 * is still false.
 */
package com.telrerix.eventsential.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ES2AuthDataManager;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.dao.TenantDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao;
import com.telrerix.eventsential.util.SettingsManager;

import java.util.List;

public class AppLoaderActivity extends BaseActivity {

    private final static String TAG = "AppLoaderActivity";

    /**
     * Both receivers are created once in onCreate and are registered only while the activity is
     * resumed: onResume registers them and onPause unregisters them.
     */
    private TenantUpdateReceiver tenantUpdateReceiver = null;
    private InstallReferrerReceiver installReferrerReceiver = null;

    /**
     * Parsed from the last path segment of the launch URI. It stays 0 when there is no URI or
     * parsing fails, and here it is read only by checkInstallReferrer's log line.
     */
    private long appLauncherTenantId = 0L;
    /**
     * These come from the launching intent's extras and are 0, null or false when absent.
     * beginBootstrap gives intentEventId precedence over intentTenantId.
     */
    private long intentTenantId = 0L;
    private long intentEventId = 0L;
    private String intentSelectedMenuItem = null;
    private boolean intentForceUpdate = false;

    private FrameLayout container;
    private ImageView esLogo;
    private ImageView appIcon;
    private ProgressBar progress;

    /**
     * Becomes true once an active tenant is known. beginBootstrap returns immediately until it
     * does.
     */
    private boolean finishedLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "AppLoaderActivity starting up");

        setContentView(R.layout.activity_apploader);
        setUpStatusBar(0xFF222222);
        container = (FrameLayout) findViewById(R.id.container);
        esLogo = (ImageView) findViewById(R.id.esLogo);
        appIcon = (ImageView) findViewById(R.id.appIcon);
        progress = (ProgressBar) findViewById(R.id.progress);
        // SRC_IN keeps only the drawable's alpha and paints it white, so the spinner is drawn
        // entirely in white.
        progress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        tenantUpdateReceiver = new TenantUpdateReceiver();
        installReferrerReceiver = new InstallReferrerReceiver();
        esLogo.setVisibility(View.GONE);
        appIcon.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                // The tenant ID is the final path segment, so a URI ending in "/org/42" yields 42.
                // A non-numeric segment throws NumberFormatException, which is logged and leaves
                // appLauncherTenantId at 0.
                String[] components = uri.toString().split("/");
                String constructId = components[components.length - 1];
                try {
                    appLauncherTenantId = Long.parseLong(constructId);
                    Log.d(TAG, "Launching with organization ID from launcher intent: " + appLauncherTenantId);
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to parse organization ID from launcher intent: " + ex.getMessage());
                }
            }
            intentTenantId = intent.getLongExtra("TenantID", 0L);
            // Each extra is removed right after it is read, so later reads of this activity's
            // intent no longer return it and the values are acted on once.
            intent.removeExtra("TenantID");
            intentEventId = intent.getLongExtra("EventID", 0L);
            intent.removeExtra("EventID");
            intentSelectedMenuItem = intent.getStringExtra("SelectedItemHref");
            intent.removeExtra("SelectedItemHref");
            intentForceUpdate = intent.getBooleanExtra("ForceUpdate", false);
            intent.removeExtra("ForceUpdate");
        }

        // Tapping the container retries loadTenantData. This lets the user trigger bootstrap again
        // when no active tenant was stored on resume.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTenantData();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration happens before either early return below, so onPause always has registered
        // receivers to remove. Android throws IllegalArgumentException when unregistering a
        // receiver that is not registered, so these calls must stay paired.
        registerReceiver(tenantUpdateReceiver, new IntentFilter("RD_Palermo_TenantsUpdated"));
        registerReceiver(installReferrerReceiver, new IntentFilter("RD_Palermo_InstallReferrerUpdated"));

        // Clears any previously selected event, so the loader starts without an event context.
        getApplicationManager().setSelectedEvent(null);

        // One-time migration check. A user with a stored auth token is sent to the upgrade screen
        // and loading stops here. A user without a token is marked as migrated, so later resumes
        // skip this check.
        if (!SettingsManager.getHasPerformedES2SyncAccountMigration(this)) {
            if (!TextUtils.isEmpty(ES2AuthDataManager.getAuthToken(this))) {
                Intent accountSalesPitchActivityIntent = new Intent(this, AccountSalesPitchActivity.class);
                accountSalesPitchActivityIntent.putExtra("LoginMessage", "OneTimeUpgrade");
                accountSalesPitchActivityIntent.putExtra("IsOneTimeUpgrade", true);
                startActivity(accountSalesPitchActivityIntent);
                return;
            } else {
                SettingsManager.setHasPerformedES2SyncAccountMigration(this, true);
            }
        }

        // When the protected-events prompt is due and the user is not logged in, both the intent
        // event and the stored last viewed event are cleared. A later bootstrap then cannot reopen
        // an event. Loading stops while the prompt is shown.
        if (SettingsManager.getShouldShowES2ProtectedEventsPrompt(this) && !ESAccountManager.getInstance().isLoggedIn(this)) {
            intentEventId = 0L;
            SettingsManager.setLastViewedEvent(this, 0L);
            Intent systemMessageActivityIntent = new Intent(this, SystemMessageActivity.class);
            systemMessageActivityIntent.putExtra("MessageType", "ES2ProtectedEventsPrompt");
            startActivity(systemMessageActivityIntent);
            return;
        }

        loadTenantData();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(tenantUpdateReceiver);
        unregisterReceiver(installReferrerReceiver);
        super.onPause();
    }

    private void loadTenantData() {
        // After requesting the catalog, this counts the active tenants already stored. If there
        // are none, nothing more happens here, and bootstrap waits for the tenants-updated
        // broadcast or a tap on the container.
        getApplicationManager().fetchOrganizationCatalog(getApplicationContext());
        if (getApplicationManager().getDaoSession().getTenantDao().queryBuilder()
                .where(TenantDao.Properties.IsActive.eq(Boolean.TRUE))
                .count() > 0L) {
            finishedLoading = true;
            beginBootstrap();
        }
    }

    private void beginBootstrap() {
        // Guards every path into bootstrap, including a direct call from the receiver or a retry.
        if (!finishedLoading) return;

        checkInstallReferrer();

        Long restoredTenantId = SettingsManager.getLastViewedTenant(this);
        Long restoredEventId = SettingsManager.getLastViewedEvent(this);

        // Example: the intent passes tenant 7 with no event while event 15 is stored as last
        // viewed. Event 15 is dropped, and also cleared from settings, so the launch becomes
        // launchRestoredState(7, 0, href).
        if (intentTenantId != 0L && intentEventId == 0L && restoredEventId != 0L) {
            //ignore restored event, only target the passed organization from the intent
            restoredEventId = 0L;
            SettingsManager.setLastViewedEvent(this, 0L);
        }

        // Priority order: intent event, then intent tenant, then stored tenant or event, then the
        // initial state. An intent event uses its own tenant ID, so an event ID alone is enough;
        // an event that is not stored falls back to the initial state.
        if (intentEventId > 0) {
            Event iEvent = getApplicationManager().getDaoSession().getEventDao().load(intentEventId);
            if (iEvent != null) {
                //launch to specified event
                launchRestoredState(iEvent.getTenantId(), intentEventId, intentSelectedMenuItem);
            } else {
                //could not locate event, launch normal
                launchInitialState();
            }
        } else if (intentTenantId > 0) {
            //launch to specified organization
            launchRestoredState(intentTenantId, restoredEventId, intentSelectedMenuItem);
        } else if (restoredTenantId > 0 || restoredEventId > 0) {
            //launch to last viewed organization/event
            launchRestoredState(restoredTenantId, restoredEventId, null);
        } else {
            //launch normally to outside-first landing page
            launchInitialState();
        }
    }


    /**
     * Handles a launch that names an organization. The named tenant must exist and be active, or
     * the initial state is used. The outcome then depends on what was last viewed: a direct
     * restore, a switch prompt, or the onboarding confirm screen.
     */
    private void launchAppLauncherState(@NonNull Long constructId) {
        TenantDao tenantDao = getApplicationManager().getDaoSession().getTenantDao();
        Tenant constructTenant = tenantDao.queryBuilder()
                .where(TenantDao.Properties.Id.eq(constructId), TenantDao.Properties.IsActive.eq(Boolean.TRUE))
                .unique();

        if (constructTenant == null) {
            //construct out of date or duplicate IDs? launch normally instead
            launchInitialState();
            return;
        }

        Long restoredTenantId = SettingsManager.getLastViewedTenant(this);
        Long restoredEventId = SettingsManager.getLastViewedEvent(this);
        Event restoredEvent;
        // The assignment inside the condition loads the event only when its ID is positive. A
        // positive ID whose row is gone falls through to the tenant branch.
        if (restoredEventId > 0L && (restoredEvent = getApplicationManager().getDaoSession().getEventDao().load(restoredEventId)) != null) {
            //prompt user to switch or launch normally?
            if (restoredEvent.getTenantId().equals(constructId)) {
                launchRestoredState(constructId, restoredEventId, null); //launch normally to construct org with restored event
            } else {
                promptToSwitchToOrganization(constructId, constructTenant.getName(), restoredEvent.getTenantId(), restoredEvent.getId());
            }
        } else if (restoredTenantId > 0L && !restoredTenantId.equals(constructId)) {
            //prompt user to switch or launch normally?
            Tenant restoredTenant;
            // Prompts only when the restored tenant exists and getHasBologna is TRUE; a null value
            // counts as false and goes straight to preselection.
            if ((restoredTenant = tenantDao.load(restoredTenantId)) != null && restoredTenant.getHasBologna() != null && restoredTenant.getHasBologna()) {
                promptToSwitchToOrganization(restoredTenantId, constructTenant.getName(), restoredTenant.getId(), 0L);
            } else {
                preSelectOrganization(constructId);
            }
        } else {
            //launch to construct org
            preSelectOrganization(constructId);
        }
    }

    /**
     * Shows a yes/no dialog. Yes sends promptConstructId to the onboarding confirm screen, and No
     * restores the fallback tenant and event. Both handlers first dismiss the dialog by the tag it
     * was shown under, so that tag must match the one passed to show. The neutral action does
     * nothing.
     */
    private void promptToSwitchToOrganization(@NonNull final Long promptConstructId, @Nullable String promptConstructName, @NonNull final Long fallbackRestoreTenantId, @NonNull final Long fallbackRestoreEventId) {
        MultiButtonDialogFragment yesNoDialogFragment = MultiButtonDialogFragment.newInstance();
        Bundle newArgs = new Bundle();
        newArgs.putInt("iconId", 0);
        // Replaces the "[orgName]" placeholder in the title with the organization name, or with
        // "new organization" when the name is null.
        newArgs.putString("title", getString(R.string.OnboardingOrgPreselectDialogTitle).replace("[orgName]", promptConstructName == null ? "new organization" : promptConstructName));
        newArgs.putString("message", getString(R.string.OnboardingOrgPreselectDialogMessage));
        newArgs.putString("yesButtonText", getString(R.string.OnboardingOrgPreselectDialogYes));
        newArgs.putString("noButtonText", getString(R.string.Cancel));
        yesNoDialogFragment.setArguments(newArgs);
        yesNoDialogFragment.setListener(new MultiButtonDialogFragmentListener() {
            @Override
            public void onPositiveActionSelected() {
                try {
                    // A failure to dismiss the dialog is only logged, so the chosen navigation
                    // still runs.
                    MultiButtonDialogFragment f = (MultiButtonDialogFragment) getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
                    if (f != null) f.dismiss();
                } catch (Exception ex) {
                    Log.w(TAG, "Could not close dialog fragment");
                }
                preSelectOrganization(promptConstructId);
            }

            @Override
            public void onNeutralActionSelected() { }

            @Override
            public void onNegativeActionSelected() {
                try {
                    MultiButtonDialogFragment f = (MultiButtonDialogFragment) getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
                    if (f != null) f.dismiss();
                } catch (Exception ex) {
                    Log.w(TAG, "Could not close dialog fragment");
                }
                launchRestoredState(fallbackRestoreTenantId, fallbackRestoreEventId, null); //launch normally using restored org+event combo
            }
        });

        yesNoDialogFragment.show(getSupportFragmentManager(), "YesNoDialogFragment");
    }

    /**
     * TenantID and ContextTenantID carry the same ID. The loader finishes, so Back from the
     * confirm screen does not return here.
     */
    private void preSelectOrganization(@NonNull Long constructId) {
        Intent intent = new Intent(this, OnboardingConfirmActivity.class);
        intent.putExtra("TenantID", constructId);
        intent.putExtra("ContextTenantID", constructId);
        startActivity(intent);

        finish();
    }

    /**
     * Only active tenants are considered, and the first one the query returns is used. If
     * getHasBologna is true and no nav menu items are stored, OrgLoaderActivity opens; if items
     * are stored, the org is selected and OrgMainActivity replaces the task. Any other tenant
     * opens EventsActivity, and with no active tenants WelcomeActivity opens.
     */
    private void launchInitialState() {
        //launch normally using first available active organization, or normal onboarding process if no organization info is available yet
        List<Tenant> tenants = getApplicationManager().getDaoSession().getTenantDao().queryBuilder()
                .where(TenantDao.Properties.IsActive.eq(Boolean.TRUE))
                .list();
        if (tenants.size() > 0) {
            Tenant tenant = tenants.get(0);
            Intent intent;
            if (tenant.getHasBologna() != null && tenant.getHasBologna()) {
                if (getApplicationManager().getDaoSession().getTenantNavMenuItemDao().queryBuilder()
                        .where(TenantNavMenuItemDao.Properties.TenantId.eq(tenant.getId())).count() == 0L) {
                    //no menu items loaded, wait to load menu items
                    intent = new Intent(this, OrgLoaderActivity.class);
                    intent.putExtra("TenantID", tenant.getId());
                    startActivity(intent);
                } else {
                    //menu items loaded, launch organization view
                    getApplicationManager().setSelectedOrg(tenant);
                    intent = new Intent(this, OrgMainActivity.class);
                    intent.putExtra("TenantID", tenant.getId());
                    intent.putExtra("ContextTenantID", tenant.getId());
                    // CLEAR_TASK combined with NEW_TASK clears the existing task, so
                    // OrgMainActivity becomes its root.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else {
                intent = new Intent(this, EventsActivity.class);
                intent.putExtra("TenantID", tenant.getId());
                startActivity(intent);
            }
            finish();
        } else {
            //no tenant data available yet, launch standard welcome screen
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * A zero argument means unknown, and when both are zero the initial state is used. The
     * tenant's screen forms the base of a back stack, with an optional event screen on top; any
     * exception along the way falls back to launchInitialState.
     */
    private void launchRestoredState(@NonNull Long tenantId, @NonNull Long eventId, @Nullable String selectedNavMenuItemHref) {
        if (tenantId == 0L && eventId == 0L) {
            launchInitialState();
            return;
        }

        try {
            // When only the event is known, the tenant comes from the event. If that event row is
            // missing, the call throws, and the catch below launches the initial state.
            if (tenantId == 0L) {
                //tenant ID location strategy: event -> tenant
                Event recentEvent = getApplicationManager().getDaoSession().getEventDao().load(eventId);
                tenantId = recentEvent.getTenantId();
            }

            Tenant recentTenant = getApplicationManager().getDaoSession().getTenantDao().load(tenantId);
            if (recentTenant == null) {
                //could not locate tenant; launch normally instead
                Log.e(TAG, "Unable to locate tenant; launching initial state instead");
                launchInitialState();
                return;
            }
            getApplicationManager().setSelectedOrg(recentTenant);

            // The first intent added clears the task and becomes its root. An event screen added
            // later sits above it, so Back from the event returns to the organization screen.
            TaskStackBuilder builder = TaskStackBuilder.create(getApplicationContext());
            if (recentTenant.getHasBologna() != null && recentTenant.getHasBologna()) {
                //Bologna settings
                if (getApplicationManager().getDaoSession().getTenantNavMenuItemDao().queryBuilder()
                        .where(TenantNavMenuItemDao.Properties.TenantId.eq(recentTenant.getId())).count() > 0) {
                    //menu items loaded, launch menu item default route
                    Intent intent = new Intent(this, OrgMainActivity.class);
                    intent.putExtra("TenantID", tenantId);
                    intent.putExtra("ContextTenantID", tenantId);
                    if (!TextUtils.isEmpty(selectedNavMenuItemHref)) intent.putExtra("SelectedItemHref", selectedNavMenuItemHref);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    builder.addNextIntent(intent);
                } else {
                    //no menu items loaded; open the preselect screen instead
                    preSelectOrganization(recentTenant.getId());
                    return;
                }
            } else {
                //EMS settings
                Intent intent = new Intent(this, EventsActivity.class);
                intent.putExtra("TenantID", tenantId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                builder.addNextIntent(intent);
            }

            // Example: tenant 3 with stored menu items and event 12 belonging to tenant 3 gives a
            // stack of OrgMainActivity(3) then an event screen for 12. If event 12 belonged to
            // tenant 4, only OrgMainActivity(3) would open.
            if (eventId != 0) {
                //redirect to event view
                Event recentEvent = getApplicationManager().getDaoSession().getEventDao().load(eventId);
                if (recentEvent == null || !recentEvent.getTenantId().equals(tenantId)) {
                    //event ID out of sync; skip event view, use default org instead
                } else {
                    getApplicationManager().setSelectedEvent(recentEvent);
                    // An event with no nav menu items opens EventDetailActivity with
                    // SchemaChangeForceUpdate set. Otherwise EventMainActivity opens and receives
                    // the selected menu href, if any.
                    if (recentEvent.getNavMenuItems() == null || recentEvent.getNavMenuItems().size() == 0) {
                        //event has no menu items loaded; force a refresh to event data
                        Intent intent = new Intent(this, EventDetailActivity.class);
                        intent.putExtra("EventID", eventId);
                        intent.putExtra("SchemaChangeForceUpdate", true);
                        builder.addNextIntent(intent);
                    } else {
                        //event with menu items loaded; treat event like an organization and launch event view
                        Intent intent = new Intent(this, EventMainActivity.class);
                        intent.putExtra("EventID", eventId);
                        intent.putExtra("ContextEventID", eventId);
                        if (!TextUtils.isEmpty(selectedNavMenuItemHref)) intent.putExtra("SelectedItemHref", selectedNavMenuItemHref);
                        builder.addNextIntent(intent);
                    }
                }
            }

            //launch restored state
            builder.startActivities();
            finish();
        } catch (Exception e) {
            //caught an exception trying to restore state; launch to base scene instead
            Log.e(TAG, "Unable to restore state; launching initial state instead: " + e.getMessage());
            // A null message gives an empty log line, so the stack trace is printed as well.
            if (e.getMessage() == null) e.printStackTrace();
            launchInitialState();
        }
    }

    /**
     * Only writes a verbose log line that includes appLauncherTenantId.
     */
    private void checkInstallReferrer() {
        Log.v(TAG, "Skipping install referrer check (appLauncherTenantId = " + appLauncherTenantId + ", isExpress = false)");
    }

    /**
     * A non-static inner class, so it can read and set the activity's finishedLoading. The first
     * tenants-updated broadcast starts bootstrap; later broadcasts are ignored once the flag is
     * true.
     */
    public class TenantUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!finishedLoading) {
                finishedLoading = true;
                beginBootstrap();
            }
        }
    }

    /**
     * Runs checkInstallReferrer on each install-referrer broadcast received while the activity is
     * resumed.
     */
    public class InstallReferrerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkInstallReferrer();
        }
    }

}
