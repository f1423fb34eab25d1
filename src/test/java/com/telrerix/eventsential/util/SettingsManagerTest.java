package com.telrerix.eventsential.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsManagerTest {

    @Test
    public void installReferrerIsKeptUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsManager.setInstallReferrer(context, "utm_content=org_7");
        assertEquals("utm_content=org_7", SettingsManager.getInstallReferrer(context));
        SettingsManager.clearInstallReferrer(context);
        assertNull(SettingsManager.getInstallReferrer(context));
    }
}
