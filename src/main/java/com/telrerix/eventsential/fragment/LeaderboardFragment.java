/*
 * Shows a ranked list of sessions, exhibitors or contributors, built from a JSON string passed in
 * the fragment arguments together with a content type. onCreate turns the "ContentType" argument
 * into an ItemType, and onCreateView then picks one loader from it. Each loader reads IDs from the
 * JSON, looks the matching records up in the local database for the selected event, refills the
 * shared listItems in the JSON's order and attaches a new adapter. The adapter draws each row
 * according to itemType and stores the item's ID as a view tag, which the click listener reads
 * back to open the matching detail screen.
 */
package com.telrerix.eventsential.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.ExhibitorDetailActivity;
import com.telrerix.eventsential.activity.SessionDetailActivity;
import com.telrerix.eventsential.activity.SocialProfileActivity;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.dao.ExhibitorDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.util.EventTerminologyHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rank comes from list position alone: the first three rows get medal icons, so the JSON order is
 * the ranking.
 */
public class LeaderboardFragment extends BaseFragment {
    private final static String TAG = "LeaderboardFragment";

    // Properties
    private ItemType itemType;
    /**
     * Raw JSON from the "Content" argument. Sessions and exhibitors read an "items" array of
     * objects with "id"; contributors read a "leaders" array of objects with "poster.userID" and
     * "score".
     */
    private String content;
    /**
     * Backing list shared with the adapter, cleared and refilled by each loader. It holds Session,
     * Exhibitor or LeaderboardContributor objects, matching itemType, and getView casts on that
     * assumption.
     */
    private ArrayList<Object> listItems = new ArrayList<>();

    // Views
    private ListView listView;
    private TextView noItems;
    private LeaderboardAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, contentType stays the empty string and falls into the unrecognized
        // branch below, giving UNKNOWN.
        Bundle args = getArguments();

        String contentType = "";
        if (args != null) {
            contentType = args.getString("ContentType");
            content = args.getString("Content");
        }

        // getString returns null when the "ContentType" key is absent, so this check must come
        // before the equals calls.
        if (contentType == null) {
            Log.e(TAG, "Item type was null");
            itemType = ItemType.UNKNOWN;
        } else if (contentType.equals("Session")) {
            itemType = ItemType.SESSION;
        } else if (contentType.equals("Exhibitor")) {
            itemType = ItemType.EXHIBITOR;
        } else if (contentType.equals("Contributor")) {
            itemType = ItemType.CONTRIBUTOR;
        } else {
            Log.e(TAG, "Item type was unrecognized: " + contentType);
            itemType = ItemType.UNKNOWN;
        }

        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container, return an empty placeholder view
        if (container == null) {
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.fragment_leaderboard, container, false);

        this.listView = (ListView) view.findViewById(R.id.listView);
        this.noItems = (TextView) view.findViewById(R.id.noItems);

        // An UNKNOWN fragment gets no click listener and only shows the empty message via the
        // switch below.
        if (this.itemType != ItemType.UNKNOWN) {
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                    // With no selected event there is no event ID to pass on, so the click is
                    // ignored.
                    if (getApplicationManager().getSelectedEvent() == null)
                        return;

                    Long eventId = getApplicationManager().getSelectedEvent().getId();

                    if (getActivity() != null) {
                        if (itemType == ItemType.SESSION || itemType == ItemType.EXHIBITOR) {
                            // The tag is set in getView as a Long for sessions and exhibitors, and
                            // as a String user ID for contributors; each cast here must match
                            // that.
                            Long itemId = (Long) itemView.getTag(R.id.itemId);
                            Intent intent;

                            if (itemType == ItemType.SESSION) {
                                intent = new Intent(getActivity(), SessionDetailActivity.class);
                                intent.putExtra("SessionID", itemId);
                            } else {
                                intent = new Intent(getActivity(), ExhibitorDetailActivity.class);
                                intent.putExtra("ExhibitorID", itemId);
                            }

                            intent.putExtra("ContextEventID", eventId);
                            startActivity(intent);
                        } else if (itemType == ItemType.CONTRIBUTOR) {
                            String itemId = (String) itemView.getTag(R.id.itemId);

                            Intent intent = new Intent(getActivity(), SocialProfileActivity.class);
                            intent.putExtra("UserID", itemId);
                            // The same event ID goes into both "EventID" and "ContextEventID" for
                            // the profile screen.
                            intent.putExtra("EventID", eventId);
                            intent.putExtra("ContextEventID", eventId);
                            startActivity(intent);
                        }
                    }
                }
            });
        }

        // Loading runs on every onCreateView, so a recreated view is rebuilt from the local cache
        // and the arguments.
        switch (this.itemType) {
            case SESSION:
                loadSessions();
                break;
            case EXHIBITOR:
                loadExhibitors();
                break;
            case CONTRIBUTOR:
                loadContributors();
                break;
            default:
                showEmpty();
                break;
        }

        return view;
    }

    /**
     * Loads sessions; loadExhibitors below follows the same steps with the exhibitor table.
     */
    private void loadSessions() {
        // Parse list of IDs from JSON
        List<Long> sessionIDs = new ArrayList<>();
        JSONArray itemsArray = null;
        try {
            // Malformed content lands in the catch, leaving itemsArray null, so it is handled the
            // same as an empty list.
            JSONObject json = new JSONObject(content);
            itemsArray = json.optJSONArray("items");
        }
        catch (Exception ex) {
            Log.e(TAG, "Could not parse JSON content: " + ex.getMessage());
        }

        // The empty message is shown, but the method still goes on: the query runs with an empty
        // ID list and an empty adapter is set on the hidden list.
        if (itemsArray == null || itemsArray.length() == 0) {
            showEmpty();
        }
        else {
            for (int i=0; i<itemsArray.length(); i++) {
                JSONObject itemObject = itemsArray.optJSONObject(i);
                if (itemObject != null) {
                    // optLong returns 0 when "id" is missing or not a number, so such entries add
                    // ID 0; entries that are not objects are skipped.
                    sessionIDs.add(itemObject.optLong("id"));
                }
            }
        }

        // Get data from local database cache
        SessionDao sessionDao = getApplicationManager().getDaoSession().getSessionDao();

        // Filters on both the selected event and the ID list. The database order need not follow
        // the JSON order, hence the reordering loop below.
        List<Session> items = sessionDao.queryBuilder()
                .where(SessionDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                SessionDao.Properties.Id.in(sessionIDs)).list();

        // Keep the items in the order given by the server JSON
        listItems.clear();
        // Rebuilds the JSON order by matching each ID against the query result. IDs missing from
        // the cache are dropped, and a repeated ID gives a repeated row. Example: JSON IDs [7, 3,
        // 9] with only 3 and 7 cached gives rows 7, then 3.
        for (Long id : sessionIDs) {
            for (Session matchingSession : items) {
                if (matchingSession.getId().equals(id)) {
                    listItems.add(matchingSession);
                    break;
                }
            }
        }

        // A fresh adapter on each load picks up the refilled list and the selected event's time
        // zone.
        this.adapter = new LeaderboardAdapter(getContext(), R.layout.listitem_leaderboard, this.listItems);
        this.listView.setAdapter(this.adapter);
    }

    private void loadExhibitors() {
        // Parse list of IDs from JSON
        List<Long> exhibitorIDs = new ArrayList<>();
        JSONArray itemsArray = null;
        try {
            JSONObject json = new JSONObject(content);
            itemsArray = json.optJSONArray("items");
        }
        catch (Exception ex) {
            Log.e(TAG, "Could not parse JSON content: " + ex.getMessage());
        }

        if (itemsArray == null || itemsArray.length() == 0) {
            showEmpty();
        }
        else {
            for (int i=0; i<itemsArray.length(); i++) {
                JSONObject itemObject = itemsArray.optJSONObject(i);
                if (itemObject != null) {
                    exhibitorIDs.add(itemObject.optLong("id"));
                }
            }
        }

        // Get data from local database cache
        ExhibitorDao exhibitorDao = getApplicationManager().getDaoSession().getExhibitorDao();

        // Same event-and-ID filter as for sessions, against the exhibitor table.
        List<Exhibitor> items = exhibitorDao.queryBuilder()
                .where(ExhibitorDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                ExhibitorDao.Properties.Id.in(exhibitorIDs)).list();

        // Keep the items in the order given by the server JSON
        listItems.clear();
        // Keeps JSON order; an exhibitor ID missing locally gets no row.
        for (Long id : exhibitorIDs) {
            for (Exhibitor matchingExhibitor : items) {
                if (matchingExhibitor.getId().equals(id)) {
                    listItems.add(matchingExhibitor);
                    break;
                }
            }
        }

        this.adapter = new LeaderboardAdapter(getContext(), R.layout.listitem_leaderboard, this.listItems);
        this.listView.setAdapter(this.adapter);
    }

    private void loadContributors() {
        // Parse list of IDs from JSON
        List<String> contributorIDs = new ArrayList<>();
        // Unlike the other loaders, the rows here come from the JSON itself, so a contributor
        // appears even without a cached profile.
        List<LeaderboardContributor> items = new ArrayList<>();
        JSONArray itemsArray = null;
        try {
            JSONObject json = new JSONObject(content);
            itemsArray = json.optJSONArray("leaders");
        }
        catch (Exception ex) {
            Log.e(TAG, "Could not parse JSON content: " + ex.getMessage());
        }

        if (itemsArray == null || itemsArray.length() == 0) {
            showEmpty();
        }
        else {
            for (int i=0; i<itemsArray.length(); i++) {
                JSONObject itemObject = itemsArray.optJSONObject(i);
                if (itemObject != null) {
                    JSONObject posterObject = itemObject.optJSONObject("poster");
                    if (posterObject != null) {
                        // optString gives an empty string when "userID" is missing; leaders
                        // without a "poster" object are skipped entirely.
                        String userID = posterObject.optString("userID");
                        contributorIDs.add(userID);
                        // Profile starts null and is filled in below; optInt gives a score of 0
                        // when "score" is missing.
                        items.add(new LeaderboardContributor(userID, null, itemObject.optInt("score")));
                    }
                }
            }
        }

        // Get data from local database cache
        SocialProfileDao socialProfileDao = getApplicationManager().getDaoSession().getSocialProfileDao();

        // Matches on UserId strings within the selected event.
        List<SocialProfile> profiles = socialProfileDao.queryBuilder()
                .where(SocialProfileDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                SocialProfileDao.Properties.UserId.in(contributorIDs)).list();

        // Attach the matching local profile to each contributor from the server JSON
        listItems.clear();
        // Attaches the first profile with an equal user ID. Unmatched contributors keep a null
        // profile and show the unknown-item title.
        for (LeaderboardContributor contributor : items) {
            for (SocialProfile profile : profiles) {
                if (profile.getUserId().equals(contributor.userId)) {
                    contributor.profile = profile;
                    break;
                }
            }
        }

        listItems.addAll(items);

        this.adapter = new LeaderboardAdapter(getContext(), R.layout.listitem_leaderboard, this.listItems);
        this.listView.setAdapter(this.adapter);
    }

    /**
     * Only hides the list; nothing here makes the list visible again.
     */
    private void showEmpty() {
        this.listView.setVisibility(View.GONE);
        this.noItems.setVisibility(View.VISIBLE);
    }

    /**
     * Renders one row per item, branching on the outer itemType, and sets the tag the click
     * listener reads.
     */
    private class LeaderboardAdapter extends ArrayAdapter<Object> {
        private static final String TAG = "LeaderboardAct&Adpt";

        // Properties
        private LayoutInflater inflater;
        /**
         * Reused across getView calls and reset at the start of each, so one row's subtitle does
         * not carry into the next.
         */
        private StringBuilder sb;
        private DateFormat dfDate;
        private DateFormat dfTime;
        private DateFormat dfDayOfWeek;

        // Layout resource inflated in getView.
        private final int resource;

        public LeaderboardAdapter(Context context, int resource, ArrayList<Object> items) {
            super(context, resource, items);

            this.resource = resource;

            // Create layout inflater.
            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Create reusable string builder.
            this.sb = new StringBuilder();

            // Create date formatting properties.
            this.dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
            this.dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
            // "E" gives the short day-of-week name in the default locale, such as "Tue".
            this.dfDayOfWeek = new SimpleDateFormat("E");

            // All three formatters use the event's time zone, so session times appear in the
            // event's local time, not the device's.
            this.dfDate.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
            this.dfTime.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
            this.dfDayOfWeek.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Clears the text left from the previous row before a subtitle is built.
            this.sb.setLength(0);

            // Load the view from resource if necessary.
            RelativeLayout relativeLayout;
            // Inflating into a new RelativeLayout wrapper means every row this adapter returns is
            // a RelativeLayout, which the cast of a recycled convertView depends on.
            if (convertView == null) {
                Context context = this.getContext();
                relativeLayout = new RelativeLayout(context);
                this.inflater.inflate(this.resource, relativeLayout, true);
            } else {
                relativeLayout = (RelativeLayout) convertView;
            }

            // Get the item data.
            Session session = null;
            LeaderboardContributor contributor = null;
            Exhibitor exhibitor = null;

            // A row whose object does not match itemType throws ClassCastException here. It is
            // caught, and the row goes back without new content, so a recycled view keeps its old
            // text.
            try {
                switch (itemType) {
                    case SESSION:
                        session = (Session) this.getItem(position);
                        break;
                    case EXHIBITOR:
                        exhibitor = (Exhibitor) this.getItem(position);
                        break;
                    case CONTRIBUTOR:
                        contributor = (LeaderboardContributor) this.getItem(position);
                        break;
                    default:
                        throw new IllegalArgumentException("Item was not a recognized type.");
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception while trying to cast leaderboard item: " + ex.getMessage());
                return relativeLayout;
            }

            TextView titleView = (TextView) relativeLayout.findViewById(R.id.title);
            TextView subtitleView = (TextView) relativeLayout.findViewById(R.id.subtitle);

            FrameLayout iconContainer = (FrameLayout) relativeLayout.findViewById(R.id.iconContainer);
            ImageView iconView = (ImageView) relativeLayout.findViewById(R.id.icon);

            // Set title.
            if (session != null) {
                titleView.setText(session.getName());
            } else if (exhibitor != null) {
                titleView.setText(exhibitor.getName());
            } else if (contributor != null) {
                // A contributor with no local profile gets the placeholder title instead of a
                // name.
                if (contributor.profile != null)
                    titleView.setText(contributor.profile.getGivenName() + " " + contributor.profile.getFamilyName());
                else
                    titleView.setText(getString(R.string.LeaderboardUnknownItem));
            }

            // Set subtitle.
            if (session != null) {
                // Format: "Tu 1/1 12:10 PM &ndash; 1:30 PM; Room"
                this.sb.append(this.dfDayOfWeek.format(session.getStartTime()));
                this.sb.append(" ");
                this.sb.append(this.dfDate.format(session.getStartTime()));
                this.sb.append(" ");
                this.sb.append(this.dfTime.format(session.getStartTime()));
                // "&ndash;" is an HTML entity that Html.fromHtml below turns into a dash.
                this.sb.append(" &ndash; ");
                this.sb.append(this.dfTime.format(session.getEndTime()));

                // The location is left out when empty or when it holds the literal text "null".
                if (!TextUtils.isEmpty(session.getLocation()) && !session.getLocation().equals("null"))
                    this.sb.append("; ").append(session.getLocation());

                // Parsing as HTML renders the dash entity; it would also affect any markup
                // characters in the location text.
                subtitleView.setText(Html.fromHtml(this.sb.toString()));
            } else if (exhibitor != null) {
                // Format: "Booth: 123"
                if (!TextUtils.isEmpty(exhibitor.getBooth()) && !exhibitor.getBooth().equals("null"))
                    subtitleView.setText(getString(R.string.ExhibitorBooth).replace("[Booth]", EventTerminologyHelper.INSTANCE.getExhibitorPropertyBooth(getApplicationManager())).replace("[boothNumber]", exhibitor.getBooth()));
                else
                    subtitleView.setText("");
            } else if (contributor != null) {
                // Replaces the "[n]" placeholder with the score; a score of 12 puts "12" where
                // "[n]" stood.
                subtitleView.setText(getString(R.string.LeaderboardScoreLikes).replace("[n]", String.valueOf(contributor.score)));
            }

            // The click listener reads this tag to pick which detail screen and ID to open.
            if (session != null) {
                relativeLayout.setTag(R.id.itemId, session.getId());
            } else if (exhibitor != null) {
                relativeLayout.setTag(R.id.itemId, exhibitor.getId());
            } else if (contributor != null) {
                relativeLayout.setTag(R.id.itemId, contributor.userId);
            }

            // Positions 0, 1 and 2 get first, second and third place icons. Every other row hides
            // the icon container, which also clears an icon left on a recycled row.
            if (position == 0) {
                iconContainer.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.leaderboard_first);
            } else if (position == 1) {
                iconContainer.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.leaderboard_second);
            } else if (position == 2) {
                iconContainer.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.leaderboard_third);
            } else {
                iconContainer.setVisibility(View.GONE);
            }

            return relativeLayout;
        }
    }

    /**
     * One leaderboard entry from the JSON: the user ID and score from the server, plus the local
     * profile if one was found.
     */
    private class LeaderboardContributor {
        public String userId;
        public SocialProfile profile;
        public int score;

        public LeaderboardContributor(String userId, SocialProfile profile, int score) {
            this.userId = userId;
            this.profile = profile;
            this.score = score;
        }
    }

    /**
     * UNKNOWN covers a missing or unrecognized content type; it gets no click handling and shows
     * the empty message.
     */
    private enum ItemType {
        SESSION, EXHIBITOR, CONTRIBUTOR, UNKNOWN
    }
}
