/*
 * Configuration screen for the dashboard home-screen widget: it links one widget instance to one
 * organization. onCreate reads the widget ID and presets a cancelled result. It then loads the
 * active selected organizations sorted by name. With none it exits, with one it links it at once,
 * and with several it lists them in a RecyclerView whose rows call chooseOrg. chooseOrg saves the
 * link, marks the result OK, draws the widget through DashboardWidgetProvider and closes.
 */
package com.telrerix.eventsential.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.BaseActivity;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.Widget;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;
import com.telrerix.eventsential.greendao.dao.TenantDao;
import com.telrerix.eventsential.util.PicassoHttp;

import java.util.ArrayList;
import java.util.List;

public class DashboardWidgetConfigurationActivity extends BaseActivity {
    
    //Logging
    private static final String TAG = "DashWidgetConfig";
    
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the extra, and chooseOrg uses it as the
     * database key for the saved link.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    /**
     * onCreate fills this list and the adapter reads it, so row positions index straight into it;
     * it starts empty so the count is 0 before loading.
     */
    private List<Tenant> orgs = new ArrayList<>();
    
    /**
     * The same intent is used for the cancel and the OK result, so either way the host gets back
     * the widget ID it asked about.
     */
    private Intent resultIntent;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_dashboard_configure);
        setUpStatusBar(0);
        
        Intent intent = getIntent();
        
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        
        // A cancelled result is set first, so leaving by Back or through the empty-list exit tells
        // the host the widget was not configured, and the host discards it.
        setResult(RESULT_CANCELED, resultIntent);
        
        //Gather the list of eligible organizations for this widget to link up with.
        List<SelectedTenant> acceptedOrgLinks = ApplicationManager.getInstance().getDaoSession().getSelectedTenantDao().queryBuilder().where(SelectedTenantDao.Properties.IsActive.eq(true)).list();
        
        // Only tenant IDs whose link is active are collected; a repeated ID is harmless for the IN
        // query below.
        List<Long> acceptedOrgIds = new ArrayList<>();
        for (SelectedTenant link : acceptedOrgLinks) {
            acceptedOrgIds.add(link.getTenantId());
        }
        
        orgs = ApplicationManager.getInstance().getDaoSession().getTenantDao().queryBuilder().where(TenantDao.Properties.Id.in(acceptedOrgIds)).orderAsc(TenantDao.Properties.Name).list();
        
        if (orgs.isEmpty()) {
            Log.w(TAG, "No eligible organizations were found");
            // The message's "[appName]" placeholder is replaced with the app's name.
            Toast.makeText(this, getString(R.string.ErrorDashboardWidgetNoSelectedOrgs).replace("[appName]", getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        //If the user is only signed into the one organization, then assume they want it.
        //Otherwise they will have to pick the one they wish to match up.
        if (orgs.size() == 1) {
            final Tenant otherOrg = orgs.get(0);
            Log.v(TAG, "User is only signed into " + otherOrg.getName() + ", so automatically selecting that.");
            chooseOrg(otherOrg);
            // chooseOrg already finished the activity, so the list setup is skipped.
            return;
        }
        
        RecyclerView theRecycler = (RecyclerView) findViewById(R.id.myOrgs);
        theRecycler.setLayoutManager(new LinearLayoutManager(this));
        theRecycler.setAdapter(new ResultsAdapter());
    }
    
    private class ResultHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView name;
        /**
         * Set by bindResult. The click listener reads this field at click time, so a recycled
         * holder reports the tenant it was bound to most recently.
         */
        private Tenant result;
        
        public ResultHolder(View itemView) {
            super(itemView);
            
            icon = (ImageView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseOrg(result);
                }
            });
        }
        
        public void bindResult(Tenant result) {
            this.result = result;
            // Picasso loads the icon into the row's view without blocking binding.
            PicassoHttp.getInstance(getApplicationContext()).load(this.result.getIconUrl()).into(icon);
            name.setText(this.result.getName());
        }
    }
    
    private class ResultsAdapter extends RecyclerView.Adapter<ResultHolder> {
        @Override
        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_myorgs_add, parent, false);
            return new ResultHolder(view);
        }
        
        @Override
        public void onBindViewHolder(ResultHolder holder, int position) {
            holder.bindResult(orgs.get(position));
        }
        
        @Override
        public int getItemCount() {
            return orgs.size();
        }
    }
    
    //Links the widget to the chosen organization, refreshes it and closes the configuration screen.
    private void chooseOrg(Tenant chosenOrg) {
        //Save the widget configuration.
        ApplicationManager.getInstance().getDaoSession().getWidgetDao().insertOrReplace(new Widget(Long.valueOf(appWidgetId), "Dashboard", chosenOrg.getId()));
        
        // The Widget row saved above is keyed by the widget ID, so configuring the same widget
        // again replaces its earlier organization instead of adding a row.
        Log.d(TAG, "Widget ID " + appWidgetId + " is now assigned to " + chosenOrg.getName());
        
        setResult(RESULT_OK, resultIntent);
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        
        // The widget's current minimum width from the host options is passed on, so the first
        // drawing is built for its actual size.
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        
        RemoteViews view = DashboardWidgetProvider.buildRemoteViews(this, minWidth, appWidgetId);
        
        // The first RemoteViews is pushed here because the host does not send an update broadcast
        // for a widget while its configuration activity runs.
        appWidgetManager.updateAppWidget(appWidgetId, view);
        
        finish();
    }
}
