package com.telrerix.eventsential;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.util.PicassoHttp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Security;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import standin.keystore.AndroidKeyStoreProvider;

/**
 * Robolectric starts this in place of the manifest's ApplicationManager in tests. Each test is a fresh install:
 * it grants the permissions that installing the app grants (Robolectric grants none), registers the stand-in for
 * the device's keystore, gives the process-wide singletons that outlive a test's Application a fresh state, and stops
 * the previous test's update timer and lets its queued tasks finish first.
 */
public class TestApplicationManager extends ApplicationManager {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE);
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        try {
            Field app = ApplicationManager.class.getDeclaredField("instance");
            app.setAccessible(true);
            // The previous install's update timer would go on posting that app's profile refresh into later tests,
            // which signs them in with the previous test's stored account.
            Field timer = ApplicationManager.class.getDeclaredField("updateTimer");
            timer.setAccessible(true);
            Object previous = app.get(null);
            if (previous != null && timer.get(previous) != null) ((Timer) timer.get(previous)).cancel();
            // Likewise the tasks the previous test left on the app's serial task queue: this install's tasks would wait
            // behind them, and they would run against this install.
            FutureTask<Void> queued = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(queued);
            queued.get(20, TimeUnit.SECONDS);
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
        } catch (ReflectiveOperationException | InterruptedException | ExecutionException | TimeoutException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
