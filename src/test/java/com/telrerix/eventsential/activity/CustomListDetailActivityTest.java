/*
 * Checks the detail screen for one item of a custom list. Before each test the shared stub server
 * is reset, an account is signed in and event 101 is opened, and setup waits until both items of
 * the "cl-101-sponsors" list are stored. The test then opens item 1701 and works through the
 * screen in order: it clicks the contact rows and reads the Intents the shadow activity records,
 * and reads the first row of each related-items container. It then toggles interest on a related
 * session and a related exhibitor and checks the stored levels, and finally shares the item from
 * the options menu.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.greendao.dao.CustomListItemDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomListDetailActivityTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        // The rule object is static and shared by every test in the class, so its state has to be
        // cleared here or anything posted by an earlier test would carry over.
        server.reset();
        app = SignedIn.asAlice();
        SignedIn.openEvent(app, 101L);
        // The event content arrives in the background, so without this wait the activity could be
        // built before item 1701 and its list are in the database.
        Jobs.waitFor("the sponsors", () -> app.getDaoSession().getCustomListItemDao().queryBuilder()
                .where(CustomListItemDao.Properties.ListDefinitionId.eq("cl-101-sponsors")).count() == 2);
    }

    @Test
    public void showsTheItemsContactRowsRelatedItemsAndShares() {
        // As the custom list opens a tapped item.
        Intent open = new Intent(app, CustomListDetailActivity.class).putExtra("id", 1701L);
        // setup() takes the activity through create, start and resume, so its views, action bar
        // and options menu exist before the test touches them.
        CustomListDetailActivity detail = Robolectric.buildActivity(CustomListDetailActivity.class, open).setup().get();
        assertEquals("Woodgrove Bank", detail.getSupportActionBar().getTitle().toString());

        detail.findViewById(R.id.phoneRow).performClick();
        // getNextStartedActivity removes the Intent it returns, so each click has to be read
        // before the next click or the checks would compare the wrong Intent.
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+15555550123", call.getDataString());
        detail.findViewById(R.id.emailRow).performClick();
        assertEquals("mailto:sponsors@woodgrove.example", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.websiteRow).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        // The website row opens the app's own web view screen and passes the address in the "URL"
        // extra.
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://woodgrove.example/", web.getStringExtra("URL"));

        assertEquals("Year in Review slides", firstText(detail, R.id.resourcesItemsContainer, R.id.handoutName));
        assertEquals("Opening Keynote Block", firstText(detail, R.id.sessionsItemsContainer, R.id.sessionName));
        assertEquals("Dana Diaz", firstText(detail, R.id.speakersItemsContainer, R.id.name));
        assertEquals("Adventure Works", firstText(detail, R.id.exhibitorsItemsContainer, R.id.exhibitorName));
        // Litware, under the heading of its list.
        assertEquals("Sponsors", firstText(detail, R.id.customItemsContainer, R.id.header));
        // Two children here means the list heading plus one related custom item under it.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.customItemsContainer)).getChildCount());

        // The related session has talks of its own, so its toggle asks whether to add them too.
        detail.findViewById(R.id.sessionToggle).performClick();
        // Robolectric keeps the most recently shown dialog, and this is the prompt the session
        // toggle raised.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog button, so the interest levels
        // are written before they are loaded below.
        shadowOf(Looper.getMainLooper()).idle();
        // Answering yes marks the parent session and its two talks, three ids in all, and each
        // gets interest level 1.
        for (long session : new long[] {1101L, 1102L, 1103L}) {
            assertEquals(1, app.getDaoSession().getSessionDao().load(session).getInterestLevel().intValue());
        }
        detail.findViewById(R.id.exhibitorToggle).performClick();
        // The level is read straight after the click with no idle, so the exhibitor toggle has to
        // write its value without a prompt and without posted work.
        assertEquals(1, app.getDaoSession().getExhibitorDao().load(1301L).getInterestLevel().intValue());

        Menu menu = shadowOf(detail).getOptionsMenu();
        // The share item is passed to onMenuItemSelected with the options-panel feature id, which
        // is the path a tap on that menu item takes.
        detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.share));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The started Intent is a chooser, and the ACTION_SEND Intent it offers is carried inside
        // it as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The whole shared text is the assertion message, so a failure prints it. The text must
        // begin with the item title and a newline and must name both the related session and the
        // related exhibitor.
        assertTrue(text, text.startsWith("Woodgrove Bank\n") && text.contains("Opening Keynote Block") && text.contains("Adventure Works"));
    }

    /**
     * Reads the first row of a container and returns the text of the view with the given id. If
     * the container is empty, getChildAt(0) returns null and the call fails with a
     * NullPointerException.
     */
    private static String firstText(CustomListDetailActivity detail, int container, int text) {
        View row = ((ViewGroup) detail.findViewById(container)).getChildAt(0);
        return ((TextView) row.findViewById(text)).getText().toString();
    }
}
