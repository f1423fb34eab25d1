package com.telrerix.eventsential.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.greendao.Tenant;

/**
 * Downloads one organization (TenantID), then opens it: OrgMainActivity for an organization with
 * an org menu, EventsActivity otherwise. A failed download shows a retry button.
 */
public class OrgLoaderActivity extends BaseActivity {
	private static final String TAG = "OrgLoaderActivity";
	private ProgressBar progress;
	private TextView loadingLabel;
	private AppCompatButton retryButton;
	private LoadCompletedReceiver loadCompletedReceiver = null;
	private Long tenantId = 0L;
	private boolean hasStartedLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orgloader);
		loadCompletedReceiver = new LoadCompletedReceiver();
		tenantId = getIntent().getLongExtra("TenantID", 0);

		progress = (ProgressBar) findViewById(R.id.progress);
		loadingLabel = (TextView) findViewById(R.id.loadingLabel);
		retryButton = (AppCompatButton) findViewById(R.id.retryButton);

		// A stored organization lends its branding color; a new one shows the theme color.
		int color = ContextCompat.getColor(this, R.color.ThemeColor);
		Tenant tenant = getApplicationManager().getDaoSession().getTenantDao().load(tenantId);
		if(tenant != null && tenant.getBrandingColor() != null) {
			color = tenant.getBrandingColor();
		}
		final ActionBar ab = setUpActionBar((Toolbar)findViewById(R.id.toolbar), color, false);
		if(ab != null) {
			ab.setDisplayHomeAsUpEnabled(false);
			ab.setHomeButtonEnabled(false);
			ab.setDisplayShowHomeEnabled(false);
		}

		ViewCompat.setBackgroundTintList(retryButton, ColorStateList.valueOf(color));
		progress.setIndeterminateTintList(ColorStateList.valueOf(color));

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOrg();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(loadCompletedReceiver, new IntentFilter("RD_Palermo_OrgLoaded"));
		// The download starts once the receiver listens, so its broadcast cannot be missed.
		if(!hasStartedLoading) {
			loadOrg();
		}
	}

	@Override
	protected void onPause() {
		// A download that ends while paused is not heard, so the next onResume starts it again.
		unregisterReceiver(loadCompletedReceiver);
		hasStartedLoading = false;
		super.onPause();
	}

	private void loadOrg() {
		hasStartedLoading = true;
		progress.setIndeterminate(true);
		loadingLabel.setText(R.string.OrgLoaderLoading);
		loadingLabel.setTextColor(ContextCompat.getColor(this, R.color.MaterialPrimaryTextColor));
		retryButton.setVisibility(View.GONE);
		getApplicationManager().fetchOrganizationDetails(tenantId);
	}

	private void openOrg(Tenant tenant) {
		getApplicationManager().setSelectedOrg(tenant);
		Intent intent;
		if(tenant.getHasBologna() != null && tenant.getHasBologna()) {
			intent = new Intent(this, OrgMainActivity.class);
			// The organization was just downloaded, so OrgMainActivity does not download it again.
			intent.putExtra("JustDownloaded", true);
			if(getIntent().hasExtra("SelectedItemHref")) intent.putExtra("SelectedItemHref", getIntent().getStringExtra("SelectedItemHref"));
			if(getIntent().hasExtra("OverrideTransition")) intent.putExtra("OverrideTransition", getIntent().getStringExtra("OverrideTransition"));
		} else {
			intent = new Intent(this, EventsActivity.class);
		}
		intent.putExtra("TenantID", tenantId);
		intent.putExtra("ContextTenantID", tenantId);
		// An organization added beside the open one replaces it as the root of the task.
		if(getIntent().getBooleanExtra("IsAddingSecondaryOrg", false)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(intent);
		finish();
	}

	private void showLoadFailed() {
		Log.e(TAG, "Organization download failed");
		progress.setIndeterminate(false);
		progress.setMax(100);
		progress.setProgress(0);
		loadingLabel.setTextColor(Color.RED);
		Toast.makeText(this, R.string.ErrorUnableToLoadOrg, Toast.LENGTH_LONG).show();
		loadingLabel.setText(R.string.EventLoaderFailed);
		retryButton.setVisibility(View.VISIBLE);
	}

	public class LoadCompletedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getLongExtra("TenantID", 0) != tenantId) {
				//Ignore it; another organization is loading from somewhere.
				return;
			}
			// The download reports success even when the server answered with an error, so the
			// organization must also be stored by now.
			Tenant tenant = intent.getBooleanExtra("Success", false) ? getApplicationManager().getDaoSession().getTenantDao().load(tenantId) : null;
			if(tenant != null) {
				openOrg(tenant);
			} else {
				showLoadFailed();
			}
		}
	}
}
