/*
 * Follows an event's news feed from the event details page to one item's web page, then checks how
 * that page handles its links. setUp opens event 101 and waits until feed information 1604 is
 * stored. Robolectric only records the Intents that activities start, so each next screen is built
 * from the Intent the previous one captured: event main, feed, item detail, then web view. The
 * final checks call the web view's client directly to see which links stay in the view and which
 * are sent to the browser.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = ApplicationManager.getInstance();
        // Opening the event stores its information items in the background; the feed row exists
        // only once item 1604 has been stored.
        SignedIn.openEvent(app, 101L);
        Jobs.waitFor("the event's news feed", () -> app.getDaoSession().getInformationDao().load(1604L) != null);
    }

    @Test
    public void listsTheServersFeedAndOpensAnItemsPageInTheWebViewOrItsVideoInTheBrowser() {
        // The event's details page lists the feed among its information items.
        Intent open = new Intent(app, EventMainActivity.class).putExtra("EventID", 101L).putExtra("ContextEventID", 101L)
                .putExtra("SelectedItemHref", "screen://event-details");
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, open).setup().get();
        row(main.findViewById(R.id.eventInfoContainer), "Association News").performClick();
        Intent feedIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedActivity.class.getName(), feedIntent.getComponent().getClassName());

        // Built from the captured Intent, so the feed screen gets exactly the extras the details
        // row sent.
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, feedIntent).setup().get();
        assertEquals("Association News", feed.getSupportActionBar().getTitle().toString());
        ListView items = feed.findViewById(R.id.feedListView);
        // The feed holds two items; the first one is used below.
        assertEquals(2, items.getAdapter().getCount());
        // The row view, its position and its id are all passed so the list's click listener runs
        // as if the row had been tapped.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Intent itemIntent = shadowOf(feed).getNextStartedActivity();
        assertEquals(FeedItemDetailActivity.class.getName(), itemIntent.getComponent().getClassName());

        FeedItemDetailActivity item = Robolectric.buildActivity(FeedItemDetailActivity.class, itemIntent).setup().get();
        assertEquals("Summit keynote announced", ((TextView) item.findViewById(R.id.title)).getText().toString());
        // The anchored link button starts WebViewActivity for the item's link.
        item.findViewById(R.id.anchoredLinkButton).performClick();
        Intent pageIntent = shadowOf(item).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), pageIntent.getComponent().getClassName());

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, pageIntent).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The web view has loaded the item's link, checked through Robolectric's record of the
        // last loaded URL.
        assertEquals("https://www.northwind.example/news/keynote", shadowOf(web).getLastLoadedUrl());
        // Links within the page: the association's stay in the web view, a video goes to the browser.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the web view load the association's own link itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.northwind.example/news"));
        // true means the client has handled the video link, and the started ACTION_VIEW Intent
        // below shows how.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.youtube.com/watch?v=nwsummit"));
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.youtube.com/watch?v=nwsummit", browser.getDataString());
    }

    /**
     * Returns the first direct child of rows whose R.id.text view shows exactly the given name;
     * children with no such view are skipped. If no child matches, it throws an AssertionError
     * naming the row, which fails the test.
     */
    private static View row(ViewGroup rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.text);
            if (text != null && name.contentEquals(text.getText())) return rows.getChildAt(i);
        }
        throw new AssertionError("No row " + name);
    }
}
