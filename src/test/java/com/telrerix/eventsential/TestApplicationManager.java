package com.telrerix.eventsential;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.telrerix.eventsential.api.ESAccountManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Security;

import standin.keystore.AndroidKeyStoreProvider;

/**
 * Robolectric starts this in place of the manifest's ApplicationManager in tests: first it grants the
 * permissions that installing the app grants, as Robolectric grants none, and registers the stand-in
 * for the device's keystore. The account manager is one instance for the whole JVM while each test
 * has an application and a database of its own, so from the second test on it is also reset to a new
 * instance's state: before the start (no session of the test before) and after it (its queries read
 * this test's database).
 */
public class TestApplicationManager extends ApplicationManager {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE);
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        boolean testBefore = getInstance() != null;
        if (testBefore) resetAccountManager();
        super.onCreate();
        if (testBefore) resetAccountManager();
    }

    private static void resetAccountManager() {
        try {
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
    }
}
