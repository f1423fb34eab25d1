/*
 * Base for detail screens that show related custom list items. loadRelatedCustomItems groups the
 * active items by list definition and inflates a header plus a container of rows for each list.
 * getRelatedCustomItemsShareContent walks the same grouping to produce plain text. Both accept
 * either a "|"-separated ID string, parsed with non-numeric pieces dropped, or a list of IDs. Rows
 * follow each definition's listDisplayFields and dateStyle, and selectable lists get a toggle that
 * writes through updateCustomItemSelection.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.CustomListDetailActivity
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.dao.CustomListDefinitionDao
import com.telrerix.eventsential.greendao.dao.CustomListItemDao
import com.telrerix.eventsential.model.Constants.DateStyle
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.PicassoHttp
import java.text.DateFormat
import java.util.Locale
import kotlin.math.roundToInt

private val TAG = "EventItemDetFrag"

/**
 * A base fragment for displaying details about an event-related item.
 */
open class EventItemDetailFragment : BaseFragment() {

    /**
     * Takes what is expected to be an encoded list of custom list item IDs, loads the active ones,
     * and shows them in the container provided. Each custom list gets its own section in the view
     * and the lists are rendered by their sort order and name. A touch listener
     * is added to each item to navigate to the detail view for viewing description and details.
     * @param customItemsContainer The container for custom list info
     * @param relatedItemIdsString The custom list item IDs, separated by "|"
     */
    protected fun loadRelatedCustomItems(customItemsContainer: LinearLayout, relatedItemIdsString: String) {

        // E.g. "4||x|9" splits into "4", "", "x" and "9" and gives [4, 9].
        fun parseIdString(idString: String): List<Long> =
            idString.split("|").mapNotNull { it.toLongOrNull() }

        val relatedItemIds = parseIdString(relatedItemIdsString)

        this.loadRelatedCustomItems(customItemsContainer, relatedItemIds)
    }

    /**
     * Loads the active custom list items with the given IDs and shows them in the container
     * provided. Each custom list gets its own section in the view and the lists are rendered
     * by their sort order and name. A touch listener is added to each item to navigate to the
     * detail view for viewing description and details.
     * @param customItemsContainer The container for custom list info
     * @param relatedItemIds The list of related custom item IDs
     */
    protected fun loadRelatedCustomItems(customItemsContainer: LinearLayout, relatedItemIds: List<Long>) {
        // Nothing happens while the fragment is detached.
        val mActivity = this.activity ?: return

        // Declared outside the per-list loop, so a list without "Date" keeps the previous list's
        // style and format. Its date rows stay hidden anyway, because showDate is false.
        var dateStyle = DateStyle.NONE
        var dateFormat: DateFormat? = null

        val customUnselectedImage = ContextCompat.getDrawable(mActivity, R.drawable.custom_unselected)
        val customSelectedImage = ContextCompat.getDrawable(mActivity, R.drawable.custom_selected)

        // Only the selected icon gets the branding tint.
        customSelectedImage?.setColorFilter(this.brandingColor, PorterDuff.Mode.SRC_ATOP)

        // Hidden until there are active items and an inflater.
        customItemsContainer.hide()

        if (relatedItemIds.isEmpty())
            return

        // Only active items among the given IDs are loaded; inactive or unknown IDs drop out here.
        val relatedItems = this.applicationManager.daoSession
            .customListItemDao.queryBuilder()
            .where(
                CustomListItemDao.Properties.Id.`in`(relatedItemIds),
                CustomListItemDao.Properties.IsActive.eq(true)
            ).list()

        if (relatedItems.isNullOrEmpty())
            return

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
            ?: return

        customItemsContainer.show()
        customItemsContainer.removeAllViews()

        // Keyed by the listDefinitionId string, collecting each list's items in query order.
        val itemsByDefinitions = mutableMapOf<String, MutableList<CustomListItem>>()

        relatedItems.forEach {
            val htmList = itemsByDefinitions.getOrPut(it.listDefinitionId) { mutableListOf() }
            htmList.add(it)
        }

        if (itemsByDefinitions.keys.isEmpty())
            return

        val listDefinitions = this.applicationManager.daoSession
            .customListDefinitionDao.queryBuilder()
            .where(CustomListDefinitionDao.Properties.Id.`in`(itemsByDefinitions.keys)).list()

        val listsToItems = hashMapOf<CustomListDefinition, MutableList<CustomListItem>>()

        // Items whose definition is missing from the database are not shown.
        listDefinitions.forEach {
            if (itemsByDefinitions.containsKey(it.id)) {
                itemsByDefinitions[it.id]?.let { htmList ->
                    listsToItems[it] = htmList
                }
            }
        }

        val photoSize = this.resources.getDimension(R.dimen.default_photo_size).roundToInt()

        // Lists are ordered by sortOrder, then name, with null values first; e.g. sortOrder 1 "B"
        // comes before sortOrder 2 "A".
        val sorted = listsToItems.entries.sortedWith(compareBy({ it.key.sortOrder }, { it.key.name }))

        sorted.forEach { (key, htmList) ->

            if (htmList.isNotEmpty()) {

                var showDate = false
                var showCustom1 = false
                var showCustom2 = false

                var showImage = false

                // A null listDisplayFields leaves all four flags false, showing only names.
                key.listDisplayFields?.split("|")?.let { fields ->
                    showDate = fields.contains("Date")
                    showCustom1 = fields.contains("Custom1")
                    showCustom2 = fields.contains("Custom2")
                    showImage = fields.contains("PhotoImage")
                }

                if (showDate) {
                    dateStyle = when (key.dateStyle) {
                        "Date" -> DateStyle.DATE
                        "DateTime" -> DateStyle.DATETIME
                        "Span" -> DateStyle.SPAN
                        else -> DateStyle.NONE
                    }

                    dateFormat = when (dateStyle) {
                        DateStyle.DATE -> DateFormat.getDateInstance(
                            DateFormat.MEDIUM,
                            Locale.getDefault()
                        )
                        DateStyle.DATETIME -> DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM,
                            DateFormat.SHORT,
                            Locale.getDefault()
                        )
                        DateStyle.SPAN -> DateFormat.getDateTimeInstance(
                            DateFormat.SHORT,
                            DateFormat.SHORT,
                            Locale.getDefault()
                        )
                        else -> null
                    }
                }

                // Each list gets a header with its name, followed by its own row container.
                val headerItem = inflater.inflate(R.layout.listitem_related_header, customItemsContainer, false) as FrameLayout
                val header = headerItem.findViewById(R.id.header) as TextView
                header.text = key.name
                customItemsContainer.addView(headerItem)

                val listItemsContainer = inflater.inflate(
                    R.layout.listitem_related_container,
                    customItemsContainer,
                    false
                ) as LinearLayout

                htmList.forEach {
                    val listItem = inflater.inflate(
                        R.layout.listitem_related_custom,
                        listItemsContainer,
                        false
                    ) as RelativeLayout

                    val title = listItem.findViewById(R.id.title) as TextView?
                    val date = listItem.findViewById(R.id.date) as TextView?
                    val details1 = listItem.findViewById(R.id.details1) as TextView?
                    val details2 = listItem.findViewById(R.id.details2) as TextView?
                    val photo = listItem.findViewById(R.id.photo) as ImageView?
                    val toggle = listItem.findViewById(R.id.toggle) as ImageView?

                    title?.showText(it.name?.trim())

                    // A missing formatter or start time hides the date. SPAN with an end time
                    // shows "start - end"; otherwise only the start is shown.
                    if (showDate && dateFormat != null && it.startTime != null) {
                        if (dateStyle == DateStyle.SPAN && it.endTime != null) {
                            date?.showText("${dateFormat!!.format(it.startTime)} - ${dateFormat!!.format(it.endTime)}")
                        } else {
                            date?.showText(dateFormat!!.format(it.startTime))
                        }
                    } else {
                        date?.hide()
                    }

                    if (showCustom1) {
                        details1?.showText(it.custom1?.trim())
                    } else {
                        details1?.hide()
                    }

                    if (showCustom2) {
                        details2?.showText(it.custom2?.trim())
                    } else {
                        details2?.hide()
                    }

                    // Both a null URL and a blank one hide the photo.
                    it.photoImageUrl?.let { url ->
                        if (showImage && url.isNotBlank()) {
                            var imageUrl = url.trim()
                            // Adds "width=N&height=N" with the rounded photo size, joined with "&"
                            // or "?".
                            imageUrl += (if (imageUrl.contains("?")) "&" else "?") + "width=$photoSize&height=$photoSize"

                            PicassoHttp.getInstance(mActivity)
                                .load(imageUrl)
                                .resizeDimen(R.dimen.default_photo_size, R.dimen.default_photo_size)
                                .centerCrop()
                                .into(photo)

                            photo?.show()

                        } else {
                            photo?.hide()
                        }
                    } ?: photo?.hide()

                    // Compared with true, so a null isSelectable counts as not selectable.
                    if (key.isSelectable == true) {

                        toggle?.apply {
                            this.show()

                            this.setOnClickListener { view ->
                                try {
                                    // Flips from the entity's level at click time: 1 gives 0, and
                                    // anything else gives 1.
                                    val interestLvl = if (it.interestLevel == 1) 0 else 1
                                    this@EventItemDetailFragment.updateCustomItemSelection(it.id, it.name, interestLvl)
                                    (view as? ImageView)?.run {
                                        this.setImageDrawable(if (interestLvl == 1) customSelectedImage else customUnselectedImage)
                                    }
                                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                } catch (e: Exception) {
                                    val errorMessage = "Exception caught while attempting to update session selection: ${e.message}"
                                    Log.e("EventItemDetFrag", errorMessage)
                                    if (e.message == null) { e.printStackTrace() }
                                }
                            }

                            // Initial icon: selected only at level exactly 1.
                            this.setImageDrawable(if (it.interestLevel == 1) customSelectedImage else customUnselectedImage)
                        }
                    } else {
                        toggle?.apply {
                            this.hide()
                            // Non-selectable lists hide the toggle and clear its listener.
                            this.setOnClickListener(null)
                        }
                    }

                    listItem.isFocusable = true
                    // Opens CustomListDetailActivity with the ID from the row's itemId tag, set
                    // below.
                    listItem.setOnClickListener { selectedItem ->
                        selectedItem.getTag(R.id.itemId)?.let { id ->
                            (id as? Long)?.let { idAsLong ->
                                if (activity != null) {
                                    val intent =
                                        Intent(activity, CustomListDetailActivity::class.java)
                                            .putExtra("id", idAsLong)

                                    startActivity(intent)
                                }
                            }
                        }
                    }
                    listItem.setTag(R.id.itemId, it.id)

                    listItemsContainer.addView(listItem)
                }

                customItemsContainer.addView(listItemsContainer)
            }
        }
    }

    /**
     * Returns a concatenated list of all related custom list contents, including header, without
     * media items. Very similar to [loadRelatedCustomItems] but returns data for
     * sharing instead of rendering views.
     * @param relatedItemIdsString The custom list item IDs, separated by "|"
     * @return a concatenated list of all related custom list contents, without media
     */
    protected fun getRelatedCustomItemsShareContent(relatedItemIdsString: String): String? {
        fun parseIdString(idString: String): List<Long> =
            idString.split("|").mapNotNull { it.toLongOrNull() }

        val relatedItemIds = parseIdString(relatedItemIdsString)

        return this.getRelatedCustomItemsShareContent(relatedItemIds)
    }

    /**
     * Returns a concatenated list of all related custom list contents, including header, without
     * media items. Very similar to [loadRelatedCustomItems] but returns data for
     * sharing instead of rendering views.
     * @param relatedItemIds The list of related custom item IDs
     * @return a concatenated list of all related custom list contents, without media
     */
    protected fun getRelatedCustomItemsShareContent(relatedItemIds: List<Long>): String? {
        var dateStyle = DateStyle.NONE
        var dateFormat: DateFormat? = null

        // Returns null, not an empty string, when there is nothing to share.
        if (relatedItemIds.isEmpty())
            return null

        val relatedItems = this.applicationManager.daoSession
            .customListItemDao.queryBuilder()
            .where(
                CustomListItemDao.Properties.Id.`in`(relatedItemIds),
                CustomListItemDao.Properties.IsActive.eq(true)
            ).list()

        if (relatedItems.isNullOrEmpty())
            return null

        val itemsByDefinitions = mutableMapOf<String, MutableList<CustomListItem>>()

        relatedItems.forEach {
            val htmList = itemsByDefinitions.getOrPut(it.listDefinitionId) { mutableListOf() }
            htmList.add(it)
        }

        if (itemsByDefinitions.keys.isEmpty())
            return null

        // The result always starts with a newline.
        val sb = StringBuilder("\n")

        val listDefinitions = this.applicationManager.daoSession
            .customListDefinitionDao.queryBuilder()
            .where(CustomListDefinitionDao.Properties.Id.`in`(itemsByDefinitions.keys)).list()

        val listsToItems = hashMapOf<CustomListDefinition, MutableList<CustomListItem>>()

        listDefinitions.forEach {
            if (itemsByDefinitions.containsKey(it.id)) {
                itemsByDefinitions[it.id]?.let { htmList ->
                    listsToItems[it] = htmList
                }
            }
        }

        // Sorted by name only. The rendered view sorts by sortOrder first, so the two orders can
        // differ.
        val sorted = listsToItems.entries.sortedBy { it.key.name }

        sorted.forEach { (key, htmList) ->

            if (htmList.isNullOrEmpty()) {
                return@forEach
            }

            // There is no image flag; photos never appear in the text.
            var showDate: Boolean = key.listDisplayFields?.split("|")?.contains("Date") ?: false
            var showCustom1: Boolean = key.listDisplayFields?.split("|")?.contains("Custom1") ?: false
            var showCustom2: Boolean = key.listDisplayFields?.split("|")?.contains("Custom2") ?: false

            if (showDate) {
                dateStyle = when (key.dateStyle) {
                    "Date" -> DateStyle.DATE
                    "DateTime" -> DateStyle.DATETIME
                    "Span" -> DateStyle.SPAN
                    else -> DateStyle.NONE
                }

                dateFormat = when (dateStyle) {
                    DateStyle.DATE -> DateFormat.getDateInstance(
                        DateFormat.MEDIUM,
                        Locale.getDefault()
                    )
                    DateStyle.DATETIME -> DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM,
                        DateFormat.SHORT,
                        Locale.getDefault()
                    )
                    DateStyle.SPAN -> DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT,
                        Locale.getDefault()
                    )
                    else -> null
                }
            }

            // Each list writes "Name:" and a blank line, then for every item its name, date,
            // custom1 and custom2 lines as enabled, and a blank line.
            sb.append(key.name)
                .append(":\n\n")

            htmList.forEach {
                sb.append(it.name?.trim())
                    .append("\n")

                if (showDate && dateFormat != null && it.startTime != null) {

                    // Same date rule as the rendered rows.
                    val date = if (dateStyle == DateStyle.SPAN && it.endTime != null) {
                        "${dateFormat!!.format(it.startTime)} - ${dateFormat!!.format(it.endTime)}"
                    } else {
                        dateFormat!!.format(it.startTime)
                    }

                    sb.append(date)
                        .append("\n")
                }

                if (showCustom1) {
                    sb.append(it.custom1?.trim())
                        .append("\n")
                }

                if (showCustom2) {
                    sb.append(it.custom2?.trim())
                        .append("\n")
                }

                sb.append("\n")
            }

        }

        return sb.toString()
    }

    /**
     * Changes a [CustomListItem] interest level for the selected event and logs the change
     * to analytics.
     * @param itemId The ID of the item to update
     * @param itemName The item name, mainly used for logging purposes
     * @param interestLevel The calculated interest level
     */
    protected fun updateCustomItemSelection(itemId: Long, itemName: String, interestLevel: Int) {
        val event = this.applicationManager.selectedEvent
        if (event != null) {
            Analytics.logEvent_customlist_interestLevelChanged(event, itemId, itemName, interestLevel)
            this.applicationManager.updateCustomItemFlag(itemId, event.id, interestLevel)
        }
    }

}
