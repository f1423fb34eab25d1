/*
 * Shows one profile screen by putting an HLProfileFragment into the stub layout, passing on the
 * ContactKey and Provider extras it received, under a toolbar in the branding colour. The
 * toolbar's home button finishes the activity.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.HLProfileFragment;

public class HLProfileActivity extends BaseActivity {
    private static final String TAG = "HLProfileActivity";

    private String contactKey;
    private String provider;

    private boolean isLoggedIn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stub layout supplies both the toolbar and the fragmentStub container used below.
        setContentView(R.layout.activity_fragmentstub);

        contactKey = getIntent().getStringExtra("ContactKey");
        provider = getIntent().getStringExtra("Provider");

        int color = getBrandingColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(toolbar, color, false);

        HLProfileFragment f = new HLProfileFragment();
        Bundle args = new Bundle();
        args.putString("ContactKey", contactKey);
        args.putString("Provider", provider);

        // The fragment reads both keys from its arguments, so the names here must match the ones
        // it expects.
        f.setArguments(args);

        // replace swaps out any fragment already in the stub, leaving just one profile fragment
        // there.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentStub, f, "HLProfileFragment")
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes this screen instead of moving up the activity stack.
        if (id == android.R.id.home) {
            // back is a finish():
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
