/*
 * Shows either the event's own description or one Information item in a single fragment slot under
 * a branded toolbar. An "InfoID" of -1 selects EventDescriptionFragment with that id in its
 * arguments. Any other id loads the Information row and shows its HTML in a WebViewFragment,
 * closing with a toast if the row is missing. The toolbar title is a string resource or the item's
 * name, with markup removed.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.EventDescriptionFragment;
import com.telrerix.eventsential.fragment.WebViewFragment;
import com.telrerix.eventsential.greendao.Information;
import com.telrerix.eventsential.model.ContentStash;

public class EventInfoDetailActivity extends EventBaseActivity {
    private static final String TAG = "EvInfoDetAct";

    private Long infoId = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_fragmentstub);

        String title;
        // A missing extra yields 0, which takes the Information branch and ends with the not-found
        // toast unless a row with id 0 exists.
        infoId = getIntent().getLongExtra("InfoID", 0L);

        // The loaded row is only consulted in the else branch; for -1 its result plays no part.
        Information info = getApplicationManager().getDaoSession().getInformationDao().load(infoId);

        //If this is the About The Event info
        if (infoId == -1L) {
            title = getString(R.string.EventDetailsDescriptionListItemLabel);

            EventDescriptionFragment fragment = new EventDescriptionFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("InfoID", infoId);
            fragment.setArguments(bundle);

            // Both branches use replace with the same tag, so the stub holds only one fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "EventInfoDetailFragment").commit();

        } else {
            //Otherwise, this is an HTML granular Information item...

            if (info == null) {
                Toast.makeText(this, R.string.ErrorUnableToLoadItem, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            title = info.getName();
            WebViewFragment fragment = new WebViewFragment();
            Bundle bundle = new Bundle();

            // The fragment's bundle carries only the "HTML" content type; the content itself
            // travels through the ContentStash singleton.
            ContentStash.getInstance().setActiveTextBlob(info.getAboutContent());
            bundle.putString("ContentType", "HTML");

            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "EventInfoDetailFragment").commit();
        }

        //Set up Toolbar + ActionBar
        int brandingColor = getBrandingColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ActionBar actionBar = setUpActionBar(toolbar, brandingColor, false);
        // Html.fromHtml(...).toString() strips tags and decodes entities, so the action bar shows
        // plain text.
        if (actionBar != null) actionBar.setTitle(Html.fromHtml(title).toString());
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (CONTEXT_INVALID) {
            finish();
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
