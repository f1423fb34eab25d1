/*
 * Builds the swipeable dashboard cards for the selected event, or for the selected organisation
 * when no event is selected, one view per DashboardItem in the list passed in. The constructor
 * reads the selected context once and keeps its branding colour, ID and date formats in fields
 * that every card renderer uses. instantiateItem picks a renderer from the item ID: promoted post,
 * agenda, conversations, latest tweet, timeline post or leaderboard. Each renderer inflates its
 * own FrameLayout and fills it from the item's JSON, the greenDAO database, account state or the
 * Twitter SDK. Tapping a card starts a detail activity, with the IDs it needs passed as extras or
 * view tags.
 */
package com.telrerix.eventsential.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.AppointmentDetailActivity;
import com.telrerix.eventsential.activity.ConversationDetailActivity;
import com.telrerix.eventsential.activity.EventConversationsActivity;
import com.telrerix.eventsential.activity.LeaderboardActivity;
import com.telrerix.eventsential.activity.PromotedPostDetailActivity;
import com.telrerix.eventsential.activity.SessionDetailActivity;
import com.telrerix.eventsential.activity.TimelinePostDetailActivity;
import com.telrerix.eventsential.activity.WebViewActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.DashboardItem;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.Message;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TimelinePost;
import com.telrerix.eventsential.greendao.dao.AppointmentDao;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.greendao.dao.TimelinePostDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.model.ContentStash;
import com.telrerix.eventsential.model.Conversation;
import com.telrerix.eventsential.util.EventTerminologyHelper;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.TerminologyStyle;
import com.telrerix.eventsential.util.Tools;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CompactTweetView;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.UserTimeline;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardItemPagerAdapter extends PagerAdapter {
    private static final String TAG = "DashboardItemPgrAdpt";


    private Context context;
    private LayoutInflater inflater;
    /**
     * Pixel width of a card, used to size timeline photo requests; 0 means unknown, and
     * renderTimelineItem then replaces it with 320dp and keeps that value for later cards.
     */
    private int width;
    /**
     * Colour used to tint card backgrounds and leaderboard artwork, taken from the event, or from
     * the organisation when no event is selected.
     */
    private int brandingColor;
    /**
     * Formatters for the agenda and leaderboard subtitles; when an event is selected they are
     * moved to the event's time zone, so times read as local to the venue rather than the device.
     */
    private DateFormat dfDate;
    private DateFormat dfTime;
    private DateFormat dfDayOfWeek;
    /**
     * Scratch buffer shared by renderAgenda; it is reset with setLength(0) before each subtitle is
     * built, so text from one entry never carries into the next.
     */
    private StringBuilder sb;
    /**
     * Same list object the caller passed in, not a copy; the constructor may clear it, and
     * getCount reads its size directly.
     */
    private List<DashboardItem> items;

    /**
     * At most one context drives rendering: when event is set the org fields are still read but
     * only used by renderLatestTweet as a fallback.
     */
    private Event event = null;
    private Tenant org = null;

    /**
     * Only one of these IDs is set by the constructor, eventId for an event context and orgId for
     * an organisation context; the other stays null and is passed as null into intents and queries
     * that use it.
     */
    private Long eventId = null;
    private Long orgId = null;


    /**
     * Reads the selected event and organisation from ApplicationManager at construction time, so a
     * context change later needs a new adapter. The event takes precedence; the organisation is
     * used only when no event is selected.
     */
    public DashboardItemPagerAdapter(Context context, List<DashboardItem> items, int width) {
        this.context = context;
        this.items = items;
        this.width = width;
        inflater = LayoutInflater.from(context);
        sb = new StringBuilder();
        // SHORT styles follow the device locale, so field order and separators in dates and times
        // differ between locales.
        dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
        dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
        // Pattern "E" yields the abbreviated weekday name in the default locale, such as "Mon",
        // which is placed in front of the short date.
        dfDayOfWeek = new SimpleDateFormat("E", Locale.getDefault());

        event = ApplicationManager.getInstance().getSelectedEvent();
        org = ApplicationManager.getInstance().getSelectedOrg();
        if (event != null) {
            brandingColor = event.getBrandingColor();
            eventId = event.getId();
            // Time zones are set only for an event; in the organisation case the formatters keep
            // the device's default zone.
            dfDate.setTimeZone(event.getTimeZone());
            dfTime.setTimeZone(event.getTimeZone());
            dfDayOfWeek.setTimeZone(event.getTimeZone());
        } else if (org != null) {
            brandingColor = org.getBrandingColor();
            orgId = org.getId();
        } else {
            // With neither an event nor an organisation, emptying the shared list makes getCount
            // return 0, so the pager shows no cards instead of cards with no branding or ID.
            Log.e(TAG, "No suitable context found; clearing items");
            items.clear();
        }
    }

    /**
     * Returns the card view itself as the page key, which is why isViewFromObject compares by
     * identity. Every path yields a FrameLayout, including failures, so destroyItem's cast holds
     * and the pager never receives null.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout fragmentView;
        try {
            // An out-of-range position or missing list produces a blank page rather than an
            // exception.
            if (items == null || position < 0 || position >= items.size()) {
                fragmentView = new FrameLayout(context);
            } else {
                DashboardItem item = items.get(position);
                // Thrown on purpose so the catch below logs it and substitutes a blank page.
                if (item == null || TextUtils.isEmpty(item.getId())) {
                    throw new IllegalArgumentException("Pager item was null or had an invalid ID.");
                }
                String itemId = item.getId();
                // The first four card types match their ID exactly; timeline and leaderboard IDs
                // match by prefix, because the rest of those IDs varies per item and is read again
                // inside their renderers.
                if (itemId.equals("dashboard://org.eventsential.PromotedPosts")) {
                    fragmentView = renderPromotedPost(item);
                } else if (itemId.equals("dashboard://org.eventsential.Agenda")) {
                    fragmentView = renderAgenda(item);
                } else if (itemId.equals("dashboard://org.eventsential.Conversations")) {
                    fragmentView = renderConversations(item);
                } else if (itemId.equals("dashboard://org.eventsential.LatestTweet")) {
                    fragmentView = renderLatestTweet(item);
                } else if (itemId.startsWith("dashboard://org.eventsential.timeline.")) {
                    fragmentView = renderTimelineItem(item);
                } else if (itemId.startsWith("dashboard://org.eventsential.leaderboard.")) {
                    fragmentView = renderLeaderboard(item);
                } else {
                    // Unknown IDs still occupy their page as a blank view, so page positions stay
                    // aligned with the list.
                    fragmentView = new FrameLayout(context);
                    Log.e(TAG, "Unrecognized dashboard item ID: " + itemId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to instantiate pager item: " + e.getMessage());
            fragmentView = new FrameLayout(context);
        }
        // The view must be added to the container before it is returned; the pager only lays out
        // pages that are its children.
        container.addView(fragmentView);
        return fragmentView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added; the cast relies on every page being a
        // FrameLayout.
        container.removeView((FrameLayout) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because the key object returned by instantiateItem is the page
        // view itself.
        return (view == object);
    }

    /**
     * Shows the first promoted post from the item's JSON. An ad image wins over blurb text, and a
     * link URL wins over inline content when the tap action is chosen. Missing title text falls
     * back to a localised default.
     */
    @SuppressWarnings("ConstantConditions")
    private FrameLayout renderPromotedPost(final DashboardItem item) {
        if (item == null) {
            Log.e(TAG, "Failed to inflate dashboard item: item was null");
            return new FrameLayout(context);
        }
        FrameLayout fragmentView = (FrameLayout) inflater.inflate(R.layout.dashboard_card_promoted, null);
        CardView card = (CardView) fragmentView.findViewById(R.id.card);
        TextView cardTitle = (TextView) fragmentView.findViewById(R.id.cardTitle);
        TextView content = (TextView) fragmentView.findViewById(R.id.textContent);
        ImageView imageContent = (ImageView) fragmentView.findViewById(R.id.imageContent);
        String title = null;
        String blurb = null;
        String postContent = null;
        String url = null;
        String adURL = null;
        JSONObject promotedPost = null;
        JSONArray posts = null;
        JSONObject jsonContent = null;

        try {
            // A null or malformed JSON string lands in this catch.
            jsonContent = new JSONObject(item.getContentJson());
        } catch (Exception e) {
            Log.e(TAG, "Failed to inflate dashboard item: could not parse JSON content: " + item.getContentJson());
            // The inflated layout is returned without any text, colour or tap action, so the card
            // keeps only what the layout file defines.
            return fragmentView;  // Return as-is
        }

        // Only the first element of "posts" is shown; any later posts in the array are ignored.
        posts = jsonContent.optJSONArray("posts");
        if (posts != null && posts.length() > 0) {
            promotedPost = posts.optJSONObject(0);
            if (promotedPost != null) {
                title = Tools.optString(promotedPost, "title");
                blurb = Tools.optString(promotedPost, "blurb");
                postContent = Tools.optString(promotedPost, "content");
                url = Tools.optString(promotedPost, "url");
                adURL = Tools.optString(promotedPost, "adURL");
            }

        }

        // Tints the card by mixing the branding colour with white through Tools.blendColor at
        // 0.28, so the card carries the event or organisation colour.
        card.setCardBackgroundColor(Tools.blendColor(brandingColor, Color.WHITE, 0.28f));
        if (!TextUtils.isEmpty(title)) {
            cardTitle.setText(title);
        } else {
            cardTitle.setText(context.getString(R.string.DashboardCardTitlePromotedPost));
        }

        // When neither an ad URL nor a blurb is present, neither branch runs and both views keep
        // the visibility set in the layout.
        if (!TextUtils.isEmpty(adURL)) {
            PicassoHttp.getInstance(context).load(adURL).into(imageContent);
            imageContent.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(blurb)) {
            content.setText(blurb);
            content.setVisibility(View.VISIBLE);
            imageContent.setVisibility(View.GONE);
        }

        // A URL opens the post in WebViewActivity; only without one does the inline content open
        // PromotedPostDetailActivity. With neither, the card gets no click listener.
        if (!TextUtils.isEmpty(url)) {
            // Values are stored as view tags and read back in onClick, so the listener uses
            // whatever the card carries at tap time.
            card.setTag(R.id.url, url);
            card.setTag(R.id.name, title);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = (String) view.getTag(R.id.url);
                    String name = (String) view.getTag(R.id.name);
                    Intent viewAgenda = new Intent(context, WebViewActivity.class);
                    viewAgenda.putExtra("ContentType", "URL");
                    viewAgenda.putExtra("URL", url);
                    viewAgenda.putExtra("Title", name);

                    context.startActivity(viewAgenda);
                }
            });
        } else if (!TextUtils.isEmpty(postContent)) {
            card.setTag(R.id.content, postContent);
            card.setTag(R.id.name, title);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String body = (String) view.getTag(R.id.content);
                    String name = (String) view.getTag(R.id.name);
                    Intent viewPromotedPost = new Intent(context, PromotedPostDetailActivity.class);
                    // The body goes through the ContentStash singleton instead of an intent extra,
                    // so the detail activity must read it from there; a later tap on another card
                    // replaces it.
                    ContentStash.getInstance().setActiveTextBlob(body);
                    viewPromotedPost.putExtra("Title", name);
                    viewPromotedPost.putExtra("EventID", eventId);
                    viewPromotedPost.putExtra("ContextEventID", eventId);
                    context.startActivity(viewPromotedPost);
                }
            });
        }

        return fragmentView;
    }

    /**
     * Fills two slots, "happening now" and "up next", each with either a session or an appointment
     * for the current event. Four database queries find the earliest candidate of each kind for
     * each slot, a tie-break keeps one per slot, and the winner's name, time range and location
     * are shown with a tap action for its detail screen.
     */
    @SuppressWarnings("ConstantConditions")
    private FrameLayout renderAgenda(DashboardItem item) {
        if (item == null) {
            Log.e(TAG, "Failed to inflate dashboard item: item was null");
            return new FrameLayout(context);
        }
        FrameLayout fragmentView = (FrameLayout) inflater.inflate(R.layout.dashboard_card_agenda, null);
        LinearLayout happeningNowSessionContainer = (LinearLayout) fragmentView.findViewById(R.id.happeningNowSessionContainer);
        LinearLayout upNextSessionContainer = (LinearLayout) fragmentView.findViewById(R.id.upNextSessionContainer);

        TextView happeningNowSessionTitle = (TextView) fragmentView.findViewById(R.id.happeningNowSessionTitle);
        TextView happeningNowSessionSubtitle = (TextView) fragmentView.findViewById(R.id.happeningNowSessionSubtitle);
        TextView happeningNowPlaceholderText = (TextView) fragmentView.findViewById(R.id.happeningNowPlaceholderText);
        TextView upNextHeader = (TextView) fragmentView.findViewById(R.id.upNextHeader);
        TextView upNextSessionTitle = (TextView) fragmentView.findViewById(R.id.upNextSessionTitle);
        TextView upNextSubtitle = (TextView) fragmentView.findViewById(R.id.upNextSubtitle);
        TextView upNextPlaceholderText = (TextView) fragmentView.findViewById(R.id.upNextPlaceholderText);

        final SessionDao sessionDao = ApplicationManager.getInstance().getDaoSession().getSessionDao();
        Session happeningNow = null;
        Session upNext = null;

        final AppointmentDao appointmentDao = ApplicationManager.getInstance().getDaoSession().getAppointmentDao();
        Appointment appointmentHappeningNow = null;
        Appointment appointmentUpNext = null;
        // One instant is shared by all four queries so they compare against the same moment;
        // reading the clock per query could let an item drop between slots in between.
        Date rightNow = new Date();

        final QueryBuilder<Session> queryHappeningNow = sessionDao.queryBuilder();
        // Only active sessions of this event with InterestLevel equal to 1 are considered;
        // sessions with any other level never appear on this card.
        queryHappeningNow.where(SessionDao.Properties.EventId.eq(eventId),
                SessionDao.Properties.IsActive.eq(true),
                SessionDao.Properties.InterestLevel.eq(1),
                SessionDao.Properties.StartTime.le(rightNow),  // Ensures that the session has started
                SessionDao.Properties.EndTime.ge(rightNow)  // Ensures that the session has not yet ended
        );
        // Earliest start first, then name, so among overlapping sessions the one that began first
        // is shown; unique() after limit(1) gives null when nothing matches.
        happeningNow = queryHappeningNow.orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.Name).limit(1).unique();

        final QueryBuilder<Session> queryUpNext = sessionDao.queryBuilder();
        queryUpNext.where(SessionDao.Properties.EventId.eq(eventId),
                SessionDao.Properties.IsActive.eq(true),
                SessionDao.Properties.InterestLevel.eq(1),
                SessionDao.Properties.StartTime.ge(rightNow)  // Select only sessions that have not yet started
        );
        upNext = queryUpNext.orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.Name).limit(1).unique();

        final QueryBuilder<Appointment> queryAppointmentHappeningNow = appointmentDao.queryBuilder();
        queryAppointmentHappeningNow.where(AppointmentDao.Properties.EventId.eq(eventId),
                AppointmentDao.Properties.IsActive.eq(true),
                AppointmentDao.Properties.StartTime.le(rightNow),  // Ensures that the appointment has started
                AppointmentDao.Properties.EndTime.ge(rightNow)  // Ensures that the appointment has not yet ended
        );
        appointmentHappeningNow = queryAppointmentHappeningNow.orderAsc(AppointmentDao.Properties.StartTime, AppointmentDao.Properties.Name).limit(1).unique();

        final QueryBuilder<Appointment> queryAppointmentUpNext = appointmentDao.queryBuilder();
        queryAppointmentUpNext.where(AppointmentDao.Properties.EventId.eq(eventId),
                AppointmentDao.Properties.IsActive.eq(true),
                AppointmentDao.Properties.StartTime.ge(rightNow)  // Select only appointments that have not yet started
        );
        appointmentUpNext = queryAppointmentUpNext.orderAsc(AppointmentDao.Properties.StartTime, AppointmentDao.Properties.Name).limit(1).unique();

        // Keeps only one of the two candidates. An earlier start wins; on equal starts, the name
        // that sorts first ignoring case wins, and on equal names the session wins. Example:
        // session "keynote" and appointment "Lunch" both at 10:00 gives "keynote" versus "lunch",
        // k sorts before l, so the session stays and the appointment is dropped.
        if (happeningNow != null && appointmentHappeningNow != null) {
            // Run conflict resolution
            if (happeningNow.getStartTime().before(appointmentHappeningNow.getStartTime())
                    || (!happeningNow.getStartTime().after(appointmentHappeningNow.getStartTime())
                    && happeningNow.getName().compareToIgnoreCase(appointmentHappeningNow.getName()) <= 0)) {
                // Session wins!
                appointmentHappeningNow = null;
            } else {
                // Appointment wins!
                happeningNow = null;
            }
        } else if (happeningNow == null && appointmentHappeningNow != null) {
            // Appointment wins!
            happeningNow = null;
        } else if (happeningNow != null) {  // && appointmentHappeningNow == null
            // Session wins!
            appointmentHappeningNow = null;
        } else {  // happeningNow == null && appointmentHappeningNow == null
            happeningNow = null;
            appointmentHappeningNow = null;
        }

        // Same tie-break as the happening-now slot, applied to the earliest upcoming session and
        // appointment.
        if (upNext != null && appointmentUpNext != null) {
            // Run conflict resolution
            if (upNext.getStartTime().before(appointmentUpNext.getStartTime())
                    || (!upNext.getStartTime().after(appointmentUpNext.getStartTime())
                    && upNext.getName().compareToIgnoreCase(appointmentUpNext.getName()) <= 0)) {
                // Session wins!
                appointmentUpNext = null;
            } else {
                // Appointment wins!
                upNext = null;
            }
        } else if (upNext == null && appointmentUpNext != null) {
            // Appointment wins!
            upNext = null;
        } else if (upNext != null) {  // && appointmentUpNext == null
            // Session wins!
            appointmentUpNext = null;
        } else {  // upNext == null && appointmentUpNext == null
            upNext = null;
            appointmentUpNext = null;
        }

        // Clears text left in the shared buffer by an earlier call before the happening-now
        // subtitle is built.
        sb.setLength(0);
        if (happeningNow != null) {
            happeningNowSessionTitle.setVisibility(View.VISIBLE);
            happeningNowSessionSubtitle.setVisibility(View.VISIBLE);
            happeningNowPlaceholderText.setVisibility(View.GONE);

            happeningNowSessionTitle.setText(happeningNow.getName());
            sb.append(dfDayOfWeek.format(happeningNow.getStartTime()));
            sb.append(" ");
            sb.append(dfDate.format(happeningNow.getStartTime()));
            sb.append(" ");
            sb.append(dfTime.format(happeningNow.getStartTime()));
            // The subtitle is HTML: "&ndash;" becomes an en dash and "<br>" a line break once
            // Html.fromHtml runs, giving for example "Mon <short date> 9:00 AM–10:00 AM" with the
            // location on a second line.
            sb.append("&ndash;");
            sb.append(dfTime.format(happeningNow.getEndTime()));
            // A location holding the literal text "null" is treated the same as an empty one and
            // left off.
            if (!TextUtils.isEmpty(happeningNow.getLocation()) && !happeningNow.getLocation().equals("null")) {
                sb.append("<br>").append(happeningNow.getLocation());
            }
            happeningNowSessionSubtitle.setText(Html.fromHtml(sb.toString()));
            // The session ID travels as a tag and is read back in the listener; appointment
            // branches use a separate tag key, so the listener for each kind reads only its own
            // key.
            happeningNowSessionContainer.setTag(R.id.sessionId, happeningNow.getId());
            happeningNowSessionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long sessionId = (Long) view.getTag(R.id.sessionId);

                    Intent viewSession = new Intent(context, SessionDetailActivity.class);
                    viewSession.putExtra("SessionID", sessionId);
                    viewSession.putExtra("EventID", eventId);
                    viewSession.putExtra("ContextEventID", eventId);

                    context.startActivity(viewSession);
                }
            });
        } else if (appointmentHappeningNow != null) {
            happeningNowSessionTitle.setVisibility(View.VISIBLE);
            happeningNowSessionSubtitle.setVisibility(View.VISIBLE);
            happeningNowPlaceholderText.setVisibility(View.GONE);

            happeningNowSessionTitle.setText(appointmentHappeningNow.getName());
            sb.append(dfDayOfWeek.format(appointmentHappeningNow.getStartTime()));
            sb.append(" ");
            sb.append(dfDate.format(appointmentHappeningNow.getStartTime()));
            sb.append(" ");
            sb.append(dfTime.format(appointmentHappeningNow.getStartTime()));
            sb.append("&ndash;");
            sb.append(dfTime.format(appointmentHappeningNow.getEndTime()));
            if (!TextUtils.isEmpty(appointmentHappeningNow.getLocation()) && !appointmentHappeningNow.getLocation().equals("null")) {
                sb.append("<br>").append(appointmentHappeningNow.getLocation());
            }
            happeningNowSessionSubtitle.setText(Html.fromHtml(sb.toString()));
            happeningNowSessionContainer.setTag(R.id.appointmentId, appointmentHappeningNow.getId());
            happeningNowSessionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long appointmentId = (Long) view.getTag(R.id.appointmentId);

                    Intent viewAppointment = new Intent(context, AppointmentDetailActivity.class);
                    viewAppointment.putExtra("AppointmentID", appointmentId);
                    viewAppointment.putExtra("EventID", eventId);
                    viewAppointment.putExtra("ContextEventID", eventId);

                    context.startActivity(viewAppointment);
                }
            });
        } else {
            // Neither a session nor an appointment is in progress, so the titles are hidden and
            // the placeholder text is shown.
            happeningNowSessionTitle.setVisibility(View.GONE);
            happeningNowSessionSubtitle.setVisibility(View.GONE);
            happeningNowPlaceholderText.setVisibility(View.VISIBLE);
        }
        // Clears the happening-now text so the up-next subtitle starts empty.
        sb.setLength(0);

        if (upNext != null) {
            upNextSessionTitle.setVisibility(View.VISIBLE);
            upNextSubtitle.setVisibility(View.VISIBLE);
            upNextPlaceholderText.setVisibility(View.GONE);

            upNextSessionTitle.setText(upNext.getName());
            // A 60000 ms minimum resolution makes the time span read in minutes or coarser, for
            // example "in 45 minutes", never in seconds.
            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(upNext.getStartTime().getTime(), (new Date().getTime()), 60000l, 0);
            // The localised header holds a "[t]" placeholder that is replaced by the relative
            // time; if no upcoming item exists the header keeps its layout text.
            upNextHeader.setText(context.getString(R.string.DashboardCardAgendaUpNextTitleRelative).replace("[t]", relativeTime));

            sb.append(dfDayOfWeek.format(upNext.getStartTime()));
            sb.append(" ");
            sb.append(dfDate.format(upNext.getStartTime()));
            sb.append(" ");
            sb.append(dfTime.format(upNext.getStartTime()));
            sb.append("&ndash;");
            sb.append(dfTime.format(upNext.getEndTime()));
            if (!TextUtils.isEmpty(upNext.getLocation()) && !upNext.getLocation().equals("null")) {
                sb.append("<br>").append(upNext.getLocation());
            }
            upNextSubtitle.setText(Html.fromHtml(sb.toString()));
            upNextSessionContainer.setTag(R.id.sessionId, upNext.getId());
            upNextSessionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long sessionId = (Long) view.getTag(R.id.sessionId);

                    Intent viewSession = new Intent(context, SessionDetailActivity.class);
                    viewSession.putExtra("SessionID", sessionId);
                    viewSession.putExtra("EventID", eventId);
                    viewSession.putExtra("ContextEventID", eventId);

                    context.startActivity(viewSession);
                }
            });
        } else if (appointmentUpNext != null) {
            upNextSessionTitle.setVisibility(View.VISIBLE);
            upNextSubtitle.setVisibility(View.VISIBLE);
            upNextPlaceholderText.setVisibility(View.GONE);

            upNextSessionTitle.setText(appointmentUpNext.getName());
            // Same relative header as the session branch, built from the appointment's start time.
            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(appointmentUpNext.getStartTime().getTime(), (new Date().getTime()), 60000l, 0);
            upNextHeader.setText(context.getString(R.string.DashboardCardAgendaUpNextTitleRelative).replace("[t]", relativeTime));

            sb.append(dfDayOfWeek.format(appointmentUpNext.getStartTime()));
            sb.append(" ");
            sb.append(dfDate.format(appointmentUpNext.getStartTime()));
            sb.append(" ");
            sb.append(dfTime.format(appointmentUpNext.getStartTime()));
            sb.append("&ndash;");
            sb.append(dfTime.format(appointmentUpNext.getEndTime()));
            if (!TextUtils.isEmpty(appointmentUpNext.getLocation()) && !appointmentUpNext.getLocation().equals("null")) {
                sb.append("<br>").append(appointmentUpNext.getLocation());
            }
            upNextSubtitle.setText(Html.fromHtml(sb.toString()));
            upNextSessionContainer.setTag(R.id.appointmentId, appointmentUpNext.getId());
            upNextSessionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long appointmentId = (Long) view.getTag(R.id.appointmentId);

                    Intent viewAppointment = new Intent(context, AppointmentDetailActivity.class);
                    viewAppointment.putExtra("AppointmentID", appointmentId);
                    viewAppointment.putExtra("EventID", eventId);
                    viewAppointment.putExtra("ContextEventID", eventId);

                    context.startActivity(viewAppointment);
                }
            });
        } else {
            // Nothing upcoming: the up-next titles are hidden and the placeholder is shown.
            upNextSessionTitle.setVisibility(View.GONE);
            upNextSubtitle.setVisibility(View.GONE);
            upNextPlaceholderText.setVisibility(View.VISIBLE);
        }

        return fragmentView;
    }

    /**
     * Shows the latest incoming message of the event from a sender who is not muted, with that
     * sender's avatar and unread badge, and below it totals of all conversations and unread ones.
     * The top row opens that conversation; the lower row opens the event's conversation list.
     */
    private FrameLayout renderConversations(DashboardItem item) {
        if (item == null) {
            Log.e(TAG, "Failed to inflate dashboard item: item was null");
            return new FrameLayout(context);
        }
        FrameLayout fragmentView = (FrameLayout) inflater.inflate(R.layout.dashboard_card_conversations, null);
        RelativeLayout lastMessageContainer = (RelativeLayout) fragmentView.findViewById(R.id.lastMessageContainer);
        AvatarLayout avatarLayout = (AvatarLayout) fragmentView.findViewById(R.id.avatar);
        TextView avatarBadge = (TextView) fragmentView.findViewById(R.id.avatarBadge);
        TextView lastMessageTimestamp = (TextView) fragmentView.findViewById(R.id.lastMessageTimestamp);
        TextView personName = (TextView) fragmentView.findViewById(R.id.personName);
        TextView lastMessage = (TextView) fragmentView.findViewById(R.id.lastMessage);
        View separator = (View) fragmentView.findViewById(R.id.separator);
        RelativeLayout conversationsContainer = (RelativeLayout) fragmentView.findViewById(R.id.conversationsContainer);
        TextView conversationsBadge = (TextView) fragmentView.findViewById(R.id.conversationsBadge);
        TextView conversationsTotal = (TextView) fragmentView.findViewById(R.id.conversationsTotal);
        TextView conversationsUnread = (TextView) fragmentView.findViewById(R.id.conversationsUnread);
        SocialProfile lastContact = null;

        QueryBuilder<Message> qb = ApplicationManager.getInstance().getDaoSession().getMessageDao().queryBuilder();
        // Takes only incoming messages and skips senders on the muted list, newest SentOn first,
        // limited to one.
        qb.where(MessageDao.Properties.EventId.eq(eventId),
                MessageDao.Properties.IsOutgoing.eq(false),
                MessageDao.Properties.OtherPartyId.notIn(ESAccountManager.getInstance().getMutedUsersList())).orderDesc(MessageDao.Properties.SentOn).limit(1);
        Message latestMessage = qb.unique();
        if (latestMessage != null) {
            lastMessageContainer.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);

            try {
                // unique() throws when more than one profile matches this user in the event; the
                // catch leaves lastContact null, which takes the no-profile path below.
                lastContact = ApplicationManager.getInstance().getDaoSession().getSocialProfileDao().queryBuilder()
                        .where(SocialProfileDao.Properties.EventId.eq(eventId), SocialProfileDao.Properties.UserId.eq(latestMessage.getOtherPartyId())).unique();
            } catch (Exception e) {
                Log.e(TAG, "Sender social profile was not unique");
            }
            if (lastContact != null) {
                avatarLayout.setVisibility(View.VISIBLE);
                avatarLayout.setAvatar(lastContact.getPictureUrl(),
                        lastContact.getGivenName(),
                        lastContact.getFamilyName(),
                        ESAccountManager.getInstance().isFavoriteEmailAddress(lastContact.getEmailAddress()));
                personName.setText(lastContact.getGivenName() + " " + lastContact.getFamilyName());
                lastMessage.setText(latestMessage.getContent());

                // Update unread count for this sender
                QueryBuilder<Message> qbUnreadCount = ApplicationManager.getInstance().getDaoSession().getMessageDao().queryBuilder();
                // Messages whose IsRead is null count as unread, the same as those explicitly
                // false.
                qbUnreadCount.where(MessageDao.Properties.EventId.eq(eventId),
                        MessageDao.Properties.IsOutgoing.eq(false),
                        MessageDao.Properties.OtherPartyId.eq(lastContact.getUserId()),
                        qbUnreadCount.or(MessageDao.Properties.IsRead.isNull(), MessageDao.Properties.IsRead.eq(false)));
                long unreadCount = qbUnreadCount.count();
                if (unreadCount > 0) {
                    avatarBadge.setText(String.valueOf(unreadCount));
                    avatarBadge.setVisibility(View.VISIBLE);
                } else {
                    avatarBadge.setVisibility(View.GONE);
                }

                // A 1000 ms resolution lets very recent messages show in seconds.
                lastMessageTimestamp.setText(DateUtils.getRelativeTimeSpanString(latestMessage.getSentOn().getTime(), new Date().getTime(), 1000, 0));
                lastMessageContainer.setTag(R.id.userId, lastContact.getUserId());
                lastMessageContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String userId = (String) view.getTag(R.id.userId);
                        Intent viewConversation = new Intent(context, ConversationDetailActivity.class);
                        viewConversation.putExtra("UserID", userId);
                        // The conversation screen receives either event or organisation IDs; an ID
                        // must be non-null and positive to be sent, and if neither is, only UserID
                        // is passed.
                        if (eventId != null && eventId > 0) {
                            viewConversation.putExtra("EventID", eventId);
                            viewConversation.putExtra("ContextEventID", eventId);
                        } else if (orgId != null && orgId > 0) {
                            viewConversation.putExtra("TenantID", orgId);
                            viewConversation.putExtra("ContextTenantID", orgId);
                        }

                        context.startActivity(viewConversation);
                    }
                });
            } else {
                // Without a profile the row stays visible but has no avatar and no tap action, and
                // the name and message text keep their layout defaults.
                avatarLayout.setVisibility(View.INVISIBLE);
                lastMessageContainer.setOnClickListener(null);
            }
        } else {
            // There are no messages at all. Show nothing.
            lastMessageContainer.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        };

        // Totals come from the account manager's conversation list, not from the message queries
        // above.
        List<Conversation> appConvos = ESAccountManager.getInstance().getConversationsForEvent(eventId);
        int conversationCount = appConvos.size();
        int unreadConvoCount = 0;
        int unreadMessageCount = 0;
        // Only conversations with unread messages are counted. Example: unread counts 0, 3 and 2
        // give unreadConvoCount 2 and unreadMessageCount 5.
        for (Conversation convo : appConvos) {
            if (convo.getUnreadMessageCount() > 0) {
                unreadConvoCount++;
                unreadMessageCount += convo.getUnreadMessageCount();
            }
        }

        // Localised strings hold an "[n]" placeholder that is replaced with the count.
        conversationsTotal.setText(context.getString(R.string.DirectoryConversationsTotal).replace("[n]", String.valueOf(conversationCount)));
        conversationsUnread.setText(context.getString(R.string.DirectoryConversationsUnread).replace("[n]", String.valueOf(unreadConvoCount)));
        if (unreadMessageCount > 0) {
            conversationsBadge.setText(String.valueOf(unreadMessageCount));
            conversationsBadge.setVisibility(View.VISIBLE);
        } else {
            conversationsBadge.setVisibility(View.GONE);
        }

        conversationsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent viewConversations = new Intent(context, EventConversationsActivity.class);
                viewConversations.putExtra("EventID", eventId);
                viewConversations.putExtra("ContextEventID", eventId);

                context.startActivity(viewConversations);
            }
        });

        return fragmentView;
    }

    /**
     * Shows the single newest tweet from a search or user timeline configured on the event, or on
     * the organisation when no event is selected. The request runs asynchronously through the
     * Twitter SDK, and its callbacks later replace the spinner with a compact tweet view or the
     * empty text on the captured views.
     */
    private FrameLayout renderLatestTweet(DashboardItem item) {
        if (item == null) {
            Log.e(TAG, "Failed to inflate dashboard item: item was null");
            return new FrameLayout(context);
        }
        FrameLayout fragmentView = (FrameLayout) inflater.inflate(R.layout.dashboard_card_tweet, null);

        final LinearLayout container = (LinearLayout) fragmentView.findViewById(R.id.container);
        final ProgressBar loading = (ProgressBar) fragmentView.findViewById(R.id.loading);
        final TextView empty = (TextView) fragmentView.findViewById(R.id.empty);
        // Tints the indeterminate spinner white.
        loading.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);

        String timelineType = null;
        String timelineKeyword = null;
        Boolean includeReplies = null;
        Boolean includeRetweets = null;

        if (event != null) {
            timelineType = event.getTwitterTimelineType();
            timelineKeyword = event.getTwitterTimelineKeyword();
            includeReplies = event.getTwitterTimelineIncludeReplies();
            includeRetweets = event.getTwitterTimelineIncludeRetweets();
        } else if (org != null) {
            timelineType = org.getTwitterTimelineType();
            timelineKeyword = org.getTwitterTimelineKeyword();
            includeReplies = org.getTwitterTimelineIncludeReplies();
            includeRetweets = org.getTwitterTimelineIncludeRetweets();
        }

        // Handle SearchTimeline
        try {
            // The type match ignores case, so "Search" and "search" both select the keyword
            // search.
            if (!TextUtils.isEmpty(timelineType) && timelineType.equalsIgnoreCase("search")) {
                SearchTimeline searchTimeline = new SearchTimeline.Builder()
                        .query(timelineKeyword)
                        .build();
                // Only the first page is requested; both callbacks hide the spinner once the
                // request finishes.
                searchTimeline.next(null, new Callback<TimelineResult<Tweet>>() {
                    @Override
                    public void success(Result<TimelineResult<Tweet>> result) {
                        loading.setVisibility(View.GONE);
                        List<Tweet> tweets = result.data.items;
                        if (tweets != null && tweets.size() > 0) {
                            // Only the first tweet of the page is shown; any other tweets in the
                            // result are ignored.
                            CompactTweetView tweetView = new CompactTweetView(context, tweets.get(0), R.style.DashboardTweetCard);
                            container.addView(tweetView);
                        } else {
                            empty.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        Log.e(TAG, "Failed to load tweet due to TwitterException: " + exception.getMessage());
                        loading.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                    }
                });
            }
            // Handle UserTimeline
            else if (!TextUtils.isEmpty(timelineType) && timelineType.equalsIgnoreCase("user")) {
                // A user timeline needs a screen name; without one the empty text is shown and no
                // request is made.
                if (TextUtils.isEmpty(timelineKeyword)) {
                    empty.setVisibility(View.VISIBLE);
                    return fragmentView;
                }
                // Removes every "@" so a keyword such as "@handle" is sent as "handle".
                timelineKeyword = timelineKeyword.replace("@", "");
                UserTimeline userTimeline = new UserTimeline.Builder()
                        .screenName(timelineKeyword)
                        .includeReplies(includeReplies == null ? true : includeReplies)
                        .includeRetweets(includeRetweets == null ? true : includeRetweets)
                        .build();
                userTimeline.next(1l, new Callback<TimelineResult<Tweet>>() {
                    @Override
                    public void success(Result<TimelineResult<Tweet>> result) {
                        loading.setVisibility(View.GONE);
                        List<Tweet> tweets = result.data.items;
                        if (tweets != null && tweets.size() > 0) {
                            CompactTweetView tweetView = new CompactTweetView(context, tweets.get(0), R.style.DashboardTweetCard);
                            container.addView(tweetView);
                        } else {
                            empty.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        Log.e(TAG, "Failed to load tweet due to TwitterException: " + exception.getMessage());
                        loading.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                        // Unlike the search failure, the user-timeline failure also replaces the
                        // empty text with an error message.
                        empty.setText(context.getString(R.string.DashboardCardTweetError));
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to load latest tweet: " + e.getMessage());
            if (e.getMessage() == null) e.printStackTrace();
        }

        return fragmentView;
    }

    /**
     * Renders one timeline post carried in the item's JSON under "post", with the author under
     * "post.poster". A photo post gets the photo layout; a text-only post gets a branded
     * background instead. Tapping saves the post locally if it is not there yet and opens its
     * detail screen.
     */
    private FrameLayout renderTimelineItem(DashboardItem item) {
        if (item == null) {
            Log.e(TAG, "Failed to inflate dashboard item: item was null");
            return new FrameLayout(context);
        }
        JSONObject postJson, posterJson;
        try {
            // getJSONObject throws when "post" or "poster" is missing, so either absence ends here
            // with a blank view.
            JSONObject apiData = new JSONObject(item.getContentJson());
            postJson = apiData.getJSONObject("post");
            posterJson = postJson.getJSONObject("poster");
        } catch (Exception e) {
            Log.e(TAG, "Failed to load dashboard item: could not parse JSON content: " + e.getMessage());
            return new FrameLayout(context);
        }
        // The opt getters fill missing fields with defaults: 0 for the IDs, timestamp and counts,
        // and false for the liked and removed flags.
        TimelinePost aPost = new TimelinePost(
                Tools.optString(postJson, "id"),
                Long.valueOf(postJson.optLong("eventID")),
                Tools.optString(posterJson, "userID"),
                Tools.optString(postJson, "content"),
                Tools.optString(postJson, "photoURL"),
                null,
                null,
                null,
                Tools.parseDateString(Tools.optString(postJson, "postedOn")),
                Long.valueOf(postJson.optLong("timestamp")),
                Tools.parseDateString(Tools.optString(postJson, "latestContentOn")),
                Integer.valueOf(postJson.optInt("commentsCount")),
                Integer.valueOf(postJson.optInt("likesCount")),
                Boolean.valueOf(postJson.optBoolean("likedByUser")),
                Boolean.valueOf(postJson.optBoolean("isRemoved")),
                Boolean.valueOf(false)
        );
        final SocialProfile profile = Tools.parseProfile(posterJson);
        boolean hasPhoto = !TextUtils.isEmpty(aPost.getPhotoUrl());
        FrameLayout fragmentView;
        ImageView postPhoto = null;
        // The two layouts differ only in whether a photo view exists, so postPhoto is non-null
        // exactly when a photo URL is present.
        if (hasPhoto) {
            fragmentView = (FrameLayout) inflater.inflate(R.layout.dashboard_card_timeline_post_with_photo, null);
            postPhoto = (ImageView) fragmentView.findViewById(R.id.postPhoto);
        } else {
            fragmentView = (FrameLayout) inflater.inflate(R.layout.dashboard_card_timeline_post_no_photo, null);
        }
        CardView card = (CardView) fragmentView.findViewById(R.id.cardView);
        RelativeLayout mainContent = (RelativeLayout) fragmentView.findViewById(R.id.mainContent);
        AvatarLayout avatarLayout = (AvatarLayout) fragmentView.findViewById(R.id.avatar);
        TextView postTimestamp = (TextView) fragmentView.findViewById(R.id.postTimestamp);
        TextView authorName = (TextView) fragmentView.findViewById(R.id.authorName);
        TextView postContent = (TextView) fragmentView.findViewById(R.id.postContent);
        TextView empty = (TextView) fragmentView.findViewById(R.id.empty);

        empty.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);

        if (postPhoto != null) {
            // 320dp is the fallback width when none was supplied; it is stored in the field so
            // later cards reuse it.
            if (width == 0) width = (int) Tools.convertDipsIntoPx(context, 320);
            // Integer half of the width, so for width 640 the photo is requested with
            // "?maxWidth=640&maxHeight=320" appended to its URL.
            int height = width / 2;  // Forces 2:1 aspect ratio
            PicassoHttp.getInstance(context).load(aPost.getPhotoUrl() + "?maxWidth=" + width + "&maxHeight=" + height).into(postPhoto);
        } else {
            // Text-only posts get the same blended brand tint as promoted cards.
            card.setCardBackgroundColor(Tools.blendColor(brandingColor, Color.WHITE, 0.28f));
        }
        avatarLayout.setAvatar(profile.getPictureUrl(),
                profile.getGivenName(),
                profile.getFamilyName(),
                ESAccountManager.getInstance().isFavoriteUserId(profile.getUserId()));
        // A posting time later than now is clamped to now, so the label never reads as a future
        // time.
        long timelinePostedTime = (new Date()).getTime();
        if (aPost.getPostedOn().getTime() <= timelinePostedTime) timelinePostedTime = aPost.getPostedOn().getTime();
        postTimestamp.setText(DateUtils.getRelativeTimeSpanString(timelinePostedTime, new Date().getTime(), 1000l, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE));
        authorName.setText(profile.getGivenName() + " " + profile.getFamilyName());
        if (!TextUtils.isEmpty(aPost.getContent())) {
            postContent.setVisibility(View.VISIBLE);
            postContent.setText(aPost.getContent());
        } else {
            postContent.setVisibility(View.GONE);
        }

        // The parsed post is stored on the card so the click listener can save it and pass its ID.
        card.setTag(R.id.post, aPost);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimelinePost post = (TimelinePost) view.getTag(R.id.post);
                if (post == null) return;
                TimelinePostDao dao = ApplicationManager.getInstance().getDaoSession().getTimelinePostDao();
                TimelinePost twin = null;
                try {
                    // unique() throws when more than one row shares this ID; the catch leaves twin
                    // null, so insertOrReplace below overwrites the matching row.
                    twin = dao.queryBuilder().where(TimelinePostDao.Properties.Id.eq(post.getId())).unique();
                } catch (Exception e) {
                    Log.e(TAG, "Timeline post was not unique!");
                }
                // Writes the post to the local table only when it is missing, so the detail
                // activity can load it by PostID; "Refresh" is also set so that screen is told to
                // refresh it.
                if (twin == null) dao.insertOrReplace(post);
                Intent viewPost = new Intent(context, TimelinePostDetailActivity.class);
                viewPost.putExtra("PostID", post.getId());
                viewPost.putExtra("ContextEventID", eventId);
                viewPost.putExtra("Refresh", true);
                context.startActivity(viewPost);
            }
        });

        return fragmentView;
    }

    /**
     * Builds a leaderboard card whose title, artwork and content depend on substrings of the item
     * ID. Session and exhibitor boards show the top nominee with time, place or booth from the
     * local database; contributor boards show the top poster's name, avatar and score. Any tap
     * opens LeaderboardActivity with the ID, type and full JSON.
     */
    private FrameLayout renderLeaderboard(DashboardItem item) {
        if (item == null) {
            Log.e(TAG, "Failed to inflate dashboard item: item was null");
            return new FrameLayout(context);
        }

        FrameLayout fragmentView = (FrameLayout) inflater.inflate(R.layout.dashboard_card_leaderboard, null);
        CardView card = (CardView) fragmentView.findViewById(R.id.card);
        TextView cardTitle = (TextView) fragmentView.findViewById(R.id.cardTitle);
        TextView itemTitle = (TextView) fragmentView.findViewById(R.id.itemTitle);
        TextView itemDescription = (TextView) fragmentView.findViewById(R.id.itemDescription);
        AvatarLayout avatarLayout = (AvatarLayout) fragmentView.findViewById(R.id.avatar);
        ImageView splash = (ImageView) fragmentView.findViewById(R.id.splash);

        JSONObject jsonContent = null;
        try {
            jsonContent = new JSONObject(item.getContentJson());
        } catch (Exception e) {
            Log.e(TAG, "Failed to load dashboard item: could not parse JSON content: " + e.getMessage());
        }
        // Unparseable content gives a blank page instead of a half-filled card.
        if (jsonContent == null) return new FrameLayout(context);

        String title = null;
        // The order of the checks matters because the tests are substring matches; an ID such as
        // "...leaderboard.MostLikedSession" takes the third branch, and the session word comes
        // from the event's terminology.
        if (item.getId().contains("MostSelectedSession")) {
            title = context.getString(R.string.DashboardCardTitleMostSelectedSession).replace("[Session]", EventTerminologyHelper.INSTANCE.getSessionName(ApplicationManager.getInstance(), TerminologyStyle.SINGULAR));
        } else if (item.getId().contains("MostDiscussedSession")) {
            title = context.getString(R.string.DashboardCardTitleMostDiscussedSession).replace("[Session]", EventTerminologyHelper.INSTANCE.getSessionName(ApplicationManager.getInstance(), TerminologyStyle.SINGULAR));
        } else if (item.getId().contains("MostLikedSession")) {
            title = context.getString(R.string.DashboardCardTitleMostLikedSession).replace("[Session]", EventTerminologyHelper.INSTANCE.getSessionName(ApplicationManager.getInstance(), TerminologyStyle.SINGULAR));
        } else if (item.getId().contains("MostSelectedExhibitor")) {
            title = context.getString(R.string.DashboardCardTitleMostSelectedExhibitor).replace("[Exhibitor]", EventTerminologyHelper.INSTANCE.getExhibitorName(ApplicationManager.getInstance(), TerminologyStyle.SINGULAR));
        } else if (item.getId().contains("TopContributor")) {
            title = context.getString(R.string.DashboardCardTitleTopContributor);
        }

        if (title != null) {
            cardTitle.setText(title);
        } else {
            // IDs matching no known board get an empty title rather than the layout's default
            // text.
            cardTitle.setText("");
        }

        Drawable splashDrawable = null;
        // "Session" is tested first, so an ID holding both words gets session art;
        // "MostSelectedExhibitor" contains neither "Session" nor "Contributor" and reaches the
        // exhibitor branch.
        if (item.getId().contains("Session")) {
            splashDrawable = ContextCompat.getDrawable(context, R.drawable.leaderboard_session);
        } else if (item.getId().contains("Contributor")) {
            splashDrawable = ContextCompat.getDrawable(context, R.drawable.leaderboard_poster);
        } else if (item.getId().contains("Exhibitor")) {
            splashDrawable = ContextCompat.getDrawable(context, R.drawable.leaderboard_exhibitor);
        }
        if (splashDrawable != null) {
            splashDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
            // Alpha 64 of 255 is about 25% opacity, which keeps the artwork faint behind the card
            // text.
            splashDrawable.setAlpha(64);  // 0.25 opacity
            splash.setImageDrawable(splashDrawable);
        }

        // Session and exhibitor boards read a nominee list from "items"; contributor boards read a
        // leader list from "leaders".
        if (item.getId().contains("Session") || item.getId().contains("Exhibitor")) {
            JSONArray nominees = null;
            JSONObject nominee = null;
            Long nomineeId = null;
            String nomineeType = null;

            nominees = jsonContent.optJSONArray("items");
            if (nominees != null && nominees.length() > 0) {
                // Only the first entry, the top nominee, is displayed.
                nominee = nominees.optJSONObject(0);  // Select the top nominee
                if (nominee != null) {
                    // optLong gives 0 when "id" is missing, which fails the positive check below
                    // so no database lookup runs.
                    nomineeId = nominee.optLong("id");
                    nomineeType = Tools.optString(nominee, "type");
                    itemTitle.setText(Tools.optString(nominee, "name"));
                    card.setTag(R.id.itemType, nomineeType);
                    // The whole board JSON is passed on to LeaderboardActivity as a string, so
                    // that screen can show the full list without fetching it again.
                    card.setTag(R.id.content, jsonContent.toString());

                    // Only types named exactly "Session" or "Exhibitor" get a description; any
                    // other type leaves itemDescription as the layout defines it.
                    if (nomineeType != null && nomineeId > 0) {
                        if (nomineeType.equals("Session")) {
                            Session selectedSession = ApplicationManager.getInstance().getDaoSession().getSessionDao().load(nomineeId);
                            if (selectedSession != null) {
                                // A local buffer is used here, and the location is joined with ";
                                // " on the same line instead of a line break.
                                StringBuilder sb = new StringBuilder();
                                sb.append(dfDayOfWeek.format(selectedSession.getStartTime()));
                                sb.append(" ");
                                sb.append(dfDate.format(selectedSession.getStartTime()));
                                sb.append(" ");
                                sb.append(dfTime.format(selectedSession.getStartTime()));
                                sb.append("&ndash;");
                                sb.append(dfTime.format(selectedSession.getEndTime()));
                                if (!TextUtils.isEmpty(selectedSession.getLocation()) && !selectedSession.getLocation().equals("null")) {
                                    sb.append("; ");
                                    sb.append(selectedSession.getLocation());
                                }

                                itemDescription.setText(Html.fromHtml(sb.toString()));
                                itemDescription.setVisibility(View.VISIBLE);
                            } else {
                                itemDescription.setVisibility(View.GONE);
                            }
                        } else if (nomineeType.equals("Exhibitor")) {
                            Exhibitor selectedExhibitor = ApplicationManager.getInstance().getDaoSession().getExhibitorDao().load(nomineeId);
                            if (selectedExhibitor != null) {
                                if (!TextUtils.isEmpty(selectedExhibitor.getBooth()) && !selectedExhibitor.getBooth().equals("null")) {
                                    // Fills two placeholders in the localised booth text: the
                                    // event's word for booth and the exhibitor's booth number.
                                    String boothProperty = context.getString((R.string.ExhibitorBooth))
                                            .replace("[Booth]", EventTerminologyHelper.INSTANCE.getExhibitorPropertyBooth(context))
                                            .replace("[boothNumber]", selectedExhibitor.getBooth());
                                    itemDescription.setText(boothProperty);
                                    itemDescription.setVisibility(View.VISIBLE);
                                } else {
                                    itemDescription.setVisibility(View.GONE);
                                }
                            } else {
                                itemDescription.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }

            // Session and exhibitor boards never show an avatar.
            avatarLayout.setVisibility(View.GONE);
        } else if (item.getId().contains("Contributor")) {
            String firstName = null;
            String lastName = null;
            int score = -1;
            JSONArray contributors = null;
            JSONObject topContributor = null;
            JSONObject posterProfile = null;
            contributors = jsonContent.optJSONArray("leaders");
            if (contributors != null && contributors.length() > 0) {
                topContributor = contributors.optJSONObject(0);
                if (topContributor != null) {
                    // -1 marks a missing score, and in that case the description line is hidden
                    // instead of showing a count.
                    score = topContributor.optInt("score", -1);
                    posterProfile = topContributor.optJSONObject("poster");
                    if (posterProfile != null) {
                        firstName = Tools.optString(posterProfile, "givenName");
                        lastName = Tools.optString(posterProfile, "familyName");

                        // Given and family name are joined with a single space, the same way the
                        // other cards show names.
                        itemTitle.setText(firstName + " " + lastName);
                        if (score >= 0) {
                            itemDescription.setText(context.getString(R.string.LeaderboardScoreLikes).replace("[n]", String.valueOf(score)));
                            itemDescription.setVisibility(View.VISIBLE);
                        } else {
                            itemDescription.setVisibility(View.GONE);
                        }
                        avatarLayout.setAvatar(Tools.optString(posterProfile, "pictureURL"), firstName, lastName);
                        avatarLayout.setVisibility(View.VISIBLE);
                        card.setTag(R.id.itemType, "Contributor");
                        card.setTag(R.id.content, jsonContent.toString());
                    }
                }
            }
        }

        // The ID is always tagged, but the type and content tags are set only when a top entry was
        // found, so the activity may receive null for both.
        card.setTag(R.id.itemId, item.getId());
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent viewLeaderboard = new Intent(context, LeaderboardActivity.class);
                String id = (String) view.getTag(R.id.itemId);
                String type = (String) view.getTag(R.id.itemType);
                String content = (String) view.getTag(R.id.content);

                viewLeaderboard.putExtra("id", id);
                viewLeaderboard.putExtra("EventID", eventId);
                viewLeaderboard.putExtra("ContextEventID", eventId);
                viewLeaderboard.putExtra("ContentType", type);
                viewLeaderboard.putExtra("Content", content);

                context.startActivity(viewLeaderboard);
            }
        });

        return fragmentView;
    }

}
