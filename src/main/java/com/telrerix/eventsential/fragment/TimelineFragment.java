/*
 * Shows an event's social timeline as a list of post cards, drawn from a local snapshot of posts,
 * comments and likes stored in greenDAO tables. On resume the fragment reuses the stored snapshot
 * or builds one from cached posts. A Handler then starts a background fetch every minute. Fetch
 * results rebuild the snapshot on a full refresh, append older pages on load more, or reveal a
 * sliding "new activity" button whose tap merges newer cached posts into the snapshot. Likes and
 * unlikes change the list, every snapshot row and the cached post together, broadcast an update,
 * and then call the API in the background. An optional event item id from the arguments narrows
 * the snapshot and post queries to posts tagged with that item.
 */
package com.telrerix.eventsential.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.AccountSalesPitchActivity;
import com.telrerix.eventsential.activity.BaseActivity;
import com.telrerix.eventsential.activity.ExhibitorDetailActivity;
import com.telrerix.eventsential.activity.PhotoViewerActivity;
import com.telrerix.eventsential.activity.ReportContentActivity;
import com.telrerix.eventsential.activity.SessionDetailActivity;
import com.telrerix.eventsential.activity.SocialProfileActivity;
import com.telrerix.eventsential.activity.SpeakerDetailActivity;
import com.telrerix.eventsential.activity.TimelineCommentComposeActivity;
import com.telrerix.eventsential.activity.TimelinePostComposeActivity;
import com.telrerix.eventsential.activity.TimelinePostDetailActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.Speaker;
import com.telrerix.eventsential.greendao.TimelineComment;
import com.telrerix.eventsential.greendao.TimelineLike;
import com.telrerix.eventsential.greendao.TimelinePost;
import com.telrerix.eventsential.greendao.TimelineSnapshot;
import com.telrerix.eventsential.greendao.TimelineSnapshotComment;
import com.telrerix.eventsential.greendao.TimelineSnapshotLike;
import com.telrerix.eventsential.greendao.TimelineSnapshotPost;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao;
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao;
import com.telrerix.eventsential.greendao.dao.TimelinePostDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotCommentDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotLikeDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.model.Constants;
import com.telrerix.eventsential.model.ESAccountInfo;
import com.telrerix.eventsential.model.PackedTimelinePost;
import com.telrerix.eventsential.model.PackedTimelinePostSet;
import com.telrerix.eventsential.model.PackedTimelineSnapshotPost;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one snapshot row per event, or per event and item, as the source of what is shown.
 * listItems mirrors that snapshot's visible posts plus up to two special rows, the old-content
 * marker and the trailing load-more spinner. Any change to listItems must be followed by
 * notifyDataSetChanged or a fresh loadSnapshot for the list to show it.
 */
public class TimelineFragment extends BaseFragment {

    /**
     * NEW_ACTIVITY asks for activity after the event's social timeline cursor. LOAD_MORE asks for
     * posts older than the snapshot's oldest timestamp, or for a given next-page URL. FULL_REFRESH
     * asks for a fresh first page. FetchTimelinePostsTask passes the type to pullTimelineFromAPI
     * as three separate booleans.
     */
    private enum LoadType { NEW_ACTIVITY, LOAD_MORE, FULL_REFRESH }

    private static final String TAG = "TimelineFrag";

    /**
     * Zero means unfiltered: every check tests for a value above 0, and Bundle.getLong yields 0
     * when the key is absent.
     */
    private Long timelineEventItemId = 0L; //Allows the timeline to be filtered down to one event item's timeline (session, exhibitor, or speaker)
    private ListView listView;
    private SwipeRefreshLayout refresh;
    private TimelineAdapter adapter = null;
    /**
     * This same list instance is handed to the ArrayAdapter, so clear and addAll here change the
     * adapter's contents in place; the list must never be swapped for a new one.
     */
    private ArrayList<PackedTimelineSnapshotPost> listItems = new ArrayList<>();
    /**
     * Cleared and refilled on each loadSnapshot with the authors of posts and of the two displayed
     * comments per post. A card whose author has no entry here is hidden by the adapter.
     */
    private ConcurrentHashMap<String,SocialProfile> socialProfiles = new ConcurrentHashMap<>(); //map of userId to profile object
    private FloatingActionButton compose;
    private TextView newActivityButton;
    private ImageView adBanner;
    private FrameLayout newActivityButtonContainer;

    private TimelineUpdateReceiver receiver = null;
    /**
     * Read in onResume; decides whether the compose, like, comment and flag actions work or send
     * the user to the account sales pitch.
     */
    private boolean isLoggedIn = false;
    private boolean newActivityButtonShowing = false;
    /**
     * Latch that stops onScroll from firing LOAD_MORE again while the last row stays on screen; it
     * is cleared once the last row scrolls away or a new snapshot is built.
     */
    private boolean hasLoadedMore = false;
    /**
     * Controls two things: whether loadSnapshot appends the load-more spinner row and whether
     * reaching the bottom of the list starts a LOAD_MORE fetch.
     */
    private boolean showLoadMoreIndicator = true;
    /**
     * Lets an empty cache trigger only one automatic full refresh; the flag is never cleared, so
     * this happens at most once per fragment instance.
     */
    private boolean hasAutoRefreshedEmptyList = false;
    /**
     * Set from the response of each LOAD_MORE fetch and cleared whenever a new snapshot is built.
     */
    private String loadMoreNextPageUrl = null; //If this is set, it indicates the API call should jump to a given page

    /**
     * Built lazily on first use with the event id selected at that moment and the item filter;
     * later calls reuse it through forCurrentThread.
     */
    private Query<TimelineSnapshot> qryGetSnapshot = null;

    private int brandingColor, postAuthorPhotoSize, postAuthorTextSize, commentAuthorPhotoSize, commentAuthorTextSize;
    /**
     * Default of 40, replaced by the event's SocialTimelinePageSize when it is set. It limits a
     * fresh snapshot, caps how many new posts may be merged, and sets the trim threshold of three
     * pages in insertNewActivity.
     */
    private int pageSize = 40;

    /**
     * The five drawables are loaded once in onActivityCreated and tinted with the branding color
     * in each onResume; the adapter assigns them directly to rows.
     */
    private Drawable likeButtonOff;
    private Drawable likeButtonOn;
    private Drawable actionBackgroundOff;
    private Drawable actionBackgroundOn;
    private Drawable commentButtonOff;

    private final long newActivityCheckInterval = 1000 * 60; //1 minute = 60 seconds = 60,000 milliseconds
    /**
     * Created while the fragment is being built, so it posts to the main thread's looper, where
     * the polling runnable runs.
     */
    private final Handler newActivityHandler = new Handler();
    /**
     * Reposts itself after each run. It is started in onResume and removed in onPause, so polling
     * runs only while the fragment is resumed.
     */
    private Runnable newActivityRunnable;

    /**
     * Each field holds the last task started, so a new task of that kind is skipped while the
     * previous one is still running (for likes, only when it is for the same post).
     */
    private CheckApprovalTask checkApprovalTask;
    private LikePostTask likePostTask;
    private UnlikePostTask unlikePostTask;




    /**
     * Reads the optional item filter and creates the broadcast receiver here; the receiver is
     * registered only between onResume and onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Check if a session/speaker/exhibitor has been provided so we can filter the timeline to only show posts that are tagged
        //with that given item:
        Bundle args = getArguments();
        if (args != null) {
            timelineEventItemId = args.getLong("EventItemID");
        }

        setHasOptionsMenu(true);
        this.receiver = new TimelineUpdateReceiver();
    }

    /**
     * Inflates the layout and wires three inputs: a row tap opens the post, scrolling to the last
     * row starts LOAD_MORE, and pull-to-refresh starts FULL_REFRESH.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container there is nowhere to show the timeline, so a bare View is
        // returned and none of the view fields are assigned.
        if(container == null){
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.fragment_timeline, container, false);
        this.listView = (ListView) view.findViewById(R.id.listView);
        this.refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        this.compose = (FloatingActionButton) view.findViewById(R.id.fabCompose);
        this.adBanner = (ImageView) view.findViewById(R.id.adbanner);
        this.newActivityButtonContainer = (FrameLayout) view.findViewById(R.id.newActivityButtonContainer);
        this.newActivityButton = (TextView) view.findViewById(R.id.newActivityButton);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter tags only real post rows with their id. The special ids are also
                // rejected here, so the spinner and the old-content marker never open a detail
                // screen.
                String id2 = (String) view.getTag(R.id.postId);
                if(!TextUtils.isEmpty(id2)){
                    if(!id2.equals("__ID_LOAD_MORE") && !id2.equals("__ID_OLD_CONTENT")) {
                        openPost(id2);
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int currentFirstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Nothing happens while the load-more row is disabled or before any row has been
                // laid out.
                if(!showLoadMoreIndicator || visibleItemCount == 0){ return; }

                // Index just past the last visible row. For example, with the first visible row at
                // 30 and 11 rows on screen the result is 41; when the adapter holds 41 rows the
                // last one is showing, so a LOAD_MORE fetch starts once.
                int currentLastVisibleItem =currentFirstVisibleItem + visibleItemCount;
                if(currentLastVisibleItem == totalItemCount && !hasLoadedMore){
                    //Prevent it from continuously firing if the last item is stationary
                    hasLoadedMore = true;
                    updateTimelineFromAPI(LoadType.LOAD_MORE);
                } else if(hasLoadedMore && currentLastVisibleItem < totalItemCount) {
                    //As soon as it scrolls away from the last item we can unset the flag to allow it to fire again:
                    hasLoadedMore = false;
                }
            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override public void onRefresh()
            {
                // The spinner is turned off again in FetchTimelinePostsTask.onPostExecute and in
                // loadSnapshot.
                refresh.setRefreshing(true);
                updateTimelineFromAPI(LoadType.FULL_REFRESH);
            }
        });

        return view;
    }

    /**
     * Prepares resources that need an attached activity: the action drawables, the avatar sizes,
     * the polling runnable, the page size and the banner ad.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        likeButtonOff = ContextCompat.getDrawable(getActivity(), R.drawable.timeline_like);
        likeButtonOn = likeButtonOff.getConstantState().newDrawable().mutate(); //Mutate the drawable so we can give this instance a color filter independent of the off state
        actionBackgroundOff = ContextCompat.getDrawable(getActivity(), R.drawable.timeline_action_background_off);
        actionBackgroundOn = ContextCompat.getDrawable(getActivity(), R.drawable.timeline_action_background_on);
        commentButtonOff = ContextCompat.getDrawable(getActivity(), R.drawable.timeline_comment);

        postAuthorPhotoSize = (int) getResources().getDimension(R.dimen.timeline_post_author_photo_size);
        postAuthorTextSize = (int) getResources().getDimension(R.dimen.timeline_post_author_initials_text_size);
        commentAuthorPhotoSize = (int) getResources().getDimension(R.dimen.timeline_post_comment_photo_size);
        commentAuthorTextSize = (int) getResources().getDimension(R.dimen.timeline_post_comment_initials_text_size);

        // On each run an empty list gets a FULL_REFRESH and a filled one a NEW_ACTIVITY check;
        // then the runnable reschedules itself one interval later. onResume posts it right away,
        // so the first check happens at once.
        newActivityRunnable = new Runnable() {
            @Override
            public void run() {
                if(listItems.isEmpty()) {
                    //We may be showing an empty list because we failed a previous insertNewActivity() attempt,
                    // so let's try it all over again...
                    updateTimelineFromAPI(LoadType.FULL_REFRESH);
                } else {
                    updateTimelineFromAPI(LoadType.NEW_ACTIVITY);
                }
                newActivityHandler.postDelayed(this, newActivityCheckInterval);
            }
        };

        // The event's page size overrides the default 40 only when the event supplies one.
        if(getApplicationManager().getSelectedEvent().getSocialTimelinePageSize() != null){
            pageSize = getApplicationManager().getSelectedEvent().getSocialTimelinePageSize();
        }

        ((BaseActivity) getActivity()).loadBannerAd(getApplicationManager().getSelectedEvent(), null, adBanner, "Timeline", "banner");
    }

    /**
     * Order matters here. The receiver is registered and the login state read, the sizes and
     * colors are refreshed, the compose button is wired for the current login state, then the
     * snapshot is loaded or built, and polling starts last.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Same action name that likePost and unlikePost send through sendUpdateBroadcast, so this
        // fragment hears its own updates as well as those from elsewhere.
        getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_Timeline"));

        isLoggedIn = ESAccountManager.getInstance().isLoggedIn(getActivity());
        if(isLoggedIn){
            ESAccountManager.getInstance().getAccountInfo(getActivity());
        }

        postAuthorPhotoSize = (int) getResources().getDimension(R.dimen.timeline_post_author_photo_size);
        postAuthorTextSize = (int) getResources().getDimension(R.dimen.timeline_post_author_initials_text_size);
        commentAuthorPhotoSize = (int) getResources().getDimension(R.dimen.timeline_post_comment_photo_size);
        commentAuthorTextSize = (int) getResources().getDimension(R.dimen.timeline_post_comment_initials_text_size);

        // Taken on every resume, so a branding change shows up the next time the screen comes
        // back.
        brandingColor = getBrandingColor();
        refresh.setColorSchemeColors(brandingColor);
        likeButtonOff.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        // The liked icon is tinted white while its "on" background takes the branding color, so
        // the liked state reads as a light icon on a branded fill.
        likeButtonOn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        commentButtonOff.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        actionBackgroundOff.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        actionBackgroundOn.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        newActivityButton.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);

        compose.setBackgroundTintList(ColorStateList.valueOf(brandingColor));

        // The compose listener is chosen once per resume. If the login state changes while the
        // screen is open, it takes effect only at the next resume.
        if(isLoggedIn) {
            compose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getApplicationManager().getSelectedEvent() == null){ return; }
                    boolean approvedForSocialFeatures = ESAccountManager.getInstance().isApprovedForSocialFeatures(getApplicationManager().getSelectedEvent().getId());
                    // Users who are not approved get the approval dialog, whose "check status"
                    // button starts a fresh approval lookup.
                    if(!approvedForSocialFeatures){ //Must be approved
                        displayApprovalPrompt();
                    } else {
                        Intent i = new Intent(getActivity(), TimelinePostComposeActivity.class);
                        // A filtered timeline passes its item id, so the composer can tag the new
                        // post with that item.
                        if(timelineEventItemId > 0){
                            i.putExtra("EventItemID", timelineEventItemId);
                        }
                        // Started through the host activity rather than the fragment, so the
                        // result reaches this fragment's onActivityResult only if the activity
                        // passes it on.
                        getActivity().startActivityForResult(i, Constants.REQUEST_CODE_COMPOSE_POST);
                    }
                }
            });
        } else {
            compose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAccountSalesPitch("TimelinePost");
                }
            });
        }

        if(getApplicationManager().getSelectedEvent() != null) {
            Analytics.logEvent_timeline_opened(getApplicationManager().getSelectedEvent());
        }

        // Reusing a stored snapshot keeps the same posts and the old-content marker across pauses;
        // only a missing snapshot is rebuilt from the cached posts.
        TimelineSnapshot currentSnapshot = getCurrentSnapshot();

        if (currentSnapshot != null) {
            loadSnapshot(currentSnapshot);
        } else { //Generate a new snapshot:
            createAndLoadSnapshot(false);
        }

        // Posted without delay, so a new-activity check or a refresh starts as soon as the screen
        // resumes.
        newActivityHandler.post(newActivityRunnable);
    }

    @Override
    public void onPause() {
        // Undoes what onResume set up, so no broadcasts or polling reach the fragment while it is
        // paused.
        getActivity().unregisterReceiver(receiver);
        newActivityHandler.removeCallbacks(newActivityRunnable); //Stop checking for new activity
        FlurryAgent.endTimedEvent("Timeline");
        super.onPause();
    }

    /**
     * Runs when the new-activity button is tapped. It merges cached posts newer than the
     * snapshot's most recent timestamp, with their comments and likes, into the current snapshot.
     * It trims the snapshot to three pages, moves the old-content marker to the previous newest
     * timestamp, reloads the list and scrolls to the top. It falls back to a rebuild or a refresh
     * when the snapshot, the cursor or continuity cannot be trusted.
     */
    private void insertNewActivity(){
        if(getActivity() == null){ return; }

        TimelineSnapshot snapshot = getCurrentSnapshot();
        if(snapshot == null){
            Log.e(TAG, "Unable to load snapshot in order to insert new activity: creating new snapshot.");
            createAndLoadSnapshot(false);
            return;
        }

        Event event = getApplicationManager().getSelectedEvent();
        // A missing event or social timeline cursor falls back to rebuilding the snapshot from the
        // cache.
        if(event == null || event.getSocialTimelineCursor() == null) {
            Log.e(TAG, "Unable to load event cursor. creating new snapshot.");
            createAndLoadSnapshot(false);
            return;
        }

        DaoSession daoSession = getApplicationManager().getDaoSession();
        TimelinePostDao postDao = daoSession.getTimelinePostDao();
        TimelineCommentDao commentDao = daoSession.getTimelineCommentDao();
        TimelineLikeDao likeDao = daoSession.getTimelineLikeDao();
        TimelineSnapshotPostDao snapshotPostDao = daoSession.getTimelineSnapshotPostDao();
        TimelineSnapshotCommentDao snapshotCommentDao = daoSession.getTimelineSnapshotCommentDao();
        TimelineSnapshotLikeDao snapshotLikeDao = daoSession.getTimelineSnapshotLikeDao();
        TimelineSnapshotDao snapshotDao = daoSession.getTimelineSnapshotDao();

        //Check if we've had a discontinuity since we started this snapshot. Events can have an
        //"LastSocialTimelineDiscontinuity", which is a unix timestamp. If this timestamp lies anywhere
        //within our snapshot's timestamps, it means posts have been cleared and we'll have to do a full
        //refresh in order to pick up newly-created posts that are after the discontinuity. If the
        //discontinuity timestamp lies outside the range of our snapshot's timestamps, we're fine,
        //and we can go ahead with the new activity insert (because all posts after the discontinuity
        //will be after our latest timestamp).
        if(event.getLastSocialTimelineDiscontinuity() != null &&
           event.getLastSocialTimelineDiscontinuity() >= snapshot.getMostRecentActivityTimestamp()){
            //Attempt full refresh:
            if(timelineEventItemId != null && timelineEventItemId > 0) {
                // Reached when the discontinuity is at or after the snapshot's newest timestamp.
                // For example, a discontinuity at 1000 against a newest post at 900 takes this
                // path, while a newest post at 1200 does not. A filtered timeline asks the API for
                // a full refresh. The unfiltered one rebuilds from the cache, where
                // createAndLoadSnapshot's own check drops posts at or before the discontinuity and
                // then requests the refresh.
                refresh.setRefreshing(true);
                updateTimelineFromAPI(LoadType.FULL_REFRESH);
                return;
            } else {
                createAndLoadSnapshot(false);
                return;
            }
        }

        // Posts strictly newer than this timestamp count as new activity.
        Long latestPostTimestamp = snapshot.getMostRecentActivityTimestamp();

        // Newest first, excluding removed posts; posts by muted users are still merged here and
        // are hidden later by loadSnapshot.
        QueryBuilder<TimelinePost> qbNewPosts = postDao.queryBuilder().where(
                TimelinePostDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                TimelinePostDao.Properties.IsRemoved.notEq(true),
                TimelinePostDao.Properties.Timestamp.gt(latestPostTimestamp)
        );

        // A filtered timeline merges only posts tagged with its item.
        if(timelineEventItemId != null && timelineEventItemId > 0){
            qbNewPosts.where(TimelinePostDao.Properties.EventItemId.isNotNull(), TimelinePostDao.Properties.EventItemId.eq(timelineEventItemId));
        }

        qbNewPosts.orderDesc(TimelinePostDao.Properties.Timestamp);

        List<TimelinePost> newPosts = qbNewPosts.list();

        // Nothing new in the cache: the outdated flag is cleared, which also hides the button if
        // it is showing.
        if(newPosts.isEmpty()) {
            Log.e(TAG, "Expected new timeline activity, but couldn't find any.");
            setSnapshotOutdated(false);
            return;
        } else if(newPosts.size() > pageSize){ //Attempt full refresh
            // With more than pageSize new posts, for example 41 when the page is 40, the snapshot
            // is rebuilt from the newest page instead of being merged.
            createAndLoadSnapshot(false);
            return;
        }

        Set<String> postIds = new HashSet<>();

        for(TimelinePost post : newPosts){
            postIds.add(post.getId());
        }

        // Comments and likes are fetched for just the new posts, using the id set built above.
        List<TimelineComment>  comments = commentDao.queryBuilder().where(
                TimelineCommentDao.Properties.TimelinePostId.in(postIds)
        ).list();
        List<TimelineLike> likes = likeDao.queryBuilder().where(
                TimelineLikeDao.Properties.TimelinePostId.in(postIds)
        ).list();

        List<TimelineSnapshotPost> sPosts = Tools.convertTimelinePostsToSnapshot(snapshot.getId(), newPosts);
        List<TimelineSnapshotComment> sComments = Tools.convertTimelineCommentsToSnapshot(snapshot.getId(), comments);
        List<TimelineSnapshotLike> sLikes = Tools.convertTimelineLikesToSnapshot(snapshot.getId(), likes);

        //Insert new posts, comments, and likes into snapshot:
        snapshotPostDao.insertOrReplaceInTx(sPosts); //insert posts before comments due to foreign key reference to snapshotPost
        snapshotCommentDao.insertOrReplaceInTx(sComments);
        snapshotLikeDao.insertOrReplaceInTx(sLikes);

        //Remove old snapshot post records (set at 3 * pageSize)
        List<TimelineSnapshotPost> oldSPosts = snapshotPostDao.queryBuilder().where(
                TimelineSnapshotPostDao.Properties.SnapshotId.eq(snapshot.getId())
        ).orderDesc(TimelineSnapshotPostDao.Properties.Timestamp).list();

        // The snapshot keeps at most three pages. With pageSize 40 and 130 rows sorted newest
        // first, rows 120 to 129 are dropped, along with their snapshot comments and likes,
        // matched by post id within this snapshot only.
        if(oldSPosts.size() > (pageSize * 3)){
            List<TimelineSnapshotPost> postsToDelete = oldSPosts.subList(pageSize * 3, oldSPosts.size());
            Set<String> snapPostIds = new HashSet<>();

            for(TimelineSnapshotPost p : postsToDelete){
                snapPostIds.add(p.getPostId());
            }

            snapshotPostDao.queryBuilder().where(
                    TimelineSnapshotPostDao.Properties.SnapshotId.eq(snapshot.getId()),
                    TimelineSnapshotPostDao.Properties.PostId.in(snapPostIds)
            ).buildDelete().executeDeleteWithoutDetachingEntities();
            snapshotCommentDao.queryBuilder().where(
                    TimelineSnapshotCommentDao.Properties.SnapshotId.eq(snapshot.getId()),
                    TimelineSnapshotCommentDao.Properties.SnapshotPostId.in(snapPostIds)
            ).buildDelete().executeDeleteWithoutDetachingEntities();
            snapshotLikeDao.queryBuilder().where(
                    TimelineSnapshotLikeDao.Properties.SnapshotId.eq(snapshot.getId()),
                    TimelineSnapshotLikeDao.Properties.SnapshotPostId.in(snapPostIds)
            ).buildDelete().executeDeleteWithoutDetachingEntities();
        }

        // The previous newest timestamp becomes the old-content marker, so loadSnapshot draws the
        // marker row between the merged posts and those already seen.
        snapshot.setOldContentMarkerTimestamp(snapshot.getMostRecentActivityTimestamp());
        // The first element is the newest post because the query sorted by timestamp in descending
        // order.
        snapshot.setMostRecentActivityTimestamp(newPosts.get(0).getTimestamp());
        snapshot.setIsOutdated(false);
        snapshotDao.update(snapshot);

        loadSnapshot(snapshot);
        // Jumps to the top so the merged posts are what the user sees after tapping the button.
        listView.setSelection(0);

        if(newActivityButtonShowing){
            hideNewActivityButton();
        }
    }

    /**
     * Handles a LOAD_MORE response. The returned ids are read back from the local post table,
     * limited to one page and to the item filter, and copied into the snapshot with their comments
     * and likes. The oldest timestamp is moved back so the next LOAD_MORE continues from there,
     * and the list is reloaded. Only ids already stored locally can appear.
     */
    private void insertOlderActivity(Collection<PackedTimelinePost> packedPosts){
        if(getActivity() == null || getApplicationManager().getSelectedEvent() == null){
            return;
        }

        TimelineSnapshot snapshot = getCurrentSnapshot();
        if(snapshot == null){
            Log.e(TAG, "Unable to load snapshot in order to append earlier activity: creating new snapshot.");
            createAndLoadSnapshot(false);
            return;
        }

        // A short page means there is nothing older. For example, 25 posts with a page size of 40
        // turns the load-more row off.
        if(packedPosts.size() < pageSize){
            //Used to show/hide the "load more" indicator
            showLoadMoreIndicator = false;
        }

        Set<String> postIds = new HashSet<>();

        for(PackedTimelinePost packedPost : packedPosts){
            postIds.add(packedPost.getPost().getId());
        }

        DaoSession daoSession = getApplicationManager().getDaoSession();
        TimelinePostDao postDao = daoSession.getTimelinePostDao();
        TimelineCommentDao commentDao = daoSession.getTimelineCommentDao();
        TimelineLikeDao likeDao = daoSession.getTimelineLikeDao();
        TimelineSnapshotPostDao snapshotPostDao = daoSession.getTimelineSnapshotPostDao();
        TimelineSnapshotCommentDao snapshotCommentDao = daoSession.getTimelineSnapshotCommentDao();
        TimelineSnapshotLikeDao snapshotLikeDao = daoSession.getTimelineSnapshotLikeDao();
        TimelineSnapshotDao snapshotDao = daoSession.getTimelineSnapshotDao();

        //Load full posts, accounting for any posts that have been removed
        QueryBuilder<TimelinePost> qb = postDao.queryBuilder();

        // Removed posts are not filtered out here; they are stored in the snapshot but skipped by
        // loadSnapshot's visible-post query.
        qb.where(
                TimelinePostDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                TimelinePostDao.Properties.Id.in(postIds)
        ).orderDesc(TimelinePostDao.Properties.Timestamp).limit(pageSize);

        if(timelineEventItemId != null && timelineEventItemId > 0) {
            qb.where(TimelinePostDao.Properties.EventItemId.isNotNull(), TimelinePostDao.Properties.EventItemId.eq(timelineEventItemId));
        }

        List<TimelinePost> posts = qb.list();

        //Update oldest timestamp on snapshot:
        if(!posts.isEmpty()) {
            // In descending order the last post is the oldest, and its timestamp becomes the
            // cursor for the next LOAD_MORE request.
            snapshot.setOldestPostTimestamp(posts.get(posts.size() - 1).getTimestamp());
            snapshotDao.update(snapshot);
        }

        // True once any post is both from a user who is not muted and not removed, meaning this
        // page adds at least one visible card.
        boolean anyNonMutedPosts = false;

        for(TimelinePost p : posts){
            if(!ESAccountManager.getInstance().isMutedUserId(p.getUserId())){
                if(p.getIsRemoved() == null || !p.getIsRemoved()){
                    anyNonMutedPosts = true;
                    break;
                }
            }
        }

        Set<String> thePostIds = new HashSet<>();

        for(TimelinePost post : posts){
            thePostIds.add(post.getId());
        }

        List<TimelineComment>  comments = commentDao.queryBuilder().where(
                TimelineCommentDao.Properties.TimelinePostId.in(thePostIds)
        ).list();
        List<TimelineLike> likes = likeDao.queryBuilder().where(
                TimelineLikeDao.Properties.TimelinePostId.in(thePostIds)
        ).list();

        List<TimelineSnapshotPost> sPosts = Tools.convertTimelinePostsToSnapshot(snapshot.getId(), posts);
        List<TimelineSnapshotComment> sComments = Tools.convertTimelineCommentsToSnapshot(snapshot.getId(), comments);
        List<TimelineSnapshotLike> sLikes = Tools.convertTimelineLikesToSnapshot(snapshot.getId(), likes);

        //Insert posts, comments, and likes into snapshot:
        snapshotPostDao.insertInTx(sPosts); //insert posts before comments due to foreign key reference to snapshotPost
        snapshotCommentDao.insertInTx(sComments);
        snapshotLikeDao.insertInTx(sLikes);

        // If posts came back but none of them would show, another page is requested at once. That
        // request uses the oldest timestamp stored above and the next-page URL the fetch task set
        // just before calling this method.
        if(posts.isEmpty()){
            Log.e(TAG, "Expected earlier timeline activity, but couldn't find any.");
            showLoadMoreIndicator = false;
        } else if(!posts.isEmpty() && !anyNonMutedPosts){
            //If we get posts back from the API, but all of them are either muted or removed, we're just going to grab another page:
            Log.d(TAG, "Earlier timeline activity was received, but all of it is either from muted users or has been moderated.");
            updateTimelineFromAPI(LoadType.LOAD_MORE);
        }

        // Read again from the database before reloading, so the list is built from the stored
        // snapshot row.
        snapshot = getCurrentSnapshot();
        loadSnapshot(snapshot);
    }

    /**
     * Adds a post the user just composed, found in the local post table by id, to every stored
     * snapshot of the selected event that could show it. The current list is reloaded only when
     * its own snapshot is among them.
     */
    private void insertNewlyComposedPost(String newPostId){
        if(getActivity() == null || getApplicationManager().getSelectedEvent() == null){ return; }
        if(TextUtils.isEmpty(newPostId)){
            // A missing or empty id throws, and because this check comes before the try block the
            // exception is not caught in this method.
            throw new IllegalArgumentException("NewPostId is required.");
        }

        TimelineSnapshot snapshot = getCurrentSnapshot();
        if(snapshot == null){
            Log.e(TAG, "Unable to load snapshot in order to insert newly-composed post: creating new snapshot.");
            createAndLoadSnapshot(false);
            return;
        }

        try {
            DaoSession daoSession = getApplicationManager().getDaoSession();
            TimelinePostDao postDao = daoSession.getTimelinePostDao();
            TimelinePost post = postDao.queryBuilder()
                    .where(TimelinePostDao.Properties.Id.eq(newPostId))
                    .unique();

            if(post == null){
                Log.e(TAG, "Expected newly-composed post with ID "+ newPostId +", but couldn't find it.");
                return;
            }

            TimelineSnapshotDao snapshotDao = daoSession.getTimelineSnapshotDao();
            QueryBuilder<TimelineSnapshot> qb = snapshotDao.queryBuilder()
                    .where(TimelineSnapshotDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()));

            // Unfiltered snapshots, with an item id of null or 0, always receive the post; a post
            // tagged with item 57 also goes into the snapshot filtered to item 57, and an untagged
            // post goes only into the unfiltered ones.
            if(post.getEventItemId() != null && post.getEventItemId() > 0) {
                qb.whereOr(TimelineSnapshotDao.Properties.EventItemId.isNull(), TimelineSnapshotDao.Properties.EventItemId.eq(0L),
                           TimelineSnapshotDao.Properties.EventItemId.eq(post.getEventItemId()));
            } else {
                qb.whereOr(TimelineSnapshotDao.Properties.EventItemId.isNull(), TimelineSnapshotDao.Properties.EventItemId.eq(0L));
            }

            List<TimelineSnapshot> snapshots = qb.list();
            boolean currentSnapshotIncluded = false;

            //Since multiple event items could reference this post, we need to insert this newly
            // composed post into more than one snapshot, which means we need more than one snapshotId
            if(!snapshots.isEmpty()) {
                List<TimelineSnapshotPost> sPosts = new ArrayList<>();

                for (TimelineSnapshot s : snapshots) {
                    sPosts.add(Tools.convertTimelinePostToSnapshot(s.getId(), post));
                    if(s.getId().equals(snapshot.getId())){
                        currentSnapshotIncluded = true;
                    }
                }

                // One snapshot-post row per matching snapshot, each carrying that snapshot's id.
                daoSession.getTimelineSnapshotPostDao().insertInTx(sPosts);

                if(currentSnapshotIncluded){
                    snapshot = getCurrentSnapshot();
                    loadSnapshot(snapshot);
                }
            } else {
                Log.w(TAG, "Tried to insert newly-composed post but no applicable snapshots were found.");
            }
        } catch(Exception ex){
            Log.e(TAG, "Unable to load newly-composed post with ID "+ newPostId);
        }
    }

    /**
     * Builds a snapshot from scratch out of the newest cached posts. skipDiscontinuityCheck is
     * true only when called after a successful fetch, so a fresh refresh result is not sent
     * through another refresh.
     */
    private void createAndLoadSnapshot(boolean skipDiscontinuityCheck){
        if(getActivity() == null){ return; }

        try {
            // Existing snapshots go first, so the early returns below leave none stored;
            // getCurrentSnapshot then returns null until the refresh callback builds a new one.
            deleteExistingSnapshots();

            DaoSession daoSession = getApplicationManager().getDaoSession();
            TimelinePostDao postDao = daoSession.getTimelinePostDao();
            TimelineCommentDao commentDao = daoSession.getTimelineCommentDao();
            TimelineLikeDao likeDao = daoSession.getTimelineLikeDao();
            TimelineSnapshotPostDao snapshotPostDao = daoSession.getTimelineSnapshotPostDao();
            TimelineSnapshotCommentDao snapshotCommentDao = daoSession.getTimelineSnapshotCommentDao();
            TimelineSnapshotLikeDao snapshotLikeDao = daoSession.getTimelineSnapshotLikeDao();

            // Newest non-removed posts of the event, limited to one page.
            QueryBuilder<TimelinePost> qb = postDao.queryBuilder().where(
                TimelinePostDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                TimelinePostDao.Properties.IsRemoved.notEq(true)
            );

            if(timelineEventItemId != null && timelineEventItemId > 0){
                qb.where(TimelinePostDao.Properties.EventItemId.isNotNull(), TimelinePostDao.Properties.EventItemId.eq(timelineEventItemId));
            }

            qb.orderDesc(TimelinePostDao.Properties.Timestamp);

            //Limit the number of posts like we do for loading older posts:
            qb.limit(pageSize);

            List<TimelinePost> posts = qb.list();
            boolean discontinuity = false;

            if(!skipDiscontinuityCheck) {
                Long discTimestamp = getApplicationManager().getSelectedEvent().getLastSocialTimelineDiscontinuity();

                // Drops posts at or before the discontinuity time. For example, with a
                // discontinuity at 5000 and posts at 6000, 5000 and 4000, the last two are removed
                // and a full refresh is requested.
                if (discTimestamp != null && discTimestamp > 0) {
                    List<TimelinePost> postsToRemove = new ArrayList<>();

                    for (TimelinePost post : posts) {
                        if (post.getTimestamp() <= discTimestamp) {
                            postsToRemove.add(post);
                        }
                    }

                    if (postsToRemove.size() > 0) {
                        posts.removeAll(postsToRemove);
                        discontinuity = true;
                    }
                }
            }

            if(discontinuity){ //If we had to remove a discontinuity, that means our cache is out of date, so we should attempt a full refresh:
                refresh.setRefreshing(true);
                updateTimelineFromAPI(LoadType.FULL_REFRESH);
                return;
            } else if(posts.isEmpty() && !hasAutoRefreshedEmptyList){
                // After the flag is set, an empty cache stores an empty snapshot instead of asking
                // the API again.
                hasAutoRefreshedEmptyList = true; //Prevent in the case where the API returns no posts (perhaps due to an error)

                //Attempt a refresh to see if that does the trick:
                refresh.setRefreshing(true);
                updateTimelineFromAPI(LoadType.FULL_REFRESH);
                return;
            }

            // The id is left null for the database to assign on insert; that id is needed right
            // after to link posts, comments and likes. The two timestamps come from the first and
            // last entries of the newest-first list, or null when it is empty.
            TimelineSnapshot snapshot = new TimelineSnapshot(null, getApplicationManager().getSelectedEvent().getId(), timelineEventItemId,
                    posts.isEmpty() ? null : posts.get(0).getTimestamp(),
                    posts.isEmpty() ? null : posts.get(posts.size() - 1).getTimestamp(), null, false);

            daoSession.getTimelineSnapshotDao().insert(snapshot);

            //Create a set of all post IDs so we can
            // get comments and likes for these posts:
            Set<String> postIds = new HashSet<>();

            for(TimelinePost post : posts){
                postIds.add(post.getId());
            }

            List<TimelineComment>  comments = commentDao.queryBuilder().where(
                    TimelineCommentDao.Properties.TimelinePostId.in(postIds)
            ).list();

            List<TimelineLike> likes = likeDao.queryBuilder().where(
                    TimelineLikeDao.Properties.TimelinePostId.in(postIds)
            ).list();

            // Each copy carries the new snapshot's id, so loadSnapshot and deleteExistingSnapshots
            // can find these rows.
            List<TimelineSnapshotPost> sPosts = Tools.convertTimelinePostsToSnapshot(snapshot.getId(), posts);
            List<TimelineSnapshotComment> sComments = Tools.convertTimelineCommentsToSnapshot(snapshot.getId(), comments);
            List<TimelineSnapshotLike> sLikes = Tools.convertTimelineLikesToSnapshot(snapshot.getId(), likes);

            //Insert posts, comments, and likes into snapshot:
            snapshotPostDao.insertInTx(sPosts); //insert posts before comments due to foreign key reference to snapshotPost
            snapshotCommentDao.insertInTx(sComments);
            snapshotLikeDao.insertInTx(sLikes);

            // A fresh snapshot starts again at the newest page, so paging state from the previous
            // snapshot is reset.
            showLoadMoreIndicator = true;
            hasLoadedMore = false;
            loadMoreNextPageUrl = null;

            if(newActivityButtonShowing){
                hideNewActivityButton();
            }

            loadSnapshot(snapshot);
        } catch(Exception ex) {
            Log.e(TAG, "Failed to create snapshot: " +ex.getMessage());
            ex.printStackTrace();

            Toast.makeText(getActivity(), R.string.ErrorFailedToLoadTimeline, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds listItems from the stored rows of the given snapshot. It keeps visible posts only,
     * each with its visible comment count and its two newest comments, and collects author
     * profiles into socialProfiles. It adds the old-content marker and the load-more row where
     * they apply, then refreshes the adapter and the new-activity button.
     */
    private void loadSnapshot(TimelineSnapshot snapshot){
        if(getApplicationManager().getSelectedEvent() == null){ return; }

        if(snapshot == null){
            Log.e(TAG, "Cannot load snapshot: the provided snapshot was null.");
            createAndLoadSnapshot(false); //Attempt to create a new snapshot:
            return;
        }

        try {
            DaoSession daoSession = getApplicationManager().getDaoSession();

            //Generate a map of social profiles by looping through all necessary profile IDs.
            SocialProfileDao profileDao = daoSession.getSocialProfileDao();
            // The map is rebuilt from scratch so profiles of posts no longer shown do not linger.
            socialProfiles.clear();

            //All snapshot posts, including removed posts and posts by muted users:
            TimelineSnapshotPostDao sPostDao = daoSession.getTimelineSnapshotPostDao();
            TimelineSnapshotCommentDao sCommentDao = daoSession.getTimelineSnapshotCommentDao();
            QueryBuilder<TimelineSnapshotPost> qb = sPostDao.queryBuilder();
            qb.where(TimelineSnapshotPostDao.Properties.SnapshotId.eq(snapshot.getId()));
            qb.orderDesc(TimelineSnapshotPostDao.Properties.Timestamp);
            // Unfiltered list, used only below to decide whether the load-more row should show.
            List<TimelineSnapshotPost> oldPosts = qb.list();

            //Queries below exclude removed content and content by muted users, for both posts and comments.
            qb = sPostDao.queryBuilder();
            // Visible posts: not removed and not written by a muted user, newest first.
            qb.where(
                    TimelineSnapshotPostDao.Properties.SnapshotId.eq(snapshot.getId()),
                    TimelineSnapshotPostDao.Properties.IsRemoved.notEq(true),
                    TimelineSnapshotPostDao.Properties.UserId.notIn(ESAccountManager.getInstance().getMutedUsersList())
            );
            qb.orderDesc(TimelineSnapshotPostDao.Properties.Timestamp);
            List<TimelineSnapshotPost> posts = qb.list();

            List<PackedTimelineSnapshotPost> packedPosts = new ArrayList<>();

            for(TimelineSnapshotPost p : posts){
                PackedTimelineSnapshotPost pp = new PackedTimelineSnapshotPost(snapshot.getId(), p);

                List<TimelineSnapshotComment> sComments = sCommentDao.queryBuilder().where(
                        TimelineSnapshotCommentDao.Properties.SnapshotId.eq(snapshot.getId()),
                        TimelineSnapshotCommentDao.Properties.SnapshotPostId.eq(p.getPostId()),
                        TimelineSnapshotCommentDao.Properties.IsRemoved.notEq(true),
                        TimelineSnapshotCommentDao.Properties.UserId.notIn(ESAccountManager.getInstance().getMutedUsersList())
                ).orderDesc(TimelineSnapshotCommentDao.Properties.PostedOn).list();

                //Store the total number of visible comments; only the two most recent are kept for display:
                pp.setVisibleComments(sComments.size());

                // Example: with five visible comments the count shown is 5, while the card holds
                // only the two newest. The sublist is copied so the stored list does not depend on
                // the larger query result.
                if(sComments.size() <= 2) {
                    pp.setComments(sComments);
                } else {
                    pp.setComments(new ArrayList<>(sComments.subList(0,2)));
                }

                //Load info for post owner and comment owner(s).
                Set<String> userIds = new HashSet<>();
                userIds.add(p.getUserId());
                for(TimelineSnapshotComment c : pp.getComments()){
                    userIds.add(c.getUserId());
                }

                // One profile query per post, limited to the post author and the displayed comment
                // authors for this event.
                List<SocialProfile> profiles = profileDao.queryBuilder().where(
                        SocialProfileDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                        SocialProfileDao.Properties.UserId.in(userIds)
                ).list();

                for(SocialProfile sp : profiles){
                    socialProfiles.put(sp.getUserId(), sp);
                }

                packedPosts.add(pp);
            }

            // Filled in place to keep the adapter's reference valid.
            listItems.clear();
            listItems.addAll(packedPosts);

            //Check if we are supposed to show an "old content" indicator. This will mean we have just done a reload where
            //we found new activity and moved the old activity down, so this wasn't a new snapshot from scratch.
            if(snapshot.getOldContentMarkerTimestamp() != null && snapshot.getOldContentMarkerTimestamp() > 0) {
                // Counts the posts newer than the marker. For example, with a marker at 1000 and
                // posts at 1300, 1200, 1000 and 900, the count stops at 2. Since 2 lies between 0
                // and size minus one, which is 3, the marker row goes between 1200 and 1000.
                int oldContentMarkerPosition = 0;

                for(PackedTimelineSnapshotPost pp : listItems){
                    Long postTimestamp = pp.getPost().getTimestamp();

                    if(postTimestamp != null && postTimestamp <= snapshot.getOldContentMarkerTimestamp()){
                        break;
                    }

                    oldContentMarkerPosition += 1;
                }

                // No marker row is added when no post is newer than the marker, or when every
                // post, or all but the last, is newer.
                if(oldContentMarkerPosition > 0 && oldContentMarkerPosition < listItems.size() - 1){
                    // A row whose post id is the old-content id; the adapter draws it as a label
                    // and isEnabled makes it unclickable.
                    listItems.add(oldContentMarkerPosition, new PackedTimelineSnapshotPost(null, new TimelineSnapshotPost(null,null,"__ID_OLD_CONTENT", null, null, null, null, null, null, null, null, null, null, null, null, null, null)));
                }
            }

            // When neither condition holds, the flag keeps the value set earlier, for example
            // false after a short page in insertOlderActivity.
            if(oldPosts.isEmpty()) {
                //We'll only hide the "load more" indicator if we explicitly loaded all posts (not visible posts),
                //or if all the posts have been removed
                showLoadMoreIndicator = false;
            } else if(!oldPosts.isEmpty() && posts.isEmpty()){
                //Just making sure the show more indicator shows up if our user had no visible posts
                showLoadMoreIndicator = true;
            }

            if(showLoadMoreIndicator){ //i.e. there are more posts before what we just loaded.
                // Added last, so onScroll's last-row test starts LOAD_MORE when this spinner row
                // comes into view.
                listItems.add(new PackedTimelineSnapshotPost(null, new TimelineSnapshotPost(null,null,"__ID_LOAD_MORE", null, null, null, null, null, null, null, null, null, null, null, null, null, null)));
            }

            // Created once on the first load; later loads only notify the adapter because it
            // shares listItems.
            if(adapter == null){
                adapter = new TimelineAdapter(getActivity(), R.layout.listitem_timeline_post, listItems);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            refresh.setRefreshing(false);

            // The snapshot's stored outdated flag decides whether the button slides in after a
            // load.
            if(!newActivityButtonShowing && newActivityAvailable()){
                showNewActivityButton();
            }

            // The load-more row counts as an item, so this toast appears only when that row is
            // turned off as well.
            if(listItems.isEmpty()){
                //Tell the user the timeline is empty
                Toast.makeText(getActivity(), R.string.TimelineNoItems, Toast.LENGTH_SHORT).show();
            }
        } catch(Exception ex){
            Log.e(TAG, "Failed to load snapshot: " +ex.getMessage());
        }
    }

    /**
     * Returns this timeline's snapshot, or null when there is no selected event, no stored
     * snapshot, or a read error. When more than one matches, all of them are deleted and null is
     * returned, which leads callers to build a new one.
     */
    private TimelineSnapshot getCurrentSnapshot(){
        if(getApplicationManager().getSelectedEvent() == null){ return null; }

        if(qryGetSnapshot == null) {
            QueryBuilder<TimelineSnapshot> qb =  getApplicationManager().getDaoSession().getTimelineSnapshotDao().queryBuilder().where(
                    TimelineSnapshotDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId())
            );

            if(timelineEventItemId != null && timelineEventItemId > 0){
                qb.where(TimelineSnapshotDao.Properties.EventItemId.isNotNull(), TimelineSnapshotDao.Properties.EventItemId.eq(timelineEventItemId));
            } else {
                qb.whereOr(TimelineSnapshotDao.Properties.EventItemId.isNull(), TimelineSnapshotDao.Properties.EventItemId.eq(0L));
            }

            qryGetSnapshot = qb.build();
        }

        TimelineSnapshot snapshot = null;

        try {
            // forCurrentThread lets the cached query be run from whatever thread calls this;
            // unique throws DaoException when more than one row matches.
            snapshot = qryGetSnapshot.forCurrentThread().unique();
        } catch(DaoException ex) {
            ex.printStackTrace();
            Log.e(TAG, "Timeline snapshot was not unique! Deleting all snapshots for this timeline.");
            deleteExistingSnapshots();
        } catch(Exception ex){
            Log.e(TAG, "Failed to load snapshot: " +ex.getMessage());
        }

        return snapshot;
    }

    /**
     * Uses the same event and item filter as getCurrentSnapshot, then deletes the child post,
     * comment and like rows before the snapshot rows that own them.
     */
    private void deleteExistingSnapshots(){
        DaoSession daoSession = getApplicationManager().getDaoSession();

        QueryBuilder<TimelineSnapshot> qb =  daoSession.getTimelineSnapshotDao().queryBuilder().where(
                TimelineSnapshotDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId())
        );

        if(timelineEventItemId != null && timelineEventItemId > 0){
            qb.where(TimelineSnapshotDao.Properties.EventItemId.isNotNull(), TimelineSnapshotDao.Properties.EventItemId.eq(timelineEventItemId));
        } else {
            qb.whereOr(TimelineSnapshotDao.Properties.EventItemId.isNull(), TimelineSnapshotDao.Properties.EventItemId.eq(0L));
        }

        List<TimelineSnapshot> snapShots =  qb.list();

        //Delete related snapshot records first:
        Set<Long> snapIds = new HashSet<>();

        for(TimelineSnapshot s : snapShots){
            snapIds.add(s.getId());
        }

        daoSession.getTimelineSnapshotPostDao().queryBuilder().where(TimelineSnapshotPostDao.Properties.SnapshotId.in(snapIds)).buildDelete().executeDeleteWithoutDetachingEntities();
        daoSession.getTimelineSnapshotCommentDao().queryBuilder().where(TimelineSnapshotCommentDao.Properties.SnapshotId.in(snapIds)).buildDelete().executeDeleteWithoutDetachingEntities();
        daoSession.getTimelineSnapshotLikeDao().queryBuilder().where(TimelineSnapshotLikeDao.Properties.SnapshotId.in(snapIds)).buildDelete().executeDeleteWithoutDetachingEntities();
        daoSession.getTimelineSnapshotDao().deleteInTx(snapShots);
    }

    /**
     * Stores the flag on the current snapshot and keeps the button in step: it is shown when the
     * snapshot is outdated and hidden when the flag is cleared.
     */
    private void setSnapshotOutdated(boolean outdated){
        TimelineSnapshot snapshot = getCurrentSnapshot();

        if(snapshot != null){
            snapshot.setIsOutdated(outdated);
            getApplicationManager().getDaoSession().getTimelineSnapshotDao().update(snapshot);
        }

        if(outdated && newActivityAvailable()){
            showNewActivityButton();
        } else if(!outdated && newActivityButtonShowing){
            hideNewActivityButton();
        }
    }

    /**
     * A null flag counts as not outdated.
     */
    private boolean newActivityAvailable(){
        TimelineSnapshot snapshot = getCurrentSnapshot();
        return snapshot != null && snapshot.getIsOutdated() != null && snapshot.getIsOutdated();
    }

    /**
     * Picks the arguments for the fetch task by load type. FULL_REFRESH sends no cursor. LOAD_MORE
     * sends the snapshot's oldest timestamp and any next-page URL, and is dropped when there is no
     * snapshot. NEW_ACTIVITY sends the event's cursor and no item id, so it always checks the
     * whole event. Without a selected event nothing is started.
     */
    private void updateTimelineFromAPI(LoadType loadType){
        ApplicationManager app = getApplicationManager();
        Event selectedEvent = app.getSelectedEvent();

        if(selectedEvent != null){
            FetchTimelinePostsTask task = null;

            if(loadType == LoadType.FULL_REFRESH){
                task = new FetchTimelinePostsTask(app.getApplicationContext(), selectedEvent.getId(), timelineEventItemId, null, loadType, null);
            } else if(loadType == LoadType.LOAD_MORE){
                TimelineSnapshot s = getCurrentSnapshot();

                if(s == null){
                    Log.e(TAG, "Failed to load snapshot.");
                    return;
                }

                task = new FetchTimelinePostsTask(app.getApplicationContext(), selectedEvent.getId(), timelineEventItemId, s.getOldestPostTimestamp(), loadType, loadMoreNextPageUrl);
            } else if(loadType == LoadType.NEW_ACTIVITY){
                task = new FetchTimelinePostsTask(app.getApplicationContext(), selectedEvent.getId(), null, selectedEvent.getSocialTimelineCursor(), loadType, null);
            }

            if(task != null) {
                // The thread pool executor lets this fetch run alongside other AsyncTasks, so a
                // poll and a pull-to-refresh can be in flight at once.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * On phones the post opens in its own activity; on tablets it replaces whatever is in the
     * detail pane.
     */
    private void openPost(String postId){
        if(getApplicationManager().getSelectedEvent() == null){ return; }

        if(!getApplicationManager().isTabletMode()){
            Intent intent = new Intent(getActivity(), TimelinePostDetailActivity.class);
            intent.putExtra("PostID", postId);
            intent.putExtra("ContextEventID", getApplicationManager().getSelectedEvent().getId());
            startActivity(intent);
        } else {
            TimelinePostDetailFragment f = new TimelinePostDetailFragment();
            Bundle args = new Bundle();
            args.putString("PostID", postId);
            f.setArguments(args);

            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detailFragmentStub, f, "TimelinePostDetailFragment")
                    .commit();
        }
    }

    /**
     * On tablets an existing profile pane, found by its tag, is reused and reloaded for the new
     * user instead of being replaced.
     */
    private void openProfile(String userId){
        if(getApplicationManager().getSelectedEvent() == null){
            Log.e(TAG, "Unable to open profile: selected event is null");
            return;
        }

        if(!getApplicationManager().isTabletMode()){
            Intent intent = new Intent(getActivity(), SocialProfileActivity.class);
            intent.putExtra("UserID", userId);
            intent.putExtra("EventID", getApplicationManager().getSelectedEvent().getId());
            intent.putExtra("ContextEventID", getApplicationManager().getSelectedEvent().getId());
            startActivity(intent);
        } else {
            SocialProfileFragment f = (SocialProfileFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SocialProfileFragment");
            if(f == null) {
                f = new SocialProfileFragment();
                Bundle args = new Bundle();
                args.putString("UserID", userId);
                f.setArguments(args);

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragmentStub, f, "SocialProfileFragment")
                        .commit();
            } else {
                f.setContent(null, userId, getApplicationManager().getSelectedEvent().getId());
                f.loadDetails();
            }
        }
    }

    /**
     * The id is tried as a session, then as an exhibitor, then as a speaker, and the first match
     * decides which detail screen opens; an id found in none of the three is only logged.
     */
    private void openEventItem(long id){
        if(getActivity() == null){ return; }

        DaoSession daoSession = getApplicationManager().getDaoSession();
        Session s = daoSession.getSessionDao().load(id);
        Exhibitor e = null;
        Speaker sp = null;

        if(s == null){
            e = daoSession.getExhibitorDao().load(id);
        }

        if(s == null && e == null){
            sp = daoSession.getSpeakerDao().load(id);
        }

        if(s == null && e == null && sp == null){
            Log.e(TAG, "Event item not found: " + id);
            return;
        }

        if(!getApplicationManager().isTabletMode()){
            Intent intent = null;

            if(s != null){
                intent = new Intent(getActivity(), SessionDetailActivity.class);
                intent.putExtra("SessionID", id);
            } else if(e != null){
                intent = new Intent(getActivity(), ExhibitorDetailActivity.class);
                intent.putExtra("ExhibitorID", id);
            } else if(sp != null){
                intent = new Intent(getActivity(), SpeakerDetailActivity.class);
                intent.putExtra("SpeakerID", id);
            } else {
                return;
            }

            startActivity(intent);
        } else {
            if(s != null){
                SessionDetailFragment f = new SessionDetailFragment();
                Bundle args = new Bundle();
                args.putLong("SessionID", id);
                f.setArguments(args);

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragmentStub, f, "SessionDetailFragment")
                        .commit();
            } else if(e != null){
                ExhibitorDetailFragment f = new ExhibitorDetailFragment();
                Bundle args = new Bundle();
                args.putLong("ExhibitorID", id);
                f.setArguments(args);

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragmentStub, f, "ExhibitorDetailFragment")
                        .commit();
            } else if(sp != null){
                SpeakerDetailFragment f = new SpeakerDetailFragment();
                Bundle args = new Bundle();
                args.putLong("SpeakerID", id);
                f.setArguments(args);

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragmentStub, f, "SpeakerDetailFragment")
                        .commit();
            }
        }
    }

    private void openPhoto(String url){
        if(getActivity() == null){ return; }

        Intent i = new Intent(getActivity(), PhotoViewerActivity.class);
        i.putExtra("URL", url);
        startActivity(i);
    }

    /**
     * Started from the fragment with request code 1009, which onActivityResult here does not act
     * on.
     */
    private void openCommentActivity(String postId) {
        boolean approvedForSocialFeatures = ESAccountManager.getInstance().isApprovedForSocialFeatures(getApplicationManager().getSelectedEvent().getId());

        if(!approvedForSocialFeatures){ //Must be approved
            displayApprovalPrompt();
        } else {
            Intent i = new Intent(getActivity(), TimelineCommentComposeActivity.class);
            i.putExtra("PostID", postId);
            startActivityForResult(i, 1009);
        }
    }

    private void openAccountSalesPitch(String context){
        if(getActivity() == null){ return; }

        Intent i = new Intent(getActivity(), AccountSalesPitchActivity.class);
        i.putExtra("LoginMessage", context);
        startActivity(i);
    }

    /**
     * The positive button only closes the dialog; the negative one, labelled as a status check,
     * asks the API whether the user has been approved.
     */
    private void displayApprovalPrompt(){
        MultiButtonDialogFragment f = MultiButtonDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt("iconId", 0);
        args.putString("title", getString(R.string.DialogUnapprovedTitle));
        args.putString("message", getString(R.string.DialogUnapprovedMessageTimeline));
        args.putString("yesButtonText", getString(android.R.string.ok));
        args.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus));
        f.setArguments(args);

        f.setListener(new MultiButtonDialogFragmentListener() {
            @Override
            public void onNeutralActionSelected() {}

            @Override
            public void onPositiveActionSelected() {}

            @Override
            public void onNegativeActionSelected() {
                checkApprovalStatus();
            }
        });

        f.show(getFragmentManager(), "YesNoDialogFragment");
    }

    /**
     * Skipped while an earlier check is still running, so repeated taps do not stack loading
     * dialogs.
     */
    private void checkApprovalStatus(){
        if(getActivity() == null || getApplicationManager().getSelectedEvent() == null){ return; }

        if(checkApprovalTask == null || !checkApprovalTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            checkApprovalTask = new CheckApprovalTask(getActivity(), getApplicationManager().getSelectedEvent().getId());
            checkApprovalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Applies a like locally before telling the API. It marks the list entry, raises the count on
     * every snapshot row for the post across all snapshots, and updates the cached post. It stores
     * like rows for the current user, redraws, broadcasts and then sends the request. A null count
     * becomes 1 and 4 becomes 5.
     */
    private void likePost(String postId){
        if(getActivity() == null || getApplicationManager().getSelectedEvent() == null || adapter == null || TextUtils.isEmpty(postId)){ return; }

        boolean approvedForSocialFeatures = ESAccountManager.getInstance().isApprovedForSocialFeatures(getApplicationManager().getSelectedEvent().getId());

        // An unapproved user gets the approval dialog and nothing is changed.
        if(!approvedForSocialFeatures){ //Must be approved
            displayApprovalPrompt();
        } else {
            DaoSession daoSession = getApplicationManager().getDaoSession();
            TimelineSnapshot s = getCurrentSnapshot();

            if(s == null){
                Log.e(TAG, "Failed to like post, unable to find snapshot");
                return;
            }

            try {
                // Only the first matching entry in the list is changed; the loop stops there.
                for(PackedTimelineSnapshotPost p : listItems){
                    if(p.getPost().getPostId().equals(postId)){
                        p.getPost().setLikedByUser(true);
                        break;
                    }
                }

                TimelineSnapshotPostDao sPostDao = daoSession.getTimelineSnapshotPostDao();
                // Not limited to the current snapshot, so every snapshot holding this post gets
                // the new count.
                List<TimelineSnapshotPost> sPosts = sPostDao.queryBuilder().where(TimelineSnapshotPostDao.Properties.PostId.eq(postId)).list();
                Set<Long> snapIds = new HashSet<>();

                for(TimelineSnapshotPost sp : sPosts){
                    snapIds.add(sp.getSnapshotId());
                    sp.setLikedByUser(true);

                    if (sp.getLikesCount() == null) {
                        sp.setLikesCount(1);
                    } else {
                        sp.setLikesCount(sp.getLikesCount() + 1);
                    }
                }

                sPostDao.insertOrReplaceInTx(sPosts);

                TimelinePostDao postDao = daoSession.getTimelinePostDao();
                TimelinePost post = postDao.queryBuilder().where(TimelinePostDao.Properties.Id.eq(postId)).unique();

                if(post != null) {
                    post.setLikedByUser(true);

                    if (post.getLikesCount() == null) {
                        post.setLikesCount(1);
                    } else {
                        post.setLikesCount(post.getLikesCount() + 1);
                    }

                    postDao.update(post);
                } else {
                    Log.e(TAG, "Could not find saved TimelinePost in order to like it");
                }

                if(getActivity() != null){
                    ESAccountInfo acct = ESAccountManager.getInstance().getAccountInfo(getActivity());

                    if(acct != null){
                        UserProfile me = daoSession.getUserProfileDao().load(acct.getId());

                        if(me != null){
                            TimelineSnapshotLikeDao sLikeDao = daoSession.getTimelineSnapshotLikeDao();
                            List<TimelineSnapshotLike> sLikes = new ArrayList<>();

                            // One like row for each snapshot that holds the post, all for the
                            // signed-in user's profile.
                            for(Long snapId : snapIds){
                                sLikes.add(new TimelineSnapshotLike(null, snapId, postId, me.getId()));
                            }

                            sLikeDao.insertOrReplaceInTx(sLikes);
                            daoSession.getTimelineLikeDao().insertOrReplace(new TimelineLike(null, postId, me.getId()));
                        }
                    }
                }
            } catch(Exception ex){
                // A local failure stops here, so the adapter is not redrawn, nothing is broadcast
                // and the API is not called.
                Log.e(TAG, "Failed to like post: "+ex.getMessage());
                ex.printStackTrace();
                return;
            }

            adapter.notifyDataSetChanged();
            // This fragment's own receiver also gets the broadcast while it is resumed and shows
            // the new-activity button if the snapshot is outdated.
            getApplicationManager().sendUpdateBroadcast("RD_Palermo_Timeline", null, getApplicationManager().getSelectedEvent().getId(), true);

            // An API failure is only logged by the task, so the local like stays in place.
            likePostAPI(postId);
        }
    }

    private void likePostAPI(String postId){
        // While a like request for this post is running, no second like for it is sent to the
        // API. The local like has already been stored by then.
        if(likePostTask == null || likePostTask.getStatus() != AsyncTask.Status.RUNNING || !postId.equals(likePostTask.postId)) {
            likePostTask = new LikePostTask(getActivity(), postId);
            likePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Mirror of likePost. It clears the flag, lowers the count on every snapshot row and on the
     * cached post, and deletes the user's like rows before calling the API. The count never goes
     * below zero: 3 becomes 2, while 0 or null becomes 0.
     */
    private void unlikePost(String postId){
        if(getActivity() == null ||
           getApplicationManager().getSelectedEvent() == null ||
           adapter == null ||
           TextUtils.isEmpty(postId)) {
            return;
        }

        boolean approvedForSocialFeatures = ESAccountManager.getInstance().isApprovedForSocialFeatures(getApplicationManager().getSelectedEvent().getId());

        if(!approvedForSocialFeatures){ //Must be approved to unlike a post...
            displayApprovalPrompt();
        } else {
            DaoSession daoSession = getApplicationManager().getDaoSession();
            TimelineSnapshot s = getCurrentSnapshot();

            if(s == null){
                Log.e(TAG, "Failed to unlike post, unable to find snapshot");
                return;
            }

            try {
                for(PackedTimelineSnapshotPost p : listItems){
                    if(p.getPost().getPostId().equals(postId)){
                        p.getPost().setLikedByUser(false);
                        break;
                    }
                }

                TimelineSnapshotPostDao sPostDao = daoSession.getTimelineSnapshotPostDao();
                List<TimelineSnapshotPost> sPosts = sPostDao.queryBuilder().where(TimelineSnapshotPostDao.Properties.PostId.eq(postId)).list();

                for(TimelineSnapshotPost sp : sPosts) {
                    sp.setLikedByUser(false);

                    if(sp.getLikesCount() != null && sp.getLikesCount() > 0) {
                        sp.setLikesCount(sp.getLikesCount() - 1);
                    } else {
                        sp.setLikesCount(0);
                    }
                }

                sPostDao.insertOrReplaceInTx(sPosts);

                TimelinePostDao postDao = daoSession.getTimelinePostDao();
                TimelinePost post = postDao.queryBuilder().where(TimelinePostDao.Properties.Id.eq(postId)).unique();

                if(post != null){
                    post.setLikedByUser(false);

                    if(post.getLikesCount() != null && post.getLikesCount() > 0) {
                        post.setLikesCount(post.getLikesCount() - 1);
                    } else {
                        post.setLikesCount(0);
                    }

                    postDao.update(post);
                } else {
                    Log.e(TAG, "Could not find saved TimelinePost in order to unlike it");
                }

                if(getActivity() != null){
                    ESAccountInfo acct = ESAccountManager.getInstance().getAccountInfo(getActivity());

                    if(acct != null){
                        // Deletes matching like rows in all snapshots, since only the post id and
                        // user id are checked.
                        daoSession.getTimelineSnapshotLikeDao().queryBuilder().where(
                                TimelineSnapshotLikeDao.Properties.SnapshotPostId.eq(postId),
                                TimelineSnapshotLikeDao.Properties.UserId.eq(acct.getId())
                        ).buildDelete().executeDeleteWithoutDetachingEntities();

                        daoSession.getTimelineLikeDao().queryBuilder().where(
                                TimelineLikeDao.Properties.TimelinePostId.eq(postId),
                                TimelineLikeDao.Properties.UserId.eq(acct.getId())
                        ).buildDelete().executeDeleteWithoutDetachingEntities();
                    }
                }
            } catch(Exception ex){
                Log.e(TAG, "Failed to unlike post: "+ex.getMessage());
                ex.printStackTrace();
                return;
            }

            adapter.notifyDataSetChanged();
            getApplicationManager().sendUpdateBroadcast("RD_Palermo_Timeline", null, getApplicationManager().getSelectedEvent().getId(), true);

            unlikePostAPI(postId);
        }
    }

    /**
     * Unlike the like check, the post id is not compared, so any running unlike request blocks
     * another one, even for a different post.
     */
    private void unlikePostAPI(String postId){
        if(unlikePostTask == null || unlikePostTask.getStatus() != AsyncTask.Status.RUNNING) {
            unlikePostTask = new UnlikePostTask(getActivity(), postId);
            unlikePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void reportContent(String id, String contentType, String userId, String name){
        if(getActivity() == null){ return; }

        Intent i = new Intent(getActivity(), ReportContentActivity.class);
        i.putExtra("id", id);
        i.putExtra("ContentType", contentType);
        i.putExtra("UserID", userId);
        i.putExtra("Name", name);
        startActivity(i);
    }

    /**
     * Slides the button down from 200 dp above its resting place over 500 ms and arms its tap to
     * merge new activity. The flag guard keeps it from animating twice.
     */
    private void showNewActivityButton(){
        if(getActivity() == null || newActivityButtonShowing){ return; }

        final float hiddenOffset = -1f * Tools.convertDipsIntoPx(getActivity(), 200);

        newActivityButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertNewActivity();
            }
        });

        newActivityButtonContainer.setVisibility(View.VISIBLE);
        newActivityButtonShowing = true;

        //Slide the button in from above:
        newActivityButtonContainer.setTranslationY(hiddenOffset);

        ObjectAnimator shiftFAB = ObjectAnimator.ofFloat(newActivityButtonContainer, View.TRANSLATION_Y, hiddenOffset, 0);
        shiftFAB.setInterpolator(new FastOutSlowInInterpolator());
        shiftFAB.setDuration(500);
        shiftFAB.start();
    }

    private void hideNewActivityButton(){
        if(getActivity() == null || !newActivityButtonShowing){ return; }

        // Same offset as the show animation, so the button leaves along the path it came in on.
        final float hiddenOffset = -1f * Tools.convertDipsIntoPx(getActivity(), 200);

        // The tap handler is removed first, so a tap during the slide-out does not merge anything.
        newActivityButtonContainer.setOnClickListener(null);

        //Ensuring that visibility is set to visible so our animation will play:
        newActivityButtonContainer.setVisibility(View.VISIBLE);
        newActivityButtonShowing = false;

        // The start and end of the slide come from the animator's own 0 to hidden-offset values;
        // the view is set to GONE only when the animation ends.
        newActivityButtonContainer.setTranslationY(hiddenOffset);
        ObjectAnimator shiftFAB = ObjectAnimator.ofFloat(newActivityButtonContainer, View.TRANSLATION_Y, 0, hiddenOffset);
        shiftFAB.setInterpolator(new FastOutSlowInInterpolator());
        shiftFAB.setDuration(500);

        shiftFAB.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                newActivityButtonContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        shiftFAB.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful compose result with a post id is handled; it adds the new post to the
        // matching snapshots.
        if(resultCode == Activity.RESULT_OK && data != null && requestCode == Constants.REQUEST_CODE_COMPOSE_POST){ //request code for newly composed post
            String postId = data.getStringExtra("PostID");
            insertNewlyComposedPost(postId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.timeline, menu);
    }

    /**
     * No timeline menu item is handled here; every selection goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a loading dialog, pulls the user's social participation for the event, then dismisses
     * the dialog and toasts the approval result or a reason for the failure.
     */
    private class CheckApprovalTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private Long eventId;

        public CheckApprovalTask(Context context, Long eventId) {
            this.context = context;
            this.eventId = eventId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadingDialogFragment f = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageCheckingApprovalStatus));
            f.show(getFragmentManager(), "LoadingDialogFragment");
        }

        @Override
        protected NetworkResponse doInBackground(Void... p) {
            if(!getApplicationManager().isOnline()) {
                // This made-up -999 code matches the no-connection case in onPostExecute's switch.
                return new NetworkResponse(false, -999); //no connection
            }
            return ESAccountManager.getInstance().pullSocialParticipationFromAPI(context, eventId);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);
            // A fragment that is no longer attached gets no dialog dismissal or toast.
            if (getActivity() == null) {
                return;
            }

            LoadingDialogFragment f = (LoadingDialogFragment) getFragmentManager().findFragmentByTag("LoadingDialogFragment");
            if(f != null) {
                f.dismissAllowingStateLoss();
            }

            if(result != null && result.success){
                // Approval is read back from the account manager, which the pull is expected to
                // have updated.
                boolean approvedForSocialFeatures = ESAccountManager.getInstance().isApprovedForSocialFeatures(getApplicationManager().getSelectedEvent().getId());

                if(approvedForSocialFeatures){
                    Toast.makeText(context, R.string.ApprovedForSocialFeatures, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.NotYetApprovedForSocialFeatures, Toast.LENGTH_SHORT).show();
                }
            } else if(result != null){
                //Offer specific feedback if we can:
                String errorMessage;

                // Known negative codes get specific messages; any other code, including server
                // errors, gets the generic service-unavailable text.
                switch(result.statusCode){
                    case -998: //invalid session
                        errorMessage = getString(R.string.ErrorInvalidSession);
                        break;
                    case -999: //no connection
                        errorMessage = getString(R.string.ErrorNoConnection);
                        break;
                    case -996: //internet permission denied
                        errorMessage = getString(R.string.ErrorPermissionDeniedInternet);
                        break;
                    default:
                        errorMessage = getString(R.string.ErrorServiceUnavailable);
                        break;
                }

                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.ErrorServiceUnavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends a like for the given post to the API.
     */
    private class LikePostTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private String postId;

        public LikePostTask(Context context, String postId) {
            this.context = context;
            this.postId = postId;
        }

        @Override
        protected NetworkResponse doInBackground(Void... p) {
            if(!getApplicationManager().isOnline()) {
                return new NetworkResponse(false, -999); //no connection
            }
            return ESAccountManager.getInstance().likeTimelinePost(context, postId);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);

            //No visual feedback is given on failure; we'll just be logging this for debugging purposes:
            if(result == null || !result.success){
                Log.e(TAG, "LikePostTask failed");
            }
        }
    }

    /**
     * Sends an unlike for the given post to the API.
     */
    private class UnlikePostTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private String postId;

        public UnlikePostTask(Context context, String postId) {
            this.context = context;
            this.postId = postId;
        }

        @Override
        protected NetworkResponse doInBackground(Void... p) {
            if(!getApplicationManager().isOnline()) {
                return new NetworkResponse(false, -999); //no connection
            }

            return ESAccountManager.getInstance().unlikeTimelinePost(context, postId);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);

            //No visual feedback is given on failure; we'll just be logging this for debugging purposes:
            if(result == null || !result.success){
                Log.e(TAG, "UnlikePostTask failed");
            }
        }
    }

    /**
     * Loads a set of posts from the API and updates the snapshot accordingly.
     */
    private class FetchTimelinePostsTask extends AsyncTask<Void, Void, NetworkResponse> {
        /**
         * Values copied from updateTimelineFromAPI when the task is created; they are read later
         * in the background thread.
         */
        private Context context;
        private Long eventId;
        private Long eventItemId;
        private Long cursor;
        private LoadType loadType;
        private String explicitUrl;

        public FetchTimelinePostsTask(@NonNull Context context, @NonNull Long eventId, @Nullable Long eventItemId, @Nullable Long cursor, @NonNull LoadType loadType, @Nullable String explicitUrl) {
            this.context = context;
            this.eventId = eventId;
            this.eventItemId = eventItemId;
            this.cursor = cursor;
            this.loadType = loadType;
            this.explicitUrl = explicitUrl;
        }

        @Override
        protected NetworkResponse doInBackground(Void... p) {
            if(!getApplicationManager().isOnline()) {
                return new NetworkResponse(false, -999); //no connection
            }
            // The single load type is passed as three booleans: load more, full refresh and new
            // activity.
            return ESAccountManager.getInstance().pullTimelineFromAPI(context, eventId, eventItemId, cursor, loadType == LoadType.LOAD_MORE, explicitUrl, loadType == LoadType.FULL_REFRESH, loadType == LoadType.NEW_ACTIVITY);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);

            try {
                // Stopped first, so the spinner ends whether the fetch succeeded or not.
                refresh.setRefreshing(false);

                if(result != null && result.success){
                    PackedTimelinePostSet pagedPosts;

                    try {
                        // If the data is not a post set, the result is dropped without any change.
                        pagedPosts = (PackedTimelinePostSet) result.data;
                    } catch(Exception ex){
                        return;
                    }

                    // When the response reports a positive page size, pageSize is read again from
                    // the selected event rather than from the response.
                    if(pagedPosts.getPageSize() != null && pagedPosts.getPageSize() > 0){
                        pageSize = getApplicationManager().getSelectedEvent().getSocialTimelinePageSize();
                    }

                    // An empty list or a full refresh rebuilds the snapshot from the cache. The
                    // discontinuity check is skipped so a fresh result does not lead straight into
                    // another refresh.
                    if(listItems.isEmpty() || loadType == LoadType.FULL_REFRESH){
                        createAndLoadSnapshot(true);
                        return;
                    } else if (loadType == LoadType.LOAD_MORE){
                        // Cleared first so a response without a next-page URL does not leave the
                        // previous one in place.
                        loadMoreNextPageUrl = null;

                        if(!TextUtils.isEmpty(pagedPosts.getNextPageUrl())){
                            loadMoreNextPageUrl = pagedPosts.getNextPageUrl();
                        }

                        if(pagedPosts.getPosts() != null && !pagedPosts.getPosts().isEmpty()) {
                            insertOlderActivity(pagedPosts.getPosts());
                        } else {
                            showLoadMoreIndicator = false;

                            // With no older posts the trailing spinner row is removed from the
                            // list directly instead of reloading the whole snapshot.
                            if(listItems != null && !listItems.isEmpty() && listItems.get(listItems.size() -1).getPost().getPostId().equals("__ID_LOAD_MORE")){
                                listItems.remove(listItems.size() -1);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (loadType == LoadType.NEW_ACTIVITY){
                        // New activity is not merged here; only the button appears, and the merge
                        // waits for the user's tap.
                        if(newActivityAvailable()){
                            showNewActivityButton();
                        }
                    }
                } else {
                    Log.e(TAG, "FetchTimelinePostsTask failed");
                }
            } catch(Exception ex){
                Log.e(TAG, "Exception caught in FetchTimelinePostsTask.onPostExecute(): "+ ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Holds the looked-up child views of one row, stored in the row's tag so recycled rows skip
     * findViewById.
     */
    private static class PostViewHolder {
        CardView card;
        LinearLayout cardContainer;
        AvatarLayout authorPhoto;
        TextView name;
        TextView timestamp;
        TextView taggedContent;
        ImageView photoContent;
        ImageView flag;
        TextView content;

        LinearLayout likeButtonContainer;
        ImageView likeButton;
        ImageView likeButtonBackground;
        TextView likeLabel;
        TextView likeTotal;

        LinearLayout commentButtonContainer;
        ImageView commentButton;
        ImageView commentButtonBackground;
        TextView commentLabel;
        TextView commentTotal;

        RelativeLayout comment1;
        AvatarLayout comment1Photo;
        TextView comment1Content;
        TextView comment1Timestamp;
        ImageView comment1Flag;

        RelativeLayout comment2;
        AvatarLayout comment2Photo;
        TextView comment2Content;
        TextView comment2Timestamp;
        ImageView comment2Flag;

        View interactionsTopDivider;
        View interactionsBottomDivider;

        TextView oldContentIndicator;
        ProgressBar loading;
    }

    /**
     * Draws each entry of listItems. The load-more row shows a spinner, the old-content row shows
     * a label, and a post shows a card with its author, time, tagged item, text, photo, report
     * flag, like and comment bars and up to two comments. Clicks are routed to the fragment's
     * open, like, report and sign-in methods.
     */
    private class TimelineAdapter extends ArrayAdapter<PackedTimelineSnapshotPost> {
        private static final String TAG = "TimelineFrag$Adapter";
        private Context context;
        private final int resource;
        private LayoutInflater inflater;
        private StringBuilder sb;
        public String selectedId = null;

        public TimelineAdapter(Context context, int resource, ArrayList<PackedTimelineSnapshotPost> items) {
            super(context, resource, items);
            this.context = context;
            this.resource = resource;
            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sb = new StringBuilder();
        }

        /**
         * Rows with an empty id and the two special rows cannot be clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            PackedTimelineSnapshotPost pp = getItem(position);

            if(pp != null && pp.getPost() != null){
                String postId = pp.getPost().getPostId();
                return !TextUtils.isEmpty(postId) && !postId.equals("__ID_LOAD_MORE") && !postId.equals("__ID_OLD_CONTENT");
            } else {
                return false;
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            long now = new Date().getTime(); //So that our timestamps are all relative to the same moment.

            PackedTimelineSnapshotPost temp;
            TimelineSnapshotPost thisPost;
            List<TimelineSnapshotComment> comments;

            // A missing or out-of-range item is logged and yields a blank view instead of an
            // exception.
            try {
                temp = getItem(position);
                thisPost = temp.getPost();
                comments = temp.getComments();
            } catch(NullPointerException ex){
                Log.e(TAG, "List item was null (position: "+ position +")");
                Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from backing array (position: "+ position +")");

                return getActivity() == null ? //Fail gracefully
                        new View(getApplicationManager().getApplicationContext()) :
                        new View(getActivity());
            } catch(IndexOutOfBoundsException ex){
                Log.e(TAG, "Index out of bounds: " + ex.getMessage());
                Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from backing array (position: "+ position +", size: "+getCount()+")");

                return getActivity() == null ? //Fail gracefully
                        new View(getApplicationManager().getApplicationContext()) :
                        new View(getActivity());
            } catch(Exception ex){
                Log.e(TAG, "Unknown exception: "+ ex.getMessage());
                if(ex.getMessage() == null){ ex.printStackTrace(); }
                Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from backing array: "+ ex.getMessage());

                return getActivity() == null ? //Fail gracefully
                        new View(getApplicationManager().getApplicationContext()) :
                        new View(getActivity());
            }

            FrameLayout row;
            CardView card;
            LinearLayout cardContainer, likeButtonContainer, commentButtonContainer;
            RelativeLayout comment1, comment2;
            AvatarLayout authorPhoto, comment1Photo, comment2Photo;
            ImageView photoContent, flag, likeButton, likeButtonBackground, commentButton, commentButtonBackground, comment1Flag, comment2Flag;
            TextView name, timestamp, taggedContent, content, likeLabel, likeTotal, commentLabel, commentTotal, comment1Content, comment1Timestamp, comment2Content, comment2Timestamp, oldContentIndicator;
            View interactionsTopDivider, interactionsBottomDivider;
            ProgressBar loading;
            final String postId;

            if(convertView == null){
                //Inflate the resource into a FrameLayout wrapper, which becomes the row view.
                row = new FrameLayout(getContext());
                // With attachToRoot set to true, inflate returns the FrameLayout passed in as
                // root, which becomes the row; recycled rows are cast back to that wrapper.
                row = (FrameLayout) inflater.inflate(resource, row, true);
            } else {
                row = (FrameLayout) convertView;
            }

            // The holder is built only the first time a row view is used and read back from its
            // tag afterwards.
            if (row.getTag(R.id.viewHolder) == null) {
                card = (CardView) row.findViewById(R.id.card);
                cardContainer = (LinearLayout) row.findViewById(R.id.cardContainer);
                authorPhoto = (AvatarLayout) row.findViewById(R.id.authorPhoto);
                name = (TextView) row.findViewById(R.id.authorName);
                timestamp = (TextView) row.findViewById(R.id.timestamp);
                taggedContent = (TextView) row.findViewById(R.id.taggedContent);
                photoContent = (ImageView) row.findViewById(R.id.photoContent);
                flag = (ImageView) row.findViewById(R.id.flag);
                content = (TextView) row.findViewById(R.id.content);

                likeButtonContainer = (LinearLayout) row.findViewById(R.id.likeButtonContainer);
                likeButton = (ImageView) row.findViewById(R.id.likeButton);
                likeButtonBackground = (ImageView) row.findViewById(R.id.likeButtonBackground);

                commentButtonContainer = (LinearLayout) row.findViewById(R.id.commentButtonContainer);
                commentButton = (ImageView) row.findViewById(R.id.commentButton);
                commentButtonBackground = (ImageView) row.findViewById(R.id.commentButtonBackground);

                likeLabel = (TextView) row.findViewById(R.id.likeLabel);
                likeTotal = (TextView) row.findViewById(R.id.likeTotal);
                commentLabel = (TextView) row.findViewById(R.id.commentLabel);
                commentTotal = (TextView) row.findViewById(R.id.commentTotal);

                comment1 = (RelativeLayout) row.findViewById(R.id.comment1);
                comment2 = (RelativeLayout) row.findViewById(R.id.comment2);
                comment1Photo = (AvatarLayout) comment1.findViewById(R.id.photo);
                comment1Content = (TextView) comment1.findViewById(R.id.content);
                comment1Timestamp = (TextView) comment1.findViewById(R.id.timestamp);
                comment1Flag = (ImageView) comment1.findViewById(R.id.flag);
                comment2Photo = (AvatarLayout) comment2.findViewById(R.id.photo);
                comment2Content = (TextView) comment2.findViewById(R.id.content);
                comment2Timestamp = (TextView) comment2.findViewById(R.id.timestamp);
                comment2Flag = (ImageView) comment2.findViewById(R.id.flag);

                interactionsTopDivider = (View) row.findViewById(R.id.interactionsTopDivider);
                interactionsBottomDivider = (View) row.findViewById(R.id.interactionsBottomDivider);
                oldContentIndicator = (TextView) row.findViewById(R.id.oldContentIndicator);
                loading = (ProgressBar) row.findViewById(R.id.progress);

                PostViewHolder viewHolder = new PostViewHolder();
                viewHolder.card = card;
                viewHolder.cardContainer = cardContainer;
                viewHolder.authorPhoto = authorPhoto;
                viewHolder.name = name;
                viewHolder.timestamp = timestamp;
                viewHolder.taggedContent = taggedContent;
                viewHolder.content = content;
                viewHolder.photoContent = photoContent;
                viewHolder.flag = flag;
                viewHolder.likeButtonContainer = likeButtonContainer;
                viewHolder.likeButton = likeButton;
                viewHolder.likeButtonBackground = likeButtonBackground;
                viewHolder.commentButtonContainer = commentButtonContainer;
                viewHolder.commentButton = commentButton;
                viewHolder.commentButtonBackground = commentButtonBackground;
                viewHolder.likeLabel = likeLabel;
                viewHolder.likeTotal = likeTotal;
                viewHolder.commentLabel = commentLabel;
                viewHolder.commentTotal = commentTotal;
                viewHolder.comment1 = comment1;
                viewHolder.comment2 = comment2;
                viewHolder.comment1Photo = comment1Photo;
                viewHolder.comment1Content = comment1Content;
                viewHolder.comment1Timestamp = comment1Timestamp;
                viewHolder.comment1Flag = comment1Flag;
                viewHolder.comment2Photo = comment2Photo;
                viewHolder.comment2Content = comment2Content;
                viewHolder.comment2Timestamp = comment2Timestamp;
                viewHolder.comment2Flag = comment2Flag;
                viewHolder.interactionsTopDivider = interactionsTopDivider;
                viewHolder.interactionsBottomDivider = interactionsBottomDivider;
                viewHolder.oldContentIndicator = oldContentIndicator;
                viewHolder.loading = loading;

                row.setTag(R.id.viewHolder, viewHolder);
            } else {
                PostViewHolder viewHolder = (PostViewHolder) row.getTag(R.id.viewHolder);
                card = viewHolder.card;
                cardContainer = viewHolder.cardContainer;
                authorPhoto = viewHolder.authorPhoto;
                name = viewHolder.name;
                timestamp = viewHolder.timestamp;
                taggedContent = viewHolder.taggedContent;
                content = viewHolder.content;
                photoContent = viewHolder.photoContent;
                flag = viewHolder.flag;
                likeButtonContainer = viewHolder.likeButtonContainer;
                likeButton = viewHolder.likeButton;
                likeButtonBackground = viewHolder.likeButtonBackground;
                commentButtonContainer = viewHolder.commentButtonContainer;
                commentButton = viewHolder.commentButton;
                commentButtonBackground = viewHolder.commentButtonBackground;
                likeLabel = viewHolder.likeLabel;
                likeTotal = viewHolder.likeTotal;
                commentLabel = viewHolder.commentLabel;
                commentTotal = viewHolder.commentTotal;
                comment1 = viewHolder.comment1;
                comment2 = viewHolder.comment2;
                comment1Photo = viewHolder.comment1Photo;
                comment1Content = viewHolder.comment1Content;
                comment1Timestamp = viewHolder.comment1Timestamp;
                comment1Flag = viewHolder.comment1Flag;
                comment2Photo = viewHolder.comment2Photo;
                comment2Content = viewHolder.comment2Content;
                comment2Timestamp = viewHolder.comment2Timestamp;
                comment2Flag = viewHolder.comment2Flag;
                interactionsTopDivider = viewHolder.interactionsTopDivider;
                interactionsBottomDivider = viewHolder.interactionsBottomDivider;
                oldContentIndicator = viewHolder.oldContentIndicator;
                loading = viewHolder.loading;
            }

            if(thisPost != null){
                postId = thisPost.getPostId();
            } else {
                // Without a post the row is returned unchanged.
                return row;
            }

            // The spinner row hides the card and returns before any post data is read.
            if(postId.equals("__ID_LOAD_MORE")){
                loading.setVisibility(View.VISIBLE);
                card.setVisibility(View.GONE); //hide regular content
                return row;
            } else if(postId.equals("__ID_OLD_CONTENT")){
                oldContentIndicator.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                card.setVisibility(View.GONE); //hide regular content
                return row;
            }

            loading.setVisibility(View.GONE);
            oldContentIndicator.setVisibility(View.GONE);
            SocialProfile sp = socialProfiles.get(thisPost.getUserId());

            // A post whose author profile is missing is hidden rather than drawn without a name.
            if(sp == null){
                Log.e(TAG, "Missing social profile ID "+ thisPost.getUserId() +" for post "+ postId);
                card.setVisibility(View.GONE);
                return row;
            } else {
                card.setVisibility(View.VISIBLE);
            }

            // The list's row-click listener reads this tag to open the post.
            row.setTag(R.id.postId, postId);

            authorPhoto.setAvatar(sp.getPictureUrl(), sp.getGivenName(), sp.getFamilyName(), postAuthorPhotoSize, postAuthorTextSize, ESAccountManager.getInstance().isFavoriteUserId(sp.getUserId()));
            authorPhoto.setTag(R.id.userId, sp.getUserId());
            authorPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        String userId = (String) view.getTag(R.id.userId);
                        if (!TextUtils.isEmpty(userId)) {
                            openProfile(userId);
                        }
                }
            });

            name.setText(sp.getGivenName() +" "+ sp.getFamilyName());
            name.setTag(R.id.userId, sp.getUserId());
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String userId = (String) view.getTag(R.id.userId);
                    if (!TextUtils.isEmpty(userId)) {
                        openProfile(userId);
                    }
                }
            });

            long timestampMillis = thisPost.getPostedOn().getTime();

            // A posted time later than now is clamped to now, so the relative text never describes
            // a future moment.
            timestamp.setText(
                    DateUtils.getRelativeTimeSpanString(timestampMillis > now ? now : timestampMillis, //ensure post isn't in the future
                            now,
                            DateUtils.SECOND_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE)
            );

            if(!TextUtils.isEmpty(thisPost.getEventItemName())){
                taggedContent.setText(thisPost.getEventItemName());
                taggedContent.setTextColor(brandingColor);
                taggedContent.setTag(R.id.eventItemId, thisPost.getEventItemId());
                taggedContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Long itemId = (Long) view.getTag(R.id.eventItemId);
                        if(itemId != null && itemId > 0){
                            openEventItem(itemId);
                        }
                    }
                });

                taggedContent.setVisibility(View.VISIBLE);
            } else {
                taggedContent.setText("");
                taggedContent.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(thisPost.getContent())) {
                content.setText(thisPost.getContent());
                content.setVisibility(View.VISIBLE);
            } else {
                content.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(thisPost.getPhotoUrl())) {
                //Load as thumbnail - must specify max height and max width
                int heightParam = parent.getWidth(); //this is making the header image the full width of the activity
                //if we're in the list...otherwise it could take up the whole rest of the screen in height

                //If we have no width, this list item isn't visible/measured, so we'll use the minWidth of the FrameLayout
                if(heightParam == 0){
                    // An unmeasured parent reports 0 width, so 320 dp converted to pixels is used
                    // instead.
                    heightParam = (int) Tools.convertDipsIntoPx(context, 320);
                }

                // Example: a parent 1080 px wide gives maxWidth=1080 and maxHeight=540 in the
                // photo request.
                int widthParam = heightParam / 2;

                PicassoHttp.getInstance(getActivity().getApplicationContext()).load(thisPost.getPhotoUrl() + "?maxWidth=" + heightParam + "&maxHeight=" + widthParam)
                        .error(R.drawable.image_loading_failed)
                        .placeholder(R.drawable.photo_loading_placeholder)
                        .into(photoContent);

                photoContent.setTag(R.id.url, thisPost.getPhotoUrl());
                photoContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = (String) view.getTag(R.id.url);
                        if (!TextUtils.isEmpty(url)) {
                            openPhoto(url);
                        }
                    }
                });

                photoContent.setVisibility(View.VISIBLE);
            } else {
                photoContent.setVisibility(View.GONE);
            }

            // Once the user has reported a post, its flag is hidden.
            if(thisPost.getHasBeenReportedByUser() != null && thisPost.getHasBeenReportedByUser()){
                flag.setVisibility(View.GONE);
            } else {
                flag.setVisibility(View.VISIBLE);
            }

            flag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isLoggedIn) {
                        // Reporting needs a signed-in user; otherwise the sales pitch opens with
                        // the report context.
                        reportContent(postId, "TimelinePost", sp.getUserId(), sp.getGivenName() + " " + sp.getFamilyName());
                    } else {
                        openAccountSalesPitch("ReportContent");
                    }
                }
            });

            //Like bar:
            if (isLoggedIn && ESAccountManager.getInstance().isApprovedForSocialFeatures(getApplicationManager().getSelectedEvent().getId())) {
                // Logged in and approved: the button toggles, so a liked post calls unlikePost and
                // any other post calls likePost. Both read the post id from the container's tag
                // set below.
                if (thisPost.getLikedByUser() != null && thisPost.getLikedByUser()) {
                    likeButton.setImageDrawable(likeButtonOn);
                    likeButtonBackground.setImageDrawable(actionBackgroundOn);
                    likeButtonContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String postId = (String) view.getTag(R.id.postId);
                            unlikePost(postId);
                        }
                    });
                } else {
                    likeButton.setImageDrawable(likeButtonOff);
                    likeButtonBackground.setImageDrawable(actionBackgroundOff);
                    likeButtonContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String postId = (String) view.getTag(R.id.postId);
                            likePost(postId);
                        }
                    });
                }
            } else {
                // Without login or approval the button always looks unliked and opens the approval
                // dialog or the sales pitch.
                likeButton.setImageDrawable(likeButtonOff);
                likeButtonBackground.setImageDrawable(actionBackgroundOff);
                likeButtonContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isLoggedIn) {
                            displayApprovalPrompt();
                        } else {
                            openAccountSalesPitch("LikeOrComment");
                        }
                    }
                });
            }

            likeLabel.setTextColor(brandingColor);
            likeTotal.setTextColor(brandingColor);
            likeButtonContainer.setTag(R.id.postId, postId);
            // The "[n]" placeholder in the shared total string is replaced by the post's like
            // count.
            likeTotal.setText(getString(R.string.TimelinePostInteractionTotal).replace("[n]", String.valueOf(thisPost.getLikesCount())));

            //Comment bar:
            if (isLoggedIn && ESAccountManager.getInstance().isApprovedForSocialFeatures(getApplicationManager().getSelectedEvent().getId())) {
                // Approved users go straight to the comment composer; others get the same approval
                // or sign-in path as the like button.
                commentButton.setImageDrawable(commentButtonOff);
                commentButtonBackground.setImageDrawable(actionBackgroundOff);
                commentButtonContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openCommentActivity(postId);
                    }
                });
            } else {
                commentButton.setImageDrawable(commentButtonOff);
                commentButtonBackground.setImageDrawable(actionBackgroundOff);
                commentButtonContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isLoggedIn) {
                            displayApprovalPrompt();
                        } else {
                            openAccountSalesPitch("LikeOrComment");
                        }
                    }
                });
            }

            commentLabel.setTextColor(brandingColor);
            commentTotal.setTextColor(brandingColor);
            commentButtonContainer.setTag(R.id.postId, postId);
            // Shows the number of visible comments counted in loadSnapshot, not just the two drawn
            // below, or 0 when the post has no comment list.
            commentTotal.setText(getString(R.string.TimelinePostInteractionTotal).replace("[n]", comments == null ? "0" : String.valueOf(temp.getVisibleComments())));

            //Comments:
            if (comments == null || comments.size() <= 0) {
                // With no comments, the divider above the comment area is hidden too.
                comment1.setVisibility(View.GONE);
                interactionsBottomDivider.setVisibility(View.GONE);
            } else {
                // The newest comment, since loadSnapshot sorts comments by posted time in
                // descending order.
                final TimelineSnapshotComment firstComment = comments.get(0);
                SocialProfile sp2 = socialProfiles.get(firstComment.getUserId());

                if (sp2 == null) {
                    Log.e(TAG, "Missing social profile ID "+ firstComment.getUserId() +" for comment ID "+ firstComment.getCommentId());
                    comment1.setVisibility(View.GONE);
                } else {
                    comment1.setVisibility(View.VISIBLE);

                    comment1Photo.setAvatar(sp2.getPictureUrl(), sp2.getGivenName(), sp2.getFamilyName(), commentAuthorPhotoSize, commentAuthorTextSize, ESAccountManager.getInstance().isFavoriteUserId(sp2.getUserId()));
                    comment1Photo.setTag(R.id.userId, sp2.getUserId());
                    comment1Photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String userId = (String) view.getTag(R.id.userId);
                            if (!TextUtils.isEmpty(userId)) {
                                openProfile(userId);
                            }
                        }
                    });

                    // The shared builder is cleared and reused; the author name is bolded before
                    // the text and the result is rendered with Html.fromHtml.
                    sb.setLength(0);
                    sb.append("<b>").append(sp2.getGivenName()).append(" ").append(sp2.getFamilyName()).append(":</b> ").append(firstComment.getContent());
                    comment1Content.setText(Html.fromHtml(sb.toString()));

                    comment1Timestamp.setText(
                            DateUtils.getRelativeTimeSpanString(firstComment.getPostedOn().getTime(),
                                    now,
                                    DateUtils.SECOND_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE)
                    );

                    // Tapping a comment opens its parent post, not the comment itself.
                    comment1.setTag(R.id.postId, postId);
                    comment1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String postId = (String) view.getTag(R.id.postId);
                            if (postId != null) {
                                openPost(postId);
                            }
                        }
                    });

                    if (firstComment.getHasBeenReportedByUser() != null && firstComment.getHasBeenReportedByUser()) {
                        comment1Flag.setVisibility(View.GONE);
                    } else {
                        comment1Flag.setVisibility(View.VISIBLE);
                    }

                    comment1Flag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The author is looked up in socialProfiles at tap time, so the report
                            // uses the map as it stands then.
                            SocialProfile flaggedComment1sCreator = socialProfiles.get(firstComment.getUserId());
                            if (isLoggedIn) {
                                reportContent(firstComment.getCommentId(), "TimelineComment", flaggedComment1sCreator.getUserId(), flaggedComment1sCreator.getGivenName() + " " + flaggedComment1sCreator.getFamilyName());
                            } else {
                                openAccountSalesPitch("ReportContent");
                            }
                        }
                    });

                    interactionsBottomDivider.setVisibility(View.VISIBLE);
                }
            }

            // The second comment row shows only when at least two comments are present.
            if (comments == null || comments.size() <= 1) {
                comment2.setVisibility(View.GONE);
            } else {
                final TimelineSnapshotComment secondComment = comments.get(1);
                // Handled the same way as the first comment, with its own views and flag.
                SocialProfile sp2 = socialProfiles.get(secondComment.getUserId());

                if (sp2 == null) {
                    Log.e(TAG, "Missing social profile ID "+ secondComment.getUserId() +" for comment ID "+ secondComment.getCommentId());
                    comment2.setVisibility(View.GONE);
                } else {
                    comment2.setVisibility(View.VISIBLE);

                    comment2Photo.setAvatar(sp2.getPictureUrl(), sp2.getGivenName(), sp2.getFamilyName(), commentAuthorPhotoSize, commentAuthorTextSize, ESAccountManager.getInstance().isFavoriteUserId(sp2.getUserId()));
                    comment2Photo.setTag(R.id.userId, sp2.getUserId());
                    comment2Photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String userId = (String) view.getTag(R.id.userId);
                            if (!TextUtils.isEmpty(userId)) {
                                openProfile(userId);
                            }
                        }
                    });

                    sb.setLength(0);
                    sb.append("<b>").append(sp2.getGivenName()).append(" ").append(sp2.getFamilyName()).append(":</b> ").append(secondComment.getContent());
                    comment2Content.setText(Html.fromHtml(sb.toString()));

                    comment2Timestamp.setText(
                            DateUtils.getRelativeTimeSpanString(secondComment.getPostedOn().getTime(),
                                    now,
                                    DateUtils.SECOND_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE)
                    );

                    comment2.setTag(R.id.postId, postId);
                    comment2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String postId = (String) view.getTag(R.id.postId);
                            if (postId != null) {
                                openPost(postId);
                            }
                        }
                    });

                    if (secondComment.getHasBeenReportedByUser() != null && secondComment.getHasBeenReportedByUser()) {
                        comment2Flag.setVisibility(View.GONE);
                    } else {
                        comment2Flag.setVisibility(View.VISIBLE);
                    }

                    comment2Flag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SocialProfile flaggedComment2sCreator = socialProfiles.get(secondComment.getUserId());
                            if (isLoggedIn) {
                                reportContent(secondComment.getCommentId(), "TimelineComment", flaggedComment2sCreator.getUserId(), flaggedComment2sCreator.getGivenName() + " " + flaggedComment2sCreator.getFamilyName());
                            } else {
                                openAccountSalesPitch("ReportContent");
                            }
                        }
                    });

                    interactionsBottomDivider.setVisibility(View.VISIBLE);
                }
            }

            return row;
        }
    }

    /**
     * Reacts to timeline update broadcasts for the selected event by showing the new-activity
     * button when the current snapshot is outdated.
     */
    public class TimelineUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other events are ignored; a missing EventID extra reads as 0.
            if(getApplicationManager().getSelectedEvent() == null || intent.getLongExtra("EventID", 0) != getApplicationManager().getSelectedEvent().getId()){ return; }

            //If the current snapshot has been marked outdated, show the "new activity" button.
            //If that button is clicked, we call insertNewActivity()
            if (getActivity() != null && newActivityAvailable()){
                showNewActivityButton();
            }
        }
    }
}
