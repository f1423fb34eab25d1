package com.telrerix.eventsential.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.AppointmentDetailActivity;
import com.telrerix.eventsential.activity.AppointmentEditActivity;
import com.telrerix.eventsential.activity.BaseActivity;
import com.telrerix.eventsential.activity.SessionDetailActivity;
import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SessionTag;
import com.telrerix.eventsential.greendao.Tag;
import com.telrerix.eventsential.greendao.TagGroup;
import com.telrerix.eventsential.greendao.dao.AppointmentDao;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.SessionTagDao;
import com.telrerix.eventsential.greendao.dao.TagDao;
import com.telrerix.eventsential.greendao.dao.TagGroupDao;
import com.telrerix.eventsential.model.FilterListItem;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.EventTerminologyHelper;
import com.telrerix.eventsential.util.TerminologyStyle;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.query.CountQuery;
import de.greenrobot.dao.query.Query;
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
import java.util.Map.Entry;
import java.util.Set;

public class ScheduleFragment extends FilterableListFragment {
    private static final String TAG = "ScheduleFragment";

    private ListView mListView;
    private ToggleButton tabButtonAll;
    private ToggleButton tabButtonPersonal;
    private ToggleButton tabButtonNotes;
    private TextView noItems;
    private ScheduleAdapter adapter = null;
    /**
     * The list handed to ScheduleAdapter; loadData clears and refills this same object in place,
     * so the adapter always draws its current contents.
     */
    private ArrayList<Object> scheduleItems = new ArrayList<Object>();
    /**
     * Row and control drawables are loaded once in onActivityCreated and tinted in onResume; every
     * row shares these instances, so a tint applied here recolors all rows at once.
     */
    private Drawable unselected;
    private Drawable selected;
    private Drawable parentUnselected;
    private Drawable parentSelected;
    private Drawable check;
    private Drawable selectionArrow;
    private Drawable skipArrowUp;
    private Drawable skipArrowDown;
    private Drawable upNextTriangle;
    private EventDataUpdateReceiver eventReceiver = null;
    private ScheduleUpdateReceiver scheduleReceiver = null;
    private FrameLayout jumpToNowTop;
    private TextView jumpToNowTopText;
    private ImageView jumpToNowTopButton;
    private View jumpToNowTopButtonBackground;
    private FrameLayout jumpToNowBottom;
    private TextView jumpToNowBottomText;
    private ImageView jumpToNowBottomButton;
    private View jumpToNowBottomButtonBackground;
    private ImageView adBanner;
    private DateFormat shortTimeFormat;
    private MenuItem searchActionView = null;
    private Filter.FilterListener searchViewFilterListener = null;
    /**
     * -1 means no tab chosen yet, and loadData then picks one; otherwise 0 is personal, 1 is all
     * sessions and 2 is sessions with notes, always set through setActiveTab.
     */
    private int activeTab = -1;
    /**
     * Index in scheduleItems of the first row whose start time is after now, or -1 when there is
     * none; getView uses it to draw the up-next marker and the jump controls use it to scroll.
     */
    private int upNextPosition = -1;
    /**
     * Set by the scroll listener and by loadData, and applied to the views only when
     * updateJumpControlsVisibility runs.
     */
    private boolean shouldShowJumpControlsTop = true;
    private boolean shouldShowJumpControlsBottom = true;
    private boolean isSearchActive = false;
    /**
     * Lowercase collective name for sub-sessions, put into "[sub-sessions]" placeholders in the
     * toggle dialog and in the child count label.
     */
    private String childSessionsLabel = EventTerminologyHelper.INSTANCE.getSubSessionNameCollective(getApplicationManager()).toLowerCase();
    /**
     * Last submitted search text; read only while isSearchActive is true, so collapsing search
     * turns filtering off without clearing it.
     */
    private String activeSearchQuery = null;
    /**
     * Keyed by session id and rebuilt on every loadData; getView looks rows up here to decide on
     * parent toggles, parent titles and child counts.
     */
    private HashMap<Long, SessionRelationshipInfo> childSessionsMap = new HashMap<Long, SessionRelationshipInfo>();
    /**
     * The three queries below are built once in onActivityCreated with 0L as parameter 0, and
     * loadData replaces that parameter with each session's id before running them.
     */
    private CountQuery<Session> getChildSessions = null;
    private CountQuery<Session> getSelectedChildSessions = null;
    private Query<Session> getParentSession = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu would not be called, and the search, add
        // and filter items would not appear.
        setHasOptionsMenu(true);
        this.eventReceiver = new EventDataUpdateReceiver();
        this.scheduleReceiver = new ScheduleUpdateReceiver();

        // Reused for the jump control labels and the up-next time; loadData switches it to the
        // event's time zone when one is known.
        this.shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so a bare view is returned and none of
        // the view fields below get assigned.
        if(container == null) {
            return new View(getActivity()); //empty layout
        }

        View view = inflater.inflate(R.layout.fragment_schedule, container, false);

        this.mListView = (ListView) view.findViewById(R.id.scheduleListView);
        this.tabButtonPersonal = (ToggleButton) view.findViewById(R.id.scheduleTabButtonMySchedule);
        this.tabButtonAll = (ToggleButton) view.findViewById(R.id.scheduleTabButtonAllSessions);
        this.tabButtonNotes = (ToggleButton) view.findViewById(R.id.scheduleTabButtonMyNotes);
        this.noItems = (TextView) view.findViewById(R.id.scheduleNoItems);
        this.jumpToNowTop = (FrameLayout) view.findViewById(R.id.jumpToNowTop);
        this.jumpToNowTopText = (TextView) view.findViewById(R.id.jumpToNowTopText);
        this.jumpToNowTopButton = (ImageView) view.findViewById(R.id.jumpToNowTopButton);
        this.jumpToNowTopButtonBackground = (View) view.findViewById(R.id.jumpToNowTopButtonBackground);
        this.jumpToNowBottom = (FrameLayout) view.findViewById(R.id.jumpToNowBottom);
        this.jumpToNowBottomText = (TextView) view.findViewById(R.id.jumpToNowBottomText);
        this.jumpToNowBottomButton = (ImageView) view.findViewById(R.id.jumpToNowBottomButton);
        this.jumpToNowBottomButtonBackground = (View) view.findViewById(R.id.jumpToNowBottomButtonBackground);
        this.adBanner = (ImageView) view.findViewById(R.id.adbanner);


        // All three tabs share this pattern: tapping an already checked toggle unchecks it, so the
        // else branch re-checks it and one tab always stays selected. A real switch sets
        // reinitAdapter so loadData builds a fresh adapter for the new row set.
        this.tabButtonPersonal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton button = (ToggleButton) v;
                if(button.isChecked()) {
                    setActiveTab(0);
                    ScheduleFragment.this.reinitAdapter = true;
                    ScheduleFragment.this.loadData();
                } else {
                    button.setChecked(true);
                }
            }
        });

        String allSessionsTabLabel = getString(R.string.ScheduleTabAllSessions);
        // The label resource holds a "[Sessions]" placeholder that is replaced with the event's
        // own collective name for sessions.
        allSessionsTabLabel = allSessionsTabLabel.replace("[Sessions]", EventTerminologyHelper.INSTANCE.getSessionName(getApplicationManager(), TerminologyStyle.COLLECTIVE));

        this.tabButtonAll.setTextOff(allSessionsTabLabel);
        this.tabButtonAll.setTextOn(allSessionsTabLabel);
        this.tabButtonAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton button = (ToggleButton) v;
                if(button.isChecked()) {
                    setActiveTab(1);
                    ScheduleFragment.this.reinitAdapter = true;
                    ScheduleFragment.this.loadData();
                } else {
                    button.setChecked(true);
                }
            }
        });

        this.tabButtonNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton button = (ToggleButton) v;
                if(button.isChecked()) {
                    setActiveTab(2);
                    ScheduleFragment.this.reinitAdapter = true;
                    ScheduleFragment.this.loadData();
                } else {
                    button.setChecked(true);
                }
            }
        });

        // Clearing the transformation method shows the tab labels exactly as set, with no text
        // transform applied by the button.
        this.tabButtonPersonal.setTransformationMethod(null);
        this.tabButtonAll.setTransformationMethod(null);
        this.tabButtonNotes.setTransformationMethod(null);

        // The id and kind of the tapped row come from tags that getView puts on every row view,
        // not from the position. In tablet mode the adapter's selection is updated so the arrow
        // moves to this row before the detail pane opens.
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Long itemId = (Long) itemView.getTag(R.id.scheduleListItemId);
                Boolean isAppointment = (Boolean) itemView.getTag(R.id.scheduleListItemIsAppointment);

                // Appointment and session ids can be the same number, so the isAppointment tag
                // decides which detail screen opens; a row without an id tag does nothing.
                if(itemId != null && isAppointment != null && isAppointment) {
                    if(getApplicationManager().isTabletMode()) {
                        adapter.selectedId = itemId;
                        adapter.selectedItemIsAppointment = true;
                        adapter.notifyDataSetChanged();
                    }

                    openAppointmentDetails(itemId);
                } else if(itemId != null) {
                    if(getApplicationManager().isTabletMode()) {
                        adapter.selectedId = itemId;
                        adapter.selectedItemIsAppointment = false;
                        adapter.notifyDataSetChanged();
                    }

                    openSessionDetails(itemId);
                }
            }
        });

        this.mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no upcoming row both controls are hidden; the early return skips
                // updateJumpControlsVisibility, so a control already showing stays until a later
                // call hides it.
                if(ScheduleFragment.this.upNextPosition == -1) {
                    ScheduleFragment.this.shouldShowJumpControlsTop = false;
                    ScheduleFragment.this.shouldShowJumpControlsBottom = false;
                    return;
                }

                //If "Up Next" item is above top of visible area
                if (ScheduleFragment.this.upNextPosition < firstVisibleItem) {
                    ScheduleFragment.this.shouldShowJumpControlsTop = true;
                    ScheduleFragment.this.shouldShowJumpControlsBottom = false;
                }
                //If "Up Next" item is below last visible position
                else if(ScheduleFragment.this.upNextPosition >= (firstVisibleItem + visibleItemCount)) {
                    ScheduleFragment.this.shouldShowJumpControlsTop = false;
                    ScheduleFragment.this.shouldShowJumpControlsBottom = true;
                }
                //If "Up Next" item is visible
                else {
                    ScheduleFragment.this.shouldShowJumpControlsTop = false;
                    ScheduleFragment.this.shouldShowJumpControlsBottom = false;
                }

                updateJumpControlsVisibility();
            }
        });

        // Both jump controls scroll to the same up-next row. The flags are cleared first, and the
        // onScroll calls fired during the smooth scroll apply them and hide the control.
        this.jumpToNowTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldShowJumpControlsTop = false;
                shouldShowJumpControlsBottom = false;
                mListView.smoothScrollToPosition(ScheduleFragment.this.upNextPosition);
            }
        });

        this.jumpToNowBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldShowJumpControlsTop = false;
                shouldShowJumpControlsBottom = false;
                mListView.smoothScrollToPosition(ScheduleFragment.this.upNextPosition);
            }
        });

        // Inherited filter panel views are bound only after the list and tab controls exist.
        assignFilterPanelViews(view);
        setUpFilterControls();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Drawables and queries need a live activity and DAO session; without an activity nothing
        // is prepared here.
        if(getActivity() == null) {
            return;
        }

        // These drawables are tinted with the branding color in onResume, not here, so a changed
        // branding color is applied again each time the fragment resumes.
        this.unselected = ContextCompat.getDrawable(getActivity(), R.drawable.schedule_unselected);
        this.selected = ContextCompat.getDrawable(getActivity(), R.drawable.schedule_selected);
        this.parentUnselected = ContextCompat.getDrawable(getActivity(), R.drawable.parent_session_unselected);
        this.parentSelected = ContextCompat.getDrawable(getActivity(), R.drawable.parent_session_selected);
        this.check = ContextCompat.getDrawable(getActivity(), R.drawable.check_simple);
        this.selectionArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_arrow_right);
        this.skipArrowUp = ContextCompat.getDrawable(getActivity(), R.drawable.skip_up);
        this.skipArrowDown = ContextCompat.getDrawable(getActivity(), R.drawable.skip_down);
        this.upNextTriangle = ContextCompat.getDrawable(getActivity(), R.drawable.schedule_comingup_arrow);

        SessionDao sessionDao = getApplicationManager().getDaoSession().getSessionDao();
        // Counts active sessions whose parent is the session set as parameter 0; together with the
        // next query it gives the "selected of total" child figures shown on parent rows.
        this.getChildSessions = sessionDao.queryBuilder()
            .where(SessionDao.Properties.ParentSessionId.eq(0L),
                   SessionDao.Properties.IsActive.eq(true)
            )
            .buildCount();

        // Same as the query above, limited to children whose interest level is 1, meaning picked
        // by the user.
        this.getSelectedChildSessions = sessionDao.queryBuilder()
            .where(SessionDao.Properties.ParentSessionId.eq(0L),
                   SessionDao.Properties.IsActive.eq(true),
                   SessionDao.Properties.InterestLevel.eq(1)
            )
            .buildCount();

        // Fetches one active session by id (parameter 0), and only its name is used, as the parent
        // title on child rows.
        this.getParentSession = sessionDao.queryBuilder()
                .where(SessionDao.Properties.Id.eq(0L),
                        SessionDao.Properties.IsActive.eq(true)
                )
                .build();

        ((BaseActivity) getActivity()).loadBannerAd(getApplicationManager().getSelectedEvent(), null, this.adBanner, "Schedule", "banner");
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getActivity() == null) {
            return;
        }

        // Registered here and unregistered in onPause, so schedule and event updates are handled
        // only while the fragment is resumed.
        getActivity().registerReceiver(this.eventReceiver, new IntentFilter("RD_Palermo_EventDetailsUpdated"));
        getActivity().registerReceiver(this.scheduleReceiver, new IntentFilter("RD_Palermo_ScheduleUpdated"));

        if(getApplicationManager().getSelectedEvent() != null) {

            Analytics.logEvent_schedule_opened(getApplicationManager().getSelectedEvent());
        }

        // The same branding color tints the shared drawables and the backgrounds of both jump
        // controls, so the controls and the rows' markers match.
        int brandingColor = getBrandingColor();
        this.selected.setColorFilter(brandingColor, Mode.SRC_ATOP);
        this.parentSelected.setColorFilter(brandingColor, Mode.SRC_ATOP);
        this.check.setColorFilter(brandingColor, Mode.SRC_ATOP);
        this.selectionArrow.setColorFilter(brandingColor, Mode.SRC_ATOP);
        this.skipArrowUp.setColorFilter(brandingColor, Mode.SRC_ATOP);
        this.skipArrowDown.setColorFilter(brandingColor, Mode.SRC_ATOP);
        this.upNextTriangle.setColorFilter(brandingColor, Mode.SRC_ATOP);
        this.jumpToNowTopText.getBackground().setColorFilter(brandingColor, Mode.SRC_ATOP);
        this.jumpToNowBottomText.getBackground().setColorFilter(brandingColor, Mode.SRC_ATOP);
        this.jumpToNowTopButtonBackground.getBackground().setColorFilter(brandingColor, Mode.SRC_ATOP);
        this.jumpToNowBottomButtonBackground.getBackground().setColorFilter(brandingColor, Mode.SRC_ATOP);

        // Jump buttons are given the freshly tinted arrows on every resume.
        this.jumpToNowTopButton.setImageDrawable(skipArrowUp);
        this.jumpToNowBottomButton.setImageDrawable(skipArrowDown);

        // loadTags must come first: it creates the filter panel adapter, and loadData returns
        // early while that adapter is null.
        loadTags();
        loadData();
    }

    @Override
    public void onPause() {
    	if(getActivity() == null) {
    		return;
    	}
    	
        // Pairs with the registerReceiver calls in onResume; each receiver is registered exactly
        // once per resume.
        getActivity().unregisterReceiver(this.eventReceiver);
        getActivity().unregisterReceiver(this.scheduleReceiver);
        // Closes the Flurry timed event named "Schedule".
        FlurryAgent.endTimedEvent("Schedule");
        super.onPause();
    }

    @Override
    public void loadData() {
        if(getActivity() == null) {
            return;
        }

        // Formats the jump labels and the up-next time in the event's zone; when the event has no
        // zone the previous zone stays in place.
        if(getApplicationManager().getSelectedEvent() != null && getApplicationManager().getSelectedEvent().getTimeZone() != null) {
            this.shortTimeFormat.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
        }

        SessionDao sessionDao = getApplicationManager().getDaoSession().getSessionDao();
        AppointmentDao appointmentDao = getApplicationManager().getDaoSession().getAppointmentDao();
        WhereCondition whereCondition;
        ArrayList<WhereCondition> whereConditionList = new ArrayList<WhereCondition>();

        // Filter selections live in this adapter, so without it the queries below cannot be built
        // and nothing is shown.
        if(filterPanelAdapter == null) {
            Log.e(TAG, "FilterPanelAdapter was null");
            return;
        }

        //Handle display of snack bar
        if(filterPanelAdapter.selectedItems.size() > 0) {
            //show snackbar if it's hidden
            if(snackbar.getVisibility() == View.GONE) {
                openSnackbar();
            }
        } else {
            if(snackbar.getVisibility() == View.VISIBLE) {
                closeSnackbar();
            }
        }

        //Group selected tag ids by their tag group
        Set<Map.Entry<Long, FilterListItem>> filterSelections = filterPanelAdapter.selectedItems.entrySet();
        // Groups the selected tag ids by tag group. Example: tags 5 and 7 in group 2 and tag 9 in
        // group 3 give {2: [5, 7], 3: [9]}.
        Map<Long, List<Long>> groupedTags = new HashMap<Long, List<Long>>();

        for(Map.Entry<Long, FilterListItem> me : filterSelections) {
            Long tagId = me.getKey();
            Long tagGroupId = me.getValue().getTagGroupId();

            if(groupedTags.containsKey(tagGroupId)) {
                groupedTags.get(tagGroupId).add(tagId);
            } else {
                List<Long> arr = new ArrayList<Long>();
                arr.add(tagId);

                groupedTags.put(tagGroupId, arr);
            }
        }

        Set<Entry<Long, List<Long>>> groupedTagEntries = groupedTags.entrySet();

        // Personal tab: active sessions of this event with interest level 1, leaving out any
        // session whose id appears as some session's ParentSessionId, so parent sessions never
        // appear here themselves.
        QueryBuilder<Session> selectedSessionsQueryBuilder = sessionDao.queryBuilder()
            .where(SessionDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                   SessionDao.Properties.InterestLevel.eq(1),
                   SessionDao.Properties.IsActive.eq(true),
                   new WhereCondition.StringCondition(SessionDao.Properties.Id.columnName + " NOT IN ( SELECT " + SessionDao.Properties.ParentSessionId.columnName + " FROM SESSION ) ")
            );

        // All-sessions tab: every active session of the event, narrowed below to top-level ones
        // unless a search is running.
        QueryBuilder<Session> allSessionsQueryBuilder = sessionDao.queryBuilder()
            .where(SessionDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                   SessionDao.Properties.IsActive.eq(true)
            );

        //Omit child sessions if we're not in search mode
        if(!this.isSearchActive) {
            allSessionsQueryBuilder.whereOr(
                SessionDao.Properties.ParentSessionId.isNull(),
                SessionDao.Properties.ParentSessionId.eq(0L)
            );
        }

        // Notes tab: active sessions whose notes are neither null nor empty.
        QueryBuilder<Session> sessionsWithNotesQueryBuilder = sessionDao.queryBuilder()
            .where(SessionDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                   SessionDao.Properties.IsActive.eq(true),
                   SessionDao.Properties.Notes.isNotNull(),
                   SessionDao.Properties.Notes.notEq("")
            );

        // Appointments of the event; these are merged into the personal and all-sessions lists
        // further down.
        QueryBuilder<Appointment> appointmentsQueryBuilder = appointmentDao.queryBuilder()
            .where(AppointmentDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                   AppointmentDao.Properties.IsActive.eq(true)
            );

        //Go through all tag groups and establish conditions
        for(Entry<Long, List<Long>> groupedTagEntry : groupedTagEntries) {
            ArrayList<WhereCondition> whereConditions = new ArrayList<WhereCondition>();

            if(groupedTagEntry.getValue() != null) {
                for (Long tagId : groupedTagEntry.getValue()) {
                    whereConditions.add(new WhereCondition.StringCondition(SessionDao.Properties.Id.columnName + " IN (SELECT " + SessionTagDao.Properties.SessionId.columnName + " FROM SESSION_TAG WHERE " + SessionTagDao.Properties.TagId.columnName + " = " + tagId + ")"));
                }
            }

            // greenDAO's or() takes two conditions plus varargs, so groups of one, two and three
            // or more tags are handled apart. Example: [c0, c1, c2] gives or(c0, c1, [c2]),
            // because the clone drops the first two entries.
            if (whereConditions.size() == 1) {
                whereConditionList.add(whereConditions.get(0));
            } else if (whereConditions.size() == 2) {
                // Built through allSessionsQueryBuilder, but the result is a plain WhereCondition,
                // and it is applied to all four builders below.
                whereConditionList.add(allSessionsQueryBuilder.or(whereConditions.get(0), whereConditions.get(1)));
            } else if (whereConditions.size() >= 3) {
                ArrayList<WhereCondition> whereConditionsClone = (ArrayList<WhereCondition>) whereConditions.clone();
                whereConditionsClone.remove(0); //first entry
                whereConditionsClone.remove(0); //now the first entry is what was originally the second entry

                whereConditionList.add(allSessionsQueryBuilder.or(whereConditions.get(0), whereConditions.get(1), whereConditionsClone.toArray(new WhereCondition[0])));
            }
        }

        //If at least one filter selected, apply filtering conditions to queries
        if(whereConditionList.size() == 1) {
            whereCondition = whereConditionList.get(0);

            selectedSessionsQueryBuilder.where(whereCondition);
            allSessionsQueryBuilder.where(whereCondition);
            sessionsWithNotesQueryBuilder.where(whereCondition);
            appointmentsQueryBuilder.where(whereCondition);
        } else if(whereConditionList.size() >= 2) {
            // where() also wants one condition plus varargs, so the first condition is passed
            // alone and the clone holds the rest.
            ArrayList<WhereCondition> whereConditionListClone = (ArrayList<WhereCondition>) whereConditionList.clone();
            whereConditionListClone.remove(0);

            selectedSessionsQueryBuilder.where(whereConditionList.get(0), whereConditionListClone.toArray(new WhereCondition[0]));
            allSessionsQueryBuilder.where(whereConditionList.get(0), whereConditionListClone.toArray(new WhereCondition[0]));
            sessionsWithNotesQueryBuilder.where(whereConditionList.get(0), whereConditionListClone.toArray(new WhereCondition[0]));
            appointmentsQueryBuilder.where(whereConditionList.get(0), whereConditionListClone.toArray(new WhereCondition[0]));
        }

        List<Object> sessions;
        // On first load the personal tab is chosen when the user has picked sessions or has
        // appointments; otherwise the all-sessions tab opens.
        if(this.activeTab == -1) {
            if((selectedSessionsQueryBuilder.count() > 0) || (appointmentsQueryBuilder.count() > 0)) {
                sessions = new ArrayList<Object>(selectedSessionsQueryBuilder.list());
                setActiveTab(0);
            } else {
                sessions = new ArrayList<Object>(allSessionsQueryBuilder.list());
                setActiveTab(1);
            }
        } else {
            // setActiveTab is called even when the tab is unchanged, so the toggle colors match
            // activeTab after every reload.
            if(this.activeTab == 0) {
                sessions = new ArrayList<Object>(selectedSessionsQueryBuilder.list());
                setActiveTab(0);
            } else if(this.activeTab == 2) {
                sessions = new ArrayList<Object>(sessionsWithNotesQueryBuilder.list());
                setActiveTab(2);
            } else {
                sessions = new ArrayList<Object>(allSessionsQueryBuilder.list());
                setActiveTab(1);
            }
        }

        // Appointments are added only without tag filters and never to the notes tab; with a
        // filter active the appointment list itself is not shown.
        if((filterPanelAdapter.selectedItems.size() == 0) && (this.activeTab != 2)) {
            sessions.addAll(appointmentsQueryBuilder.list());
        }

        //If search query active, filter loaded items list by submitted value
        if(this.isSearchActive && !TextUtils.isEmpty(this.activeSearchQuery)) {
            // Cleared and refilled rather than replaced, because the adapter holds this same list
            // object.
            this.scheduleItems.clear();

            for(Object item : sessions) {
                String key = item.toString();

                if(key != null && key.contains(this.activeSearchQuery.toLowerCase(Locale.getDefault()))) {
                    this.scheduleItems.add(item);
                }
            }
        } else {
            this.scheduleItems.clear();
            this.scheduleItems.addAll(sessions);
        }

        // Sorted by start time, then by name, so the up-next search below can stop at the first
        // future row.
        Collections.sort(this.scheduleItems, new ScheduleItemsComparator());

        //Get child sessions information
        this.childSessionsMap.clear();
        try {
            for(Object scheduleItem : this.scheduleItems) {
                if(!(scheduleItem instanceof Session)) {
                    continue;
                }

                Session session = (Session) scheduleItem;
                // The shared count queries are retargeted to this session before counting its
                // children.
                this.getChildSessions.setParameter(0, session.getId());
                this.getSelectedChildSessions.setParameter(0, session.getId());
                String parentSessionName = null;

                // Parent names are looked up only for sessions with a positive ParentSessionId,
                // which in practice happens only while searching, since the tab queries otherwise
                // load top-level sessions.
                if(session.getParentSessionId() != null && session.getParentSessionId() > 0) {
                    this.getParentSession.setParameter(0, session.getParentSessionId());
                    Session parentSession = this.getParentSession.unique();

                    if(parentSession != null) {
                        parentSessionName = parentSession.getName();
                    }
                }

                SessionRelationshipInfo sessionRelationshipInfo = new SessionRelationshipInfo(session.getId(), this.getChildSessions.count(), this.getSelectedChildSessions.count(), parentSessionName);

                this.childSessionsMap.put(session.getId(), sessionRelationshipInfo);
            }
        } catch(Exception e) {
            Log.e("ScheduleFragment", "Failed to build child sessions information: " + e.getMessage());
        }

        // A new adapter is built when none exists or a tab switch asked for one, and the tablet
        // selection id is carried over; otherwise the current adapter refreshes its featured tags
        // and date formats and redraws.
        if(this.adapter == null || this.reinitAdapter) {
            long selectedId = (this.adapter != null)?(this.adapter.selectedId):(-1);

            this.adapter = new ScheduleAdapter(getActivity(), R.layout.listitem_schedule, this.scheduleItems);
            this.adapter.selectedId = selectedId;
            this.adapter.updateFeaturedItems();
            this.mListView.setAdapter(this.adapter);
            this.reinitAdapter = false;
        } else {
            this.adapter.updateFeaturedItems();
            this.adapter.setTimeZone();
            this.adapter.notifyDataSetChanged();
        }

        //If schedule has items, make sure list is showing and update info for next upcoming item
        if(this.scheduleItems.size() > 0) {
            // Reset first so an old index never outlives the rows it pointed at.
            this.upNextPosition = -1;

            if(scheduleItems != null && scheduleItems.size() > 0) {

                Date now = new Date();

                // Finds the first row starting after now; rows with no start time are skipped.
                // Example: at 10:30 with rows at 9:00, 10:00 and 11:00, up-next is index 2.
                for(Object scheduleItem : scheduleItems) {
                    boolean isFutureDate = false;
                    Date date = null;

                    if(scheduleItem instanceof Session) {
                        Session s = (Session) scheduleItem;
                        date = s.getStartTime();
                    } else if(scheduleItem instanceof Appointment) {
                        Appointment a = (Appointment) scheduleItem;
                        date = a.getStartTime();
                    }

                    if(date != null) {
                        isFutureDate = date.after(now);
                    }

                    if(isFutureDate) {
                        this.upNextPosition = scheduleItems.indexOf(scheduleItem);
                        break;
                    }
                }
            }

            // Same rule as onScroll, using the list's current first and last visible positions, so
            // the jump controls are right before any scroll happens.
            int firstVisisble = this.mListView.getFirstVisiblePosition();
            int lastVisible = this.mListView.getLastVisiblePosition();

            if(this.upNextPosition == -1) {
                this.shouldShowJumpControlsTop = false;
                this.shouldShowJumpControlsBottom = false;
            } else if((this.upNextPosition >= firstVisisble) && (this.upNextPosition <= lastVisible)) {
                this.shouldShowJumpControlsTop = false;
                this.shouldShowJumpControlsBottom = false;
            } else if(this.upNextPosition > lastVisible){
                this.shouldShowJumpControlsTop = false;
                this.shouldShowJumpControlsBottom = true;
            } else if (this.upNextPosition < firstVisisble) {
                this.shouldShowJumpControlsTop = true;
                this.shouldShowJumpControlsBottom = false;
            }

            this.noItems.setVisibility(View.GONE);
            this.mListView.setVisibility(View.VISIBLE);
        } else {
            // The empty text depends on why the list is empty: a search with no match, or a tab
            // with no rows, each with "[sessions]" filled in with the event's term.
            if(this.isSearchActive) {
                this.noItems.setText(this.getString(R.string.ScheduleNoResults).replace("[sessions]", EventTerminologyHelper.INSTANCE.getSessionName(getActivity(), TerminologyStyle.COLLECTIVE).toLowerCase()));
            } else {
                switch (this.activeTab) {
                    case 0:
                        this.noItems.setText(this.getString(R.string.ScheduleNoItemsPersonal).replace("[sessions]", EventTerminologyHelper.INSTANCE.getSessionName(getActivity(), TerminologyStyle.COLLECTIVE).toLowerCase()));
                        break;
                    case 1:
                        this.noItems.setText(this.getString(R.string.ScheduleNoItemsAll).replace("[sessions]", EventTerminologyHelper.INSTANCE.getSessionName(getActivity(), TerminologyStyle.COLLECTIVE).toLowerCase()));
                        break;
                    case 2:
                        this.noItems.setText(this.getString(R.string.ScheduleNoItemsNotes).replace("[sessions]", EventTerminologyHelper.INSTANCE.getSessionName(getActivity(), TerminologyStyle.COLLECTIVE).toLowerCase()));
                        break;
                    default:
                        break;
                }
            }

            this.mListView.setVisibility(View.GONE);
            this.noItems.setVisibility(View.VISIBLE);
        }

        //Check if there are any tags selectable at all and disable filtering option if not
        setFilterMenuItemVisibility();
        updateJumpControlsVisibility();
    }

    private void loadTags() {
        // Tags belong to the selected event, so nothing is loaded without one.
        if (getActivity() == null || getApplicationManager().getSelectedEvent() == null) {
            return;
        }
        // Filter rows are rebuilt from scratch on every call, so tags that fall out of use
        // disappear from the panel.
        filterListItems.clear();

        DaoSession daoSession = getApplicationManager().getDaoSession();

        //Add session filtering tags
        List<TagGroup> tagGroups = daoSession.getTagGroupDao().queryBuilder()
                .where(TagGroupDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                        TagGroupDao.Properties.ItemType.eq("session")
                )
                .orderAsc(TagGroupDao.Properties.SortOrder)
                .list();

        for (TagGroup tagGroup : tagGroups) {
            List<Tag> tags = tagGroup.getTags();

            //Sort tags by label
            Collections.sort(tags, new Comparator<Tag>() {
                @Override
                public int compare(Tag lhs, Tag rhs) {
                    String left = !TextUtils.isEmpty(lhs.getSortLabel()) ? lhs.getSortLabel() : lhs.getName();
                    String right = !TextUtils.isEmpty(rhs.getSortLabel()) ? rhs.getSortLabel() : rhs.getName();

                    return left.compareToIgnoreCase(right);
                }
            });

            if (!tags.isEmpty()) {
                List<Tag> unusedTags = new ArrayList<>();

                //Collect the tags that are not used by any active session
                for (Tag tag : tags) {
                    QueryBuilder<SessionTag> sessionTagQueryBuilder = daoSession.getSessionTagDao().queryBuilder()
                        .where(SessionTagDao.Properties.TagId.eq(tag.getId()));

                    sessionTagQueryBuilder.join(SessionTagDao.Properties.SessionId, Session.class, SessionDao.Properties.Id)
                        .where(SessionDao.Properties.IsActive.eq(true));


                    if (sessionTagQueryBuilder.count() == 0) {
                        unusedTags.add(tag);
                    }
                }

                //Remove any tags that don't actually have sessions associated with them
                tags.removeAll(unusedTags);

                //If any tags left, add tag category and tags to filter list adapter
                if (!tags.isEmpty()) {
                    // Each group that still has tags gets a heading row followed by its tags, in
                    // the sorted order.
                    filterListItems.add(new FilterListItem(tagGroup.getName(), "heading", null, null));

                    for (Tag t : tags) {
                        // A tag stays checked when the existing panel adapter already holds it as
                        // selected, so reloading tags keeps the user's filters.
                        filterListItems.add(new FilterListItem(t.getName(), "item", t.getId(), t.getGroupId(), ((filterPanelAdapter != null) && filterPanelAdapter.selectedItems.containsKey(t.getId()))?(true):(false)));
                    }
                }
            }
        }

        //Update view with received filter groups
        if (this.filterPanelAdapter == null) {
            this.filterPanelAdapter = new FilterPanelAdapter(getActivity(), R.layout.listitem_filter, this.filterListItems);
            this.filterListView.setAdapter(this.filterPanelAdapter);
        } else {
            this.filterPanelAdapter.notifyDataSetChanged();
        }

        setFilterMenuItemVisibility();
    }

    private void updateJumpControlsVisibility() {
        // Each control is animated only when it goes from GONE to visible, so repeated onScroll
        // calls with the same state do not restart the animation.
        int visibility = this.jumpToNowTop.getVisibility();

        if(this.shouldShowJumpControlsTop && (visibility == View.GONE)) {
            // The label shows the current time in the event's zone, as set on shortTimeFormat by
            // loadData.
            this.jumpToNowTopText.setText(this.shortTimeFormat.format(new Date()));
            this.jumpToNowTop.setVisibility(View.VISIBLE);

            // The control slides in from 80 dp to the right while fading in, both over 500 ms;
            // hiding, further down, is immediate.
            float dp = Tools.convertDipsIntoPx(getActivity(), 80);
            ObjectAnimator slideInAnimation = ObjectAnimator.ofFloat(this.jumpToNowTop, View.TRANSLATION_X, dp, 0);
            ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(this.jumpToNowTop, View.ALPHA, 0f, 1f);
            AnimatorSet slideIn = new AnimatorSet();
            slideIn.playTogether(slideInAnimation, fadeInAnimation);
            slideIn.setDuration(500);
            slideIn.start();
        } else if(!this.shouldShowJumpControlsTop && (visibility == View.VISIBLE)) {
            this.jumpToNowTop.setVisibility(View.GONE);
        }

        visibility = this.jumpToNowBottom.getVisibility();

        if(this.shouldShowJumpControlsBottom && (visibility == View.GONE)) {
            this.jumpToNowBottomText.setText(this.shortTimeFormat.format(new Date()));
            this.jumpToNowBottom.setVisibility(View.VISIBLE);

            float dp = Tools.convertDipsIntoPx(getActivity(), 80);
            ObjectAnimator slideInAnimation = ObjectAnimator.ofFloat(this.jumpToNowBottom, View.TRANSLATION_X, dp, 0);
            ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(this.jumpToNowBottom, View.ALPHA, 0f, 1f);
            AnimatorSet slideIn = new AnimatorSet();
            slideIn.playTogether(slideInAnimation, fadeInAnimation);
            slideIn.setDuration(500);
            slideIn.start();
        } else if(!this.shouldShowJumpControlsBottom && (visibility == View.VISIBLE)) {
            this.jumpToNowBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Checks exactly one of the three toggles, gives it the branding tint and bold white text, and
     * clears tint and bold from the other two. An id other than 0, 1 or 2 leaves the buttons as
     * they are but is still stored.
     */
    private void setActiveTab(int tabId) {
        // With no activity the colors cannot be resolved, so neither the buttons nor activeTab
        // change.
        if(getActivity() == null) {
            return;
        }

        int selectedColor = 0xFFFFFFFF;
        int notSelectedColor = ContextCompat.getColor(getActivity(), R.color.MaterialDisabledTextColor);

        switch(tabId) {
            case 0: //personal
                this.tabButtonPersonal.setChecked(true);
                this.tabButtonAll.setChecked(false);
                this.tabButtonNotes.setChecked(false);

                this.tabButtonPersonal.getBackground().setColorFilter(this.getBrandingColor(), Mode.SRC_ATOP);
                this.tabButtonAll.getBackground().setColorFilter(null);
                this.tabButtonNotes.getBackground().setColorFilter(null);

                this.tabButtonPersonal.setTextColor(selectedColor);
                this.tabButtonPersonal.setTypeface(null, Typeface.BOLD);
                this.tabButtonAll.setTextColor(notSelectedColor);
                this.tabButtonAll.setTypeface(null, Typeface.NORMAL);
                this.tabButtonNotes.setTextColor(notSelectedColor);
                this.tabButtonNotes.setTypeface(null, Typeface.NORMAL);
                break;
            case 1: //all
                this.tabButtonPersonal.setChecked(false);
                this.tabButtonAll.setChecked(true);
                this.tabButtonNotes.setChecked(false);

                this.tabButtonAll.getBackground().setColorFilter(this.getBrandingColor(), Mode.SRC_ATOP);
                this.tabButtonPersonal.getBackground().setColorFilter(null);
                this.tabButtonNotes.getBackground().setColorFilter(null);

                this.tabButtonAll.setTextColor(selectedColor);
                this.tabButtonAll.setTypeface(null, Typeface.BOLD);
                this.tabButtonPersonal.setTextColor(notSelectedColor);
                this.tabButtonPersonal.setTypeface(null, Typeface.NORMAL);
                this.tabButtonNotes.setTextColor(notSelectedColor);
                this.tabButtonNotes.setTypeface(null, Typeface.NORMAL);
                break;
            case 2: //notes
                this.tabButtonNotes.setChecked(true);
                this.tabButtonPersonal.setChecked(false);
                this.tabButtonAll.setChecked(false);

                this.tabButtonNotes.getBackground().setColorFilter(this.getBrandingColor(), Mode.SRC_ATOP);
                this.tabButtonPersonal.getBackground().setColorFilter(null);
                this.tabButtonAll.getBackground().setColorFilter(null);

                this.tabButtonNotes.setTextColor(selectedColor);
                this.tabButtonNotes.setTypeface(null, Typeface.BOLD);
                this.tabButtonPersonal.setTextColor(notSelectedColor);
                this.tabButtonPersonal.setTypeface(null, Typeface.NORMAL);
                this.tabButtonAll.setTextColor(notSelectedColor);
                this.tabButtonAll.setTypeface(null, Typeface.NORMAL);
                break;
        }

        this.activeTab = tabId;
    }

    /**
     * On phones the session opens in its own activity; in tablet mode it opens in the detail pane,
     * and an existing session detail fragment is reused there.
     */
    private void openSessionDetails(long sessionId) {
        Event selectedEvent = getApplicationManager().getSelectedEvent();
        if(getActivity() == null || selectedEvent == null) {
            return;
        }

        if(!getApplicationManager().isTabletMode()) {
            Intent intent = new Intent(getActivity(), SessionDetailActivity.class);
            intent.putExtra("SessionID", sessionId);
            intent.putExtra("ContextEventID", selectedEvent.getId());
            startActivity(intent);
        } else {
            //Check if detail fragment is already in use
            SessionDetailFragment f = (SessionDetailFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SessionDetailFragment");

            // Creates the detail fragment with the session and event ids and swaps it into the
            // detail pane, replacing whatever was there before.
            if(f == null) {
                //If not, create it
                SessionDetailFragment detailsFragment = new SessionDetailFragment();
                Bundle arguments = new Bundle();
                arguments.putLong("SessionID", sessionId);
                arguments.putLong("ContextEventID", selectedEvent.getId());
                detailsFragment.setArguments(arguments);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragmentStub, detailsFragment, "SessionDetailFragment")
                        .commit();
            } else {
                //If already in use, set new sessionId to get updated details
                f.setSessionId(sessionId);
                f.loadDetails();
            }
        }
    }
    /**
     * Same routing as openSessionDetails for appointments, except the tablet fragment gets only
     * the appointment id in its arguments.
     */
    private void openAppointmentDetails(long appointmentId) {
        Event selectedEvent = getApplicationManager().getSelectedEvent();
        if(selectedEvent == null) {
            return;
        }

        if(!getApplicationManager().isTabletMode()) {
            Intent intent = new Intent(getActivity(), AppointmentDetailActivity.class);
            intent.putExtra("AppointmentID", appointmentId);
            intent.putExtra("ContextEventID", selectedEvent.getId());
            startActivity(intent);
        } else {
            //Check if detail fragment is already in use
            AppointmentDetailFragment f = (AppointmentDetailFragment) getActivity().getSupportFragmentManager().findFragmentByTag("AppointmentDetailFragment");

            if(f == null) {
                //If not, create it
                AppointmentDetailFragment detailsFragment = new AppointmentDetailFragment();
                Bundle arguments = new Bundle();
                arguments.putLong("AppointmentID", appointmentId);
                detailsFragment.setArguments(arguments);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragmentStub, detailsFragment, "AppointmentDetailFragment")
                        .commit();
            } else {
                //If already in use, set new appointmentId to get updated details
                f.setAppointmentId(appointmentId);
                f.loadDetails();
            }
        }
    }

    /**
     * Logs the change to analytics, then has the application manager store the new interest level
     * for this session in the selected event.
     */
    private void updateSessionSelection(Long sessionId, String sessionName, Integer newInterestLevel) {
        if (getApplicationManager().getSelectedEvent() == null) {
            return;
        }

        Analytics.logEvent_sessions_interestLevelChanged(getApplicationManager().getSelectedEvent(), sessionId, sessionName, newInterestLevel);
        getApplicationManager().updateSessionFlag(sessionId, getApplicationManager().getSelectedEvent().getId(), newInterestLevel);
    }

    /**
     * Applies one interest level to every active child of the parent in a single bulk call, so a
     * parent toggle picks or drops all its sub-sessions together.
     */
    private void updateChildSessionsSelection(Long parentSessionId, Integer newInterestLevel) {
        if (getApplicationManager().getSelectedEvent() == null) {
            return;
        }

        List<Session> childSessions = getApplicationManager().getDaoSession().getSessionDao()
            .queryBuilder()
            .where(SessionDao.Properties.ParentSessionId.eq(parentSessionId),
                   SessionDao.Properties.IsActive.eq(true)
            )
            .list();

        getApplicationManager().bulkUpdateSessionFlags(childSessions, parentSessionId, getApplicationManager().getSelectedEvent().getId(), newInterestLevel);
    }

    /**
     * Opens the search field in the action bar when the menu has been created; before that,
     * nothing happens.
     */
    @Override
    public void onSearchPressed() {
        if(this.searchActionView != null) {
            MenuItemCompat.expandActionView(this.searchActionView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The schedule menu supplies the search, add and filter items handled below.
        inflater.inflate(R.menu.schedule, menu);

        try {
            this.searchActionView = menu.findItem(R.id.search);
            SearchView searchView = (SearchView) this.searchActionView.getActionView();

            if(searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if((ScheduleFragment.this.adapter == null) || (ScheduleFragment.this.getActivity() == null))
                            return true;

                        ScheduleFragment.this.isSearchActive = true;
                        ScheduleFragment.this.activeSearchQuery = query;
                        ScheduleFragment.this.loadData();

                        //Hide keyboard
                        InputMethodManager inputManager = (InputMethodManager) ScheduleFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            inputManager.hideSoftInputFromWindow(ScheduleFragment.this.mListView.getWindowToken(), 0);
                        }

                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
            }

            //Catch closing of search view so we can undo filtering
            this.searchActionView.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if(ScheduleFragment.this.adapter != null) {
                        ScheduleFragment.this.isSearchActive = false;
                        ScheduleFragment.this.loadData();
                    }

                    return true;
                }
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    //Nothing to do here
                    return true;
                }
            });
        } catch(Exception e) {
            // A missing search item or an action view of another type ends here, and the schedule
            // still works without search.
            Log.e(TAG, "Unable to set up search view: " + e.getMessage());
            if(e.getMessage() == null) e.printStackTrace();
        }

        //Make menu available for updating later
        this.menu = menu;

        //Determine whether filtering options should be available
        setFilterMenuItemVisibility();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add opens the appointment editor with no extras; filter opens or closes the panel
        // depending on its current state.
        if(item.getItemId() == R.id.add) {
            startActivity(new Intent(getActivity(), AppointmentEditActivity.class));
        } else if(item.getItemId() == R.id.filter) {
            if(this.filterPanelOpen) {
                closeFilterPanel();
            } else {
                openFilterPanel();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Per-session child counts and parent name, built by loadData and read by getView.
     */
    private class SessionRelationshipInfo {
        public long sessionId = 0L;
        public long childSessions = 0L;
        public long selectedChildSessions = 0L;
        public String parentSessionName = null;

        public SessionRelationshipInfo(long sessionId, long childSessions, long selectedChildSessions, String parentSessionName) {
            this.sessionId = sessionId;
            this.childSessions = childSessions;
            this.selectedChildSessions = selectedChildSessions;
            this.parentSessionName = parentSessionName;
        }

        /**
         * A session counts as a parent only when it has at least one active child.
         */
        public boolean hasChildSessions() {
            return this.childSessions > 0L;
        }

        public boolean hasSelectedChildSessions() {
            return this.selectedChildSessions > 0L;
        }
    }

    /**
     * Reacts only to broadcasts for the selected event that report success; a missing EventID
     * reads as 0 and is compared against the event's id.
     */
    public class EventDataUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(getApplicationManager().getSelectedEvent() == null || intent.getLongExtra("EventID", 0) != getApplicationManager().getSelectedEvent().getId()) {
                return;
            }

            if(intent.getBooleanExtra("Success", false)) {
                // Only the adapter's date formatters are rebuilt, so a changed event time zone
                // applies to rows drawn afterwards.
                if(ScheduleFragment.this.adapter != null) ScheduleFragment.this.adapter.setTimeZone();
            }
        }
    }

    /**
     * A successful schedule update for the selected event reloads the whole list with the current
     * tab, filters and search.
     */
    public class ScheduleUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(getApplicationManager().getSelectedEvent() == null || intent.getLongExtra("EventID", 0) != getApplicationManager().getSelectedEvent().getId()) {
                return;
            }

            if(intent.getBooleanExtra("Success", false)) {
                loadData();
            }
        }
    }

    private class ScheduleItemsComparator implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {
            // Sessions and appointments are sorted together on the same keys.
            Date dlhs = null, drhs = null;
            String nlhs = null, nrhs = null;

            if(lhs instanceof Session) {
                dlhs = ((Session) lhs).getStartTime();
                nlhs = ((Session) lhs).getName().trim().toLowerCase();
            } else if(lhs instanceof Appointment) {
                dlhs = ((Appointment) lhs).getStartTime();
                nlhs = ((Appointment) lhs).getName().trim().toLowerCase();
            }
            if(rhs instanceof Session) {
                drhs = ((Session) rhs).getStartTime();
                nrhs = ((Session) rhs).getName().trim().toLowerCase();
            } else if(rhs instanceof Appointment) {
                drhs = ((Appointment) rhs).getStartTime();
                nrhs = ((Appointment) rhs).getName().trim().toLowerCase();
            }
            // An earlier start sorts first; when the start times are equal or missing, the
            // comparison falls back to the trimmed, lowercased names.
            if(dlhs != null && drhs != null && !dlhs.equals(drhs)) {
                return dlhs.compareTo(drhs);
            } else if(nlhs != null && nrhs != null) {
                return nlhs.compareToIgnoreCase(nrhs);
            } else {
                return compare(lhs.hashCode(), rhs.hashCode());
            }
        }
    }

    /**
     * Caches a row's child views on the row itself, so a recycled row skips the findViewById
     * calls.
     */
    private static class ScheduleItemViewHolder {
        ImageView toggle;
        TextView parentTitle;
        TextView title;
        TextView date;
        TextView location;
        TextView childSessionCount;
        TextView featured;
        ImageView arrow;
        TextView upNextTime;
        TextView upNextLabel;
        View upNextBar;
        View upNextDot;
        ImageView upNextBubbleTriangle;
        RelativeLayout upNext;
    }

    /**
     * This adapter draws both sessions and appointments. The list shown is the one passed to
     * super. items refers to that same list, and it is what updateFeaturedItems
     * walks.
     */
    private class ScheduleAdapter extends ArrayAdapter<Object> {
        private static final String TAG = "SchedFrag$Adap";
        public ArrayList<Object> items;
        private DateFormat dfDate;
        private DateFormat dfTime;
        private DateFormat dfDayOfWeek;
        /**
         * One builder reused for every row's date text; getView empties it first.
         */
        private StringBuilder sb;
        private LayoutInflater inflater;
        private final int resource;
        /**
         * Maps a session id to the name of its featured tag; sessions without one have no entry.
         */
        private LongSparseArray<String> featuredItems;
        /**
         * -1 means nothing is selected. selectedItemIsAppointment says whether the id is an
         * appointment or a session id, since both kinds can share a number.
         */
        public long selectedId = -1;
        private boolean selectedItemIsAppointment = false;
        private ArrayList<Object> filtered;

        private ScheduleAdapter(Context context, int resource, ArrayList<Object> items) {
            super(context, resource, items);
            this.resource = resource;
            this.items = items;
            this.featuredItems = new LongSparseArray<String>();
            this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.sb = new StringBuilder();
            // Builds the date formatters right away, so getView can format as soon as the adapter
            // exists.
            setTimeZone();
        }

        /**
         * Rebuilds all three formatters with default locale styles and moves them into the event's
         * zone when one is known, otherwise leaving the device zone.
         */
        public void setTimeZone() {
            this.dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
            this.dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
            this.dfDayOfWeek = new SimpleDateFormat("E", Locale.getDefault());

            if(getApplicationManager().getSelectedEvent() != null && getApplicationManager().getSelectedEvent().getTimeZone() != null) {
                this.dfDate.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
                this.dfTime.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
                this.dfDayOfWeek.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Session session;
            final Appointment appointment;
            // The shared builder still holds the previous row's text, so it is emptied before this
            // row's date is built.
            this.sb.setLength(0); //Reset the string builder
            FrameLayout v;

            // If the row cannot be fetched, a bare empty view is returned and the failure is
            // logged with its position, instead of the list failing.
            try {
                Object item = this.getItem(position);
                session = item instanceof Session?(Session)item:null;
                appointment = item instanceof Appointment?(Appointment)item:null;
            } catch (NullPointerException e) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from backing array (position: " + position + ")");

                if(getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Index out of bounds: " + e.getMessage());
                Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from backing array (position: " + position + ", size: " + this.items.size() + ")");

                if(getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            } catch (Exception e) {
                Log.e(TAG, "Unknown exception: " + e.getMessage());
                if(e.getMessage() == null) e.printStackTrace();
                Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from backing array: " + e.getMessage());

                if(getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            }


            // New rows wrap the inflated layout in a FrameLayout, so recycled rows can be cast
            // back to FrameLayout.
            if(convertView == null) {
                v = new FrameLayout(this.getContext());
                inflater.inflate(this.resource, v, true);
            } else {
                v = (FrameLayout) convertView;
            }

            ImageView toggle;
            TextView parentTitle;
            TextView title;
            TextView date;
            TextView location;
            TextView childSessionCount;
            TextView featured;
            ImageView arrow;
            TextView upNextTime;
            TextView upNextLabel;
            View upNextBar;
            View upNextDot;
            ImageView upNextBubbleTriangle;
            RelativeLayout upNext;

            //Load view if unavailable, otherwise load from ViewHolder
            if(v.getTag(R.id.viewHolder) == null) {
                toggle = (ImageView) v.findViewById(R.id.sessionToggle);
                parentTitle = (TextView) v.findViewById(R.id.parentSessionName);
                title = (TextView) v.findViewById(R.id.sessionName);
                date = (TextView) v.findViewById(R.id.sessionDate);
                location = (TextView) v.findViewById(R.id.sessionLocation);
                childSessionCount = (TextView) v.findViewById(R.id.childSessionCount);
                featured = (TextView) v.findViewById(R.id.featured);
                featured.getBackground().setColorFilter(getBrandingColor(), Mode.SRC_ATOP);
                featured.setTextColor(getBrandingColor());
                arrow = (ImageView) v.findViewById(R.id.selectionArrow);
                arrow.setImageDrawable(selectionArrow);
                upNextTime = (TextView) v.findViewById(R.id.upNextTime);
                upNextLabel = (TextView) v.findViewById(R.id.upNextLabel);
                upNextBar = (View) v.findViewById(R.id.upNextBar);
                upNextDot = (View) v.findViewById(R.id.upNextDot);
                upNextBubbleTriangle = (ImageView) v.findViewById(R.id.upNextTriangle);
                upNextBubbleTriangle.setImageDrawable(upNextTriangle);
                upNext = (RelativeLayout) v.findViewById(R.id.upNext);

                //Create and assign view holder
                ScheduleItemViewHolder viewHolder = new ScheduleItemViewHolder();

                viewHolder.toggle = toggle;
                viewHolder.parentTitle = parentTitle;
                viewHolder.title = title;
                viewHolder.date = date;
                viewHolder.location = location;
                viewHolder.childSessionCount = childSessionCount;
                viewHolder.featured = featured;
                viewHolder.arrow = arrow;
                viewHolder.upNextTime = upNextTime;
                viewHolder.upNextLabel = upNextLabel;
                viewHolder.upNextBar = upNextBar;
                viewHolder.upNextDot = upNextDot;
                viewHolder.upNextBubbleTriangle = upNextBubbleTriangle;
                viewHolder.upNext = upNext;

                v.setTag(R.id.viewHolder, viewHolder);
            } else {
                ScheduleItemViewHolder viewHolder = (ScheduleItemViewHolder) v.getTag(R.id.viewHolder);

                toggle = viewHolder.toggle;
                parentTitle = viewHolder.parentTitle;
                title = viewHolder.title;
                date = viewHolder.date;
                location = viewHolder.location;
                childSessionCount = viewHolder.childSessionCount;
                featured = viewHolder.featured;
                arrow = viewHolder.arrow;
                upNextTime = viewHolder.upNextTime;
                upNextLabel = viewHolder.upNextLabel;
                upNextBar = viewHolder.upNextBar;
                upNextDot = viewHolder.upNextDot;
                upNextBubbleTriangle = viewHolder.upNextBubbleTriangle;
                upNext = viewHolder.upNext;
            }

            //Get any additional loaded information
            final SessionRelationshipInfo sessionRelationshipInfo;
            // Appointments never have relationship info; a session may lack it when the child info
            // loop in loadData stopped early.
            if(session != null) {
                sessionRelationshipInfo = ScheduleFragment.this.childSessionsMap.get(session.getId());
            } else {
                sessionRelationshipInfo = null;
            }

            if (session != null) {
                final String sessionName = session.getName();

                // Parents show the parent toggle, drawn as selected when the parent itself is
                // picked or any of its children is; other sessions use the plain selected and
                // unselected images.
                if((sessionRelationshipInfo != null) && sessionRelationshipInfo.hasChildSessions()) {
                    if((session.getInterestLevel() == 1) || sessionRelationshipInfo.hasSelectedChildSessions()) {
                        toggle.setImageDrawable(parentSelected);
                    } else {
                        toggle.setImageDrawable(parentUnselected);
                    }
                } else {
                    if (session.getInterestLevel() == 1) {
                        toggle.setImageDrawable(selected);
                    } else {
                        toggle.setImageDrawable(unselected);
                    }
                }

                // The id and current interest level are stored on the toggle, and the click
                // handlers read them from there; after a change the tag is rewritten, so a second
                // tap flips it back.
                toggle.setTag(R.id.scheduleListItemId, session.getId());
                toggle.setTag(R.id.scheduleListItemIsSelected, session.getInterestLevel());

                if((sessionRelationshipInfo != null) && sessionRelationshipInfo.hasChildSessions()) {
                    // A parent toggle asks first, because it changes the parent and all of its
                    // active children.
                    toggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Prevent showing popup if Context has gone
                                if (getActivity() == null) {
                                    return;
                                }

                                final Long sessionId = (Long) v.getTag(R.id.scheduleListItemId);

                                Integer interestLevel = (Integer) v.getTag(R.id.scheduleListItemIsSelected);
                                final Integer newInterestLevel;
                                String message;

                                // Level 0 becomes 1 and any other level becomes 0. Example: a
                                // picked parent (level 1) gives the "Remove" message and button,
                                // and confirming sets the parent and its children to 0.
                                if (interestLevel == 0) {
                                    newInterestLevel = 1;
                                } else {
                                    newInterestLevel = 0;
                                }

                                if (interestLevel == 1) {
                                    message = getResources().getString(R.string.RemoveChildSessions);
                                } else {
                                    message = getResources().getString(R.string.AddChildSessions);
                                }

                                // Fills the message placeholders with the sub-session term and
                                // this row's session name.
                                message = message.replace("[sub-sessions]", ScheduleFragment.this.childSessionsLabel).replace("[parentSessionName]", sessionName);

                                final ImageView imageView = (ImageView) v;

                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setMessage(message);
                                dialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog is enough
                                    }
                                });
                                // Confirming stores the parent, then the children, and then
                                // updates this toggle's image and tag directly; this handler does
                                // not reload the list, so the child count label keeps its old
                                // numbers.
                                dialog.setPositiveButton(interestLevel == 1?R.string.Remove:R.string.Add, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateSessionSelection(sessionId, sessionName, newInterestLevel);
                                        updateChildSessionsSelection(sessionId, newInterestLevel);

                                        imageView.setImageDrawable((newInterestLevel == 1) ? (parentSelected) : (parentUnselected));
                                        imageView.setTag(R.id.scheduleListItemIsSelected, newInterestLevel);
                                        imageView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                    }
                                });
                                dialog.show();
                            } catch(Exception e) {
                                Log.e(TAG, "Exception caught while attempting to update session selection: " + e.getMessage());
                                if(e.getMessage() == null) e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // A plain session toggles at once with no dialog: level 1 becomes 0, anything
                    // else becomes 1.
                    toggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Long sessionId = (Long) v.getTag(R.id.scheduleListItemId);
                                Integer newInterestLevel;

                                // The stored level is unboxed here, and any failure is caught and
                                // logged below, leaving the row unchanged.
                                if ((Integer) v.getTag(R.id.scheduleListItemIsSelected) == 1) {
                                    newInterestLevel = 0;
                                } else {
                                    newInterestLevel = 1;
                                }

                                updateSessionSelection(sessionId, sessionName, newInterestLevel);

                                ((ImageView) v).setImageDrawable((newInterestLevel == 1) ? (selected) : (unselected));
                                v.setTag(R.id.scheduleListItemIsSelected, newInterestLevel);
                                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            } catch(Exception e) {
                                Log.e(TAG, "Exception caught while attempting to update session selection: " + e.getMessage());
                                if(e.getMessage() == null) e.printStackTrace();
                            }
                        }
                    });
                }

                toggle.setVisibility(View.VISIBLE);
            } else if(appointment != null) {
                // INVISIBLE keeps the toggle's space, so appointment titles line up with session
                // titles, and the listener is removed so a recycled row cannot toggle a session.
                toggle.setVisibility(View.INVISIBLE);
                toggle.setOnClickListener(null);
            }

            if(session != null) {
                title.setText(session.getName());

                // Child sessions, which are listed only during search, show their parent's name in
                // the "[parentSessionName]" label.
                if((sessionRelationshipInfo != null) && !TextUtils.isEmpty(sessionRelationshipInfo.parentSessionName)) {
                    Log.d(TAG, "Setting parent session title for " + session.getName() + ": " + sessionRelationshipInfo.parentSessionName);

                    String parentSessionLabel = ScheduleFragment.this.getResources().getString(R.string.ParentSessionIdentifier).replace("[parentSessionName]", sessionRelationshipInfo.parentSessionName);
                    parentTitle.setText(parentSessionLabel);
                    parentTitle.setVisibility(View.VISIBLE);
                } else {
                    parentTitle.setVisibility(View.GONE);
                }

                // The text reads day of week, short date, start time – end time. Html.fromHtml
                // turns &ndash; into an en dash.
                this.sb.append(this.dfDayOfWeek.format(session.getStartTime()));
                this.sb.append(" ");
                this.sb.append(this.dfDate.format(session.getStartTime()));
                this.sb.append(" ");
                this.sb.append(this.dfTime.format(session.getStartTime()));
                this.sb.append(" &ndash; ");
                this.sb.append(this.dfTime.format(session.getEndTime()));
                date.setText(Html.fromHtml(this.sb.toString()));

                // The location is hidden when it is empty or holds the literal text "null".
                if(!TextUtils.isEmpty(session.getLocation()) && !session.getLocation().equals("null")) {
                    location.setText(session.getLocation());
                    location.setVisibility(View.VISIBLE);
                } else {
                    location.setVisibility(View.GONE);
                }

                // Parent rows show a "selected of total" count. Example: 2 picked out of 5
                // children fills the placeholders with 2 and 5.
                if((sessionRelationshipInfo != null) && sessionRelationshipInfo.hasChildSessions()) {
                    childSessionCount.setVisibility(View.VISIBLE);
                    String childSessionsCountLabel = ScheduleFragment.this.getResources().getString(R.string.ChildSessionsSelected);
                    childSessionsCountLabel = childSessionsCountLabel.replace("[selectedChildrenCount]", String.valueOf(sessionRelationshipInfo.selectedChildSessions))
                            .replace("[totalChildrenCount]", String.valueOf(sessionRelationshipInfo.childSessions))
                            .replace("[sub-sessions]", ScheduleFragment.this.childSessionsLabel);

                    childSessionCount.setText(childSessionsCountLabel);
                } else {
                    childSessionCount.setVisibility(View.GONE);
                }
            } else if(appointment != null) {
                title.setText(appointment.getName());

                // Appointments use the same day, date and time range format as sessions.
                this.sb.append(this.dfDayOfWeek.format(appointment.getStartTime()));
                this.sb.append(" ");
                this.sb.append(this.dfDate.format(appointment.getStartTime()));
                this.sb.append(" ");
                this.sb.append(this.dfTime.format(appointment.getStartTime()));
                this.sb.append(" &ndash; ");
                this.sb.append(this.dfTime.format(appointment.getEndTime()));
                date.setText(Html.fromHtml(this.sb.toString()));

                if(!TextUtils.isEmpty(appointment.getLocation()) && !appointment.getLocation().equals("null")) {
                    location.setText(appointment.getLocation());
                    location.setVisibility(View.VISIBLE);
                } else {
                    location.setVisibility(View.GONE);
                }
            }

            //Check if item should show as next upcoming
            if(ScheduleFragment.this.upNextPosition == position) {
                if(getApplicationManager().getSelectedEvent() != null) {
                    int brandingColor = getBrandingColor();
                    upNextTime.setTextColor(brandingColor);
                    upNextLabel.getBackground().setColorFilter(brandingColor, Mode.SRC_ATOP);
                    upNextBar.setBackgroundColor(brandingColor);
                    upNextDot.getBackground().setColorFilter(brandingColor, Mode.SRC_ATOP);
                }

                upNextTime.setText(ScheduleFragment.this.shortTimeFormat.format(new Date()));
                upNext.setVisibility(View.VISIBLE);
            } else {
                upNext.setVisibility(View.GONE);
            }

            //Show arrow to currently selected item if in tablet mode
            if(getApplicationManager().isTabletMode()) {
                // Matching both the id and the kind keeps a session and an appointment with the
                // same number from both showing the arrow.
                boolean isSessionAndSelected = (session != null) && (session.getId() == this.selectedId) && !this.selectedItemIsAppointment;
                boolean isAppointmentAndSelected = (appointment != null) && (appointment.getId() == this.selectedId) && this.selectedItemIsAppointment;

                if(isSessionAndSelected || isAppointmentAndSelected) {
                    arrow.setVisibility(View.VISIBLE);
                } else {
                    arrow.setVisibility(View.GONE);
                }
            }

            // Only sessions can carry a featured badge, and its text is the featured tag's name.
            if(session != null) {
                if(this.featuredItems.get(session.getId()) != null) {
                    featured.setVisibility(View.VISIBLE);
                    featured.setText(this.featuredItems.get(session.getId()));
                } else {
                    featured.setVisibility(View.GONE);
                }
            } else {
                featured.setVisibility(View.GONE);
            }

            // These tags are what the list's item click listener reads to open the right detail
            // screen.
            if(session != null) {
                v.setTag(R.id.scheduleListItemId, session.getId());
                v.setTag(R.id.scheduleListItemIsAppointment, false);
            } else if(appointment != null) {
                v.setTag(R.id.scheduleListItemId, appointment.getId());
                v.setTag(R.id.scheduleListItemIsAppointment, true);
            }

            return v;
        }

        /**
         * Rebuilds the featured map for every session in the list; each session's tag links are
         * resolved to tags, and the first tag whose group has the "featured" role supplies the
         * badge text.
         */
        public void updateFeaturedItems() {
            if (this.items == null) {
                return; //no items
            }

            this.featuredItems.clear();

            TagDao tagDao = getApplicationManager().getDaoSession().getTagDao();

            for (Object item : items) {
                if(!(item instanceof Session)) {
                    continue;
                }

                Session session = (Session) item;

                for (SessionTag sessionTag : session.getTags()) {
                    // A tag link whose tag cannot be loaded is skipped.
                    Tag tag = tagDao.load(sessionTag.getTagId());

                    if (tag == null) {
                        continue;
                    }

                    try {
                        TagGroup group = tag.getTagGroup();

                        if (group != null && group.getRole() != null && group.getRole().equals("featured")) {
                            this.featuredItems.put(session.getId(), tag.getName());

                            //One per session
                            break;
                        }
                    } catch (Exception e) {
                        // Failing to resolve one tag's group is logged and skipped, and the
                        // remaining tags of the session are still checked.
                        Log.w(TAG, "Unable to check tag featured status: " + e.getMessage());
                        if(e.getMessage() == null) e.printStackTrace();
                    }
                }
            }
        }
    }
}
