/*
 * Tests linking a Facebook profile to a signed-in account, without running Facebook's real
 * sign-in. setUp sends the SDK's https traffic to the StubServer, gives the SDK its own executor,
 * makes the Google advertising-id service unbindable and creates the manifest's content providers.
 * The test clicks login and captures the FacebookActivity request. It then builds the SDK's own
 * token result for that request by reflection and delivers it back. Finally it waits for the
 * activity to finish and checks the linked identity both in the local database and in the server's
 * profile.
 */
package com.telrerix.eventsential.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.Jobs;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.greendao.UserExternalIdentity;
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao;

import org.json.JSONArray;
import org.json.JSONObject;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import com.telrerix.eventsential.StubServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginActivityTest {

    /**
     * One StubServer is shared by the class and reset before each test.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.reset();
        // Installed before any provider or SDK code runs, so every https request from the SDK
        // already goes to the StubServer.
        routeFacebookToTheStubServer();
        // Android starts the manifest's content providers, Facebook's SDK initializer among them, as the
        // process starts; Robolectric doesn't.
        // The SDK's own background work runs apart from the app's tasks. This host has no Google Play services,
        // whose advertising id the SDK would wait for.
        FacebookSdk.setExecutor(Executors.newSingleThreadExecutor());
        Application app = RuntimeEnvironment.getApplication();
        // Binding to this action now fails, so the SDK gets no advertising id instead of waiting
        // for one.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Every provider declared in the app's manifest is created in turn; Class.forName needs
        // each provider class to be on the test classpath.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /**
     * Facebook's sign-in can't run here: the SDK's login screen is answered with the token result it would
     * return. The activity's callback then asks the Graph API for the user's name and id, which the stub server
     * answers, and links the identity.
     */
    @Test
    public void theLoginResultLinksTheFacebookProfile() throws Exception {
        // The identity is linked to the account that SignedIn.asAlice signs in.
        ApplicationManager app = SignedIn.asAlice();
        FacebookLoginActivity activity = Robolectric.buildActivity(FacebookLoginActivity.class,
                new Intent(app, FacebookLoginActivity.class)).setup().get();
        activity.findViewById(R.id.loginButton).performClick();
        // The login button starts FacebookActivity for a result; the captured Intent carries the
        // SDK's pending request.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", signIn.intent.getComponent().getClassName());

        // The token's application id is the app's own facebook_app_id, and its user id, fb-alice,
        // is the external key asserted below.
        AccessToken token = new AccessToken("fb-token-alice", app.getString(R.string.facebook_app_id), "fb-alice",
                Collections.singleton("public_profile"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // The request is read back from the captured Intent, so the result answers the same
        // request the SDK sent.
        Parcelable request = signIn.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // createTokenResult is not public, so it is looked up by name with the request's runtime
        // class and called through setAccessible.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        // Delivers RESULT_OK to the activity as if FacebookActivity had returned, which runs the
        // SDK's login callback.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result);
        // Idling the main looper lets the callback run and show the linking view before the check
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.linking).getVisibility());
        // The activity finishes only after the Graph lookup and the link complete, so the test
        // waits on isFinishing.
        Jobs.waitFor("the Facebook link", activity::isFinishing);

        // unique() also shows that exactly one Facebook identity is stored.
        UserExternalIdentity stored = app.getDaoSession().getUserExternalIdentityDao().queryBuilder()
                .where(UserExternalIdentityDao.Properties.Auth.eq("Facebook")).unique();
        assertEquals("fb-alice", stored.getExternalKey());
        assertEquals("Alice Archer", stored.getExternalName());
        // The server's own profile must list the same external key, not just the local database.
        JSONArray onServer = new JSONObject((String) NetworkDelegate.getInstance().getMyProfile(app,
                ESAccountManager.getInstance().getToken(app, false).getToken()).data).getJSONArray("externalIdentities");
        assertEquals("fb-alice", onServer.getJSONObject(0).getString("externalKey"));
    }

    /**
     * The SDK's https://graph.facebook.com/ can't be reached here: its https requests go to the stub server's
     * /graph/, through OkHttp's HttpURLConnection, which Android's is.
     */
    private static void routeFacebookToTheStubServer() {
        try {
            // Non-https protocols get null, which leaves the JVM's default handlers in place; an
            // https URL keeps only its path and query, so a request for /me?fields=id,name becomes
            // ROOT + "graph/me?fields=id,name".
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // OkUrlFactory hands back an HttpURLConnection backed by OkHttp, the same kind
                    // of connection Android's HttpURLConnection is.
                    return new OkUrlFactory(new OkHttpClient()).open(new URL(StubServer.ROOT + "graph" + url.getFile()));
                }
            });
        } catch (Error alreadySet) {
            // A JVM takes one factory; an earlier run of this class set it.
        }
    }
}
