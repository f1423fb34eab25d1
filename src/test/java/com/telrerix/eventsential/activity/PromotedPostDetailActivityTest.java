/*
 * One Robolectric test checking that a promoted-posts dashboard card opens that post's detail
 * screen. After signing in and opening an event on the stub server, it loads the stored dashboard
 * item with the promoted-posts id and builds its card through DashboardItemPagerAdapter inside a
 * bare Activity. It then clicks the card, builds PromotedPostDetailActivity from the recorded
 * intent, and checks the action bar title and the HTML loaded into the WebView.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.adapter.DashboardItemPagerAdapter;
import com.telrerix.eventsential.greendao.DashboardItem;
import com.telrerix.eventsential.greendao.dao.DashboardItemDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromotedPostDetailActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 201L);
    }

    @Test
    public void thePostOfAPromotedCardShows() {
        // The query matches both the event id and the promoted-posts item id, so the list holds
        // just the card under test at position 0.
        List<DashboardItem> items = new ArrayList<>(app.getDaoSession().getDashboardItemDao().queryBuilder().where(
                DashboardItemDao.Properties.EventId.eq(201L), DashboardItemDao.Properties.Id.eq("dashboard://org.eventsential.PromotedPosts")).list());
        // A bare Activity hosts the card, so the intent the click starts is recorded on that
        // activity's shadow.
        Activity dashboard = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout card = (FrameLayout) new DashboardItemPagerAdapter(dashboard, items, 600).instantiateItem(new FrameLayout(dashboard), 0);
        card.findViewById(R.id.card).performClick();

        // The click must start the promoted-post detail screen and not some other screen.
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PromotedPostDetailActivity.class.getName(), opened.getComponent().getClassName());
        PromotedPostDetailActivity post = Robolectric.buildActivity(PromotedPostDetailActivity.class, opened).setup().get();

        assertEquals("Lunch on the terrace", post.getSupportActionBar().getTitle());
        WebView body = post.findViewById(R.id.webView);
        // The body is loaded with loadDataWithBaseURL, and its HTML must contain the post's text.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Five food trucks serve lunch"));
    }
}
