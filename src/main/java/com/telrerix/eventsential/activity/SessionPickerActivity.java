/*
 * Lists the selected event's active sessions so the user can pick one; the tapped session's id and
 * name go back to the caller as the activity result. Two tabs switch between sessions with
 * interest level 1 and all sessions, a slide-in panel of tag checkboxes narrows the list, and a
 * search box filters rows by text. loadSchedule is the hub: it turns the filter panel's
 * selectedItems into a query, refills and sorts scheduleItems, binds ScheduleAdapter, finds the
 * next upcoming session for the "jump to now" controls and refreshes the menu. loadTags must build
 * filterPanelAdapter before loadSchedule does anything, which is why onResume calls them in that
 * order. While resumed, a broadcast receiver reloads both lists when a successful schedule update
 * for the selected event arrives.
 */
package com.telrerix.eventsential.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.Tag;
import com.telrerix.eventsential.greendao.TagGroup;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.SessionTagDao;
import com.telrerix.eventsential.greendao.dao.TagGroupDao;
import com.telrerix.eventsential.layout.CheckableFrameLayout;
import com.telrerix.eventsential.model.FilterListItem;
import com.telrerix.eventsential.util.EventTerminologyHelper;
import com.telrerix.eventsential.util.FilterPanelContainer;
import com.telrerix.eventsential.util.TerminologyStyle;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SessionPickerActivity extends EventBaseActivity {

    /**
     * Log tag for the activity itself; the inner adapters and the gesture listener declare their
     * own.
     */
    private static final String TAG = "SessionPickerAct";

    // Tab identifiers
    private static final int ACTIVE_TAB_UNSET = -1;
    /**
     * Values held in activeTab; setActiveTab restyles the buttons only for these two, while
     * ACTIVE_TAB_UNSET makes loadSchedule choose a tab from the query results.
     */
    private static final int ACTIVE_TAB_PERSONAL = 0;
    private static final int ACTIVE_TAB_ALL = 1;

    private ListView mListView = null;
    private ToggleButton tabButtonPersonal = null;
    private ToggleButton tabButtonAll = null;
    private TextView noItems = null;
    /**
     * Built on scheduleItems and replaced whenever reinitAdapter is set; otherwise it is reused
     * and only notified.
     */
    private ScheduleAdapter adapter = null;

    /**
     * Loaded once in onCreate and tinted with the branding color in onResume. One instance of each
     * is shared by every row that shows it, so a tint change affects all of those rows.
     */
    private Drawable unselected, selected, check, selectionArrow, skipArrowUp, skipArrowDown, upNextTriangle;

    private int activeTab = -1;
    /**
     * Index in the sorted scheduleItems of the first session that starts after now, or -1 when
     * there is none. The scroll listener, loadSchedule and ScheduleAdapter.getView compare it with
     * list positions.
     */
    private int upNextPosition = -1;

    /**
     * Created on the first load and afterwards cleared and refilled in place, so the
     * ScheduleAdapter that received it as its backing list sees new rows without being rebuilt.
     */
    private ArrayList<Session> scheduleItems = null;
    /**
     * Set before loadSchedule when the tab changes, so a fresh ScheduleAdapter is built.
     * loadSchedule clears it once the adapter exists.
     */
    private boolean reinitAdapter = false;

    // Filter panel
    private LinearLayout filterPanel = null;
    private FilterPanelContainer filterPanelContent = null;
    private ListView filterListView = null;
    private FilterPanelAdapter filterPanelAdapter = null;
    /**
     * Flat list of heading rows and tag rows that loadTags refills in place. FilterPanelAdapter is
     * built on this same list, so a later notifyDataSetChanged is enough to show changes.
     */
    private ArrayList<FilterListItem> filterListItems = new ArrayList<>();
    private Button filterPanelClose = null;
    private Button filterPanelClearAll = null;
    private View filterPanelBackdrop = null;
    private FrameLayout filterPanelTopBar = null;
    private FrameLayout filterPanelClearButtonContainer = null;
    /**
     * Becomes true as the open animation starts and false as the close animation starts. Panel
     * touches, filter item clicks and setUpMenu all depend on it.
     */
    private boolean filterPanelOpen = false;

    // Snackbar
    private LinearLayout snackbar = null;
    private Button snackbarButton = null;
    private TextView snackbarLabel = null;

    // Jump now
    private FrameLayout jumpToNowTop = null;
    private TextView jumpToNowTopText = null;
    private ImageView jumpToNowTopButton = null;
    private View jumpToNowTopButtonBackground = null;
    private FrameLayout jumpToNowBottom = null;
    private TextView jumpToNowBottomText = null;
    private ImageView jumpToNowBottomButton = null;
    private View jumpToNowBottomButtonBackground = null;

    /**
     * Computed by the scroll listener and by loadSchedule; updateJumpControlsVisibility turns them
     * into shown or hidden controls.
     */
    private boolean shouldShowJumpControlsTop = true;
    private boolean shouldShowJumpControlsBottom = true;
    /**
     * While true, updateJumpControlsVisibility leaves both jump controls exactly as they are.
     */
    private boolean jumpControlsTemporarilyFadedOut = false;

    // Broadcast
    private ScheduleUpdateReceiver receiver = null;

    // Menu
    private Menu menu = null;
    /**
     * Assigned in onCreateOptionsMenu and null until then, so every use checks it first.
     */
    private MenuItem searchActionView = null;

    // Filter listener
    private Filter.FilterListener searchViewFilterListener = null;

    // Gesture detection
    private GestureDetectorCompat gestureDetector = null;

    /**
     * Short time pattern in the event's time zone, used for the "now" labels on the jump controls
     * and on the up-next row.
     */
    private DateFormat shortTimeFormat = null;

    // Color
    private int brandingColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the inherited CONTEXT_INVALID flag is set, the activity finishes before it inflates
        // its layout or touches any view.
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_session_picker);

        mListView = (ListView)findViewById(R.id.scheduleListView);
        tabButtonPersonal = (ToggleButton)findViewById(R.id.scheduleTabButtonMySchedule);
        tabButtonAll = (ToggleButton)findViewById(R.id.scheduleTabButtonAllSessions);
        noItems = (TextView)findViewById(R.id.scheduleNoItems);

        filterPanel = (LinearLayout) findViewById(R.id.filterPanel);
        filterPanelContent = (FilterPanelContainer) findViewById(R.id.filterPanelContent);
        filterListView = (ListView) findViewById(R.id.filterListView);

        filterPanelClose = (Button) findViewById(R.id.filterCloseButton);
        filterPanelClearAll = (Button) findViewById(R.id.filterClearButton);
        filterPanelBackdrop = findViewById(R.id.backdrop);
        filterPanelTopBar = (FrameLayout) findViewById(R.id.filterTopBar);
        filterPanelClearButtonContainer = (FrameLayout) findViewById(R.id.filterClearButtonContainer);

        jumpToNowTop = (FrameLayout) findViewById(R.id.jumpToNowTop);
        jumpToNowTopText = (TextView) findViewById(R.id.jumpToNowTopText);
        jumpToNowTopButton = (ImageView) findViewById(R.id.jumpToNowTopButton);
        jumpToNowTopButtonBackground = findViewById(R.id.jumpToNowTopButtonBackground);

        jumpToNowBottom = (FrameLayout) findViewById(R.id.jumpToNowBottom);
        jumpToNowBottomText = (TextView) findViewById(R.id.jumpToNowBottomText);
        jumpToNowBottomButton = (ImageView) findViewById(R.id.jumpToNowBottomButton);
        jumpToNowBottomButtonBackground = findViewById(R.id.jumpToNowBottomButtonBackground);

        snackbar = (LinearLayout) findViewById(R.id.snackbar);
        snackbarLabel = (TextView) snackbar.findViewById(R.id.label);
        snackbarButton = (Button) snackbar.findViewById(R.id.button);

        this.receiver = new ScheduleUpdateReceiver();

        this.shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        // Times are shown in the selected event's time zone rather than the device's, so a
        // selected event must exist by now.
        this.shortTimeFormat.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());

        // Color
        brandingColor = getBrandingColor();
        setUpActionBar((Toolbar) findViewById(R.id.toolbar),
                brandingColor, true);

        // filterPanelAdapter is still null here, so this loadSchedule only logs and returns.
        // reinitAdapter stays true, so the first real load in onResume builds the adapter.
        setActiveTab(ACTIVE_TAB_ALL); // Default is "All sessions" tab active
        reinitAdapter = true;
        loadSchedule();

        // Drawables
        unselected = ContextCompat.getDrawable(this, R.drawable.schedule_unselected);
        selected = ContextCompat.getDrawable(this, R.drawable.schedule_selected);
        check = ContextCompat.getDrawable(this, R.drawable.check_simple);
        selectionArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_right);
        skipArrowUp = ContextCompat.getDrawable(this, R.drawable.skip_up);
        skipArrowDown = ContextCompat.getDrawable(this, R.drawable.skip_down);
        upNextTriangle = ContextCompat.getDrawable(this, R.drawable.schedule_comingup_arrow);

        // A ToggleButton unchecks itself when tapped again. The else branch re-checks it, so
        // tapping the active tab never leaves both tabs off, and only a newly checked tab triggers
        // a reload.
        tabButtonPersonal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ToggleButton button = (ToggleButton) v;
                if (button.isChecked()) {
                    setActiveTab(ACTIVE_TAB_PERSONAL);
                    reinitAdapter = true;
                    loadSchedule();
                } else {
                    button.setChecked(true);
                }
            }
        });

        tabButtonAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton button = (ToggleButton) v;
                if (button.isChecked()) {
                    setActiveTab(ACTIVE_TAB_ALL);
                    reinitAdapter = true;
                    loadSchedule();
                } else {
                    button.setChecked(true);
                }
            }
        });

        // Show tab labels without text transformation
        tabButtonPersonal.setTransformationMethod(null);
        tabButtonAll.setTransformationMethod(null);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Id and name come from the tags that ScheduleAdapter.getView stores on each row,
                // so the result matches the row the user sees even after search filtering.
                Long id = (Long) view.getTag(R.id.scheduleListItemId);
                String name = (String) view.getTag(R.id.scheduleListItemName);
                selectSession(id, name);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            // i is the first visible position and i2 the visible count. The up-next row is treated
            // as above the window when before i, and below it when at or past i + i2.
            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                // Example: with the first visible position at 10 and 6 rows visible, an up-next
                // index of 3 wants the top control, 20 (at or past 16) wants the bottom one, and
                // 12 is on screen so neither is wanted. With -1 there is nothing to jump to.
                if (upNextPosition == -1) {
                    shouldShowJumpControlsTop = false;
                    shouldShowJumpControlsBottom = false;
                    return;

                } else if (upNextPosition < i) {
                    shouldShowJumpControlsTop = true;
                    shouldShowJumpControlsBottom = false;

                } else if (upNextPosition >= i + i2) {
                    shouldShowJumpControlsTop = false;
                    shouldShowJumpControlsBottom = true;

                } else {
                    shouldShowJumpControlsTop = false;
                    shouldShowJumpControlsBottom = false;
                }

                updateJumpControlsVisibility();
            }
        });

        // Filter panel
        filterPanelClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFilterPanel();
            }
        });

        // Clears the list's checked rows and the selection map but does not reload. The narrowed
        // schedule is re-queried when the panel closes, because closeFilterPanel calls
        // loadSchedule.
        filterPanelClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterListView.clearChoices();
                filterListView.requestLayout();
                filterPanelAdapter.selectedItems.clear();
            }
        });

        filterPanelTopBar.setBackgroundColor(brandingColor);
        filterPanelClearButtonContainer.setBackgroundColor(brandingColor);

        // While the panel is open, every touch on it goes to the gesture detector and is consumed,
        // so a fling can close it. gestureDetector is created in onResume.
        filterPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (filterPanelOpen) {
                    gestureDetector.onTouchEvent(motionEvent);
                    return true;
                } else {
                    return false;
                }
            }
        });

        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clicks that land during or after the close animation are ignored, because the
                // flag drops as the close starts.
                if (!filterPanelOpen) return;

                // Only "item" rows are enabled. The row's checked state is copied into the
                // FilterListItem, and selectedItems gains or loses the entry keyed by tag id; that
                // map is what loadSchedule reads.
                if (filterPanelAdapter.isEnabled(position)) {
                    CheckableFrameLayout checkableFrameLayout = (CheckableFrameLayout) view;
                    FilterListItem item = filterPanelAdapter.getItem(position);
                    item.setChecked(checkableFrameLayout.isChecked());
                    if (item.isChecked()) {
                        filterPanelAdapter.selectedItems.put(item.getTagId(), item);
                    } else {
                        filterPanelAdapter.selectedItems.remove(item.getTagId());
                    }
                }
            }
        });

        filterPanelBackdrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFilterPanel();
            }
        });

        // Snackbar
        snackbarLabel.setText(R.string.FilterPanelSnackbarLabel);
        snackbarButton.setText(R.string.SnackbarButtonReset);
        snackbarButton.setVisibility(View.VISIBLE);

        // Handle no search results
        searchViewFilterListener = new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if (count == 0) {
                    noItems.setText(
                            getString(R.string.ScheduleNoResults).replace(
                                    "[sessions]",
                                    EventTerminologyHelper.INSTANCE.getSessionName(
                                            SessionPickerActivity.this,
                                            TerminologyStyle.COLLECTIVE)
                                            .toLowerCase()));
                    noItems.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    noItems.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Jump to now controls
        jumpToNowTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are cleared and the list scrolls to the up-next row. onScroll then
                // recomputes the flags on every scroll step, so the control disappears once the
                // row comes into view.
                shouldShowJumpControlsTop = false;
                shouldShowJumpControlsBottom = false;
                mListView.smoothScrollToPosition(upNextPosition);
            }
        });

        jumpToNowBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldShowJumpControlsTop = false;
                shouldShowJumpControlsBottom = false;
                mListView.smoothScrollToPosition(upNextPosition);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        // Registered here and unregistered in onPause, so schedule updates are only handled while
        // the activity is in the foreground.
        registerReceiver(receiver, new IntentFilter("RD_Palermo_ScheduleUpdated"));

        // A new detector is made on every resume and handed to FilterPanelContainer as well as
        // used by the panel's touch listener.
        this.gestureDetector = new GestureDetectorCompat(this, new FilterPanelGestureListener());
        filterPanelContent.setGestureDetector(this.gestureDetector);

        // Drawables
        selected.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        check.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        selectionArrow.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        skipArrowUp.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        skipArrowDown.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        upNextTriangle.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);

        jumpToNowTopText.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        jumpToNowBottomText.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        jumpToNowTopButtonBackground.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        jumpToNowBottomButtonBackground.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);

        jumpToNowTopButton.setImageDrawable(skipArrowUp);
        jumpToNowBottomButton.setImageDrawable(skipArrowDown);

        // loadTags must run first: it creates filterPanelAdapter, without which loadSchedule
        // returns at once.
        loadTags();
        loadSchedule();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);

        super.onPause();
    }

    public void loadSchedule() {
        SessionDao sessionDao = getApplicationManager().getDaoSession().getSessionDao();
        QueryBuilder qb = null;
        ArrayList<WhereCondition> conditions = new ArrayList<>();

        // Guards the first onCreate call and any call before loadTags has run.
        if (filterPanelAdapter == null) {
            Log.e(TAG, "FilterPanelAdapter was null");
            return;
        }

        // The reset snackbar is shown whenever any tag filter is selected and hidden when none is.
        // The visibility checks keep each reload from replaying the animation.
        if (filterPanelAdapter.selectedItems.size() > 0) {
            if (snackbar.getVisibility() == View.GONE) {
                openSnackbar();
            }
        } else {
            if (snackbar.getVisibility() == View.VISIBLE) {
                closeSnackbar();
            }
        }

        // Create map of items by group id
        Set<Map.Entry<Long, FilterListItem>> items = filterPanelAdapter.selectedItems.entrySet();
        // Groups the selected tag ids by tag group. Example: tags 5 and 7 in group 1 and tag 9 in
        // group 2 give {1: [5, 7], 2: [9]}.
        Map<Long, List<Long>> groups = new HashMap<>();
        for (Map.Entry<Long, FilterListItem> entry : items) {
            Long itemId = entry.getKey();
            Long groupId = entry.getValue().getTagGroupId();
            if (groups.containsKey(groupId)) {
                groups.get(groupId).add(itemId);
            } else {
                List<Long> newList = new ArrayList<>();
                newList.add(itemId);
                groups.put(groupId, newList);
            }
        }

        // Loop through the map and create "or" conditions for the items in each group
        Set<Map.Entry<Long, List<Long>>> allGroups = groups.entrySet();
        // allQb matches the "My schedule" tab (this event, interest level 1, active) and
        // queryForFiltering matches the "All sessions" tab (this event, active). Both later get
        // the same tag conditions.
        QueryBuilder allQb = sessionDao.queryBuilder().where(SessionDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()), SessionDao.Properties.InterestLevel.eq(1), SessionDao.Properties.IsActive.eq(true));
        QueryBuilder queryForFiltering = sessionDao.queryBuilder().where(SessionDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()), SessionDao.Properties.IsActive.eq(true));
        for (Map.Entry<Long, List<Long>> entry : allGroups) {
            ArrayList<WhereCondition> orConditions = new ArrayList<>();

            // Create the individual "match" conditions
            if (entry.getValue() != null) {
                for (Long tagId : entry.getValue()) {

                    // Single select subquery per tag
                    orConditions.add(new WhereCondition.StringCondition(SessionDao.Properties.Id.columnName
                            + " IN (SELECT " + SessionTagDao.Properties.SessionId.columnName
                            + " FROM SESSION_TAG WHERE " + SessionTagDao.Properties.TagId.columnName
                            + " = " + tagId + ")"));
                }
            }

            // Save the condition
            if (orConditions.size() == 1) {
                // A group with one selected tag needs no OR and adds its single condition as is.
                conditions.add(orConditions.get(0));

            } else if (orConditions.size() == 2) {
                // greenDAO's or() only builds a combined condition; calling it on
                // queryForFiltering does not add that condition to the builder.
                conditions.add(queryForFiltering.or(orConditions.get(0), orConditions.get(1)));

            } else if (orConditions.size() >= 3) {
                // or() takes two conditions plus varargs, so the first two are passed directly and
                // the rest follow. Example: [c0, c1, c2, c3] becomes or(c0, c1, c2, c3) after
                // removing index 0 twice from the copy.
                ArrayList<WhereCondition> varargs = (ArrayList)orConditions.clone();
                varargs.remove(0);
                varargs.remove(0);
                conditions.add(queryForFiltering.or(orConditions.get(0), orConditions.get(1), varargs.toArray(new WhereCondition[0])));
            }
        }

        // If nothing was selected, include all items; loop through conditions and
        // join them with "and"
        if (conditions.size() == 1) {
            // Groups are ANDed together. With the earlier example the result is (tag 5 OR tag 7)
            // AND tag 9. With no selection, no condition is added and both queries return every
            // session of their tab.
            allQb.where(conditions.get(0));
            queryForFiltering.where(conditions.get(0));

        } else if (conditions.size() >= 2) {
            // where() also takes one condition plus varargs. Example: [g1, g2, g3] becomes
            // where(g1, g2, g3).
            ArrayList<WhereCondition> varargs = (ArrayList)conditions.clone();
            varargs.remove(0);
            allQb.where(conditions.get(0), varargs.toArray(new WhereCondition[0]));
            queryForFiltering.where(conditions.get(0), varargs.toArray(new WhereCondition[0]));
        }

        // With no tab chosen yet, "My schedule" wins whenever it has at least one match under the
        // current filters; otherwise all sessions are shown.
        if (activeTab == ACTIVE_TAB_UNSET) {
            // If there are no sessions in the "My Schedule" tab, show "All Sessions"
            if (allQb.count() > 0) {
                // clear and addAll keep the same ArrayList object, which is also the backing list
                // of the current ScheduleAdapter.
                if (scheduleItems == null) {
                    scheduleItems = new ArrayList(allQb.list());
                } else {
                    scheduleItems.clear();
                    scheduleItems.addAll(allQb.list());
                }
                setActiveTab(ACTIVE_TAB_PERSONAL);
            } else {
                if (scheduleItems == null) {
                    scheduleItems = new ArrayList(queryForFiltering.list());
                } else {
                    scheduleItems.clear();
                    scheduleItems.addAll(queryForFiltering.list());
                }
                setActiveTab(ACTIVE_TAB_ALL);
            }
        } else if (activeTab == ACTIVE_TAB_PERSONAL) {
            // "My Schedule" is active
            qb = allQb;
            if (scheduleItems == null) {
                scheduleItems = new ArrayList(qb.list());
            } else {
                scheduleItems.clear();
                scheduleItems.addAll(qb.list());
            }
            // Re-applied each load, so the tab buttons always match the list just loaded.
            setActiveTab(ACTIVE_TAB_PERSONAL);
        } else {
            // "All Sessions" is active
            qb = queryForFiltering;
            if (scheduleItems == null) {
                scheduleItems = new ArrayList(qb.list());
            } else {
                scheduleItems.clear();
                scheduleItems.addAll(qb.list());
            }
            setActiveTab(ACTIVE_TAB_ALL);
        }

        // Sort by start date and time, then title
        Collections.sort(scheduleItems, new ScheduleItemsComparator());

        if (scheduleItems.size() > 0) {
            // A new adapter is needed on the first load and after a tab switch. If the search view
            // is expanded, its current query is applied again to the new adapter.
            if (adapter == null || reinitAdapter) {
                adapter = new ScheduleAdapter(this, R.layout.listitem_schedule, scheduleItems);
                mListView.setAdapter(adapter);
                reinitAdapter = false;

                if (searchActionView != null &&
                        MenuItemCompat.isActionViewExpanded(searchActionView)) {
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);

                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                    }
                }
            } else {
                // The reused adapter gets the current query again. Filtering runs asynchronously,
                // so notifyDataSetChanged first shows the refilled list and publishResults
                // replaces it when filtering finishes.
                if (searchActionView != null &&
                        MenuItemCompat.isActionViewExpanded(searchActionView)) {
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
                    adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                }
                adapter.notifyDataSetChanged();
            }
            noItems.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

        } else {
            // The empty message depends on the tab, and its "[sessions]" placeholder becomes the
            // lower-cased collective session term.
            if (activeTab == ACTIVE_TAB_PERSONAL) {
                noItems.setText(getString(R.string.ScheduleNoItemsPersonal).replace(
                        "[sessions]", EventTerminologyHelper.INSTANCE.getSessionName(
                                this, TerminologyStyle.COLLECTIVE)
                                .toLowerCase()));
            } else {
                noItems.setText(getString(R.string.ScheduleNoItemsAll).replace(
                        "[sessions]", EventTerminologyHelper.INSTANCE.getSessionName(
                                this, TerminologyStyle.COLLECTIVE)
                                .toLowerCase()));
            }
            mListView.setVisibility(View.GONE);
            noItems.setVisibility(View.VISIBLE);

        }

        // Calculate "Up Next" item
        upNextPosition = -1;
        // scheduleItems is sorted by start time, so the first session starting after now is the
        // next one. Example: starts at 9:00, 10:00 and 11:00 with now at 9:30 give index 1.
        // Sessions with a null start time are skipped.
        if (scheduleItems != null && scheduleItems.size() > 0) {
            Date now = new Date();

            for (Session scheduleItem : scheduleItems) {
                Date startTime = scheduleItem.getStartTime();
                if (startTime != null && startTime.after(now)) {
                    upNextPosition = scheduleItems.indexOf(scheduleItem);
                    break;
                }
            }
        }
        // Unlike onScroll, this uses the ListView's current first and last visible positions, both
        // inclusive. Example: rows 0 to 7 visible and up-next index 12 want the bottom control.
        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        int lastVisiblePosition = mListView.getLastVisiblePosition();

        if (upNextPosition == -1) {
            shouldShowJumpControlsTop = false;
            shouldShowJumpControlsBottom = false;

        } else if (upNextPosition >= firstVisiblePosition && upNextPosition <= lastVisiblePosition) {
            shouldShowJumpControlsTop = false;
            shouldShowJumpControlsBottom = false;

        } else if (upNextPosition > lastVisiblePosition) {
            shouldShowJumpControlsTop = false;
            shouldShowJumpControlsBottom = true;

        } else if (upNextPosition < firstVisiblePosition) {
            shouldShowJumpControlsTop = true;
            shouldShowJumpControlsBottom = false;

        }
        updateJumpControlsVisibility();

        // Selected filters affect which menu items are shown, so the menu is refreshed after every
        // load.
        setUpMenu();
    }

    /**
     * Rebuilds the panel list: one heading per session tag group of the event, in SortOrder, each
     * followed by its tags. Groups without tags are left out. A tag still in selectedItems comes
     * back checked, so selections survive a refresh.
     */
    private void loadTags() {
        filterListItems.clear();

        QueryBuilder qb = getApplicationManager().getDaoSession().getTagGroupDao().queryBuilder().where(TagGroupDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()), TagGroupDao.Properties.ItemType.eq("session")).orderAsc(TagGroupDao.Properties.SortOrder);
        List<TagGroup> tagGroups = (List<TagGroup>) qb.list();

        for (TagGroup tagGroup : tagGroups) {
            List<Tag> tags = tagGroup.getTags();

            // Sorts in place the list that getTags returns, case-insensitively by sort label,
            // falling back to the name when the sort label is empty.
            Collections.sort(tags, new Comparator<Tag>() {
                @Override
                public int compare(Tag tag1, Tag tag2) {
                    String tag1Label = !TextUtils.isEmpty(tag1.getSortLabel()) ? tag1.getSortLabel() : tag1.getName();
                    String tag2Label = !TextUtils.isEmpty(tag2.getSortLabel()) ? tag2.getSortLabel() : tag2.getName();
                    return tag1Label.compareToIgnoreCase(tag2Label);
                }
            });

            // Only display a tag group if the group has tags in it
            if (!tags.isEmpty()) {
                // Add the group heading to the list
                filterListItems.add(new FilterListItem(tagGroup.getName(), "heading", null, null));

                for (Tag tag : tags) {
                    // Heading rows carry null tag and group ids. On the very first call the
                    // adapter does not exist yet, so every tag starts unchecked.
                    FilterListItem item = new FilterListItem(tag.getName(), "item", tag.getId(), tag.getGroupId(), filterPanelAdapter == null ? false : filterPanelAdapter.selectedItems.containsKey(tag.getId()));
                    filterListItems.add(item);
                }
            }
        }

        // The adapter is created once. Later calls only notify it, because filterListItems itself
        // is its backing list.
        if (filterPanelAdapter == null) {
            filterPanelAdapter = new FilterPanelAdapter(SessionPickerActivity.this, R.layout.listitem_filter, filterListItems);
            filterListView.setAdapter(filterPanelAdapter);
        } else {
            filterPanelAdapter.notifyDataSetChanged();
        }

        setUpMenu();
    }

    /**
     * Hands the picked session back under the "SessionID" (long) and "SessionName" extras with
     * RESULT_OK, then closes the picker.
     */
    private void selectSession(long sessionId, String sessionName) {
        Intent resultData = new Intent();
        resultData.putExtra("SessionID", sessionId);
        resultData.putExtra("SessionName", sessionName);
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    /**
     * Acts only on changes of state: a control is shown when wanted and currently GONE, and hidden
     * when unwanted and currently VISIBLE. A control in any other state is left alone.
     */
    private void updateJumpControlsVisibility() {
        if (jumpControlsTemporarilyFadedOut) return;

        int jumpToNowTopState = jumpToNowTop.getVisibility();
        if (shouldShowJumpControlsTop && jumpToNowTopState == View.GONE) {
            // The label is stamped with the current time each time the control appears.
            jumpToNowTopText.setText(shortTimeFormat.format(new Date()));
            jumpToNowTop.setVisibility(View.VISIBLE);

            // The control starts 80dp to the right of its place, converted to pixels, and slides
            // left while fading in over 500 ms.
            float animationOffset = Tools.convertDipsIntoPx(this, 80);
            ObjectAnimator y = ObjectAnimator.ofFloat(jumpToNowTop, View.TRANSLATION_X, animationOffset, 0.0f);
            ObjectAnimator a = ObjectAnimator.ofFloat(jumpToNowTop, View.ALPHA, 0.0f, 1.0f);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(y, a);
            set.setDuration(500);
            set.start();
        } else if (!shouldShowJumpControlsTop && jumpToNowTopState == View.VISIBLE) {
            jumpToNowTop.setVisibility(View.GONE);
        }

        int jumpToNowBottomState = jumpToNowBottom.getVisibility();
        if (shouldShowJumpControlsBottom && jumpToNowBottomState == View.GONE) {
            jumpToNowBottomText.setText(shortTimeFormat.format(new Date()));
            jumpToNowBottom.setVisibility(View.VISIBLE);

            float animationOffset = Tools.convertDipsIntoPx(this, 80);
            ObjectAnimator y = ObjectAnimator.ofFloat(jumpToNowBottom, View.TRANSLATION_X, animationOffset, 0.0f);
            ObjectAnimator a = ObjectAnimator.ofFloat(jumpToNowBottom, View.ALPHA, 0.0f, 1.0f);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(y, a);
            set.setDuration(500);
            set.start();
        } else if (!shouldShowJumpControlsBottom && jumpToNowBottomState == View.VISIBLE) {
            jumpToNowBottom.setVisibility(View.GONE);
        }
    }

    /**
     * The chosen tab's button is checked, tinted with the branding color and given white bold
     * text; the other gets no tint and grey normal text. Any other value leaves the buttons as
     * they are but is still stored.
     */
    private void setActiveTab(int activeTab) {
        int grey = getResources().getColor(R.color.MaterialDisabledTextColor);
        switch (activeTab) {
            case ACTIVE_TAB_PERSONAL:
                tabButtonPersonal.setChecked(true);
                tabButtonAll.setChecked(false);

                tabButtonPersonal.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
                tabButtonAll.getBackground().setColorFilter(null);

                tabButtonPersonal.setTextColor(Color.WHITE);
                tabButtonPersonal.setTypeface(null, Typeface.BOLD);
                tabButtonAll.setTextColor(grey);
                tabButtonAll.setTypeface(null, Typeface.NORMAL);

                break;

            case ACTIVE_TAB_ALL:
                tabButtonPersonal.setChecked(false);
                tabButtonAll.setChecked(true);

                tabButtonAll.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
                tabButtonPersonal.getBackground().setColorFilter(null);

                tabButtonAll.setTextColor(Color.WHITE);
                tabButtonAll.setTypeface(null, Typeface.BOLD);
                tabButtonPersonal.setTextColor(grey);
                tabButtonPersonal.setTypeface(null, Typeface.NORMAL);

                break;
        }
        this.activeTab = activeTab;
    }

    @Override
    public boolean onSearchRequested() {
        // Once the menu exists, the search key expands the toolbar SearchView instead of starting
        // the default search.
        if (searchActionView != null) {

            // Open the action view
            MenuItemCompat.expandActionView(searchActionView);
            return true;
        }
        return super.onSearchRequested();
    }

    public class ScheduleUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an "EventID" extra read as 0. Only updates for the selected event
            // that report "Success" trigger a reload of the schedule and then the tag list.
            if (getApplicationManager().getSelectedEvent() == null
                    || intent.getLongExtra("EventID", 0) != getApplicationManager().getSelectedEvent().getId()) {
                return;
            }

            Log.v(TAG, "Received broadcast notification for schedule update");

            if (intent.getBooleanExtra("Success", false)) {
                loadSchedule();
                loadTags();
            }
        }
    }

    /**
     * ArrayAdapter over sessions that renders schedule rows and supplies the search filter. The
     * base class keeps the list passed to the constructor as its backing list, and the filter
     * rewrites that list through clear and add.
     */
    private class ScheduleAdapter extends ArrayAdapter<Session> {
        private static final String TAG = "SessPickerFrag$Adap";
        private final int resource;
        public ArrayList<Session> items;
        public ArrayList<Session> filtered;
        private Filter filter;
        private LayoutInflater inflater;
        private Context context;

        public StringBuilder sb;
        public java.text.DateFormat dfDate, dfTime, dfDayOfWeek;

        public ScheduleAdapter(Context context, int resource, ArrayList<Session> items) {
            super(context, resource, items);
            this.context = context;
            this.resource = resource;

            // Snapshot taken at construction. The search filter always searches this copy, not the
            // list the base adapter displays.
            this.items = (ArrayList<Session>) items.clone();
            this.filter = new ScheduleFilter();

            inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // Format for date and time columns
            sb = new StringBuilder();

            // Weekday, short date and short time formats, all set to the event's time zone. "E"
            // gives the abbreviated day name in the default locale.
            dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
            dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
            dfDayOfWeek = new SimpleDateFormat("E");

            dfDate.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
            dfTime.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
            dfDayOfWeek.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Session item;
            // A failure to fetch the item is logged locally and to Crashlytics, and an empty View
            // is returned instead of letting the exception reach the ListView.
            try {

                // Retrieve item
                item = getItem(position);

            } catch (NullPointerException npe) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from " +
                        "backing array (position: " + position + ")");

                return new View(context);

            } catch (IndexOutOfBoundsException oob) {
                Log.e(TAG, "Index out of bounds: " + oob.getMessage());
                Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from " +
                        "backing array (position: " + position + ", size: " + items.size() + ")");

                return new View(context);

            } catch (Exception e) {
                Log.e(TAG, "Unknown exception: " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
                Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from " +
                        "backing array: " + e.getMessage());

                return new View(context);
            }

            // Get/create view
            FrameLayout view;

            // Each row is a FrameLayout created here with the row layout inflated into it, so
            // recycled rows can be cast back to FrameLayout.
            if (convertView == null) {
                view = new FrameLayout(getContext());
                inflater.inflate(resource, view, true);

            } else {
                view = (FrameLayout)convertView;

            }

            // Get/create view holder for re-use
            ImageView toggle;
            TextView title;
            TextView date;
            TextView location;
            ImageView arrow;
            TextView upNextTime;
            TextView upNextLabel;
            View upNextBar;
            View upNextDot;
            ImageView upNextBubbleTriangle;
            RelativeLayout upNext;
            RelativeLayout content;

            // The child views are found once and cached under the viewHolder tag. The arrow and
            // triangle drawables are set only at creation, because recycled rows keep them.
            if (view.getTag(R.id.viewHolder) != null) {
                ScheduleItemViewHolder holder = (ScheduleItemViewHolder)view.getTag(R.id.viewHolder);
                toggle = holder.toggle;
                title = holder.title;
                date = holder.date;
                location = holder.location;
                arrow = holder.arrow;
                upNextTime = holder.upNextTime;
                upNextLabel = holder.upNextLabel;
                upNextBar = holder.upNextBar;
                upNextDot = holder.upNextDot;
                upNextBubbleTriangle = holder.upNextBubbleTriangle;
                upNext = holder.upNext;
                content = holder.content;

            } else {
                toggle = (ImageView) view.findViewById(R.id.sessionToggle);
                title = (TextView) view.findViewById(R.id.sessionName);
                date = (TextView) view.findViewById(R.id.sessionDate);
                location = (TextView) view.findViewById(R.id.sessionLocation);
                arrow = (ImageView) view.findViewById(R.id.selectionArrow);
                arrow.setImageDrawable(selectionArrow);
                upNextTime = (TextView) view.findViewById(R.id.upNextTime);
                upNextLabel = (TextView) view.findViewById(R.id.upNextLabel);
                upNextBar = view.findViewById(R.id.upNextBar);
                upNextDot = view.findViewById(R.id.upNextDot);
                upNextBubbleTriangle = (ImageView) view.findViewById(R.id.upNextTriangle);
                upNextBubbleTriangle.setImageDrawable(upNextTriangle);
                upNext = (RelativeLayout) view.findViewById(R.id.upNext);
                content = (RelativeLayout) view.findViewById(R.id.content);

                ScheduleItemViewHolder holder = new ScheduleItemViewHolder();
                holder.toggle = toggle;
                holder.title = title;
                holder.date = date;
                holder.location = location;
                holder.arrow = arrow;
                holder.upNextTime = upNextTime;
                holder.upNextLabel = upNextLabel;
                holder.upNextBar = upNextBar;
                holder.upNextDot = upNextDot;
                holder.upNextBubbleTriangle = upNextBubbleTriangle;
                holder.upNext = upNext;
                holder.content = content;

                view.setTag(R.id.viewHolder, holder);
            }

            // Recycle it
            arrow.setVisibility(View.GONE);

            // Interest level 1 is also the "My schedule" criterion, so those rows show the
            // selected marker.
            if (item.getInterestLevel() == 1) {
                toggle.setImageDrawable(selected);

            } else {
                toggle.setImageDrawable(unselected);

            }
            toggle.setVisibility(View.VISIBLE);

            title.setText(item.getName());

            // One StringBuilder is reused for every row. It is built as HTML so "&ndash;" renders
            // as an en dash. The end time also must not be null.
            sb.setLength(0);

            // Day of the week
            sb.append(dfDayOfWeek.format(item.getStartTime()));
            sb.append(" ");

            // Date
            sb.append(dfDate.format(item.getStartTime()));
            sb.append(" ");

            // Start time
            sb.append(dfTime.format(item.getStartTime()));

            // Dash
            sb.append(" &ndash; ");

            // End time
            sb.append(dfTime.format(item.getEndTime()));

            // The text reads weekday, short date, start time, an en dash, then end time, parsed as
            // HTML so the entity renders.
            date.setText(
                    Html.fromHtml(
                            sb.toString()
                    )
            );

            // The location line is hidden when the value is empty or the literal text "null".
            if (!TextUtils.isEmpty(item.getLocation())
                    && !item.getLocation().equals("null")) {
                location.setText(item.getLocation());
                location.setVisibility(View.VISIBLE);

            } else {
                location.setVisibility(View.GONE);

            }

            // Compared against the index in the sorted list. The marker takes the current branding
            // color (when an event is selected) and shows the current time.
            if (upNextPosition == position) {
                if (getApplicationManager().getSelectedEvent() != null) {
                    int color = getBrandingColor();
                    upNextTime.setTextColor(color);
                    upNextLabel.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    upNextBar.setBackgroundColor(color);
                    upNextDot.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
                upNextTime.setText(shortTimeFormat.format(new Date()));
                upNext.setVisibility(View.VISIBLE);
            } else {
                upNext.setVisibility(View.GONE);
            }

            // Set identifiers
            view.setTag(R.id.scheduleListItemId, item.getId());
            view.setTag(R.id.scheduleListItemName, item.getName());

            return view;
        }

        @Override
        public Filter getFilter() {
            // Created lazily in case the field is null; the constructor normally creates it.
            if (this.filter == null) {
                this.filter = new ScheduleFilter();
            }
            return this.filter;
        }

        private class ScheduleFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Only the query is lower-cased. Each session matches when its toString() contains
                // that text, so whether a match is found also depends on the case toString()
                // produces.
                String filterString = constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();

                if (!TextUtils.isEmpty(filterString)) {
                    ArrayList<Session> filtered = new ArrayList<>();
                    ArrayList<Session> all = new ArrayList<>();
                    // The lock is the filter object. items is copied under it, and the scan then
                    // runs on the copy.
                    synchronized (this) {
                        all.addAll(items);
                    }

                    int count = all.size();
                    for (int i = 0; i < count; i++) {
                        Session item = all.get(i);
                        if (item.toString().contains(filterString)) {
                            filtered.add(item);
                        }
                    }

                    results.count = filtered.size();
                    results.values = filtered;

                } else {
                    // An empty query publishes the whole snapshot, which restores every row.
                    synchronized (this) {
                        results.values = items;
                        results.count = items.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                //noinspection unchecked
                filtered = (ArrayList<Session>) results.values;

                // publishResults runs on the main thread. filtered is replaced by the published
                // list, and clear and add then rewrite the base adapter's backing list with it.
                notifyDataSetChanged();

                clear();
                int count = filtered.size();
                for (int i = 0; i < count; i++) {
                    add(filtered.get(i));
                }
                notifyDataSetInvalidated();
            }
        }
    }

    private static class ScheduleItemViewHolder {
        ImageView toggle;
        TextView title;
        TextView date;
        TextView location;
        ImageView arrow;
        TextView upNextTime;
        TextView upNextLabel;
        View upNextBar;
        View upNextDot;
        ImageView upNextBubbleTriangle;
        RelativeLayout upNext;
        RelativeLayout content;
    }

    /**
     * Orders by start time, then by trimmed lower-cased name. Example: two sessions at 10:00 named
     * "Keynote" and "  agenda" sort agenda first.
     */
    private class ScheduleItemsComparator implements Comparator<Session> {

        @Override
        public int compare(Session left, Session right) {
            Date leftStartTime = left.getStartTime();
            String leftName = left.getName().trim().toLowerCase();

            Date rightStartTime = right.getStartTime();
            String rightName = right.getName().trim().toLowerCase();

            // Compare start date/time first
            if (!leftStartTime.equals(rightStartTime)) {
                return leftStartTime.compareTo(rightStartTime);
            }

            // Alphabetize if the dates match
            return leftName.compareTo(rightName);
        }
    }

    /**
     * ArrayAdapter for the filter panel. selectedItems, a map from tag id to item, is the filter
     * state read by loadSchedule, loadTags and setUpMenu. It lives as long as the adapter, and
     * loadTags builds the adapter only once.
     */
    private class FilterPanelAdapter extends ArrayAdapter<FilterListItem> {
        private static final String TAG = "SchedFrag$FiltAdap";
        private final int resource;
        public ArrayList<FilterListItem> items;
        public HashMap<Long, FilterListItem> selectedItems;
        private LayoutInflater inflater;
        private Context context;

        public FilterPanelAdapter(Context context, int resource, ArrayList<FilterListItem> items) {
            super(context, resource, items);
            this.context = context;

            this.items = (ArrayList<FilterListItem>) items.clone();
            this.selectedItems = new HashMap<>();

            this.resource = resource;

            inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean isEnabled(int position) {
            try {
                // Only "item" rows are clickable. Headings, and rows whose lookup throws, are
                // disabled, which is how the panel's click handler skips them.
                return getItem(position).getItemType().equals("item");

            } catch (Exception ex) {
                Log.e(TAG, "Exception caught while attempting to retrieve list item: " +
                        ex.getMessage());
                if (ex.getMessage() == null) ex.printStackTrace();

                return false;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FilterListItem item;
            try {

                // Retrieve item
                item = getItem(position);

            } catch (NullPointerException npe) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from " +
                        "backing array (position: " + position + ")");

                return new View(context);

            } catch (IndexOutOfBoundsException oob) {
                Log.e(TAG, "Index out of bounds: " + oob.getMessage());
                Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from " +
                        "backing array (position: " + position + ", size: " + items.size() + ")");

                return new View(context);

            } catch (Exception e) {
                Log.e(TAG, "Unknown exception: " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
                Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from " +
                        "backing array: " + e.getMessage());

                return new View(context);
            }

            // Get/create view
            CheckableFrameLayout view;

            if (convertView == null) {
                // The panel's click handler casts the clicked row to CheckableFrameLayout, so
                // every row is built as one here and the row layout is inflated into it.
                view = new CheckableFrameLayout(getContext());
                inflater.inflate(resource, view, true);

            } else {
                view = (CheckableFrameLayout) convertView;

            }

            // Get/create view holder for re-use
            TextView heading;
            CheckedTextView checkedTextView;

            if (view.getTag(R.id.viewHolder) != null) {
                FilterViewHolder holder = (FilterViewHolder) view.getTag(R.id.viewHolder);
                heading = holder.heading;
                checkedTextView = holder.checkedTextView;

            } else {
                heading = (TextView) view.findViewById(R.id.headingLabel);
                checkedTextView = (CheckedTextView) view.findViewById(R.id.checkedTextView);

                FilterViewHolder holder = new FilterViewHolder();
                holder.heading = heading;
                holder.checkedTextView = checkedTextView;

                view.setTag(R.id.viewHolder, holder);
            }

            // A row with no type is returned as it is, still showing whatever a recycled view last
            // held.
            if (item.getItemType() == null) return view;

            // One layout serves both kinds of row: headings show the plain label, and tag rows
            // show the checkable text.
            if (item.getItemType().equals("heading")) {
                heading.setVisibility(View.VISIBLE);
                checkedTextView.setVisibility(View.GONE);

                heading.setText(item.getLabel());

            } else if (item.getItemType().equals("item")) {
                heading.setVisibility(View.GONE);
                checkedTextView.setVisibility(View.VISIBLE);

                checkedTextView.setText(item.getLabel());

            }

            return view;
        }
    }

    private static class FilterViewHolder {
        TextView heading;
        CheckedTextView checkedTextView;
    }

    private class FilterPanelGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String TAG = "ScheduleFragment$FilterPanelGestureListener";

        @Override
        public boolean onDown(MotionEvent e) {
            // onDown returns true, which claims the gesture so that later events in it can be
            // recognized as a fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Swipe from left to right
            if (velocityX > 0 && velocityX > Math.abs(velocityY) && filterPanelOpen) {
                closeFilterPanel();
            }
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes without calling setResult, so the caller receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.filter) {
            if (filterPanelOpen) {
                closeFilterPanel();
            } else {
                openFilterPanel();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openFilterPanel() {
        // The panel starts 256dp to the right and slides in over 200 ms while the backdrop fades
        // to 0.5625 alpha. The flag is set and search is hidden before the animation starts.
        final float MAX_TRANSLATION = Tools.convertDipsIntoPx(this, 256);
        filterPanel.setVisibility(View.VISIBLE);
        filterPanelBackdrop.setVisibility(View.VISIBLE);

        if (filterPanelAdapter != null) {
            filterPanelAdapter.notifyDataSetChanged();
        }

        filterPanelOpen = true;

        setSearchMenuItemEnabled(false);

        filterPanel.setTranslationX(MAX_TRANSLATION);
        ObjectAnimator tx = ObjectAnimator.ofFloat(filterPanel, View.TRANSLATION_X, MAX_TRANSLATION, 0f);
        ObjectAnimator a = ObjectAnimator.ofFloat(filterPanelBackdrop, View.ALPHA, 0f, 0.5625f);
        tx.setInterpolator(new DecelerateInterpolator());
        tx.setDuration(200);
        a.setDuration(200);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(tx, a);
        set.start();
    }

    private void closeFilterPanel() {
        final float MAX_TRANSLATION = Tools.convertDipsIntoPx(this, 256);
        // The flag drops at once, so the panel ignores touches while it slides out. Both views
        // become GONE only when the slide ends. loadSchedule runs right away, applying the new
        // selection and refreshing the menu.
        filterPanelOpen = false;
        ObjectAnimator tx = ObjectAnimator.ofFloat(filterPanel, View.TRANSLATION_X, 0f, MAX_TRANSLATION);
        ObjectAnimator a = ObjectAnimator.ofFloat(filterPanelBackdrop, View.ALPHA, 0.5625f, 0f);
        tx.setInterpolator(new AccelerateInterpolator());
        tx.setDuration(200);
        tx.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                filterPanel.setVisibility(View.GONE);
                filterPanelBackdrop.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        a.setDuration(200);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(tx, a);
        set.start();

        loadSchedule();
    }

    private void openSnackbar() {
        final float MAX_TRANSLATION = Tools.convertDipsIntoPx(this, 48);

        // The listener is attached again on each open. Reset clears every selection and reloads,
        // and that reload hides the snackbar because no filter is left.
        snackbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterListView.clearChoices();
                filterListView.requestLayout();
                filterPanelAdapter.selectedItems.clear();
                loadSchedule();
            }
        });

        snackbar.setVisibility(View.VISIBLE);

        snackbar.setTranslationY(MAX_TRANSLATION);
        // The snackbar rises from half of 48dp below its place and fades in over 200 ms.
        ObjectAnimator tx = ObjectAnimator.ofFloat(snackbar, View.TRANSLATION_Y, MAX_TRANSLATION / 2, 0f);
        ObjectAnimator a = ObjectAnimator.ofFloat(snackbar, View.ALPHA, 0f, 1.f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(tx, a);
        set.setDuration(200);
        set.start();
    }

    private void closeSnackbar() {
        final float MAX_TRANSLATION = Tools.convertDipsIntoPx(this, 48);
        // The snackbar stays VISIBLE until the fade ends. loadSchedule checks visibility, so it
        // does not start the close again while the fade is running.
        ObjectAnimator tx = ObjectAnimator.ofFloat(snackbar, View.TRANSLATION_Y, 0f, MAX_TRANSLATION / 2);
        ObjectAnimator a = ObjectAnimator.ofFloat(snackbar, View.ALPHA, 1.f, 0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(tx, a);
        set.setDuration(200);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                snackbar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
    }

    private void setSearchMenuItemEnabled(boolean enabled) {
        // Enabled and visible are always set together, so a disabled search item is also hidden.
        menu.findItem(R.id.search).setEnabled(enabled);
        menu.findItem(R.id.search).setVisible(enabled);
    }

    private void setFilterMenuItemEnabledIfTagsPresent(boolean enabled) {
        if (enabled) {
            // Shows the filter item only when the event has at least one session tag group. An
            // empty group counts here, although loadTags leaves it out of the panel.
            QueryBuilder qb = getApplicationManager().getDaoSession().getTagGroupDao().queryBuilder().where(TagGroupDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()), TagGroupDao.Properties.ItemType.eq("session"));

            if (qb.count() > 0) {
                menu.findItem(R.id.filter).setEnabled(true);
                menu.findItem(R.id.filter).setVisible(true);
            } else {
                menu.findItem(R.id.filter).setEnabled(false);
                menu.findItem(R.id.filter).setVisible(false);
            }


        } else {
            menu.findItem(R.id.filter).setEnabled(false);
            menu.findItem(R.id.filter).setVisible(false);
        }
    }

    private void setUpMenu() {
        // A no-op until onCreateOptionsMenu stores the menu; loadSchedule and loadTags may call it
        // earlier.
        if (menu == null) {
            return;
        }

        // Ensure add button is hidden
        MenuItem addMyScheduleItem = menu.findItem(R.id.add);
        if (addMyScheduleItem != null) {
            addMyScheduleItem.setVisible(false);
            addMyScheduleItem.setEnabled(false);
        }

        // Enable or disable search and filter items
        if (filterPanelOpen ||
                (filterPanelAdapter != null && filterPanelAdapter.selectedItems.size() > 0)) {
            setSearchMenuItemEnabled(false);
            setFilterMenuItemEnabledIfTagsPresent(true);

        } else {
            setSearchMenuItemEnabled(true);
            if (searchActionView != null &&
                    MenuItemCompat.isActionViewExpanded(searchActionView)) {
                setFilterMenuItemEnabledIfTagsPresent(false);
            } else {
                setFilterMenuItemEnabledIfTagsPresent(true);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.schedule, menu);

        try {
            // Search menu item
            searchActionView = menu.findItem(R.id.search);

            // Grab the SearchView action object for further configuration
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);

            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));
                // Submitting applies the query and hides the keyboard. Text changes act only when
                // the text is emptied, which restores all rows, so typing alone does not filter.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String in) {
                        if (adapter != null && adapter.getFilter() != null) {
                            // The filter item is hidden while a search result is shown.
                            setFilterMenuItemEnabledIfTagsPresent(false);
                            adapter.getFilter().filter(in, searchViewFilterListener);

                            // Closes keyboard after query
                            InputMethodManager imm =
                                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String in) {
                        // Handle text deletions
                        if (TextUtils.isEmpty(in) && adapter != null &&
                                adapter.getFilter() != null) {
                            adapter.getFilter().filter(in, searchViewFilterListener);
                        }

                        return false;
                    }
                });
            }

            // Expanding the search hides the filter item. Collapsing shows it again and applies an
            // empty query to restore every row.
            MenuItemCompat.setOnActionExpandListener(searchActionView, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    setFilterMenuItemEnabledIfTagsPresent(false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    if (adapter != null && adapter.getFilter() != null) {
                        setFilterMenuItemEnabledIfTagsPresent(true);
                        adapter.getFilter().filter("", searchViewFilterListener);
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            // A failure while setting up search is only logged; the menu is still stored and set
            // up below.
            Log.e(TAG, "Unable to set up search view: " + e.getMessage());
            if (e.getMessage() == null) e.printStackTrace();
        }

        // Stored only after the listeners are attached, so setUpMenu can apply the current panel
        // and filter state straight away.
        this.menu = menu;
        setUpMenu();

        return true;
    }
}
