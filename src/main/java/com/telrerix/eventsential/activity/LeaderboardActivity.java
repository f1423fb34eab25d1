/*
 * Shows one leaderboard by putting a LeaderboardFragment into the stub layout, passing on the
 * ContentType and Content extras. The toolbar title comes from which known name the "id" extra
 * contains, with session or exhibitor wording filled in from the event's terminology. Creation
 * stops and the activity finishes when the inherited CONTEXT_INVALID flag is set or when the type
 * is missing or not one of three accepted values.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.LeaderboardFragment;
import com.telrerix.eventsential.util.EventTerminologyHelper;
import com.telrerix.eventsential.util.TerminologyStyle;

/**
 * Hosts a {@link LeaderboardFragment} for the content type passed in the intent,
 * together with the {@link #content} parameter.
 */
public class LeaderboardActivity extends EventBaseActivity {
	// Tag
    private static final String TAG = "LeaderboardAct";

    /**
     * Passed unchanged to the fragment's arguments.
     */
    private String content;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Checked before setContentView, so nothing is built when the flag is set.
		if(CONTEXT_INVALID) {
			finish();
			return;
		}
				
		setContentView(R.layout.activity_fragmentstub);
		
		String id = getIntent().getStringExtra("id");
		String type = getIntent().getStringExtra("ContentType");
		content = getIntent().getStringExtra("Content");
		
		int color = getBrandingColor();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The action bar may be null, which is why the title code checks it first.
		ActionBar ab = setUpActionBar(toolbar, color, false);
		
		// sets actual title based on the leaderboard id:
		if(ab != null && !TextUtils.isEmpty(id)) {
			if(id.contains("MostSelectedSession")) {
				ab.setTitle(getString(R.string.DashboardCardTitleMostSelectedSession).replace(
						"[Session]", EventTerminologyHelper.INSTANCE.getSessionName(getApplicationManager(), TerminologyStyle.SINGULAR)));
			} else if(id.contains("MostDiscussedSession")) {
				ab.setTitle(getString(R.string.DashboardCardTitleMostDiscussedSession).replace(
						"[Session]", EventTerminologyHelper.INSTANCE.getSessionName(getApplicationManager(), TerminologyStyle.SINGULAR)));
			} else if(id.contains("MostLikedSession")) {
				ab.setTitle(getString(R.string.DashboardCardTitleMostLikedSession).replace(
						"[Session]", EventTerminologyHelper.INSTANCE.getSessionName(getApplicationManager(), TerminologyStyle.SINGULAR)));
			} else if(id.contains("MostSelectedExhibitor")) {
				ab.setTitle(getString(R.string.DashboardCardTitleMostSelectedExhibitor).replace(
						"[Exhibitor]", EventTerminologyHelper.INSTANCE.getExhibitorName(getApplicationManager(), TerminologyStyle.SINGULAR)));				
			} else if(id.contains("TopContributor")) {
				ab.setTitle(getString(R.string.DashboardCardTitleTopContributor));
			}
		}
		
		// Handle intent extras
		if(TextUtils.isEmpty(type)) {
			Log.e(TAG, "Item type is required.");
			finish();
			return;
		} else if (!type.equals("Session") && !type.equals("Exhibitor") && !type.equals("Contributor")) {
			Log.e(TAG, "Item type was unrecognized: " + type);
			finish();
			return;
		}
		
		LeaderboardFragment f = new LeaderboardFragment();
		Bundle args = new Bundle();
		args.putString("ContentType", type);
        args.putString("Content", content);
		f.setArguments(args);
		
		// replace leaves one leaderboard fragment in the stub even if this runs again.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragmentStub,
					f, "LeaderboardFragment")
			.commit();
	}

	@Override
    protected void onResume() {
        super.onResume();
        
		// The flag is checked again on every resume, so the screen closes if it is set after
		// creation.
		if(CONTEXT_INVALID) {
			finish();
			return;
		}
		
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {      
        // Home finishes the activity; all other items go to the base class.
        case android.R.id.home:
        	// back is a finish():
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

}
