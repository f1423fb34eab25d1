/*
 * Checks the event details screen of event 101: the order of its info items, which activity and
 * extras each kind of item opens, that the update button downloads a renamed item, and the text of
 * the about page. setUp opens the event once for the test; open then shows one of its screens by
 * href, names reads the item labels in order, and click taps an item and returns the intent it
 * started.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.EventInfoDetailActivity;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.FeedActivity;
import com.telrerix.eventsential.activity.SignedIn;
import com.telrerix.eventsential.activity.WebViewActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsFragmentTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = ApplicationManager.getInstance();
        SignedIn.openEvent(app, 101L);
    }

    @Test
    public void infoItemsOpenTheirPagesAndUpdateEventDataDownloadsTheChanges() throws Exception {
        EventMainActivity main = open("screen://event-details");
        final ViewGroup items = main.findViewById(R.id.eventInfoContainer);
        // The description item comes first, labelled from resources; the other items follow in the
        // order the list must show.
        assertEquals(Arrays.asList(app.getString(R.string.EventDetailsDescriptionListItemLabel), "Accessibility", "Association News", "Hotel Block",
                "Lost and Found", "Summit News"), names(items));

        // Each kind of item opens something different: HTML content goes to the WebView with
        // ContentType HTML, a link item passes its URL, a feed item opens FeedActivity with its
        // info id, and a plain item opens EventInfoDetailActivity.
        Intent html = click(main, items, "Accessibility");
        assertEquals(WebViewActivity.class.getName(), html.getComponent().getClassName());
        assertEquals("HTML", html.getStringExtra("ContentType"));
        Intent page = click(main, items, "Hotel Block");
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.northwind.example/hotels", page.getStringExtra("URL"));
        Intent feed = click(main, items, "Summit News");
        assertEquals(FeedActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals(1608L, feed.getLongExtra("InfoID", 0));
        Intent detail = click(main, items, "Lost and Found");
        assertEquals(EventInfoDetailActivity.class.getName(), detail.getComponent().getClassName());
        EventInfoDetailActivity info = Robolectric.buildActivity(EventInfoDetailActivity.class, detail).setup().get();
        assertEquals("Lost and Found", info.getSupportActionBar().getTitle().toString());
        WebView body = info.findViewById(R.id.webView);
        // The detail body is loaded with loadDataWithBaseURL, so its text is read from that call's
        // data.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Ask at the registration desk."));

        // The server renames item 1605 before the update button is tapped, so the new name can
        // only come from the download the button starts.
        server.post("__change-item", "{\"eventID\": 101, \"id\": 1605, \"name\": \"Accessibility and Quiet Rooms\"}");
        main.findViewById(R.id.eventDataUpdate).performClick();
        // The download finishes in the background, so names is read again on each check instead of
        // once.
        Jobs.waitFor("the update", () -> names(items).contains("Accessibility and Quiet Rooms"));

        // The about screen shows its text with loadDataWithBaseURL too, so the check reads that
        // call's data.
        EventMainActivity about = open("screen://about");
        WebView aboutPage = about.findViewById(R.id.webView);
        assertTrue(shadowOf(aboutPage).getLastLoadDataWithBaseURL().data.contains("2018.3.1 (260)"));
    }

    private EventMainActivity open(String href) {
        return Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class).putExtra("EventID", 101L)
                .putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", href)).setup().get();
    }

    private static List<String> names(ViewGroup items) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            names.add(((TextView) items.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    /**
     * Every row with the matching label is clicked, since the loop does not stop at the first
     * match; the intent of the next started activity is returned, or null if no row matched.
     */
    private static Intent click(EventMainActivity main, ViewGroup items, String name) {
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) row.performClick();
        }
        return shadowOf(main).getNextStartedActivity();
    }
}
