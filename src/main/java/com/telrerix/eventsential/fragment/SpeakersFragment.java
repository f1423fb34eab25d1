/*
 * Shows the active speakers of the selected event in a searchable, sortable list, and opens a
 * speaker's details either in a new activity or, in tablet mode, in a detail fragment beside the
 * list. loadSpeakers is the central step: it runs on every resume, after each sort choice from the
 * options menu, and when a successful update broadcast arrives for the selected event. It queries
 * the DAO, sorts the result with SpeakersComparator according to the shared sortMode field, and
 * then either builds a new SpeakersAdapter or refreshes the existing one. The action-bar search
 * view drives the adapter's SpeakersFilter, whose completion listener switches between the list
 * and the no-results text. The receiver is registered in onResume and unregistered in onPause, so
 * those two calls must stay paired.
 */
package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.BaseActivity;
import com.telrerix.eventsential.activity.SpeakerDetailActivity;
import com.telrerix.eventsential.greendao.Speaker;
import com.telrerix.eventsential.greendao.dao.SpeakerDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.EventTerminologyHelper;
import com.telrerix.eventsential.util.TerminologyStyle;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Displays a list of speakers.
 */
public class SpeakersFragment extends BaseFragment {
    private static final String TAG = "SpeakersFragment";

    /**
     * Created on the first non-empty load and rebuilt whenever reinitAdapter is set; it stays null
     * until then, which is why every search callback checks it first.
     */
    private SpeakersAdapter adapter = null;
    /**
     * Sorted query result that is kept across reloads; the same list object is passed to the
     * adapter as its backing list, so clearing and refilling it here also changes what the adapter
     * shows.
     */
    private ArrayList<Speaker> speakers = null;
    private SpeakersUpdateReceiver receiver = null;
    private ListView mListView;
    private ImageView adBanner;
    /**
     * The search menu item, set in onCreateOptionsMenu; loadSpeakers uses it to reapply the
     * current query after a reload.
     */
    private MenuItem searchActionView = null;
    private TextView noItems;
    private Drawable selectionArrow;
    /**
     * Created in onCreateView and passed to every filter call, so each filter pass ends by showing
     * either the list or the no-results message.
     */
    private Filter.FilterListener searchViewFilterListener = null;
    /**
     * Set by the sort menu items so that the next loadSpeakers builds a fresh adapter instead of
     * refreshing the old one; it is cleared once that adapter is built.
     */
    private boolean reinitAdapter = false;
    /**
     * Read by SpeakersComparator on every comparison; the default sorts by last name.
     */
    private SortMode sortMode = SortMode.LAST_NAME;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu is called and the search and sort items appear.
        setHasOptionsMenu(true);
        // Created once here and reused by every register and unregister pair in onResume and
        // onPause.
        receiver = new SpeakersUpdateReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container the fragment is not being placed in a layout, so an empty View is
        // returned and none of the list fields are set.
        if (container == null) {
            return new View(getActivity());
        }

        View v = inflater.inflate(R.layout.fragment_speakers, container, false);

        mListView = (ListView) v.findViewById(R.id.speakersListView);
        noItems = (TextView) v.findViewById(R.id.speakersNoItems);
        adBanner = (ImageView) v.findViewById(R.id.adbanner);

        // count is the number of speakers left after filtering; zero shows the no-results text,
        // with the lowercased collective speaker term substituted for the [speakers] placeholder.
        searchViewFilterListener = new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if (count == 0) {
                    noItems.setText(getString(R.string.SpeakersNoResults).
                            replace("[speakers]", EventTerminologyHelper.INSTANCE.getSpeakerName(getApplicationManager(), TerminologyStyle.COLLECTIVE).toLowerCase()));
                    noItems.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    noItems.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        };

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arrow drawable is loaded once here and tinted in onResume; getView hands this same
        // instance to the arrow of each row it builds.
        selectionArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_arrow_right);
        ((BaseActivity) getActivity()).loadBannerAd(getApplicationManager().getSelectedEvent(), null, adBanner, "Speakers", "banner");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens for speaker updates only while resumed; onPause unregisters this same receiver
        // instance.
        getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_SpeakersUpdated"));

        if (getApplicationManager().getSelectedEvent() != null) {
            Analytics.logEvent_speakers_opened(getApplicationManager().getSelectedEvent());
        }

        // The tint is applied on each resume, and rows built by getView share this drawable, so
        // every such arrow takes the current branding color.
        selectionArrow.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP);

        // Reloads on every resume so the list reflects data that changed while the fragment was
        // paused.
        loadSpeakers();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(receiver);
        FlurryAgent.endTimedEvent("Speakers");
        super.onPause();
    }

    private void loadSpeakers() {
        // The broadcast receiver can call in after the fragment has lost its activity; without an
        // activity there is nowhere to load into, so nothing happens.
        if (getActivity() == null) {
            return;
        }

        // Only speakers of the selected event with IsActive true are fetched; getSelectedEvent()
        // must be non-null when this runs, because its id is read directly.
        QueryBuilder<Speaker> speakersQuery =
                getApplicationManager().getDaoSession().getSpeakerDao().queryBuilder().
                        where(
                                SpeakerDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                                SpeakerDao.Properties.IsActive.eq(true)
                        );


        // The list object is kept and refilled in place, so an existing adapter whose backing list
        // is this object sees the new rows after notifyDataSetChanged.
        if (speakers == null) {
            speakers = new ArrayList<>(speakersQuery.list());
        } else {
            speakers.clear();
            speakers.addAll(speakersQuery.list());
        }

        // Sort
        Collections.sort(speakers, new SpeakersComparator());

        // Set up adapter
        if (speakers.size() > 0) {

            // A new adapter is built on the first load or after a sort change. The old adapter's
            // selected id is carried over so the tablet arrow stays on the same speaker; -1 means
            // no speaker is selected.
            if (adapter == null || reinitAdapter) {
                final Long selectedId = (adapter != null) ? adapter.getSelectedId() : Long.valueOf(-1L);
                adapter = new SpeakersAdapter(getActivity(), R.layout.listitem_speakers, speakers);
                adapter.setSelectedId(selectedId);
                mListView.setAdapter(adapter);
                reinitAdapter = false;

                // Initialize search view filter with existing search view if applicable
                if (searchActionView != null && MenuItemCompat.isActionViewExpanded(searchActionView)) {
                    // If the search view is open when the adapter is replaced, its current query
                    // runs against the new adapter so the list stays filtered.
                    final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                    }
                }
            } else {
                // Refresh the adapter's full copy so later searches use the reloaded speakers
                adapter.items = new ArrayList<>(speakers);
                // Apply and update filter if search view in use
                if (searchActionView != null && MenuItemCompat.isActionViewExpanded(searchActionView)) {
                    final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
                    adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                }

                // Tells the list that the backing speakers list was refilled; a filter started
                // just above publishes later and rewrites the shown rows again.
                adapter.notifyDataSetChanged();
            }

            // The listener is set on each non-empty load. It reads the speaker id from the row's
            // tag, which is set at the end of getView, rather than using pos, so it still picks
            // the right speaker after a filter has shortened the rows.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int pos, long id) {
                    // A null tag means getView returned a placeholder view for that row, so the
                    // click is ignored.
                    Long tag = (Long) view.getTag();
                    if (tag != null) {
                        // In tablet mode the selected id is updated first, so the arrow moves to
                        // the tapped row while the details pane changes.
                        if (getApplicationManager().isTabletMode()) {
                            adapter.setSelectedId(tag);
                            adapter.notifyDataSetChanged();
                        }
                        openSpeakerDetails(tag);
                    }
                }
            });

            noItems.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
        // No data to display
        else {
            // Shown when the event has no active speakers at all, as opposed to the no-results
            // text that the filter listener shows for an empty search.
            noItems.setText(getString(R.string.SpeakersNoItems).
                    replace("[speakers]", EventTerminologyHelper.INSTANCE.getSpeakerName(getApplicationManager(), TerminologyStyle.COLLECTIVE).toLowerCase()));
            mListView.setVisibility(View.GONE);
            noItems.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On handsets this starts a separate activity with the id in the SpeakerID extra; in tablet
     * mode the details are shown in the detailFragmentStub container.
     */
    private void openSpeakerDetails(Long speakerId) {
        // Handset
        if (!getApplicationManager().isTabletMode()) {
            Intent i = new Intent(getActivity(), SpeakerDetailActivity.class);
            i.putExtra("SpeakerID", speakerId);
            startActivity(i);
        }
        // Tablet
        else {
            // An existing detail fragment is found by its tag and reused; only the first selection
            // creates one and commits it into the stub.
            SpeakerDetailFragment f = (SpeakerDetailFragment) getActivity()
                    .getSupportFragmentManager().findFragmentByTag("SpeakerDetailFragment");
            if (f == null) {
                f = new SpeakerDetailFragment();
                Bundle args = new Bundle();
                args.putLong("SpeakerID", speakerId);
                f.setArguments(args);

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragmentStub, f, "SpeakerDetailFragment")
                        .commit();
            } else {
                // A reused fragment gets the new id first and then loadDetails, in that order, to
                // refresh it in place.
                f.setSpeakerId(speakerId);
                f.loadDetails();
            }
        }
    }

    @Override
    public void onSearchPressed() {
        // searchActionView is null until the options menu has been built, so a search key press
        // before then does nothing.
        if (searchActionView != null) {
            MenuItemCompat.expandActionView(searchActionView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.speakers, menu);

        // Override organization title
        MenuItem sortByOrganizationItem =
                menu.findItem(R.id.sortByOrganization);
        // The [Organization] placeholder is replaced with the event's own term for a speaker's
        // organization property.
        sortByOrganizationItem.setTitle(
                getString(R.string.MenuItemSortByOrganization).
                        replace("[Organization]", EventTerminologyHelper.INSTANCE.getSpeakerPropertyOrganization(getApplicationManager())));

        // Format search view
        try {
            // Any exception while setting up the search view is caught below and logged, so the
            // sort items still work even if search does not.
            searchActionView = menu.findItem(R.id.search);

            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);

            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));
                // Submitting filters the list and hides the keyboard; typing only refilters when
                // the text becomes empty, so a partial query takes effect only on submit.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    public boolean onQueryTextSubmit(String query) {
                        if (adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(query, searchViewFilterListener);
                            InputMethodManager imm =
                                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
                        }
                        return true;
                    }

                    public boolean onQueryTextChange(String newText) {
                        // Reset the filter when the query is cleared
                        if (TextUtils.isEmpty(newText)) {
                            if (adapter != null && adapter.getFilter() != null) {
                                adapter.getFilter().filter(newText, searchViewFilterListener);
                            }
                        }

                        // Returning false lets the SearchView carry out its default handling for
                        // text changes.
                        return false;
                    }
                });
            }


            // Clear the filter when the search view collapses
            MenuItemCompat.setOnActionExpandListener(searchActionView, new MenuItemCompat.OnActionExpandListener() {
                // Returning true from either callback lets the expand or collapse go ahead;
                // collapse also runs an empty query, so every loaded speaker is shown again.
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Return true to expand
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Clear
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter("", searchViewFilterListener);
                    }

                    // Return true to collapse
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to set up search view: " + e.getMessage());

            // A null message would give an uninformative log line, so the stack trace is printed
            // as well.
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sort by last name
        if (item.getItemId() == R.id.sortByLastName) {
            // Each sort choice sets reinitAdapter, so loadSpeakers rebuilds the adapter around the
            // newly sorted list instead of refreshing the old one.
            sortMode = SortMode.LAST_NAME;
            reinitAdapter = true;
            loadSpeakers();
            return true;
        }

        // Sort by first name
        if (item.getItemId() == R.id.sortByFirstName) {
            sortMode = SortMode.FIRST_NAME;
            reinitAdapter = true;
            loadSpeakers();
            return true;
        }

        // Sort by organization
        if (item.getItemId() == R.id.sortByOrganization) {
            sortMode = SortMode.ORGANIZATION;
            reinitAdapter = true;
            loadSpeakers();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Orders speakers for the current sortMode by a primary, secondary and tertiary key, each
     * compared ignoring case; at every level an empty value sorts after a non-empty one. For
     * example, in LAST_NAME mode "smith" and "Smith" tie, so first names decide, and a speaker
     * with an empty last name comes after "Adams" because the empty side returns 1.
     */
    private class SpeakersComparator implements Comparator<Speaker> {
        @Override
        public int compare(Speaker o1, Speaker o2) {
            // Clear any occurrences of "null"
            if (o1.getFirstName() == null || o1.getFirstName().equals("null")) {
                o1.setFirstName("");
            }
            if (o1.getLastName() == null || o1.getLastName().equals("null")) {
                o1.setLastName("");
            }
            if (o1.getCompany() == null || o1.getCompany().equals("null")) {
                o1.setCompany("");
            }

            if (o2.getFirstName() == null || o2.getFirstName().equals("null")) {
                o2.setFirstName("");
            }
            if (o2.getLastName() == null || o2.getLastName().equals("null")) {
                o2.setLastName("");
            }
            if (o2.getCompany() == null || o2.getCompany().equals("null")) {
                o2.setCompany("");
            }


            // Sort by first name
            if (sortMode == SortMode.FIRST_NAME) {
                // In FIRST_NAME mode the keys are first name, then last name, then company.
                if (o1.getFirstName().equalsIgnoreCase(o2.getFirstName())) {
                    if (o1.getLastName().equalsIgnoreCase(o2.getLastName())) {
                        // For the tertiary key an empty company sorts last; two empty companies
                        // make compareToIgnoreCase return 0, so those speakers compare equal.
                        if (o1.getCompany().length() == 0 && o2.getCompany().length() > 0) {
                            return 1;
                        } else if (o1.getCompany().length() > 0 && o2.getCompany().length() == 0) {
                            return -1;
                        } else {
                            return o1.getCompany().compareToIgnoreCase(o2.getCompany());
                        }
                    } else {
                        if (o1.getLastName().length() == 0 && o2.getLastName().length() > 0) {
                            return 1;
                        } else if (o1.getLastName().length() > 0 && o2.getLastName().length() == 0) {
                            return -1;
                        } else {
                            return o1.getLastName().compareToIgnoreCase(o2.getLastName());
                        }
                    }
                } else {
                    if (o1.getFirstName().length() == 0 && o2.getFirstName().length() > 0) {
                        return 1;
                    } else if (o1.getFirstName().length() > 0 && o2.getFirstName().length() == 0) {
                        return -1;
                    } else {
                        return o1.getFirstName().compareToIgnoreCase(o2.getFirstName());
                    }
                }
            }

            // Sort by organization
            else if (sortMode == SortMode.ORGANIZATION) {
                // In ORGANIZATION mode the keys are company, then last name, then first name, so
                // speakers with no company gather at the end of the list.
                if (o1.getCompany().equalsIgnoreCase(o2.getCompany())) {
                    if (o1.getLastName().equalsIgnoreCase(o2.getLastName())) {
                        if (o1.getFirstName().length() == 0 && o2.getFirstName().length() > 0) {
                            return 1;
                        } else if (o1.getFirstName().length() > 0 && o2.getFirstName().length() == 0) {
                            return -1;
                        } else {
                            return o1.getFirstName().compareToIgnoreCase(o2.getFirstName());
                        }
                    } else {
                        if (o1.getLastName().length() == 0 && o2.getLastName().length() > 0) {
                            return 1;
                        } else if (o1.getLastName().length() > 0 && o2.getLastName().length() == 0) {
                            return -1;
                        } else {
                            return o1.getLastName().compareToIgnoreCase(o2.getLastName());
                        }
                    }
                } else {
                    if (o1.getCompany().length() == 0 && o2.getCompany().length() > 0) {
                        return 1;
                    } else if (o1.getCompany().length() > 0 && o2.getCompany().length() == 0) {
                        return -1;
                    } else {
                        return o1.getCompany().compareToIgnoreCase(o2.getCompany());
                    }
                }
            }

            // Sort by last name
            else {
                // The keys are last name, then first name, then company; this branch serves
                // LAST_NAME and any mode not matched above.
                if (o1.getLastName().equalsIgnoreCase(o2.getLastName())) {
                    if (o1.getFirstName().equalsIgnoreCase(o2.getFirstName())) {
                        if (o1.getCompany().length() == 0 && o2.getCompany().length() > 0) {
                            return 1;
                        } else if (o1.getCompany().length() > 0 && o2.getCompany().length() == 0) {
                            return -1;
                        } else {
                            return o1.getCompany().compareToIgnoreCase(o2.getCompany());
                        }
                    } else {
                        if (o1.getFirstName().length() == 0 && o2.getFirstName().length() > 0) {
                            return 1;
                        } else if (o1.getFirstName().length() > 0 && o2.getFirstName().length() == 0) {
                            return -1;
                        } else {
                            return o1.getFirstName().compareToIgnoreCase(o2.getFirstName());
                        }
                    }
                } else {
                    if (o1.getLastName().length() == 0 && o2.getLastName().length() > 0) {
                        return 1;
                    } else if (o1.getLastName().length() > 0 && o2.getLastName().length() == 0) {
                        return -1;
                    } else {
                        return o1.getLastName().compareToIgnoreCase(o2.getLastName());
                    }
                }
            }
        }
    }

    /**
     * Reloads the list only when a successful update broadcast names the event that is currently
     * selected; broadcasts for other events, failed updates, and anything arriving after the
     * fragment has lost its activity are ignored.
     */
    public class SpeakersUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) {
                // Fragment gone
                return;
            }
            // A missing EventID extra reads as 0, which matches only when the selected event's id
            // is 0.
            if (getApplicationManager().getSelectedEvent() == null ||
                    intent.getLongExtra("EventID", 0) !=
                            getApplicationManager().getSelectedEvent().getId()) {
                // Update is not for the event this fragment is showing
                return;
            }
            // Success defaults to false, so a broadcast without that extra does not trigger a
            // reload.
            if (getActivity() != null && intent.getBooleanExtra("Success", false)) {
                // Update the data
                loadSpeakers();
            }
        }
    }

    /**
     * Chosen from the options menu and read by SpeakersComparator; LAST_NAME also shares the
     * comparator's fallback branch.
     */
    private enum SortMode {
        LAST_NAME,
        FIRST_NAME,
        ORGANIZATION
    }

    /**
     * Caches a row's child views in the row's R.id.viewHolder tag, so recycled rows skip
     * findViewById.
     */
    private static class SpeakerViewHolder {
        AvatarLayout avatar;
        TextView name;
        TextView title;
        TextView company;
        ImageView arrow;
    }

    /**
     * Keeps two lists. The ArrayAdapter's own backing list is what the ListView shows, and the
     * filter clears and refills it. items is a full copy that every search starts from. getView
     * binds one speaker per row and stores its id as the row's tag for the click listener.
     */
    private class SpeakersAdapter extends ArrayAdapter<Speaker> {
        private static final String TAG = "SpeakFrag$Adapter";

        /**
         * Full unfiltered copy; loadSpeakers replaces it after a reload so the next search covers
         * the new data.
         */
        public ArrayList<Speaker> items;
        /**
         * Latest filter result, which publishResults copies into the backing list.
         */
        public ArrayList<Speaker> filtered;
        private Context context;
        private final int resource;
        /**
         * -1 means no speaker is selected; only tablet mode uses this value, to place the arrow.
         */
        private Long selectedId = -1L;
        private LayoutInflater inflater;
        private Filter filter;

        public SpeakersAdapter(Context context, int resource,
                               ArrayList<Speaker> items) {
            super(context, resource, items);
            this.context = context;
            this.resource = resource;
            // Because this is a clone, it is not emptied when the filter's clear() empties the
            // backing list.
            this.items = (ArrayList<Speaker>) items.clone();
            filter = new SpeakersFilter();
            inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout row;
            Speaker item;

            try {
                // getItem reads the backing list, which the filter rewrites. Any failure here
                // returns an empty placeholder View with no tag, so that row cannot be clicked.
                item = getItem(position);
            } catch (NullPointerException e) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from backing array " +
                        "(position: " + position + ")");

                if (getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Index out of bounds: " + e.getMessage());
                Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from backing array " +
                        "(position: " + position + ", size: " + items.size() + ")");

                if (getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            } catch (Exception e) {
                Log.e(TAG, "Unknown exception: " + e.getMessage());

                if (e.getMessage() == null) {
                    e.printStackTrace();
                }

                Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from backing array: " + e.getMessage());

                if (getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            }

            // A new row inflates the resource into a fresh RelativeLayout; a recycled convertView
            // is reused as that RelativeLayout.
            if (convertView == null) {
                row = new RelativeLayout(getContext());
                inflater.inflate(resource, row, true);
            } else {
                row = (RelativeLayout) convertView;
            }

            AvatarLayout photo;
            TextView name;
            TextView title;
            TextView company;
            ImageView arrow;

            // If a holder is present, the row was built before, so its children were already
            // looked up and its arrow drawable already set.
            if (row.getTag(R.id.viewHolder) != null) {
                SpeakerViewHolder holder =
                        (SpeakerViewHolder) row.getTag(R.id.viewHolder);
                photo = holder.avatar;
                name = holder.name;
                title = holder.title;
                company = holder.company;
                arrow = holder.arrow;
            } else {
                photo = (AvatarLayout) row.findViewById(R.id.speakerPhoto);
                name = (TextView) row.findViewById(R.id.speakerName);
                title = (TextView) row.findViewById(R.id.speakerTitle);
                company = (TextView) row.findViewById(R.id.speakerCompany);
                arrow = (ImageView) row.findViewById(R.id.selectionArrow);
                // The arrow drawable is set only when the row is first built, using the shared,
                // tinted selectionArrow.
                arrow.setImageDrawable(selectionArrow);

                final SpeakerViewHolder viewHolder = new SpeakerViewHolder();
                viewHolder.avatar = photo;
                viewHolder.name = name;
                viewHolder.title = title;
                viewHolder.company = company;
                viewHolder.arrow = arrow;

                row.setTag(R.id.viewHolder, viewHolder);
            }

            name.setText(item.getName());

            // Title and company are hidden when they are null or the text "null", so a recycled
            // row never shows a previous speaker's value.
            if (item.getTitle() != null && !item.getTitle().equals("null")) {
                title.setText(item.getTitle());
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }

            if (item.getCompany() != null && !item.getCompany().equals("null")) {
                company.setText(item.getCompany());
                company.setVisibility(View.VISIBLE);
            } else {
                company.setVisibility(View.GONE);
            }

            photo.setAvatar(item.getPhotoUrl(), item.getFirstName(),
                    item.getLastName());

            // Set selection ui for tablet
            if (getApplicationManager().isTabletMode()) {
                // Show arrow for selected speaker
                if (item != null && selectedId != null && selectedId.equals(item.getId())) {
                    // The arrow shows only on the row whose speaker id equals selectedId; -1
                    // matches no row, and on handsets the arrow's visibility is left as the layout
                    // sets it.
                    arrow.setVisibility(View.VISIBLE);
                } else {
                    arrow.setVisibility(View.GONE);
                }
            }

            // The plain tag, separate from the R.id.viewHolder tag, holds the speaker id that the
            // item click listener reads.
            row.setTag(item.getId());

            return row;
        }

        /**
         * The arrow only moves after a following notifyDataSetChanged, which is why the click
         * listener calls it right after this.
         */
        public void setSelectedId(Long selectedId) {
            this.selectedId = selectedId;
        }

        public Long getSelectedId() {
            return selectedId;
        }

        @Override
        public Filter getFilter() {
            // Creates the filter lazily if the field is null; otherwise the one built in the
            // constructor is reused, so all search calls share one Filter.
            if (filter == null) {
                filter = new SpeakersFilter();
            }

            return filter;
        }

        /**
         * Under Filter's contract, performFiltering runs off the UI thread and builds the match
         * list, and publishResults runs on the UI thread and replaces the adapter's rows with that
         * list.
         */
        private class SpeakersFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query is lowercased with the default locale, for example "Ann" becomes
                // "ann"; a speaker matches when its toString() contains that text, so matching
                // depends on how Speaker.toString() is cased.
                constraint = constraint.toString().toLowerCase(Locale.getDefault());
                FilterResults result = new FilterResults();
                if (!TextUtils.isEmpty(constraint)) {
                    ArrayList<Speaker> filtered = new ArrayList<>();
                    ArrayList<Speaker> sourceItems = new ArrayList<>();
                    // The loop runs over a copy of items, so a reload that assigns a new items
                    // list during filtering does not affect this pass.
                    synchronized (this) {
                        sourceItems.addAll(items);
                    }
                    for (int i = 0, l = sourceItems.size(); i < l; i++) {
                        Speaker speaker = sourceItems.get(i);
                        if (speaker.toString().contains(constraint)) {
                            filtered.add(speaker);
                        }
                    }
                    result.count = filtered.size();
                    result.values = filtered;
                } else {
                    synchronized (this) {
                        // An empty query returns the items list itself rather than a copy, so
                        // publishResults refills the rows with every loaded speaker.
                        result.values = items;
                        result.count = items.size();
                    }
                }

                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // clear() and add() act on the ArrayAdapter's backing list, which is the
                // fragment's speakers list, so the shown rows become exactly the filter result
                // while items stays complete. For example, with 40 speakers loaded and 3 matches,
                // the backing list goes to 0 entries and then to 3.
                filtered = (ArrayList<Speaker>) results.values;
                notifyDataSetChanged();
                clear();
                for (int i = 0, l = filtered.size(); i < l; i++) {
                    add(filtered.get(i));
                }
                notifyDataSetInvalidated();
            }
        }
    }
}
