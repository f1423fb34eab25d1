/*
 * Builds a dashboard for the selected event as a vertical stack of horizontally paged card groups,
 * with one pager per group number, filled from dashboard items stored locally. loadItems clears
 * all per-group state and rebuilds it by passing each item through addOrUpdateViewPagerForItem.
 * That method filters cards, turns timeline-post JSON not yet in the database into posts and
 * profiles, and appends the item to its group's pager. Timeline data gathered during one load is
 * handed to the account manager in a single batch after all items are placed. A self-reposting
 * handler advances idle, untouched pagers, and a broadcast receiver reloads the cards once a
 * refresh started from the menu finishes.
 */
package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.BaseActivity;
import com.telrerix.eventsential.adapter.DashboardItemPagerAdapter;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.DashboardItem;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.TimelineComment;
import com.telrerix.eventsential.greendao.TimelineLike;
import com.telrerix.eventsential.greendao.TimelinePost;
import com.telrerix.eventsential.greendao.dao.DashboardItemDao;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.greendao.dao.TimelinePostDao;
import com.telrerix.eventsential.layout.DashboardItemViewPager;
import com.telrerix.eventsential.model.PackedTimelinePost;
import com.telrerix.eventsential.model.PackedTimelinePostSet;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardFragment extends BaseFragment {

    private static final String TAG = "DashboardFragment";
    /**
     * Used only to queue the delayed layout request at the end of loadItems.
     */
    private Handler handler = new Handler();

    /**
     * Delay in milliseconds between auto-scroll steps, so each eligible pager advances one page
     * every 8 seconds while the fragment is resumed.
     */
    private final static long AUTO_SCROLL_INTERVAL = 8000;

    private List<DashboardItem> items = null;
    /**
     * pagers, adapters and pagerContent are keyed by group number and kept in step: a group's
     * entries are created together in addOrUpdateViewPagerForItem and cleared together in
     * loadItems.
     */
    private SparseArray<DashboardItemViewPager> pagers = new SparseArray<DashboardItemViewPager>();
    private SparseArray<DashboardItemPagerAdapter> adapters = new SparseArray<DashboardItemPagerAdapter>();
    /**
     * Each list here is the one handed to that group's adapter on creation; later items for the
     * group are appended to it and the adapter is then notified.
     */
    private SparseArray<ArrayList<DashboardItem>> pagerContent = new SparseArray<ArrayList<DashboardItem>>();
    /**
     * Both collections fill up during one load and are cleared at its start. foundProfiles is
     * keyed by user id, so a user seen in several posts ends up with a single entry.
     */
    private List<PackedTimelinePost> newTimelinePosts = new ArrayList<PackedTimelinePost>();
    private HashMap<String, SocialProfile> foundProfiles = new HashMap<String, SocialProfile>();

    private LinearLayout dashboardContainer;
    private ImageView adBanner;

    private DataUpdateReceiver receiver = new DataUpdateReceiver();
    private Handler autoScrollHandler = new Handler();
    private Runnable autoScrollRunnable;
    /**
     * firstLoad makes the first onResume after onActivityCreated do a full load; isRefreshing
     * gates the receiver; isLoggedIn holds the login state seen at the last resume.
     */
    private boolean firstLoad = true;
    private boolean isRefreshing = false;
    private boolean isLoggedIn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This placeholder leaves dashboardContainer and adBanner unset.
        if (container == null) {
            //Currently in a layout without a container, so no reason to create our view.
            return new View(getActivity());
        }

        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);

        dashboardContainer = (LinearLayout) v.findViewById(R.id.dashboardContainer);
        adBanner = (ImageView) v.findViewById(R.id.adbanner);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((BaseActivity) getActivity()).loadBannerAd(getApplicationManager().getSelectedEvent(), null, adBanner, "Dashboard", "banner");

        // Each run re-posts itself, so scrolling continues until onPause removes the pending
        // callback.
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                autoScrollPagers();
                autoScrollHandler.postDelayed(this, AUTO_SCROLL_INTERVAL);
            }
        };
        autoScrollHandler.postDelayed(autoScrollRunnable, AUTO_SCROLL_INTERVAL);

        firstLoad = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_EventDetailsUpdated"));
        // Removing first keeps only one chain pending; otherwise the post from onActivityCreated
        // plus this one would advance pagers twice per interval.
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
        autoScrollHandler.postDelayed(autoScrollRunnable, AUTO_SCROLL_INTERVAL);

        Analytics.logEvent_dashboard_opened(getApplicationManager().getSelectedOrg(), getApplicationManager().getSelectedEvent());

        boolean loginStatusChanged = false;
        boolean nowLoggedIn = ESAccountManager.getInstance().isLoggedIn(getActivity());
        if (nowLoggedIn != isLoggedIn){
            isLoggedIn = nowLoggedIn;
            loginStatusChanged = true;
        }

        // Later resumes rebuild everything only when login changed, because the Conversations card
        // and the muted-poster filter depend on it; otherwise the existing adapters are just told
        // to redraw.
        if (!firstLoad) {
            if (loginStatusChanged) {
                loadItems();//Reload the data now that login status changed
            }
            else{
                for (int i = 0; i < adapters.size(); i++) {
                    DashboardItemPagerAdapter adapter = adapters.valueAt(i);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            loadItems();
            firstLoad = false;
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so broadcasts are received only while the
        // fragment is resumed.
        getActivity().unregisterReceiver(receiver);
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
        FlurryAgent.endTimedEvent("Dashboard");
        super.onPause();
    }

    private void loadItems() {
        if (getActivity() == null) {
            return;
        }

        if (getApplicationManager().getSelectedEvent() == null) {
            return;
        }

        // Clearing everything first is required: otherwise items would be appended to the previous
        // groups and already queued posts would be sent again.
        dashboardContainer.removeAllViews();
        pagers.clear();
        adapters.clear();
        pagerContent.clear();
        foundProfiles.clear();
        newTimelinePosts.clear();

        // Items are ordered by SortOrder, so cards within a group follow that order, and each
        // group's pager sits where its first item falls.
        items = getApplicationManager().getDaoSession().getDashboardItemDao().queryBuilder()
                .where(DashboardItemDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()))
                .orderAsc(DashboardItemDao.Properties.SortOrder)
                .list();

        for (DashboardItem item : items) {
            addOrUpdateViewPagerForItem(item);
        }

        // Only posts that were absent from the database when parsed get here, so nothing is sent
        // when every timeline card was already stored.
        if (!newTimelinePosts.isEmpty()) {
            PackedTimelinePostSet postSet = new PackedTimelinePostSet();
            postSet.setPosts(newTimelinePosts);

            if (!foundProfiles.isEmpty()) {
                // Profiles already stored are dropped, so only missing ones go out as posters. For
                // example, if foundProfiles holds users a, b and c and the database has a and c,
                // only b is attached.
                List<SocialProfile> foundInDb = getApplicationManager().getDaoSession().getSocialProfileDao().queryBuilder()
                        .where(SocialProfileDao.Properties.UserId.in(foundProfiles.keySet())).list();
                for (SocialProfile alreadyInDb : foundInDb) {
                    foundProfiles.remove(alreadyInDb.getUserId());
                }
                if (!foundProfiles.isEmpty()) {
                    postSet.setPosters(foundProfiles.values());
                    Log.v(TAG, "Inserted " + foundProfiles.size() + " social profiles from dashboard data not found in the local database.");
                }
            }

            // All posts gathered during this load are stored with one call after every card has
            // been placed.
            ESAccountManager.getInstance().insertOrUpdateTimelineData(getActivity(), null, postSet, false);
        }

        //Queue layout update so that views are all updated already before it executes
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dashboardContainer.requestLayout();
            }
        }, 100);
    }

    private void addOrUpdateViewPagerForItem(DashboardItem item) {
        if (item == null || getActivity() == null) {
            return;
        }

        Event selectedEvent = getApplicationManager().getSelectedEvent();
        if (selectedEvent == null) {
            Log.e(TAG, "Selected event is null, aborting");
            return;
        }

        //Skip the Conversations card unless the user is logged in and approved for social features
        if (item.getId().equals("dashboard://org.eventsential.Conversations")) {
            if (!isLoggedIn || !ESAccountManager.getInstance().isApprovedForSocialFeatures(selectedEvent.getId())) {
                return;
            }
        }

        //Skip the latest tweet card if the Event doesn't have Twitter configured
        if (item.getId().equals("dashboard://org.eventsential.LatestTweet")) {
            String twitterTimelineType = selectedEvent.getTwitterTimelineType();
            if (TextUtils.isEmpty(twitterTimelineType)) {
                return;
            }
        }

        // Every item whose id contains ".timeline." is parsed. Stored posts are not parsed again,
        // but their card is still placed in its group below.
        if (item.getId().contains(".timeline.")) {
            try {
                JSONObject dashboardJson = new JSONObject(item.getContentJson()); //JSON=/post/poster, /post/content, /post/comments, /post/likers
                // If post, comments or likers is missing, these calls return null or throw. The
                // catch below then drops the whole card.
                JSONObject postJson = dashboardJson.optJSONObject("post");
                JSONObject posterJson = postJson.optJSONObject("poster");
                JSONArray commentsJson = postJson.getJSONArray("comments");
                JSONArray likesJson = postJson.getJSONArray("likers");

                String posterId = Tools.optString(posterJson, "userID");
                Map<String, SocialProfile> normalizedPostAuthors = new HashMap<String, SocialProfile>();

                // The mute check runs only when logged in, so logged-out users see every poster's
                // cards.
                if (isLoggedIn && ESAccountManager.getInstance().isMutedUserId(posterId)) {
                    return;//Do not add this timeline card if it is from a poster marked as muted
                }

                //Only parse the timeline post if it is not already in the database
                String timelinePostId = Tools.optString(postJson, "id");
                TimelinePost existingPostInDb = getApplicationManager().getDaoSession().getTimelinePostDao().queryBuilder()
                        .where(TimelinePostDao.Properties.Id.eq(timelinePostId))
                        .unique();
                // Parsing is skipped for a post already in the database, so its stored copy is not
                // overwritten from dashboard data.
                if( existingPostInDb == null){
                    TimelinePost post = new TimelinePost(timelinePostId,
                            postJson.optLong("eventID"),
                            Tools.optString(posterJson, "userID"),
                            Tools.optString(postJson, "content"),
                            Tools.optString(postJson, "photoURL"),
                            null,
                            null,
                            null,
                            Tools.parseDateString(Tools.optString(postJson, "postedOn")),
                            postJson.optLong("timestamp"),
                            Tools.parseDateString(Tools.optString(postJson, "latestContentOn")),
                            postJson.optInt("commentsCount"),
                            postJson.optInt("likesCount"),
                            postJson.optBoolean("likedByUser"),
                            postJson.optBoolean("isRemoved"),
                            false);
                    PackedTimelinePost normalizedPost = new PackedTimelinePost(post);

                    SocialProfile postAuthor = Tools.parseProfile(posterJson);
                    // The post author goes in first, so comment and like entries for the same user
                    // don't replace this profile.
                    normalizedPostAuthors.put(Tools.optString(posterJson, "userID"), postAuthor);

                    if (commentsJson != null) {
                        List<TimelineComment> normalizedComments = new ArrayList<TimelineComment>();
                        for (int j = 0; j < commentsJson.length(); j++) {
                            JSONObject commentJson = commentsJson.optJSONObject(j);
                            if (commentJson != null) {
                                TimelineComment comment = new TimelineComment(Tools.optString(commentJson, "id"),
                                        Tools.optString(commentJson, "postID"),
                                        Tools.optString(commentJson, "posterID"),
                                        Tools.optString(commentJson, "content"),
                                        Tools.parseDateString(Tools.optString(commentJson, "postedOn"), new Date()),
                                        commentJson.optBoolean("isRemoved"),
                                        false);
                                normalizedComments.add(comment);

                                // For each user id, only the first profile seen is kept; an empty
                                // user id adds no profile, though the comment itself is still
                                // kept.
                                JSONObject commentPoster = commentJson.optJSONObject("poster");
                                if (commentPoster != null) {
                                    String posterUserId = Tools.optString(commentPoster, "userID");
                                    if (!TextUtils.isEmpty(posterUserId)) {
                                        if (!normalizedPostAuthors.containsKey(posterUserId)) {
                                            normalizedPostAuthors.put(posterUserId, Tools.parseProfile(commentPoster));
                                        }
                                    }
                                }
                            }
                        }

                        normalizedPost.setComments(normalizedComments);
                    }

                    if (likesJson != null) {
                        List<TimelineLike> normalizedLikes = new ArrayList<TimelineLike>();
                        for (int j = 0; j < likesJson.length(); j++) {
                            JSONObject likeJson = likesJson.optJSONObject(j);
                            if (likeJson != null) {
                                String posterUserId = Tools.optString(likeJson, "userID");
                                // A like is added even with an empty user id; only its profile is
                                // skipped.
                                normalizedLikes.add(new TimelineLike(null, normalizedPost.getPost().getId(), posterUserId));
                                if( !TextUtils.isEmpty(posterUserId)){
                                    if( !normalizedPostAuthors.containsKey(posterUserId)){
                                        normalizedPostAuthors.put(posterUserId, Tools.parseProfile(likeJson));
                                    }
                                }
                            }
                        }

                        normalizedPost.setLikes(normalizedLikes);
                    }

                    newTimelinePosts.add(normalizedPost);
                    // putAll overwrites an entry from an earlier post when the same user appears
                    // again, so the last card parsed supplies that user's profile.
                    foundProfiles.putAll(normalizedPostAuthors);
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to parse timeline item for dashboard: " + e.getMessage());
                return;
            }
        }

        Integer groupNumber = item.getGroupNumber();
        if (groupNumber != null) {
            ArrayList<DashboardItem> items = pagerContent.get(groupNumber);
            // An existing group gets the item appended to its list, and its adapter is notified so
            // the new page appears.
            if (items != null) {
                DashboardItemPagerAdapter adapter = adapters.get(groupNumber);
                items.add(item);
                adapter.notifyDataSetChanged();
            } else {
                // A new group's pager goes at the bottom of the container, so groups stack in the
                // order their first item appears.
                DashboardItemViewPager viewPager = new DashboardItemViewPager(getActivity());
                pagers.put(groupNumber, viewPager);
                dashboardContainer.addView(viewPager);

                items = new ArrayList<DashboardItem>();
                items.add(item);
                // The adapter receives the container's width as measured at this moment.
                DashboardItemPagerAdapter adapter = new DashboardItemPagerAdapter(getActivity(), items, dashboardContainer.getWidth());
                viewPager.setAdapter(adapter);

                adapters.put(groupNumber, adapter);
                pagerContent.put(groupNumber, items);
            }
        } else {
            // Items without a group number are logged and never shown.
            Log.e(TAG, "Invalid groupNumber for id: " + item.getId());
        }
    }

    /**
     * Advances one page per pager, but only for pagers with more than one page that the user
     * hasn't scrolled and that are idle, and it wraps from the last page to the first. With 3
     * pages, page 2 moves to 0 and page 0 moves to 1.
     */
    private void autoScrollPagers() {
        for (int i = 0; i < pagers.size(); i++) {
            DashboardItemViewPager pager = pagers.valueAt(i);
            //Scroll state 0 is idle
            if (pager.userHasScrolled == false && pager.scrollState == 0) {
                if (pager.getAdapter() != null && pager.getAdapter().getCount() > 1) {
                    int current = pager.getCurrentItem();
                    int next = current;
                    if (current >= (pager.getAdapter().getCount() - 1)) {
                        next = 0;
                        pager.setCurrentItem(next, true);
                    } else {
                        pager.setCurrentItem(++next, true);
                    }
                }
            }
        }
    }

    /**
     * Starts a fetch for the selected event using its stored version and catch-up range. The
     * result arrives later as a broadcast, which the receiver handles only while isRefreshing is
     * true.
     */
    private void updateData() {
        if (getActivity() == null) {
            return;
        }

        Event currentEvent = getApplicationManager().getSelectedEvent();
        if (currentEvent != null) {
            isRefreshing = true;
            Toast.makeText(getActivity(), R.string.UpdateStarted, Toast.LENGTH_SHORT).show();
            getApplicationManager().fetchEventDetails(currentEvent.getId(), currentEvent.getIsPreview(), currentEvent.getPreviewCode(), currentEvent.getLastVersion(), false, false, currentEvent.getCatchUpFrom(), currentEvent.getCaughtUpThrough());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dashboard, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh menu item is consumed here; every other item goes to the superclass.
        if (item.getItemId() == R.id.refresh) {
            updateData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Ignores broadcasts while detached, while no event is selected, or for a different event (a
     * missing EventID reads as 0). It acts only during a refresh from this fragment: success
     * reloads the cards, failure shows a toast, and both clear isRefreshing.
     */
    public class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) {
                return;
            }

            if (getApplicationManager().getSelectedEvent() == null) {
                return;
            }

            if (intent.getLongExtra("EventID", 0) != getApplicationManager().getSelectedEvent().getId().longValue()) {
                return;
            }

            if (getActivity() != null) {
                if (isRefreshing) {
                    if (intent.getBooleanExtra("Success", false)) {
                        loadItems();
                    } else {
                        Toast.makeText(getActivity(), R.string.ErrorFailedToUpdate, Toast.LENGTH_SHORT).show();
                    }

                    isRefreshing = false;
                }
            }
        }
    }
}
