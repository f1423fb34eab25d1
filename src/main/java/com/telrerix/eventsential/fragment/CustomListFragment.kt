/*
 * Lists the active items of one custom list, named by the "id" argument, with tag filters, an
 * All/Selected scope and a text search. loadData reads the list definition again and builds one
 * query for all items and one for items at interest level 1. It ORs tag conditions within a tag
 * group and ANDs them across groups, applies the definition's sort, and refills listItems and the
 * adapter's list filtered. buildSearchContents indexes each item's text together with its related
 * handouts, sessions, speakers and exhibitors, and CustomListItemFilter matches against that
 * index. A row tap opens the detail activity on phones or the detail pane on tablets, and a list
 * broadcast triggers loadData.
 */
package com.telrerix.eventsential.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.util.Log
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton

import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.BaseActivity
import com.telrerix.eventsential.activity.CustomListDetailActivity
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Handout
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.greendao.Tag
import com.telrerix.eventsential.greendao.dao.CustomListItemDao
import com.telrerix.eventsential.greendao.dao.CustomListItemTagDao
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.HandoutDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.greendao.dao.TagGroupDao
import com.telrerix.eventsential.model.FilterListItem
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions

import com.telrerix.eventsential.util.PicassoHttp

import de.greenrobot.dao.Property
import de.greenrobot.dao.query.Query
import de.greenrobot.dao.query.WhereCondition

import java.text.DateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.TreeSet

import kotlin.math.roundToInt

private val TAG = "CustomListFragment"

@Suppress("unused")
class CustomListFragment : FilterableListFragment() {

    /**
     * Views of the header row that onActivityCreated adds to listView.
     */
    private lateinit var headerImage: ImageView
    private lateinit var headerText: TextView

    // Skips the reload in the first onResume that follows the initial load in onActivityCreated
    private var firstLoad = true

    /**
     * String ID taken from the "id" argument. It keys the definition load, the item queries, the
     * tag groups and the broadcast action.
     */
    private var listId: String? = null
    private var listDefinition: CustomListDefinition? = null
    /**
     * 0 means All and 1 means Selected. It is applied to the scope buttons at the start of every
     * loadData.
     */
    private var activeTab = 0

    /**
     * Public because SearchQueryListener passes it when dismissing the keyboard.
     */
    lateinit var listView: ListView
    private lateinit var noItems: TextView
    private lateinit var scopeBar: LinearLayout
    private lateinit var scopeSelected: ToggleButton
    private lateinit var scopeAll: ToggleButton
    private lateinit var adBanner: ImageView

    /**
     * Public because ContentItemClickListener reads them through the adapter to redraw a toggle.
     * Only selected is tinted with brandingColor.
     */
    var unselected: Drawable? = null
    var selected: Drawable? = null

    /**
     * Set from listDisplayFields in loadData. If that field is null they keep their previous
     * values, starting at false.
     */
    private var showDate = false
    private var showCustom1 = false
    private var showCustom2 = false
    private var showImage = false

    /**
     * Items of the last query before search. The filter copies from it, and the index is built
     * from it.
     */
    private val listItems = ArrayList<CustomListItem>()
    /**
     * The ArrayAdapter's backing list. It is cleared and refilled in place, because the adapter
     * holds this same instance.
     */
    private var filtered = ArrayList<CustomListItem>()
    /**
     * Lower-cased search text per item ID, rebuilt by buildSearchContents after every query.
     */
    private val listItemSearchText = LongSparseArray<String>()
    /**
     * Public so SearchQueryListener can pass it. It receives the match count after each filter
     * run.
     */
    var searchViewFilterListener: Filter.FilterListener? = null

    private enum class DateStyle {
        NONE,
        DATE,
        DATETIME,
        SPAN
    }

    private var dateStyle = DateStyle.NONE
    private var dateFormat: DateFormat? = null

    // The search menu item
    private var searchActionView: MenuItem? = null

    /**
     * Active-only queries over handouts, sessions, speakers and exhibitors, compiled in
     * onActivityCreated.
     */
    private var qrySessions: Query<Session>? = null
    private var qrySpeakers: Query<Speaker>? = null
    private var qryExhibitors: Query<Exhibitor>? = null
    private var qryResources: Query<Handout>? = null

    private var receiver: UpdateReceiver? = null
    /**
     * Public so the search listeners can reach itemFilter. The scope buttons set it to null so
     * loadData creates a fresh adapter.
     */
    var adapter: ContentAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        listId = arguments?.getString("id")
        setHasOptionsMenu(true)

        receiver = UpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container an empty View is returned and none of the lateinit views are bound.
        if (container == null) {
            return View(activity)
        }
        val view = inflater.inflate(R.layout.fragment_custom_list, container, false)

        listView = view.findViewById(R.id.listView)
        noItems = view.findViewById(R.id.noItems)
        scopeBar = view.findViewById(R.id.scopeBar)
        scopeSelected = view.findViewById(R.id.scopeSelected)
        scopeAll = view.findViewById(R.id.scopeAll)
        adBanner = view.findViewById(R.id.adbanner)

        listView.onItemClickListener = object : AdapterView.OnItemClickListener {

            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Load the item's ID from the view tag itself
                val tag = view.getTag(R.id.itemId)
                // The list header row has no Long itemId tag, so taps on it are ignored.
                if (tag is Long) {
                    val itemId = tag

                    val applicationManager = applicationManager
                    // In tablet mode the selection arrow moves to the tapped row before the detail
                    // pane changes.
                    if (applicationManager!!.isTabletMode) {
                        adapter?.selectedId = itemId
                        adapter?.notifyDataSetChanged()
                    }
                    openDetails(itemId)
                }
            }
        }

        // The first tap checks the button and switches to Selected. A tap on the already-checked
        // button unchecks it, so it is checked again, keeping exactly one scope on.
        scopeSelected.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val toggle = v as ToggleButton
                if (toggle.isChecked) {
                    setActiveTab(1)
                    // Dropping the adapter makes loadData build a new one for the new scope.
                    adapter = null
                    loadData()
                } else {
                    toggle.isChecked = true
                }
            }
        })

        scopeAll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val toggle = v as ToggleButton
                if (toggle.isChecked) {
                    setActiveTab(0)
                    adapter = null
                    loadData()
                } else {
                    toggle.isChecked = true
                }
            }
        })

        // Without a transformation method the button text shows as written, not upper-cased by the
        // theme.
        scopeSelected.transformationMethod = null
        scopeAll.transformationMethod = null

        // A count of 0 shows the no-results text in place of the list; any match shows the list
        // again.
        searchViewFilterListener = Filter.FilterListener { count ->
            if (count == 0) {
                noItems.setText(R.string.CustomListNoResults)
                Extensions.show(noItems)
                Extensions.hide(listView)
            } else {
                Extensions.hide(noItems)
                Extensions.show(listView)
            }
        }

        // The base class's filter panel is wired after the view exists and before any tags load.
        assignFilterPanelViews(view)
        setUpFilterControls()

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val context = context ?: return

        val manager = applicationManager
        val session = manager!!.daoSession
        // A null definition ends setup before the header, queries and first load, after logging
        // and a toast.
        listDefinition = session!!.customListDefinitionDao.load(listId)

        if (listDefinition == null) {
            Log.e("CustomListFragment", "Failed to load list definition for list ID $listId")
            val activity = activity
            if (activity != null) {
                Extensions.toast(activity, getString(R.string.ErrorUnableToLoadNonspecific))
            }
            return
        }

        // Load the selection toggle drawables; the selected one is tinted with the branding color
        unselected = ContextCompat.getDrawable(context, R.drawable.custom_unselected)
        selected = ContextCompat.getDrawable(context, R.drawable.custom_selected)
        selected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        // Configure the list view's heading
        val header = LayoutInflater.from(context).inflate(R.layout.listitem_custom_list_header, null)
        headerImage = header.findViewById(R.id.image) as ImageView
        headerText = header.findViewById(R.id.text) as TextView
        // The header becomes list position 0.
        listView.addHeaderView(header)

        // Pre-build queries for related resources, sessions, speakers and exhibitors
        val applicationManager = applicationManager
        val daoSession = applicationManager!!.daoSession

        // Each query starts as Id IN (0) AND IsActive.
        qryResources = daoSession!!.handoutDao.queryBuilder()
                .where(HandoutDao.Properties.Id.`in`(0), HandoutDao.Properties.IsActive.eq(true))
                .build()

        qrySessions = daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.Id.`in`(0), SessionDao.Properties.IsActive.eq(true))
                .build()

        qrySpeakers = daoSession.speakerDao.queryBuilder()
                .where(SpeakerDao.Properties.Id.`in`(0), SpeakerDao.Properties.IsActive.eq(true))
                .build()

        qryExhibitors = daoSession.exhibitorDao.queryBuilder()
                .where(ExhibitorDao.Properties.Id.`in`(0), ExhibitorDao.Properties.IsActive.eq(true))
                .build()

        // Header text
        if (!listDefinition?.headerText.isNullOrBlank()) {
            headerText.text = listDefinition?.headerText
            Extensions.show(headerText)
        } else {
            Extensions.hide(headerText)
        }

        // Header image
        if (!listDefinition?.headerImageUrl.isNullOrBlank()) {
            Extensions.show(headerImage)

            listDefinition?.headerImageUrl?.let { url ->
                // Load a resized image
                val headerWidth = resources.getDimension(R.dimen.custom_list_header_width)
                val headerHeight = resources.getDimension(R.dimen.custom_list_header_height)
                // getDimension returns Float pixels, so the URL reads e.g.
                // "width=360.0&height=180.0".
                val resizedUrl = url +
                        (if (url.contains("?")) "&" else "?") +
                        "width=" + headerWidth +
                        "&height=" + headerHeight

                PicassoHttp
                        .getInstance(context)
                        .load(resizedUrl)
                        .resizeDimen(R.dimen.custom_list_header_width, R.dimen.custom_list_header_height)
                        .centerCrop()
                        .into(headerImage)
            }
        } else {
            Extensions.hide(headerImage)
        }

        val base = activity as? BaseActivity
        // Works only when the host activity is a BaseActivity; otherwise no banner is requested.
        base?.loadBannerAd(applicationManager.selectedEvent, null, adBanner, "Custom List", "banner")

        // Load tags
        loadTags()
        loadData()
        firstLoad = true
    }

    override fun onResume() {
        super.onResume()

        if (listId != null) {
            val activity = activity
            // Listens for "RD_CustomListID_" plus listId, the same action CustomListDetailFragment
            // builds from its definition's ID.
            activity?.registerReceiver(receiver, IntentFilter("RD_CustomListID_[id]".replace("[id]", listId!!)))
            // Logs a list-opened analytics event on every resume, not only the first.
            applicationManager?.let {
                it.selectedEvent?.let { event ->
                    Analytics.logEvent_customlist_opened(event, listId!!)
                }
            }
        }

        // Tags reload on every resume, so the panel reflects tags that gained or lost active
        // items.
        loadTags()

        if (firstLoad) {
            firstLoad = false
        } else {
            // Reload data
            loadData()
        }
    }

    override fun onPause() {
        // Paired with the registration in onResume, which uses the same listId check.
        if (listId != null) {
            val activity = activity
            activity?.unregisterReceiver(receiver)
        }
        super.onPause()
    }

    /**
     * Loads the available tag groups from the database and displays them in the
     * filter panel.
     */
    private fun loadTags() {
        val itemType = this.listDefinition?.id
        // Also returns when the definition failed to load, since itemType is then null.
        if (activity == null || this.applicationManager?.selectedEvent == null || itemType.isNullOrBlank()) {
            return
        }

        // Tags
        filterListItems.clear()
        val daoSession = applicationManager!!.daoSession
        // Tag groups of the selected event whose ItemType is "custom-" plus the list ID, e.g.
        // "custom-42", in SortOrder.
        val groups = daoSession!!.tagGroupDao.queryBuilder()
                .where(TagGroupDao.Properties.EventId.eq(applicationManager!!.selectedEvent!!.id),
                        TagGroupDao.Properties.ItemType.eq("custom-$itemType"))
                .orderAsc(TagGroupDao.Properties.SortOrder)
                .list()

        for (group in groups) {
            val tags = group.tags
            // Names compare case-insensitively, with a null name treated as empty.
            tags.sortWith(Comparator { first: Tag, second: Tag ->
                (first.name ?: "").compareTo(second.name ?: "", ignoreCase = true)
            })

            if (tags.isEmpty()) {
                continue
            }

            val unusedTags = ArrayList<Tag>()
            // One count query per tag, joining the tag links to active custom list items. Tags
            // with no active items are dropped.
            for (tag in tags) {
                val builder = daoSession.customListItemTagDao.queryBuilder()
                        .where(CustomListItemTagDao.Properties.TagId.eq(tag.id))
                builder.join(CustomListItemTagDao.Properties.CustomListItemId, CustomListItem::class.java, CustomListItemDao.Properties.Id)
                        .where(CustomListItemDao.Properties.IsActive.eq(true))
                val count = builder.count()

                if (count == 0L) {
                    unusedTags.add(tag)
                }
            }
            tags.removeAll(unusedTags)

            // Add the group heading and tags to the filter panel if the group has any tags in use.
            if (!tags.isEmpty()) {
                filterListItems.add(FilterListItem(group.name, "heading", null, null))
                for (tag in tags) {
                    // Each tag keeps its checked state from the adapter's current selection, so a
                    // reload keeps chosen filters.
                    filterListItems.add(FilterListItem(tag.name, "item", tag.id, tag.groupId, filterPanelAdapter?.selectedItems?.containsKey(tag.id) == true))
                }
            }
        }

        // The adapter is created once over filterListItems. Later loads change that list in place
        // and only notify.
        if (filterPanelAdapter == null) {
            // First load, create the adapter and set up the list
            filterPanelAdapter = FilterPanelAdapter(activity as Context, R.layout.listitem_filter, filterListItems)
            filterListView.adapter = filterPanelAdapter
        } else {
            filterPanelAdapter?.notifyDataSetChanged()
        }
        setFilterMenuItemVisibility()
    }

    /**
     * Loads list items from the database according to the current filters and displays them in the list view.
     */
    override fun loadData() {
        val context = context ?: return
        // No event or a blank listId leaves the list as it is.
        if (applicationManager?.selectedEvent == null || listId.isNullOrBlank()) {
            return
        }

        // Set the correct filter tab scope
        setActiveTab(activeTab)

        // Get the list definition
        val daoSession = applicationManager!!.daoSession
        // The definition is loaded again on each load, so a changed definition takes effect on the
        // next reload.
        listDefinition = daoSession!!.customListDefinitionDao.load(listId)
        if (listDefinition == null) {
            Log.e("CustomListFragment", "Failed to load list definition for list ID $listId")
            if (activity != null) {
                Extensions.toast(activity!!, getString(R.string.ErrorUnableToLoadNonspecific))
            }
            return
        }

        // The items to show depend on settings from the list definition
        val listDisplay = listDefinition?.listDisplayFields?.split("|")
        // E.g. "Date|Custom1" turns on the date and custom1 and turns off custom2 and the image.
        if (listDisplay != null) {
            showDate = listDisplay.contains("Date")
            showCustom1 = listDisplay.contains("Custom1")
            showCustom2 = listDisplay.contains("Custom2")
            showImage = listDisplay.contains("PhotoImage")
        }

        // Date
        if (showDate) {
            // An unknown or null style gives NONE, whose formatter is null, so rows show no date.
            dateStyle = when (listDefinition?.dateStyle) {
                "Date" -> {
                    DateStyle.DATE
                }
                "DateTime" -> {
                    DateStyle.DATETIME
                }
                "Span" -> {
                    DateStyle.SPAN
                }
                else -> {
                    DateStyle.NONE
                }
            }

            // The same formats as the detail screen. Here the event's time zone is also applied
            // when it has one.
            dateFormat = when (dateStyle) {
                DateStyle.DATE -> {
                    DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                }
                DateStyle.DATETIME -> {
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                }
                DateStyle.SPAN -> {
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                }
                else -> {
                    null
                }
            }

            // Use the event's time zone, if applicable
            val eventTimeZone: TimeZone? = applicationManager!!.selectedEvent!!.timeZone
            if (eventTimeZone != null) {
                dateFormat?.timeZone = eventTimeZone
            }
        }

        // Show the scope bar only if the list is selectable
        Extensions.showIf(scopeBar, listDefinition?.isSelectable ?: false)

        // Get the list items as allowed by the current filters and sort order
        val dao = applicationManager!!.daoSession!!.customListItemDao
        val tagFilters = ArrayList<WhereCondition>()
        val panelAdapter = filterPanelAdapter
        // Without the panel adapter, which loadTags creates only with an event and a definition,
        // nothing loads.
        if (panelAdapter == null) {
            Log.e("CustomListFragment", "FilterPanelAdapter was null")
            return
        }

        // snackbar opens when a tag is selected and it is still gone, and closes when no tag is
        // selected and it is visible.
        if (panelAdapter.selectedItems.size > 0 && snackbar!!.visibility == View.GONE) {
            openSnackbar()
        } else if (panelAdapter.selectedItems.size > 0) {
            // Do nothing
        } else if (snackbar!!.visibility == View.VISIBLE) {
            closeSnackbar()
        }

        // Build a list of tag groups we are able to query since we will need to OR values belonging to the same
        // group and AND values belonging to different groups.
        val items = panelAdapter.selectedItems.entries
        val groups = HashMap<Long, ArrayList<Long>>()
        // Groups selected tag IDs by tag group, e.g. tags 3 and 4 in group 1 and tag 9 in group 2
        // give {1: [3, 4], 2: [9]}.
        for ((key, value) in items) {
            val tagId = key
            val groupId = value.tagGroupId
            if (groups[groupId] != null) {
                groups[groupId]!!.add(tagId)
            } else {
                groups[groupId] = arrayListOf(tagId)
            }
        }
        val values = groups.entries

        // One query for all items and one for the selected items only
        val qryAllItems = dao.queryBuilder()
                .where(CustomListItemDao.Properties.ListDefinitionId.eq(listId), CustomListItemDao.Properties.IsActive.eq(true))
        // Same base conditions as qryAllItems, plus InterestLevel = 1.
        val qrySelectedItems = dao.queryBuilder()
                .where(CustomListItemDao.Properties.ListDefinitionId.eq(listId), CustomListItemDao.Properties.IsActive.eq(true), CustomListItemDao.Properties.InterestLevel.isNotNull, CustomListItemDao.Properties.InterestLevel.eq(1))

        for (group in values) {
            val tagGroupFilters = ArrayList<WhereCondition>()
            for (tagId in group.value) {
                // Raw SQL subquery that keeps items whose ID has a CUSTOM_LIST_ITEM_TAG row with
                // this tag ID.
                val stringCondition = WhereCondition.StringCondition(CustomListItemDao.Properties.Id.columnName +
                        " IN (SELECT " + CustomListItemTagDao.Properties.CustomListItemId.columnName +
                        " FROM CUSTOM_LIST_ITEM_TAG WHERE " + CustomListItemTagDao.Properties.TagId.columnName +
                        " = " + tagId + ")")
                tagGroupFilters.add(stringCondition)
            }

            // or() takes at least two conditions, hence the split by count. For the grouping above
            // this gives (tag 3 OR tag 4) for group 1 and tag 9 alone for group 2.
            if (tagGroupFilters.size == 1) {
                tagFilters.add(tagGroupFilters[0])
            } else if (tagGroupFilters.size == 2) {
                // Built through qryAllItems and used for qrySelectedItems as well.
                tagFilters.add(qryAllItems.or(tagGroupFilters[0], tagGroupFilters[1]))
            } else if (tagGroupFilters.size >= 3) {
                val remainingItems = ArrayList<WhereCondition>(tagGroupFilters)
                remainingItems.removeAt(0)
                remainingItems.removeAt(0)
                tagFilters.add(qryAllItems.or(tagGroupFilters[0], tagGroupFilters[1], *(remainingItems.toTypedArray())))
            }
        }

        // where() takes a first condition plus varargs and ANDs them with the base conditions, so
        // the example becomes (3 OR 4) AND 9.
        if (tagFilters.size == 1) {
            qryAllItems.where(tagFilters[0])
            qrySelectedItems.where(tagFilters[0])
        } else if (tagFilters.size >= 2) {
            val remainingItems = ArrayList<WhereCondition>(tagFilters)
            remainingItems.removeAt(0)
            qryAllItems.where(tagFilters[0], *(remainingItems.toTypedArray()))
            qrySelectedItems.where(tagFilters[0], *(remainingItems.toTypedArray()))
        }

        // Sort
        val sort = listDefinition?.sortByFields?.split("|")
        try {
            if (sort != null && sort.isNotEmpty()) {
                for (field in sort) {
                    // Each entry is "Field^flag". parseBoolean reads only "true", in any case, as
                    // descending, e.g. "Date^true" sorts by start time newest first. Entries
                    // without exactly one "^" are skipped, unknown fields sort by Name, and orders
                    // apply in sequence, so later fields break ties.
                    val subset = field.split("^")
                    if (subset.size == 2) {
                        // We can sort by Date, Name, Custom1, Custom2, or Sorting in ascending or descending order
                        val orderBy = subset[0]
                        val descending: Boolean = java.lang.Boolean.parseBoolean(subset[1])

                        val property: Property = when (orderBy) {
                            "Custom1" -> {
                                CustomListItemDao.Properties.Custom1
                            }
                            "Custom2" -> {
                                CustomListItemDao.Properties.Custom2
                            }
                            "Sorting" -> {
                                CustomListItemDao.Properties.Sorting
                            }
                            "Date" -> {
                                CustomListItemDao.Properties.StartTime
                            }
                            "Name" -> {
                                CustomListItemDao.Properties.Name
                            }
                            else -> {
                                CustomListItemDao.Properties.Name
                            }
                        }

                        if (descending) {
                            qryAllItems.orderDesc(property)
                            qrySelectedItems.orderDesc(property)
                        } else {
                            qryAllItems.orderAsc(property)
                            qrySelectedItems.orderAsc(property)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // On failure, a name sort is added after whatever orders were already set.
            Log.e("CustomListFragment", "Failed to sort list items: " + e.message)
            qryAllItems.orderAsc(CustomListItemDao.Properties.Name)
            qrySelectedItems.orderAsc(CustomListItemDao.Properties.Name)
        }

        listItems.clear()
        // Tab 1 lists only items at interest level 1.
        if (activeTab == 1) {
            listItems.addAll(qrySelectedItems.list())
        } else {
            listItems.addAll(qryAllItems.list())
        }

        // Set up the adapter
        filtered.clear()
        filtered.addAll(listItems)
        // The index is rebuilt before the adapter sees the new items.
        buildSearchContents()
        // A fresh adapter follows a scope change. Otherwise the shared filtered list is refreshed
        // in place.
        if (adapter == null) {
            adapter = ContentAdapter(context, R.layout.listitem_custom_list_item, filtered)
            listView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }

        // Show or hide the alternate views
        Extensions.showIf(listView, listItems.isNotEmpty())
        Extensions.showIf(noItems, listItems.isEmpty())

        // Re-apply search filter if active
        try {
            val searchActionView = searchActionView

            // We only apply the filter if the search action view is currently expanded
            if (searchActionView != null && searchActionView.isActionViewExpanded) {
                // Returns from loadData if the action view is not a SearchView.
                val searchView = searchActionView.actionView as? SearchView
                        ?: return

                adapter?.let { adapter ->
                    adapter.itemFilter.filter(searchView.query, searchViewFilterListener)
                }
            }
        } catch (e: Exception) {
            Log.e("CustomListFragment", "Failed to apply active search filter: " + e.message)
        }
    }

    private fun buildSearchContents() {
        Log.v("CustomListFragment", "Started building search index")

        try {
            listItemSearchText.clear()

            // Get a list of all the IDs for entities that can be referenced by list items
            val itemIds = TreeSet<Long>()
            for (listItem in listItems) {
                if (listItem.relatedItemIds != null) {
                    val items = listItem.relatedItemIds.split("|")
                    for (item in items) {
                        item.toLongOrNull()?.let { val idValue = it
                            itemIds.add(idValue)
                        }
                    }
                }
            }

            // Load all the related resources, assuming they are still active
            val session = applicationManager!!.daoSession
            val allHandouts = ArrayList<Handout>()
            val allSessions = ArrayList<Session>()
            val allSpeakers = ArrayList<Speaker>()
            val allExhibitors = ArrayList<Exhibitor>()

            // IDs are queried 999 at a time to stay within SQLite's long-standing default limit of
            // 999 bound variables; e.g. 2100 IDs take three rounds of 999, 999 and 102.
            for (subset in itemIds.chunked(999)) {
                allHandouts.addAll(session!!.handoutDao.queryBuilder()
                        .where(HandoutDao.Properties.Id.`in`(subset), HandoutDao.Properties.IsActive.eq(true))
                        .list())

                allSessions.addAll(session.sessionDao.queryBuilder()
                        .where(SessionDao.Properties.Id.`in`(subset), SessionDao.Properties.IsActive.eq(true))
                        .list())

                allSpeakers.addAll(session.speakerDao.queryBuilder()
                        .where(SpeakerDao.Properties.Id.`in`(subset), SpeakerDao.Properties.IsActive.eq(true))
                        .list())

                allExhibitors.addAll(session.exhibitorDao.queryBuilder()
                        .where(ExhibitorDao.Properties.Id.`in`(subset), ExhibitorDao.Properties.IsActive.eq(true))
                        .list())
            }

            // Speed up lookups by indexing related resources in a LongSparseArray
            val allRelatedResources = LongSparseArray<String>()
            // All four types share one array keyed by ID. If two types share an ID, the later put
            // wins, and exhibitors are put last.
            for (handout in allHandouts) {
                allRelatedResources.put(handout.id, handout.toString().toLowerCase())
            }
            for (session in allSessions) {
                allRelatedResources.put(session.id, session.toString().toLowerCase())
            }
            for (speaker in allSpeakers) {
                allRelatedResources.put(speaker.id, speaker.toString().toLowerCase())
            }
            for (exhibitor in allExhibitors) {
                allRelatedResources.put(exhibitor.id, exhibitor.toString().toLowerCase())
            }

            // For each list item, add search content - all base filter items of the list item itself, plus names of any
            // related resources
            for (listItem in listItems) {
                // Compile all searchable text for the list item into one string.
                var content = listItem.toString().toLowerCase()

                // Each related ID found in the array appends " | " and that entity's lower-cased
                // text. IDs of inactive or unknown entities add nothing.
                if (listItem.relatedItemIds != null) {
                    val items = listItem.relatedItemIds.split("|")
                    for (item in items) {
                        item.toLongOrNull()?.let { val idValue = it
                            if (allRelatedResources.get(idValue) != null) {
                                content += " | " + allRelatedResources.get(idValue)
                            }
                        }
                    }
                }

                listItemSearchText.put(listItem.id, content)
            }
        } catch (e: Exception) {
            // A failure leaves a partial index, and items missing from it never match a non-blank
            // search.
            Log.e("CustomListFragment", "Failed to build search index: " + e.message)
        }

        Log.v("CustomListFragment", "Finished building search index")
    }

    /**
     * Checks one scope button and unchecks the other. The active one gets brandingColor and white
     * bold text, the other the disabled color. A tab other than 0 or 1 changes no button but is
     * still stored.
     */
    private fun setActiveTab(tab: Int) {
        if (activity == null) {
            return
        }

        val disabledText = ContextCompat.getColor(activity!!, R.color.MaterialDisabledTextColor)
        when (tab) {
            0 -> {
                scopeAll.isChecked = true
                scopeSelected.isChecked = false

                scopeAll.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                scopeSelected.background.setColorFilter(null)

                scopeAll.setTextColor(Color.WHITE)
                scopeAll.setTypeface(null, Typeface.BOLD)
                scopeSelected.setTextColor(disabledText)
                scopeSelected.setTypeface(null, Typeface.NORMAL)
            }
            1 -> {
                scopeSelected.isChecked = true
                scopeAll.isChecked = false

                scopeSelected.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                scopeAll.background.setColorFilter(null)

                scopeSelected.setTextColor(Color.WHITE)
                scopeSelected.setTypeface(null, Typeface.BOLD)
                scopeAll.setTextColor(disabledText)
                scopeAll.setTypeface(null, Typeface.NORMAL)
            }
        }
        activeTab = tab
    }

    private fun openDetails(itemId: Long) {
        val activity = activity ?: return
        // On phones the detail opens as an activity. On tablets it goes into detailFragmentStub,
        // and an existing detail fragment is asked to show the item instead.
        if (!applicationManager!!.isTabletMode) {
            val intent = Intent(activity, CustomListDetailActivity::class.java)
            // Passes the ID under the "id" key.
            intent.putExtra("id", itemId)
            startActivity(intent)
        } else {
            val fragment = activity.supportFragmentManager?.findFragmentByTag("CustomListDetailFragment") as? CustomListDetailFragment

            if (fragment == null) {
                // This view contains a stub for this fragment
                val frag = CustomListDetailFragment()
                val args = Bundle()
                // "id" is the key CustomListDetailFragment reads in onCreate.
                args.putLong("id", itemId)
                frag.arguments = args
                activity.supportFragmentManager.beginTransaction()
                        .replace(R.id.detailFragmentStub, frag, "CustomListDetailFragment")
                        .commit()
            } else {
                // Reuses the existing pane; loadDetails(Long) drops its cached item and related
                // lookup.
                fragment.loadDetails(itemId)
            }
        }
    }

    /**
     * Called by ContentItemClickListener. Without a selected event nothing is logged or stored.
     */
    fun updateAgendaSelection(itemId: Long, itemName: String?, interestLevel: Int) {
        applicationManager!!.selectedEvent?.let { event ->
            Analytics.logEvent_customlist_interestLevelChanged(event, itemId, itemName, interestLevel)
            applicationManager!!.updateCustomItemFlag(itemId, event.id, interestLevel)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.custom_list, menu)

        try {
            searchActionView = menu?.findItem(R.id.search)
            // The let runs even when the search item is absent; the is-check then gives null and
            // no listener is set.
            searchActionView?.actionView.let {
                val searchView = if (it is SearchView) it else null
                searchView?.let {
                    searchView.queryHint = getString(R.string.MenuItemSearch)
                    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextSubmit(query: String?): Boolean {
                            searchView.clearFocus()
                            return true
                        }

                        // Filters on every keystroke; submit only clears focus.
                        override fun onQueryTextChange(newText: String?): Boolean {
                            adapter?.let { adapter ->
                                adapter.itemFilter.filter(newText, searchViewFilterListener)
                            }
                            return true
                        }
                    })
                }
            }

            searchActionView?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Collapsing filters with "" so all items return, then hides the keyboard.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    adapter?.let {
                        it.itemFilter.filter("", searchViewFilterListener)
                        context?.let { context -> Extensions.dismissKeyboard(context, listView) }
                    }
                    return true
                }

            })
        } catch (e: Exception) {
            Log.e("CustomListFragment", "Unable to set up search view: " + e.message)
            if (e.message == null) {
                e.printStackTrace()
            }
        }

        this.menu = menu
        setFilterMenuItemVisibility()

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.filter) {
            // The filter item toggles the panel; every other item goes to the base class.
            if (filterPanelOpen) {
                closeFilterPanel()
            } else {
                openFilterPanel()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            activity ?: return
            applicationManager?.let { manager ->
                manager.selectedEvent?.let { event ->
                    val eventId = intent.getLongExtra("EventID", 0)
                    // Reloads only after a successful update for the selected event. A missing
                    // EventID reads as 0.
                    if (event.id != null && eventId == event.id) {
                        val success = intent.getBooleanExtra("Success", false)
                        if (success) {
                            loadData()
                        }
                    }
                }
            }
        }
    }

    /**
     * ArrayAdapter over the fragment's filtered list. getView and the filter read the fragment's
     * listItems, search index, display flags and drawables.
     */
    inner class ContentAdapter(val ctx: Context, val resource: Int, items: ArrayList<CustomListItem>) : ArrayAdapter<CustomListItem>(ctx, resource, items) {

        /**
         * Row ID that shows the tablet selection arrow; -1 matches no row.
         */
        var selectedId: Long = -1
        val itemFilter = CustomListItemFilter()
        val fragment = this@CustomListFragment
        /**
         * Rounded to Int here, so image URLs read e.g. "width=96&height=96".
         */
        private val photoSize: Int = resources.getDimension(R.dimen.default_photo_size).roundToInt()

        @SuppressLint("ViewHolder")   // Views are reused through convertView, so they are not re-inflated each time
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)

            // New rows inflate the layout inside a fresh RelativeLayout. A recycled view must also
            // be a RelativeLayout for the cast to succeed.
            val view = convertView as RelativeLayout? ?: RelativeLayout(ctx).apply {
                layoutInflater.inflate(resource, this, true)
            }

            var holder: ContentViewHolder? = null

            // A holder already stored on a recycled row is reused, which skips the findViewById
            // lookups.
            if (view.getTag(R.id.viewHolder) != null && view.getTag(R.id.viewHolder) is ContentViewHolder) {
                holder = view.getTag(R.id.viewHolder) as ContentViewHolder

            }

            if (holder == null) {
                holder = ContentViewHolder()
                holder.title = view.findViewById(R.id.title)
                holder.date = view.findViewById(R.id.date)
                holder.details1 = view.findViewById(R.id.details1)
                holder.details2 = view.findViewById(R.id.details2)
                holder.photo = view.findViewById(R.id.photo)
                holder.toggle = view.findViewById(R.id.toggle)
                holder.selectionArrow = view.findViewById(R.id.selectionArrow)

                view.setTag(R.id.viewHolder, holder)
            }

            // Visibility and text of the child views are set on every call, because reused views keep the state
            // from the item they showed before.
            holder.title?.let {
                Extensions.showText(it, item.name?.trim())
            }

            // Needs showDate and a formatter; a missing start time hides the date. SPAN with an
            // end time shows "start - end", and every other case shows the start only.
            if (showDate && dateFormat != null) {
                if (item.startTime != null) {
                    if (dateStyle == DateStyle.SPAN && item.endTime != null) {
                        val span = dateFormat!!.format(item.startTime) + " - " + dateFormat!!.format(item.endTime)
                        holder.date?.let {
                            Extensions.showText(it, span)
                        }
                    } else {
                        holder.date?.let {
                            Extensions.showText(it, dateFormat!!.format(item.startTime))
                        }
                    }
                } else {
                    holder.date?.let {
                        Extensions.hide(it)
                    }
                }
            } else {
                holder.date?.let {
                    Extensions.hide(it)
                }
            }

            if (showCustom1) {
                holder.details1?.let {
                    // Shows the trimmed custom1 value, which may be null.
                    Extensions.showText(it, item.custom1?.trim())
                }
            } else {
                holder.details1?.let {
                    Extensions.hide(it)
                }
            }

            if (showCustom2) {
                holder.details2?.let {
                    Extensions.showText(it, item.custom2?.trim())
                }
            } else {
                holder.details2?.let {
                    Extensions.hide(it)
                }
            }

            if (showImage) {
                if (!item.photoImageUrl.isNullOrBlank()) {
                    // Load a resized image
                    var url = item.photoImageUrl.trim()
                    // Joins with "&" when the URL already has a query, otherwise with "?".
                    url += (if (url.contains("?")) "&" else "?") + "width=" + photoSize + "&height=" + photoSize

                    PicassoHttp
                            .getInstance(ctx)
                            .load(url)
                            .resizeDimen(R.dimen.default_photo_size, R.dimen.default_photo_size)
                            .centerCrop()
                            .into(holder.photo)

                    holder.photo?.let {
                        Extensions.show(it)
                    }
                } else {
                    holder.photo?.let {
                        Extensions.hide(it)
                    }
                }
            } else {
                holder.photo?.let {
                    Extensions.hide(it)
                }
            }

            // A null isSelectable counts as not selectable.
            if (listDefinition?.isSelectable == true) {
                holder.toggle?.let {
                    Extensions.show(it)
                }

                // Toggle the item's interest level between selected and not selected. The listener is
                // set on every bind because the row may now show a different item.
                holder.toggle?.setOnClickListener(ContentItemClickListener(this, item))

                // Any level except exactly 1, including null, shows unselected.
                if (item.interestLevel == null || item.interestLevel != 1) {
                    holder.toggle?.setImageDrawable(unselected)
                } else {
                    holder.toggle?.setImageDrawable(selected)
                }
            } else {
                holder.toggle?.let {
                    Extensions.hide(it)
                }

                // Clearing the listener stops a recycled row from toggling an item of a
                // non-selectable list.
                holder.toggle?.setOnClickListener(null)
            }

            holder.selectionArrow?.let {
                // The arrow shows only in tablet mode, on the row whose ID equals selectedId.
                val showSelection = applicationManager!!.isTabletMode && item.id != null && item.id == selectedId
                Extensions.showIf(it, showSelection)
            }

            // Hold the current item's ID in the view's tag so it's faster to load when the user clicks an item in the list
            view.setTag(R.id.itemId, item.id)
            return view
        }

        inner class CustomListItemFilter : Filter() {

            /**
             * Contains the non-UI logic that determines values that should be displayed in the list view in the UI.
             * In this case, we return a filtered list of [CustomListItem] instances whose search index text contains the given filter text.
             * The filter text is lower-cased before matching.
             *
             * @param filterList The text entered by the user in the search box.
             * @return A [Filter.FilterResults] instance containing the filtered search data, including the number of entries and the values.
             */
            override fun performFiltering(filterList: CharSequence): Filter.FilterResults {
                // Lower-casing matches the lower-cased index, so "LUN" and "lun" both match "team
                // lunch".
                val filterText = filterList.toString().toLowerCase()

                // Create a Filter.FilterResults object, which is what publishResults requires an instance of.
                val results = Filter.FilterResults()

                // Access to the list items is wrapped in synchronized blocks, since filtering runs on a background thread.
                if (filterText.isNotBlank()) {
                    // Only build the list of items that should be displayed if we actually have search text to search on!
                    val filteredList = ArrayList<CustomListItem>()
                    val allRecordsCopy = ArrayList<CustomListItem>()

                    synchronized(this) {
                        // Work on a copy of the list items
                        allRecordsCopy.addAll(listItems)
                    }

                    for (item in allRecordsCopy) {
                        // Plain substring match on the item's whole indexed text. Items without an
                        // entry never match.
                        val itemText = listItemSearchText[item.id]
                        if (itemText != null && itemText.contains(filterText)) {
                            filteredList.add(item)
                        }
                    }

                    // Set the results
                    results.count = filteredList.size
                    results.values = filteredList
                } else {
                    // No filter was entered; return all items
                    synchronized(this) {
                        // A blank query returns listItems itself, and publishResults copies it
                        // back into filtered.
                        results.values = listItems
                        results.count = listItems.size
                    }
                }
                return results
            }

            /**
             * Called to notify that the filter results have been published, and it is up to the implementation of this class to ensure that the filtered data is visually presented to the user.
             *
             * In this case, we copy the results to the instance field that holds data for the currently-displayed list, then notify the adapter that the data has changed.
             *
             * @param constraint  Charsequence provided by the user.
             * @param filterResults    The results from the filter to publish to the user.
             */
            override fun publishResults(constraint: CharSequence, filterResults: Filter.FilterResults) {
                // Clear the search results
                filtered.clear()

                // This must be cast back to a Java-style ArrayList before it can be addAll'ed to the filtered list
                val castList = (filterResults.values as? ArrayList<CustomListItem>)?: return

                // Add all entities in the result set back to the filtered list, then tell the adapter to refresh
                filtered.addAll(castList)
                // Notifying redraws the list from filtered.
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Holds a row's child views, looked up once per row view and kept in its R.id.viewHolder tag.
     */
    private class ContentViewHolder {
        var title: TextView? = null
        var date: TextView? = null
        var details1: TextView? = null
        var details2: TextView? = null
        var photo: ImageView? = null
        var toggle: ImageView? = null
        var selectionArrow: ImageView? = null
    }
}
