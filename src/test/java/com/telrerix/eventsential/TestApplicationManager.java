package com.telrerix.eventsential;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.security.Security;

import standin.keystore.AndroidKeyStoreProvider;

/**
 * Robolectric starts this in place of the manifest's ApplicationManager in tests: first it grants the
 * permissions that installing the app grants, as Robolectric grants none, and registers the stand-in
 * for the device's keystore.
 */
public class TestApplicationManager extends ApplicationManager {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE);
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        super.onCreate();
    }
}
