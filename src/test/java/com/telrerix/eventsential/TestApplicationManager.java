/*
 * Prepares each test's Application so that state kept in statics by an earlier test cannot leak
 * into it, and stops the app's work when the test ends. onCreate resets the singletons through
 * reflection before the app's own onCreate runs, then starts recording which activities are
 * resumed. afterTest uses that record to pause them, alongside stopping the sync timer, shutting
 * down the image loader and waiting for the tasks ShadowCountedAsyncTask counts.
 */
package com.telrerix.eventsential;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.util.PicassoHttp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.TestLifecycleApplication;

import standin.keystore.AndroidKeyStoreProvider;

/**
 * Robolectric starts this in place of the manifest's ApplicationManager in tests. Each test is a fresh install:
 * it grants the permissions that installing the app grants (Robolectric grants none), registers the stand-in for
 * the device's keystore, stops the app as its test ends, and gives the process-wide singletons that outlive a
 * test's Application a fresh state.
 */
public class TestApplicationManager extends ApplicationManager implements TestLifecycleApplication {

    /**
     * Activities resumed and not yet paused, in the order they resumed; the lifecycle callbacks
     * registered in onCreate fill and empty it.
     */
    private final Set<Activity> resumed = new LinkedHashSet<>();

    @Override
    public void onCreate() {
        // Only these permissions are granted; any other permission the code checks is reported as
        // denied.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE);
        // Security providers are process-wide and outlive each test's Application, so the provider
        // is added only on the first start.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        try {
            // A test that starts the app again replaces its sync timer: the first one stops.
            stopUpdateTimer();
            Field app = ApplicationManager.class.getDeclaredField("instance");
            app.setAccessible(true);
            // The field is static, so the null target sets it and getInstance hands out this
            // test's Application.
            app.set(null, this);
            Field picasso = PicassoHttp.class.getDeclaredField("mInstance");
            picasso.setAccessible(true);
            // Drops the loader of an earlier test, which afterTest shut down.
            picasso.set(null, null);
            // FileProvider keeps the files directory of the first install it served, per authority.
            Field fileRoots = FileProvider.class.getDeclaredField("sCache");
            fileRoots.setAccessible(true);
            ((Map<?, ?>) fileRoots.get(null)).clear();
            // The ESAccountManager instance is kept, but every non-static field is overwritten
            // with the value a newly constructed one holds, so anything holding the instance sees
            // a fresh state; the copied values are the new object's own references.
            Constructor<ESAccountManager> constructor = ESAccountManager.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ESAccountManager fresh = constructor.newInstance();
            for (Field field : ESAccountManager.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(ESAccountManager.getInstance(), field.get(fresh));
            }
        } catch (ReflectiveOperationException e) {
            // A field that cannot be found or set stops the app start rather than leaving old
            // state behind.
            throw new IllegalStateException(e);
        }
        // The app's own onCreate runs only after the reset, so it starts from the fresh state.
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { resumed.add(activity); }
            @Override public void onActivityPaused(Activity activity) { resumed.remove(activity); }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /**
     * The app stops as its test ends, as when its user leaves it: its sync timer, its screens in view (a
     * conversation stops polling as its screen pauses), its image loader, then the work its tasks still do, so
     * that nothing they post reaches the next test.
     */
    @Override
    public void afterTest(Method method) {
        try {
            stopUpdateTimer();
            // Pausing fires onActivityPaused, which removes the activity from resumed, so the loop
            // walks a copy to avoid changing the set while iterating over it.
            for (Activity screen : new ArrayList<>(resumed)) InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
            Field picasso = PicassoHttp.class.getDeclaredField("mInstance");
            picasso.setAccessible(true);
            // The loader is shut down only if one was built during this test.
            if (picasso.get(null) != null) ((Picasso) picasso.get(null)).shutdown();
            ShadowCountedAsyncTask.awaitAll(60000);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void stopUpdateTimer() throws ReflectiveOperationException {
        Field timer = ApplicationManager.class.getDeclaredField("updateTimer");
        timer.setAccessible(true);
        // Cancelling stops the timer's future runs, but the field keeps the cancelled timer; a
        // null field means no timer was started.
        if (timer.get(this) != null) ((Timer) timer.get(this)).cancel();
    }

    /**
     * There is nothing to do before a test, because all preparation happens in onCreate.
     */
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }
}
