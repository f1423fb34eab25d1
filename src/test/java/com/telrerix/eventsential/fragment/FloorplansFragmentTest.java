/*
 * Robolectric tests cover the maps screen of event 101 against a class-wide StubServer: a
 * downloaded map opens through the app's file provider, and an online map opens in WebViewActivity
 * by URL. A map marked inactive while the screen is paused must be gone after resume. A
 * FloorplanActivity built directly from the intent the exhibitors list would send must pick the
 * hall map and add the exhibitor's booth to its URL. setUp also waits for map 1501's file, since
 * the first test depends on it.
 */
package com.telrerix.eventsential.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.FloorplanActivity;
import com.telrerix.eventsential.activity.SignedIn;
import com.telrerix.eventsential.activity.WebViewActivity;
import com.telrerix.eventsential.greendao.Floorplan;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FloorplansFragmentTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
        Jobs.settle();
        // Map 1501 counts as ready only once it is stored and has a file path; the first test
        // expects a local content URI for it, not an online address.
        Jobs.waitFor("the static map downloaded", () -> app.getDaoSession().getFloorplanDao().load(1501L) != null
                && app.getDaoSession().getFloorplanDao().load(1501L).getFilePath() != null);
    }

    @Test
    public void aDownloadedMapOpensThroughTheFileProviderAndAnOnlineMapInTheWebView() {
        EventMainActivity main = Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class)
                .putExtra("EventID", 101L).putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://maps")).setup().get();
        ListView maps = main.findViewById(R.id.floorplansListView);
        // The event has three maps; the downloaded one sits at position 2 and the online hall maps
        // come first.
        assertEquals(3, maps.getAdapter().getCount());

        // The downloaded image opens with ACTION_VIEW on a file-provider content URI, the PNG
        // type, and a read grant so the viewing app can open the file.
        maps.performItemClick(maps.getAdapter().getView(2, null, maps), 2, 2);
        Intent image = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("content://com.telrerix.eventsential.fileprovider/maps/1501_map-1501.png", image.getDataString());
        assertEquals("image/png", image.getType());
        assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Position 0 is online hall 7001, opened in WebViewActivity with its URL as an extra.
        maps.performItemClick(maps.getAdapter().getView(0, null, maps), 0, 0);
        Intent online = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), online.getComponent().getClassName());
        assertEquals("https://maps.northwind.example/hall/7001", online.getStringExtra("URL"));
    }

    @Test
    public void aMapWithdrawnWhileTheScreenIsAwayIsGoneOnReturn() {
        ActivityController<EventMainActivity> controller = Robolectric.buildActivity(EventMainActivity.class, new Intent(app, EventMainActivity.class)
                .putExtra("EventID", 101L).putExtra("ContextEventID", 101L).putExtra("SelectedItemHref", "screen://maps")).setup();
        ListView maps = controller.get().findViewById(R.id.floorplansListView);
        assertEquals(3, maps.getAdapter().getCount());

        // Floorplan 1502 is made inactive directly in the DAO between pause and resume; resume
        // must query again for the count to drop from three to two.
        controller.pause();
        Floorplan hall = app.getDaoSession().getFloorplanDao().load(1502L);
        hall.setIsActive(false);
        app.getDaoSession().getFloorplanDao().update(hall);
        controller.resume();
        assertEquals(2, maps.getAdapter().getCount());
        // With 1502 withdrawn, the first row is the other hall map, 7002, and its title goes along
        // with the URL.
        maps.performItemClick(maps.getAdapter().getView(0, null, maps), 0, 0);
        Intent online = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("https://maps.northwind.example/hall/7002", online.getStringExtra("URL"));
        assertEquals("Exhibit Hall B", online.getStringExtra("Title"));
    }

    @Test
    public void anExhibitorsBoothIsHighlightedOnTheHallMapPicked() {
        // Exhibitor 1301 is flagged first so it is on My list, as the intent below assumes.
        app.updateExhibitorFlag(1301L, 101L, 1);
        // As the exhibitors' list sends it for the exhibitors on My list, whose booths are on two maps.
        Intent intent = new Intent(app, FloorplanActivity.class).putExtra("FloorplanType", "Exhibitors").putExtra("MapFilter", 1)
                .putExtra("MapIds", new String[] {"7001", "7002"}).putExtra("ExhibitorID", new long[] {1301L});
        FloorplanActivity activity = Robolectric.buildActivity(FloorplanActivity.class, intent).setup().get();
        ListView maps = activity.findViewById(R.id.floorplanListView);
        // There are two rows, one for each entry in MapIds.
        assertEquals(2, maps.getAdapter().getCount());

        maps.performItemClick(maps.getAdapter().getView(0, null, maps), 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Picking hall 7001 must add booth A12, the flagged exhibitor's booth on that hall, to the
        // map URL.
        assertEquals("https://maps.northwind.example/hall/7001?booths=A12", opened.getStringExtra("URL"));

        // Building the web activity from that same intent checks that the URL reaches the WebView
        // unchanged.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
        assertEquals("https://maps.northwind.example/hall/7001?booths=A12",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
