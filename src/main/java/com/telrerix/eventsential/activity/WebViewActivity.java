/*
 * Displays web content in a WebViewFragment. The content type comes from the ContentType extra or,
 * when that is empty, from which extras are present; with no type the activity shows an error
 * toast and closes. The chosen type, plus the URL or the IsLink flag where they apply, is passed
 * to the fragment. An optional Title extra sets the toolbar title. Back and Up both step back
 * through the fragment's page history before leaving the activity.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.WebViewFragment;

public class WebViewActivity extends BaseActivity {

    private static final String TAG = "WebViewActivity";

    private WebViewFragment webViewFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentstub);

        // Set up the main application Toolbar
        int brandingColor = getBrandingColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ActionBar actionBar = setUpActionBar(toolbar, brandingColor, false);

        // Make sure we have content specified and determine content type
        String type = getIntent().getStringExtra("ContentType");
        String title = getIntent().getStringExtra("Title");
        // An explicit ContentType always wins. Otherwise URL is checked before Content, so an
        // intent holding both extras gives "URL"; one holding neither leaves type empty, and the
        // activity ends below.
        if (TextUtils.isEmpty(type)) {
            if (getIntent().hasExtra("URL")) {
                type = "URL";
            } else if (getIntent().hasExtra("Content")) {
                type = "HTML";
            }
        }
        if (TextUtils.isEmpty(type)) {
            Log.e(TAG, "Empty content type!");
            Toast.makeText(this, R.string.ErrorUnableToLoadItem, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Construct and add the WebView Fragment
        webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("ContentType", type);
        // Only URL and FeedItem add arguments here; any other type, including the inferred HTML,
        // passes just ContentType to the fragment.
        if (type.equals("URL")) {
            String url = getIntent().getStringExtra("URL");
            args.putString("URL", url);
        } else if (type.equals("FeedItem")) {
            boolean isLink = getIntent().getBooleanExtra("IsLink", false);
            if (isLink) {
                // Stored only when true, so the IsLink key is absent from args whenever the extra
                // is false or missing.
                args.putBoolean("IsLink", true);
            }
        }

        // Set a custom title if one was given, otherwise hide the ActionBar title
        if (actionBar != null) {
            // A literal "null" string counts as no title; in that case the title is hidden rather
            // than left showing whatever the toolbar had.
            if (!TextUtils.isEmpty(title) && !title.equals("null")) {
                actionBar.setTitle(title);
                actionBar.setDisplayShowTitleEnabled(true);
            } else {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }

        webViewFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, webViewFragment, "WebViewFragment")
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history first and only leaves the activity once there is no
        // earlier page. The null check covers an activity that finished before the fragment was
        // built.
        if (webViewFragment != null && webViewFragment.canGoBack()) {
            webViewFragment.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle clicks on the action bar Up button
        if (item.getItemId() == android.R.id.home) {
            // Back could either cause the activity to close
            // or, if there is more than one page in history,
            // go back a page
            if (webViewFragment != null && webViewFragment.canGoBack()) {
                webViewFragment.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
