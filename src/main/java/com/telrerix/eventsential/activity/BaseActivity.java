package com.telrerix.eventsential.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.async.FetchAdCallback;
import com.telrerix.eventsential.async.FetchAdTask;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.Tools;

import org.json.JSONObject;

/**
 * Base of every activity: access to the application, branding colours, the Toolbar action bar,
 * banner ads and the context check. CONTEXT_INVALID is set when the organization named by the
 * ContextTenantID extra is no longer stored; subclasses then finish in onCreate/onResume.
 */
public class BaseActivity extends AppCompatActivity {

    protected boolean CONTEXT_INVALID = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkContext();
        getApplicationManager().activityResumed();

        // Credentials were rejected in the background: ask the user to log in again, once.
        if (!(this instanceof AccountLoginActivity) && ESAccountManager.getInstance().shouldShowReloginPrompt(this)) {
            ESAccountManager.getInstance().setShouldShowReloginPrompt(false);
            startActivity(new Intent(this, AccountLoginActivity.class).putExtra("IsReloginPrompt", true));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getApplicationManager().activityPaused();
    }

    /**
     * Sets CONTEXT_INVALID when the context this activity was opened in is gone.
     */
    protected void checkContext() {
        long tenantId = getIntent().getLongExtra("ContextTenantID", 0);
        if (tenantId != 0 && getApplicationManager().getDaoSession().getTenantDao().load(tenantId) == null) {
            CONTEXT_INVALID = true;
        }
    }

    public ApplicationManager getApplicationManager() {
        return (ApplicationManager) getApplication();
    }

    /**
     * @return the selected event's branding colour, else the selected organization's, else the theme colour.
     */
    public int getBrandingColor() {
        Event event = getApplicationManager().getSelectedEvent();
        if (event != null && event.getBrandingColor() != null) return event.getBrandingColor();
        Tenant org = getApplicationManager().getSelectedOrg();
        if (org != null && org.getBrandingColor() != null) return org.getBrandingColor();
        return ContextCompat.getColor(this, R.color.ThemeColor);
    }

    /**
     * Makes the toolbar this activity's action bar in the given colour, with an up button (a close
     * button for modal screens).
     */
    public ActionBar setUpActionBar(Toolbar toolbar, int color, boolean isModal) {
        toolbar.setBackgroundColor(color);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (isModal) actionBar.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);
        }
        return actionBar;
    }

    public void setUpStatusBar(int color) {
        getWindow().setStatusBarColor(color);
    }

    /**
     * Shows an ad for the event or organization in the banner, which opens the ad's link. The banner
     * stays hidden when there is no ad.
     */
    public void loadBannerAd(Event event, Tenant tenant, final ImageView banner, String area, String size) {
        banner.setVisibility(View.GONE);
        if (event == null && tenant == null) return;
        new FetchAdTask(getApplicationContext(), event != null ? event.getId() : null, tenant != null ? tenant.getId() : null, area, size, new FetchAdCallback() {
            @Override
            public void onSuccess(JSONObject adObject) {
                final String imageUrl = Tools.optString(adObject, "adURL");
                final String linkUrl = Tools.optString(adObject, "url");
                if (TextUtils.isEmpty(imageUrl) || isFinishing()) return;
                PicassoHttp.getInstance(BaseActivity.this).load(imageUrl).into(banner);
                banner.setVisibility(View.VISIBLE);
                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TextUtils.isEmpty(linkUrl)) return;
                        Intent intent = new Intent(BaseActivity.this, WebViewActivity.class);
                        intent.putExtra("ContentType", "URL");
                        intent.putExtra("URL", linkUrl);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onError(int statusCode) {
                banner.setVisibility(View.GONE);
            }
        }).execute();
    }
}
