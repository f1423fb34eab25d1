/*
 * Displays one FeedItem: its title, its timestamp, and either its summary or its content, plus
 * buttons that open the full content or its link in WebViewActivity. The item comes from setItem.
 * loadDetails renders it immediately if the fragment is user-visible, and again on every onResume.
 * The summary takes priority over the content, and each is shown in a WebView when marked as HTML
 * or in a scrolling TextView otherwise. Both buttons pass the item through ContentStash, as
 * FeedFragment does for its detail activity.
 */
package com.telrerix.eventsential.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.WebViewActivity;
import com.telrerix.eventsential.model.ContentStash;
import com.telrerix.eventsential.model.FeedItem;
import com.telrerix.eventsential.util.Tools;

import java.text.DateFormat;
import java.util.TimeZone;

public class FeedItemDetailFragment extends BaseFragment
{
    private static final String TAG = "FeedItemDetFrag";

    private FeedItem item = null;
    private TextView title;
    private TextView timestamp;
    private ScrollView textContentScrollView;
    private TextView textContent;
    private AppCompatButton detailsButton;
    private AppCompatButton linkButton;
    private RelativeLayout outerContainer;
    private WebView webView;


    public FeedItemDetailFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment adds no options-menu items.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // With no container, no views are looked up, so later calls that use them need a real
            // container.
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.fragment_feeditemdetail, container, false);
        outerContainer = (RelativeLayout) view.findViewById(R.id.container);
        title = (TextView) view.findViewById(R.id.title);
        timestamp = (TextView) view.findViewById(R.id.timestamp);
        textContentScrollView = (ScrollView) view.findViewById(R.id.summaryScrollView);
        textContent = (TextView) view.findViewById(R.id.summary);
        webView = (WebView) view.findViewById(R.id.webView);
        detailsButton = (AppCompatButton) view.findViewById(R.id.anchoredDetailsButton);
        linkButton = (AppCompatButton) view.findViewById(R.id.anchoredLinkButton);

        // JavaScript, DOM storage and zoom are set once per view, so every item loaded later
        // inherits them.
        webView.setVisibility(View.VISIBLE);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();

        loadDetails();
    }

    /**
     * Can be called repeatedly for different items. Each call resets every content view and button
     * before showing the current item.
     */
    public void loadDetails() {
        if (getActivity() == null) {
            return;
        }

        if (item == null) {
            Log.e(TAG, "Failed to load feed item");
            // The toast appears only on phones; in tablet mode the empty pane is just hidden.
            if (!getApplicationManager().isTabletMode() && getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_SHORT).show();
            }
            outerContainer.setVisibility(View.GONE);
            return;
        }

        // Same format as the feed rows: medium date, short time, default time zone.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        df.setTimeZone(TimeZone.getDefault());

        // Sets the WebView background to the material background colour.
        webView.setBackgroundColor(ContextCompat.getColor(
                getActivity(), R.color.MaterialBackgroundColor));

        // Load
        outerContainer.setVisibility(View.VISIBLE);
        title.setText(item.getTitle());
        if (item.getPublishDate() != null && item.getPublishDate().getTime() > 0) {
            timestamp.setText(df.format(item.getPublishDate()));
            timestamp.setVisibility(View.VISIBLE);
        } else {
            timestamp.setVisibility(View.GONE);
        }
        
        boolean hasSummary = !TextUtils.isEmpty(item.getSummary());
        boolean hasContent = !TextUtils.isEmpty(item.getContent());
        boolean hasLink = !TextUtils.isEmpty(item.getLink());
        boolean showDetailsButton = false;
        boolean showLinkButton = false;
        
        // Hiding everything first means a reused fragment never keeps the previous item's WebView,
        // text or buttons visible.
        textContentScrollView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        detailsButton.setVisibility(View.GONE);
        linkButton.setVisibility(View.GONE);
        
        if (hasSummary) {
            if (item.isSummaryHtml()) {
                webView.setVisibility(View.VISIBLE);
                // A null base URL with type "text/html" and UTF-8. The summary first goes through
                // Tools.limitHtmlImageWidth.
                webView.loadDataWithBaseURL(
                        null,
                        Tools.limitHtmlImageWidth(item.getSummary()),
                        "text/html",
                        "UTF-8",
                        null);
            } else {
                textContent.setText(item.getSummary());
                textContentScrollView.setVisibility(View.VISIBLE);
            }
            // When both exist, the summary is shown and the content is reached through the details
            // button. For example, a plain summary with HTML content shows the text view and the
            // details button.
            if (hasContent) {
                showDetailsButton = true;
            }
        } else {
            // With no summary, the content is shown directly and no details button appears.
            if (hasContent) {
                if (item.isContentHtml()) {
                    webView.setVisibility(View.VISIBLE);
                    webView.loadDataWithBaseURL(
                            null,
                            Tools.limitHtmlImageWidth(item.getContent()),
                            "text/html",
                            "UTF-8",
                            null);

                } else {
                    textContent.setText(item.getContent());
                    textContentScrollView.setVisibility(View.VISIBLE);
                }
            }
        }

        // The link button depends only on a non-empty link, whatever the summary or content.
        if (hasLink) {
            showLinkButton = true;
        }

        if (showDetailsButton) detailsButton.setVisibility(View.VISIBLE);
        if (showLinkButton) linkButton.setVisibility(View.VISIBLE);
        // The listeners and branding tints are set even on hidden buttons, so they are ready if a
        // later item shows them.
        detailsButton.setOnClickListener(detailsListener);
        linkButton.setOnClickListener(openLinkListener);
        detailsButton.setSupportBackgroundTintList(Tools.getPressableColorStateList(getBrandingColor()));
        linkButton.setSupportBackgroundTintList(Tools.getPressableColorStateList(getBrandingColor()));
    }

    /**
     * Stashes the item and opens WebViewActivity with only the "FeedItem" content type and the
     * title.
     */
    private View.OnClickListener detailsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContentStash.getInstance().setActiveFeedItem(item);
            Intent i = new Intent(getActivity(), WebViewActivity.class);
            i.putExtra("ContentType", "FeedItem");
            i.putExtra("Title", item.getTitle());
            startActivity(i);
        }
    };

    private View.OnClickListener openLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks the link again at click time; the extra IsLink flag tells WebViewActivity to
            // open the link rather than the content.
            if (!TextUtils.isEmpty(item.getLink())) {
                ContentStash.getInstance().setActiveFeedItem(item);
                Intent i = new Intent(getActivity(), WebViewActivity.class);
                i.putExtra("ContentType", "FeedItem");
                i.putExtra("Title", item.getTitle());
                i.putExtra("IsLink", true);
                startActivity(i);
            }
        }
    };

    /**
     * Stores the item even when the view is not showing it; if the fragment is not user-visible,
     * onResume renders it later.
     */
    public void setItem(FeedItem item) {
        this.item = item;
        if (getUserVisibleHint()) {
            loadDetails();
        }
    }
}
