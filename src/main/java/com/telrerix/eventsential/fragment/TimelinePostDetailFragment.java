/*
 * Shows one timeline post with its likes and comments, read from the local greenDAO database, and
 * lets the user like, unlike, comment on, report or open what the post links to. onResume may
 * start a one-time background fetch of the event's timeline and then calls loadPost. loadPost
 * queries the post, its author, its likes, its comments and the user's participation record, fills
 * a list header view and binds the comment adapter. Liking and unliking write the database first,
 * send a timeline broadcast that the registered receiver can turn into another loadPost, and then
 * send the change to the API in a background task. The post, likes, comments and profile fields
 * are filled by loadPost and read by showLikes and the adapter.
 */
package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.AccountSalesPitchActivity;
import com.telrerix.eventsential.activity.ExhibitorDetailActivity;
import com.telrerix.eventsential.activity.PhotoViewerActivity;
import com.telrerix.eventsential.activity.ReportContentActivity;
import com.telrerix.eventsential.activity.SessionDetailActivity;
import com.telrerix.eventsential.activity.SocialLikesActivity;
import com.telrerix.eventsential.activity.SocialProfileActivity;
import com.telrerix.eventsential.activity.SpeakerDetailActivity;
import com.telrerix.eventsential.activity.TimelineCommentComposeActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.Speaker;
import com.telrerix.eventsential.greendao.TimelineComment;
import com.telrerix.eventsential.greendao.TimelineLike;
import com.telrerix.eventsential.greendao.TimelinePost;
import com.telrerix.eventsential.greendao.TimelineSnapshotLike;
import com.telrerix.eventsential.greendao.TimelineSnapshotPost;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao;
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao;
import com.telrerix.eventsential.greendao.dao.TimelinePostDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotLikeDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.layout.NotifyingLinearLayout;
import com.telrerix.eventsential.model.ESAccountInfo;
import com.telrerix.eventsential.util.OnSizeChangedListener;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Detail screen for a single post; getApplicationManager and getBrandingColor are inherited from
 * BaseFragment, and most methods assume a selected event is available from it.
 */
public class TimelinePostDetailFragment extends BaseFragment {
    /*************
     * MEMBERS *
     *************/
    private static final String TAG = "TimelineDetFrag";
    /**
     * Id of the signed-in account, set in onResume only when logged in and account info exists;
     * while it is null no like counts as the user's own.
     */
    private String myUserId = null;
    /**
     * Taken from the "PostID" argument; loadPost does nothing while it is null or empty.
     */
    private String postId;
    /**
     * Set by loadPost and null until a load succeeds; showLikes, likePost and unlikePost return
     * early while it is null.
     */
    private TimelinePost post = null;
    /**
     * The selected event's participation row; its approval flag decides which click listener the
     * like and comment buttons get.
     */
    private SocialParticipation socialParticipation = null;
    /**
     * Built once by loadPost and afterwards only notified, unless reinitAdapter asks for a new
     * one.
     */
    private TimelinePostAdapter adapter = null;
    /**
     * A LinkedList so the current user's like can be moved to the front with addFirst; showLikes
     * draws avatars in this order.
     */
    private LinkedList<TimelineLike> likes = new LinkedList();
    /**
     * The same instance is handed to the adapter, so loadPost clears and refills it instead of
     * replacing it, and notifyDataSetChanged then sees the new rows.
     */
    private ArrayList<TimelineComment> comments = new ArrayList();
    /**
     * Profiles keyed by user id for the author, likers and commenters; filled by loadPost and read
     * by showLikes and the adapter.
     */
    private HashMap<String, SocialProfile> socialProfiles = new HashMap();
    /**
     * When true, the next loadPost builds a new adapter and carries the old selectedId over to it.
     */
    private boolean reinitAdapter = false;
    /**
     * Starts true and is overwritten by the "Refresh" argument; args.getBoolean gives false when
     * the key is absent, so a bundle without it disables the fetch.
     */
    private boolean refreshContent = true;
    /**
     * Refreshed on every onResume; the click listeners read it when clicked, not when they were
     * attached.
     */
    private boolean isLoggedIn = false;
    /**
     * Created once in onCreate so the same instance is registered in onResume and unregistered in
     * onPause.
     */
    private TimelineUpdateReceiver receiver;
    /**
     * Kept so onResume does not start a second fetch while one is still RUNNING.
     */
    private FetchTimelinePostsTask fetchTimelinePostsTask = null;
    /**
     * Header view with the post itself, inflated once by loadPost; the view fields below point
     * into it and are null until then.
     */
    private LinearLayout postContainer;
    private AvatarLayout authorPhoto;
    private TextView authorName;
    private TextView taggedContent;
    private TextView timestamp;
    private TextView content;
    private ImageView photoContent;
    private ImageView flag;
    private View interactionsTopDivider;
    private LinearLayout likeButtonContainer;
    private TextView likeLabel;
    private ImageView likeButton;
    private ImageView likeButtonBackground;
    private LinearLayout commentButtonContainer;
    private TextView commentLabel;
    private ImageView commentButton;
    private ImageView commentButtonBackground;
    private TextView likeTotal;
    private NotifyingLinearLayout likesPhotosContainer;
    private TextView commentTotal;
    private ListView listView;
    /**
     * Task references kept so a repeated tap cannot start a second request of the same kind while
     * one is running.
     */
    private LikePostTask likePostTask;
    private UnlikePostTask unlikePostTask;
    private CheckApprovalTask checkApprovalTask;
    /**
     * Button drawables tinted in onActivityCreated; the like button swaps between the on and off
     * pair.
     */
    private Drawable likeButtonOff;
    /**
     * Built from likeButtonOff's constant state and mutated, so its white filter does not also
     * change likeButtonOff.
     */
    private Drawable likeButtonOn;
    private Drawable commentButtonOff;
    private Drawable actionBackgroundOff;
    private Drawable actionBackgroundOn;
    /**
     * Used to tint buttons, labels and the tagged-item link.
     */
    private int brandingColor;
    /**
     * Pixel sizes read from dimension resources and truncated to int; post sizes are for the
     * author, comment sizes for commenters and liker avatars.
     */
    private int postAuthorPhotoSize;
    private int postAuthorTextSize;
    private int commentAuthorPhotoSize;
    private int commentAuthorTextSize;


    /*********************
     * FRAGMENT METHODS  *
     *********************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read here once; the task and view state set later depend on them.
        super.onCreate(savedInstanceState);

        // With no arguments postId stays null, so loadPost returns at once, while refreshContent
        // keeps its true default.
        Bundle args = getArguments();

        if (args != null) {
            postId = args.getString("PostID");
            refreshContent = args.getBoolean("Refresh");
        }

        // One receiver for the fragment's life, so onPause unregisters the same object onResume
        // registered.
        receiver = new TimelineUpdateReceiver();

        setHasOptionsMenu(false);
    }

    /**
     * Returns a bare View when there is no container; listView is only assigned on the inflated
     * path.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
        if (container == null) {
            return new View(getActivity());
        } else {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_timelinepostdetail,
              container, false);
            // The ListView holds the post header and the comment rows.
            listView = (ListView)v.findViewById(R.id.listView);
            return v;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Drawables are loaded and tinted here, after the activity exists, and must be ready
        // before onResume calls loadPost.
        likeButtonOff = ContextCompat.getDrawable(getActivity(),
          R.drawable.timeline_like);
        // mutate gives this copy its own state, so the white filter below stays separate from the
        // branding filter on likeButtonOff.
        likeButtonOn = likeButtonOff.getConstantState().newDrawable().mutate();
        actionBackgroundOff = ContextCompat.getDrawable(getActivity(),
          R.drawable.timeline_action_background_off);
        actionBackgroundOn = ContextCompat.getDrawable(getActivity(),
          R.drawable.timeline_action_background_on);
        commentButtonOff = ContextCompat.getDrawable(getActivity(),
          R.drawable.timeline_comment);

        postAuthorPhotoSize = (int)getResources().getDimension(R.dimen.timeline_post_author_photo_size);
        postAuthorTextSize = (int)getResources().getDimension(R.dimen.timeline_post_author_initials_text_size);
        commentAuthorPhotoSize = (int)getResources().getDimension(R.dimen.timeline_post_comment_photo_size);
        commentAuthorTextSize = (int)getResources().getDimension(R.dimen.timeline_post_comment_initials_text_size);
        brandingColor = getBrandingColor();

        // SRC_ATOP tints only the drawable's opaque pixels, so the icon shapes keep their outline
        // in the new color.
        likeButtonOff.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        likeButtonOn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        commentButtonOff.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        actionBackgroundOff.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
        actionBackgroundOn.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so broadcasts arriving while paused never trigger
        // loadPost; it listens on the action that likePost and unlikePost send.
        getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_Timeline"));

        // Read again on each resume because the account state can change while the fragment is in
        // the background.
        isLoggedIn = ESAccountManager.getInstance().isLoggedIn(getActivity());

        if (isLoggedIn) {
            // If account info is missing, myUserId keeps whatever it held before.
            ESAccountInfo tempAccountInfo = ESAccountManager.getInstance().getAccountInfo(getActivity());

            if (tempAccountInfo != null)
                myUserId = tempAccountInfo.getId();
        }

        // Without a selected event no fetch starts, but loadPost still runs.
        Event selectedEvent = getApplicationManager().getSelectedEvent();

        //Refresh the timeline from the API once, unless a fetch is already running.
        if (selectedEvent != null && refreshContent &&
          (fetchTimelinePostsTask == null ||
          !fetchTimelinePostsTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            // Cleared before the task starts, so later resumes never fetch again even if this
            // fetch fails.
            refreshContent = false;
            // The event's stored cursor may be null, which the task's constructor allows.
            fetchTimelinePostsTask = new FetchTimelinePostsTask(getApplicationManager(),
              selectedEvent.getId(), selectedEvent.getSocialTimelineCursor());
            fetchTimelinePostsTask.execute();
        }

        // Shows cached data at once; FetchTimelinePostsTask calls loadPost again when it finishes.
        loadPost();
    }

    @Override
    public void onPause() {
        // Mirrors the registration in onResume; the pairing keeps the receiver from being
        // registered twice.
        getActivity().unregisterReceiver(receiver);

        super.onPause();
    }

    /******************
     * LOADER METHODS *
     ******************/
    public void loadPost() {
        // Does nothing when detached or when no post id was given.
        if (getActivity() == null || TextUtils.isEmpty(postId))
            return;

        // All three DAOs come from the same session, so the objects they return share its entity
        // cache.
        TimelinePostDao timelinePostDao = getApplicationManager().getDaoSession()
          .getTimelinePostDao();
        TimelineLikeDao timelineLikeDao = getApplicationManager().getDaoSession()
          .getTimelineLikeDao();
        TimelineCommentDao timelineCommentDao = getApplicationManager().getDaoSession()
          .getTimelineCommentDao();
        // unique returns null when no row has this id.
        post = timelinePostDao.queryBuilder()
          .where(TimelinePostDao.Properties.Id.eq(postId))
          .unique();

        // Returns before touching any view, so a missing post leaves the screen as it was.
        if (post == null) {
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoadItem,
              Toast.LENGTH_SHORT).show();

            return;
        }

        // Cleared so profiles from an earlier load do not outlive it.
        socialProfiles.clear();

        // Author profile scoped to the selected event; getSelectedEvent is assumed non-null from
        // here on.
        SocialProfile authorSocialProfile = getApplicationManager().getDaoSession()
          .getSocialProfileDao().queryBuilder()
          .where(SocialProfileDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
            SocialProfileDao.Properties.UserId.eq(post.getUserId()))
          .unique();

        // A post without an author profile in this event is not shown.
        if (authorSocialProfile == null) {
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoadItem,
              Toast.LENGTH_SHORT).show();

            return;
        }

        // The author goes in first; the batch lookup below can replace this entry with the same
        // user's row.
        socialProfiles.put(authorSocialProfile.getUserId(), authorSocialProfile);

        //Load likes from the DB and adjust the counter if needed.
        List<TimelineLike> timelineLikes = timelineLikeDao.queryBuilder()
          .where(TimelineLikeDao.Properties.TimelinePostId.eq(postId))
          .orderAsc(TimelineLikeDao.Properties.UserId)
          .list();

        // Likes ordered by user id, then reordered below.
        likes.clear();
        likes.addAll(timelineLikes);

        //We know the number of likes stored in the post might not be correct.
        //It's the number here from the db we can trust more.
        //(This is a good time to check on the count and adjust if necessary.)
        if (post.getLikesCount() == null || post.getLikesCount() != timelineLikes.size()) {
            // The stored count is replaced by the row count and written back; for example, a post
            // saying 5 with 3 like rows becomes 3, and a null count becomes the row count.
            post.setLikesCount(timelineLikes.size());
            timelinePostDao.update(post);
        }

        //Move the like from this user to the front.
        TimelineLike tempLike = null;

        // The loop keeps the last match and compares ignoring case; likes with empty user ids are
        // skipped.
        for (TimelineLike timelineLike : likes) {
            if (!TextUtils.isEmpty(myUserId) && !TextUtils.isEmpty(timelineLike.getUserId()) &&
              timelineLike.getUserId().equalsIgnoreCase(myUserId)) {
                tempLike = timelineLike;
            }
        }

        // For example [a, me, z] becomes [me, a, z], so the user's own avatar comes first in
        // showLikes.
        if (tempLike != null) {
            likes.remove(tempLike);
            likes.addFirst(tempLike);
        }

        // Must run after likes is filled and after onResume has set myUserId, since both feed the
        // check.
        verifyLikedByUserStatus();

        // Leaves out removed comments and comments from muted users, newest first.
        List<TimelineComment> timelineComments = timelineCommentDao.queryBuilder()
          .where(TimelineCommentDao.Properties.TimelinePostId.eq(postId),
            TimelineCommentDao.Properties.IsRemoved.notEq(true),
            TimelineCommentDao.Properties.UserId
              .notIn(ESAccountManager.getInstance().getMutedUsersList()))
          .orderDesc(TimelineCommentDao.Properties.PostedOn)
          .list();

        // Refills the list the adapter already wraps.
        comments.clear();
        comments.addAll(timelineComments);

        //Grab the social profiles for the likes and comments.
        Set<String> userIds = new HashSet();

        for (TimelineLike like : likes)
            userIds.add(like.getUserId());

        for (TimelineComment comment : comments)
            userIds.add(comment.getUserId());

        // One IN query fetches every liker and commenter profile for this event.
        List<SocialProfile> socialProfileList = getApplicationManager().getDaoSession()
          .getSocialProfileDao()
          .queryBuilder()
          .where(SocialProfileDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
            SocialProfileDao.Properties.UserId.in(userIds))
          .list();

        // put replaces any earlier entry with the same user id, including the author's.
        for (SocialProfile profile : socialProfileList)
            socialProfiles.put(profile.getUserId(), profile);

        // unique throws when more than one row matches; the catch then treats the user as having
        // no participation, which means not approved.
        try {
            socialParticipation = getApplicationManager().getDaoSession()
              .getSocialParticipationDao().queryBuilder()
              .where(SocialParticipationDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()))
              .unique();
        } catch (Exception e) {
            Log.e(TAG, "Social participation record was not unique!");

            socialParticipation = null;
        }

        // Inflated only on the first successful load and reused; attachToRoot is false because the
        // view is added later with addHeaderView.
        if (postContainer == null) {
            postContainer = (LinearLayout)getLayoutInflater(null).inflate(
              R.layout.listitem_timeline_post_detail, listView, false);
            authorPhoto = (AvatarLayout)postContainer.findViewById(R.id.authorPhoto);
            authorName = (TextView)postContainer.findViewById(R.id.authorName);
            taggedContent = (TextView)postContainer.findViewById(R.id.taggedContent);
            timestamp = (TextView)postContainer.findViewById(R.id.timestamp);
            content = (TextView)postContainer.findViewById(R.id.content);
            photoContent = (ImageView)postContainer.findViewById(R.id.photoContent);
            flag = (ImageView)postContainer.findViewById(R.id.flag);
            interactionsTopDivider = postContainer.findViewById(R.id.interactionsTopDivider);
            likeButtonContainer = (LinearLayout)postContainer.findViewById(
              R.id.likeButtonContainer);
            likeLabel = (TextView)postContainer.findViewById(R.id.likeLabel);
            likeButton = (ImageView)postContainer.findViewById(R.id.likeButton);
            likeButtonBackground = (ImageView)postContainer.findViewById(R.id.likeButtonBackground);
            commentButtonContainer = (LinearLayout)postContainer.findViewById(
              R.id.commentButtonContainer);
            commentLabel = (TextView)postContainer.findViewById(R.id.commentLabel);
            commentButton = (ImageView)postContainer.findViewById(R.id.commentButton);
            commentButtonBackground = (ImageView)postContainer.findViewById(
              R.id.commentButtonBackground);
            likeTotal = (TextView)postContainer.findViewById(R.id.likeTotal);
            likesPhotosContainer = (NotifyingLinearLayout)postContainer.findViewById(
              R.id.likesPhotosContainer);
            commentTotal = (TextView)postContainer.findViewById(R.id.commentTotal);
        }

        //Set the author's name and thumbnail.
        authorPhoto.setAvatar(authorSocialProfile.getPictureUrl(), authorSocialProfile.getGivenName(),
          authorSocialProfile.getFamilyName(), postAuthorPhotoSize, postAuthorTextSize,
          ESAccountManager.getInstance().isFavoriteUserId(post.getUserId()));
        // The user id is stored as a view tag so the listener reads it at click time instead of
        // capturing it.
        authorPhoto.setTag(R.id.userId, post.getUserId());
        authorPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String authorId = (String)v.getTag(R.id.userId);

                if (!TextUtils.isEmpty(authorId))
                    openProfile(authorId);
            }
        });
        // The displayed name is given name, a space, then family name, as in the comment rows.
        authorName.setText(authorSocialProfile.getGivenName() + " " +
          authorSocialProfile.getFamilyName());
        authorName.setTag(R.id.userId, post.getUserId());
        authorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String authorId = (String)v.getTag(R.id.userId);

                if (!TextUtils.isEmpty(authorId))
                    openProfile(authorId);
            }
        });

        //Set the timestamp to the amount of time ago the post was made.
        long postTime = post.getPostedOn().getTime();
        // Current time for the relative label; the post time is not clamped here as it is for
        // comments.
        long now = new Date().getTime();
        // A minimum resolution of 1000 ms gives second-level granularity, and FORMAT_ABBREV_ALL
        // shortens units, giving a label relative to now.
        timestamp.setText(DateUtils.getRelativeTimeSpanString(postTime, now, 1000,
          DateUtils.FORMAT_ABBREV_ALL));

        //Set the tagged event item, if present.
        if (!TextUtils.isEmpty(post.getEventItemName())) {
            // The tag holds the tagged item's id; the listener opens it only when the id is
            // non-null and above zero.
            taggedContent.setText(post.getEventItemName());
            taggedContent.setTextColor(brandingColor);
            taggedContent.setTag(R.id.eventItemId, post.getEventItemId());
            taggedContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Long eventItemId = (Long)v.getTag(R.id.eventItemId);

                    if (eventItemId != null && eventItemId > 0)
                        openEventItem(eventItemId);
                }
            });
            // INVISIBLE keeps the link's space in the layout, while missing content text below
            // uses GONE and collapses.
            taggedContent.setVisibility(View.VISIBLE);
        } else
            taggedContent.setVisibility(View.INVISIBLE);

        //Set the content, if present.
        if (!TextUtils.isEmpty(post.getContent())) {
            // Post text is set as plain text, unlike comment rows, which are rendered as HTML.
            content.setText(post.getContent());
            content.setVisibility(View.VISIBLE);
        } else
            content.setVisibility(View.GONE);

        //Set the optional photo.
        if (!TextUtils.isEmpty(post.getPhotoUrl())) {
            // Image width is the fragment's current width when known.
            int width = 0;

            // Before layout getView can be null or have width 0.
            if (getView() != null)
                width = getView().getWidth();

            // Fallback of 320 dp converted to pixels.
            if (width == 0)
                width = (int)Tools.convertDipsIntoPx(getActivity(), 320);

            // Half the width; for example width 1080 requests maxWidth=1080 and maxHeight=540
            // through query parameters appended to the URL.
            int height = width / 2;

            // Loaded with a placeholder while pending and an error drawable on failure.
            PicassoHttp.getInstance(getActivity().getApplicationContext())
              .load(post.getPhotoUrl() + "?maxWidth=" + width + "&maxHeight=" + height)
              .error(R.drawable.image_loading_failed)
              .placeholder(R.drawable.photo_loading_placeholder)
              .into(photoContent);
            // The tag keeps the URL without the size parameters, and the photo viewer receives
            // that.
            photoContent.setTag(R.id.url, post.getPhotoUrl());
            photoContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = (String)v.getTag(R.id.url);

                    if (!TextUtils.isEmpty(url))
                        openPhoto(url);
                }
            });
            photoContent.setVisibility(View.VISIBLE);
            // The divider above the buttons shows only when there is no photo.
            interactionsTopDivider.setVisibility(View.GONE);
        } else {
            photoContent.setVisibility(View.GONE);
            interactionsTopDivider.setVisibility(View.VISIBLE);
        }

        //Show the button (or lack thereof) for liking this post.
        if (!isLoggedIn || (socialParticipation == null ||
          socialParticipation.getIsApproved() == null ||
          !socialParticipation.getIsApproved())) {
            // This branch covers signed-out users and users not approved; the button looks unliked
            // and a click either asks about approval or opens the sign-in pitch.
            likeButton.setImageDrawable(likeButtonOff);
            likeButtonBackground.setImageDrawable(actionBackgroundOff);
            likeButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isLoggedIn)
                        displayApprovalPrompt();
                    else
                        openAccountSalesPitch("LikeOrComment");
                }
            });
        } else if (post.getLikedByUser() != null && post.getLikedByUser()) {
            // Liked by this user: the on drawables are shown and a click unlikes.
            likeButton.setImageDrawable(likeButtonOn);
            likeButtonBackground.setImageDrawable(actionBackgroundOn);
            likeButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unlikePost();
                }
            });
        } else {
            // Approved and not yet liked: a click likes.
            likeButton.setImageDrawable(likeButtonOff);
            likeButtonBackground.setImageDrawable(actionBackgroundOff);
            likeButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likePost();
                }
            });
        }

        // The like and comment labels always use the branding color.
        likeLabel.setTextColor(brandingColor);

        //Show the button (or lack thereof) for commenting on this post.
        if (!isLoggedIn || (socialParticipation == null ||
          socialParticipation.getIsApproved() == null ||
          !socialParticipation.getIsApproved())) {
            // Same gate as the like button; both branches use the off drawables and differ only in
            // what a click does.
            commentButton.setImageDrawable(commentButtonOff);
            commentButtonBackground.setImageDrawable(actionBackgroundOff);
            commentButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isLoggedIn)
                        displayApprovalPrompt();
                    else
                        openAccountSalesPitch("LikeOrComment");
                }
            });
        } else {
            // Approved users open the comment composer.
            commentButton.setImageDrawable(commentButtonOff);
            commentButtonBackground.setImageDrawable(actionBackgroundOff);
            commentButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCommentActivity();
                }
            });
        }

        // The comment label gets the same branding color as the like label.
        commentLabel.setTextColor(brandingColor);

        //Set the flag.
        if (post.getHasBeenReportedByUser() != null && post.getHasBeenReportedByUser())
            flag.setVisibility(View.GONE);
        else
            flag.setVisibility(View.VISIBLE);

        // The listener captures this load's post and author profile; each later load attaches a
        // new listener.
        flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoggedIn)
                    reportContent(postId, "TimelinePost", post.getUserId(),
                      authorSocialProfile.getGivenName() + " " +
                        authorSocialProfile.getFamilyName());
                else
                    openAccountSalesPitch("ReportContent");
            }
        });

        //Show the photos.
        showLikes();

        // showLikes returns early until the container has been measured; this listener draws the
        // avatars once a size is known and again whenever it changes.
        likesPhotosContainer.setOnSizeChangedListener(new OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                showLikes();
            }
        });

        // Counts only the comments that passed the removed and muted filters.
        commentTotal.setText(String.valueOf(comments.size()));

        //Show the comments.
        if (adapter == null || reinitAdapter) {
            //If the adapter already exists but we are reinitializing, then
            //preserve the selected ID.

            String selectedId = null;

            // Keeps selectedId from the old adapter so a rebuild does not lose it.
            if (adapter != null)
                selectedId = adapter.selectedId;

            // The adapter wraps the comments field, so later refills show through
            // notifyDataSetChanged.
            adapter = new TimelinePostAdapter(getActivity(),
              R.layout.listitem_timeline_comment, comments);
            adapter.selectedId = selectedId;
            // The header is added before setAdapter, which older platform versions require, and is
            // passed as not selectable.
            listView.addHeaderView(postContainer, null, false);
            listView.setAdapter(adapter);
            // Cleared so later loads take the cheaper notify path.
            reinitAdapter = false;
        } else {
            // Adds the header only when none is present, so repeated loads never add it twice.
            if (listView.getHeaderViewsCount() == 0)
                listView.addHeaderView(postContainer, null, false);

            // Redraws comment rows from the refilled list.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Brings the post's likedByUser flag in line with the like rows and writes the same flag to
     * every snapshot copy of the post.
     */
    private void verifyLikedByUserStatus() {
        boolean isLiked = false;

        for (TimelineLike like : likes) {
            // With myUserId null, equals is always false, so isLiked stays false and a stored true
            // flag gets cleared.
            if (like.getUserId().equals(myUserId)) {
                isLiked = true;
                break;
            }
        }

        DaoSession daoSession = getApplicationManager().getDaoSession();
        TimelinePostDao timelinePostDao = daoSession.getTimelinePostDao();
        TimelineSnapshotPostDao timelineSnapshotPostDao = daoSession
          .getTimelineSnapshotPostDao();

        // Flag says liked but there is no like row: set it to false on the post and on its
        // snapshots.
        if (post.getLikedByUser() != null && post.getLikedByUser() && !isLiked) {
            post.setLikedByUser(false);
            timelinePostDao.update(post);

            // Every snapshot copy of this post, matched by post id.
            List<TimelineSnapshotPost> timelineSnapshotPosts = timelineSnapshotPostDao
              .queryBuilder()
              .where(TimelineSnapshotPostDao.Properties.PostId.eq(postId))
              .list();

            for (TimelineSnapshotPost timelineSnapshotPost : timelineSnapshotPosts)
                timelineSnapshotPost.setLikedByUser(false);

            // Writes all snapshot rows in one transaction.
            timelineSnapshotPostDao.insertOrReplaceInTx(timelineSnapshotPosts);

            Log.v(TAG, "Found Like record for the current user but likedByUser was false; corrected.");
        } else if ((post.getLikedByUser() == null || !post.getLikedByUser()) && isLiked) {
            // A like row exists but the flag is not set: set it to true in the same way.
            post.setLikedByUser(true);
            timelinePostDao.update(post);

            List<TimelineSnapshotPost> timelineSnapshotPosts = timelineSnapshotPostDao
              .queryBuilder()
              .where(TimelineSnapshotPostDao.Properties.PostId.eq(postId))
              .list();

            for (TimelineSnapshotPost timelineSnapshotPost : timelineSnapshotPosts)
                timelineSnapshotPost.setLikedByUser(true);

            timelineSnapshotPostDao.insertOrReplaceInTx(timelineSnapshotPosts);

            Log.v(TAG, "Found no Like record for the current user but likedByUser was true; corrected.");
        }
    }

    /**
     * Shows the like total and as many liker avatars as fit in one row, ending with a "+N" badge
     * when some do not fit.
     */
    private void showLikes() {
        if (post == null)
            return;

        // loadPost has already replaced a null count with the row count, so this unboxes a set
        // value.
        final int total = post.getLikesCount();
        likeTotal.setText(String.valueOf(total));

        // No likes hides the avatar row but keeps the total text.
        if (likes == null || likes.isEmpty()) {
            likesPhotosContainer.setVisibility(View.GONE);
            return;
        } else if (likesPhotosContainer.getVisibility() != View.VISIBLE)
            likesPhotosContainer.setVisibility(View.VISIBLE);

        try {
            // Before the first measurement there is no width to divide; the size-change listener
            // calls back later.
            if (likesPhotosContainer.getLastMeasuredWidth() <= 0 ||
              likesPhotosContainer.getLastMeasuredHeight() <= 0)
                return;

            //Try to recreate the avatars only if we need a different number of avatars.
            int marginPx = Math.round(Tools.convertDipsIntoPx(getActivity(), 8));
            // Each avatar needs its photo size plus an 8 dp margin; for example a width of 700 px
            // with 96 px photos and 24 px margins gives 700 / 120 = 5 slots, capped by the number
            // of likes.
            int minimumWidth = commentAuthorPhotoSize + marginPx;
            int countNeeded = Math.min(likesPhotosContainer.getLastMeasuredWidth() / minimumWidth,
              likes.size());

            // Avatar views are rebuilt only when the slot count changes, so a resize to the same
            // count reuses them.
            if (countNeeded != likesPhotosContainer.getChildCount()) {
                likesPhotosContainer.removeAllViews();

                LayoutInflater mInflater = LayoutInflater.from(getActivity());

                for (int index = 0; index < countNeeded; index++) {
                    AvatarLayout avatarLayout = (AvatarLayout)mInflater.inflate(R.layout.avatar,
                      likesPhotosContainer, false);

                    // A user id tag opens that profile; the badge slot has a null tag and opens
                    // the full likes list.
                    avatarLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String userId = (String)v.getTag();

                            if (!TextUtils.isEmpty(userId))
                                openProfile(userId);
                            else
                                openLikesList();
                        }
                    });

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                      commentAuthorPhotoSize, commentAuthorPhotoSize);
                    // Right margin always, plus an end margin on API 17 and up so right-to-left
                    // layouts get the same gap.
                    layoutParams.setMargins(0, 0, marginPx, 0);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        layoutParams.setMarginEnd(marginPx);

                    avatarLayout.setLayoutParams(layoutParams);
                    likesPhotosContainer.addView(avatarLayout);
                }
            }

            //Refresh the photos list.
            int remaining = likes.size() - countNeeded;
            // remaining counts likes without a slot of their own; for example 10 likes and 4 slots
            // give remaining 6, the first three slots show likers 0 to 2, and the last shows "+7"
            // because it stands for the 6 plus the one it replaces.
            int avatarLayouts = likesPhotosContainer.getChildCount();

            // Every child is refreshed each call, even when none were rebuilt.
            for (int index = 0; index < avatarLayouts; index++) {
                AvatarLayout avatarLayout = (AvatarLayout)likesPhotosContainer.getChildAt(index);

                if (avatarLayout == null)
                    Log.e(TAG, "Avatar at index " + index + " was null");
                else if (remaining > 0 && index == avatarLayouts - 1) {
                    //If there's extras remaining, the last avatar
                    //will use a badge instead of a photo or initials.
                    avatarLayout.setAvatar("+" + String.valueOf(remaining + 1), 16);
                    avatarLayout.setTag(null);
                } else {
                    // index is below countNeeded, which is at most likes.size(), so get stays in
                    // range.
                    TimelineLike like = likes.get(index);
                    SocialProfile socialProfile = socialProfiles.get(like.getUserId());

                    avatarLayout.setTag(like.getUserId());

                    // With a profile the avatar gets picture and names; otherwise it gets nulls
                    // and only the favorite flag.
                    if (socialProfile != null) {
                        avatarLayout.setAvatar(socialProfile.getPictureUrl(), socialProfile.getGivenName(),
                          socialProfile.getFamilyName(), commentAuthorPhotoSize, commentAuthorTextSize,
                          ESAccountManager.getInstance().isFavoriteUserId(like.getUserId()));
                    } else {
                        avatarLayout.setAvatar(null, null, null,
                          commentAuthorPhotoSize, commentAuthorTextSize,
                          ESAccountManager.getInstance().isFavoriteUserId(like.getUserId()));
                    }
                }
            }
        } catch (Exception e) {
            // Any error here is logged and the avatars stay as far as they got.
            Log.e(TAG, "Exception caught while attempting to display liker photos: " +
              e.getMessage());
        }
    }

    /**
     * Opens the full list of likers in the current order, with the user's own like first.
     */
    private void openLikesList() {
        if (likes == null || likes.isEmpty() || getActivity() == null)
            return;

        ArrayList<String> likesIds = new ArrayList();

        for (TimelineLike like : likes)
            likesIds.add(like.getUserId());

        Intent intent = new Intent(getActivity(), SocialLikesActivity.class);
        // The whole list travels under the "UserID" extra.
        intent.putStringArrayListExtra("UserID", likesIds);

        startActivity(intent);
    }

    private void openProfile(String userId) {
        // Profiles are scoped to an event, so there is nothing to open without one.
        if (getApplicationManager().getSelectedEvent() == null) {
            Log.e(TAG, "Unable to open profile: selected event is null");

            return;
        }

        // This method of opening a fragment is used while not in Tablet Mode.
        if (!getApplicationManager().isTabletMode()) {
            // Phones open an activity; both event extras carry the selected event's id.
            Intent intent = new Intent(getActivity(), SocialProfileActivity.class);
            intent.putExtra("UserID", userId);
            intent.putExtra("EventID", getApplicationManager().getSelectedEvent().getId());
            intent.putExtra("ContextEventID", getApplicationManager().getSelectedEvent().getId());
            startActivity(intent);
        }
        // This method of opening a fragment is used while in Tablet Mode.
        else {
            // Tablets replace the detail pane in this activity; no back stack entry is added.
            Fragment newFragment = new SocialProfileFragment();

            //Communicate to the newly opened detail fragment, the selected item's ID.
            Bundle args = new Bundle();
            args.putString("UserID", userId);
            newFragment.setArguments(args);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(R.id.detailFragmentStub, newFragment, "SocialProfileFragment").commit();
        }
    }

    /**
     * Finds which kind of item the id belongs to by trying sessions, then exhibitors, then
     * speakers; the first match wins.
     */
    private void openEventItem(long id) {
        if (getActivity() == null)
            return;

        DaoSession daoSession = getApplicationManager().getDaoSession();
        // load is by primary key and returns null when no row exists.
        Session sessionRecord = daoSession.getSessionDao().load(id);
        Exhibitor exhibitor = null;
        Speaker speaker = null;

        if (sessionRecord == null)
            exhibitor = daoSession.getExhibitorDao().load(id);

        if (sessionRecord == null && exhibitor == null)
            speaker = daoSession.getSpeakerDao().load(id);

        // An id found in none of the three tables is only logged.
        if (sessionRecord == null && exhibitor == null && speaker == null) {
            Log.e(TAG, "Event item not found: " + id);

            return;
        }

        // This needs to open the fragment using an intent if not in tablet mode
        if (!getApplicationManager().isTabletMode()) {
            // Phones open the matching detail activity with the id under its own extra key.
            Intent intent = null;

            if (sessionRecord != null) {
                intent = new Intent(getActivity(), SessionDetailActivity.class);
                intent.putExtra("SessionID", id);
            } else if (exhibitor != null) {
                intent = new Intent(getActivity(), ExhibitorDetailActivity.class);
                intent.putExtra("ExhibitorID", id);
            } else if (speaker != null) {
                intent = new Intent(getActivity(), SpeakerDetailActivity.class);
                intent.putExtra("SpeakerID", id);
            } else
                return;

            startActivity(intent);
        } else if (sessionRecord != null) {
            // Tablets put the matching detail fragment into the detail pane instead.
            Fragment newFragment = new SessionDetailFragment();

            //Communicate to the newly opened detail fragment, the selected item's ID.
            Bundle args = new Bundle();
            args.putLong("SessionID", id);
            newFragment.setArguments(args);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(R.id.detailFragmentStub, newFragment, "SessionDetailFragment").commit();
        } else if (exhibitor != null) {
            Fragment newFragment = new ExhibitorDetailFragment();

            //Communicate to the newly opened detail fragment, the selected item's ID.
            Bundle args = new Bundle();
            args.putLong("ExhibitorID", id);
            newFragment.setArguments(args);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(R.id.detailFragmentStub, newFragment, "ExhibitorDetailFragment").commit();
        } else if (speaker != null) {
            Fragment newFragment = new SpeakerDetailFragment();

            //Communicate to the newly opened detail fragment, the selected item's ID.
            Bundle args = new Bundle();
            args.putLong("SpeakerID", id);
            newFragment.setArguments(args);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(R.id.detailFragmentStub, newFragment, "SpeakerDetailFragment").commit();
        }
    }

    private void openPhoto(String url) {
        if (getActivity() == null)
            return;

        // The photo viewer receives the URL without size parameters, as stored in the tag.
        Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
        intent.putExtra("URL", url);

        startActivity(intent);
    }

    private void openCommentActivity() {
        // Checks the field at call time, so an approval picked up by CheckApprovalTask counts
        // here.
        if (socialParticipation == null || socialParticipation.getIsApproved() == null ||
          !socialParticipation.getIsApproved()) {
            displayApprovalPrompt();

            return;
        }

        Intent intent = new Intent(getActivity(), TimelineCommentComposeActivity.class);
        // The composer receives the post id under the same "PostID" key this fragment reads.
        intent.putExtra("PostID", postId);

        startActivity(intent);
    }

    private void openAccountSalesPitch(String loginMessage) {
        if (getActivity() == null)
            return;

        // loginMessage names the action that led here, such as "LikeOrComment" or "ReportContent".
        Intent intent = new Intent(getActivity(), AccountSalesPitchActivity.class);
        intent.putExtra("LoginMessage", loginMessage);

        startActivity(intent);
    }

    private void displayApprovalPrompt() {
        // The positive button only closes the dialog; the negative button, labelled as a status
        // check, runs checkApprovalStatus.
        MultiButtonDialogFragment yesNoDialogFragment = MultiButtonDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt("iconId", 0);
        args.putString("title", getString(R.string.DialogUnapprovedTitle));
        args.putString("message", getString(R.string.DialogUnapprovedMessageTimeline));
        args.putString("yesButtonText", getString(android.R.string.ok));
        args.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus));
        yesNoDialogFragment.setArguments(args);
        yesNoDialogFragment.setListener(new MultiButtonDialogFragmentListener() {
            @Override
            public void onPositiveActionSelected() {
                //Do nothing.
            }

            @Override
            public void onNegativeActionSelected() {
                checkApprovalStatus();
            }

            @Override
            public void onNeutralActionSelected() {
                //Do nothing.
            }
        });

        // Shown with the fragment's own manager under a fixed tag.
        yesNoDialogFragment.show(getFragmentManager(), "YesNoDialogFragment");
    }

    private void checkApprovalStatus() {
        if (getActivity() == null || getApplicationManager().getSelectedEvent() == null)
            return;

        // Starts a new check only when no check is running.
        if (checkApprovalTask == null || !checkApprovalTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            checkApprovalTask = new CheckApprovalTask(getActivity(),
              getApplicationManager().getSelectedEvent().getId());
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
            // tasks, as plain execute would.
            checkApprovalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void likePost() {
        //The user has to be in a state that they can like posts.
        if (getActivity() == null || adapter == null || post == null)
            return;

        // Approval here comes from the account manager, while unlikePost and openCommentActivity
        // read the socialParticipation field.
        if (!ESAccountManager.getInstance().isApprovedForSocialFeatures(getApplicationManager()
          .getSelectedEvent().getId())) {
            displayApprovalPrompt();

            return;
        }

        //Update the DB first and THEN the UI.
        DaoSession daoSession = getApplicationManager().getDaoSession();

        // Every write below sits in one try, so an exception skips the broadcast and the API call.
        try {
            //Update all snapshots with the change.
            List<TimelineSnapshotPost> timelineSnapshotPosts = daoSession.getTimelineSnapshotPostDao()
              .queryBuilder()
              .where(TimelineSnapshotPostDao.Properties.PostId.eq(postId))
              .list();
            // Snapshot ids collected here get one new snapshot like row each.
            Set<Long> snapshotIds = new HashSet();

            for (TimelineSnapshotPost timelineSnapshotPost : timelineSnapshotPosts) {
                snapshotIds.add(timelineSnapshotPost.getSnapshotId());

                timelineSnapshotPost.setLikedByUser(true);

                // A null count becomes 1, otherwise it rises by one; for example 4 becomes 5.
                if (timelineSnapshotPost.getLikesCount() == null)
                    timelineSnapshotPost.setLikesCount(1);
                else
                    timelineSnapshotPost.setLikesCount(timelineSnapshotPost.getLikesCount() + 1);
            }

            // All snapshot rows written in one transaction.
            daoSession.getTimelineSnapshotPostDao().insertOrReplaceInTx(timelineSnapshotPosts);

            //Update the master copy.
            TimelinePost timelinePost = daoSession.getTimelinePostDao()
              .queryBuilder()
              .where(TimelinePostDao.Properties.Id.eq(postId))
              .unique();

            // The main post row gets the same flag and count change as its snapshots.
            if (timelinePost != null) {
                timelinePost.setLikedByUser(true);

                if (timelinePost.getLikesCount() == null)
                    timelinePost.setLikesCount(1);
                else
                    timelinePost.setLikesCount(timelinePost.getLikesCount() + 1);

                daoSession.getTimelinePostDao().update(timelinePost);
            } else
                Log.e(TAG, "Could not find saved TimelinePost in order to like it");

            // Rechecked because the activity is needed to read the account.
            if (getActivity() != null) {
                ESAccountInfo accountInfo = ESAccountManager.getInstance().getAccountInfo(getActivity());

                if (accountInfo != null) {
                    // The like rows are keyed by this profile's id; without a profile only the
                    // flags and counts above are changed, and the next loadPost sets likesCount
                    // back to the row count.
                    UserProfile userProfile = daoSession.getUserProfileDao().load(accountInfo.getId());

                    if (userProfile != null) {
                        List<TimelineSnapshotLike> timelineSnapshotLikes = new ArrayList();

                        for (Long snapshotId : snapshotIds) {
                            // A null id lets the database assign the key.
                            TimelineSnapshotLike timelineSnapshotLike = new TimelineSnapshotLike(null, snapshotId, postId, userProfile.getId());
                            timelineSnapshotLikes.add(timelineSnapshotLike);
                        }

                        //Save all of the likes.
                        daoSession.getTimelineSnapshotLikeDao().insertOrReplaceInTx(timelineSnapshotLikes);

                        //Store the like for later consumption.
                        TimelineLike timelineLike = new TimelineLike(null, postId, userProfile.getId());
                        // This row is what loadPost reads back as a like.
                        daoSession.getTimelineLikeDao().insertOrReplace(timelineLike);
                    }
                }
            }
        } catch (Exception e) {
            // Returning here leaves any writes made before the exception in place.
            Log.e(TAG, "Failed to like post: " + e.getMessage());

            return;
        }

        // Sent with success true, so this fragment's receiver reloads the post when the event
        // matches.
        getApplicationManager().sendUpdateBroadcast("RD_Palermo_Timeline", null,
          getApplicationManager().getSelectedEvent().getId(), true); //This refreshes the detail fragment too.

        // The server call comes after the local change is shown; its failure is only logged.
        likePostAPI();
    }

    private void likePostAPI() {
        // A new request starts only when none is running, so a tap during a running like sends
        // nothing further.
        if (likePostTask == null || (likePostTask != null &&
          likePostTask.getStatus() != AsyncTask.Status.RUNNING)) {
            likePostTask = new LikePostTask(getActivity(), postId);
            likePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reverses likePost: lowers the counts, clears the flags and deletes the user's like rows,
     * then broadcasts and calls the API.
     */
    private void unlikePost() {
        //The user has to be in a state that they can unlike posts.
        if (getActivity() == null || adapter == null || post == null)
            return;

        // Approval comes from the socialParticipation field here, not from the account manager.
        if (socialParticipation == null || socialParticipation.getIsApproved() == null ||
          !socialParticipation.getIsApproved()) {
            displayApprovalPrompt();

            return;
        }

        //Update the DB first and THEN the UI.
        DaoSession daoSession = getApplicationManager().getDaoSession();

        try {
            //Update all snapshots with the change.
            List<TimelineSnapshotPost> timelineSnapshotPosts = daoSession.getTimelineSnapshotPostDao()
              .queryBuilder()
              .where(TimelineSnapshotPostDao.Properties.PostId.eq(postId))
              .list();

            for (TimelineSnapshotPost timelineSnapshotPost : timelineSnapshotPosts) {
                timelineSnapshotPost.setLikedByUser(false);

                // The count never drops below zero: null or 0 becomes 0, and 3 becomes 2.
                if (timelineSnapshotPost.getLikesCount() != null && timelineSnapshotPost.getLikesCount() > 0)
                    timelineSnapshotPost.setLikesCount(timelineSnapshotPost.getLikesCount() - 1);
                else
                    timelineSnapshotPost.setLikesCount(0);
            }

            // Snapshot rows written back in one transaction.
            daoSession.getTimelineSnapshotPostDao().insertOrReplaceInTx(timelineSnapshotPosts);

            //Update the master copy.
            TimelinePost timelinePost = daoSession.getTimelinePostDao()
              .queryBuilder()
              .where(TimelinePostDao.Properties.Id.eq(postId))
              .unique();

            // The main post row gets the same change.
            if (timelinePost != null) {
                timelinePost.setLikedByUser(false);

                if (timelinePost.getLikesCount() != null && timelinePost.getLikesCount() > 0)
                    timelinePost.setLikesCount(timelinePost.getLikesCount() - 1);
                else
                    timelinePost.setLikesCount(0);

                daoSession.getTimelinePostDao().update(timelinePost);
            } else
                Log.e(TAG, "Could not find saved TimelinePost in order to unlike it");

            if (getActivity() != null) {
                ESAccountInfo accountInfo = ESAccountManager.getInstance().getAccountInfo(getActivity());

                if (accountInfo != null) {
                    // executeDeleteWithoutDetachingEntities deletes the rows without removing
                    // matching entities from the session cache.
                    daoSession.getTimelineSnapshotLikeDao().queryBuilder()
                      .where(TimelineSnapshotLikeDao.Properties.SnapshotPostId.eq(postId),
                        TimelineSnapshotLikeDao.Properties.UserId.eq(accountInfo.getId()))
                      .buildDelete().executeDeleteWithoutDetachingEntities();

                    // Deleting the like row is what loadPost sees as the unlike.
                    daoSession.getTimelineLikeDao().queryBuilder()
                      .where(TimelineLikeDao.Properties.TimelinePostId.eq(postId),
                        TimelineLikeDao.Properties.UserId.eq(accountInfo.getId()))
                      .buildDelete().executeDeleteWithoutDetachingEntities();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to unlike post: " + e.getMessage());

            return;
        }

        // Same broadcast as likePost, so this fragment reloads from the updated rows.
        getApplicationManager().sendUpdateBroadcast("RD_Palermo_Timeline", null,
          getApplicationManager().getSelectedEvent().getId(), true); //This refreshes the detail fragment too.

        unlikePostAPI();
    }

    /**
     * Same single-running-task rule as likePostAPI.
     */
    private void unlikePostAPI() {
        if (unlikePostTask == null || (unlikePostTask != null &&
          unlikePostTask.getStatus() != AsyncTask.Status.RUNNING)) {
            unlikePostTask = new UnlikePostTask(getActivity(), postId);
            unlikePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Opens the report screen for a post or comment, with the content id, its type, its author id
     * and display name.
     */
    private void reportContent(String id, String contentType, String userId, String name) {
        if (getActivity() == null)
            return;

        Intent intent = new Intent(getActivity(), ReportContentActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("ContentType", contentType);
        intent.putExtra("UserID", userId);
        intent.putExtra("Name", name);

        startActivity(intent);
    }


    /*******************
     * RECEIVER CLASS *
     *******************/
    public class TimelineUpdateReceiver extends BroadcastReceiver {
        /**
         * Handles timeline broadcasts while the fragment is resumed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //Only react to updates for the currently selected event.
            if (getApplicationManager().getSelectedEvent() != null &&
              intent.getLongExtra("EventID", 0) == getApplicationManager()
              .getSelectedEvent().getId()) {
                //If the broadcast indicated success, reload the content.
                if (intent.getBooleanExtra("Success", false))
                    loadPost();
            }
        }
    }

    /**********************
     * ADAPTER: COMMENTS *
     **********************/
    private class TimelinePostAdapter extends ArrayAdapter<TimelineComment> {
        /*************
         * MEMBERS *
         **************/
        private static final String TAG = "TimeDetFrag&Adpt";

        /**
         * Row layout id, inflated into a FrameLayout wrapper for each new row.
         */
        private final int resource;
        private LayoutInflater inflater;
        /**
         * One builder reused for every row, reset before each use.
         */
        private StringBuilder sb;
        /**
         * Carried over when loadPost rebuilds the adapter.
         */
        public String selectedId = null;


        /**************************
         * CONSTRUCTORS & METHODS *
         **************************/
        public TimelinePostAdapter(Context context, int resource,
          ArrayList<TimelineComment> objects) {
            super(context, resource, objects);

            this.resource = resource;
            inflater = (LayoutInflater)getContext().getSystemService(
              Context.LAYOUT_INFLATER_SERVICE);
            sb = new StringBuilder();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Rows cannot be selected or clicked as a whole; only the avatar and flag inside them
            // react.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Matches areAllItemsEnabled by disabling every position.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // One clock reading per row, used as both the clamp and the base of the relative time.
            final long now = new Date().getTime();
            FrameLayout row;
            TimelineComment item;

            try {
                // Failures reading the item return an empty View and are logged locally and to
                // Crashlytics.
                item = getItem(position);
            } catch (NullPointerException e) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from backing array (position: " + position + ")");

                return new View(getActivity() != null ? getActivity() : getApplicationManager().getApplicationContext());
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Index out of bounds: " + e.getMessage());
                Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from backing array (position: " + position + ", size: " + getCount() + ")");

                return new View(getActivity() != null ? getActivity() : getApplicationManager().getApplicationContext());
            } catch (Exception e) {
                Log.e(TAG, "Unknown exception: " + e.getMessage());

                // An exception without a message also gets its stack trace printed.
                if (e.getMessage() == null)
                    e.printStackTrace();

                Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from backing array: " + e.getMessage());

                return new View(getActivity() != null ? getActivity() : getApplicationManager().getApplicationContext());
            }

            // Using View Holder Pattern. We need to inflate our custom list item
            // layout the first time
            // through and set the elements of the row view to the appropriate
            // data.
            // The second time through we can just pull the references to those
            // elements from the tag of that
            // view.
            if (convertView == null) {
                // Each new row is a FrameLayout holding the inflated layout, so the cast of
                // convertView below holds for rows made here.
                row = new FrameLayout(getContext());
                inflater.inflate(resource, row, true);
            } else
                row = (FrameLayout)convertView;

            //Grab all of the field pointers from the view.
            AvatarLayout photo;
            TextView content;
            TextView timestamp;
            ImageView flag;

            // A holder tag means the child views were looked up on an earlier pass.
            if (row.getTag(R.id.viewHolder) != null) {
                CommentViewHolder holder = (CommentViewHolder)row.getTag(
                  R.id.viewHolder);
                photo = holder.photo;
                content = holder.content;
                timestamp = holder.timestamp;
                flag = holder.flag;
            } else {
                photo = (AvatarLayout)row.findViewById(R.id.photo);
                content = (TextView)row.findViewById(R.id.content);
                timestamp = (TextView)row.findViewById(R.id.timestamp);
                flag = (ImageView)row.findViewById(R.id.flag);

                //Persist pointers to reused views in a view holder.
                CommentViewHolder holder = new CommentViewHolder();
                holder.photo = photo;
                holder.content = content;
                holder.timestamp = timestamp;
                holder.flag = flag;
                // Stored under its own tag key, so other tags on the row stay free.
                row.setTag(R.id.viewHolder, holder);
            }

            // Rows with a null item are returned without binding.
            if (item != null) {
                SocialProfile socialProfile = socialProfiles.get(item.getUserId());

                // Rows whose author has no profile are returned without binding their content.
                if (socialProfile == null) {
                    Log.e(TAG, "Missing social profile ID " + post.getUserId());

                    return row;
                }

                //Set the author's photo.
                photo.setAvatar(socialProfile.getPictureUrl(), socialProfile.getGivenName(),
                  socialProfile.getFamilyName(), commentAuthorPhotoSize, commentAuthorTextSize,
                  ESAccountManager.getInstance().isFavoriteUserId(item.getUserId()));
                // As with the header avatar, the id is read from the tag at click time.
                photo.setTag(R.id.userId, item.getUserId());
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String authorId = (String)v.getTag(R.id.userId);

                        if (!TextUtils.isEmpty(authorId))
                            openProfile(authorId);
                    }
                });

                //Set the name of the author followed by the content.
                sb.setLength(0);
                // Builds a string like "<b>Given Family:</b> text" that Html.fromHtml renders with
                // a bold name; the comment text goes in as HTML, so any tags in it are also
                // interpreted.
                sb.append("<b>").append(socialProfile.getGivenName()).append(" ")
                  .append(socialProfile.getFamilyName()).append(":")
                  .append("</b> ").append(item.getContent());
                content.setText(Html.fromHtml(sb.toString()));

                //Set the timestamp.
                long time = item.getPostedOn().getTime();

                //In case the date is a little in the future due to a time offset between the user's device
                //and the servers, we'll just pretend it was posted right this instant for display-purposes.
                if (time > now)
                    time = now;

                // The clamp above keeps a post time ahead of the device clock, for example by 5
                // seconds, from showing as future; it shows as now.
                timestamp.setText(DateUtils.getRelativeTimeSpanString(
                  time, now, 1000, DateUtils.FORMAT_ABBREV_ALL));

                //Set the flag and wire-up the click event.
                final String commentId = item.getId();
                // Final copies captured by the flag's listener for this row.
                final String userId = item.getUserId();
                final String userName = socialProfile.getGivenName() + " " +
                  socialProfile.getFamilyName();

                // Flags are hidden on comments the user has already reported.
                if (item.getHasBeenReportedByUser() != null &&
                  item.getHasBeenReportedByUser()) {
                    flag.setVisibility(View.GONE);
                } else {
                    flag.setVisibility(View.VISIBLE);
                }

                // Signed-out users get the sign-in pitch instead of the report screen.
                flag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isLoggedIn)
                            reportContent(commentId, "TimelineComment", userId, userName);
                        else
                            openAccountSalesPitch("ReportContent");
                    }
                });
            }

            return row;
        }
    }

    /**
     * Child views of one comment row, stored as a row tag so recycled rows skip findViewById.
     */
    private static class CommentViewHolder {
        AvatarLayout photo;
        TextView content;
        TextView timestamp;
        ImageView flag;
    }

    /*******************************
     * TASKS: UNLIKE/LIKE/APROVAL  *
     *******************************/
    private class CheckApprovalTask extends AsyncTask<Void, Void, NetworkResponse> {
        /**
         * Asks the API for the user's participation in the event and reports whether they are
         * approved.
         */
        private Context context;
        private Long eventId;

        public CheckApprovalTask(Context context, Long eventId) {
            this.context = context;
            this.eventId = eventId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Loading dialog shown under a tag so onPostExecute can find and dismiss it.
            LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment
              .newInstance(getString(R.string.DialogMessageCheckingApprovalStatus));
            loadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
        }

        /***************************************************************************
         * doInBackground
         ***************************************************************************/
        @Override
        protected NetworkResponse doInBackground(Void... arg0) {
            // Check for connectivity
            if (!getApplicationManager().isOnline())
                return new NetworkResponse(false, -999);

            // Offline returns -999 without a request; otherwise the API result decides
            // onPostExecute's path.
            return ESAccountManager.getInstance().pullSocialParticipationFromAPI(context, eventId);
        }

        /***************************************************************************
         * onPostExecute
         ***************************************************************************/
        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);
            // When detached, no dialog or toast is handled.
            if (getActivity() == null) {
                return;
            }
            // dismissAllowingStateLoss avoids an exception when state has already been saved.
            LoadingDialogFragment loadingDialogFragment = (LoadingDialogFragment)getFragmentManager()
              .findFragmentByTag("LoadingDialogFragment");

            if (loadingDialogFragment != null)
                loadingDialogFragment.dismissAllowingStateLoss();

            if (networkResponse != null && networkResponse.success) {
                // Reloaded by primary key equal to the event id and stored in the field, so
                // openCommentActivity sees the new approval; the buttons' listeners change only on
                // the next loadPost.
                socialParticipation = getApplicationManager().getDaoSession()
                  .getSocialParticipationDao().load(eventId);

                if (socialParticipation != null && socialParticipation.getIsApproved() != null &&
                  socialParticipation.getIsApproved()) {
                    Toast.makeText(context, R.string.ApprovedForSocialFeatures,
                      Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.NotYetApprovedForSocialFeatures,
                      Toast.LENGTH_SHORT).show();
                }
            } else if (networkResponse != null) {
                String statusMessage;

                // Maps -999 to no connection, -998 to invalid session, -996 to missing internet
                // permission and any other code to service unavailable.
                switch (networkResponse.statusCode) {
                    case -999:
                        statusMessage = getString(R.string.ErrorNoConnection);

                        break;
                    case -998:
                        statusMessage = getString(R.string.ErrorInvalidSession);

                        break;
                    case -996:
                        statusMessage = getString(R.string.ErrorPermissionDeniedInternet);

                        break;
                    default:
                        statusMessage = getString(R.string.ErrorServiceUnavailable);

                        break;
                }

                Toast.makeText(context, statusMessage, Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(context, R.string.ErrorServiceUnavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a like to the API after likePost has already updated the database.
     */
    private class LikePostTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private String postId;

        public LikePostTask(Context context, String postId) {
            this.context = context;
            this.postId = postId;
        }

        /***************************************************************************
         * doInBackground
         ***************************************************************************/
        @Override
        protected NetworkResponse doInBackground(Void... arg0) {
            // Check for connectivity
            if (!getApplicationManager().isOnline())
                return new NetworkResponse(false, -999);

            // Offline returns -999 without a request.
            return ESAccountManager.getInstance().likeTimelinePost(context, postId);
        }

        /***************************************************************************
         * onPostExecute
         ***************************************************************************/
        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            // A failure is only logged; the local rows stay liked.
            if (networkResponse == null || !networkResponse.success)
                Log.e(TAG, "LikePostTask failed");
        }
    }

    /**
     * Sends an unlike to the API after unlikePost has already updated the database.
     */
    private class UnlikePostTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private String postId;

        public UnlikePostTask(Context context, String postId) {
            this.context = context;
            this.postId = postId;
        }

        /***************************************************************************
         * doInBackground
         ***************************************************************************/
        @Override
        protected NetworkResponse doInBackground(Void... arg0) {
            // Check for connectivity
            if (!getApplicationManager().isOnline())
                return new NetworkResponse(false, -999);

            // Offline returns -999 without a request.
            return ESAccountManager.getInstance().unlikeTimelinePost(context, postId);
        }

        /***************************************************************************
         * onPostExecute
         ***************************************************************************/
        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            // A failure is only logged; the local rows stay unliked.
            if (networkResponse == null || !networkResponse.success)
                Log.e(TAG, "UnlikePostTask failed");
        }
    }

    /******************************************
     * TASKS: Timeline Posts, Comments, Likes *
     ******************************************/
    private class FetchTimelinePostsTask extends AsyncTask<Void, Void, NetworkResponse> {
        /**
         * Pulls the event's timeline from the API starting at the stored cursor, then reloads the
         * post.
         */
        private Context context;
        private Long eventId;
        private Long cursor;

        /**
         * eventId must be non-null while cursor may be null.
         */
        public FetchTimelinePostsTask(@NonNull Context context, @NonNull Long eventId, @Nullable Long cursor) {
            this.context = context;
            this.eventId = eventId;
            this.cursor = cursor;
        }

        /***************************************************************************
         * doInBackground
         ***************************************************************************/
        @Override
        protected NetworkResponse doInBackground(Void... arg0) {
            // Check for connectivity
            if (!getApplicationManager().isOnline())
                return new NetworkResponse(false, -999);

            // Offline returns -999 without a request.
            return ESAccountManager.getInstance()
              .pullTimelineFromAPI(context, eventId, null, cursor, false, null, false, true);
        }

        /***************************************************************************
         * onPostExecute
         ***************************************************************************/
        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            // loadPost runs whatever the result, so cached rows still show after a failed fetch.
            super.onPostExecute(networkResponse);

            //The NetworkResponse might fail, but the DB might have cached data already.
            loadPost();
        }
    }
}
