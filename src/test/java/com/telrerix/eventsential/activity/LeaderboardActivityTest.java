/*
 * Checks that a leaderboard opened from the dashboard's most-liked card for event 101 takes its
 * title from that card.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.StubServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        // Alice is signed in and event 101 is opened before the leaderboard is built from the
        // extras below.
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
    }

    /** The dashboard's most-liked card opens the leaderboard under that card's title. */
    @Test
    public void theMostLikedLeaderboardIsTitledAsItsCard() {
        // id names the dashboard card, ContentType is Session, and Content is a JSON string
        // holding one session item.
        Intent mostLiked = new Intent(app, LeaderboardActivity.class)
                .putExtra("id", "dashboard://org.eventsential.leaderboard.MostLikedSession")
                .putExtra("EventID", 101L).putExtra("ContextEventID", 101L).putExtra("ContentType", "Session")
                .putExtra("Content", "{\"items\": [{\"id\": 1104, \"type\": \"Session\", \"name\": \"Hands-on Workshop: Data Pipelines\"}]}");
        LeaderboardActivity leaderboard = Robolectric.buildActivity(LeaderboardActivity.class, mostLiked).setup().get();
        // The expected title "Most liked Session" ends in the ContentType passed, Session.
        assertEquals("Most liked Session", leaderboard.getSupportActionBar().getTitle().toString());
    }
}
