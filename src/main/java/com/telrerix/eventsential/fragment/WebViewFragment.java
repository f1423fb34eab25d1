/*
 * Shows one piece of content in an embedded WebView, either a remote URL or an HTML string.
 * onCreate picks the content from the fragment arguments or from the shared ContentStash
 * singleton. onCreateView sets up the WebView and its callbacks, then calls loadContent, which
 * loads the URL, shows an offline status panel, or renders the HTML. updateViewState is the one
 * place that swaps the WebView for the status panel and records viewState, which the options menu
 * and the retry tap read later. The url, textContent and fileMimeType fields are shared between
 * the lifecycle methods and the WebView callbacks.
 */
package com.telrerix.eventsential.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.model.ContentStash;
import com.telrerix.eventsential.model.FeedItem;
import com.telrerix.eventsential.util.Tools;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends BaseFragment {
    private static final String TAG = "WebViewFragment";

    private String contentType = null;
    /**
     * When url is non-empty, loadContent loads it and textContent is never shown.
     */
    private String url = null;
    private String textContent = null;
    private String title = null;
    /**
     * Set by the download listener just before switching to DOWNLOAD so the notice can name the
     * kind of file; null keeps the generic wording.
     */
    private String fileMimeType = null;
    private ViewState viewState = ViewState.WEBVIEW;
    private Menu menu = null;

    private WebView webView;
    private LinearLayout statusContainer;
    private TextView statusText;
    private ImageView statusIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read fragment arguments
        Bundle args = this.getArguments();
        if (args != null) {
            title = args.getString("Title");
            // An empty or missing type takes the else branch, where URL and Content come straight
            // from the arguments. A non-empty type other than the three below sets neither field,
            // so loadContent goes to the HTML branch with textContent null.
            contentType = args.getString("ContentType");
            if(!TextUtils.isEmpty(contentType)) {
                if (contentType.equals("URL")) {
                    url = args.getString("URL");
                } else if (contentType.equals("HTML")) {
                    // Reads whatever text blob ContentStash holds at this moment, so the caller
                    // has to store it there before this fragment is created.
                    textContent = ContentStash.getInstance().getActiveTextBlob();
                } else if (contentType.equals("FeedItem")) {
                    FeedItem feedItem = ContentStash.getInstance().getActiveFeedItem();
                    if(feedItem != null) {
                        this.title = feedItem.getTitle();
                        // The link is used only when IsLink is true and the item's link is
                        // non-empty. For example, IsLink true with an empty link still falls back
                        // to the item's content, with url cleared.
                        if (args.getBoolean("IsLink", false) && !TextUtils.isEmpty(feedItem.getLink())) {
                            url = feedItem.getLink();
                        } else {
                            textContent = feedItem.getContent();
                            url = null;
                        }
                    }
                }
            } else {
                // No content type: URL and raw content are passed directly
                url = args.getString("URL");
                textContent = args.getString("Content");
            }
        }

        // Add options menu for opening as external URL where applicable
        this.setHasOptionsMenu(!TextUtils.isEmpty(url) && !url.startsWith("file:///"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, a bare View is returned and loadContent never runs; webView stays
        // null, so canGoBack returns false.
        if (container == null) {
            return new View(this.getActivity());
        }

        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.requestFocus(View.FOCUS_DOWN);
        // Settings are applied before loadContent runs at the end of this method, so the first
        // load already has them.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        statusContainer = (LinearLayout) rootView.findViewById(R.id.statusContainer);
        statusText = (TextView) rootView.findViewById(R.id.statusText);
        statusIcon = (ImageView) rootView.findViewById(R.id.statusIcon);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The mime type is saved first because updateViewState(DOWNLOAD) reads it to word
                // the notice. The download itself goes to whichever app handles ACTION_VIEW, and
                // this url parameter shadows the field.
                fileMimeType = mimetype;
                updateViewState(ViewState.DOWNLOAD);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("file:///")) {
                    // Load local content in WebView
                    view.loadUrl(url);
                    return true;
                } else if(url.contains("://") && url.startsWith("x-")) {
                    // Custom x- schemes are not supported
                    Toast.makeText(getActivity(), R.string.ErrorMissingFeature, Toast.LENGTH_SHORT).show();
                    return true;
                } else if(Tools.shouldOpenUrlInExternalBrowser(url)) {
                    Uri webPage = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                    startActivity(intent);
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e(TAG, "Received SSL error: " + error.getPrimaryError());
                Toast.makeText(view.getContext(), R.string.SSLCertificateError, Toast.LENGTH_LONG).show();
                // Cancelling the handler stops the load of the page with the certificate error;
                // the user sees only the toast.
                handler.cancel();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (getActivity() != null) {
                    getActivity().setProgress(progress * 100); // activity progress runs 0-10000, WebView progress 0-100
                }
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus is requested on touch down and up when missing. Returning false still
                // passes the event on to the WebView, so scrolling and taps keep working.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            Log.v(TAG, "Requesting focus");
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        loadContent();
        return rootView;
    }

    /**
     * Example: a non-empty url while online switches to WEBVIEW and sends X-Android-Version as the
     * SDK level, such as "23" on API 23. The same url offline shows the DISCONNECTED panel without
     * touching the WebView. An empty url renders textContent as text/html.
     */
    private void loadContent() {
        if(!TextUtils.isEmpty(url)) {
            if(getApplicationManager().isOnline()) {
                updateViewState(ViewState.WEBVIEW);
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("X-Android-Version", String.valueOf(Build.VERSION.SDK_INT));
                webView.loadUrl(url, extraHeaders);
            } else {
                updateViewState(ViewState.DISCONNECTED);
            }
        } else {
            updateViewState(ViewState.WEBVIEW);
            String html = Tools.limitHtmlImageWidth(textContent);
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Returns without recording the new state while detached, because getString and getResources
     * below need an attached activity.
     */
    private void updateViewState(ViewState newState) {
        if(getActivity() == null) {
            return;
        }

        viewState = newState;

        switch(viewState) {
            case WEBVIEW:
                webView.setVisibility(View.VISIBLE);
                statusContainer.setVisibility(View.GONE);
                break;

            case DOWNLOAD:
                String message = getString(R.string.WebViewFileDownloadNotice);
                if(fileMimeType == null) {
                    statusText.setText(message);
                } else if(fileMimeType.equals("application/pdf")){
                    statusText.setText(message.replace("file", "PDF"));
                } else if(fileMimeType.startsWith("image/")){
                    statusText.setText(message.replace("file", "image"));
                } else if (fileMimeType.startsWith("text/")){
                    statusText.setText(message.replace("file", "document"));
                } else if (fileMimeType.startsWith("video/")){
                    statusText.setText(message.replace("file", "video"));
                } else if (fileMimeType.startsWith("audio/")){
                    statusText.setText(message.replace("file", "audio file"));
                } else {
                    statusText.setText(message);
                }
                statusText.setTextColor(getBrandingColor());
                Drawable downloadDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.bg_download);
                DrawableCompat.wrap(downloadDrawable);
                DrawableCompat.setTint(downloadDrawable, getBrandingColor());
                statusIcon.setImageDrawable(downloadDrawable);
                // Removes the retry listener a previous DISCONNECTED state may have set, so
                // tapping the download notice does not reload.
                statusContainer.setOnClickListener(null);

                // Show status view
                webView.setVisibility(View.GONE);
                statusContainer.setVisibility(View.VISIBLE);
                break;

            case DISCONNECTED:
                statusText.setText(R.string.WebViewNoConnectionNotice);
                statusText.setTextColor(getResources().getColor(R.color.MaterialDisabledTextColor));
                Drawable errorDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.bg_error);
                DrawableCompat.wrap(errorDrawable);
                DrawableCompat.setTint(errorDrawable, getResources().getColor(R.color.MaterialDisabledTextColor));
                statusIcon.setImageDrawable(errorDrawable);
                // The tap retries only when online; while still offline it does nothing and the
                // panel stays.
                statusContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getApplicationManager().isOnline()) {
                            // Refresh content
                            statusContainer.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                            loadContent();
                        }
                    }
                });

                // Show status view
                webView.setVisibility(View.GONE);
                statusContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onDestroy() {
        if(webView != null) {
            // Loading about:blank stops the current page before the reference is dropped; with
            // webView null, canGoBack and goBack do nothing afterwards.
            webView.loadUrl("about:blank");
            webView = null;
        }

        super.onDestroy();
    }

    public boolean canGoBack() {
        // Returns false while the status panel is showing (DOWNLOAD or DISCONNECTED), even if the
        // WebView has history.
        return webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack();
    }

    public void goBack() {
        if(canGoBack()) webView.goBack();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.webview, menu);
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh while offline always switches to DISCONNECTED. While online, it reloads a URL
        // page in WEBVIEW, leaves HTML content alone, runs loadContent again from DISCONNECTED and
        // does nothing in DOWNLOAD.
        if (item.getItemId() == R.id.refresh) {
            if (!getApplicationManager().isOnline()) {
                updateViewState(ViewState.DISCONNECTED);
            } else {
                if (viewState == ViewState.WEBVIEW) {
                    if (!TextUtils.isEmpty(url)) webView.reload();
                } else if (viewState == ViewState.DISCONNECTED) {
                    loadContent();
                }
            }
            return true;
        } else if (item.getItemId() == R.id.openInBrowser) {
            // Opens the page externally only while a URL page is on screen; in other states the
            // item is still consumed.
            if (viewState == ViewState.WEBVIEW && !TextUtils.isEmpty(url)) {
                Uri webPage = Uri.parse(url);
                startActivity(new Intent(Intent.ACTION_VIEW, webPage));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * WEBVIEW shows the WebView; DOWNLOAD and DISCONNECTED hide it and show the status panel
     * instead.
     */
    private enum ViewState { WEBVIEW, DOWNLOAD, DISCONNECTED }
}
