/*
 * Shows the Twitter feed for the selected event, or for the selected organization when no event is
 * selected. onCreateView binds the views and listeners, onActivityCreated tints the compose button
 * and loads the banner ad, and onResume applies the branding colour and calls setUpView until
 * hasLoaded is set. loadTimeline reads the timeline settings and either fills the list through a
 * TweetTimelineListAdapter for a search or user timeline, or loads a content URL in the WebView;
 * when offline, a tappable status view is shown instead. The compose button opens the Twitter SDK
 * composer with the event hashtag prefilled, and pull-to-refresh reloads the adapter.
 */
package com.telrerix.eventsential.fragment;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.BaseActivity;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.util.Analytics;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.UserTimeline;

import java.util.HashMap;
import java.util.Map;

public class TwitterFragment extends BaseFragment {
    private static final String TAG = "TwitterFragment";

    private ListView listView;
    private WebView webView;
    /**
     * Null until a search or user timeline is built, and set back to null when the WebView is
     * used, in which case pull-to-refresh reloads nothing.
     */
    private TweetTimelineListAdapter adapter = null;
    private SwipeRefreshLayout listViewRefresh;
    private FloatingActionButton compose;

    /**
     * Set once a timeline or page has started loading; while it is false, each onResume calls
     * setUpView again, which is how the screen recovers after being offline or after a load error.
     */
    private boolean hasLoaded = false;

    private LinearLayout statusContainer;
    private TextView statusText;
    private ImageView statusIcon;

    private ImageView adBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so compose and adBanner are already bound here.
        super.onActivityCreated(savedInstanceState);

        //Set the colour of the FAB
        compose.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.TwitterBranding)));

        // Without a selected event no banner is requested and the ad view is removed from the
        // layout.
        if (getApplicationManager().getSelectedEvent() != null) {
            ((BaseActivity) getActivity()).loadBannerAd(getApplicationManager().getSelectedEvent(), null, adBanner, "Twitter", "banner");

        } else {
            adBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Get the color
        int color = getBrandingColor();

        statusIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        listViewRefresh.setColorSchemeColors(color);

        Analytics.logEvent_twitter_opened(
                getApplicationManager().getSelectedOrg(),
                getApplicationManager().getSelectedEvent()
        );

        // A loaded timeline is not rebuilt on resume; pull-to-refresh updates it instead.
        if (!hasLoaded) {
            setUpView();
        }
    }

    @Override
    public void onPause() {
        // Closes the Flurry timed event named "Twitter" when the screen leaves the foreground.
        FlurryAgent.endTimedEvent("Twitter");

        super.onPause();
    }

    private void setUpView() {
        if (getActivity() == null) {
            return;
        }

        if (getApplicationManager().isOnline()) {
            loadTimeline();
        } else {
            //Show the status view
            listViewRefresh.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            statusContainer.setVisibility(View.VISIBLE);
            // Only the status view is visible while offline; tapping it calls loadTimeline once a
            // connection is back.
            hasLoaded = false; //Ensure we load later when it comes online
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.fragment_twitter, container, false);
        listView = (ListView) view.findViewById(R.id.twitterListView);
        webView = (WebView) view.findViewById(R.id.twitterWebView);
        listViewRefresh = (SwipeRefreshLayout) view.findViewById(R.id.listViewRefresh);
        compose = (FloatingActionButton) view.findViewById(R.id.fabCompose);

        statusContainer = (LinearLayout) view.findViewById(R.id.statusContainer);
        statusText = (TextView) view.findViewById(R.id.statusText);
        statusIcon = (ImageView) view.findViewById(R.id.statusIcon);
        adBanner = (ImageView) view.findViewById(R.id.adbanner);

        // Retry path for the offline status view; a tap while still offline does nothing.
        statusContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getApplicationManager().isOnline()) {
                    loadTimeline();
                }
            }
        });

        //Listener to compose a new Tweet
        compose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null) {
                    return;
                }

                try {
                    TweetComposer.Builder builder = new TweetComposer.Builder(getActivity());

                    // With an event hashtag such as "#conf", the composer opens with "#conf " so
                    // the user types after a space; without one it opens empty.
                    if (getApplicationManager().getSelectedEvent() != null && !TextUtils.isEmpty(getApplicationManager().getSelectedEvent().getHashtag())){
                        //Add the Event's Hashtag
                        builder.text(getApplicationManager().getSelectedEvent().getHashtag() + " ");
                    }

                    builder.show();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to open tweet composer: " + e.getMessage());
                    Toast.makeText(getActivity(), R.string.TwitterFailedToOpenComposer, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Setup the refresh listener
        listViewRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Both callbacks stop the spinner, so it clears whether the refresh
                        // succeeds or fails; a failure also shows a short toast if the fragment is
                        // still attached.
                        if (adapter != null) {
                            adapter.refresh(new Callback<TimelineResult<Tweet>>() {
                                @Override
                                public void success(Result<TimelineResult<Tweet>> result) {
                                    listViewRefresh.setRefreshing(false);
                                }

                                @Override
                                public void failure(TwitterException exc) {
                                    Log.e(TAG, "Unable to refresh tweets: " + exc.getMessage());

                                    if (exc.getMessage() == null) {
                                        exc.printStackTrace();
                                    }

                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), R.string.ErrorUnableToConnectFatalShort, Toast.LENGTH_SHORT).show();
                                    }
                                    listViewRefresh.setRefreshing(false);
                                }
                            });
                        }
                    }
                }
        );

        // DOM storage and JavaScript are enabled once here, before loadTimeline loads any content
        // URL.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);

        return view;
    }

    private void loadTimeline() {
        if (getActivity() == null) {
            return;
        }

        //This could be a WebView of the Tenant/Event website OR it could be the parameters for a Twitter API search/user timeline

        String timelineType = null;
        String timelineKeyword = null;
        Boolean includeReplies = null;
        Boolean includeRetweets = null;
        String contentUrl = null;

        // The event's settings take priority; the organization is read only when no event is
        // selected, and with neither nothing loads.
        Event selectedEvent = getApplicationManager().getSelectedEvent();

        if (selectedEvent != null) {
            //Use the Event

            timelineType = selectedEvent.getTwitterTimelineType();
            timelineKeyword = selectedEvent.getTwitterTimelineKeyword();
            selectedEvent.getTwitterTimelineResultsType();
            includeReplies = selectedEvent.getTwitterTimelineIncludeReplies();
            includeRetweets = selectedEvent.getTwitterTimelineIncludeRetweets();
            // contentUrl is read only from the event, so for an organization it stays null and the
            // WebView fallback below does not apply.
            contentUrl = selectedEvent.getTwitterContentUrl();

        } else {
            //No Event is selected, instead get the properties off the selected Organization
            Tenant selectedOrg = getApplicationManager().getSelectedOrg();

            if (selectedOrg == null){
                return;
            } else {
                timelineType = selectedOrg.getTwitterTimelineType();
                timelineKeyword = selectedOrg.getTwitterTimelineKeyword();
                selectedOrg.getTwitterTimelineResultsType();
                includeReplies = selectedOrg.getTwitterTimelineIncludeReplies();
                includeRetweets = selectedOrg.getTwitterTimelineIncludeRetweets();
            }
        }


        // A search or user timeline needs both a type and a keyword; if either is empty the
        // content URL is used instead, and if that is empty too the views stay as they were and
        // hasLoaded is not set.
        if (TextUtils.isEmpty(timelineType) || TextUtils.isEmpty(timelineKeyword)) {
            //Fall back to using the contentUrl

            if (TextUtils.isEmpty(contentUrl)){
                //Nothing to show, this organisation does not define either
            } else {
                adapter = null;

                //Load the webview
                listViewRefresh.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                statusContainer.setVisibility(View.GONE);

                //Make sure to use the correct User Agent
                Map<String, String> headers = new HashMap<String, String>();
                // Sends the app's user-agent string and the device API level as request headers
                // with the page load.
                headers.put("User-Agent", getString(R.string.UserAgentString));
                headers.put("X-Android-Version", String.valueOf(Build.VERSION.SDK_INT));
                webView.loadUrl(contentUrl, headers);
                hasLoaded = true;
            }

            return;
        }

        // The list is shown before the adapter is built; a type other than search or user keeps
        // this view with no new adapter and leaves hasLoaded unchanged.
        listViewRefresh.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        statusContainer.setVisibility(View.GONE);

        try {
            // Type matching ignores case, so "Search" and "SEARCH" both choose the search
            // timeline, with the keyword used as the query, for example "#conf".
            if (timelineType.equalsIgnoreCase("search")) {
                //Use the keyword as the search query
                SearchTimeline searchTimeline = new SearchTimeline.Builder()
                        .query(timelineKeyword)
                        .build();

                adapter = new TweetTimelineListAdapter(getActivity(), searchTimeline);
                listView.setAdapter(adapter);
                hasLoaded = true;

            } else if (timelineType.equalsIgnoreCase("user")) {
                if (TextUtils.isEmpty(timelineKeyword)){
                    return;
                }

                //Use the username
                final String screenName = timelineKeyword.replace("@", ""); //Ensure we remove the '@'

                // Unset flags default to true, so replies and retweets are included unless the
                // settings turn them off.
                if (includeReplies == null) {
                    includeReplies = true;
                }

                if (includeRetweets == null) {
                    includeRetweets = true;
                }

                UserTimeline userTimeline = new UserTimeline.Builder()
                        .screenName(screenName)
                        .includeReplies(includeReplies)
                        .includeRetweets(includeRetweets)
                        .build();

                adapter = new TweetTimelineListAdapter(getActivity(), userTimeline);
                listView.setAdapter(adapter);
                hasLoaded = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to load tweets: " + e.getMessage());

            if (e.getMessage() == null) {
                e.printStackTrace();
            }

            // Clearing hasLoaded makes the next onResume try the whole load again.
            hasLoaded = false;
        }
    }
}
