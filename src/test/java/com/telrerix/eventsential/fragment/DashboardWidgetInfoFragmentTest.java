/*
 * Checks that the widget dashboard screen's get-started button opens a WebViewActivity showing a
 * bundled help page under the widget-instructions title. The test clicks the button, takes the
 * intent Robolectric recorded, builds the page activity from it, and checks the loaded URL, that
 * the asset exists, and the action bar title.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.OrgHome;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.OrgMainActivity;
import com.telrerix.eventsential.activity.WebViewActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class DashboardWidgetInfoFragmentTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void showsTheWidgetInstructionsPage() throws Exception {
        ApplicationManager app = ApplicationManager.getInstance();
        // The organization has to be downloaded before OrgHome.open can show one of its screens.
        OrgHome.download(app, 1L);
        OrgMainActivity org = OrgHome.open(app, 1L, "screen://widget-dashboard");

        org.findViewById(R.id.getStarted).performClick();
        // Robolectric records the started activity instead of launching it, so the test builds the
        // page itself from this intent.
        Intent instructions = shadowOf(org).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), instructions.getComponent().getClassName());

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, instructions).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help_html/widget_installation_instructions.html", url);
        // Stripping the prefix leaves the path relative to the assets root, here
        // help_html/widget_installation_instructions.html, which is the form AssetManager.open
        // takes.
        try (InputStream asset = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // read returns -1 on an empty stream, so this shows the asset holds at least one byte.
            assertEquals(true, asset.read() >= 0);
        }
        assertEquals(org.getString(R.string.WidgetInstructionsTitle), page.getSupportActionBar().getTitle().toString());
    }
}
