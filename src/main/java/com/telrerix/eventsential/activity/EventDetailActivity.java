/*
 * Shows the details of one event, looked up by the "EventID" extra, styled with that event's
 * branding color, and lets the user select it. An event already marked selected skips this screen:
 * EventMainActivity is started at once and this activity finishes before any views are bound.
 * Otherwise the select button reloads the event and, when online, starts EventLoaderActivity with
 * the same IDs, the schema-change flag and any "OverrideTransition" extra, then finishes. onResume
 * repeats that load with the restricted-authentication flag only while restrictedSelected is true.
 */
package com.telrerix.eventsential.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.RSGaussianBlurTransformation;
import com.telrerix.eventsential.util.Tools;

public class EventDetailActivity extends BaseActivity
{
    private static final String TAG = "EventDetailActivity";

    private FrameLayout header;
    private LinearLayout footer;
    private ImageView logo;
    private TextView title;
    private TextView dateAndLocation;
    private ImageView lock;
    private TextView description;
    private AppCompatButton select;
    private ImageButton close;

    private ImageView backdrop;

    private Long eventId = 0L;

    private Event event = null;

    private boolean isSchemaChanged = false;
    private boolean restrictedSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eventdetail);
        eventId = getIntent().getLongExtra("EventID", 0L); //Yes, 0L and not -1L
        // This flag is forwarded as "ForceUpdate" to whichever activity this screen starts next.
        isSchemaChanged = getIntent().getBooleanExtra("SchemaChangeForceUpdate", false);

        try
        {
            // uniqueOrThrow throws when no row matches, including the default id 0 from a missing
            // extra; the catch shows a toast and closes the screen, so event is non-null below.
            event = getApplicationManager().getDaoSession().getEventDao().queryBuilder().where(EventDao.Properties.Id.eq(eventId)).uniqueOrThrow();
        }
        catch(Exception e)
        {
            Log.e(TAG, "Unable to load event ID " + eventId + ": " + e.getMessage());
            Toast.makeText(this, R.string.ErrorUnableToLoadEvent, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // getIsSelected returns a Boolean that may be null, and null counts as not selected.
        if(event.getIsSelected() != null && event.getIsSelected())
        {
            Intent cIntent = new Intent(this, EventMainActivity.class);
            cIntent.putExtra("EventID", event.getId());
            cIntent.putExtra("ContextEventID", event.getId());
            cIntent.putExtra("ForceUpdate", isSchemaChanged);

            // The transition extra is forwarded only when the caller supplied one.
            if(getIntent().hasExtra("OverrideTransition"))
            {
                cIntent.putExtra("OverrideTransition", getIntent().getStringExtra("OverrideTransition"));
            }

            startActivity(cIntent);
            finish();
            return;
        }

        header = (FrameLayout) findViewById(R.id.header);
        footer = (LinearLayout) findViewById(R.id.footer);
        logo = (ImageView) findViewById(R.id.logo);
        title = (TextView) findViewById(R.id.title);
        dateAndLocation = (TextView) findViewById(R.id.dateAndLocation);
        description = (TextView) findViewById(R.id.description);
        select = (AppCompatButton) findViewById(R.id.select);
        close = (ImageButton) findViewById(R.id.close);
        lock = (ImageView) findViewById(R.id.lock);
        backdrop = (ImageView) findViewById(R.id.backdrop);

        int brandingColor = event.getBrandingColor();

        if(getApplicationManager().isTabletMode())
        {
            //Transparent status bar in tablet mode
            setUpStatusBar(Color.TRANSPARENT);
        }
        else
        {
            //Colored status bar in phone mode
            setUpStatusBar(brandingColor);
        }

        //Set branding elements
        header.setBackgroundColor(brandingColor);
        ColorStateList buttonTint = Tools.getPressableColorStateList(brandingColor);
        select.setSupportBackgroundTintList(buttonTint);

        //Load event logo
        if(!TextUtils.isEmpty(event.getLogoUrl()) && !event.getLogoUrl().equals("null"))
        {
            PicassoHttp.getInstance(getApplicationContext()).load(event.getLogoUrl()).into(logo);
        }
        else
        {
            logo.setVisibility(View.GONE);
        }

        //Load blurred event backdrop, if the layout has one
        if(backdrop != null)
        {
            // The backdrop reuses the logo URL through a blur transformation; without a usable URL
            // the backdrop keeps its layout content but still closes the screen when clicked.
            if(!TextUtils.isEmpty(event.getLogoUrl()) && !event.getLogoUrl().equals("null"))
            {
                PicassoHttp.getInstance(getApplicationContext()).load(event.getLogoUrl()).transform(new RSGaussianBlurTransformation(this, 12)).into(backdrop);
            }
            backdrop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { onBackPressed(); } //Clicking anywhere on the backdrop counts as a close action
            });
        }

        //Close button
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onBackPressed(); }
        });

        //Set event title
        title.setText(event.getName());
        title.setTextColor(brandingColor);

        //Set event date range and location
        String dr_loc = Tools.generateDateAndLocationStringForEvent(event, 3);
        // The helper's result is rendered as HTML, so it may carry markup.
        dateAndLocation.setText(Html.fromHtml(dr_loc));

        //Set event description
        if(event.getAboutContent() != null && !event.getAboutContent().equals("null"))
        {
            description.setText(Tools.trim(Html.fromHtml(event.getAboutContent())));
            description.setVisibility(View.VISIBLE);
        }
        else
        {
            description.setVisibility(View.GONE);
        }

        //Lock icon if restricted
        if(!TextUtils.isEmpty(event.getAuthentication()) && !event.getAuthentication().equals("null"))
        {
            lock.setVisibility(View.VISIBLE);
            lock.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) { Toast.makeText(EventDetailActivity.this, R.string.ContentDescriptionEventRestricted, Toast.LENGTH_SHORT).show(); }
            });
        }
        else
        {
            lock.setVisibility(View.GONE);
        }

        //Select button click action begins event load procedure
        select.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { loadEvent(); }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(restrictedSelected)
        {
            // Passing true asks the loader activity to authenticate for a restricted event; this
            // runs only while restrictedSelected is true.
            load(true);
        }

    }

    private void loadEvent()
    {
        // The event is read again from the DAO rather than taken from the field set in onCreate;
        // load returns null when no row has eventId, which closes the screen with an error.
        event = getApplicationManager().getDaoSession().getEventDao().load(eventId);

        if(event == null)
        {
            Log.e(TAG, "Event data not found");
            Toast.makeText(this, R.string.ErrorUnableToLoadEvent, Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            load(false);
        }
    }

    private void load(boolean isAuthenticatingForRestricted)
    {
        // When offline only a long toast is shown and the screen stays open, so the user can press
        // select again.
        if(getApplicationManager().isOnline())
        {
            // Both ID extras carry the same eventId, matching the intent built for
            // EventMainActivity in onCreate.
            Intent cIntent = new Intent(EventDetailActivity.this, EventLoaderActivity.class);
            cIntent.putExtra("EventID", eventId);
            cIntent.putExtra("ContextEventID", eventId);
            cIntent.putExtra("ForceUpdate", isSchemaChanged);
            if(getIntent().hasExtra("OverrideTransition"))
            {
                cIntent.putExtra("OverrideTransition", getIntent().getStringExtra("OverrideTransition"));
            }
            cIntent.putExtra("IsAuthenticatingForRestricted", isAuthenticatingForRestricted);
            startActivity(cIntent);
            // Finishing here means going back from the loader does not return to this screen.
            finish();
        }
        else
        {
            Toast.makeText(EventDetailActivity.this, R.string.ErrorConnectivityRequired, Toast.LENGTH_LONG).show();
        }
    }

}
