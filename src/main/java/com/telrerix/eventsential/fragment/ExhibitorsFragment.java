/*
 * Shows the selected event's active exhibitors in a list with four tabs (all, interest level 1,
 * interest level 2, and those with notes), tag filters from a side panel, a submitted text search,
 * name or booth sorting, and a floor-plan menu action. onResume registers an update receiver and
 * caches the default map URL and ID. It then calls loadTags, which creates the filter panel
 * adapter, before loadData, which returns early while that adapter is null. loadData turns the
 * selected tags into SQL conditions, runs the active tab's query into the shared exhibitors list,
 * sorts it with ExhibitorsComparator and rebuilds or refreshes ExhibitorsAdapter. The adapter
 * draws rows, cycles an exhibitor's interest level on toggle taps and narrows the list on search;
 * activeTab, sortByName and the exhibitors list tie these parts together.
 */
package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.BaseActivity;
import com.telrerix.eventsential.activity.ExhibitorDetailActivity;
import com.telrerix.eventsential.activity.FloorplanActivity;
import com.telrerix.eventsential.activity.WebViewActivity;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.ExhibitorBooth;
import com.telrerix.eventsential.greendao.ExhibitorTag;
import com.telrerix.eventsential.greendao.Floorplan;
import com.telrerix.eventsential.greendao.Tag;
import com.telrerix.eventsential.greendao.TagGroup;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.ExhibitorBoothDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorTagDao;
import com.telrerix.eventsential.greendao.dao.FloorplanDao;
import com.telrerix.eventsential.greendao.dao.TagDao;
import com.telrerix.eventsential.greendao.dao.TagGroupDao;
import com.telrerix.eventsential.model.FilterListItem;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.EventTerminologyHelper;
import com.telrerix.eventsential.util.FilterPanelContainer;
import com.telrerix.eventsential.util.TerminologyStyle;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * List screen for exhibitors built on FilterableListFragment, whose filter panel views, snackbar,
 * reinitAdapter flag and menu field this class fills in and reads.
 */
@SuppressWarnings("SpellCheckingInspection")
public class ExhibitorsFragment extends FilterableListFragment {

    private static final String TAG = "ExhibitorsFragment";

    /**
     * Replaced with a new instance in loadData when it is null or reinitAdapter is set; otherwise
     * refreshed in place, so the tablet selection survives ordinary reloads.
     */
    private ExhibitorsAdapter adapter = null;
    /**
     * Working list for the active tab after tag filtering and sorting. The adapter is constructed
     * over this same list, and openMap, getMapsForSelectedExhibitors and setUpMenu read it, so it
     * reflects whatever the list currently shows, including any search narrowing.
     */
    private ArrayList<Exhibitor> exhibitors = new ArrayList<>();
    private ListView mListView = null;
    private ToggleButton tabButtonAll = null;
    private ToggleButton tabButtonSelected = null;
    private ToggleButton tabButtonVisited = null;
    private ToggleButton tabButtonNotes = null;
    private ImageView adBanner = null;
    private TextView noItems = null;
    /**
     * Created once in onCreate and registered only between onResume and onPause.
     */
    private ExhibitorsUpdateReceiver receiver = null;
    /**
     * Search menu item, set in onCreateOptionsMenu; loadData uses it to tell whether a search is
     * still expanded.
     */
    private MenuItem searchActionView = null;
    /**
     * Null until onCreateOptionsMenu runs; setUpMenu does nothing while it is null.
     */
    private Menu menu = null;
    /**
     * Shared callback for every search filter pass, switching between the list and the no-results
     * message.
     */
    private Filter.FilterListener searchViewFilterListener = null;
    /**
     * Row icons for the three interest levels plus the check and arrow images. They are loaded in
     * onActivityCreated, and selected, check and selectionArrow are tinted with the branding color
     * on every onResume.
     */
    private Drawable unselected = null;
    private Drawable selected = null;
    private Drawable visited = null;
    private Drawable check = null;
    private Drawable selectionArrow = null;
    /**
     * 0 shows all exhibitors, 1 those with interest level 1, 2 those with interest level 2, and 3
     * those with non-empty notes; it is written only through setActiveTab.
     */
    private int activeTab = 0;
    /**
     * Chooses between the name and booth branches of ExhibitorsComparator; set by the two sort
     * menu items.
     */
    private boolean sortByName = true;
    /**
     * Caches for this fragment instance. Null means not yet computed, and an empty string means
     * computed with no default map found, so the database lookups run once.
     */
    private String _defaultMapUrl = null;
    private String _defaultMapId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the host would never call onCreateOptionsMenu, and the search, sort, filter
        // and floorplan items would not exist.
        setHasOptionsMenu(true);

        // Built here rather than in onResume so the same instance is registered and later
        // unregistered.
        receiver = new ExhibitorsUpdateReceiver();
    }

    @SuppressWarnings("all")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container a blank view is returned and none of the view fields below are
        // assigned.
        if (container == null)
            return new View(getActivity());

        View v = inflater.inflate(R.layout.fragment_exhibitors, container, false);

        mListView = (ListView)v.findViewById(R.id.exhibitorsListView);
        tabButtonAll = (ToggleButton)v.findViewById(R.id.exhibitorsTabAllExhibitors);
        tabButtonSelected = (ToggleButton)v.findViewById(R.id.exhibitorsTabSelected);
        tabButtonVisited = (ToggleButton)v.findViewById(R.id.exhibitorsTabVisited);
        tabButtonNotes = (ToggleButton)v.findViewById(R.id.exhibitorsTabMyNotes);
        adBanner = (ImageView)v.findViewById(R.id.adbanner);
        noItems = (TextView)v.findViewById(R.id.exhibitorsNoItems);

        // These fields belong to the base class; they are assigned here, before
        // assignFilterPanelViews and setUpFilterControls run below.
        filterPanel = (LinearLayout)v.findViewById(R.id.filterPanel);
        filterPanelContent = (FilterPanelContainer)v.findViewById(R.id.filterPanelContent);
        filterListView = (ListView)v.findViewById(R.id.filterListView);
        filterPanelClose = (Button)v.findViewById(R.id.filterCloseButton);
        filterPanelClearAll = (Button)v.findViewById(R.id.filterClearButton);
        filterPanelBackdrop = v.findViewById(R.id.backdrop);
        filterPanelTopBar = (FrameLayout)v.findViewById(R.id.filterTopBar);
        filterPanelClearButtonContainer = (FrameLayout)v.findViewById(R.id.filterClearButtonContainer);

        // loadData shows or hides the snackbar depending on whether any filter tag is selected.
        snackbar = (LinearLayout)v.findViewById(R.id.snackbar);
        snackbarLabel = (TextView)snackbar.findViewById(R.id.label);
        snackbarButton = (Button)snackbar.findViewById(R.id.button);

        // Register listener to handle user selecting a tab
        tabButtonAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ToggleButton tbView = (ToggleButton)view;

                // A ToggleButton flips its checked state before onClick runs, so checked here
                // means the user moved to this tab. Unchecked means the already active tab was
                // tapped; it is rechecked so one tab always stays on, and nothing reloads.
                if (tbView.isChecked()) {
                    setActiveTab(0);

                    // Tab state changed, so reset adapter with new data set
                    reinitAdapter = true;

                    // Because reinitAdapter is set, loadData builds a fresh ExhibitorsAdapter over
                    // the new tab's rows, carrying over only selectedId.
                    loadData();
                }
                else
                    tbView.setChecked(true);
            }
        });

        // Register listener to handle user selecting a tab
        tabButtonSelected.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ToggleButton tbView = (ToggleButton)view;

                // Same rule as the All tab: checked means a switch to tab 1, otherwise the tap on
                // the active tab is undone.
                if (tbView.isChecked()) {
                    setActiveTab(1);

                    // Tab state changed, so reset adapter with new data set
                    reinitAdapter = true;

                    loadData();
                }
                else
                    tbView.setChecked(true);
            }
        });

        // Register listener to handle user selecting a tab
        tabButtonVisited.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ToggleButton tbView = (ToggleButton)view;

                // Tab 2 follows the same pattern and reloads only on an actual switch.
                if (tbView.isChecked()) {
                    setActiveTab(2);

                    // Tab state changed, so reset adapter with new data set
                    reinitAdapter = true;

                    loadData();
                }
                else
                    tbView.setChecked(true);
            }
        });

        // Register listener to handle user selecting a tab
        tabButtonNotes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ToggleButton tbView = (ToggleButton)view;

                // Tab 3 follows the same pattern and reloads only on an actual switch.
                if (tbView.isChecked()) {
                    setActiveTab(3);

                    // Tab state changed, so reset adapter with new data set
                    reinitAdapter = true;

                    loadData();
                }
                else
                    tbView.setChecked(true);
            }
        });

        // Disable auto-all-caps behavior
        tabButtonAll.setTransformationMethod(null);
        tabButtonSelected.setTransformationMethod(null);
        tabButtonVisited.setTransformationMethod(null);
        tabButtonNotes.setTransformationMethod(null);

        // Built once per view and passed to every filter call, so that search results and the
        // no-results message stay in step.
        searchViewFilterListener = new Filter.FilterListener() {

            @Override
            public void onFilterComplete(int count) {
                // Filtering finishes asynchronously, so the fragment may already be detached when
                // this runs.
                if (getActivity() == null)
                    return;

                if (count == 0) {
                    // The string resource holds an "[exhibitors]" placeholder, which is replaced
                    // with the event's collective exhibitor term in lower case.
                    noItems.setText(getString(R.string.ExhibitorsNoResults).replace("[exhibitors]", EventTerminologyHelper.INSTANCE.getExhibitorName(getActivity(), TerminologyStyle.COLLECTIVE).toLowerCase()));
                    noItems.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
                else {
                    noItems.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);

                    // The results are sorted again with the current sort choice. The adapter's
                    // unfiltered copy keeps the order it had when the data was last loaded.
                    adapter.sort(new ExhibitorsComparator());
                }
            }
        };

        assignFilterPanelViews(v);

        setUpFilterControls();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Drawables are loaded here because getActivity is available at this point. The cast below
        // requires the host to be a BaseActivity.
        super.onActivityCreated(savedInstanceState);

        // Load static resources
        unselected = ContextCompat.getDrawable(getActivity(), R.drawable.exhibitor_unselected_selector);
        selected = ContextCompat.getDrawable(getActivity(), R.drawable.exhibitor_selected_selector);
        visited = ContextCompat.getDrawable(getActivity(), R.drawable.exhibitor_visited_selector);
        check = ContextCompat.getDrawable(getActivity(), R.drawable.check_simple);
        selectionArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_arrow_right);

        // Load sponsor banner
        ((BaseActivity)getActivity()).loadBannerAd(getApplicationManager().getSelectedEvent(), null, adBanner, "Exhibitors", "banner");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister call in onPause, so update broadcasts are handled only while
        // the fragment is resumed.
        getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_ExhibitorsUpdated"));

        // Cache default map info for more efficient repeated use
        getDefaultMapUrl();
        getDefaultMapId();

        // A new detector is made on each resume and handed to the filter panel container, so
        // swipes on the panel reach FilterPanelGestureListener.
        gestureDetector = new GestureDetectorCompat(getActivity(), new FilterPanelGestureListener());
        filterPanelContent.setGestureDetector(gestureDetector);

        if (getApplicationManager().getSelectedEvent() != null)
            Analytics.logEvent_exhibitors_opened(getApplicationManager().getSelectedEvent());

        // Recolor UI elements
        selected.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP);
        check.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP);
        selectionArrow.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP);

        // Update the data display
        loadTags();
        loadData();
    }

    @Override
    public void onPause() {
        // Matches the register call in onResume; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);

        FlurryAgent.endTimedEvent("Exhibitors");

        super.onPause();
    }

    //region Data loading
    @SuppressWarnings("unchecked")
    @Override
    protected void loadData() {
        // Ensure fragment is currently attached to parent activity
        if (getActivity() == null || getApplicationManager().getSelectedEvent() == null)
            return;

        // Rebuilds the list in these steps: group the selected tags into per-group OR conditions,
        // AND the groups onto four prepared queries, run only the active tab's query, sort, then
        // update the adapter, the empty-state text, the search and the menu.
        ExhibitorDao exDao = getApplicationManager().getDaoSession().getExhibitorDao();
        ArrayList<WhereCondition> wheres = new ArrayList<>();

        // Abort if for some reason the filter panel adapter wasn't loaded
        if (filterPanelAdapter == null) {
            Log.e(TAG, "FilterPanelAdapter was null");
            return;
        }

        // Show the snackbar if a filter is selected
        if (filterPanelAdapter.selectedItems.size() > 0) {
            if (snackbar.getVisibility() == View.GONE)
                openSnackbar();
        }
        else {
            if (snackbar.getVisibility() == View.VISIBLE)
                closeSnackbar();
        }

        // Build an OR'd set of conditions for each tag group, and then pass each tag group into a larger set of AND'd conditions
        Set<Map.Entry<Long, FilterListItem>> selectedItemEntries = filterPanelAdapter.selectedItems.entrySet();
        // Groups tag IDs by their tag group. Selecting tags 5 and 7 from group 1 and tag 9 from
        // group 2 gives {1: [5, 7], 2: [9]}, which becomes (has tag 5 OR has tag 7) AND (has tag
        // 9).
        Map<Long, List<Long>> tagGroupsAndTags = new HashMap<>();
        for (Map.Entry<Long, FilterListItem> entry : selectedItemEntries) {
            Long tagId = entry.getKey();
            Long tagGroupId = entry.getValue().getTagGroupId();
            if (tagGroupsAndTags.containsKey(tagGroupId))
                tagGroupsAndTags.get(tagGroupId).add(tagId);
            else {
                List<Long> ids = new ArrayList<>();
                ids.add(tagId);
                tagGroupsAndTags.put(tagGroupId, ids);
            }
        }

        Set<Map.Entry<Long, List<Long>>> entries = tagGroupsAndTags.entrySet();

        // All four builders share the event and IsActive conditions. Tab 1 adds InterestLevel 1,
        // tab 2 adds InterestLevel 2, and tab 3 requires notes that are neither null nor empty.
        QueryBuilder<Exhibitor> query = exDao.queryBuilder()
                .where(ExhibitorDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                        ExhibitorDao.Properties.IsActive.eq(true));

        QueryBuilder<Exhibitor> query_selected = exDao.queryBuilder()
                .where(ExhibitorDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                        ExhibitorDao.Properties.InterestLevel.eq(1),
                        ExhibitorDao.Properties.IsActive.eq(true));

        QueryBuilder<Exhibitor> query_visited = exDao.queryBuilder()
                .where(ExhibitorDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                        ExhibitorDao.Properties.InterestLevel.eq(2),
                        ExhibitorDao.Properties.IsActive.eq(true));

        QueryBuilder<Exhibitor> query_notes = exDao.queryBuilder()
                .where(ExhibitorDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                        ExhibitorDao.Properties.IsActive.eq(true),
                        ExhibitorDao.Properties.Notes.isNotNull(),
                        ExhibitorDao.Properties.Notes.notEq(""));

        // Each tag becomes a raw condition "ID IN (SELECT exhibitor ID FROM EXHIBITOR_TAG WHERE
        // tag ID = n)". The tag ID is a Long, so the text concatenated into the SQL is a number.
        for (Map.Entry<Long, List<Long>> entry : entries) {
            ArrayList<WhereCondition> innerWhere = new ArrayList<>();
            List<Long> tagEntries = entry.getValue();
            if (tagEntries != null) {
                for (Long tagId : tagEntries) {
                    String subQuery = ExhibitorDao.Properties.Id.columnName + " IN ("
                            + "SELECT " + ExhibitorTagDao.Properties.ExhibitorId.columnName
                            + " FROM EXHIBITOR_TAG"
                            + " WHERE " + ExhibitorTagDao.Properties.TagId.columnName + " = " + tagId
                            + ")";
                    innerWhere.add(new WhereCondition.StringCondition(subQuery));
                }
            }

            // If a tag group only has one item, we'll still need to assign that condition to the outer condition
            // If a tag group has more than one item, OR them together
            if (innerWhere.size() == 1)
                wheres.add(innerWhere.get(0));
            else if (innerWhere.size() == 2)
                wheres.add(query.or(innerWhere.get(0), innerWhere.get(1)));
            else if (innerWhere.size() >= 3) {
                // greenDAO's or() takes two conditions plus varargs, hence the split by size. For
                // four tags, the first two go in directly and the clone minus its first two
                // entries supplies the other two. The condition is built through query but is also
                // added to the other three builders, which query the same DAO.
                List<WhereCondition> otherConditions = ((ArrayList<WhereCondition>)innerWhere.clone());
                otherConditions.remove(0);
                otherConditions.remove(0);
                wheres.add(query.or(innerWhere.get(0), innerWhere.get(1), otherConditions.toArray(new WhereCondition[0])));
            }
        }

        // One unique tag group AND'd together
        if (wheres.size() == 1) {
            // With one tag group its condition is added as is. With no groups, nothing is added
            // here and every builder keeps only its base conditions.
            query.where(wheres.get(0));
            query_selected.where(wheres.get(0));
            query_visited.where(wheres.get(0));
            query_notes.where(wheres.get(0));
        }
        // More than one tag group AND'd together
        else if (wheres.size() >= 2) {
            // where() likewise takes one condition plus varargs, so the first group's condition
            // goes first and the rest follow as an array, all ANDed together.
            List<WhereCondition> otherWheres = ((ArrayList<WhereCondition>)wheres.clone());
            otherWheres.remove(0);
            query.where(wheres.get(0), otherWheres.toArray(new WhereCondition[0]));
            query_selected.where(wheres.get(0), otherWheres.toArray(new WhereCondition[0]));
            query_visited.where(wheres.get(0), otherWheres.toArray(new WhereCondition[0]));
            query_notes.where(wheres.get(0), otherWheres.toArray(new WhereCondition[0]));
        }

        // Only the active tab's query runs. setActiveTab is called again so the buttons match
        // activeTab; any value outside 1 to 3 falls through to the All tab and is stored as 0.
        if (activeTab == 1) {
            exhibitors.clear();
            exhibitors.addAll(query_selected.list());
            setActiveTab(1);
        }
        else if (activeTab == 2) {
            exhibitors.clear();
            exhibitors.addAll(query_visited.list());
            setActiveTab(2);
        }
        else if (activeTab == 3) {
            exhibitors.clear();
            exhibitors.addAll(query_notes.list());
            setActiveTab(3);
        }
        else {
            exhibitors.clear();
            exhibitors.addAll(query.list());
            setActiveTab(0);
        }

        // Sorting happens before the adapter sees the list, in whichever order sortByName
        // currently selects.
        Collections.sort(exhibitors, new ExhibitorsComparator());

        if (exhibitors.size() > 0) {
            // A rebuild keeps the highlighted exhibitor by copying selectedId from the old
            // adapter, or -1 when there was no adapter.
            if (adapter == null || reinitAdapter) {
                long selectedId = adapter != null ? adapter.selectedId : -1;
                adapter = new ExhibitorsAdapter(getActivity(), R.layout.listitem_exhibitors, exhibitors);
                adapter.selectedId = selectedId;
                adapter.updateFeaturedItems();
                mListView.setAdapter(adapter);

                reinitAdapter = false;
            }
            else {
                // The ArrayAdapter already displays the exhibitors list it was built over, so the
                // refill above changes the rows. items gets a fresh copy because search and the
                // featured labels read from it.
                adapter.items = (ArrayList<Exhibitor>)exhibitors.clone();
                adapter.updateFeaturedItems();
                adapter.notifyDataSetChanged();
            }

            // The row's tag is the exhibitor ID set in getView; blank fallback rows carry no tag
            // and are ignored. On tablets selectedId is updated first, so the arrow moves to the
            // tapped row.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Long exhibitorId = (Long)view.getTag();
                    if (exhibitorId != null && exhibitorId > 0) {
                        if (getApplicationManager().isTabletMode()) {
                            adapter.selectedId = exhibitorId;
                            adapter.notifyDataSetChanged();
                        }
                        openExhibitorDetails(exhibitorId);
                    }
                }
            });

            noItems.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
        else {
            // The empty-state text depends on the tab, and each string carries the same
            // "[exhibitors]" placeholder.
            switch (activeTab) {
                case 0:
                    noItems.setText(getString(R.string.ExhibitorsNoItemsAll).replace("[exhibitors]", EventTerminologyHelper.INSTANCE.getExhibitorName(getActivity(), TerminologyStyle.COLLECTIVE).toLowerCase()));
                    break;
                case 1:
                    noItems.setText(getString(R.string.ExhibitorsNoItemsSelected).replace("[exhibitors]", EventTerminologyHelper.INSTANCE.getExhibitorName(getActivity(), TerminologyStyle.COLLECTIVE).toLowerCase()));
                    break;
                case 2:
                    noItems.setText(getString(R.string.ExhibitorsNoItemsVisited).replace("[exhibitors]", EventTerminologyHelper.INSTANCE.getExhibitorName(getActivity(), TerminologyStyle.COLLECTIVE).toLowerCase()));
                    break;
                case 3:
                    noItems.setText(getString(R.string.ExhibitorsNoItemsNotes).replace("[exhibitors]", EventTerminologyHelper.INSTANCE.getExhibitorName(getActivity(), TerminologyStyle.COLLECTIVE).toLowerCase()));
            }

            mListView.setVisibility(View.GONE);
            noItems.setVisibility(View.VISIBLE);
        }

        // In the event that search is active when the fragment regenerates its data, re-apply filter
        if (searchActionView != null && searchActionView.isActionViewExpanded()) {
            SearchView searchView = (SearchView)searchActionView.getActionView();
            if (!TextUtils.isEmpty(searchView.getQuery()) && adapter != null)
                adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
        }

        // Update the menu
        setUpMenu();
    }

    /**
     * Rebuilds filterListItems from the event's exhibitor tag groups: a heading for each group
     * followed by its tags. Groups left empty are skipped, and so are tags not attached to any
     * active exhibitor.
     */
    private void loadTags() {
        // Ensure fragment is currently attached to parent activity
        if (getActivity() == null || getApplicationManager().getSelectedEvent() == null)
            return;
        
        // Cleared and refilled in place. The filter panel adapter is constructed with this same
        // list and is only notified afterwards.
        filterListItems.clear();
        
        DaoSession session = getApplicationManager().getDaoSession();

        // First load the tag groups
        TagGroupDao groupDao = session.getTagGroupDao();
        // Only groups with item type "exhibitor" for the selected event are loaded, and they come
        // back in SortOrder order.
        QueryBuilder<TagGroup> groupQuery = groupDao.queryBuilder()
                .where(TagGroupDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                        TagGroupDao.Properties.ItemType.eq("exhibitor"))
                .orderAsc(TagGroupDao.Properties.SortOrder);
        List<TagGroup> groups = groupQuery.list();

        // Now iterate through each tag group and extract the tags associated with it
        for (TagGroup group : groups) {
            List<Tag> tags = group.getTags();

            // Tags sort by their sort label, falling back to the name when the label is empty,
            // ignoring case. For example, a tag named "Zeta" with sort label "Alpha" comes before
            // one named "Beta".
            Collections.sort(tags, new Comparator<Tag>() {
                @Override
                public int compare(Tag o1, Tag o2) {
                    String sortValue1 = !TextUtils.isEmpty(o1.getSortLabel()) ? o1.getSortLabel() : o1.getName();
                    String sortValue2 = !TextUtils.isEmpty(o2.getSortLabel()) ? o2.getSortLabel() : o2.getName();

                    return sortValue1.compareToIgnoreCase(sortValue2);
                }
            });

            if (tags.isEmpty())
                continue;

            // Exclude tags that aren't assigned to any active exhibitors
            List<Tag> outdatedTags = new ArrayList<>();
            // For each tag, counts its exhibitor links joined to exhibitors with IsActive true. A
            // count of zero means the filter would match nothing, so the tag is dropped.
            for (Tag tag : tags) {
                QueryBuilder<ExhibitorTag> tagQuery = session.getExhibitorTagDao().queryBuilder()
                        .where(ExhibitorTagDao.Properties.TagId.eq(tag.getId()));
                tagQuery.join(ExhibitorTagDao.Properties.ExhibitorId, Exhibitor.class, ExhibitorDao.Properties.Id)
                        .where(ExhibitorDao.Properties.IsActive.eq(true));
                if (tagQuery.count() == 0)
                    outdatedTags.add(tag);
            }
            tags.removeAll(outdatedTags);

            if (tags.isEmpty())
                continue;

            // Heading rows carry no tag ID or group ID.
            filterListItems.add(new FilterListItem(group.getName(), "heading", null, null));

            for (Tag tag : tags) {
                // Selection is looked up by tag ID, so reloading the tags keeps previously checked
                // filters checked.
                boolean isSelected = filterPanelAdapter != null && filterPanelAdapter.selectedItems.containsKey(tag.getId());
                filterListItems.add(new FilterListItem(tag.getName(), "item", tag.getId(), tag.getGroupId(), isSelected));
            }
        }

        // Push filter changes to display
        if (filterPanelAdapter == null) {
            filterPanelAdapter = new FilterPanelAdapter(getActivity(), R.layout.listitem_filter, filterListItems);
            filterListView.setAdapter(filterPanelAdapter);
        }
        else
            filterPanelAdapter.notifyDataSetChanged();

        setFilterMenuItemVisibility();
    }
    //endregion

    private void setActiveTab(int position) {
        if (getActivity() == null)
            return;

        // Every tab starts with the disabled text color. The chosen tab gets white text, bold type
        // and a branding tint on its background, and the other tabs have their tint cleared.
        // Values other than 1, 2 and 3 are drawn as the All tab.
        int tabAllTextColor = ContextCompat.getColor(getActivity(), R.color.MaterialDisabledTextColor);
        int tabSelectedTextColor = ContextCompat.getColor(getActivity(), R.color.MaterialDisabledTextColor);
        int tabVisitedTextColor = ContextCompat.getColor(getActivity(), R.color.MaterialDisabledTextColor);
        int tabNotesTextColor = ContextCompat.getColor(getActivity(), R.color.MaterialDisabledTextColor);

        switch (position) {
            case 1:
                tabButtonAll.setChecked(false);
                tabButtonSelected.setChecked(true);
                tabButtonVisited.setChecked(false);
                tabButtonNotes.setChecked(false);
                tabButtonAll.getBackground().setColorFilter(null);
                tabButtonSelected.getBackground().setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP);
                tabButtonVisited.getBackground().setColorFilter(null);
                tabButtonNotes.getBackground().setColorFilter(null);
                tabSelectedTextColor = Color.WHITE;
                break;

            case 2:
                tabButtonAll.setChecked(false);
                tabButtonSelected.setChecked(false);
                tabButtonVisited.setChecked(true);
                tabButtonNotes.setChecked(false);
                tabButtonAll.getBackground().setColorFilter(null);
                tabButtonSelected.getBackground().setColorFilter(null);
                tabButtonVisited.getBackground().setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP);
                tabButtonNotes.getBackground().setColorFilter(null);
                tabVisitedTextColor = Color.WHITE;
                break;

            case 3:
                tabButtonAll.setChecked(false);
                tabButtonSelected.setChecked(false);
                tabButtonVisited.setChecked(false);
                tabButtonNotes.setChecked(true);
                tabButtonAll.getBackground().setColorFilter(null);
                tabButtonSelected.getBackground().setColorFilter(null);
                tabButtonVisited.getBackground().setColorFilter(null);
                tabButtonNotes.getBackground().setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP);
                tabNotesTextColor = Color.WHITE;
                break;

            case 0:
            default:
                tabButtonAll.setChecked(true);
                tabButtonSelected.setChecked(false);
                tabButtonVisited.setChecked(false);
                tabButtonNotes.setChecked(false);
                tabButtonAll.getBackground().setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP);
                tabButtonSelected.getBackground().setColorFilter(null);
                tabButtonVisited.getBackground().setColorFilter(null);
                tabButtonNotes.getBackground().setColorFilter(null);
                tabAllTextColor = Color.WHITE;
                break;
        }

        tabButtonAll.setTextColor(tabAllTextColor);
        // Boldness is derived from the text color, so it holds as long as only the active tab is
        // given white text.
        tabButtonAll.setTypeface(null, tabAllTextColor == Color.WHITE ? Typeface.BOLD : Typeface.NORMAL);
        tabButtonSelected.setTextColor(tabSelectedTextColor);
        tabButtonSelected.setTypeface(null, tabSelectedTextColor == Color.WHITE ? Typeface.BOLD : Typeface.NORMAL);
        tabButtonVisited.setTextColor(tabVisitedTextColor);
        tabButtonVisited.setTypeface(null, tabVisitedTextColor == Color.WHITE ? Typeface.BOLD : Typeface.NORMAL);
        tabButtonNotes.setTextColor(tabNotesTextColor);
        tabButtonNotes.setTypeface(null, tabNotesTextColor == Color.WHITE ? Typeface.BOLD : Typeface.NORMAL);

        // Stored as passed; callers in this class pass only 0 to 3.
        activeTab = position;
    }

    private void openExhibitorDetails(long exhibitorId) {
        if (getActivity() == null || getApplicationManager().getSelectedEvent() == null)
            return;

        // On phones the details open in ExhibitorDetailActivity, with the exhibitor ID and event
        // ID as extras. On tablets they go into the detail pane instead.
        if (!getApplicationManager().isTabletMode()) {
            Intent intent = new Intent(getActivity(), ExhibitorDetailActivity.class);
            intent.putExtra("ExhibitorID", exhibitorId);
            intent.putExtra("ContextEventID", getApplicationManager().getSelectedEvent().getId());
            startActivity(intent);
        }
        else {
            // An existing detail fragment found by its tag is reused and reloaded. Only when none
            // exists is a new one committed into detailFragmentStub, with the ID in its arguments.
            ExhibitorDetailFragment exhibitorDetailFragment = (ExhibitorDetailFragment)getActivity().getSupportFragmentManager().findFragmentByTag("ExhibitorDetailFragment");
            if (exhibitorDetailFragment == null) {
                exhibitorDetailFragment = new ExhibitorDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("ExhibitorID", exhibitorId);
                exhibitorDetailFragment.setArguments(bundle);

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.detailFragmentStub, exhibitorDetailFragment, "ExhibitorDetailFragment")
                        .commit();
            }
            else {
                exhibitorDetailFragment.setExhibitorId(exhibitorId);
                exhibitorDetailFragment.loadDetails();
            }
        }
    }

    private void updateExhibitorSelection(@NonNull Long exhibitorId, @NonNull String exhibitorName, @NonNull Integer interestLevel) {
        // Records the analytics event first, then stores the new interest level for the exhibitor
        // in the selected event.
        if (getApplicationManager().getSelectedEvent() == null)
            return;

        // Log the update
        Analytics.logEvent_exhibitors_interestLevelChanged(getApplicationManager().getSelectedEvent(), exhibitorId, exhibitorName, interestLevel);

        // Update the database value
        getApplicationManager().updateExhibitorFlag(exhibitorId, getApplicationManager().getSelectedEvent().getId(), interestLevel);
    }

    //region Callbacks

    // Activate the SearchView
    @Override
    public void onSearchPressed() {
        // Called when search is requested; does nothing before the menu has been created.
        if (searchActionView != null)
            searchActionView.expandActionView();
    }
    //endregion

    private void openMap() {
        if (getActivity() == null)
            return;

        // With several maps, FloorplanActivity opens with all map IDs, the tab and the listed
        // exhibitor IDs. With exactly one map, that map's web page opens in WebViewActivity with
        // the booths passed in the URL. With none, an error toast is shown.
        String[] mapIds = getMapsForSelectedExhibitors();

        if (mapIds == null || mapIds.length == 0) {
            Log.e(TAG, "mapIds was null or empty");
            Toast.makeText(getActivity(), R.string.ErrorFailedToLoadExhibitorMap, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mapIds.length > 1) {
            try {
                // Collects the ID of every exhibitor currently in the list, in list order.
                long[] exhibitorIds = new long[exhibitors.size()];
                for (int i = 0; i < exhibitorIds.length; i++) {
                    exhibitorIds[i] = exhibitors.get(i).getId();
                }

                Intent intent = new Intent(getActivity(), FloorplanActivity.class);
                intent.putExtra("FloorplanType", "Exhibitors");
                intent.putExtra("MapFilter", activeTab);
                intent.putExtra("MapIds", mapIds);
                intent.putExtra("ExhibitorID", exhibitorIds);
                startActivity(intent);
            }
            catch (Exception ex) {
                Log.e(TAG, "Exception caught while attempting to open map: " + ex.getMessage());
                Toast.makeText(getActivity(), R.string.ErrorFailedToLoadExhibitorMap, Toast.LENGTH_SHORT).show();
            }
        }
        else if (mapIds.length == 1) {
            String mapId;

            try {
                mapId = mapIds[0];
            }
            catch (Exception ex) {
                Log.e(TAG, "Unable to retrieve map ID");
                Toast.makeText(getActivity(), R.string.ErrorFailedToLoadExhibitorMap, Toast.LENGTH_SHORT).show();
                return;
            }

            // Compile a list of booths for this item
            List<ExhibitorBooth> booths = new ArrayList<>();
            // Booth labels from all listed exhibitors are collected into a set, so duplicates drop
            // out and the joined order follows the set, not the list. For example, booths "A1",
            // "B2", "A1" give "A1,B2" or "B2,A1".
            for (Exhibitor item : exhibitors)
                booths.addAll(item.getBooths());
            Set<String> boothIds = new HashSet<>();
            for (ExhibitorBooth booth : booths)
                boothIds.add(booth.getBooth());
            StringBuilder boothsStringBuilder = new StringBuilder();
            for (String boothId : boothIds)
                boothsStringBuilder.append(boothId).append(",");
            String boothsString = boothsStringBuilder.toString();
            // Removes the comma the loop leaves after the last booth; with no booths the string
            // stays empty.
            if (boothsString.endsWith(","))
                boothsString = boothsString.substring(0, boothsString.length() - 1);

            // Double-check one more time that the map exists in our database
            Floorplan floorplan = getApplicationManager().getDaoSession().getFloorplanDao()
                    .queryBuilder()
                    .where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                            FloorplanDao.Properties.Area.eq("Exhibitors"),
                            FloorplanDao.Properties.IsActive.eq(true),
                            FloorplanDao.Properties.MapId.eq(mapId),
                            FloorplanDao.Properties.Type.eq("Dynamic"))
                    .unique();
            if (floorplan == null) {
                Log.e(TAG, "Couldn't find map ID " + mapId);
                Toast.makeText(getActivity(), R.string.ErrorFailedToLoadExhibitorMap, Toast.LENGTH_SHORT).show();
                return;
            }

            String title = floorplan.getName();
            // Every digit run is removed from the stored URL, then the chosen map ID and the booth
            // list are appended. For example, "maps/42" with map ID 17 and booths "A1,B2" becomes
            // "maps/17?booths=A1,B2".
            String url = floorplan.getUrl().replaceAll("[0-9]+", "");

            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("ContentType", "URL");
            intent.putExtra("URL", url + mapId + "?booths=" + boothsString);
            intent.putExtra("Title", title);
            startActivity(intent);
        }
    }

    @Nullable
    private String[] getMapsForSelectedExhibitors() {
        // Returns the distinct map IDs, in set order, of active dynamic Exhibitors floor plans
        // that hold a booth of any listed exhibitor. It returns null when there is nothing to look
        // up, and an empty array when a booth has no map ID and no default exists.
        if (exhibitors == null || exhibitors.isEmpty() || getApplicationManager().getSelectedEvent() == null)
            return null;

        Long eventId = getApplicationManager().getSelectedEvent().getId();
        StringBuilder mapIdsStringBuilder = new StringBuilder();

        String defaultMapId = getDefaultMapId();

        // Compile a list of all map IDs that have booths in which an exhibitor is assigned
        // If an exhibitor's booth does not have a map ID assigned, fall back on the default map ID property
        if (exhibitors.size() > 0) {
            // Runs one booth query per exhibitor. The one-booth and several-booth branches do the
            // same work: resolve each booth's map ID and keep it only if a matching floor plan
            // exists.
            for (Exhibitor exhibitor : exhibitors) {
                List<ExhibitorBooth> boothsList = getApplicationManager().getDaoSession().getExhibitorBoothDao()
                        .queryBuilder()
                        .where(ExhibitorBoothDao.Properties.EventId.eq(eventId),
                                ExhibitorBoothDao.Properties.ExhibitorId.eq(exhibitor.getId()))
                        .list();

                if (boothsList != null && boothsList.size() > 1) {
                    for (ExhibitorBooth booth : boothsList) {
                        // A missing map ID, including the text "null", falls back to the default
                        // map ID. If that is empty too, the whole lookup ends with an empty array,
                        // which openMap reports as a failure.
                        String mapId = !TextUtils.isEmpty(booth.getMapId()) && !booth.getMapId().equals("null") ? booth.getMapId() : defaultMapId;
                        if (TextUtils.isEmpty(mapId))
                            return new String[0];

                        // greenDAO's unique() throws if more than one floor plan matches the
                        // event, area, map ID and type, and returns null when none does.
                        Floorplan floorplan = getApplicationManager().getDaoSession().getFloorplanDao()
                                .queryBuilder()
                                .where(FloorplanDao.Properties.EventId.eq(eventId),
                                        FloorplanDao.Properties.Area.eq("Exhibitors"),
                                        FloorplanDao.Properties.IsActive.eq(true),
                                        FloorplanDao.Properties.MapId.eq(mapId),
                                        FloorplanDao.Properties.Type.eq("Dynamic"))
                                .unique();
                        if (floorplan != null)
                            mapIdsStringBuilder.append(mapId).append(",");
                    }
                }
                else if (boothsList != null && boothsList.size() == 1) {
                    ExhibitorBooth booth = boothsList.get(0);
                    String mapId = !TextUtils.isEmpty(booth.getMapId()) && !booth.getMapId().equals("null") ? booth.getMapId() : defaultMapId;
                    if (TextUtils.isEmpty(mapId))
                        return new String[0];

                    Floorplan floorplan = getApplicationManager().getDaoSession().getFloorplanDao()
                            .queryBuilder()
                            .where(FloorplanDao.Properties.EventId.eq(eventId),
                                    FloorplanDao.Properties.Area.eq("Exhibitors"),
                                    FloorplanDao.Properties.IsActive.eq(true),
                                    FloorplanDao.Properties.MapId.eq(mapId),
                                    FloorplanDao.Properties.Type.eq("Dynamic"))
                            .unique();
                    if (floorplan != null)
                        mapIdsStringBuilder.append(mapId).append(",");
                }
                else {
                    // An exhibitor without booths adds a "null" marker, but only while nothing
                    // else has been collected; the marker is later replaced by the default map ID.
                    if (mapIdsStringBuilder.length() == 0)
                        mapIdsStringBuilder.append("null").append(",");
                }
            }
        }

        // Splitting drops the trailing empty entry, so "17,17,null," gives "17", "17" and "null".
        String[] mapIdsStringArray = mapIdsStringBuilder.toString().split(",");

        Set<String> validMapIds = new HashSet<>();
        for (String mapId : mapIdsStringArray) {
            // Empty and "null" entries resolve to the default map ID, and each candidate is
            // checked against the floor plans before it enters the set, which removes duplicates.
            // The example above ends as {"17"}, plus the default ID if its floor plan exists.
            String validMapId = !TextUtils.isEmpty(mapId) && !mapId.equals("null") ? mapId : getDefaultMapId();
            if (!validMapIds.contains(mapId)) {
                // Double-check one more time that the map exists in our database; if not, don't add it to the return list
                Floorplan floorplan = getApplicationManager().getDaoSession().getFloorplanDao()
                        .queryBuilder()
                        .where(FloorplanDao.Properties.EventId.eq(eventId),
                                FloorplanDao.Properties.Area.eq("Exhibitors"),
                                FloorplanDao.Properties.IsActive.eq(true),
                                FloorplanDao.Properties.MapId.eq(validMapId),
                                FloorplanDao.Properties.Type.eq("Dynamic"))
                        .unique();
                if (floorplan != null)
                    validMapIds.add(validMapId);
            }
        }

        // Copies the set into an array; an empty set gives a zero-length array.
        String[] finalArray = new String[validMapIds.size()];
        int counter = 0;
        if (!validMapIds.isEmpty()) {
            for (String id : validMapIds) {
                finalArray[counter] = id;
                counter++;
            }
        }

        return finalArray;
    }

    @Nullable
    private String getDefaultMapUrl() {
        // First check if we've already retrieved the URL this session
        if (_defaultMapUrl != null)
            return _defaultMapUrl;

        // Returns the cached URL when there is one. Otherwise it reads the event's default map,
        // and returns null without caching if no event is selected.
        Event event = getApplicationManager().getSelectedEvent();
        if (event == null)
            return null;

        // If the selected event doesn't store the default map URL, try looking it up
        // Take the first map in alphabetical order by URL
        if (TextUtils.isEmpty(event.getDefaultMap())) {
            // When the event has no default map, the first active dynamic Exhibitors floor plan by
            // ascending URL is written back as the event's default, both in the database and in
            // the selected event. limit(1) keeps unique() to a single row.
            FloorplanDao dao = getApplicationManager().getDaoSession().getFloorplanDao();

            Floorplan tryGetFloorplan = dao.queryBuilder()
                    .where(FloorplanDao.Properties.EventId.eq(event.getId()),
                            FloorplanDao.Properties.Type.eq("Dynamic"),
                            FloorplanDao.Properties.IsActive.eq(true),
                            FloorplanDao.Properties.Area.eq("Exhibitors"))
                    .orderAsc(FloorplanDao.Properties.Url)
                    .limit(1)
                    .unique();
            if (tryGetFloorplan != null && !TextUtils.isEmpty(tryGetFloorplan.getUrl())) {
                Log.v(TAG, "Repairing default map property: " + tryGetFloorplan.getUrl());
                event.setDefaultMap(tryGetFloorplan.getUrl());
                getApplicationManager().getDaoSession().getEventDao().update(event);
                getApplicationManager().setSelectedEvent(event);
            }
        }

        // An empty string is cached when no map was found, so the lookup is not repeated while
        // this fragment lives.
        if (TextUtils.isEmpty(event.getDefaultMap()))
            _defaultMapUrl = "";
        else
            _defaultMapUrl = event.getDefaultMap();

        return _defaultMapUrl;
    }

    @Nullable
    private String getDefaultMapId() {
        // First check if we've already retrieved the ID this session
        if (_defaultMapId != null)
            return _defaultMapId;

        // The ID is every digit in the default map URL joined together: "maps/42" gives "42",
        // while "v2/maps/42" would give "242". An empty URL caches an empty ID.
        try {
            String mapUrl = getDefaultMapUrl();
            if (TextUtils.isEmpty(mapUrl))
                _defaultMapId = "";
            else
                _defaultMapId = mapUrl.replaceAll("[^0-9]+", "");

            return _defaultMapId;
        }
        catch (Exception ex) {
            // On an exception null is returned and nothing is cached, so the next call tries
            // again.
            Log.e(TAG, "Unable to generate default map ID: " + ex.getMessage());
            if (ex.getMessage() == null)
                ex.printStackTrace();
            return null;
        }
    }

    private void setUpMenu() {
        if (menu == null || getActivity() == null)
            return;

        // The floorplan item is shown only when a default map ID exists and tab 1 or 2 is active
        // with at least one exhibitor listed. On tablets it goes to the overflow menu, on phones
        // to the action bar if there is room.
        if (!TextUtils.isEmpty(getDefaultMapId())) {
            // Check tab selection, if there are any exhibitors in visible/selected list
            if (activeTab == 1 && exhibitors.size() > 0) {
                menu.findItem(R.id.floorplan).setEnabled(true);
                menu.findItem(R.id.floorplan).setVisible(true);
                // The title's "[exhibitors]" placeholder takes the collective term as is, not
                // lowered as in the list messages.
                menu.findItem(R.id.floorplan).setTitle(getString(R.string.MenuItemFloorplanSelected).replace("[exhibitors]", EventTerminologyHelper.INSTANCE.getExhibitorName(getApplicationManager(), TerminologyStyle.COLLECTIVE)));
                if (getApplicationManager().isTabletMode())
                    menu.findItem(R.id.floorplan).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                else
                    menu.findItem(R.id.floorplan).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            else if (activeTab == 2 && exhibitors.size() > 0) {
                menu.findItem(R.id.floorplan).setEnabled(true);
                menu.findItem(R.id.floorplan).setVisible(true);
                menu.findItem(R.id.floorplan).setTitle(getString(R.string.MenuItemFloorplanVisited).replace("[exhibitors]", EventTerminologyHelper.INSTANCE.getExhibitorName(getApplicationManager(), TerminologyStyle.COLLECTIVE)));
                if (getApplicationManager().isTabletMode())
                    menu.findItem(R.id.floorplan).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                else
                    menu.findItem(R.id.floorplan).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            else {
                // Hidden on the All and Notes tabs and whenever the list is empty.
                menu.findItem(R.id.floorplan).setEnabled(false);
                menu.findItem(R.id.floorplan).setVisible(false);
            }
        }
        else {
            menu.findItem(R.id.floorplan).setEnabled(false);
            menu.findItem(R.id.floorplan).setVisible(false);
        }

        setFilterMenuItemVisibility();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exhibitors, menu);

        // Use 'Booth' terminology to rename the Sort by Booth option
        menu.findItem(R.id.sortByBooth).setTitle(getString(R.string.MenuItemSortByBooth).replace("[Booth]", EventTerminologyHelper.INSTANCE.getExhibitorPropertyBooth(getApplicationManager())));

        // Errors in the search setup are caught and logged, so the menu reference below is still
        // stored and setUpMenu still runs.
        try {
            searchActionView = menu.findItem(R.id.search);
            SearchView searchView = (SearchView)searchActionView.getActionView();

            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Filtering runs only on submit, and the keyboard is hidden afterwards.
                        // Before the first data load the adapter is null and the submit is
                        // ignored.
                        if (adapter != null) {
                            adapter.getFilter().filter(s, searchViewFilterListener);
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
                        }

                        return true;
                    }

                    // Typing does not filter live; only clearing the text resets the list, by
                    // filtering with the empty query, which restores all of items. Returning false
                    // leaves the SearchView's default handling in place.
                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Reset the list to its defaults if the search filter is empty
                        if (TextUtils.isEmpty(s)) {
                            if (adapter != null)
                                adapter.getFilter().filter(s, searchViewFilterListener);
                        }

                        return false;
                    }
                });
            }

            // Collapsing the search rebuilds the adapter from the database, undoing the narrowing
            // the search applied to the shared list. Both callbacks return true so expanding and
            // collapsing go ahead.
            searchActionView.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Reset the underlying data backing this search view
                    reinitAdapter = true;
                    loadData();

                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {

                    return true;
                }
            });
        }
        catch (Exception ex) {
            Log.e(TAG, "Unable to set up search view: " + ex.getMessage());
            if (ex.getMessage() == null)
                ex.printStackTrace();
        }

        // The menu is stored before setUpMenu runs, because setUpMenu returns early while menu is
        // null. The base class's field gets it too, for setFilterMenuItemVisibility.
        this.menu = super.menu = menu;

        // Runs now that the menu exists, so the floorplan item reflects the data already loaded.
        setUpMenu();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both sort choices reload without setting reinitAdapter, so the existing adapter is
        // refreshed with the re-sorted list.
        if (item.getItemId() == R.id.sortByName) {
            sortByName = true;
            loadData();
            return true;
        }
        else if (item.getItemId() == R.id.sortByBooth) {
            sortByName = false;
            loadData();
            return true;
        }
        else if (item.getItemId() == R.id.floorplan) {
            // Floorplan and filter selections fall through to the base class, whose return value
            // is used.
            openMap();
        }
        else if (item.getItemId() == R.id.filter) {
            if (filterPanelOpen)
                closeFilterPanel();
            else
                openFilterPanel();
        }

        return super.onOptionsItemSelected(item);
    }

    //region Static classes
    private static class ExhibitorViewHolder {
        ImageView toggle;
        TextView title;
        TextView details;
        TextView featured;
        ImageView arrow;
    }

    /**
     * Row adapter whose displayed list is the one passed to the constructor, while items keeps a
     * separate copy that is the search source and the input for featured labels.
     */
    private class ExhibitorsAdapter extends ArrayAdapter<Exhibitor> {

        private static final String TAG = "ExhibitorsFrag$Adpt";

        private final int resource;
        /**
         * Unfiltered snapshot; loadData replaces it with a copy of the fragment's list on each
         * refresh.
         */
        public ArrayList<Exhibitor> items;
        /**
         * Maps an exhibitor ID to the name of its first tag in a "featured" tag group; rebuilt by
         * updateFeaturedItems.
         */
        public HashMap<Long, String> featuredItems;
        /**
         * Latest search result, set by publishResults.
         */
        public ArrayList<Exhibitor> filtered;
        /**
         * Exhibitor that shows the selection arrow in tablet mode; -1 means none.
         */
        public long selectedId = -1;
        private Filter filter;
        private LayoutInflater inflater;

        public ExhibitorsAdapter(Context context, int resource, ArrayList<Exhibitor> items) {
            super(context, resource, items);

            this.resource = resource;
            // The superclass keeps the list passed in, and publishResults clears and refills it.
            // The clone keeps the search source intact while that happens.
            this.items = (ArrayList<Exhibitor>)items.clone();
            filter = new ExhibitorsFilter();
            featuredItems = new HashMap<>();

            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Verify we aren't in an illegal pending transitioning state or before/after the fragment's lifecycle
            if (getActivity() == null) {
                // Returns a blank view when the fragment is detached.
                return new View(getApplicationManager().getApplicationContext());
            }

            Exhibitor item;
            try {
                // Lookup failures are logged and reported to Crashlytics, and a blank, untagged
                // row is returned so the list keeps drawing.
                item = getItem(position);
            }
            catch (NullPointerException e) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from backing array (position: " + position + ")");

                if (getActivity() != null)
                    return new View(getActivity());
                else
                    return new View(getApplicationManager().getApplicationContext());
            }
            catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Index out of bounds: " + e.getMessage());
                Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from backing array (position: " + position + ", size: " + items.size() + ")");

                if (getActivity() != null)
                    return new View(getActivity());
                else
                    return new View(getApplicationManager().getApplicationContext());
            }
            catch (Exception ex) {
                Log.e(TAG, "Unknown exception: " + ex.getMessage());
                if (ex.getMessage() == null)
                    ex.printStackTrace();
                Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from backing array: " + ex.getMessage());

                if (getActivity() != null)
                    return new View(getActivity());
                else
                    return new View(getApplicationManager().getApplicationContext());
            }

            FrameLayout itemView;

            // New rows are a FrameLayout with the row layout inflated into it. Recycled rows are
            // cast back to FrameLayout, so convertView must come from this method.
            if (convertView == null) {
                itemView = new FrameLayout(getContext());
                inflater.inflate(resource, itemView, true);
            }
            else
                itemView = (FrameLayout)convertView;

            if (item == null)
                return itemView;

            ImageView interestLevelToggle;
            TextView nameText;
            TextView boothText;
            TextView featuredText;
            ImageView arrow;

            // Subviews are found once per row and cached in the holder; the featured label's
            // branding tint and the arrow image are set only then.
            if (itemView.getTag(R.id.viewHolder) != null) {
                ExhibitorViewHolder holder = (ExhibitorViewHolder)itemView.getTag(R.id.viewHolder);
                interestLevelToggle = holder.toggle;
                nameText = holder.title;
                boothText = holder.details;
                featuredText = holder.featured;
                arrow = holder.arrow;
            }
            else {
                interestLevelToggle = (ImageView)itemView.findViewById(R.id.exhibitorToggle);
                nameText = (TextView)itemView.findViewById(R.id.exhibitorName);
                boothText = (TextView)itemView.findViewById(R.id.exhibitorDetails);
                featuredText = (TextView)itemView.findViewById(R.id.featured);
                featuredText.getBackground().setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP);
                featuredText.setTextColor(getBrandingColor());
                arrow = (ImageView)itemView.findViewById(R.id.selectionArrow);
                arrow.setImageDrawable(selectionArrow);

                ExhibitorViewHolder holder = new ExhibitorViewHolder();
                holder.toggle = interestLevelToggle;
                holder.title = nameText;
                holder.details = boothText;
                holder.featured = featuredText;
                holder.arrow = arrow;
                itemView.setTag(R.id.viewHolder, holder);
            }

            // Captured for the toggle's click handler. Interest level 1 shows the selected icon, 2
            // the visited icon, and anything else the unselected icon.
            final String exhibitorName = item.getName();

            // Set up the toggle and toggle listener
            switch (item.getInterestLevel()) {
                case 1:
                    interestLevelToggle.setImageDrawable(selected);
                    break;
                case 2:
                    interestLevelToggle.setImageDrawable(visited);
                    break;
                case 0:
                default:
                    interestLevelToggle.setImageDrawable(unselected);
                    break;
            }
            // The ID and current level live in tags on the toggle, so a recycled row's handler
            // reads that row's values, and the level can advance across taps without a reload.
            interestLevelToggle.setTag(R.id.exhibitorListItemExhibitorId, item.getId());
            interestLevelToggle.setTag(R.id.exhibitorListItemInterestLevel, item.getInterestLevel());
            interestLevelToggle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Long exhibitorId = (Long)v.getTag(R.id.exhibitorListItemExhibitorId);
                        Integer interestLevel = (Integer)v.getTag(R.id.exhibitorListItemInterestLevel);

                        int newInterestLevel;

                        // Each tap advances the level from 0 to 1 to 2 and back to 0; any value
                        // below 0 resets to 0. A null level fails on unboxing and is caught below.
                        if (interestLevel >= 2)
                            newInterestLevel = 0;
                        else if (interestLevel >= 0)
                            newInterestLevel = interestLevel + 1;
                        else
                            newInterestLevel = 0;

                        // The new level is stored before the icon changes.
                        updateExhibitorSelection(exhibitorId, exhibitorName, newInterestLevel);

                        // Icons here are set from image resources rather than from the shared
                        // drawables used when binding the row.
                        switch (newInterestLevel) {
                            case 1:
                                ((ImageView)v).setImageResource(R.drawable.exhibitor_selected);
                                break;
                            case 2:
                                ((ImageView)v).setImageResource(R.drawable.exhibitor_visited);
                                break;
                            case 0:
                            default:
                                ((ImageView)v).setImageResource(R.drawable.exhibitor_unselected);
                                break;
                        }
                        // Updating the tag makes the next tap continue from the new level.
                        v.setTag(R.id.exhibitorListItemInterestLevel, newInterestLevel);

                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "Exception caught while attempting to update exhibitor selection: " + ex.getMessage());
                        if (ex.getMessage() == null)
                            ex.printStackTrace();
                    }
                }
            });

            // Set the exhibitor's name
            nameText.setText(item.getName());

            // Set the exhibitor's booth, or hide
            if (TextUtils.isEmpty(item.getBooth()) || item.getBooth().equals("null")) {
                // An empty booth, or the text "null", hides the booth text with INVISIBLE, which
                // keeps the row's layout space.
                boothText.setVisibility(View.INVISIBLE);
            }
            else {
                // "[Booth]" gets the event's booth term and "[boothNumber]" the exhibitor's booth.
                boothText.setText(getString(R.string.ExhibitorBooth).replace("[Booth]", EventTerminologyHelper.INSTANCE.getExhibitorPropertyBooth(getApplicationManager())).replace("[boothNumber]", item.getBooth()));
                boothText.setVisibility(View.VISIBLE);
            }

            // If we're on a tablet, display the selection arrow
            if (getApplicationManager().isTabletMode()) {
                // In tablet mode only the row matching selectedId shows the arrow.
                if (item.getId() == selectedId)
                    arrow.setVisibility(View.VISIBLE);
                else
                    arrow.setVisibility(View.GONE);
            }

            // A label from a featured tag group takes precedence over the older IsFeatured flag,
            // which shows a fixed label.
            if (featuredItems.containsKey(item.getId())) {
                featuredText.setVisibility(View.VISIBLE);
                featuredText.setText(featuredItems.get(item.getId()));
            }
            else if (item.getIsFeatured() != null && item.getIsFeatured()) {
                featuredText.setVisibility(View.VISIBLE);
                featuredText.setText(R.string.ExhibitorOldFeaturedLabel);
            }
            else
                featuredText.setVisibility(View.GONE);

            // The row tag holds the exhibitor ID that onItemClick reads.
            itemView.setTag(item.getId());

            return itemView;
        }

        /**
         * For each exhibitor in items, loads each linked tag and records the first one whose group
         * has role "featured"; break stops at that first match. A failure for one tag is logged
         * and the loop goes on.
         */
        public void updateFeaturedItems() {
            if (items == null)
                return;

            featuredItems.clear();
            TagDao tagDao = getApplicationManager().getDaoSession().getTagDao();
            for (Exhibitor item : items) {
                for (ExhibitorTag itemTag : item.getTags()) {
                    Tag tag = tagDao.load(itemTag.getTagId());
                    if (tag != null) {
                        try {
                            TagGroup group = tag.getTagGroup();
                            if (group != null && group.getRole() != null && group.getRole().equals("featured")) {
                                featuredItems.put(item.getId(), tag.getName());
                                break;
                            }
                        }
                        catch (Exception ex) {
                            Log.w(TAG, "Unable to check tag featured status: " + ex.getMessage());
                            if (ex.getMessage() == null)
                                ex.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public Filter getFilter() {
            // A new filter is created only if the field is null.
            if (filter == null)
                filter = new ExhibitorsFilter();

            return filter;
        }

        private class ExhibitorsFilter extends Filter {

            @SuppressWarnings("all")
            @Override
            protected FilterResults performFiltering(CharSequence filterSequence) {
                // Runs on Filter's worker thread. The query is lowercased with the default locale
                // and matched by substring against Exhibitor.toString(), whose text is used as is.
                String filter = filterSequence.toString().toLowerCase(Locale.getDefault());
                FilterResults filterResults = new FilterResults();
                if (!TextUtils.isEmpty(filter)) {
                    ArrayList<Exhibitor> filteredItems = new ArrayList<>();
                    ArrayList<Exhibitor> itemsSnapshot = new ArrayList<>();

                    // items is copied under a lock on the filter, so the loop works on a stable
                    // snapshot.
                    synchronized (this) {
                        itemsSnapshot.addAll(items);
                    }

                    int total = itemsSnapshot.size();
                    for (int i = 0; i < total; ++i) {
                        Exhibitor item = itemsSnapshot.get(i);
                        if (item.toString().contains(filter))
                            filteredItems.add(item);
                    }

                    filterResults.count = filteredItems.size();
                    filterResults.values = filteredItems;
                }
                else {
                    // An empty query returns items itself, which restores the full unfiltered set.
                    synchronized (this) {
                        filterResults.values = items;
                        filterResults.count = items.size();
                    }
                }

                return filterResults;
            }

            @SuppressWarnings("all")
            @Override
            protected void publishResults(CharSequence contraint, FilterResults filterResults) {
                // Runs on the UI thread. The adapter's list, which is the fragment's exhibitors
                // list, is cleared and refilled with the results, so after a search that list
                // holds only the matches until loadData runs again.
                filtered = (ArrayList<Exhibitor>)filterResults.values;
                notifyDataSetChanged();
                clear();
                int size = filtered.size();
                for (int i = 0; i < size; ++i)
                    add(filtered.get(i));

                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Ordering used by loadData and after each search.
     */
    private class ExhibitorsComparator implements Comparator<Exhibitor> {

        @Override
        public int compare(Exhibitor lhs, Exhibitor rhs) {
            // By name: trimmed and case-insensitive. By booth: two booth numbers compare directly,
            // and two empty booths count as equal. An empty or "null" booth sorts after a real
            // one, so "A5" comes before "". Two real booths compare as text, so "A10" precedes
            // "A9". Other pairs without a real booth fall back to names, where a missing name
            // sorts first.
            if (sortByName) {
                return lhs.getName().trim().compareToIgnoreCase(rhs.getName().trim());
            }
            else {
                // If both exhibitors have a booth number (integer) assigned, compare those fields
                if (lhs.getBoothNumber() != null && rhs.getBoothNumber() != null)
                    return lhs.getBoothNumber().compareTo(rhs.getBoothNumber());

                // If there is no booth assigned to either exhibitor, treat them as equal
                if (TextUtils.isEmpty(lhs.getBooth()) && TextUtils.isEmpty(rhs.getBooth()))
                    return 0;
                    // If there is no booth assigned to just the left side exhibitor, position it at the bottom of the list
                else if ((TextUtils.isEmpty(lhs.getBooth()) || lhs.getBooth().equals("null")) && (!TextUtils.isEmpty(rhs.getBooth()) && !rhs.getBooth().equals("null")))
                    return 1;
                    // If there is no booth assigned to just the right side exhibitor, position it at the bottom of the list
                else if ((!TextUtils.isEmpty(lhs.getBooth()) && !lhs.getBooth().equals("null")) && (TextUtils.isEmpty(rhs.getBooth()) || rhs.getBooth().equals("null")))
                    return -1;
                    // If there is no booth number comparison and both booth fields have something other than the null representation,
                    // compare them lexicographically
                else if ((!TextUtils.isEmpty(lhs.getBooth()) && !lhs.getBooth().equals("null")) || (!TextUtils.isEmpty(rhs.getBooth()) && !rhs.getBooth().equals("null")))
                    return lhs.getBooth().compareToIgnoreCase(rhs.getBooth());
                else {
                    // Otherwise, sort by exhibitor names
                    if (lhs.getName() != null && rhs.getName() != null)
                        return lhs.getName().trim().compareToIgnoreCase(rhs.getName().trim());
                    else if (lhs.getName() != null)
                        return 1;
                    else if (rhs.getName() != null)
                        return -1;
                    else
                        return 0;
                }
            }
        }
    }

    /**
     * Refreshes the list when an exhibitor update broadcast arrives for the selected event; a
     * missing EventID extra reads as 0 and is ignored.
     */
    public class ExhibitorsUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null)
                return;

            if (getApplicationManager().getSelectedEvent() == null || intent.getLongExtra("EventID", 0) != getApplicationManager().getSelectedEvent().getId())
                return;

            // Refresh data if download process completed without errors
            if (getActivity() == null || !intent.getBooleanExtra("Success", false))
                return;

            // Only broadcasts with Success true get here, and the reload reuses the current
            // adapter.
            loadData();
        }
    }
    //endregion
}
