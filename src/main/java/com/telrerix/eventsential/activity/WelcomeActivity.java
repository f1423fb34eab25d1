/*
 * Runs the onboarding welcome screen, where a user searches locally stored events and
 * organizations or enters an eight-character preview code to fetch content from the server. On
 * resume it sends a logged-in user who has active selected organizations straight to the
 * organization list or loader; otherwise it shows the search field and, for logged-out users, the
 * login button. A submitted query goes to performSearch, which fills the shared searchResults list
 * that ResultsAdapter and ResultHolder render as one card per organization with up to two events.
 * When nothing matches, tryPreviewCode either finds events locally or starts one of two AsyncTasks
 * that save server data and show it through showSearchResults. An install-referrer broadcast,
 * listened for only between onResume and onPause, can open an organization directly.
 */
package com.telrerix.eventsential.activity;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;
import com.telrerix.eventsential.greendao.dao.TenantDao;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.SettingsManager;
import com.telrerix.eventsential.util.SimpleLayoutTransition;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity
{

    private static final String TAG = "WelcomeActivity";

    /**
     * Created once in onCreate and registered and unregistered on every resume and pause, so the
     * same instance must be used for both calls.
     */
    private InstallReferrerReceiver installReferrerReceiver = null;

    private LinearLayout loginContainer;
    private LinearLayout welcomeContainer;
    private AppCompatButton login;

    private EditText search;
    private RecyclerView resultsList;
    private TextView noResults;
    /**
     * Backing list for resultsAdapter, which reads it directly; every change to it must be
     * followed by notifyDataSetChanged or the list view goes stale.
     */
    private List<SearchResult> searchResults = new ArrayList<>();
    private ResultsAdapter resultsAdapter = new ResultsAdapter();
    /**
     * True while the search field is pinned to the top and the welcome and login views are hidden;
     * onResume and onBackPressed both branch on it.
     */
    private boolean inSearchMode = false;

    /**
     * Held so tryPreviewCode can skip starting a second lookup while one is still RUNNING.
     */
    private VerifyPreviewEventTask         verifyPreviewEventTask = null;
    private VerifyPreviewOrganizationContentTask verifyPreviewOrgTask   = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_welcome);
        setUpStatusBar(0);

        installReferrerReceiver = new InstallReferrerReceiver();

        RelativeLayout container = (RelativeLayout)findViewById(R.id.container);
        welcomeContainer = (LinearLayout)findViewById(R.id.welcomeContainer);
        noResults        = (TextView)findViewById(R.id.noResults);

        loginContainer = (LinearLayout)findViewById(R.id.loginContainer);
        login = (AppCompatButton)findViewById(R.id.login);

        search = (EditText)findViewById(R.id.search);
        resultsList = (RecyclerView)findViewById(R.id.results);

        search.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // The null check comes before getKeyCode, so a null KeyEvent short-circuits to
                // true instead of throwing; some keyboards deliver editor actions without a key
                // event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                    // Empty input is ignored, but the action is still marked handled below so the
                    // keyboard does not run its default action.
                    if (!TextUtils.isEmpty(search.getText()))
                    {
                        // Close keyboard
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                        // Any earlier "no results" message is hidden first; performSearch or the
                        // preview lookup shows it again if this query also finds nothing.
                        noResults.setVisibility(View.GONE);

                        // Perform search
                        performSearch(search.getText().toString());
                    }

                    handled = true;
                }
                return handled;
            }
        });

        search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

                // Clearing the field removes the old results immediately rather than waiting for a
                // new search, so stale cards never stay under an empty box.
                if(TextUtils.isEmpty(s)){

                    resultsList.setVisibility(View.GONE);
                    searchResults.clear();
                    resultsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        resultsList.setAdapter(resultsAdapter);
        resultsList.setItemAnimator(new DefaultItemAnimator());

        search.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean focused)
            {
                if (focused && !inSearchMode) {}
            }
        });
        // Tapping the field is what moves it to the top; performSearch also enters search mode,
        // covering a search submitted without a tap.
        search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!inSearchMode) enterSearchMode();
            }
        });

        ViewCompat.setBackgroundTintList(login, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.ThemeColor)));
        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(WelcomeActivity.this, AccountLoginActivity.class);
                // The AccountAction extra tells AccountLoginActivity which flow to run; only the
                // login flow is started from this screen.
                intent.putExtra("AccountAction", "AccountLogin");
                startActivity(intent);
            }
        });

        // Applied to the root container so that the show and hide changes in enterSearchMode and
        // exitSearchMode animate; the 500 ms APPEARING delay lets views that are leaving finish
        // before new ones fade in.
        LayoutTransition transition = new SimpleLayoutTransition(this);
        transition.setStartDelay(LayoutTransition.APPEARING, 500);
        container.setLayoutTransition(transition);
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Register receiver for new install referrer
        registerReceiver(installReferrerReceiver, new IntentFilter("RD_Palermo_InstallReferrerUpdated"));

        // Check if user is logged in or not
        getApplicationManager().setSelectedEvent(null);
        // A non-null profile is treated as logged in; only then are stored organization selections
        // consulted.
        if (ESAccountManager.getInstance().getMyProfile(this) != null)
        {
            // Count how many organizations the user has selected
            List<SelectedTenant> selectedTenants = getApplicationManager().getDaoSession().getSelectedTenantDao().queryBuilder()
                                                                                        .where(SelectedTenantDao.Properties.IsActive.isNotNull(),
                                                                                               SelectedTenantDao.Properties.IsActive.eq(true))
                                                                                        .list();
            // A set removes repeated tenant IDs before they feed the IN clause.
            Set<Long> selectedTenantIDs = new HashSet<>();

            for (SelectedTenant tenant : selectedTenants)
            {
                selectedTenantIDs.add(tenant.getTenantId());
            }

            // Counts tenants that are both active themselves and present among the active
            // selections, so a selection pointing at an inactive or missing tenant does not count.
            long count = getApplicationManager().getDaoSession().getTenantDao().queryBuilder()
                                                                                .where(TenantDao.Properties.IsActive.isNotNull(),
                                                                                       TenantDao.Properties.IsActive.eq(true),
                                                                                       TenantDao.Properties.Id.in(selectedTenantIDs))
                                                                                .count();

            // The count picks the route: for example, three active selected tenants open
            // MyOrgsActivity, exactly one opens OrgLoaderActivity, and zero keeps this screen with
            // the login button hidden.
            if (count > 1)
            {
                // If they have multiple, show organizations list
                Intent intent = new Intent(this, MyOrgsActivity.class);
                // AllowClose false keeps the user on the organization list, since this screen is
                // finished right after.
                intent.putExtra("AllowClose", false);
                startActivity(intent);
                finish();
            }
            else if (count == 1)
            {
                // If they have a single organization, load directly
                SelectedTenant selectedTenant = getApplicationManager().getDaoSession().getSelectedTenantDao().queryBuilder()
                                                                                        .where(SelectedTenantDao.Properties.IsActive.isNotNull(),
                                                                                               SelectedTenantDao.Properties.IsActive.eq(true))
                                                                                        .limit(1)
                                                                                        .unique();
                if (selectedTenant != null)
                {
                    long tenantID = selectedTenant.getTenantId();
                    Tenant tenant = getApplicationManager().getDaoSession().getTenantDao().load(tenantID);
                    // If the tenant row cannot be loaded, nothing is started and the user stays on
                    // this screen.
                    if (tenant != null)
                    {
                        Intent intent = new Intent(this, OrgLoaderActivity.class);
                        intent.putExtra("TenantID", tenantID);
                        // The same ID is passed both as the tenant to load and as the context
                        // tenant.
                        intent.putExtra("ContextTenantID", tenantID);
                        startActivity(intent);
                        finish();
                    }
                }
            }
            else
            {
                // If they have none, hide login button
                loginContainer.setVisibility(View.GONE);
            }
        }
        else
        {
            // A logged-out user in search mode keeps the login button hidden so it does not
            // reappear over results after returning from another screen.
            if (inSearchMode)
            {
                // If not logged in but performing search, hide login button
                loginContainer.setVisibility(View.GONE);
            }
            else
            {
                // If not logged in, show login button
                loginContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Remove InstallReferrer receiver here
        unregisterReceiver(installReferrerReceiver);
        super.onPause();
    }


    /**
     * Searches the local database on the UI thread and rebuilds searchResults. Events match when
     * active, ending after this time yesterday, and their keywords contain any word of the input.
     * Organizations match when active and either own one of those events or have keywords
     * containing any word. When nothing at all matches, the whole input is retried as a preview
     * code.
     */
    private void performSearch(String userInput)
    {
        if (userInput == null) return;
        if (!inSearchMode)
        {
            enterSearchMode();
        }

        // Exclude events that ended more than a day ago
        Calendar calendar = Calendar.getInstance();
        // Subtracting one day keeps events that ended within the last 24 hours; for example, an
        // event that ended 20 hours ago still appears, and one that ended 30 hours ago does not.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date fewDaysAgo = calendar.getTime();

        // Find all active events that match the user's search
        QueryBuilder<Event> qb = getApplicationManager().getDaoSession().getEventDao().queryBuilder();
        List<WhereCondition> conditions = new ArrayList<>();
        // StringTokenizer splits on whitespace, so "jazz fest" yields two LIKE conditions,
        // "%jazz%" and "%fest%".
        StringTokenizer st = new StringTokenizer(userInput);
        while (st.hasMoreTokens())
        {
            conditions.add(EventDao.Properties.SearchKeywords.like("%"+st.nextToken()+"%"));
        }
        WhereCondition[] whereConditions = conditions.toArray(new WhereCondition[conditions.size()]);
        // Separate where calls on a greenDAO QueryBuilder are ANDed, so the keyword OR group below
        // is combined with these active and end-date filters.
        qb.where(EventDao.Properties.IsActive.eq(true), EventDao.Properties.EndDate.gt(fewDaysAgo));
        // whereOr needs at least two conditions plus an optional varargs tail, so one keyword uses
        // plain where, two are passed directly, and three or more pass the rest as a copied array.
        // With zero keywords, such as whitespace-only input, no keyword filter is added and every
        // active recent event matches.
        if (whereConditions.length == 1)
        {
            qb.where(whereConditions[0]);
        }
        else if (whereConditions.length == 2)
        {
            qb.whereOr(whereConditions[0], whereConditions[1]);
        }
        else if (whereConditions.length > 2)
        {
            qb.whereOr(whereConditions[0], whereConditions[1], Arrays.copyOfRange(whereConditions, 2, whereConditions.length));
        }
        // Results come sorted by start date, then name; this order decides which two events each
        // organization card shows.
        qb.orderAsc(EventDao.Properties.StartDate, EventDao.Properties.Name);
        List<Event> events = qb.list();

        // Collect the organizations of the matching events
        List<Long> orgIDs = new ArrayList<>();
        for (Event event : events)
        {
            if (event.getTenantId() != null && !orgIDs.contains(event.getTenantId()))
            {
                orgIDs.add(event.getTenantId());
            }
        }

        // Find all active organizations that match the user's search
        QueryBuilder<Tenant> tenantQb = getApplicationManager().getDaoSession().getTenantDao().queryBuilder();
        conditions = new ArrayList<>();
        st = new StringTokenizer(userInput);
        while (st.hasMoreTokens())
        {
            // An IN condition is added alongside each keyword, and all of them are ORed below, so
            // a tenant qualifies by owning a matching event or by matching any word.
            conditions.add(TenantDao.Properties.Id.in(orgIDs));
            String newInput = st.nextToken();
            conditions.add(TenantDao.Properties.SearchKeywords.like("%"+newInput +"%"));
        }
        whereConditions = conditions.toArray(new WhereCondition[conditions.size()]);
        if (whereConditions.length == 1)
        {
            tenantQb.where(whereConditions[0]);
        }
        else if (whereConditions.length == 2)
        {
            tenantQb.whereOr(whereConditions[0], whereConditions[1]);
        }
        else if (whereConditions.length > 2)
        {
            tenantQb.whereOr(whereConditions[0], whereConditions[1], Arrays.copyOfRange(whereConditions, 2, whereConditions.length));
        }
        // Added after the OR group so that it is ANDed with it; inactive tenants never appear even
        // when they own a matching event.
        tenantQb.where(TenantDao.Properties.IsActive.eq(true));
        // Descending by name because tenants without events are each inserted at index 0 below,
        // which reverses them; for example, "Beta" then "Alpha" are inserted in that order and end
        // up as Alpha, Beta at the top.
        tenantQb.orderDesc(TenantDao.Properties.Name);
        List<Tenant> tenants = tenantQb.list();

        // Generate result set
        searchResults.clear();
        // Events are grouped under one card per tenant; the first event creates the card and later
        // ones are added only while it holds fewer than two.
        for (Event event : events)
        {
            // An event whose tenant row cannot be resolved is skipped, since a card needs the
            // tenant's name and icon.
            if (event.getTenant() == null) continue;
            boolean tenantRecordExists = false;
            for (SearchResult result : searchResults)
            {
                // getTenantId returns a boxed Long that unboxes here; it is non-null because
                // events with a null tenant were skipped above.
                if (result.getOrgId() == event.getTenantId())
                {
                    tenantRecordExists = true;

                    // Maximum two events per organization
                    if (result.getEvents().size() < 2)
                    {
                        result.addEvent(event);
                    }
                    break;
                }
            }
            if (!tenantRecordExists)
            {
                Tenant tenant = event.getTenant();
                SearchResult result = new SearchResult(tenant.getId(), tenant.getName(), tenant.getIconUrl(), event);
                searchResults.add(result);
            }
        }
        // Tenants already shown through their events are skipped, so each organization appears on
        // one card at most.
        for (Tenant tenant : tenants)
        {
            boolean tenantRecordExists = false;
            for (SearchResult result : searchResults)
            {
                if (result.getOrgId() == tenant.getId())
                {
                    tenantRecordExists = true;
                    break;
                }
            }
            if (!tenantRecordExists)
            {
                SearchResult newResult = new SearchResult(tenant.getId(), tenant.getName(), tenant.getIconUrl());
                // Organizations matched only by name or keywords go first, above the event cards,
                // in ascending name order because of the insertion at index 0.
                searchResults.add(0, newResult);
            }
        }
        resultsAdapter.notifyDataSetChanged();
        resultsList.setVisibility(View.VISIBLE);

        // An empty result hands the raw input to tryPreviewCode, which decides whether to show the
        // "no results" message or run a preview lookup.
        if (searchResults.isEmpty())
        {
            tryPreviewCode(userInput);
        }
        else
        {
            // Scroll results to top
            resultsList.scrollToPosition(0);
            noResults.setVisibility(View.GONE);
        }
    }

    /**
     * Pins the search field to the top with side margins, and hides the welcome and login views;
     * the container's layout transition animates the change.
     */
    private void enterSearchMode()
    {
        inSearchMode = true;
        welcomeContainer.setVisibility(View.GONE);
        loginContainer.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)search.getLayoutParams();
        // CENTER_IN_PARENT must be removed before adding ALIGN_PARENT_TOP, or the centering rule
        // would keep the field in the middle.
        params.removeRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        int topMargin = (int)getResources().getDimension(R.dimen.activity_vertical_margin_transparentstatus);
        // 32 dp is turned into pixels so the side margin matches the centered layout that
        // exitSearchMode restores.
        int sideMargin = (int)Tools.convertDipsIntoPx(this, 32);
        params.setMargins(sideMargin, topMargin, sideMargin, 0);
        search.setLayoutParams(params);
    }

    /**
     * Reverses enterSearchMode by clearing the query, hiding results and messages, and centering
     * the field again. The text clear also fires the text watcher, which empties searchResults.
     */
    private void exitSearchMode()
    {
        search.getText().clear();
        inSearchMode = false;
        resultsList.setVisibility(View.GONE);
        noResults.setVisibility(View.GONE);
        welcomeContainer.setVisibility(View.VISIBLE);
        loginContainer.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)search.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        int sideMargin = (int)Tools.convertDipsIntoPx(this, 32);
        params.setMargins(sideMargin, 0, sideMargin, 0);
        // Sets the layout parameters again so the rule changes take effect and the container's
        // transition animates the move back.
        search.setLayoutParams(params);
    }


    /**
     * Opens the confirmation screen for a tenant that must already exist locally; a missing row is
     * logged and nothing starts. With a view given, that view becomes the shared "orgIcon" element
     * and its centre is passed along.
     */
    private void openOrg(Long orgID, View animTarget)
    {
        Tenant tenant = getApplicationManager().getDaoSession().getTenantDao().load(orgID);
        if (tenant == null)
        {
            Log.e(TAG, "Unable to locate organization record");
            return;
        }

        // Open the organization confirmation screen
        Intent intentLaunch = new Intent(this, OnboardingConfirmActivity.class);
        intentLaunch.putExtra("TenantID", orgID);

        if (animTarget != null)
        {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, animTarget, "orgIcon");

            int[] screenLocation = new int[2];
            animTarget.getLocationInWindow(screenLocation);
            // Centre point in window coordinates; for example, a view at (100, 200) that is 80
            // wide and 60 tall gives OriginX 140 and OriginY 230.
            int x = screenLocation[0] + animTarget.getWidth()/2;
            int y = screenLocation[1] + animTarget.getHeight()/2;
            intentLaunch.putExtra("OriginX", x);
            intentLaunch.putExtra("OriginY", y);
            // The default window animation is switched off so that only the shared-element
            // transition and the origin-based effect are seen.
            intentLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(intentLaunch, options.toBundle());
        }
        else
        {
            startActivity(intentLaunch);
        }
    }


    /**
     * Handles input that found nothing in performSearch. Only 8-character codes are looked up;
     * others show "no results" at once. Codes starting with "9" are fetched as organization
     * content from the server. Other codes are matched against locally stored events first, and
     * the server is asked only when none match.
     */
    private void tryPreviewCode(String code)
    {
        // Input validation
        if (TextUtils.isEmpty(code)) return;
        // For example, "ABCD1234" (8 characters) is looked up, while "ABC123" shows the "no
        // results" text and stops.
        if (code.length() != 8)
        {
            noResults.setVisibility(View.VISIBLE);
            return;
        }

        Log.v(TAG, "Performing lookup for preview code "+code);

        // A leading "9" is what separates organization preview codes from event codes in this
        // routing.
        if (code.startsWith("9"))
        {
            // Load organization and its events
            if (verifyPreviewOrgTask == null || !verifyPreviewOrgTask.getStatus().equals(AsyncTask.Status.RUNNING))
            {
                verifyPreviewOrgTask = new VerifyPreviewOrganizationContentTask(this, code);
                verifyPreviewOrgTask.execute();
            }
        }
        else
        {
            // Load single event
            try
            {
                // Rows with a null PreviewCode are ruled out explicitly along with the equality
                // match.
                List<Event> event = getApplicationManager().getDaoSession().getEventDao().queryBuilder()
                        .where(EventDao.Properties.PreviewCode.isNotNull(),
                               EventDao.Properties.PreviewCode.eq(code))
                        .list();
                if (event == null || event.isEmpty())
                {
                    // No events match and asynchronous lookup is not already running
                    if (verifyPreviewEventTask == null || !verifyPreviewEventTask.getStatus().equals(AsyncTask.Status.RUNNING))
                    {
                        verifyPreviewEventTask = new VerifyPreviewEventTask(this, code);
                        verifyPreviewEventTask.execute();
                    }
                }
                else
                {

                    // Each locally matched event gets its own card, even when several share a
                    // tenant.
                    List<SearchResult> results = new ArrayList<SearchResult>();
                    for(Event ev:event) {

                        Tenant tenant = ev.getTenant();
                        SearchResult result = new SearchResult(tenant.getId(), tenant.getName(), tenant.getIconUrl(), ev);
                        results.add(result);
                    }

                    // showSearchResults replaces the list and shows "no results" only when it is
                    // empty, which cannot happen on this branch.
                    showSearchResults(results);

                }
            }
            catch (Exception ex)
            {
                // More than one event is already added with this preview code
                // or there was a problem querying the database
                Log.w(TAG, "More than one event was found matching preview code ["+code+"]");
                Toast.makeText(this, R.string.EventCodeNoMatch, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Copies the given list into the shared searchResults, so the caller's list is not kept; used
     * for preview results that skip the keyword search.
     */
    private void showSearchResults(List<SearchResult> searchResults)
    {
        this.searchResults.clear();

        this.searchResults.addAll(searchResults);
        resultsAdapter.notifyDataSetChanged();

        resultsList.setVisibility(View.VISIBLE);
        // An empty list keeps the results view visible but shows the "no results" message;
        // otherwise it scrolls back to the first card.
        if (this.searchResults.isEmpty())
        {
            noResults.setVisibility(View.VISIBLE);
        }
        else
        {
            resultsList.scrollToPosition(0);
        }
    }


    /**
     * Back first leaves search mode; only a second press outside search mode runs the default
     * behaviour, which finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        // Allow user to exit search mode
        if (inSearchMode)
        {
            exitSearchMode();
        }
        else
        {
            super.onBackPressed();
        }
    }


    /**
     * Reads the stored install referrer and, when it carries "utm_content=org_<id>", opens that
     * organization once. For example, "utm_source=x&utm_content=org_42" opens tenant 42. Called
     * only from InstallReferrerReceiver.
     */
    private void checkInstallReferrer()
    {
        Log.v(TAG, "checkInstallReferrer()");
        String installReferrer = SettingsManager.getInstallReferrer(this);
        if (!TextUtils.isEmpty(installReferrer))
        {
            Log.v(TAG, "Install referrer: " + installReferrer);

            // "%26" is the URL encoding of "&", so its presence shows the whole referrer is still
            // encoded and must be decoded before splitting into parameters.
            if (installReferrer.contains("%26utm"))
            {
                try
                {
                    // If decoding fails, the error is logged and the still-encoded string is used
                    // as is.
                    installReferrer = URLDecoder.decode(installReferrer, "UTF-8");
                }
                catch (UnsupportedEncodingException ex)
                {
                    Log.e(TAG, "Unsupported encoding: " + ex.getMessage());
                }
            }

            String[] params = installReferrer.split("&");
            for (int i = 0; i < params.length; i++)
            {
                if (params[i].startsWith("utm_content=org_"))
                {
                    // For example, "utm_content=org_42" leaves "42"; anything that is not a whole
                    // number makes parseLong throw and is logged below.
                    String tenantIdString = params[i].replace("utm_content=org_", "");
                    try
                    {
                        long tenantId = Long.parseLong(tenantIdString);
                        Log.d(TAG, "Selecting organization ID from install referrer: " + tenantId);
                        // The referrer is cleared only after a successful parse and before opening
                        // the organization, so a later broadcast does not open it again; an
                        // unparseable referrer stays stored.
                        SettingsManager.clearInstallReferrer(this);
                        openOrg(tenantId, null);
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "Failed to parse organization ID from install referrer: " + ex.getMessage());
                    }
                }
            }
        }
    }


    /**
     * An inner class so it can call the activity's checkInstallReferrer; it is registered only
     * while the activity is resumed, so broadcasts at other times are not seen.
     */
    public class InstallReferrerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            checkInstallReferrer();
        }
    }

    /**
     * One organization card: its ID, name, icon URL and the events shown under it. The list itself
     * has no size limit; performSearch keeps it at two, and ResultHolder displays at most the
     * first two.
     */
    public class SearchResult
    {
        private long        orgId;
        private String      orgName;
        private String      orgIconUrl;
        /**
         * Starts empty so the organization-only constructor gives a card with no event rows.
         */
        private List<Event> events = new ArrayList<>();

        public SearchResult(long orgId, String orgName, String orgIconUrl)
        {
            this.orgId = orgId;
            this.orgName = orgName;
            this.orgIconUrl = orgIconUrl;
        }

        public SearchResult(long orgId, String orgName, String orgIconUrl, Event event)
        {
            this.orgId = orgId;
            this.orgName = orgName;
            this.orgIconUrl = orgIconUrl;
            events.add(event);
        }

        public SearchResult(long orgId, String orgName, String orgIconUrl, Collection<Event> events)
        {
            this.orgId = orgId;
            this.orgName = orgName;
            this.orgIconUrl = orgIconUrl;
            // Copies the elements into this result's own list, so later changes to the passed
            // collection do not affect it.
            this.events.addAll(events);
        }

        public void addEvent(Event event)
        {
            events.add(event);
        }

        public Event getEvent(int index)
        {
            // Throws IndexOutOfBoundsException for an index not below the events count;
            // ResultHolder checks the size before calling this.
            return events.get(index);
        }

        public long        getOrgId()      { return orgId;      }
        public String      getOrgName()    { return orgName;    }
        public String      getOrgIconUrl() { return orgIconUrl; }
        /**
         * Returns the live list, so callers such as performSearch can check its size before
         * adding.
         */
        public List<Event> getEvents()     { return events;     }
    }

    /**
     * Renders the activity's searchResults list directly instead of its own copy, so it reflects
     * whatever that list holds after each notifyDataSetChanged.
     */
    private class ResultsAdapter extends RecyclerView.Adapter<ResultHolder>
    {
        @Override
        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated with attachToRoot false because RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_eventsearch, parent, false);
            return new ResultHolder(view);
        }

        @Override
        public void onBindViewHolder(ResultHolder holder, int position)
        {
            holder.bindResult(searchResults.get(position));
        }

        @Override
        public long getItemId(int position)
        {
            // Return orgId since we will never have duplicate organizations in the list
            return searchResults.get(position).getOrgId();
        }

        @Override
        public int getItemCount()
        {
            return searchResults.size();
        }
    }

    /**
     * Holds the views of one organization card with two fixed event slots. Every bind sets each
     * slot's visibility explicitly, because recycled holders keep whatever state an earlier result
     * left.
     */
    private class ResultHolder extends RecyclerView.ViewHolder
    {
        private CardView             card;
        private RoundedImageView     orgLogo;
        private TextView             orgName;
        private LinearLayout         eventContainer1;
        private LinearLayout         eventContainer2;
        private ImageView            eventLogo1;
        private ImageView            eventLogo2;
        private TextView             eventTitle1;
        private TextView             eventTitle2;
        private TextView             eventDateAndLocation1;
        private TextView             eventDateAndLocation2;
        private ImageView            status1;
        private ImageView            status2;
        private View                 divider1;
        private View                 divider2;

        /**
         * Replaced on every bind, so the click listener made once in the constructor always opens
         * the organization currently shown.
         */
        private SearchResult result;

        public ResultHolder(View itemView)
        {
            super(itemView);
            card = (CardView)itemView.findViewById(R.id.card);
            orgLogo = (RoundedImageView)itemView.findViewById(R.id.orgLogo);
            orgName = (TextView)itemView.findViewById(R.id.orgName);
            eventContainer1 = (LinearLayout)itemView.findViewById(R.id.eventContainer1);
            eventContainer2 = (LinearLayout)itemView.findViewById(R.id.eventContainer2);
            eventLogo1 = (ImageView)itemView.findViewById(R.id.eventLogo1);
            eventLogo2 = (ImageView)itemView.findViewById(R.id.eventLogo2);
            eventTitle1 = (TextView)itemView.findViewById(R.id.eventTitle1);
            eventTitle2 = (TextView)itemView.findViewById(R.id.eventTitle2);
            eventDateAndLocation1 = (TextView)itemView.findViewById(R.id.eventDateAndLocation1);
            eventDateAndLocation2 = (TextView)itemView.findViewById(R.id.eventDateAndLocation2);
            status1 = (ImageView)itemView.findViewById(R.id.status1);
            status2 = (ImageView)itemView.findViewById(R.id.status2);
            divider1 = itemView.findViewById(R.id.divider1);
            divider2 = itemView.findViewById(R.id.divider2);

            card.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The logo view is passed as the shared-element target for openOrg's scene
                    // transition and origin point.
                    openOrg(result.getOrgId(), orgLogo);
                }
            });
        }

        public void bindResult(SearchResult result)
        {
            this.result = result;

            // The literal text "null" is treated like an empty URL, so a value stored as that
            // string hides the logo instead of loading it.
            if (!TextUtils.isEmpty(this.result.getOrgIconUrl()) && !this.result.getOrgIconUrl().equals("null"))
            {
                // mutateBackground lets this view's background be set without changing a drawable
                // shared with other views; white sits behind transparent logos.
                orgLogo.mutateBackground(true);
                orgLogo.setBackgroundColor(Color.WHITE);
                StringBuilder imageUrl = new StringBuilder(this.result.getOrgIconUrl());
                // Size parameters are joined with "?" or "&" depending on whether the URL has a
                // query already; for example, "logo.png" becomes "logo.png?width=96&height=96" and
                // "logo.png?v=2" becomes "logo.png?v=2&width=96&height=96" for a 96-pixel
                // dimension.
                if (imageUrl.indexOf("?") == -1)
                    imageUrl.append("?");
                else
                    imageUrl.append("&");
                // getDimension returns pixels for the current screen density, so the server is
                // asked for an image at the displayed pixel size.
                int size = (int) getResources().getDimension(R.dimen.event_search_org_logo_size);
                imageUrl.append("width=").append(size).append("&height=").append(size);
                orgLogo.setVisibility(View.VISIBLE);
                PicassoHttp.getInstance(getApplicationContext()).load(imageUrl.toString()).into(orgLogo);
            }
            else
            {
                orgLogo.setVisibility(View.GONE);
            }

            orgName.setText(this.result.getOrgName());

            // Event 1
            if (result.getEvents().size() > 0)
            {
                Event event = result.getEvent(0);
                if (!TextUtils.isEmpty(event.getLogoUrl()) && !event.getLogoUrl().equals("null"))
                {
                    StringBuilder imageUrl = new StringBuilder(event.getLogoUrl());
                    if (imageUrl.indexOf("?") == -1)
                        imageUrl.append("?");
                    else
                        imageUrl.append("&");
                    int width = (int) getResources().getDimension(R.dimen.event_search_event_logo_width);
                    int height = (int) getResources().getDimension(R.dimen.event_search_event_logo_height);
                    imageUrl.append("width=").append(width).append("&height=").append(height);
                    eventLogo1.setVisibility(View.VISIBLE);
                    PicassoHttp.getInstance(getApplicationContext()).load(imageUrl.toString()).into(eventLogo1);
                }
                else
                {
                    eventLogo1.setVisibility(View.GONE);
                }

                eventTitle1.setText(event.getName());
                // The date and location text is built as HTML markup by Tools and rendered through
                // Html.fromHtml.
                eventDateAndLocation1.setText(Html.fromHtml(Tools.generateDateAndLocationStringForEvent(event)));

                // Status icons are checked in order: an event selected locally shows the selected
                // icon, then one selected only on the server shows download, then one with
                // authentication shows the lock; only the first match is shown.
                if (event.getIsSelected() != null && event.getIsSelected())
                {
                    status1.setImageResource(R.drawable.event_icon_selected);
                    status1.setVisibility(View.VISIBLE);
                }
                else if (event.getIsSelectedInApi() != null && event.getIsSelectedInApi())
                {
                    status1.setImageResource(R.drawable.event_icon_download);
                    status1.setVisibility(View.VISIBLE);
                }
                else if (!TextUtils.isEmpty(event.getAuthentication()) && !event.getAuthentication().equals("null"))
                {
                    status1.setImageResource(R.drawable.event_icon_protected);
                    status1.setVisibility(View.VISIBLE);
                }
                else
                {
                    status1.setVisibility(View.GONE);
                }

                eventContainer1.setVisibility(View.VISIBLE);
                // The divider is shown and hidden with its event row, so an organization without
                // events shows no separator.
                divider1.setVisibility(View.VISIBLE);
            }
            else
            {
                eventContainer1.setVisibility(View.GONE);
                divider1.setVisibility(View.GONE);
            }

            // Event 2
            if (result.getEvents().size() > 1)
            {
                Event event = result.getEvent(1);
                if (!TextUtils.isEmpty(event.getLogoUrl()) && !event.getLogoUrl().equals("null"))
                {
                    StringBuilder imageUrl = new StringBuilder(event.getLogoUrl());
                    if (imageUrl.indexOf("?") == -1)
                        imageUrl.append("?");
                    else
                        imageUrl.append("&");
                    int width = (int) getResources().getDimension(R.dimen.event_search_event_logo_width);
                    int height = (int) getResources().getDimension(R.dimen.event_search_event_logo_height);
                    imageUrl.append("width=").append(width).append("&height=").append(height);
                    eventLogo2.setVisibility(View.VISIBLE);
                    PicassoHttp.getInstance(getApplicationContext()).load(imageUrl.toString()).into(eventLogo2);
                }
                else
                {
                    eventLogo2.setVisibility(View.GONE);
                }

                eventTitle2.setText(event.getName());
                eventDateAndLocation2.setText(Html.fromHtml(Tools.generateDateAndLocationStringForEvent(event)));

                if (event.getIsSelected() != null && event.getIsSelected())
                {
                    status2.setImageResource(R.drawable.event_icon_selected);
                    status2.setVisibility(View.VISIBLE);
                }
                else if (event.getIsSelectedInApi() != null && event.getIsSelectedInApi())
                {
                    status2.setImageResource(R.drawable.event_icon_download);
                    status2.setVisibility(View.VISIBLE);
                }
                else if (!TextUtils.isEmpty(event.getAuthentication()) && !event.getAuthentication().equals("null"))
                {
                    status2.setImageResource(R.drawable.event_icon_protected);
                    status2.setVisibility(View.VISIBLE);
                }
                else
                {
                    status2.setVisibility(View.GONE);
                }

                eventContainer2.setVisibility(View.VISIBLE);
                divider2.setVisibility(View.VISIBLE);
            }
            else
            {
                eventContainer2.setVisibility(View.GONE);
                divider2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches an event by preview code from the server when no local event matches. The background
     * thread saves the embedded organization (when present) and the event; onPostExecute then
     * shows it as a single card or reports failure. The loading dialog shown in onPreExecute is
     * found again by its tag afterwards.
     */
    private class VerifyPreviewEventTask extends AsyncTask<Void, Void, Event>
    {
        private Context context;
        private String  previewCode;

        public VerifyPreviewEventTask(Context context, String previewCode)
        {
            this.context     = context;
            this.previewCode = previewCode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The "LoadingDialogFragment" tag is how onPostExecute finds this dialog to dismiss
            // it.
            LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading)).show(getSupportFragmentManager(), "LoadingDialogFragment");
        }

        @Override
        protected Event doInBackground(Void... v)
        {
            // Offline returns null without a request; onPostExecute then shows the error toast.
            if (!getApplicationManager().isOnline())
            {
                Log.v(TAG, "Tried to add preview event but no internet connection was found");
                return null;
            }

            try
            {
                NetworkResponse response = NetworkDelegate.getInstance().verifyPreviewEvent(context, previewCode);
                if (response.success)
                {
                    String json = (String) response.data;
                    JSONObject jPayload = new JSONObject(json);

                    // The organization is stored before the event so that event.getTenant() can
                    // resolve it when onPostExecute builds the card.
                    if (jPayload.has("organization"))
                    {
                        // Parse and save embedded organization details
                        try
                        {
                            Tenant tenant = getApplicationManager().parseOrganizationDetails(jPayload.optJSONObject("organization"));
                            if (tenant != null && tenant.getId() != null)
                            {
                                Tenant existingTenant = getApplicationManager().getDaoSession().getTenantDao().load(tenant.getId());
                                // An existing tenant row is left as is rather than overwritten
                                // with the embedded details.
                                if (existingTenant == null)
                                {
                                    // If tenant does not already exist, save it
                                    getApplicationManager().getDaoSession().getTenantDao().insert(tenant);
                                }

                                SelectedTenant selectedTenant = getApplicationManager().getDaoSession().getSelectedTenantDao().queryBuilder()
                                        .where(SelectedTenantDao.Properties.TenantId.eq(tenant.getId())).unique();
                                // Adds an active selection for the tenant only when none exists,
                                // so repeated lookups of codes from one organization do not create
                                // duplicate selections.
                                if (selectedTenant == null)
                                {
                                    // Create active and editable record in the database
                                    selectedTenant = new SelectedTenant(tenant.getId(), true, new Date(), true, false);
                                    getApplicationManager().getDaoSession().getSelectedTenantDao().insert(selectedTenant);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // A failure here is only logged; the event is still parsed and saved
                            // below.
                            Log.e(TAG, "Failed to parse embedded organization details: " + ex.getMessage());
                        }
                    }

                    // Parse and save event details
                    Event event = getApplicationManager().parseAbbreviatedEvent(jPayload, jPayload.optLong("organizationID"));
                    // insertOrReplace overwrites an event row with the same key, so looking up the
                    // same code again refreshes it instead of failing.
                    getApplicationManager().getDaoSession().getEventDao().insertOrReplace(event);
                    return event;
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Exception caught while attempting to parse preview event verification response: " + ex.getMessage());
                // The stack trace is printed only when there is no message to log, so the cause is
                // recorded either way.
                if (ex.getMessage() == null) ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Event event)
        {
            super.onPostExecute(event);

            // Hide "loading" dialog box
            LoadingDialogFragment fragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
            // The activity check avoids dismissing a dialog that is no longer attached, such as
            // after the screen was recreated while the task ran.
            if (fragment != null && fragment.getActivity() != null)
            {
                fragment.dismiss();
            }

            // A tenant is required to build the card; an event saved without a resolvable tenant
            // is treated as a failed lookup.
            if (event != null && event.getTenant() != null)
            {
                Tenant tenant = event.getTenant();

                // Show search results list
                List<SearchResult> results = new ArrayList<>();
                SearchResult result = new SearchResult(tenant.getId(), tenant.getName(), tenant.getIconUrl(), event);
                results.add(result);
                showSearchResults(results);
            }
            else
            {
                noResults.setVisibility(View.VISIBLE);
                Toast.makeText(WelcomeActivity.this, R.string.ErrorUnableToLoadPreviewEvent, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches organization content for a code starting with "9". The background thread only parses
     * the response; saving the preview code and showing the organization as a single eventless
     * card happen in onPostExecute on the UI thread.
     */
    private class VerifyPreviewOrganizationContentTask extends AsyncTask<Void, Void, Tenant>
    {
        private Context context;
        private String  previewCode;

        public VerifyPreviewOrganizationContentTask(Context context, String previewCode)
        {
            this.context     = context;
            this.previewCode = previewCode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading)).show(getSupportFragmentManager(), "LoadingDialogFragment");
        }

        @Override
        protected Tenant doInBackground(Void... v)
        {
            if (!getApplicationManager().isOnline())
            {
                Log.v(TAG, "Tried to add preview organization content but no internet connection was found");
                return null;
            }

            try
            {
                NetworkResponse response = NetworkDelegate.getInstance().verifyPreviewOrganizationContent(context, previewCode);
                if (response.success)
                {
                    String json = (String) response.data;
                    JSONObject jPayload = new JSONObject(json);

                    // Parse organization details
                    return getApplicationManager().parseOrganizationDetails(jPayload);
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Exception caught while attempting to parse preview org verification response: " + ex.getMessage());
                // Unlike the event task, the stack trace is printed for every failure here.
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Tenant tenant)
        {
            super.onPostExecute(tenant);

            // Hide "loading" dialog box
            LoadingDialogFragment fragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
            if (fragment != null && fragment.getActivity() != null)
            {
                fragment.dismiss();
            }

            if (tenant != null)
            {
                // Store the preview code on the organization record
                tenant.setPreviewCode(previewCode);
                getApplicationManager().getDaoSession().getTenantDao().update(tenant);

                // Show search results list
                List<SearchResult> results = new ArrayList<>();
                // Built with the constructor that has no events, so the card shows only the
                // organization's name and logo.
                SearchResult result = new SearchResult(tenant.getId(), tenant.getName(), tenant.getIconUrl());
                results.add(result);
                showSearchResults(results);
            }
            else
            {
                noResults.setVisibility(View.VISIBLE);
                // Offline, server failure and parse errors all end in the same "no results" text
                // and error toast.
                Toast.makeText(WelcomeActivity.this, R.string.ErrorUnableToLoadPreviewEvent, Toast.LENGTH_LONG).show();
            }
        }
    }

}
