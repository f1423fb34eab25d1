package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.MyOrgsFragment;

/**
 * Hosts MyOrgsFragment, passing on the "AllowClose" extra as its argument.
 */
public class MyOrgsActivity extends BaseActivity {

    private static final String TAG = "MyOrgsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragmentstub);

        ActionBar ab = setUpActionBar((Toolbar)findViewById(R.id.toolbar), getBrandingColor(), false);
        if (ab != null) {
            ab.setTitle(getString(R.string.EventsMyOrganizations));
        }

        MyOrgsFragment fragment = new MyOrgsFragment();
        Bundle args = new Bundle();
        args.putBoolean("AllowClose", getIntent().getBooleanExtra("AllowClose", false));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "MyOrgsFragment").commit();
    }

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
