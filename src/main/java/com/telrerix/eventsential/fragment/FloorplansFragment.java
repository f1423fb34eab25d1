/*
 * Shows the active floor plans of the selected event as a list and opens the one that is tapped.
 * On create and on every resume, setUpView queries the plans of three areas, sorts them with
 * FloorplansComparator, and loads them into FloorplansAdapter. FloorplansAdapter stores each row's
 * file path, URL and type as view tags. The click listener reads those tags back to choose between
 * an in-app web view, an external viewer for a local file, or an error toast. A list of titles
 * built in the same sorted order gives the web view its title by row position.
 */
package com.telrerix.eventsential.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.BaseActivity;
import com.telrerix.eventsential.activity.WebViewActivity;
import com.telrerix.eventsential.greendao.Floorplan;
import com.telrerix.eventsential.greendao.dao.FloorplanDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Fragment that displays the floor plans
 * of the selected event.
 */

public class FloorplansFragment extends BaseFragment {

    private static final String TAG = "FloorplansFragment";

    /**
     * Target view for the banner ad that onActivityCreated loads.
     */
    private ImageView adBanner;

    private ListView mListView;
    private TextView noItems;
    private FloorplansAdapter adapter = null;
    private Menu menu = null;
    /**
     * When true, the next setUpView builds and attaches a fresh adapter instead of refilling the
     * existing one, then clears the flag.
     */
    private boolean reinitAdapter = false;

    /**
     * Holds one title per sorted floor plan, so index n matches adapter position n and the click
     * handler can title the web view.
     */
    private ArrayList<String> floorplanItemTitles;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nothing to attach the layout to, so a bare view is
        // returned and the list views are left unset.
        if (container == null) {
            return new View(getActivity());
        }

        View rootView = inflater.inflate(R.layout.fragment_floorplans, container, false);
        mListView = rootView.findViewById(R.id.floorplansListView);
        noItems = rootView.findViewById(R.id.floorplansNoItems);
        adBanner = rootView.findViewById(R.id.adbanner);

        // This listener opens a URL held in the row's plain tag. setUpView replaces it whenever at
        // least one floor plan is found.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    String storedUri = (String) view.getTag();
                    Uri uri = null;
                    try {
                        // check to see if there is a URL prefix
                        String uriStr = storedUri.startsWith("http") ? storedUri : ("http://" + storedUri);
                        uri = Uri.parse(uriStr);
                    } catch (Exception ignored) {
                    }
                    if (uri != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadFloorplan),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Unable to open floorplan: " + ex.getMessage());
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        setUpView();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity) getActivity()).loadBannerAd(getApplicationManager().getSelectedEvent(), null, adBanner, "Floorplan", "banner");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running setUpView again on resume refreshes the list with any floor plans that changed
        // while the fragment was paused.
        setUpView();
    }

    /**
     * Reads the data again on each call. Three queries, one per area, gather the plans of the
     * selected event whose IsActive is true, so plans in any other area are left out.
     */
    private void setUpView() {
        FloorplanDao floorplanDao = getApplicationManager().getDaoSession().getFloorplanDao();
        ArrayList<Floorplan> floorplanArrayList = new ArrayList<>();

        floorplanArrayList.addAll(
                floorplanDao.queryBuilder()
                        .where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                                FloorplanDao.Properties.Area.eq("Sessions"),
                                FloorplanDao.Properties.IsActive.eq(true))
                        .list()
        );
        floorplanArrayList.addAll(floorplanDao.queryBuilder()
                .where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                        FloorplanDao.Properties.Area.eq("Exhibitors"),
                        FloorplanDao.Properties.IsActive.eq(true))
                .list()
        );
        floorplanArrayList.addAll(floorplanDao.queryBuilder()
                .where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                        FloorplanDao.Properties.Area.eq("Other"),
                        FloorplanDao.Properties.IsActive.eq(true))
                .list()
        );

        // The query order does not carry over, because the comparator sorts by area name without
        // regard to case. Exhibitors therefore comes before Other, which comes before Sessions.
        Collections.sort(floorplanArrayList, new FloorplansComparator());

        if (floorplanArrayList.size() > 0) {
            floorplanItemTitles = new ArrayList<String>();
            for (Floorplan floorplanItem : floorplanArrayList) {
                // A name that is null, or the literal text "null", becomes the title "Map". The
                // adapter's own fallback differs and shows, for example, "PDF Map".
                if (floorplanItem != null && floorplanItem.getName() != null && !floorplanItem.getName().equals("null")) {
                    floorplanItemTitles.add(floorplanItem.getName());
                } else {
                    floorplanItemTitles.add("Map");
                }
            }

            // An existing adapter is refilled in place, so the ListView keeps the same adapter
            // across resumes.
            if (adapter != null && !reinitAdapter) {
                adapter.clear();
                adapter.addAll(floorplanArrayList);
            } else {
                adapter = new FloorplansAdapter(getActivity(), R.layout.listitem_floorplan, floorplanArrayList);
                mListView.setAdapter(adapter);
                reinitAdapter = false;

            }

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // These keyed tags are the ones FloorplansAdapter.getView sets on each row.
                    String mPath = (String) view.getTag(R.id.floorplanListItemPath);
                    String mUrl = (String) view.getTag(R.id.floorplanListItemUrl);
                    String mType = (String) view.getTag(R.id.floorplanListItemType);

                    try {
                        // A Dynamic plan always opens its URL in the in-app web view and ignores
                        // any file path. A null type tag fails at equals and falls through to the
                        // outer catch.
                        if (mType.equals("Dynamic")) {
                            if (!TextUtils.isEmpty(mUrl)) {
                                Intent i = new Intent(getActivity(), WebViewActivity.class);
                                i.putExtra("URL", mUrl);
                                i.putExtra("Title", floorplanItemTitles.get(position));
                                startActivity(i);
                            } else {
                                Log.e(TAG, "Could not open dynamic map: URL is empty");
                                Toast.makeText(getActivity(), R.string.ErrorUnableToLoadFloorplan, Toast.LENGTH_SHORT).show();
                            }
                        } else if (!TextUtils.isEmpty(mPath)) {
                            File f = new File(mPath);
                            try {
                                // The file is shared through the app's FileProvider, whose
                                // authority is the package name plus ".fileprovider".
                                Uri fileUri = FileProvider.getUriForFile(getActivity(), getApplicationManager().getPackageName() + ".fileprovider", f);
                                if (fileUri != null) {
                                    String mime = getActivity().getContentResolver().getType(fileUri);
                                    // A generic binary or HTML type is not handed to an outside
                                    // viewer. The plan's URL opens in the web view instead, and
                                    // nothing happens if the URL is empty.
                                    if ( mime != null && (mime.equals("application/octet-stream") || mime.equals("text/html")) ) {
                                        if (!TextUtils.isEmpty(mUrl)) {
                                            Intent i = new Intent(getActivity(), WebViewActivity.class);
                                            i.putExtra("URL", mUrl);
                                            i.putExtra("Title", floorplanItemTitles.get(position));
                                            startActivity(i);
                                        }
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndTypeAndNormalize(fileUri, mime);
                                        // The read grant lets the receiving app open the content
                                        // URI, since it cannot read the app's private file
                                        // directly.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(intent);
                                    }
                                } else {
                                    Log.e(TAG, "Unable to open map: file URI is null");
                                }
                            } catch (Exception ex) {
                                Log.w(TAG, "Unable to open map: " + ex.getMessage());
                                Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else if (!TextUtils.isEmpty(mUrl)) {
                            Intent i = new Intent(getActivity(), WebViewActivity.class);
                            i.putExtra("URL", mUrl);
                            i.putExtra("Title", floorplanItemTitles.get(position));
                            startActivity(i);
                        } else {
                            Log.e(TAG, "Could not open static map: path and URL were both empty");
                            Toast.makeText(getActivity(), R.string.ErrorUnableToLoadFloorplan, Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "Could not open map: " + ex.getMessage());
                        // When the exception carries no message, the log line says nothing useful,
                        // so the stack trace is printed too.
                        if(ex.getMessage() == null)
                            ex.printStackTrace();
                        Toast.makeText(getActivity(), R.string.ErrorUnableToLoadFloorplan, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Showing the list and hiding the empty-state text here, and the reverse below, keeps
            // exactly one of the two visible.
            noItems.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.GONE);
            noItems.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Orders plans by area, then by name, then by type, ignoring case in area and name. On equal
     * area and name, Dynamic comes before PDF, which comes before Image. For two Dynamic plans,
     * the first argument always wins, so the result is not symmetric.
     */
    private class FloorplansComparator implements Comparator<Floorplan> {
        @Override
        public int compare(Floorplan floorplanA, Floorplan floorplanB) {
            // Areas are tested for exact equality but compared without regard to case. So "Other"
            // and "other" reach this return and yield 0, and the name and type checks are skipped.
            if (!floorplanA.getArea().equals(floorplanB.getArea())) {
                return floorplanA.getArea().compareToIgnoreCase(floorplanB.getArea());
            } else if (!nameOf(floorplanA).equals(nameOf(floorplanB))) {
                return nameOf(floorplanA).compareToIgnoreCase(nameOf(floorplanB));
            } else {
                // order: dynamic, pdf, image
                if (floorplanA.getType().equals("Dynamic")) {
                    return -1;
                } else if (floorplanB.getType().equals("Dynamic")) {
                    return 1;
                } else if (floorplanA.getType().equals("PDF") && floorplanB.getType().equals("Image")) {
                    return -1;
                } else if (floorplanB.getType().equals("PDF") && floorplanA.getType().equals("Image")) {
                    return 1;
                }
                return 0;
            }

        }

        /**
         * Treats a null name as the empty string, so unnamed plans sort before named ones in the
         * same area.
         */
        private String nameOf(Floorplan floorplan) {
            return floorplan.getName() == null ? "" : floorplan.getName();
        }
    }

    private void setUpMenu() {
        // The menu exists only after onCreateOptionsMenu stores it, so any earlier call does
        // nothing.
        if (menu == null) {
            return;
        }
        // Counts only the active Sessions plans of the selected event. The floorplan menu item is
        // shown and enabled when there is at least one, and hidden and disabled otherwise.
        long sessionFloorplans = getApplicationManager().getDaoSession().getFloorplanDao().queryBuilder()
                .where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                        FloorplanDao.Properties.Area.eq("Sessions"),
                        FloorplanDao.Properties.IsActive.eq(true))
                .count();

        if (sessionFloorplans > 0) {
            menu.findItem(R.id.floorplan).setEnabled(true);
            menu.findItem(R.id.floorplan).setVisible(true);
        } else {
            menu.findItem(R.id.floorplan).setEnabled(false);
            menu.findItem(R.id.floorplan).setVisible(false);
        }
    }

    /**
     * Builds one row per floor plan, with an icon, a title and an "Area / Type" line. It also
     * attaches the path, URL and type tags that the click listener depends on.
     */
    private class FloorplansAdapter extends ArrayAdapter<Floorplan> {

        /**
         * Shadows the fragment's TAG inside the adapter.
         */
        private static final String TAG = "FloorplanActivity$FloorplansAdapter";
        private final int resource;
        private Context context;
        private LayoutInflater inflater;

        public FloorplansAdapter(Context context, int resource, ArrayList<Floorplan> floorplanItems) {
            super(context, resource, floorplanItems);
            this.context = context;
            this.resource = resource;
            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout floorplanView = null;

            Floorplan item = getItem(position);

            // A null item gets an empty placeholder view, with no tags for the click handler to
            // read.
            if (item == null) {
                return new View(context);
            } else if (convertView == null) {
                // New rows inflate the item layout into a LinearLayout wrapper. This is why a
                // recycled convertView can be cast back to LinearLayout.
                floorplanView = new LinearLayout(getContext());
                inflater.inflate(resource, floorplanView, true);
            } else {
                floorplanView = (LinearLayout) convertView;
            }

            ImageView icon = floorplanView.findViewById(R.id.icon);
            TextView title = floorplanView.findViewById(R.id.title);
            TextView type = floorplanView.findViewById(R.id.floorplanType);

            if (item.getName() != null) {
                title.setText(item.getName());
            } else {
                // An unnamed plan is labelled by its type, for example "Image Map".
                title.setText(item.getType() + " Map");
            }

            type.setText(item.getArea() + " / " + item.getType());

            if (item.getType().equals("PDF")) {
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.map_file));
            } else if (item.getType().equals("Image")) {
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.map_image));
            } else if (item.getType().equals("Dynamic")) {
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.map_cloud));
            } else {
                // Clearing the icon for an unknown type matters on a recycled row, which would
                // otherwise keep the previous row's icon.
                icon.setImageDrawable(null);
            }

            // Every tag is set on every pass, so a recycled row never carries stale values into
            // the click handler.
            floorplanView.setTag(R.id.floorplanListItemPath, item.getFilePath());
            floorplanView.setTag(R.id.floorplanListItemUrl, item.getUrl());
            floorplanView.setTag(R.id.floorplanListItemType, item.getType());

            return floorplanView;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu is stored before setUpMenu runs, because setUpMenu returns early while
        // the field is null.
        inflater.inflate(R.menu.schedule, menu);
        this.menu = menu;
        setUpMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item is consumed here without any action being taken.
            case android.R.id.home:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
