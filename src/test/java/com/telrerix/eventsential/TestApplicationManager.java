package com.telrerix.eventsential;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.util.PicassoHttp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Security;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.TestLifecycleApplication;

import standin.keystore.AndroidKeyStoreProvider;

/**
 * Robolectric starts this in place of the manifest's ApplicationManager in tests. Each test is a fresh install:
 * it grants the permissions that installing the app grants (Robolectric grants none), registers the stand-in for
 * the device's keystore, stops the app as its test ends, and gives the process-wide singletons that outlive a
 * test's Application a fresh state.
 */
public class TestApplicationManager extends ApplicationManager implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE);
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        try {
            // A test that starts the app again replaces its sync timer: the first one stops.
            stopUpdateTimer();
            Field app = ApplicationManager.class.getDeclaredField("instance");
            app.setAccessible(true);
            app.set(null, this);
            Field picasso = PicassoHttp.class.getDeclaredField("mInstance");
            picasso.setAccessible(true);
            picasso.set(null, null);
            // FileProvider keeps the files directory of the first install it served, per authority.
            Field fileRoots = FileProvider.class.getDeclaredField("sCache");
            fileRoots.setAccessible(true);
            ((Map<?, ?>) fileRoots.get(null)).clear();
            Constructor<ESAccountManager> constructor = ESAccountManager.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            ESAccountManager fresh = constructor.newInstance();
            for (Field field : ESAccountManager.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(ESAccountManager.getInstance(), field.get(fresh));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /**
     * The app stops as its test ends: its sync timer, and the work its tasks still do, so that nothing they
     * post reaches the next test.
     */
    @Override
    public void afterTest(Method method) {
        try {
            stopUpdateTimer();
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            for (int i = 0; i < 500 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) Thread.sleep(20);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void stopUpdateTimer() throws ReflectiveOperationException {
        Field timer = ApplicationManager.class.getDeclaredField("updateTimer");
        timer.setAccessible(true);
        if (timer.get(this) != null) ((Timer) timer.get(this)).cancel();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }
}
