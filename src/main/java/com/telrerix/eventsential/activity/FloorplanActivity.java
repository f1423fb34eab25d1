/*
 * Lists the active floorplans of the selected event for one area and opens a dynamic exhibitor map
 * in WebViewActivity with the chosen exhibitors' booths highlighted. onCreate reads the area, an
 * interest-level filter, map IDs and exhibitor IDs from the intent, then setUpView queries the
 * floorplan DAO and fills FloorplansAdapter. Each row stores its floorplan's URL and name as view
 * tags; the click listener reads them back and hands them to openMap. openMap finds the matching
 * dynamic floorplan by URL, collects the booths on that map and appends them to the URL as a
 * booths query parameter. The items list is shared with the adapter, so it is changed in place
 * rather than replaced.
 */
package com.telrerix.eventsential.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.ExhibitorBooth;
import com.telrerix.eventsential.greendao.Floorplan;
import com.telrerix.eventsential.greendao.dao.ExhibitorDao;
import com.telrerix.eventsential.greendao.dao.FloorplanDao;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.EventTerminologyHelper;
import com.telrerix.eventsential.util.TerminologyStyle;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class FloorplanActivity extends EventBaseActivity {

    private static final String TAG = "FloorplanActivity";

    private ListView listView;
    private TextView noItems;
    /**
     * Stays null until the first non-empty load; setUpView then creates it once and later only
     * calls notifyDataSetChanged on it.
     */
    private FloorplansAdapter adapter = null;

    /**
     * The adapter holds this same list object, so reassigning the field instead of clearing and
     * refilling it would leave the adapter showing the old rows.
     */
    private ArrayList<Floorplan> items = new ArrayList<Floorplan>();
    /**
     * Read only by the Exhibitors branch of setUpView, where it becomes the MapId IN list of the
     * query.
     */
    private String[] mapIds;
    private String floorplanType;
    /**
     * Compared for exact equality with each exhibitor's InterestLevel in openMap; it is 0 when the
     * intent has no MapFilter extra.
     */
    private int floorplanFilter;
    private long[] intentExhibitorIds;
    /**
     * A set, so repeated IDs in the intent collapse, e.g. [5, 5, 9] becomes {5, 9}; openMap uses
     * it as the exhibitor ID IN list.
     */
    private HashSet<Long> exhibitorIds = new HashSet<Long>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CONTEXT_INVALID) {
            // Do not allow use of activity due to invalid data context
            finish();
            return;
        }

        // Set view contents
        setContentView(R.layout.activity_floorplan);

        // Set up the action bar
        ActionBar actionBar = setUpActionBar((Toolbar) findViewById(R.id.toolbar), getBrandingColor(), false);

        // Obtain floorplan criteria from intent extras
        floorplanType = getIntent().getStringExtra("FloorplanType");
        // A missing or empty type falls back to Exhibitors, which selects both the exhibitor title
        // and the exhibitor query branch.
        if (TextUtils.isEmpty(floorplanType))
            floorplanType = "Exhibitors";

        floorplanFilter = getIntent().getIntExtra("MapFilter",0);

        // Array of map IDs used by exhibitor booths for filtering dynamic floorplans
        mapIds = getIntent().getStringArrayExtra("MapIds");

        // ID(s) of exhibitor(s) that are shown on floorplan
        intentExhibitorIds  = getIntent().getLongArrayExtra("ExhibitorID");
        // Without the ExhibitorID extra the set stays empty.
        if(intentExhibitorIds!=null) {
            for (Long id : intentExhibitorIds) {
                if(id!=null)
                    exhibitorIds.add(id);
            }
        }

        // Repeat the information in the action bar title
        if (actionBar != null) {
            // Only the exact value Exhibitors gets the exhibitor title; Sessions, Other or any
            // other value gets the schedule title with [Session] replaced by the event's singular
            // term for a session.
            if (floorplanType.equals("Exhibitors")) {
                actionBar.setTitle(R.string.ExhibitorFloorplanTitle);
            }
            else {
                String title = getString(R.string.ScheduleFloorplanTitle);
                title = title.replace("[Session]", EventTerminologyHelper.INSTANCE.getSessionName(this, TerminologyStyle.SINGULAR));
                actionBar.setTitle(title);
            }
        }

        //
        // Setup ListView
        //
        listView = (ListView) findViewById(R.id.floorplanListView);
        noItems = (TextView) findViewById(R.id.floorplansNoItems);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // These tags are written in FloorplansAdapter.getView; the URL tag can be null,
                // which openMap turns into an error toast.
                String url = (String)v.getTag(R.id.floorplanListItemUrl);
                String title = (String)v.getTag(R.id.floorplanListItemTitle);
                openMap(url,title);
            }
        });


        // Load data into view
        setUpView();
    }

    /**
     * Runs on every start, including when the user comes back from the map screen, so the
     * map-opened analytics event can be logged more than once per activity instance.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Analytics logging
        if (getApplicationManager().getSelectedEvent() != null)
            Analytics.logEvent_map_opened(getApplicationManager().getSelectedEvent(), floorplanType);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (CONTEXT_INVALID) {
            // Do not allow use of activity due to invalid data context
            finish();
            return;
        }
    }

    /**
     * Picks one query by floorplanType: Sessions loads every active Sessions-area floorplan,
     * Exhibitors loads active dynamic exhibitor floorplans whose MapId is in mapIds, and anything
     * else loads the Other area. Results are shown in query order.
     */
    private void setUpView() {
        List<Floorplan> fars = new ArrayList<Floorplan>();
        FloorplanDao far_dao = getApplicationManager().getDaoSession().getFloorplanDao();

        // Query of all active dynamic exhibitor floorplans; the result is not used
        far_dao.queryBuilder()
                .where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId() ),
                       FloorplanDao.Properties.Area.eq("Exhibitors"),
                       FloorplanDao.Properties.IsActive.eq(true),
                       FloorplanDao.Properties.Type.eq("Dynamic"))
                .list();

        // These comparisons are exact and case-sensitive, so a value such as sessions falls
        // through to the Other branch.
        if (floorplanType.equals("Sessions")) {
            // Load schedule floorplan(s)
            fars = far_dao.queryBuilder()
                    .where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId() ),
                           FloorplanDao.Properties.Area.eq("Sessions"),
                           FloorplanDao.Properties.IsActive.eq(true))
                    .list();
        }
        else if (floorplanType.equals("Exhibitors")) {
            // Load exhibitor floorplan(s)

            // Fetch the floorplans linked by exhibitor booths (i.e., those specified by the intent)
            fars = far_dao.queryBuilder()
                    .where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId() ),
                            FloorplanDao.Properties.Area.eq("Exhibitors"),
                            FloorplanDao.Properties.IsActive.eq(true),
                            FloorplanDao.Properties.Type.eq("Dynamic"),
                            FloorplanDao.Properties.MapId.in(Arrays.asList(mapIds)))
                    .list();
        }
        else {
            // Load other floorplans
            fars = far_dao.queryBuilder()
                    .where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId() ),
                           FloorplanDao.Properties.Area.eq("Other"),
                           FloorplanDao.Properties.IsActive.eq(true))
                    .list();
        }

        // On an empty result only the visibility changes, so the items list keeps whatever an
        // earlier load put in it.
        if (fars.size() > 0) {
            items.clear();
            items.addAll(fars);

            if (adapter == null) {
                adapter = new FloorplansAdapter(this, R.layout.listitem_floorplan, items);
                listView.setAdapter(adapter);
            }
            else {
                adapter.notifyDataSetChanged();
            }

            noItems.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        else {
            listView.setVisibility(View.GONE);
            noItems.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a non-empty URL; the URL must match exactly one active dynamic exhibitor floorplan of
     * the selected event, otherwise a toast is shown and nothing opens.
     */
    private void openMap(String url, String title) {
        if(TextUtils.isEmpty(url))
            Toast.makeText(this, R.string.ErrorFailedToLoadExhibitorMap, Toast.LENGTH_SHORT).show();
        else {
            // An empty title, or the literal text null, becomes "Map" for the web view's title.
            if(TextUtils.isEmpty(title)||title.equals("null"))
                title="Map";

            try {
                //
                // Locate the floorplan entry in the database that has the specified URL
                // and open it in a browser with params for list of booths to be highlighted
                //

                Floorplan fp = getApplicationManager().getDaoSession().getFloorplanDao().queryBuilder()
                        .where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                                FloorplanDao.Properties.Area.eq("Exhibitors"),
                                FloorplanDao.Properties.IsActive.eq(true),
                                FloorplanDao.Properties.Type.eq("Dynamic"),
                                FloorplanDao.Properties.Url.eq(url)).unique();

                // unique() returns null when nothing matches; when several rows match, greenDAO
                // throws, and the catch block below shows the floorplan error toast instead.
                if (fp == null) {
                    Toast.makeText(this, R.string.ErrorFailedToLoadExhibitorMap, Toast.LENGTH_SHORT).show();
                    return;
                }
                else {

                    //
                    // Query to get exhibitors
                    //
                    QueryBuilder<Exhibitor> unfilteredExhibitors = null;
                    // Keeps only exhibitors of this event that are active, have an InterestLevel
                    // equal to floorplanFilter and have an ID in exhibitorIds.
                    unfilteredExhibitors = getApplicationManager().getDaoSession().getExhibitorDao().queryBuilder()
                            .where(ExhibitorDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                                    ExhibitorDao.Properties.InterestLevel.eq(floorplanFilter),
                                    ExhibitorDao.Properties.IsActive.eq(true),
                                    ExhibitorDao.Properties.Id.in(exhibitorIds));


                    String booths = "";

                    ArrayList<Exhibitor> eList = new ArrayList<Exhibitor>(unfilteredExhibitors.list());


                    // Builds a comma-separated booth list from booths whose map ID equals this
                    // floorplan's; booths with an empty map ID or the text null are skipped.
                    // Example: booths A1 on map M1 and B2 on M2, with the floorplan on M1, give
                    // "A1,".
                    for (Exhibitor exhibitor : eList) {
                        List<ExhibitorBooth> exhibitorBooths = exhibitor.getBooths();

                        if (exhibitorBooths != null && exhibitorBooths.size() > 0) {
                            for (ExhibitorBooth booth : exhibitorBooths) {
                                if ((!TextUtils.isEmpty(booth.getMapId())) && (!booth.getMapId().equals("null"))) {
                                    if (booth.getMapId().equals(fp.getMapId())) {
                                        booths += booth.getBooth() + ",";
                                    }
                                }
                            }
                        }
                    }

                    // Drops the trailing separator, so "A1,B4," becomes "A1,B4"; with no matching
                    // booths the string stays empty and the URL ends in booths= with no value.
                    if (booths.endsWith(",")) {
                        booths = booths.substring(0, booths.length() - 1);
                    }

                    Intent intent = new Intent(this, WebViewActivity.class);

                    // Open the html floorplan
                    if (url.contains("?")) {
                        intent.putExtra("ContentType", "URL");
                        intent.putExtra("URL", url + "&booths=" + booths);
                        intent.putExtra("Title", title);
                    }
                    else {
                        intent.putExtra("ContentType", "URL");
                        intent.putExtra("URL", url + "?booths=" + booths);
                        intent.putExtra("Title", title);
                    }

                    startActivity(intent);
                }
            }
            catch (Exception e)
            {
                // Reached by any exception from the queries, the booth loop or startActivity; the
                // user gets a generic floorplan error toast.
                Log.e(TAG, "Could not open file: " + e.getMessage());
                e.printStackTrace();

                Toast.makeText(this, R.string.ErrorUnableToLoadFloorplan, Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Derives the type from the URL's extension through Android's MimeTypeMap; the result is null
     * when there is no extension or the extension is not recognised.
     */
    private static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        return type;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Home simply finishes this activity rather than starting a parent activity.
            returnToParent();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void returnToParent() {
        finish();
    }


    /*
     *
     * Inner classes
     *
     */

    private class FloorplansAdapter extends ArrayAdapter<Floorplan> {

        private static final String TAG = "FloorplanActivity$FloorplansAdapter";

        private LayoutInflater inflater;
        private Context context;

        private final int resource;

        public FloorplansAdapter(Context context, int resource, ArrayList<Floorplan> items){
            super(context, resource, items);
            this.context = context;
            this.resource = resource;
            // The inflater comes from the adapter's own context, the activity passed to the
            // constructor.
            this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LinearLayout columnView;

            Floorplan floorplan = getItem(position);

            // A null item gets an empty placeholder View; the rest of this method is skipped for
            // it.
            if (floorplan == null)
                return new View(context);

            // Inflate a new view if necessary
            if (convertView == null) {
                // New rows inflate the layout into a LinearLayout wrapper; recycled rows are cast
                // back to LinearLayout, which works because every row this method returns is built
                // this way.
                columnView = new LinearLayout(getContext());
                inflater.inflate(resource, columnView, true);
            }
            else {
                columnView = (LinearLayout)convertView;
            }

            ImageView icon = (ImageView) columnView.findViewById(R.id.icon);
            TextView title = (TextView) columnView.findViewById(R.id.title);

            // Without a name the row shows the type plus " Map", e.g. "PDF Map".
            if (floorplan.getName() != null)
                title.setText(floorplan.getName());
            else
                title.setText(floorplan.getType() + " Map");

            // getType() is dereferenced directly, so every floorplan reaching this point is
            // expected to have a type; unknown types get no icon.
            if (floorplan.getType().equals("PDF"))
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.map_file));
            else if (floorplan.getType().equals("Image"))
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.map_image));
            else if (floorplan.getType().equals("Dynamic")){
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.map_cloud));
            }
            else {
                icon.setImageDrawable(null);
            }

            // Set tags for later use
            columnView.setTag(R.id.floorplanListItemPath, floorplan.getFilePath());
            // Only the URL and title tags are read by the click listener; the path tag is set but
            // not read anywhere in this class.
            columnView.setTag(R.id.floorplanListItemUrl, floorplan.getUrl());
            columnView.setTag(R.id.floorplanListItemTitle, floorplan.getName());

            return columnView;
        }
    }

    // Comparator for sorting various types of floorplans...
    private class FloorplansComparator implements Comparator<Floorplan> {
        /*
         * Comparison rules:
         * 1. By name
         * 2. Dynamic maps above static maps
         * 3. PDF maps above image maps
         * 4. Fallback: use default comparison in effect
         */
        @Override
        public int compare(Floorplan fp1, Floorplan fp2) {
            // Names are tested with equals before compareToIgnoreCase, so "Map" and "map" are
            // unequal yet return 0 here, and the type rules are never reached for them.
            if (!fp1.getName().equals(fp2.getName()))
                return fp1.getName().compareToIgnoreCase(fp2.getName());

            // Once the names match, a dynamic fp1 sorts first; otherwise a dynamic fp2 does.
            if (fp1.getType().equals("Dynamic"))
                return -1;

            if (fp2.getType().equals("Dynamic"))
                return 1;

            if (fp1.getType().equals("PDF") && fp2.getType().equals("Image"))
                return -1;

            if (fp2.getType().equals("PDF") && fp1.getType().equals("Image"))
                return 1;

            // Same name and no rule applies, e.g. two Image maps, so the pair counts as equal.
            return 0;
        }
    }
}
