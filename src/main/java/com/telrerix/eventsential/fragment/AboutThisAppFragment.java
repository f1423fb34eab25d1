package com.telrerix.eventsential.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.util.Analytics;

import java.io.InputStream;

/**
 * Shows the About page in a WebView, built from a raw HTML resource picked by product flavor, with
 * its placeholders filled in before display.
 */
public class AboutThisAppFragment extends BaseFragment {
  private static final String TAG = "AboutThisAppFragment";

  private WebView wv;
  private String productFlavor = "Engagefully";

  /* Lifecycle */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);  // This should always be first.

    setHasOptionsMenu(false);  // onCreateOptionsMenu will be called only if specifically set here.

    // Set member variables based on fragment arguments
    Bundle args = getArguments();
    if (args != null) {
      // Without arguments or the key, the flavor stays "Engagefully". Only "Eventsential" (any
      // case) selects the other HTML resource and feedback domain.
      productFlavor = args.getString("ProductFlavor", "Engagefully");
    }
  }

  /**
   * Called once the fragment is ready to be displayed (but before it actually is).
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (container == null) {
      // Return an empty view whenever a parent is returned as null.
      return new View(getActivity());
    }

    View view = inflater.inflate(R.layout.fragment_webview, container, false);

    wv = (WebView)view.findViewById(R.id.webView);

    try {
      // Read in the text file from the raw resources directory.
      InputStream inputStream = this.getResources().openRawResource(productFlavor.equalsIgnoreCase("Eventsential") ? R.raw.about_eventsential : R.raw.about_engagefully);
      byte[] b = new byte[inputStream.available()];
      inputStream.read(b);
      String html = new String(b);
      inputStream.close();

      // Insert the dynamic data into the HTML string.
      html = html.replace("{AppName}",  getString(R.string.app_name));
      String domain = productFlavor.equalsIgnoreCase("Eventsential") ? "product-one.example" : "product-two.example";
      String feedbackAddress = "{email}@" + domain;
      // split takes a regex, so the dot is escaped. For example, package "com.example.app" gives
      // last segment "app", and the address becomes "appfeedback-app@" plus the domain.
      String[] packageSegments = getApplicationManager().getPackageName().split("\\.");
      if (packageSegments.length > 0) {
        String packageName = packageSegments[packageSegments.length - 1];
        feedbackAddress = feedbackAddress.replace("{email}", "appfeedback-" + packageName);
      } else {
        feedbackAddress = feedbackAddress.replace("{email}", "appfeedback");
      }
      html = html.replace("{FeedbackAddress}", feedbackAddress);
      html = html.replace("{version}", "2018.3.1 (260)");

      // The base URL lets relative links and images in the HTML resolve against assets under
      // about_html.
      wv.loadDataWithBaseURL("file:///android_asset/about_html/", html, "text/html", "utf-8", null);
    } catch (Exception e) {
      // A failure is only logged. The inflated view is still returned, with the WebView left
      // blank.
      Log.e(TAG, "Failed to load About This App text: " + e.getMessage());
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Present appropriate analytics event.
    Analytics.logEvent_aboutThisApp_opened(getApplicationManager().getSelectedOrg(), getApplicationManager().getSelectedEvent());
  }

  /**
   * The timed event is ended before super.onPause so it closes while the fragment is still
   * attached.
   */
  @Override
  public void onPause() {
    // Stop logging the About This App screen.
    FlurryAgent.endTimedEvent("About This App");

    super.onPause();
  }
  
}
