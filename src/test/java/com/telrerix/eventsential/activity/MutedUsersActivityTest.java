/*
 * Tests unmuting a user from the muted-users list. Alice signs in, Carol is put on her muted list
 * on the server, and the list is pulled into the local database before the activity is built from
 * it. Tapping the row and confirming the yes/no prompt must empty the list at once and leave no
 * active muted record locally. The server is then polled until its list shows Carol as no longer
 * active.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.MutedUser;
import com.telrerix.eventsential.greendao.dao.MutedUserDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MutedUsersActivityTest {

    /**
     * One StubServer is shared by the class and reset before each test.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
    }

    @Test
    public void unmutingRemovesTheUserFromTheListAndTheServersList() throws Exception {
        final ApplicationManager app = ApplicationManager.getInstance();
        ESAccountManager accounts = ESAccountManager.getInstance();
        assertTrue(accounts.login(app, "alice@example.com", "alice-pass1", null).success);
        // Alice's bearer token is reused for the direct server calls, both the setup here and the
        // final poll.
        final String token = accounts.getToken(app, false).getToken();
        // Carol is muted on the server only; the pull on the next line copies the list into the
        // local database.
        NetworkDelegate.getInstance().updateSocialMutedUsers(app, token,
                Collections.singletonList(new MutedUser("u-carol", "Carol Chen", true, new Date(), false)));
        // The pull must finish before the activity is built, or the list would not hold Carol's
        // row.
        assertTrue(accounts.pullMutedUsersFromAPI(app).success);

        MutedUsersActivity activity = Robolectric.buildActivity(MutedUsersActivity.class,
                new Intent(app, MutedUsersActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());

        // A row tap opens the yes/no prompt, which is shown only after the main looper runs.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again runs the confirmation, so the list and the database are updated before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getAdapter().getCount());
        // Only active records are counted, so Carol's record may remain locally as long as it is
        // inactive.
        assertEquals(0, app.getDaoSession().getMutedUserDao().queryBuilder()
                .where(MutedUserDao.Properties.IsActive.eq(Boolean.TRUE)).count());
        // The server update runs in the background; the poll ends once the server's list holds one
        // entry whose isActive is false, so Carol is kept on the list as an inactive entry.
        Jobs.waitFor("the unmute on the server", () -> {
            JSONArray muted = new JSONObject((String) NetworkDelegate.getInstance().getSocialMutedUsers(app, token).data)
                    .getJSONArray("mutedUsers");
            return muted.length() == 1 && !muted.getJSONObject(0).getBoolean("isActive");
        });
    }
}
