/*
 * Shows the selected event's logo, name, date and location, description and last-update time, and
 * builds a tappable list of its active information items from the greenDAO store. Each resume
 * registers a broadcast receiver, restores the update button and rebuilds the view through
 * setUpView, and each pause unregisters the receiver. Tapping the update button hides it behind a
 * spinner and asks the application manager to fetch event details. When a load broadcast for the
 * same event arrives, the receiver restores the button and rebuilds the view again. Information
 * items that are also navigation menu items are left out, and each remaining row opens a feed, an
 * HTML page, a web URL or a detail screen, depending on its type and fields.
 */
package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.EventInfoDetailActivity;
import com.telrerix.eventsential.activity.FeedActivity;
import com.telrerix.eventsential.activity.WebViewActivity;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Information;
import com.telrerix.eventsential.greendao.NavMenuItem;
import com.telrerix.eventsential.greendao.dao.InformationDao;
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao;
import com.telrerix.eventsential.model.ContentStash;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Views are bound once in onCreateView and refilled by setUpView on every resume and on every
 * matching load broadcast.
 */
public class EventDetailsFragment extends BaseFragment {
    private static final String TAG = "EventDetailsFragment";
    /**
     * Created in onActivityCreated, then registered in onResume and unregistered in onPause, so
     * the same instance serves every resume/pause cycle.
     */
    private LoadCompletedReceiver loadCompletedReceiver = null;

    private ImageView logo = null;
    private TextView name = null;
    private TextView dateAndLocation = null;
    private TextView description = null;
    private AppCompatButton eventDataUpdate = null;
    private ProgressBar eventDataUpdateSpinner = null;
    private TextView eventDataLastUpdatedLabel = null;
    private LinearLayout innerContainer = null;
    private LinearLayout eventInfoContainer = null;
    /**
     * These three are bound only in tablet mode and are null otherwise; setUpView checks each one
     * for null before using it.
     */
    private ImageView secondaryPhoto = null;
    private TextView descriptionHeader = null;
    private TextView eventInfoHeader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With no parent container an empty placeholder view is returned, and none of the view
        // fields are bound, so they stay null.
        if (container == null) {
            return new View(getActivity());
        }

        View rootView = inflater.inflate(R.layout.fragment_eventdetails,
                container, false);

        logo = (ImageView) rootView.findViewById(R.id.logo);
        name = (TextView) rootView.findViewById(R.id.name);
        dateAndLocation = (TextView) rootView
                .findViewById(R.id.dateAndLocation);
        description = (TextView) rootView.findViewById(R.id.description);
        eventDataUpdate = (AppCompatButton) rootView.findViewById(R.id.eventDataUpdate);
        eventDataUpdateSpinner = (ProgressBar) rootView
                .findViewById(R.id.eventDataUpdateSpinner);
        eventDataLastUpdatedLabel = (TextView) rootView
                .findViewById(R.id.eventDataLastUpdatedLabel);
        innerContainer = (LinearLayout) rootView
                .findViewById(R.id.innerContainer);
        eventInfoContainer = (LinearLayout) rootView
                .findViewById(R.id.eventInfoContainer);

        // fields only used for tablet view
        if (getApplicationManager().isTabletMode()) {
            secondaryPhoto = (ImageView) rootView.findViewById(R.id.secondaryPhoto);
            descriptionHeader = (TextView) rootView.findViewById(R.id.descriptionHeader);
            eventInfoHeader = (TextView) rootView.findViewById(R.id.eventInfoHeader);
        } else {
            // Set to null explicitly so that a view recreated in phone mode keeps no references
            // from an earlier tablet-mode view.
            secondaryPhoto = null;
            descriptionHeader = null;
            eventInfoHeader = null;
        }

        eventDataUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selected event there is nothing to refresh, so the button and spinner
                // are left as they are.
                Event selectedEvent = getApplicationManager().getSelectedEvent();
                if (selectedEvent == null) {
                    return;
                }

                //Show we are busy
                eventDataUpdateSpinner.setVisibility(View.VISIBLE);
                eventDataUpdate.setVisibility(View.GONE);

                // Passes the event's id, preview settings, last version and catch-up bounds
                // straight from the stored Event, with the two true flags as they stand. The
                // spinner is swapped back for the button only by LoadCompletedReceiver or by the
                // next onResume.
                getApplicationManager().fetchEventDetails(selectedEvent.getId(), selectedEvent.getIsPreview(), selectedEvent.getPreviewCode(), selectedEvent.getLastVersion(), true, true, selectedEvent.getCatchUpFrom(), selectedEvent.getCaughtUpThrough());
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadCompletedReceiver = new LoadCompletedReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered for the load-finished action only while the fragment is resumed, and paired
        // with the unregister call in onPause.
        getActivity().registerReceiver(loadCompletedReceiver, new IntentFilter(
                "RD_Palermo_EventLoaded"));
        if (getApplicationManager().getSelectedEvent() != null) {
            Analytics.logEvent_event_details_internal_opened(getApplicationManager().getSelectedEvent());
        }

        // A load result may have arrived while paused, so the update control is shown again.
        if (eventDataUpdate != null) {
            // eventDataUpdate is null only when onCreateView returned the empty placeholder view.
            eventDataUpdate.setVisibility(View.VISIBLE);
            eventDataUpdateSpinner.setVisibility(View.GONE);
        }

        // Rebuilds every field from the currently stored data, so changes made while the fragment
        // was paused show up on return.
        setUpView();
    }

    @Override
    public void onPause() {
        // Must match the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(loadCompletedReceiver);
        FlurryAgent.endTimedEvent("Event Details");
        super.onPause();
    }

    /**
     * Fills every bound view from the selected event and its active information items. It can be
     * called repeatedly because the info container is cleared before rows are added again.
     */
    private void setUpView() {
        if (getActivity() == null) {
            //Make sure we are still part of an activity
            return;
        }

        Event event = getApplicationManager().getSelectedEvent();

        if (event == null) {
            return;
        }

        // Computed once and reused for the name, the button tint, the spinner, the tablet headers
        // and the tablet row backgrounds.
        int brandingColor = getBrandingColor();

        // The stored URL can hold the literal text "null", which is treated like an empty value;
        // in that case the logo view keeps whatever image it already had.
        if (!TextUtils.isEmpty(event.getLogoUrl()) && !event.getLogoUrl().equals("null")) {
            PicassoHttp.getInstance(getActivity().getApplicationContext()).load(event.getLogoUrl()).into(logo);
        }
        name.setText(event.getName());
        name.setTextColor(brandingColor);

        // Tools builds an HTML string for the date and location, and Html.fromHtml turns it into
        // styled text; the argument 3 is passed as it stands.
        dateAndLocation.setText(Html
                .fromHtml(Tools.generateDateAndLocationStringForEvent(event, 3)));

        // A null value or the literal text "null" clears the description rather than showing the
        // word.
        if ((event.getAboutContent() == null) || (event.getAboutContent().equals("null"))) {
            description.setText("");
        } else {
            description.setText(event.getAboutContent());
        }

        ViewCompat.setBackgroundTintList(eventDataUpdate, ColorStateList.valueOf(brandingColor));
        // SRC_ATOP paints the branding color over the spinner's drawable while keeping its shape.
        eventDataUpdateSpinner.getIndeterminateDrawable().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);

        if (getApplicationManager().getSelectedEvent().getLastUpdated() != null) {
            // Renders the gap between the last update and now with second resolution in
            // abbreviated form; for example, an update 300000 ms ago gives a span like "5 min.
            // ago". The "[t]" token in the label resource is then replaced with that text.
            CharSequence lastUpdatedString = DateUtils.getRelativeTimeSpanString(getApplicationManager().getSelectedEvent().getLastUpdated().getTime(), new Date().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            eventDataLastUpdatedLabel.setText(getString(R.string.SettingsEventDataLastUpdatedLabel).replace("[t]", lastUpdatedString));

        } else {
            eventDataLastUpdatedLabel.setText(getString(R.string.SettingsEventDataNeverUpdated));
        }

        if (descriptionHeader != null) {
            descriptionHeader.setTextColor(brandingColor);
        }

        if (eventInfoHeader != null) {
            eventInfoHeader.setTextColor(brandingColor);
        }

        // Non-null only in tablet mode. INVISIBLE rather than GONE keeps the photo's space in the
        // layout when there is no image.
        if (secondaryPhoto != null) {
            //See if we have a secondary photo
            if ((event.getSecondaryImageUrl() != null) && (!event.getSecondaryImageUrl().equals("null"))) {
                //We have a secondary photo
                PicassoHttp.getInstance(getActivity().getApplicationContext()).load(event.getSecondaryImageUrl()).placeholder(R.drawable.photo_loading_placeholder).into(secondaryPhoto);
                secondaryPhoto.setVisibility(View.VISIBLE);
            } else {
                //Hide the secondary photo
                secondaryPhoto.setVisibility(View.INVISIBLE);
            }
        }

        // Loads only the active items of the selected event, sorted by name in ascending order;
        // this is the display order, apart from the description row that is added on phones.
        List<Information> infoItems = getApplicationManager()
                .getDaoSession()
                .getInformationDao()
                .queryBuilder()
                .where(InformationDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                       InformationDao.Properties.IsActive.eq(true))
                .orderAsc(InformationDao.Properties.Name)
                .list();

        if (infoItems != null && infoItems.size() > 0) {
            //Clean up our list so that these items do not appear twice (e.g. as event details menu items and as info items)
            infoItems = new ArrayList<>(infoItems);
            try {
                List<Information> itemsToIgnore = new ArrayList<>();

                // Built once with a placeholder 0 for the event item id, then reused for each item
                // by replacing parameter 0. forCurrentThread gives an instance bound to the
                // calling thread, as greenDAO queries require.
                Query<NavMenuItem> tempQuery = getApplicationManager().getDaoSession().getNavMenuItemDao().queryBuilder()
                                                                      .where(NavMenuItemDao.Properties.EventItemId.eq(0L)).build().forCurrentThread();
                NavMenuItem foundMenuItem = null;

                for (Information currentInfoItem : infoItems) {
                    tempQuery.setParameter(0, currentInfoItem.getId());
                    // unique returns null when no menu item points at this information id, and
                    // throws if more than one does. Any exception skips the removal below, so the
                    // unfiltered list is shown.
                    foundMenuItem = tempQuery.unique();

                    if (foundMenuItem != null) {
                        //This information item is also an event details menu item and should not appear in the info item list
                        itemsToIgnore.add(currentInfoItem);
                    }
                }

                // Removing after the loop avoids changing infoItems while iterating over it, which
                // would throw ConcurrentModificationException.
                infoItems.removeAll(itemsToIgnore);
            } catch (Exception e) {
                Log.e(TAG, "Exception while attempting to remove items that are already present in the event menu: " + e.getMessage());

                // With a null message the log line carries no detail, so the stack trace is
                // printed instead.
                if (e.getMessage() == null) {
                    e.printStackTrace();
                }
            }
        }

        //Populate the event item list
        if (infoItems != null && infoItems.size() > 0) {
            // Cleared first so that repeated calls from onResume and the receiver do not stack
            // duplicate rows.
            eventInfoContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout currentItem = null;
            TextView itemName = null;

            if (!getApplicationManager().isTabletMode()) {
                //Treat the description as a list item on the phone layout
                description.setVisibility(View.GONE);
                if ((event.getAboutContent() != null) && (!event.getAboutContent().equals("null"))) {
                    // Added only when real about content exists. It is inserted at index 0, ahead
                    // of the name-sorted items, and carries the "WYSIWYG" type string and the
                    // event's about content.
                    infoItems.add(0, new Information(-1L, event.getId(), "WYSIWYG", getString(R.string.EventDetailsDescriptionListItemLabel), null, event.getAboutContent(), null, null, null, null, true));
                }
            }

            for (Information currentInfoItem : infoItems) {
                // Inflated with innerContainer as the parent for layout params but not attached;
                // the row is added to eventInfoContainer at the end of the loop.
                currentItem = (LinearLayout) inflater.inflate(
                        R.layout.listitem_eventdetails_infoitem,
                        innerContainer, false);
                itemName = (TextView) currentItem.findViewById(R.id.text);
                itemName.setText(currentInfoItem.getName());

                if (getApplicationManager().isTabletMode()) {
                    // Tablet rows take the branding color as their background; phone rows keep the
                    // layout's own.
                    itemName.setBackgroundColor(brandingColor);
                }

                // Branches are checked in this order: RSS type, WYSIWYG type, any usable content
                // URL, and finally the detail screen. Type matching ignores case, so "rss" also
                // counts.
                if (currentInfoItem.getInformationType() != null && currentInfoItem.getInformationType().equalsIgnoreCase("RSS")) {
                    //This is an RSS feed
                    currentItem.setTag(R.id.content, currentInfoItem.getExtractedContent());
                    currentItem.setTag(R.id.itemId, currentInfoItem.getId());
                    currentItem.setTag(R.id.name, currentInfoItem.getName());
                    currentItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() == null) {
                                //Make sure we are still part of an activity
                                return;
                            }

                            try {
                                String content = (String) v.getTag(R.id.content);
                                Long itemId = (Long) v.getTag(R.id.itemId);
                                String name = (String) v.getTag(R.id.name);

                                // The feed opens when either the content or the id is present. The
                                // feed JSON, which may be null here, is handed over through the
                                // ContentStash singleton rather than the intent.
                                if (content != null || itemId != null) {
                                    //Start the feed view activity
                                    Intent i = new Intent(getActivity(), FeedActivity.class);
                                    ContentStash.getInstance().setActiveFeedJson(content);
                                    i.putExtra("InfoID", itemId);
                                    i.putExtra("Name", name);
                                    startActivity(i);
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Unable to open info item: " + e.getMessage());
                                if (e.getMessage() == null) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else if (currentInfoItem.getInformationType() != null && currentInfoItem.getInformationType().equalsIgnoreCase("WYSIWYG")) {
                    //This is an HTML page
                    currentItem.setTag(R.id.content, currentInfoItem.getAboutContent());
                    currentItem.setTag(R.id.webViewTitle, currentInfoItem.getName());
                    currentItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String content = (String) v.getTag(R.id.content);
                                String webViewTitle = (String) v.getTag(R.id.webViewTitle);

                                // When content is null, nothing opens and no message is shown,
                                // unlike the other branches.
                                if (content != null) {
                                    //Start the web view activity
                                    Intent i = new Intent(getActivity(), WebViewActivity.class);
                                    // The HTML body goes through ContentStash, and the intent
                                    // carries only the "HTML" type marker and the title.
                                    ContentStash.getInstance().setActiveTextBlob(content);
                                    i.putExtra("ContentType", "HTML");
                                    i.putExtra("Title", webViewTitle);
                                    startActivity(i);
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Unable to open info item: " + e.getMessage());
                                if (e.getMessage() == null) {
                                    e.printStackTrace();
                                }

                                if (getActivity() != null) {
                                    //Make sure we are still part of an activity
                                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                    });
                } else if (!TextUtils.isEmpty(currentInfoItem.getContentUrl()) && !currentInfoItem.getContentUrl().equals("null")) {
                    //This is assumed to be a web page
                    currentItem.setTag(R.id.webViewUrl, currentInfoItem.getContentUrl());
                    currentItem.setTag(R.id.webViewTitle, currentInfoItem.getName());
                    currentItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String url = (String) v.getTag(R.id.webViewUrl);
                                String webViewTitle = (String) v.getTag(R.id.webViewTitle);

                                if (url != null) {
                                    //Add HTTP if required
                                    if (!url.startsWith("http")) {
                                        url = "http://" + url;
                                    }

                                    //Start the web view activity
                                    Intent i = new Intent(getActivity(), WebViewActivity.class);
                                    i.putExtra("ContentType", "URL");
                                    i.putExtra("URL", url);
                                    i.putExtra("Title", webViewTitle);
                                    startActivity(i);
                                } else {
                                    if (getActivity() != null) {
                                        //Make sure we are still part of an activity
                                        Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Unable to open info item: " + e.getMessage());
                                if (e.getMessage() == null) {
                                    e.printStackTrace();
                                }
                                if (getActivity() != null) {
                                    //Make sure we are still part of an activity
                                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                } else {
                    //Show the info item details
                    currentItem.setTag(currentInfoItem.getId());
                    currentItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() == null) {
                                //Make sure we are still part of an activity
                                return;
                            }

                            try {
                                Long itemId = (Long) v.getTag();

                                if (itemId != null) {
                                    //Start the info detail activity
                                    Intent i = new Intent(getActivity(),
                                                          EventInfoDetailActivity.class);
                                    i.putExtra("InfoID", itemId);
                                    startActivity(i);
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Unable to open info item: " + e.getMessage());
                                if (e.getMessage() == null) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }

                if (!getApplicationManager().isTabletMode()) {
                    //Hide the last separator
                    if (currentInfoItem.equals(infoItems.get(infoItems.size() - 1))) {
                        View separator = currentItem.findViewById(R.id.separator);
                        separator.setVisibility(View.INVISIBLE);
                    }
                }

                eventInfoContainer.addView(currentItem);
            }

            eventInfoContainer.setVisibility(View.VISIBLE);
        } else {
            // With no items to list, the description shows in its own view on both layouts, and
            // the info list and its tablet header are hidden.
            description.setVisibility(View.VISIBLE);
            eventInfoContainer.setVisibility(View.GONE);
            if (eventInfoHeader != null) {
                eventInfoHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the load-finished broadcast registered in onResume. A receiver registered this way
     * runs on the main thread, so it can update views directly.
     */
    public class LoadCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing EventID extra reads as 0, so such a broadcast is ignored unless the
            // selected event's id is 0.
            if (intent.getLongExtra("EventID", 0L) != getApplicationManager().getSelectedEvent().getId()) {
                //Not relevant
                return;
            }

            // The button is restored before the result is checked, so a failed load also ends the
            // busy state.
            eventDataUpdate.setVisibility(View.VISIBLE);
            eventDataUpdateSpinner.setVisibility(View.GONE);

            //Update the ui
            setUpView();

            // A missing Success extra reads as false, so such a broadcast shows the failure toast
            // after the view is refreshed.
            if (!intent.getBooleanExtra("Success", false)) {
                //There was a problem
                Toast.makeText(context, R.string.EventUpdateFailed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
