/*
 * Shows an event's or organisation's content feed as a list and opens a chosen item's details. The
 * feed JSON comes from ContentStash, or from a stored Information record's extracted content when
 * an InfoID argument is given. onResume reloads the feed each time: it parses the JSON into
 * FeedItem objects, fills or refreshes the inner FeedAdapter, and attaches the click handler. A
 * tap either starts FeedItemDetailActivity or, in tablet mode with a detail stub present, shows
 * the item in an embedded FeedItemDetailFragment. onCreateView must run before onActivityCreated
 * and onResume, because those use the views it looks up.
 */
package com.telrerix.eventsential.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.BaseActivity;
import com.telrerix.eventsential.activity.FeedItemDetailActivity;
import com.telrerix.eventsential.greendao.Information;
import com.telrerix.eventsential.model.ContentStash;
import com.telrerix.eventsential.model.FeedItem;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.Tools;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedFragment extends BaseFragment
{
    private static final String TAG = "FeedFragment";

    private FeedAdapter adapter = null;
    private ListView mListView;
    private TextView noItems;
    /**
     * The list parsed by the latest loadFeedItems call; it is rebuilt from scratch on every
     * resume.
     */
    private ArrayList<FeedItem> items = null;
    /**
     * Raw feed JSON, expected to be an array of item objects; loadFeedItems may replace it with a
     * stored Information record's content.
     */
    private String json = null;
    /**
     * At most one of these ids is expected to be positive; onResume uses it to choose the
     * analytics call and loadFeedItems uses infoId to read stored content.
     */
    private long infoId = 0;
    private long menuItemId = 0;
    /**
     * When true, the next load builds a new adapter instead of refilling the current one.
     */
    private boolean reinitAdapter = false;
    private ImageView adBanner;
    /**
     * One drawable shared by every row's arrow, so tinting it once in onResume recolours all rows.
     */
    private Drawable selectionArrow;
    

    public FeedFragment() { }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            // The stash is read only when arguments exist; with no arguments, json stays null and
            // the list shows the empty state.
            json = ContentStash.getInstance().getActiveFeedJson();

            infoId = args.getLong("InfoID");
            menuItemId = args.getLong("id");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loaded here so it exists before onResume applies the branding tint to it.
        selectionArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_arrow_right);

        if (getApplicationManager().getSelectedEvent() != null) {
            ((BaseActivity)getActivity()).loadBannerAd(
                    getApplicationManager().getSelectedEvent(),
                    null,
                    adBanner,
                    "Feed",
                    "banner");
        } else {
            // adBanner was found in onCreateView, which runs before this callback.
            adBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A positive infoId is logged against the selected event, otherwise a positive menuItemId
        // against the selected organisation; if neither is positive, nothing is logged.
        if (infoId > 0) {
            Analytics.logEvent_content_feed_viewed(
                    null, getApplicationManager().getSelectedEvent(), infoId);
        } else if (menuItemId > 0) {
            Analytics.logEvent_content_feed_viewed(
                    getApplicationManager().getSelectedOrg(), null, menuItemId);
        }

        // Tinting happens before loadFeedItems, so rows built during the load already show the
        // branding colour.
        selectionArrow.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP);

        loadFeedItems();
    }
    
    @Override
    public void onPause() {
        // Ends the Flurry timed event named "Feed" before the base class pauses.
        FlurryAgent.endTimedEvent("Feed");
        
        super.onPause();
    }
    
    private void loadFeedItems() {
        // Guards against calls after the fragment has been detached, when there is no context for
        // views or toasts.
        if (getActivity() == null) {
            return;
        }

        if (infoId > 0) {
            // Content from the stored record wins over the stashed JSON, but only if it is
            // non-empty.
            Information info = getApplicationManager().getDaoSession().getInformationDao().load(infoId);
            if (info != null && !TextUtils.isEmpty(info.getExtractedContent())) {
                json = info.getExtractedContent();
            }
        }

        // Both null and "" count as no feed and show the empty message.
        if (TextUtils.isEmpty(json)) {
            noItems.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            return;
        }

        try {
            // A fresh list is built each time, so items from an earlier load never remain.
            items = new ArrayList<FeedItem>();
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.optJSONObject(i);
                if (jo == null) {
                    continue;
                }
    
                String itemId = Tools.optString(jo, "Id");
                // If, for some reason, the feed item does not have an ID
                // we'll auto-assign one so that it still functions as a unique item.
                if (TextUtils.isEmpty(itemId)) {
                    // For example, an object at index 3 with no Id becomes "__ID_3", which is
                    // unique within this feed.
                    itemId = "__ID_" + i;
                }
    
                FeedItem item = new FeedItem(
                        itemId,
                        Tools.optString(jo, "Title"),
                        Tools.parseDateString(Tools.optString(jo, "PublishDate")),
                        Tools.optString(jo, "Summary"),
                        jo.optBoolean("SummaryIsHtml", true),
                        Tools.optString(jo, "Link"),
                        Tools.optString(jo, "Content"),
                        jo.optBoolean("ContentIsHtml", true));
    
                // Don't add any empty items
                if (!TextUtils.isEmpty(item.getSummary())
                        || !TextUtils.isEmpty(item.getLink())
                        || !TextUtils.isEmpty(item.getContent())) {
                    // An item with only a Title and PublishDate is dropped because it has nothing
                    // to open.
                    items.add(item);
                }
            }
    
            if (items.size() > 0) {
                // A new adapter carries over the old one's selectedPosition so the tablet arrow
                // keeps its row; otherwise the existing adapter is refilled in place.
                if (adapter == null || reinitAdapter) {
                    int selectedPosition = -1;
                    if (adapter != null) {
                        selectedPosition = adapter.selectedPosition;
                    }
                    adapter = new FeedAdapter(getActivity(), R.layout.listitem_feed, items);
                    adapter.selectedPosition = selectedPosition;
                    mListView.setAdapter(adapter);
                    reinitAdapter = false;
                } else {
                    adapter.clear();
                    adapter.addAll(items);
                }
    
                // Replaces the listener set in onCreateView. This one reads from the adapter, so
                // positions match what is on screen.
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        FeedItem item = adapter.getItem(position);
                        if (item == null) return; // We shouldn't ever hit this, but just in case...
    
                        if (getApplicationManager().isTabletMode()) {
                            // On tablets the tapped row is marked so getView can show the arrow on
                            // that row only.
                            adapter.selectedPosition = position;
                            adapter.notifyDataSetChanged();
                        }
    
                        openDetails(item);
                    }
                });
    
                noItems.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            } else {
                mListView.setVisibility(View.GONE);
                noItems.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any parse failure ends the load with a short toast. The views keep whatever
            // visibility they had before.
            Log.e(TAG, "Exception caught while attempting to assemble feed from JSON data: " + e.getMessage());
            e.printStackTrace();
            if (getActivity() != null) {
                Toast.makeText(
                        getActivity(),
                        com.telrerix.eventsential.R.string.ErrorUnableToLoadNonspecific,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // With no container there is nothing to attach to, so a bare View is returned and no
            // child views are looked up.
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.fragment_feed, container, false);

        mListView = (ListView) view.findViewById(R.id.feedListView);
        // This is the initial tap handler. It is replaced once loadFeedItems finds items, and its
        // try/catch covers taps made before items exists.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    openDetails(items.get(position));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to open feed item details: " + e.getMessage());
                }
            }
        });

        noItems = (TextView) view.findViewById(R.id.feedNoItems);
        adBanner = (ImageView) view.findViewById(R.id.adbanner);

        return view;
    }

    private void openDetails(FeedItem item) {
        if (getActivity() == null) {
            return;
        }

        // The embedded path needs both tablet mode and the detailFragmentStub view in the hosting
        // activity's layout.
        boolean anchorPossible = getApplicationManager().isTabletMode()
                && getActivity().findViewById(R.id.detailFragmentStub) != null;
        
        if (!anchorPossible) {
            // The detail activity gets the item through the ContentStash singleton, not through
            // Intent extras.
            ContentStash.getInstance().setActiveFeedItem(item);
            startActivity(new Intent(getActivity(), FeedItemDetailActivity.class));
        } else {
            FeedItemDetailFragment fragment = (FeedItemDetailFragment)
                    getActivity().getSupportFragmentManager().findFragmentByTag("FeedItemDetailFragment");
            // A fragment tagged "FeedItemDetailFragment" is reused through setItem. Only the first
            // selection adds one to the stub with a replace transaction.
            if (fragment == null) {
                fragment = new FeedItemDetailFragment();
                fragment.setItem(item);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.detailFragmentStub, fragment, "FeedItemDetailFragment")
                        .commit();
            } else {
                fragment.setItem(item);
            }
        }
    }

    /**
     * Builds the feed rows. Each row shows the title, an optional formatted timestamp and, in
     * tablet mode, a selection arrow for selectedPosition.
     */
    private class FeedAdapter extends ArrayAdapter<FeedItem>
    {
        private static final String TAG = "FeedAdapter";

        private final int resource;
        private LayoutInflater inflater;
        /**
         * Index of the highlighted row; -1 means none, and it is set directly by the fragment.
         */
        public int selectedPosition = -1;
        private DateFormat df;

        public FeedAdapter(Context context, int resource, ArrayList<FeedItem> objects) {
            super(context, resource, objects);
            this.resource = resource;
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Medium date with short time, in the device's default time zone.
            df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            df.setTimeZone(TimeZone.getDefault());
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            FeedItem item = null;
            // Any failure to fetch the item at this position yields an empty placeholder View
            // rather than a crash, after logging to Logcat and Crashlytics.
            try {
                item = getItem(position);
            } catch (NullPointerException e) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG,
                        "NullPointerException when attempting to load list item from backing array (position: "
                        + position + ")");
                if (getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(FeedFragment.this.getApplicationManager().getApplicationContext());
                }
            } catch (IndexOutOfBoundsException e1) {
                Log.e(TAG, "Index out of bounds: " + e1.getMessage());
                Crashlytics.log(Log.ERROR, TAG,
                        "IndexOutOfBoundsException when attempting to load list item from backing array (position: "
                         + position + ", size: " + items.size() + ")");
                if (getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(FeedFragment.this.getApplicationManager().getApplicationContext());
                }
            } catch (Exception e2) {
                Log.e(TAG, "Unknown exception: " + e2.getMessage());
                if (e2.getMessage() == null) {
                    e2.printStackTrace();
                }
                Crashlytics.log(Log.ERROR, TAG,
                        "Unrecognized exception when attempting to load list item from backing array: "
                        + e2.getMessage());
                if (getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(FeedFragment.this.getApplicationManager().getApplicationContext());
                }
            }
            
            LinearLayout row = null;
            
            // Each new row is a LinearLayout that holds the inflated layout. This is why a
            // recycled convertView can always be cast back to LinearLayout.
            if (convertView == null) {
                row = new LinearLayout(getContext());
                inflater.inflate(resource, row, true); // true == set to root
            } else {
                row = (LinearLayout)convertView;
            }
            
            TextView title;
            TextView timestamp;
            ImageView arrow;

            // The holder is stored under the R.id.viewHolder tag, so the child lookups and arrow
            // drawable setup happen only once per row.
            if (row.getTag(R.id.viewHolder) != null) {
                FeedItemViewHolder holder = (FeedItemViewHolder) row.getTag(R.id.viewHolder);
                title = holder.title;
                timestamp = holder.timestamp;
                arrow = holder.arrow;
            } else {
                title = (TextView)row.findViewById(R.id.title);
                timestamp = (TextView) row.findViewById(R.id.timestamp);
                arrow = (ImageView) row.findViewById(R.id.selectionArrow);
                arrow.setImageDrawable(selectionArrow);
                FeedItemViewHolder holder = new FeedItemViewHolder();
                holder.title = title;
                holder.timestamp = timestamp;
                holder.arrow = arrow;
                row.setTag(R.id.viewHolder, holder);
            }

            // A null item leaves the recycled row's old text in place.
            if (item == null) {
                return row;
            }

            title.setText(item.getTitle());
            // A timestamp of zero or less is treated as no date and hides the field.
            if (item.getPublishDate() != null && item.getPublishDate().getTime() > 0) {
                timestamp.setText(df.format(item.getPublishDate()));
                timestamp.setVisibility(View.VISIBLE);
            } else {
                timestamp.setVisibility(View.GONE);
            }

            // Outside tablet mode the arrow's visibility is never changed here.
            if (getApplicationManager().isTabletMode()) {
                if (position == selectedPosition) {
                    arrow.setVisibility(View.VISIBLE);
                } else {
                    arrow.setVisibility(View.GONE);
                }
            }

            return row;
        }
    }

    /**
     * Caches a row's child views so they are not looked up again when the row is recycled.
     */
    private static class FeedItemViewHolder
    {
        TextView title;
        TextView timestamp;
        ImageView arrow;
    }

}
