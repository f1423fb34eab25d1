/*
 * Base for activities that run in one organization's context. It checks that the launching intent
 * carries a "ContextTenantID" extra, logs an error if it does not, and continues either way.
 */
package com.telrerix.eventsential.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

public class OrgBaseActivity extends BaseActivity {
    private static final String TAG = "OrgBaseActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(!intent.hasExtra("ContextTenantID")) {
            Log.e(TAG, "This is an organization-context activity, but no context tenant ID was supplied.");
        }
    }
}
