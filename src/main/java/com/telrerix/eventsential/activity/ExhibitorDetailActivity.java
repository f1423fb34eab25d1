/*
 * Shows one exhibitor's details by hosting ExhibitorDetailFragment with the id from the launching
 * intent, and titles the toolbar with the exhibitor's name and booth. While the screen is in front
 * it keeps a timed "Exhibitors" analytics event open, started in onResume and ended in onPause.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.ExhibitorDetailFragment;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.util.EventTerminologyHelper;

import java.util.HashMap;
import java.util.Map;

public class ExhibitorDetailActivity extends EventBaseActivity {
	private static final String TAG = "ExhibitorDetailActivity";

	private Long exhibitorId = Long.valueOf(0L);
	private Exhibitor _exhibitor = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (CONTEXT_INVALID) {
			finish();
			return;
		}

		setContentView(R.layout.activity_fragmentstub);

		// An intent without "ExhibitorID" yields 0, which goes unchanged to the fragment and to
		// the database lookup.
		exhibitorId = Long.valueOf(getIntent().getLongExtra("ExhibitorID", 0L));

		int color = getBrandingColor();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		ActionBar actionBar = setUpActionBar(toolbar, color, false);

		ExhibitorDetailFragment fragment = new ExhibitorDetailFragment();
		Bundle args = new Bundle();
		args.putLong("ExhibitorID", exhibitorId);
		fragment.setArguments(args);

		getSupportFragmentManager().beginTransaction().replace(
				R.id.fragmentStub, fragment, "ExhibitorDetailFragment").commit();

		Exhibitor exhibitor = getExhibitor();
		if (actionBar != null) {
			actionBar.setTitle(exhibitor.getName());

			// No subtitle when the booth is empty or holds the literal text "null".
			if (TextUtils.isEmpty(exhibitor.getBooth())
					|| exhibitor.getBooth().equals("null")) {
				actionBar.setSubtitle(null);
			} else {
				// The booth template gets two replacements: first the event's own word for booth
				// in place of "[Booth]", then the booth number in place of "[boothNumber]".
				String formatter = getString(R.string.ExhibitorBooth).replace(
						"[Booth]",
						EventTerminologyHelper.INSTANCE
								.getExhibitorPropertyBooth(getApplicationManager()));
				actionBar.setSubtitle(formatter.replace("[boothNumber]",
						exhibitor.getBooth()));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (CONTEXT_INVALID) {
			finish();
			return;
		}

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("eventID", String.valueOf(getApplicationManager()
				.getSelectedEvent().getId()));
		parameters.put("eventName", getApplicationManager().getSelectedEvent()
				.getName());

		// The true argument makes this a timed event, closed by endTimedEvent in onPause.
		FlurryAgent.logEvent("Exhibitors", parameters, true);
	}

	@Override
	public void onPause() {
		FlurryAgent.endTimedEvent("Exhibitors");

		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			returnToParent();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the exhibitor by primary key on the first call and caches it in _exhibitor for later
	 * calls.
	 */
	private Exhibitor getExhibitor() {
		if (_exhibitor == null) {
			_exhibitor = getApplicationManager().getDaoSession()
					.getExhibitorDao().load(exhibitorId);
		}

		return _exhibitor;
	}

	private void returnToParent() {
		finish();
	}
}
