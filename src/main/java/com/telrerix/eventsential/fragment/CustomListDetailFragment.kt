/*
 * Shows one custom list item in full. The fields shown follow the "|"-separated includedFields of
 * the item's list definition, and the related sections shown follow its relatedItemTypes. Each
 * render through loadDetails rewrites the views and rebuilds shareContentSb, the plain text that
 * the share menu sends. The item is loaded by ID on first use and stays cached until
 * loadDetails(Long) switches items. Related IDs are typed once per item by
 * populateRelatedItemsLookup, which is backed by the EventItemType table, and the session,
 * speaker, exhibitor and custom sections read that map. A receiver registered between onResume and
 * onPause re-renders after a successful update for the selected event.
 */
package com.telrerix.eventsential.fragment

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.EventItemType
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.dao.CustomListItemDao
import com.telrerix.eventsential.greendao.dao.EventItemTypeDao
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.HandoutDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.TerminologyStyle
import com.telrerix.eventsential.util.Tools

import de.greenrobot.dao.query.CountQuery

import java.io.Serializable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.math.roundToInt

private val TAG = "CustomListDetailFrag"

/**
 * Inherits loadRelatedCustomItems and updateCustomItemSelection from EventItemDetailFragment. It
 * expects a Long "id" argument naming the CustomListItem to show.
 */
class CustomListDetailFragment : EventItemDetailFragment() {

    /**
     * ID of the CustomListItem shown. It is read from the "id" argument in onCreate and replaced
     * by loadDetails(Long); Bundle.getLong gives 0 when the argument is absent.
     */
    private var itemId: Long = 0L
    /**
     * Definition of the item's list, loaded only in onActivityCreated. It decides which fields and
     * sections show, whether the toggle appears and whether the receiver is registered;
     * loadDetails stops with an error toast while it is null.
     */
    private var listDefinition: CustomListDefinition? = null

    /**
     * Formatters for related session rows: weekday, short date and short time. They are given the
     * selected event's time zone in onActivityCreated and stay null if that setup throws, in which
     * case the ?. calls below yield null.
     */
    private var dfDate: DateFormat? = null
    private var dfTime: DateFormat? = null
    private var dfDayOfWeek: DateFormat? = null

    /**
     * Bound in onCreateView. Touching any of these before then throws
     * UninitializedPropertyAccessException, so the render methods must run after the view exists.
     */
    private lateinit var toggle: ImageView
    private lateinit var togglePlaceholder: View
    private lateinit var name: TextView
    private lateinit var date: TextView
    private lateinit var custom1: TextView
    private lateinit var custom2: TextView
    private lateinit var description: TextView
    private lateinit var photoImage: ImageView
    private lateinit var logoImage: ImageView
    private lateinit var websiteRow: RelativeLayout
    private lateinit var website: TextView
    private lateinit var websiteIcon: ImageView
    private lateinit var phoneRow: RelativeLayout
    private lateinit var phone: TextView
    private lateinit var phoneIcon: ImageView
    private lateinit var emailRow: RelativeLayout
    private lateinit var email: TextView
    private lateinit var emailIcon: ImageView
    private lateinit var resourcesHeader: TextView
    private lateinit var resourcesContainer: LinearLayout
    private lateinit var sessionsHeader: TextView
    private lateinit var sessionsContainer: LinearLayout
    private lateinit var speakersHeader: TextView
    private lateinit var speakersContainer: LinearLayout
    private lateinit var exhibitorsHeader: TextView
    private lateinit var exhibitorsContainer: LinearLayout
    private lateinit var customItemsContainer: LinearLayout

    /**
     * Created once in onCreate and reused for every register/unregister pair in onResume and
     * onPause.
     */
    private var receiver: UpdateReceiver? = null

    /**
     * dateStyle and dateFormat are recomputed only when includedFields has "Date". Otherwise they
     * keep earlier values, which is harmless because the date row also checks includedFields.
     */
    private var dateStyle: Constants.DateStyle = Constants.DateStyle.NONE
    private var dateFormat: DateFormat? = null

    /**
     * Loads the CustomListItem for itemId on first access and caches it in _item, so the many
     * reads in one render cost one query. If the load returns null, the next access queries again.
     */
    private val item: CustomListItem?
        get() {
            if (_item == null)
            {
                _item = applicationManager.daoSession.customListItemDao.load(itemId)
            }

            return _item
        }

    /**
     * Cache behind item. loadDetails(Long) sets it to null to force a load of the new ID.
     */
    private var _item: CustomListItem? = null

    /**
     * Toggle and contact icons loaded in onActivityCreated. The selected variants and the three
     * contact icons are tinted with brandingColor. The session drawables are internal because
     * SessionClickListener and SessionToggleClickListener read them from the fragment.
     */
    private var customUnselected: Drawable? = null
    private var customSelected: Drawable? = null
    internal var sessionUnselected: Drawable? = null
    internal var sessionSelected: Drawable? = null
    internal var parentSessionUnselected: Drawable? = null
    internal var parentSessionSelected: Drawable? = null
    private var exhibitorUnselected: Drawable? = null
    private var exhibitorSelected: Drawable? = null
    private var exhibitorVisited: Drawable? = null
    private var websiteDrawable: Drawable? = null
    private var phoneDrawable: Drawable? = null
    private var emailDrawable: Drawable? = null

    /**
     * Plain-text summary that each render builds alongside the views and shareContent sends.
     * loadDetails empties it first, and each section appends its header, its rows and a blank
     * line.
     */
    private val shareContentSb = StringBuilder()

    // Maps related item IDs to their item type
    private var relatedItems: HashMap<Long, String>? = null

    /**
     * Count query reused for every related session row. loadRelatedSessions sets parameter 0, the
     * ParentSessionId condition, to the row's session ID, so the count is that session's active
     * children.
     */
    private var getChildSessions: CountQuery<Session>? = null
    /**
     * Evaluated when the fragment object is constructed, before any lifecycle call. The !! throws
     * if the terminology helper returns null. SessionClickListener substitutes this value for
     * "[sub-sessions]".
     */
    internal var childSessionsLabel: String = EventTerminologyHelper.getSubSessionNameCollective(applicationManager)!!.toLowerCase()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Extract options from argument list
        arguments?.let {
            // A missing "id" key leaves itemId at 0, since getLong defaults to 0.
            itemId = it.getLong("id")
        }

        this.receiver = UpdateReceiver()

        // Required for onCreateOptionsMenu to run, which adds the share item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_custom_list_detail, container, false)

        // Extract views
        this.toggle = view.findViewById(R.id.toggle)
        this.togglePlaceholder = view.findViewById(R.id.togglePlaceholder)
        this.name = view.findViewById(R.id.name)
        this.date = view.findViewById(R.id.date)
        this.custom1 = view.findViewById(R.id.custom1)
        this.custom2 = view.findViewById(R.id.custom2)
        this.description = view.findViewById(R.id.description)
        this.photoImage = view.findViewById(R.id.photoImage)
        this.logoImage = view.findViewById(R.id.logoImage)
        this.websiteRow = view.findViewById(R.id.websiteRow)
        this.website = view.findViewById(R.id.website)
        this.websiteIcon = view.findViewById(R.id.websiteIcon)
        this.phoneRow = view.findViewById(R.id.phoneRow)
        this.phone = view.findViewById(R.id.phone)
        this.phoneIcon = view.findViewById(R.id.phoneIcon)
        this.emailRow = view.findViewById(R.id.emailRow)
        this.email = view.findViewById(R.id.email)
        this.emailIcon = view.findViewById(R.id.emailIcon)
        this.resourcesHeader = view.findViewById(R.id.resourcesHeader)
        this.resourcesContainer = view.findViewById(R.id.resourcesItemsContainer)
        this.sessionsHeader = view.findViewById(R.id.sessionsHeader)
        this.sessionsContainer = view.findViewById(R.id.sessionsItemsContainer)
        this.speakersHeader = view.findViewById(R.id.speakersHeader)
        this.speakersContainer = view.findViewById(R.id.speakersItemsContainer)
        this.exhibitorsHeader = view.findViewById(R.id.exhibitorsHeader)
        this.exhibitorsContainer = view.findViewById(R.id.exhibitorsItemsContainer)
        this.customItemsContainer = view.findViewById(R.id.customItemsContainer)

        // Set up handlers for interactive elements
        this.phoneRow.setOnClickListener(object: View.OnClickListener {

            override fun onClick(view: View?) {

                // The number is read from the item at click time, not from the TextView, so it
                // follows the item of the latest loadDetails.
                this@CustomListDetailFragment.item?.let {
                    val phone: String? = it.phone
                    phone?.let {
                        if (it.isBlank())
                        {
                            // Because let is inline, this return leaves onClick itself, so blank
                            // numbers do nothing.
                            return
                        }

                        try {
                            // Adds the "tel:" scheme unless present, e.g. "12345" becomes
                            // "tel:12345". ACTION_DIAL opens the dialer with the number filled in
                            // and does not place the call.
                            val phoneUrl: String = if (it.startsWith("tel:")) it else "tel:" + it
                            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(phoneUrl))
                            // Throws ActivityNotFoundException when no app handles the intent; the
                            // catch below logs it and shows the unable-to-dial toast.
                            startActivity(intent)
                        }
                        catch (ex: Exception)
                        {
                            Log.w("CustomListDetailFrag", "Unable to parse phone number: " + ex.message)
                            if (ex.message == null) {
                                ex.printStackTrace()
                            }

                            // activity can be null if the fragment was detached between the click
                            // and this point, so the toast is skipped then.
                            if (activity != null)
                            {
                                Toast.makeText(activity, getString(R.string.ErrorUnableToDialNumber), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        })

        this.emailRow.setOnClickListener(object: View.OnClickListener {

            override fun onClick(view: View?) {

                this@CustomListDetailFragment.item?.let {
                    val email: String? = it.email
                    email?.let {
                        // Blank addresses do nothing; the return exits onClick because let is
                        // inline.
                        if (it.isBlank())
                        {
                            return
                        }

                        try {

                            // Parsing has its own try, so a parse failure becomes a null Uri and
                            // shows the load-email toast without reaching the outer catch. Both
                            // paths show the same message.
                            var emailUri: Uri? = try {
                                // Adds "mailto:" unless the value already starts with it.
                                val emailUrl: String = if (it.startsWith("mailto:")) it else "mailto:" + it
                                Uri.parse(emailUrl)
                            } catch (ex: Exception) {

                                Log.w("CustomListDetailFrag", "Unable to parse email address: " + ex.message)
                                if (ex.message == null) {
                                    ex.printStackTrace()
                                }

                                null
                            }

                            if (emailUri != null)
                            {
                                // ACTION_VIEW on a mailto: URI hands the address to whichever mail
                                // app handles it. A missing handler throws and lands in the outer
                                // catch.
                                val intent = Intent(Intent.ACTION_VIEW, emailUri)
                                startActivity(intent)
                            }
                            else
                            {
                                if (activity != null)
                                {
                                    Toast.makeText(activity, getString(R.string.ErrorUnableToLoadEmail), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        catch (ex: Exception)
                        {
                            Log.w("CustomListDetailFrag", "Unable to open a new email message: " + ex.message)
                            if (ex.message == null) {
                                ex.printStackTrace()
                            }

                            if (activity != null)
                            {
                                Toast.makeText(activity, getString(R.string.ErrorUnableToLoadEmail), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        })

        this.websiteRow.setOnClickListener(object: View.OnClickListener {

            override fun onClick(view: View?) {

                this@CustomListDetailFragment.item?.let {
                    val websiteUrl: String? = it.websiteUrl
                    websiteUrl?.let {
                        // Blank URLs do nothing; the return exits onClick because let is inline.
                        if (it.isBlank())
                        {
                            return
                        }

                        try {

                            var url = it
                            if (!it.startsWith("http")) {
                                url = "http://" + it
                            }

                            // Tools.shouldOpenUrlInExternalBrowser chooses between the system
                            // browser through ACTION_VIEW and the in-app WebViewActivity.
                            // WebViewActivity receives the URL in the "URL" extra with
                            // "ContentType" set to "URL".
                            if (Tools.shouldOpenUrlInExternalBrowser(url)) {

                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                startActivity(intent)
                            }
                            else {

                                // Open the URL in a new web view, having it stay within the
                                // app if allowed
                                val i = Intent(activity, WebViewActivity::class.java)
                                i.putExtra("ContentType", "URL")
                                i.putExtra("URL", url)
                                startActivity(i)
                            }
                        }
                        catch (ex: Exception)
                        {
                            Log.w("CustomListDetailFrag", "Unable to open website: " + ex.message)
                            if (ex.message == null) {
                                ex.printStackTrace()
                            }

                            if (activity != null)
                            {
                                Toast.makeText(activity, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        })

        return view
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        // All setup needs an attached activity and a selected event. Without them the formatters,
        // drawables, child-session query and listDefinition stay unset, and later renders stop at
        // loadDetails' null checks.
        activity?.let {

            val selectedEvent = applicationManager.selectedEvent
            if (selectedEvent != null) {

                try {
                    // The formatters are set to the event's time zone, so related session times
                    // show in the event's local time rather than the device's.
                    dfDate = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT)
                    dfTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                    dfDayOfWeek = SimpleDateFormat("E", Locale.getDefault())
                    dfDate?.timeZone = selectedEvent.timeZone
                    dfTime?.timeZone = selectedEvent.timeZone
                    dfDayOfWeek?.timeZone = selectedEvent.timeZone
                }
                catch (ex: Exception) {
                    Log.e("CustomListDetailFrag", "Failed to set up date formatters: " + ex.message)
                }

                // The drawables use a separate try, so a failure here keeps the date formatters
                // already set up.
                try {
                    customUnselected = ContextCompat.getDrawable(it, R.drawable.custom_unselected)
                    customSelected = ContextCompat.getDrawable(it, R.drawable.custom_selected)

                    sessionUnselected = ContextCompat.getDrawable(it, R.drawable.schedule_unselected)
                    sessionSelected = ContextCompat.getDrawable(it, R.drawable.schedule_selected)

                    parentSessionUnselected = ContextCompat.getDrawable(it, R.drawable.parent_session_unselected)
                    parentSessionSelected = ContextCompat.getDrawable(it, R.drawable.parent_session_selected)

                    exhibitorUnselected = ContextCompat.getDrawable(it, R.drawable.exhibitor_unselected)
                    exhibitorSelected = ContextCompat.getDrawable(it, R.drawable.exhibitor_selected)
                    exhibitorVisited = ContextCompat.getDrawable(it, R.drawable.exhibitor_visited)

                    // SRC_ATOP tints only the drawable's opaque pixels with brandingColor, keeping
                    // each icon's shape.
                    customSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    sessionSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    parentSessionSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    exhibitorSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

                    websiteDrawable = ContextCompat.getDrawable(it, R.drawable.profile_website)
                    phoneDrawable = ContextCompat.getDrawable(it, R.drawable.profile_phone)
                    emailDrawable = ContextCompat.getDrawable(it, R.drawable.profile_email)

                    websiteDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    phoneDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    emailDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

                    // The contact icons are assigned here once. Renders only show or hide their
                    // rows.
                    websiteIcon.setImageDrawable(websiteDrawable)
                    phoneIcon.setImageDrawable(phoneDrawable)
                    emailIcon.setImageDrawable(emailDrawable)
                }
                catch (ex: Exception)
                {
                    Log.e("CustomListDetailFrag", "Failed to set up branded drawables: " + ex.message)
                }

                // Counts active sessions whose ParentSessionId equals a given ID. A related
                // session counts as a parent only when this comes out above zero.
                getChildSessions = applicationManager.daoSession.sessionDao.queryBuilder()
                        .where(SessionDao.Properties.ParentSessionId.eq(0L),
                                SessionDao.Properties.IsActive.eq(true))
                        .buildCount()

                // Reads item through the getter, which triggers the first database load of the
                // item. Without a listDefinitionId, listDefinition stays null.
                item?.listDefinitionId?.let {
                    listDefinition = applicationManager.daoSession.customListDefinitionDao.load(it)
                }

                // First render. onResume calls loadDetails again right after, so the first display
                // renders twice.
                loadDetails()
            }
        }
    }


    override fun onResume() {

        super.onResume()

        // Only register our receiver when a list definition is available
        listDefinition?.let { definition ->

            activity?.let {
                // Action is "RD_CustomListID_" followed by the definition's ID; e.g. ID "42" gives
                // "RD_CustomListID_42". CustomListFragment listens for the same pattern with its
                // list ID.
                val filter = IntentFilter("RD_CustomListID_[id]".replace("[id]", definition.id))
                it.registerReceiver(receiver, filter)
            }
        }

        // Re-renders on every resume from the cached item, with fresh queries for each related
        // section.
        loadDetails()
    }


    override fun onPause() {

        // Unregisters under the same condition onResume uses to register. listDefinition is set
        // only in onActivityCreated, so the condition cannot change between the two calls.
        if (this.listDefinition != null) {
            activity?.let {
                it.unregisterReceiver(receiver)
            }
        }

        super.onPause()
    }


    private inner class UpdateReceiver : BroadcastReceiver() {

        /**
         * Ignores broadcasts while detached or without a selected event.
         */
        override fun onReceive(context: Context, intent: Intent) {

            // Reload details if the activity is available
            activity?.let {
                applicationManager.selectedEvent?.let {

                    // A broadcast without "EventID" reads as 0 and matches only an event whose ID
                    // is 0.
                    val eventId = intent.getLongExtra("EventID", 0)
                    if (eventId == it.id) {

                        // Only successful updates re-render. A false or missing "Success" extra is
                        // ignored.
                        if (intent.getBooleanExtra("Success", false)) {

                            // Reload the list
                            loadDetails()
                        }
                    }
                }
            }
        }
    }


    /** Shows another item of the same list, as a tablet's list asks of its open detail pane. */
    fun loadDetails(itemId: Long) {
        this.itemId = itemId
        // Clearing _item makes the getter load the new ID, and clearing relatedItems makes the
        // next related section rebuild the type lookup for it. listDefinition is not reloaded, so
        // the new item is drawn with the current definition's fields and sections.
        _item = null
        relatedItems = null
        loadDetails()
    }

    fun loadDetails() {

        activity?.let {

            // Emptied before anything else, so the share text holds only the content of this
            // render and never repeats an earlier one.
            shareContentSb.setLength(0)

            try {

                val item: CustomListItem? = this.item
                // A missing item shows a generic error toast and leaves the previous views as they
                // were.
                if (item == null) {
                    Log.e("CustomListDetailFrag", "Failed to load custom list item " + itemId)
                    Extensions.toast(it, getString(R.string.ErrorUnableToLoadNonspecific))
                    return
                }

                // Checked after the item, so a missing item reports itself first even when the
                // definition is also missing.
                if (listDefinition == null) {
                    Log.e("CustomListDetailFrag", "Failed to load list definition for list ID " + item.listDefinitionId)
                    Extensions.toast(it, getString(R.string.ErrorUnableToLoadNonspecific))
                    return
                }

                // Without a selected event nothing is drawn and no toast is shown.
                if (applicationManager.selectedEvent == null) {
                    return
                }

                // Prepare location data
                val includedFields: Set<String> = listDefinition?.includedFields?.split("|")?.toSet() ?: HashSet<String>()

                // For performance reasons, do those things that are date-related only once up-front,
                // if the configuration indicates that it is allowed for this list type
                if (includedFields.contains("Date")) {

                    // Maps the definition's string to a style. An unknown or null string gives
                    // NONE, whose dateFormat is null, so the date row is hidden.
                    dateStyle = when (listDefinition?.dateStyle) {
                        "Date" -> Constants.DateStyle.DATE
                        "Span" -> Constants.DateStyle.SPAN
                        "DateTime" -> Constants.DateStyle.DATETIME
                        else -> Constants.DateStyle.NONE
                    }

                    // DATE gives a medium date only, DATETIME a medium date with short time, and
                    // SPAN a short date and time for each end. These formatters use the device's
                    // default time zone; only the related-session formatters get the event's.
                    dateFormat = when (dateStyle) {
                        Constants.DateStyle.DATE -> DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                        Constants.DateStyle.DATETIME -> DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                        Constants.DateStyle.SPAN -> DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                        else -> null
                    }
                }

                if (includedFields.contains("Name")) {

                    // The name is the first line of the share text when "Name" is included.
                    Extensions.showText(name, item.name)

                    shareContentSb.append(item.name).append("\n")
                } else {
                    Extensions.hide(name)
                }

                // The photo shows only when "PhotoImage" is included and the URL is non-blank; any
                // other case hides the view.
                if (includedFields.contains("PhotoImage") && item.photoImageUrl != null && !item.photoImageUrl!!.isBlank()) {

                    // getDimension returns pixels as a Float, so the query reads e.g.
                    // "width=240.0&height=240.0".
                    val photoSize: Float = resources.getDimension(R.dimen.detail_photo_size)

                    var photoUrl: String = item.photoImageUrl!!.trim()
                    // Joins with "&" when the URL already has a query, otherwise with "?". For
                    // example "a?x=1" becomes "a?x=1&width=..." and "a" becomes "a?width=...".
                    photoUrl += if (photoUrl.contains("?")) "&" else "?"
                    photoUrl += "width=" + photoSize + "&height=" + photoSize

                    // The image is also resized to detail_photo_size and center-cropped on the
                    // device, whatever size the server returns.
                    PicassoHttp.getInstance(it).load(photoUrl).resizeDimen(R.dimen.detail_photo_size, R.dimen.detail_photo_size).centerCrop().into(photoImage)
                    Extensions.show(photoImage)
                } else {
                    Extensions.hide(photoImage)
                }

                // Needs "Date" in includedFields, a formatter (so a style other than NONE), and a
                // start time; any one missing hides the row.
                if (includedFields.contains("Date") && dateFormat != null && item.startTime != null) {

                    // SPAN with an end time gives "start - end". SPAN without an end time, DATE
                    // and DATETIME show only the start.
                    val itemDateText: String = if (dateStyle == Constants.DateStyle.SPAN && item.endTime != null) dateFormat!!.format(item.startTime) + " - " + dateFormat!!.format(item.endTime) else dateFormat!!.format(item.startTime)

                    Extensions.showText(date, itemDateText)

                    shareContentSb.append(itemDateText).append("\n")
                } else {
                    Extensions.hide(date)
                }

                if (includedFields.contains("Custom1") && item.custom1 != null && !item.custom1!!.isBlank()) {

                    // When the definition has a non-blank custom1Label, it is put before the value
                    // in bold, followed by ":". The whole string goes through Html.fromHtml, so
                    // markup inside the value is rendered too.
                    var labelPrefix: String = if (listDefinition?.custom1Label != null && !listDefinition?.custom1Label!!.isBlank()) "<b>" + listDefinition?.custom1Label + ":</b> " else ""

                    custom1.text = Html.fromHtml(labelPrefix + item.custom1)
                    Extensions.show(custom1)

                    // The share line writes the label and value as plain text, without the bold
                    // markup.
                    shareContentSb.append(listDefinition?.custom1Label).append(": ").append(item.custom1).append("\n")
                } else {
                    Extensions.hide(custom1)
                }

                if (includedFields.contains("Custom2") && item.custom2 != null && !item.custom2!!.isBlank()) {

                    // Same rule as custom1, using custom2Label.
                    var labelPrefix: String = if (listDefinition?.custom2Label != null && !listDefinition?.custom2Label!!.isBlank()) "<b>" + listDefinition?.custom2Label + ":</b> " else ""

                    custom2.text = Html.fromHtml(labelPrefix + item.custom2)
                    Extensions.show(custom2)

                    shareContentSb.append(listDefinition?.custom2Label).append(": ").append(item.custom2).append("\n")
                } else {
                    Extensions.hide(custom2)
                }

                if (includedFields.contains("LogoImage") && item.logoImageUrl != null && !item.logoImageUrl!!.isBlank()) {

                    // Keep the image inside the boundaries
                    val maxWidth = resources.getDimension(R.dimen.custom_list_detail_logo_scalewidth).roundToInt()
                    // Surrounding spaces are trimmed before the URL gets its size parameters.
                    val imagePath = item.logoImageUrl!!.trim()

                    val metrics = DisplayMetrics()
                    val windowManager = it.windowManager
                    windowManager.defaultDisplay.getMetrics(metrics)
                    val screenWidth = metrics.widthPixels

                    // The width is capped by both the logo dimension and the screen width, e.g. a
                    // 600 px cap on a 480 px wide screen gives 480. The height parameter gets the
                    // same number, asking the server for a square bound.
                    val widthPixels = Math.min(maxWidth, screenWidth)
                    val height = widthPixels
                    val width = widthPixels

                    var newURL = imagePath + (if (imagePath.contains("?")) "&" else "?") + "maxWidth=" + width + "&maxHeight=" + height

                    Log.d("CustomListDetailFrag", "Loading detail image: $newURL")

                    // resize(width, 0) lets the height follow the image's aspect ratio at that
                    // width.
                    PicassoHttp.getInstance(it).load(newURL).resize(width, 0).into(logoImage)
                    Extensions.show(logoImage)
                } else {
                    Extensions.hide(logoImage)
                }

                if (includedFields.contains("AboutContent") && item.aboutContent != null && !item.aboutContent!!.isBlank()) {

                    // Tools.trim receives the Spanned from Html.fromHtml. The share text below
                    // gets the raw HTML string instead.
                    description.text = Tools.trim(Html.fromHtml(item.aboutContent))
                    Extensions.show(description)

                    shareContentSb.append("\n").append(item.aboutContent).append("\n\n")
                } else {
                    Extensions.hide(description)
                }

                if (includedFields.contains("WebsiteUrl") && item.websiteUrl != null && !item.websiteUrl!!.isBlank()) {

                    // The row shows the stored URL unchanged; the click handler adds a scheme if
                    // needed.
                    website.text = item.websiteUrl
                    Extensions.show(websiteRow)

                    shareContentSb.append(item.websiteUrl).append("\n")

                } else {
                    Extensions.hide(websiteRow)
                }

                if (includedFields.contains("Phone") && item.phone != null && !item.phone!!.isBlank()) {

                    phone.text = item.phone
                    Extensions.show(phoneRow)

                    shareContentSb.append(item.phone).append("\n")
                } else {
                    Extensions.hide(phoneRow)
                }

                if (includedFields.contains("Email") && item.email != null && !item.email!!.isBlank()) {

                    email.text = item.email
                    Extensions.show(emailRow)

                    shareContentSb.append(item.email).append("\n")
                } else {
                    Extensions.hide(emailRow)
                }

                // Blank line between the item's own fields and the related sections.
                shareContentSb.append("\n")

                // A null isSelectable compares unequal to true, so the toggle is hidden.
                if (listDefinition?.getIsSelectable() == true) {

                    // Any level except exactly 1, including null, shows the unselected icon.
                    if (item.getInterestLevel() == null || item.getInterestLevel() != 1) {

                        toggle.setImageDrawable(customUnselected)
                    } else {
                        toggle.setImageDrawable(customSelected)
                    }

                    // The item's ID and current level go into view tags, and the click handler
                    // below reads and rewrites them, so each tap flips from the level last shown.
                    toggle.setTag(R.id.itemId, item.getId())
                    toggle.setTag(R.id.interestLevel, item.getInterestLevel())

                    toggle.setOnClickListener(object : View.OnClickListener {

                        override fun onClick(view: View) {

                            try {

                                val customItemId = view.getTag(R.id.itemId) as Long
                                val interestLevel = view.getTag(R.id.interestLevel) as Int
                                if (interestLevel != null && this@CustomListDetailFragment.item != null && this@CustomListDetailFragment.item?.getId() != null && this@CustomListDetailFragment.item?.getName() != null) {

                                    // 1 becomes 0; any other level becomes 1.
                                    val updateInterestLevel = if (interestLevel == 1) 0 else 1

                                    // Calls the inherited updateCustomItemSelection, which logs
                                    // analytics and stores the flag under the selected event's ID.
                                    this@CustomListDetailFragment.item?.getName()?.let { super@CustomListDetailFragment.updateCustomItemSelection(customItemId, it, updateInterestLevel) }

                                    // The icon changes only after the store call returns; if it
                                    // throws, the catch below leaves icon and tag unchanged.
                                    if (updateInterestLevel == 1) {
                                        (view as? ImageView)?.setImageDrawable(customSelected)
                                    } else {
                                        (view as? ImageView)?.setImageDrawable(customUnselected)
                                    }

                                    // The stored tag becomes the starting point of the next tap.
                                    view.setTag(R.id.interestLevel, updateInterestLevel)

                                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                }
                            } catch (ex: Exception) {
                                Log.e("CustomListDetailFrag", "Exception caught while attempting to update custom list item selection: " + ex.message)
                                if (ex.message == null) {
                                    ex.printStackTrace()
                                }
                            }
                        }
                    })

                    Extensions.show(toggle)
                    Extensions.show(togglePlaceholder)
                } else {
                    Extensions.hide(toggle)
                    Extensions.hide(togglePlaceholder)
                }

                // Each "|"-separated type turns on one section: "Handout", "Session", "Speaker",
                // "Exhibitor" or "Custom". Absent types are hidden here, and present ones hide
                // themselves and show again only when items are found.
                val relatedItemTypes: Set<String> = listDefinition?.relatedItemTypes?.split("|")?.toSet() ?: HashSet<String>()

                if (relatedItemTypes.contains("Handout")) {
                    loadRelatedResources()
                } else {
                    Extensions.hide(resourcesHeader)
                    Extensions.hide(resourcesContainer)
                }

                if (relatedItemTypes.contains("Session")) {
                    loadRelatedSessions()
                } else {
                    Extensions.hide(sessionsHeader)
                    Extensions.hide((sessionsContainer))
                }

                if (relatedItemTypes.contains("Speaker")) {
                    loadRelatedSpeakers()
                } else {
                    Extensions.hide(speakersHeader)
                    Extensions.hide(speakersContainer)
                }

                if (relatedItemTypes.contains("Exhibitor")) {
                    loadRelatedExhibitors()
                } else {
                    Extensions.hide(exhibitorsHeader)
                    Extensions.hide(exhibitorsContainer)
                }

                if (relatedItemTypes.contains("Custom")) {
                    loadRelatedCustomItems()
                } else {
                    Extensions.hide(customItemsContainer)
                }
            }
            catch (ex: Exception)
            {
                // Any exception ends this render. Sections not reached yet keep their earlier
                // state, and shareContentSb holds only what was appended so far.
                Log.e("CustomListDetailFrag", "Failed to load custom list item details: " + ex.message)
            }
        }
    }


    private fun loadRelatedResources() {

        // Start by hiding the header and container, and only show them again if items were found
        Extensions.hide(resourcesHeader)
        Extensions.hide(resourcesContainer)

        // Handouts come from the item's own handoutIds, not from the related-items lookup the
        // other sections share.
        if (item?.handoutIds == null || item?.handoutIds!!.isBlank()) {
            return
        }

        // Splits on "|" and drops pieces that are not numbers, e.g. "12|x|34" gives [12, 34].
        val relatedResourceIds = item?.handoutIds!!.split("|").mapNotNull { it.toLongOrNull() }
        if (relatedResourceIds.isNotEmpty()) {
            // Only active handouts, sorted by name.
            val resources = applicationManager.daoSession.handoutDao.queryBuilder().where(HandoutDao.Properties.Id.`in`(relatedResourceIds),
                    HandoutDao.Properties.IsActive.eq(true)).orderAsc(HandoutDao.Properties.Name).list()

            if (resources != null && resources.isNotEmpty()) {

                activity?.let {

                    // The section stays hidden if no LayoutInflater can be obtained.
                    val inflater = it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
                    // The event's collective term for resources is put in place of "[Resources]"
                    // in the header text.
                    val resourceHeaderName: String = getString(R.string.RelatedResourcesHeader).replace("[Resources]", EventTerminologyHelper.getResourceName(applicationManager, TerminologyStyle.COLLECTIVE)!!)

                    // Show the header
                    Extensions.showText(resourcesHeader, resourceHeaderName)
                    Extensions.show(resourcesContainer)

                    // And the related resources
                    resourcesContainer.removeAllViews()

                    shareContentSb.append(resourceHeaderName).append(":\n")

                    for (resource in resources) {

                        // Handouts with no URL, or with the literal text "null", get no row and
                        // are left out of the share text.
                        if (resource.fileUrl != null && resource.fileUrl != "null") {
                            val item = inflater.inflate(R.layout.listitem_related_resource, resourcesContainer, false) as LinearLayout
                            val nameView = item.findViewById(R.id.handoutName) as TextView
                            val detailsView = item.findViewById(R.id.handoutDetails) as TextView

                            nameView.text = resource.name
                            // The description line is shown only when it is non-empty and not the
                            // text "null"; otherwise it is removed from layout.
                            if (!TextUtils.isEmpty(resource.aboutContent) && resource.aboutContent != "null") {
                                detailsView.text = resource.aboutContent
                                detailsView.visibility = View.VISIBLE
                            } else {
                                detailsView.visibility = View.GONE
                            }

                            item.isFocusable = true
                            // The file URL is the row's plain tag, which the click handler reads
                            // back.
                            item.setTag(resource.fileUrl)

                            shareContentSb.append(resource.name).append("\n")

                            item.setOnClickListener(object : View.OnClickListener {

                                override fun onClick(view: View?) {

                                    try {

                                        val tag = view?.tag as String

                                        val resourceUri: Uri? = try {
                                            Uri.parse(if (tag.startsWith("http")) tag else "http://" + tag)
                                        } catch (ex: Exception) {
                                            Log.w("CustomListDetailFrag", "Unable to open handout: " + ex.message)
                                            if (ex.message == null) {
                                                ex.printStackTrace()
                                            }
                                            null
                                        }

                                        // A null Uri from the parse failure above falls to run and
                                        // shows the unable-to-load toast.
                                        resourceUri?.let {
                                            val intent = Intent(Intent.ACTION_VIEW, it)
                                            startActivity(intent)
                                        } ?: run {
                                            if (activity != null) {
                                                // The singular resource term, lower-cased, is put in
                                                // place of "[resource]" in the error.
                                                Toast.makeText(activity, getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.getResourceName(applicationManager, TerminologyStyle.SINGULAR)!!.toLowerCase()), Toast.LENGTH_LONG).show()
                                            }
                                        }
                                    } catch (ex: Exception) {
                                        Log.w("CustomListDetailFrag", "Unable to open handout: " + ex.message)
                                        if (ex.message == null) {
                                            ex.printStackTrace()
                                        }

                                        if (activity != null) {
                                            Toast.makeText(activity, getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.getResourceName(applicationManager, TerminologyStyle.SINGULAR)!!.toLowerCase()), Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                            })

                            resourcesContainer.addView(item)
                        }
                    }

                    shareContentSb.append("\n")
                }
            }
        }
    }


    private fun loadRelatedSessions() {

        // Start by hiding the header and container, and only show them again if items were found
        Extensions.hide(sessionsHeader)
        Extensions.hide(sessionsContainer)

        // Sessions, speakers, exhibitors and custom items all come from relatedItemIds; a blank
        // value skips the lookup entirely.
        if (item?.relatedItemIds == null || item?.relatedItemIds!!.isBlank()) {
            return
        }

        // The lookup is built at most once per item shown. Later reloads, including those
        // triggered by the receiver, reuse the same map.
        if (relatedItems == null) populateRelatedItemsLookup()

        // An empty map, meaning no related ID was typed, skips the query. If building the map
        // failed and it stayed null, size is null, which also differs from 0, and the let below
        // then skips the block.
        if (relatedItems?.size != 0) {
            relatedItems?.let {
                // Keys typed "Session" feed an IN query limited to active sessions. No order is
                // requested.
                val sessions = applicationManager.daoSession.sessionDao.queryBuilder().where(SessionDao.Properties.Id.`in`(it.filter { it.value == "Session" }.keys),
                        SessionDao.Properties.IsActive.eq(true)).list()

                if (sessions != null && sessions.isNotEmpty()) {

                    activity?.let {

                        val inflater = it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
                        val sessionHeaderName: String = getString(R.string.RelatedSessionsHeader).replace("[Sessions]", EventTerminologyHelper.getSessionName(applicationManager, TerminologyStyle.COLLECTIVE)!!)

                        // Show the header
                        Extensions.showText(sessionsHeader, sessionHeaderName)
                        Extensions.show(sessionsContainer)

                        // And the related sessions
                        sessionsContainer.removeAllViews()

                        // Populate the session header with the title from our app menu, if available
                        val navMenuItem = applicationManager.daoSession.navMenuItemDao.queryBuilder().where(NavMenuItemDao.Properties.EventId.eq(applicationManager.selectedEvent?.id ?: 0
                        ),
                                NavMenuItemDao.Properties.Href.eq("screen://schedule")).unique()

                        // The menu title replaces the header text on screen, but the share text
                        // still uses sessionHeaderName.
                        if (navMenuItem != null) {
                            sessionsHeader.text = navMenuItem.title
                        }

                        // Built once for the batch so each row only does a map lookup.
                        val featuredSessions = getFeaturedSessions(sessions)
                        // One builder is reused for every row and also passed to each toggle
                        // listener.
                        val singleSessionDetailBuilder = StringBuilder()

                        shareContentSb.append(sessionHeaderName).append(":\n")

                        for (session in sessions) {

                            try {
                                val item = inflater.inflate(R.layout.listitem_related_session, sessionsContainer, false) as RelativeLayout

                                val toggle = item.findViewById(R.id.sessionToggle) as ImageView
                                val sessionNameView = item.findViewById(R.id.sessionName) as TextView
                                val sessionDateView = item.findViewById(R.id.sessionDate) as TextView
                                val sessionLocationView = item.findViewById(R.id.sessionLocation) as TextView
                                val featured = item.findViewById(R.id.featured) as TextView

                                // Points the prepared count query at this session, so
                                // childSessionCount is the number of its active children.
                                getChildSessions?.setParameter(0, session.id)
                                val childSessionCount = getChildSessions?.count()
                                val name = session.name
                                val isSelected = session.interestLevel

                                // Parents get the parent-session icons. Sessions without children
                                // get the plain session icons.
                                if (childSessionCount != null && childSessionCount > 0) {
                                    if (isSelected != null && isSelected == 1) {
                                        toggle.setImageDrawable(parentSessionSelected)
                                    } else {
                                        toggle.setImageDrawable(parentSessionUnselected)
                                    }
                                } else {
                                    if (isSelected != null && isSelected == 1) {
                                        toggle.setImageDrawable(sessionSelected)
                                    } else {
                                        toggle.setImageDrawable(sessionUnselected)
                                    }
                                }

                                // The toggle listeners read the session ID and level from these
                                // tags.
                                toggle.setTag(R.id.itemId, session.id)
                                // The raw interestLevel, possibly null, is stored. Both listeners
                                // treat anything but 1 as unselected.
                                toggle.setTag(R.id.scheduleListItemIsSelected, session.interestLevel)

                                // Parents get SessionClickListener, which asks before changing the
                                // session and its children. Sessions without children get
                                // SessionToggleClickListener, which flips at once.
                                if (childSessionCount != null && childSessionCount > 0) {

                                    toggle.setOnClickListener(SessionClickListener(name, this@CustomListDetailFragment, inflater, singleSessionDetailBuilder, featuredSessions))
                                } else {

                                    toggle.setOnClickListener(SessionToggleClickListener(name, this@CustomListDetailFragment, inflater, singleSessionDetailBuilder, featuredSessions))
                                }

                                sessionNameView.text = session.name
                                shareContentSb.append(session.name).append("\n")

                                val singleSessionDay = this@CustomListDetailFragment.dfDayOfWeek?.format(session.startTime)
                                val singleSessionDate = this@CustomListDetailFragment.dfDate?.format(session.startTime)
                                val singleSessionStartTime = this@CustomListDetailFragment.dfTime?.format(session.startTime)
                                val singleSessionEndTime = this@CustomListDetailFragment.dfTime?.format(session.endTime)

                                // Each session gets its own date text
                                singleSessionDetailBuilder.setLength(0)
                                // Produces "weekday date start -- end" from the event-time-zone
                                // formatters.
                                singleSessionDetailBuilder.append(singleSessionDay).append(" ")
                                singleSessionDetailBuilder.append(singleSessionDate).append(" ")
                                singleSessionDetailBuilder.append(singleSessionStartTime).append(" -- ")
                                singleSessionDetailBuilder.append(singleSessionEndTime)

                                val singleSessionDetailText = singleSessionDetailBuilder.toString()

                                sessionDateView.text = Html.fromHtml(singleSessionDetailText)
                                shareContentSb.append(singleSessionDetailText).append("\n")

                                // A null location or the text "null" removes the line from layout
                                // and from the share text.
                                if (session.location != null && session.location != "null") {
                                    sessionLocationView.text = session.location
                                    sessionLocationView.visibility = View.VISIBLE
                                    shareContentSb.append(session.location).append("\n")
                                } else {
                                    sessionLocationView.visibility = View.GONE
                                }

                                // Only sessions with a tag in a "featured" group show the label.
                                // The label is that tag's name, and both its background and its
                                // text get brandingColor.
                                if (!featuredSessions.containsKey(session.id)) {
                                    featured.visibility = View.GONE
                                } else {
                                    featured.visibility = View.VISIBLE
                                    featured.text = featuredSessions[session.id]
                                    featured.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                                    featured.setTextColor(brandingColor)
                                }

                                // Set the onclick for the related session itself
                                item.isFocusable = true
                                // Opens the session from the row's itemId tag, set just below. A
                                // missing or non-Long tag does nothing.
                                item.setOnClickListener(object : View.OnClickListener {

                                    override fun onClick(view: View?) {

                                        (view?.getTag(R.id.itemId) as? Long)?.let { openSessionDetails(it) }
                                    }
                                })

                                item.setTag(R.id.itemId, session.id)

                                shareContentSb.append("\n")

                                sessionsContainer.addView(item)
                            } catch (ex: Exception) {
                                Log.e("CustomListDetailFrag", "Failed to add related session: " + ex.message)
                            }
                        }

                        shareContentSb.append("\n")
                    }
                }
            }
        }
    }


    private fun loadRelatedSpeakers() {

        // Start by hiding the header and container, and only show them again if items were found
        Extensions.hide(speakersHeader)
        Extensions.hide(speakersContainer)

        if (item?.relatedItemIds == null || item?.relatedItemIds!!.isBlank()) {
            return
        }

        // Builds the lookup only if the session section, which runs earlier in loadDetails, has
        // not already built it.
        if (relatedItems == null) populateRelatedItemsLookup()

        if (relatedItems?.size != 0) {
            relatedItems?.let {
                // Keys typed "Speaker" feed an IN query limited to active speakers.
                val speakers = applicationManager.daoSession.speakerDao.queryBuilder().where(SpeakerDao.Properties.Id.`in`(it.filter { it.value == "Speaker" }.keys),
                        SpeakerDao.Properties.IsActive.eq(true)).list()

                if (speakers != null && speakers.isNotEmpty()) {

                    activity?.let {

                        val inflater = it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
                        val speakerHeaderName: String = getString(R.string.RelatedSpeakersHeader).replace("[Speakers]", EventTerminologyHelper.getSpeakerName(applicationManager, TerminologyStyle.COLLECTIVE)!!)

                        // Show the header
                        Extensions.showText(speakersHeader, speakerHeaderName)
                        Extensions.show(speakersContainer)

                        // And the related speakers
                        speakersContainer.removeAllViews()

                        // Populate the speaker header with the title from our app menu, if available
                        val navMenuItem = applicationManager.daoSession.navMenuItemDao.queryBuilder().where(NavMenuItemDao.Properties.EventId.eq(applicationManager.selectedEvent?.id ?: 0),
                                NavMenuItemDao.Properties.Href.eq("screen://speakers")).unique()

                        if (navMenuItem != null) {
                            speakersHeader.text = navMenuItem.title
                        }

                        shareContentSb.append(speakerHeaderName).append(":\n")

                        for (speaker in speakers) {

                            try {
                                val item = inflater.inflate(R.layout.listitem_related_speaker, speakersContainer, false) as LinearLayout

                                val photo = item.findViewById(R.id.photo) as AvatarLayout

                                val nameView = item.findViewById(R.id.name) as TextView
                                val titleView = item.findViewById(R.id.title) as TextView
                                val companyView = item.findViewById(R.id.company) as TextView

                                photo.setAvatar(speaker.photoUrl, speaker.firstName, speaker.lastName)

                                // Falls back to "first last" when name is empty or the text
                                // "null".
                                val name = if (TextUtils.isEmpty(speaker.name) || speaker.name == "null") speaker.firstName + " " + speaker.lastName else speaker.name
                                nameView.text = name
                                shareContentSb.append(name).append("\n")

                                // Title and company lines appear only when non-empty and not
                                // "null"; otherwise they are removed from layout and from the
                                // share text.
                                if (!TextUtils.isEmpty(speaker.title) && speaker.title != "null") {
                                    titleView.text = speaker.title
                                    shareContentSb.append(speaker.title).append("\n")
                                    titleView.visibility = View.VISIBLE
                                } else {
                                    titleView.visibility = View.GONE
                                }

                                if (!TextUtils.isEmpty(speaker.company) && speaker.company != "null") {
                                    companyView.text = speaker.company
                                    shareContentSb.append(speaker.company).append("\n")
                                    companyView.visibility = View.VISIBLE
                                } else {
                                    companyView.visibility = View.GONE
                                }

                                // Set the onclick for the related speaker itself
                                item.isFocusable = true
                                // Opens SpeakerDetailActivity with the row's itemId tag, set
                                // below.
                                item.setOnClickListener(object : View.OnClickListener {

                                    override fun onClick(view: View?) {

                                        (view?.getTag(R.id.itemId) as? Long)?.let { openSpeakerDetails(it) }
                                    }
                                })

                                item.setTag(R.id.itemId, speaker.id)

                                shareContentSb.append("\n")

                                speakersContainer.addView(item)
                            } catch (ex: Exception) {
                                Log.e("CustomListDetailFrag", "Failed to add related speaker: " + ex.message)
                            }
                        }

                        shareContentSb.append("\n")
                    }
                }
            }
        }
    }


    private fun loadRelatedExhibitors() {

        // Start by hiding the header and container, and only show them again if items were found
        Extensions.hide(exhibitorsHeader)
        Extensions.hide(exhibitorsContainer)

        if (item?.relatedItemIds == null || item?.relatedItemIds!!.isBlank()) {
            return
        }

        if (relatedItems == null) populateRelatedItemsLookup()

        if (relatedItems?.size != 0) {
            relatedItems?.let {
                // Keys typed "Exhibitor" feed an IN query limited to active exhibitors.
                val exhibitors = applicationManager.daoSession.exhibitorDao.queryBuilder().where(ExhibitorDao.Properties.Id.`in`(it.filter { it.value == "Exhibitor" }.keys),
                        ExhibitorDao.Properties.IsActive.eq(true)).list()

                if (exhibitors != null && exhibitors.isNotEmpty()) {

                    activity?.let {

                        val inflater = it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
                        val exhibitorHeaderName: String = getString(R.string.RelatedExhibitorsHeader).replace("[Exhibitors]", EventTerminologyHelper.getExhibitorName(applicationManager, TerminologyStyle.COLLECTIVE)!!)

                        // Show the header
                        Extensions.showText(exhibitorsHeader, exhibitorHeaderName)
                        Extensions.show(exhibitorsContainer)

                        // And the related exhibitors
                        exhibitorsContainer.removeAllViews()

                        // Populate the exhibitor header with the title from our app menu, if available
                        val navMenuItem = applicationManager.daoSession.navMenuItemDao.queryBuilder().where(NavMenuItemDao.Properties.EventId.eq(applicationManager.selectedEvent?.id ?: 0
                        ),
                                NavMenuItemDao.Properties.Href.eq("screen://exhibitors")).unique()

                        if (navMenuItem != null) {
                            exhibitorsHeader.text = navMenuItem.title
                        }

                        val featuredExhibitors = getFeaturedExhibitors(exhibitors)

                        shareContentSb.append(exhibitorHeaderName).append(":\n")

                        for (exhibitor in exhibitors) {

                            try {

                                val item = inflater.inflate(R.layout.listitem_related_exhibitor, exhibitorsContainer, false) as RelativeLayout

                                val toggle = item.findViewById(R.id.exhibitorToggle) as ImageView
                                val exhibitorNameView = item.findViewById(R.id.exhibitorName) as TextView
                                val exhibitorDetailsView = item.findViewById(R.id.exhibitorDetails) as TextView
                                val featured = item.findViewById(R.id.featured) as TextView

                                val exhibitorName = exhibitor.name
                                val isSelected = exhibitor.interestLevel

                                // Levels cycle through 0, 1 and 2. Level 1 shows selected, 2 shows
                                // visited, and anything else, including null, shows unselected.
                                if (isSelected == null || isSelected != 1 && isSelected != 2) {
                                    toggle.setImageDrawable(exhibitorUnselected)
                                } else if (isSelected == 1) {
                                    toggle.setImageDrawable(exhibitorSelected)
                                } else {
                                    toggle.setImageDrawable(exhibitorVisited)
                                }

                                toggle.setTag(R.id.exhibitorListItemExhibitorId, exhibitor.id)
                                // A null level is stored as 0, so ExhibitorClickListener advances
                                // from 0 to 1 on the first tap.
                                toggle.setTag(R.id.exhibitorListItemInterestLevel, exhibitor.interestLevel ?: 0)
                                // The listener reads the exhibitor ID and level from the two tags
                                // set just above.
                                toggle.setOnClickListener(ExhibitorClickListener(exhibitorName, this@CustomListDetailFragment, inflater, featuredExhibitors))

                                exhibitorNameView.text = exhibitor.name
                                shareContentSb.append(exhibitor.name).append("\n")

                                if (!TextUtils.isEmpty(exhibitor.booth) && exhibitor.booth != "null") {
                                    // The event's booth term is put in place of "[Booth]" and the
                                    // exhibitor's value in place of "[boothNumber]".
                                    val boothNumberText = getString(R.string.ExhibitorBooth).replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(applicationManager)!!).replace("[boothNumber]", exhibitor.booth)
                                    exhibitorDetailsView.text = boothNumberText
                                    shareContentSb.append(boothNumberText).append("\n")
                                    exhibitorDetailsView.visibility = View.VISIBLE
                                } else {
                                    // INVISIBLE rather than GONE keeps the line's space when there
                                    // is no booth.
                                    exhibitorDetailsView.visibility = View.INVISIBLE
                                }

                                // The featured tag's name takes priority. Otherwise the isFeatured
                                // flag shows a fixed label, and with neither the label is removed.
                                if (featuredExhibitors.containsKey(exhibitor.id)) {
                                    featured.text = featuredExhibitors[exhibitor.id]
                                    shareContentSb.append(featuredExhibitors[exhibitor.id]).append("\n")
                                    featured.visibility = View.VISIBLE
                                } else if (exhibitor.isFeatured != null && exhibitor.isFeatured) {
                                    featured.setText(R.string.ExhibitorOldFeaturedLabel)
                                    shareContentSb.append(getString(R.string.ExhibitorOldFeaturedLabel)).append("\n")
                                    featured.visibility = View.VISIBLE
                                } else {
                                    featured.visibility = View.GONE
                                }

                                // Set the onclick for the related exhibitor itself
                                item.isFocusable = true
                                // Opens ExhibitorDetailActivity with the row's itemId tag, set
                                // below.
                                item.setOnClickListener(object : View.OnClickListener {

                                    override fun onClick(view: View?) {

                                        (view?.getTag(R.id.itemId) as? Long)?.let { openExhibitorDetails(it) }
                                    }
                                })

                                item.setTag(R.id.itemId, exhibitor.id)

                                shareContentSb.append("\n")

                                exhibitorsContainer.addView(item)
                            } catch (ex: Exception) {
                                Log.e("CustomListDetailFrag", "Failed to add related exhibitor: " + ex.message)
                            }
                        }

                        shareContentSb.append("\n")
                    }
                }
            }
        }
    }


    private fun loadRelatedCustomItems() {

        // The base method also starts by hiding this container and shows it only when items
        // render.
        Extensions.hide(customItemsContainer)

        if (item?.relatedItemIds == null || item?.relatedItemIds!!.isBlank()) {
            return
        }

        if (relatedItems == null) populateRelatedItemsLookup()

        if (relatedItems?.size != 0) {
            relatedItems?.let {

                // IDs the lookup typed as "Custom". IDs it could not type are left out.
                val items = it.filter { it.value == "Custom" }.keys
                // The base method loads the active items, groups them by list and adds a header
                // and rows per list.
                super.loadRelatedCustomItems(customItemsContainer, items.toList())
            }
        }
    }


    private fun populateRelatedItemsLookup() {

        try {
            // Get the list of related items from this item
            var itemIds: List<Long> = if (item?.relatedItemIds != null) item?.relatedItemIds!!.split("|").mapNotNull { it.toLongOrNull() } else listOf<Long>()
            // An empty map, rather than null, marks the lookup as built, so the other sections do
            // not rebuild it.
            if (itemIds.isEmpty()) {
                // There are no related items (eek!), init an empty map and quit
                relatedItems = HashMap()
                return
            }

            // Query the reference table to see if the items have already been identified
            val eventItemTypeDao = applicationManager.daoSession.eventItemTypeDao
            // Types found earlier come from the EventItemType table; only IDs missing there are
            // probed below.
            val eventItemTypes = eventItemTypeDao.queryBuilder().where(EventItemTypeDao.Properties.ItemId.`in`(itemIds)).list()!!

            // Clean up the array so that it only contains items which have not yet been determined
            val foundIds = eventItemTypes.map { it.itemId }
            // E.g. IDs [5, 7, 9] with 7 already in the table leave [5, 9] to probe.
            itemIds = itemIds.filter { !foundIds.contains(it) }

            // Initialize the map and populate it with all previously found IDs
            relatedItems = HashMap<Long, String>()
            eventItemTypes.forEach {
                relatedItems?.put(it.itemId, it.itemType)
            }

            if (itemIds.isNotEmpty()) {
                // One or more items were not known previously, find the type of each and update the reference table

                val recordsToInsert = ArrayList<EventItemType>()

                // Prepare our count queries
                val daoSession = applicationManager.daoSession
                // Four count queries are compiled once and re-run for each ID through
                // setParameter(0, itemId).
                val getSessionById = daoSession.sessionDao.queryBuilder().where(SessionDao.Properties.Id.eq(0)).buildCount()
                val getSpeakerById = daoSession.speakerDao.queryBuilder().where(SpeakerDao.Properties.Id.eq(0)).buildCount()
                val getExhibitorById = daoSession.exhibitorDao.queryBuilder().where(ExhibitorDao.Properties.Id.eq(0)).buildCount()
                val getItemById = daoSession.customListItemDao.queryBuilder().where(CustomListItemDao.Properties.Id.eq(0)).buildCount()

                // Attempt to determine each related item type by item ID
                itemIds.forEach {

                    val itemId = it

                    // We're gonna do this a little dirty, but we'll go until we find a match and then
                    // quit testing against the rest of our queries for this record
                    getSessionById.setParameter(0, itemId)
                    // Probed in the order Session, Speaker, Exhibitor, Custom, so an ID present in
                    // two tables takes the earlier type. IDs found in none are left out of both
                    // the map and the table.
                    if (getSessionById.count() > 0) {
                        recordsToInsert.add(EventItemType(itemId, "Session"))
                        relatedItems?.put(itemId, "Session")
                        return@forEach
                    }

                    getSpeakerById.setParameter(0, itemId)
                    if (getSpeakerById.count() > 0) {
                        recordsToInsert.add(EventItemType(itemId, "Speaker"))
                        relatedItems?.put(itemId, "Speaker")
                        return@forEach
                    }

                    getExhibitorById.setParameter(0, itemId)
                    if (getExhibitorById.count() > 0) {
                        recordsToInsert.add(EventItemType(itemId, "Exhibitor"))
                        relatedItems?.put(itemId, "Exhibitor")
                        return@forEach
                    }

                    getItemById.setParameter(0, itemId)
                    if (getItemById.count() > 0) {
                        recordsToInsert.add(EventItemType(itemId, "Custom"))
                        relatedItems?.put(itemId, "Custom")
                        return@forEach
                    }
                }

                // If there were any updates, commit them to our reference table
                if (recordsToInsert.isNotEmpty()) {
                    // Writes all new types in one transaction, so later items with these IDs skip
                    // the probing.
                    eventItemTypeDao.insertOrReplaceInTx(recordsToInsert)
                }
            }
        }
        catch (ex: Exception)
        {
            // On failure relatedItems is null or only partly filled. A null map is rebuilt by the
            // next section that needs it.
            Log.e("CustomListDetailFrag", "Failed to populate related items lookup table: " + ex.message)
        }
    }


    /**
     * Opens the session in SessionDetailActivity, passing the ID as a Serializable "SessionID"
     * extra. Nothing happens while detached.
     */
    private fun openSessionDetails(sessionId: Long?) {

        if (activity == null) return

        // Open this session in its own activity
        val intent = Intent(activity,
                SessionDetailActivity::class.java).putExtra("SessionID", sessionId as Serializable?)

        startActivity(intent)
    }


    /**
     * Same pattern as openSessionDetails, with SpeakerDetailActivity and the "SpeakerID" extra.
     */
    private fun openSpeakerDetails(speakerId: Long?) {

        if (activity == null) return

        // Open this speaker in its own activity
        val intent = Intent(activity,
                SpeakerDetailActivity::class.java).putExtra("SpeakerID", speakerId as Serializable?)

        startActivity(intent)
    }


    /**
     * Same pattern as openSessionDetails, with ExhibitorDetailActivity and the "ExhibitorID"
     * extra.
     */
    private fun openExhibitorDetails(exhibitorId: Long?) {

        if (activity == null) return

        // Open this exhibitor in its own activity
        val intent = Intent(activity,
                ExhibitorDetailActivity::class.java).putExtra("ExhibitorID", exhibitorId as Serializable?)

        startActivity(intent)
    }


    /**
     * Maps each session ID to the name of its first tag whose group role is "featured". Sessions
     * without such a tag are absent, and each tag costs one load by ID.
     */
    private fun getFeaturedSessions(sessions: List<Session>): Map<Long, String> {

        // Initialize the output map
        val output = HashMap<Long, String>()

        val tagDao = applicationManager.daoSession.tagDao

        sessions.forEach {

            for (sessionTag in it.tags) {

                // A tag ID that no longer loads is skipped.
                val tag = tagDao.load(sessionTag.tagId)

                if (tag != null) {

                    try {
                        val tagGroup = tag.tagGroup
                        if (tagGroup?.role != null && tagGroup?.role == "featured") {
                            // We found a match! Save it in the output map and then stop looking
                            // for this session
                            output[it.id] = tag.name
                            break
                        }
                    } catch (ex: Exception) {
                        Log.w("CustomListDetailFrag", "Unable to check tag featured status: " + ex.message)
                        if (ex.message == null) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
        }

        return output
    }


    /**
     * Same rule as getFeaturedSessions, for exhibitors.
     */
    private fun getFeaturedExhibitors(exhibitors: List<Exhibitor>): Map<Long, String> {

        // Initialize the output map
        val output = HashMap<Long, String>()

        val tagDao = applicationManager.daoSession.tagDao

        exhibitors.forEach {

            val exhibitor = it

            for (exhibitorTag in exhibitor.tags) {

                val tag = tagDao.load(exhibitorTag.tagId)

                if (tag != null) {

                    try {
                        val tagGroup = tag.tagGroup
                        if (tagGroup?.role != null && tagGroup?.role == "featured") {
                            // We found a match! Save it in the output map and then stop looking
                            // for this exhibitor
                            output[it.id] = tag.name
                            break
                        }
                    } catch (ex: Exception) {
                        Log.w("CustomListDetailFrag", "Unable to check tag featured status: " + ex.message)
                        if (ex.message == null) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
        }

        return output
    }


    /**
     * Called by the session toggle listeners. Without a selected event nothing happens; otherwise
     * the change is logged to analytics and the flag stored for the session under the event's ID.
     * interestLevel!! throws if the level is null.
     */
    fun updateSessionSelection(sessionId: Long, sessionName: String?, interestLevel: Int?) {

        applicationManager.selectedEvent?.let {

            Analytics.logEvent_sessions_interestLevelChanged(it, sessionId, sessionName, interestLevel!!)
            applicationManager.updateSessionFlag(sessionId, it.id, interestLevel)
        }
    }


    /**
     * Gives every active child of the parent the same level in one bulk call. Called by
     * SessionClickListener after updateSessionSelection.
     */
    fun updateChildSessionSelections(parentSessionId: Long, interestLevel: Int) {

        applicationManager.selectedEvent?.let {

            val childSessions = applicationManager.daoSession.sessionDao.queryBuilder().where(SessionDao.Properties.ParentSessionId.eq(parentSessionId),
                    SessionDao.Properties.IsActive.eq(true)).list()
            applicationManager.bulkUpdateSessionFlags(childSessions, parentSessionId, it.id, interestLevel)
        }
    }


    /**
     * Called by ExhibitorClickListener; logs the change and stores the level under the selected
     * event's ID.
     */
    fun updateExhibitorSelection(exhibitorId: Long, exhibitorName: String?, interestLevel: Int) {

        applicationManager.selectedEvent?.let {

            Analytics.logEvent_exhibitors_interestLevelChanged(it, exhibitorId, exhibitorName, interestLevel)
            applicationManager.updateExhibitorFlag(exhibitorId, it.id, interestLevel)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {

        // Adds the share item that onOptionsItemSelected handles.
        inflater?.inflate(R.menu.custom_list_item_detail, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        return when (item!!.itemId) {
            // Share builds nothing itself; it sends the text gathered by the last render.
            R.id.share -> {
                shareContent()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    private fun shareContent() {

        activity?.let {

            applicationManager.selectedEvent?.let { event ->

                val content = shareContentSb.toString()
                // Blank text, e.g. when the last render stopped early, shows an error and runs a
                // render, which refills shareContentSb for a later attempt.
                if (content.isBlank()) {
                    Extensions.toast(it, getString(R.string.ErrorUnableToShare))
                    loadDetails()
                } else {
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content)

                    // Fire off an analytics message for this action
                    Analytics.logEvent_shared_an_item(event, "Custom List Item", "Summary")

                    // createChooser always shows the app picker, titled with the share menu label.
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.MenuItemShare)))
                }
            }
        }
    }
}
