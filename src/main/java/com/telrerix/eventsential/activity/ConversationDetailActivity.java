package com.telrerix.eventsential.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.ConversationDetailFragment;

/**
 * Shows the private-message thread with the user given by the "UserID" extra, in the event
 * ("EventID") or organization ("TenantID") it belongs to. The fragment sets the toolbar title.
 */
public class ConversationDetailActivity extends EventBaseActivity {

    private long eventId = 0;
    private long orgId = 0;
    /**
     * A push notification opens this screen as the only one of its task: the parent stack it is
     * given adds nothing, as no parent is declared for the main screens. Up and Back then open the
     * event's or organization's main screen instead of leaving the app.
     */
    private boolean fromNotification = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_fragmentstub);

        Intent intent = getIntent();
        eventId = intent.getLongExtra("EventID", 0);
        orgId = intent.getLongExtra("TenantID", 0);
        fromNotification = intent.getBooleanExtra("FromNotification", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(toolbar, getBrandingColor(), false);

        ConversationDetailFragment fragment = new ConversationDetailFragment();
        Bundle args = new Bundle();
        args.putString("UserID", intent.getStringExtra("UserID"));
        args.putLong("EventID", eventId);
        args.putLong("TenantID", orgId);
        fragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, fragment, "ConversationDetailFragment")
                .commit();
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
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        if (fromNotification) {
            Intent main;
            if (eventId > 0) {
                main = new Intent(this, EventMainActivity.class);
                main.putExtra("EventID", eventId);
                main.putExtra("ContextEventID", eventId);
            } else {
                main = new Intent(this, OrgMainActivity.class);
                main.putExtra("TenantID", orgId);
                main.putExtra("ContextTenantID", orgId);
            }
            startActivity(main);
        }
        finish();
    }
}
