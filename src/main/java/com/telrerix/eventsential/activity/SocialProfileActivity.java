/*
 * Shows a social profile in a SocialProfileFragment. The id, UserID, EventID and
 * HideSendMessageButton extras are copied from the intent into the fragment's arguments under the
 * same keys. It extends BaseActivity and has no CONTEXT_INVALID check of its own.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.SocialProfileFragment;

public class SocialProfileActivity extends BaseActivity {

	private static final String TAG = "SocialProfileAct";

	private String id = null;
	private String userId = null;
	private Long eventId = null;
	private boolean hideSendMessageButton = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragmentstub);

		id = getIntent().getStringExtra("id");
		userId = getIntent().getStringExtra("UserID");
		// EventID falls back to 0 and HideSendMessageButton to false when absent, and those
		// defaults reach the fragment.
		eventId = getIntent().getLongExtra("EventID",0);
		hideSendMessageButton = getIntent().getBooleanExtra("HideSendMessageButton",false);

		int brandingColor = getBrandingColor();
		setUpActionBar((Toolbar)findViewById(R.id.toolbar),brandingColor, false);

		SocialProfileFragment fragment = new SocialProfileFragment();
		Bundle args = new Bundle();
		args.putString("id", id);
		args.putString("UserID", userId);
		args.putLong("EventID",eventId);
		args.putBoolean("HideSendMessageButton", hideSendMessageButton);
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "SocialProfileFragment").commit();
	}

	/**
	 * Home closes the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
