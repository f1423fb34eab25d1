/*
 * Hosts the conversations fragment under a branded toolbar and opens a conversation with the user
 * ID returned from a successful recipient-choice request. Both onCreate and onResume finish the
 * screen early when the inherited CONTEXT_INVALID flag is set. The toolbar's home button closes
 * the screen.
 */
package com.telrerix.eventsential.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.fragment.EventConversationsFragment;
import com.telrerix.eventsential.model.Constants;

public class EventConversationsActivity extends EventBaseActivity
{
    private static final String TAG = "EvConvAct";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Returning right after finish() skips setContentView and the toolbar setup, so no views
        // are inflated for an invalid context.
        if(CONTEXT_INVALID)
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_conversations);

        //Set up Toolbar + ActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(toolbar, getBrandingColor(), false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Rechecked on every resume, so the screen also closes when CONTEXT_INVALID is set on
        // return to it, not only at creation.
        if(CONTEXT_INVALID)
        {
            finish();
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled results and results without data are ignored, so the extra is never read from
        // a null intent.
        if(resultCode == Activity.RESULT_OK && intent != null)
        {

            if(requestCode == Constants.REQUEST_CODE_CHOOSE_RECIPIENT)
            {

                //Intent contains the UserId of the contact the user initiated a conversation with
                try
                {
                    // Any exception from the lookup, the cast or openConversation is logged
                    // instead of crashing, and a null fragment means nothing is opened.
                    EventConversationsFragment fragment = (EventConversationsFragment) getSupportFragmentManager().findFragmentById(R.id.conversationsFragment);
                    if (fragment != null)
                    {
                        // getStringExtra yields null when the "UserID" extra is absent, and that
                        // null is passed on unchanged.
                        fragment.openConversation(intent.getStringExtra("UserID"), true);
                    }
                }
                catch(Exception e)
                {
                    Log.e(TAG, "Failed to find EventConversationsFragment");
                }

            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
