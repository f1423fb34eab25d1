/*
 * Tests linking a LinkedIn profile to a signed-in account. setUp signs Alice in to the app and
 * gives the LinkedIn session a token and member profile. One test installs a package record for
 * the LinkedIn app in Robolectric's package manager and clicks login. It waits for the activity to
 * finish, then checks the identity locally and on the server. The other test leaves the app
 * uninstalled and checks that a toast appears and nothing is stored.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.linkedin.platform.LISessionManager;
import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.StubServer;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.UserExternalIdentity;
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkedInLoginActivityTest {

    /**
     * One StubServer is shared by the class and reset before each test.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    private ApplicationManager app;

    @Before
    public void setUp() throws Exception {
        server.reset();
        app = ApplicationManager.getInstance();
        assertTrue(ESAccountManager.getInstance().login(app, "alice@example.com", "alice-pass1", null).success);
        // The member id and names given here are the external key and name asserted on the stored
        // identity.
        LISessionManager.getInstance(app).setSignedInMember("li-token", new JSONObject().put("id", "li-alice")
                .put("firstName", "Alice").put("lastName", "Archer").put("publicProfileUrl", "https://www.linkedin.example/in/alice"));
    }

    @Test
    public void signingInLinksTheMembersProfile() throws Exception {
        // The package record is what lets the login find the LinkedIn app; without it, as in the
        // second test, the login stops at a toast.
        PackageInfo linkedInApp = new PackageInfo();
        linkedInApp.packageName = "com.linkedin.android";
        linkedInApp.versionCode = 200;
        linkedInApp.applicationInfo = new ApplicationInfo();
        linkedInApp.applicationInfo.packageName = linkedInApp.packageName;
        // installPackage adds the record to Robolectric's package manager only for this test.
        shadowOf(app.getPackageManager()).installPackage(linkedInApp);

        final LinkedInLoginActivity activity = Robolectric.buildActivity(LinkedInLoginActivity.class,
                new Intent(app, LinkedInLoginActivity.class)).setup().get();
        activity.findViewById(R.id.loginButton).performClick();
        // The activity finishes once the link is stored, so the test waits on isFinishing before
        // reading the database.
        Jobs.waitFor("the LinkedIn link", activity::isFinishing);

        UserExternalIdentity stored = app.getDaoSession().getUserExternalIdentityDao().queryBuilder()
                .where(UserExternalIdentityDao.Properties.Auth.eq("LinkedIn")).unique();
        assertEquals("li-alice", stored.getExternalKey());
        assertEquals("Alice Archer", stored.getExternalName());

        JSONArray onServer = new JSONObject((String) NetworkDelegate.getInstance().getMyProfile(app,
                ESAccountManager.getInstance().getToken(app, false).getToken()).data).getJSONArray("externalIdentities");
        // Exactly one identity exists on the server, so the link was stored once.
        assertEquals(1, onServer.length());
        assertEquals("li-alice", onServer.getJSONObject(0).getString("externalKey"));
    }

    @Test
    public void withoutTheLinkedInAppNothingIsLinked() {
        LinkedInLoginActivity activity = Robolectric.buildActivity(LinkedInLoginActivity.class,
                new Intent(app, LinkedInLoginActivity.class)).setup().get();
        activity.findViewById(R.id.loginButton).performClick();
        // Idling the main looper lets the toast show before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.LinkedInAppRequired), ShadowToast.getTextOfLatestToast());
        // The activity stays open, and the count below shows that no identity was stored locally.
        assertFalse(activity.isFinishing());
        assertEquals(0, app.getDaoSession().getUserExternalIdentityDao().count());
    }
}
