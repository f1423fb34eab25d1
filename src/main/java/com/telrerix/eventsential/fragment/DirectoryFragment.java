/*
 * Shows the people directory of the selected event as a searchable list. loadDirectory reads the
 * event's visible profiles from the local greenDAO database in two queries, one for favourites by
 * email and one for the rest. It merges Roster and Profile entries that share an email, sorts the
 * result with favourites first, and hands it to SocialProfileAdapter, which renders rows through
 * cached view holders and filters them by a search query. The directory reloads on every onResume
 * and again when a matching broadcast arrives, which is only handled while the fragment is
 * resumed. Tapping a row opens the profile in a new activity on phones or in a detail pane on
 * tablets, where the adapter also marks the selected row.
 */
package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.telrerix.eventsential.activity.SocialProfileActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.util.Analytics;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Displays the person directory of an event. This view uses the list virtualization available
 * in the android.widget.ListView class as well as a custom ArrayAdapter that uses the ViewHolder
 * pattern. Profiles are read from the local database, merged, sorted and can be filtered.
 */
public class DirectoryFragment extends BaseFragment {

    private final static String TAG = "DirectoryFragment";

    private ListView listView;
    private TextView noItems;
    private ImageView adBanner;

    /**
     * Created on the first loadDirectory call and reused afterwards; it stays null until then, so
     * every search callback checks it before filtering.
     */
    private SocialProfileAdapter profileAdapter = null;
    /**
     * Kept as a field because the sort comparator in loadDirectory consults it to put favourites
     * first.
     */
    private List<SocialProfile> favorites = null;
    private List<SocialProfile> notFavorited = null;
    /**
     * Stays the same list object across reloads because it is cleared and refilled rather than
     * replaced. It is also the list the adapter was built with, so the adapter's clear and add
     * calls during filtering change its contents too.
     */
    private ArrayList<SocialProfile> profiles = null;

    private DirectoryUpdateReceiver directoryReceiver = null;

    /**
     * Loaded in onActivityCreated and tinted with the branding colour in onResume; every row's
     * arrow shares this one drawable, so the tint reaches all of them.
     */
    private Drawable selectionArrow;

    /**
     * Set in onCreateOptionsMenu; loadDirectory uses it to reapply the current query when the
     * search view is expanded.
     */
    private MenuItem searchActionView = null;
    /**
     * Switches between the no-results message and the list once a filter pass finishes.
     */
    private Filter.FilterListener searchViewFilterListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the search item is not added.
        setHasOptionsMenu(true);

        // Built once here; onResume and onPause register and unregister this same instance.
        directoryReceiver = new DirectoryUpdateReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {

            //no container to attach to, return an empty view
            return new View(getActivity());
        }

        // Passing false leaves attaching the view to the fragment machinery, and the container
        // only supplies layout parameters.
        View fragmentView = inflater.inflate(R.layout.fragment_directory, container, false);

        listView = (ListView) fragmentView.findViewById(R.id.listView);
        noItems = (TextView) fragmentView.findViewById(R.id.noItems);
        adBanner = (ImageView) fragmentView.findViewById(R.id.adbanner);

        // Call the OpenProfile Method.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Pull the tag data from the view.
                String clickDirectoryId = (String) view.getTag(R.id.directoryId);
                // getView stores the profile id and user id on each row it binds; a placeholder
                // row carries no tags, so both values can be null here.
                String clickUserId      = (String) view.getTag(R.id.userId);

                // The user id takes precedence over the directory id as the selected key. getView
                // compares selectedId against both the id and the user id, so either value marks
                // the row, and redrawing moves the arrow.
                if (getApplicationManager().isTabletMode()) {
                    if (!TextUtils.isEmpty(clickUserId)) {
                        profileAdapter.selectedId = clickUserId;
                    } else if (!TextUtils.isEmpty(clickDirectoryId)) {
                        profileAdapter.selectedId = clickDirectoryId;
                    } else {
                        profileAdapter.selectedId = "";
                    }

                    profileAdapter.notifyDataSetChanged();
                }

                openProfile(clickDirectoryId, clickUserId);
            }
        });

        searchViewFilterListener = new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                // count is the number of rows left after filtering; zero shows the no-results
                // text, which differs from the empty-directory text set by loadDirectory.
                if (count == 0) {
                    noItems.setText(R.string.DirectoryNoResults);
                    noItems.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    noItems.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        };

        return fragmentView;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Must be loaded before onResume tints it and before getView hands it to rows;
        // onActivityCreated runs before both in the fragment lifecycle.
        selectionArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_arrow_right);

        // GET THE BANNER AD.
        ((BaseActivity)getActivity()).loadBannerAd(getApplicationManager().getSelectedEvent(), null, adBanner, "Directory", "banner");
    }

    @Override
    public void onResume() {

        super.onResume();

        // Paired with unregisterReceiver in onPause, so directory updates are only handled while
        // the fragment is resumed.
        getActivity().registerReceiver(directoryReceiver, new IntentFilter("RD_Palermo_Directory"));

        if (getApplicationManager().getSelectedEvent() != null ){
            Analytics.logEvent_directory_opened(getApplicationManager().getSelectedEvent());
        }

        int brandingColor = getBrandingColor();
        // SRC_ATOP keeps the arrow's shape and paints it in the branding colour.
        selectionArrow.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);

        // Reloading on every resume picks up database changes made while the fragment was paused.
        loadDirectory();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(directoryReceiver);

        // Ends the timed analytics event named Directory.
        FlurryAgent.endTimedEvent("Directory");

        super.onPause();
    }

    /**
     * Rebuilds the list from the database and refreshes the adapter, the active search and the
     * empty state. It returns without changes when the fragment is detached or no event is
     * selected, which matters because both onResume and the broadcast receiver call it.
     */
    public void loadDirectory() {

        if (getActivity() == null ||
            getApplicationManager().getSelectedEvent() == null) {
            return;
        }

        SocialProfileDao socialProfileDao = getApplicationManager().getDaoSession().getSocialProfileDao();
        ConcurrentHashMap<String, Boolean> favs = ESAccountManager.getInstance().getFavoriteEmailAddresses();
        // A null favourites map is treated as an empty set.
        Set<String> favoriteEmailAddresses = (favs != null ? favs.keySet() : new HashSet<String>());

        // Favorites
        favorites = socialProfileDao.queryBuilder()
                        .where(SocialProfileDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                               SocialProfileDao.Properties.Type.isNotNull(),
                               SocialProfileDao.Properties.EmailAddress.isNotNull(),
                               SocialProfileDao.Properties.EmailAddress.in(favoriteEmailAddresses),
                               SocialProfileDao.Properties.ShowInDirectory.eq(true))
                        .list();

        // Everything else.
        QueryBuilder<SocialProfile> qb = socialProfileDao.queryBuilder();
        // Complement of the favourites query: the same event, type and visibility conditions, but
        // with a null email or one outside the favourites set, so each visible profile lands in
        // exactly one of the two lists.
        qb.where(SocialProfileDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                SocialProfileDao.Properties.Type.isNotNull(),
                SocialProfileDao.Properties.ShowInDirectory.eq(true),
                qb.or(SocialProfileDao.Properties.EmailAddress.isNull(),
                      SocialProfileDao.Properties.EmailAddress.notIn(favoriteEmailAddresses)));

        notFavorited = qb.list();

        // The map is keyed by email address, or by id when the email is empty, so a Roster entry
        // and a Profile entry sharing an email collapse into one row.
        HashMap<String, SocialProfile> unsortedProfiles = new HashMap<>();
        unsortedProfiles = mergeProfiles(unsortedProfiles, favorites);
        unsortedProfiles = mergeProfiles(unsortedProfiles, notFavorited);

        // Refilling the existing list instead of replacing it keeps this field and the adapter's
        // backing list the same object.
        if (profiles == null) {
            profiles = new ArrayList<>(unsortedProfiles.values());
        } else {
            profiles.clear();
            profiles.addAll(unsortedProfiles.values());
        }

        // Sorts favourites before others, then by family name, given name and type ignoring case,
        // then by oldest updatedOn first. Example: favourite Young sorts above non-favourite
        // Adams, while non-favourites adams and Baker sort adams first because case is ignored.
        Collections.sort(profiles, new Comparator<SocialProfile>() {
            public int compare(SocialProfile lhs, SocialProfile rhs) {

                // Entries sharing an email always come from the same query, since favourite status
                // is decided by email, so a merged entry stays in the group it was fetched with.
                if (favorites.contains(lhs) && !favorites.contains(rhs)) {
                    return -1;
                } else if (favorites.contains(rhs) && !favorites.contains(lhs)) {
                    return 1;
                } else {
                    if (lhs.getFamilyName().compareToIgnoreCase(rhs.getFamilyName()) != 0) {
                        return lhs.getFamilyName().compareToIgnoreCase(rhs.getFamilyName());
                    } else if (lhs.getGivenName().compareToIgnoreCase(rhs.getGivenName()) != 0) {
                        return lhs.getGivenName().compareToIgnoreCase(rhs.getGivenName());
                    } else if (lhs.getType().compareToIgnoreCase(rhs.getType()) != 0) {
                        return lhs.getType().compareToIgnoreCase(rhs.getType());
                    }

                    return lhs.getUpdatedOn().compareTo(rhs.getUpdatedOn());
                }
            }
        });

        // The first load creates the adapter over profiles; later loads hand it a fresh copy
        // through setItems.
        if (profileAdapter == null) {
            profileAdapter = new SocialProfileAdapter(getActivity(), R.layout.listitem_directory_person, profiles);
            listView.setAdapter(profileAdapter);

            // An open search view gets its current query reapplied to the new data; otherwise the
            // rows would show the unfiltered set behind an active query.
            if (searchActionView != null &&
                    MenuItemCompat.isActionViewExpanded(searchActionView)) {

                SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
                if (profileAdapter != null) {
                    profileAdapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                }
            }
        } else {

            // Update the underlying collection and refresh the UI elements.
            profileAdapter.setItems(profiles);
            profileAdapter.notifyDataSetChanged();

            if (searchActionView != null &&
                    MenuItemCompat.isActionViewExpanded(searchActionView)) {

                SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
                if (profileAdapter != null) {
                    profileAdapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                }
            }
        }

        // Checks the full list, not the filtered one. Filter.filter runs asynchronously, so the
        // filter listener may later replace this state with the no-results message.
        if (!profiles.isEmpty()) {
            noItems.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            noItems.setText(R.string.DirectoryNoItems);
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds each profile to the map in place and returns that same map. A profile whose email is
     * already a key replaces the entry only when one of the two is a Roster and the other a
     * Profile. In every other case, such as two Profiles with one email, the entry already in the
     * map is kept and the new one dropped. Example: a Roster then a Profile for one email leaves
     * the Profile, gap-filled from the Roster.
     */
    @NonNull
    private HashMap<String, SocialProfile> mergeProfiles(@NonNull HashMap<String, SocialProfile> existingProfiles, @NonNull List<SocialProfile> profiles) {
        for (SocialProfile np : profiles) {
            if (existingProfiles.containsKey(np.getEmailAddress())) {
                SocialProfile ep = existingProfiles.get(np.getEmailAddress());
                if (ep.getType() != null                 &&
                    ep.getType().equals("Roster")        &&
                    np.getType() != null                 &&
                    np.getType().equals("Profile")) {
                    // keep the profile's data, filling gaps from the roster entry
                    np = mergeFields(ep, np);
                    // mergeFields returns its second argument, so in both branches the map ends up
                    // holding the Profile object, and the Roster object is only read.
                    existingProfiles.put(np.getEmailAddress(), np);
                } else if (ep.getType() != null                 &&
                           ep.getType().equals("Profile")       &&
                           np.getType() != null                 &&
                           np.getType().equals("Roster")) {
                    // keep the profile's data, filling gaps from the roster entry
                    np = mergeFields(np, ep);
                    existingProfiles.put(np.getEmailAddress(), np);
                }
            } else if (!TextUtils.isEmpty(np.getEmailAddress())) {
                existingProfiles.put(np.getEmailAddress(), np);
            } else {
                // Profiles without an email cannot match another entry, so they are keyed by id
                // and never merged.
                existingProfiles.put(np.getId(), np);
            }
        }

        return existingProfiles;
    }

    /**
     * Copies into to only the fields that are empty there, changes it in place and returns it.
     * Title and company move together: both are copied only when both are empty on the target, so
     * a target with a company but no title keeps its blank title.
     */
    @NonNull
    private SocialProfile mergeFields(@NonNull SocialProfile from, @NonNull SocialProfile to) {

        if (TextUtils.isEmpty(to.getTitle()) &&
            TextUtils.isEmpty(to.getCompany())) {
            to.setTitle(from.getTitle());
            to.setCompany(from.getCompany());
        }

        if (TextUtils.isEmpty(to.getBio())) { to.setBio(from.getBio()); }
        if (TextUtils.isEmpty(to.getPhoneNumber())) { to.setPhoneNumber(from.getPhoneNumber()); }
        if (TextUtils.isEmpty(to.getWebsiteUrl())) { to.setWebsiteUrl(from.getWebsiteUrl()); }

        if (TextUtils.isEmpty(to.getPictureUrl())) { to.setPictureUrl(from.getPictureUrl()); }

        // custom fields always come from the source profile
        to.setCustom1(from.getCustom1());
        to.setCustom2(from.getCustom2());

        return to;
    }

    /**
     * On phones starts SocialProfileActivity with both ids and the selected event id under EventID
     * and ContextEventID. On tablets shows the profile in the detailFragmentStub pane, reusing the
     * fragment tagged SocialProfileFragment when one exists.
     */
    private void openProfile(String id, String userId) {

        if (getApplicationManager().getSelectedEvent() == null) {
            Log.e(TAG, "Unable to open profile: selected event is null");
            return;
        }

        if (!getApplicationManager().isTabletMode()) {
            Intent profileIntent = new Intent(getActivity(), SocialProfileActivity.class);
            profileIntent.putExtra("id", id);
            profileIntent.putExtra("UserID", userId);
            profileIntent.putExtra("EventID", getApplicationManager().getSelectedEvent().getId());
            profileIntent.putExtra("ContextEventID", getApplicationManager().getSelectedEvent().getId());
            startActivity(profileIntent);
        } else {
            SocialProfileFragment profileFragment = (SocialProfileFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SocialProfileFragment");

            // A new fragment receives only the two ids through its arguments. An existing one also
            // gets the event id through setContent and then reloads itself with loadDetails.
            if (profileFragment == null) {
                profileFragment = new SocialProfileFragment();

                Bundle args = new Bundle();
                args.putString("id", id);
                args.putString("UserID", userId);
                profileFragment.setArguments(args);

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.detailFragmentStub, profileFragment, "SocialProfileFragment")
                        .commit();
            } else {
                profileFragment.setContent(id, userId, getApplicationManager().getSelectedEvent().getId());
                profileFragment.loadDetails();
            }
        }
    }

    /**
     * Opens the search field in the action bar; nothing happens until the options menu has been
     * created.
     */
    @Override
    public void onSearchPressed() {

        if (searchActionView != null) {
            MenuItemCompat.expandActionView(searchActionView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater menuInflater) {

        menuInflater.inflate(R.menu.directory, menu);

        try {
            // Kept in a field so that loadDirectory and onSearchPressed can reach the search item
            // later.
            searchActionView = menu.findItem(R.id.search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);

            if (searchView != null) {

                searchView.setQueryHint(getString(R.string.MenuItemSearch));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if (profileAdapter != null) {
                            profileAdapter.getFilter().filter(query, searchViewFilterListener);
                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                        }

                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Typing does not filter the list. Only clearing the text does, which
                        // restores the full list. Returning false leaves the SearchView's default
                        // handling in place.
                        if (TextUtils.isEmpty(newText) && profileAdapter != null) {
                            profileAdapter.getFilter().filter(newText, searchViewFilterListener);
                        }
                        return false;
                    }
                });
            }

            MenuItemCompat.setOnActionExpandListener(searchActionView, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    // Closing the search resets the filter with an empty query, so the full list
                    // comes back.
                    if (profileAdapter != null) {
                        profileAdapter.getFilter().filter("", searchViewFilterListener);
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            // Any failure here only leaves search unconfigured; the stack trace is printed only
            // when the exception has no message.
            Log.e(TAG, "Unable to set up search view: " + e.getMessage());
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /*************************************************************************************************
     * Listview Adapter
     *************************************************************************************************/

    private class SocialProfileAdapter extends ArrayAdapter<SocialProfile> {

        private final static String TAG = "DirFrag$DirAdapter";

        private Context context;
        private final int resource;

        /**
         * Holds the last published filter result; for an empty query it is the same object as
         * items.
         */
        public ArrayList<SocialProfile>   filtered;
        /**
         * A private copy of the data that every filter pass starts from. It must stay separate
         * from the list handed to super, because publishResults clears and refills that list.
         */
        public ArrayList<SocialProfile>   items;

        private Filter                    filter;
        private LayoutInflater            inflater;
        private StringBuilder             sb;

        /**
         * Holds the id or user id of the row opened in tablet mode; getView shows the arrow on the
         * row whose id or user id equals it.
         */
        public String selectedId = null;

        public SocialProfileAdapter(Context context, int resource, ArrayList<SocialProfile> items) {
            // The list passed here becomes the adapter's displayed backing list, while setItems
            // keeps a separate copy for filtering.
            super (context, resource, items);

            this.context    = context;
            this.resource   = resource;

            setItems(items);

            filter          = new SocialProfileFilter();
            inflater        = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sb              = new StringBuilder(0);
        }

        public void setItems(ArrayList<SocialProfile> items) {
            // clone makes a shallow copy: the list is new, but the profile objects are shared with
            // the caller's list.
            this.items = (ArrayList<SocialProfile>) items.clone();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            SocialProfileItemViewHolder itemViewHolder = null;

            SocialProfile socialProfile = null;

            try {
                socialProfile = getItem(position);
            } catch (NullPointerException e) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from backing array (position: " + position + ")");
                return (getActivity() != null ? new View(getActivity()) : new View(getApplicationManager().getApplicationContext()));
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Index out of bounds: " + e.getMessage());
                Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from backing array (position: " + position + ", size: " + items.size() + ")");
                return (getActivity() != null ? new View(getActivity()) : new View(getApplicationManager().getApplicationContext()));
            } catch (Exception e) {
                Log.e(TAG, "Unknown exception: " + e.getMessage());
                if (e.getMessage() == null) {
                    e.printStackTrace();
                }
                Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from backing array: " + e.getMessage());
                return (getActivity() != null ? new View(getActivity()) : new View(getApplicationManager().getApplicationContext()));
            }

            RelativeLayout itemView;
            // New rows are a RelativeLayout wrapping the inflated resource; a recycled view is
            // assumed to be one of these rows and cast back.
            if (view == null) {
                itemView = new RelativeLayout(getContext());
                inflater.inflate(resource, itemView, true);
            } else {
                itemView = (RelativeLayout) view;
            }

            AvatarLayout avatar;
            TextView name;
            TextView title;
            TextView company;
            ImageView arrow;

            // The holder saved on first binding skips the findViewById lookups on reuse. The
            // shared arrow drawable is set only when the holder is created, because a reused row
            // already has it.
            if (itemView.getTag(R.id.viewHolder) != null) {
                itemViewHolder  = (SocialProfileItemViewHolder) itemView.getTag(R.id.viewHolder);

                avatar  = itemViewHolder.avatar;
                name    = itemViewHolder.name;
                title   = itemViewHolder.title;
                company = itemViewHolder.company;
                arrow   = itemViewHolder.arrow;
            } else {
                avatar  = (AvatarLayout) itemView.findViewById(R.id.avatar);
                name    = (TextView) itemView.findViewById(R.id.name);
                title   = (TextView) itemView.findViewById(R.id.title);
                company = (TextView) itemView.findViewById(R.id.company);
                arrow   = (ImageView) itemView.findViewById(R.id.selectionArrow);
                arrow.setImageDrawable(selectionArrow);

                itemViewHolder = new SocialProfileItemViewHolder();

                itemViewHolder.avatar  = avatar;
                itemViewHolder.name    = name;
                itemViewHolder.title   = title;
                itemViewHolder.company = company;
                itemViewHolder.arrow   = arrow;

                itemView.setTag(R.id.viewHolder, itemViewHolder);
            }

            if (socialProfile != null) {

                // Avatar
                avatar.setAvatar(socialProfile.getPictureUrl(),
                        socialProfile.getGivenName(),
                        socialProfile.getFamilyName(),
                        -1, -1,
                        ESAccountManager.getInstance().isFavoriteEmailAddress(socialProfile.getEmailAddress()));

                // Name
                sb.setLength(0);
                // The single StringBuilder is reset and reused for every row instead of allocating
                // a new one.
                sb.append(socialProfile.getGivenName()).append(" ").append(socialProfile.getFamilyName());
                name.setText(sb.toString());

                // Title
                if (!TextUtils.isEmpty(socialProfile.getTitle())) {
                    title.setText(socialProfile.getTitle());
                    title.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.GONE);
                }

                // Company
                if (!TextUtils.isEmpty(socialProfile.getCompany())) {
                    company.setText(socialProfile.getCompany());
                    company.setVisibility(View.VISIBLE);
                } else {
                    company.setVisibility(View.GONE);
                }

                // Outside tablet mode the arrow's visibility is left untouched here.
                if (getApplicationManager().isTabletMode()) {

                    // Highlight the selected item.
                    if (!TextUtils.isEmpty(socialProfile.getId()) && socialProfile.getId().equals(selectedId)) {
                        arrow.setVisibility(View.VISIBLE);
                    } else if (!TextUtils.isEmpty(socialProfile.getUserId()) && socialProfile.getUserId().equals(selectedId)) {
                        arrow.setVisibility(View.VISIBLE);
                    } else {
                        arrow.setVisibility(View.GONE);
                    }
                }

                // The list's click listener reads these tags back to open the profile.
                itemView.setTag(R.id.directoryId, socialProfile.getId());
                itemView.setTag(R.id.userId, socialProfile.getUserId());
            }

            return itemView;
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new SocialProfileFilter();
            }

            return filter;
        }

        private class SocialProfileFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lowercases the query and matches it as a substring of each profile's toString(),
                // so matches depend on what toString returns. Example: the query Ann becomes ann
                // before matching.
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();

                if (!TextUtils.isEmpty(constraint)) {
                    ArrayList<SocialProfile> filteredItems = new ArrayList<>();
                    ArrayList<SocialProfile> itemCopy = new ArrayList<SocialProfile>();

                    // Filter runs performFiltering on a worker thread, so items is copied into a
                    // local list before the loop.
                    synchronized (this) {
                        itemCopy.addAll(items);
                    }

                    int count = itemCopy.size();
                    for (int i = 0; i < count; i++) {
                        SocialProfile profile = itemCopy.get(i);
                        if (profile.toString().contains(constraint)) {
                            filteredItems.add(profile);
                        }
                    }

                    result.count = filteredItems.size();
                    result.values = filteredItems;
                } else {
                    synchronized (this) {
                        // An empty query returns items itself, with its full size as the count.
                        result.values = items;
                        result.count  = items.size();
                    }
                }

                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and rebuilds the displayed list: it clears the backing
                // list and adds each result, leaving items untouched for the next pass.
                filtered = (ArrayList<SocialProfile>) results.values;

                notifyDataSetChanged();

                clear();

                int count = filtered.size();
                for (int i = 0; i < count; i++) {
                    add(filtered.get(i));
                }

                // Makes the list view redraw from the rebuilt contents.
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Holds the row views looked up once per row and stored under the viewHolder tag.
     */
    private static class SocialProfileItemViewHolder {
        public AvatarLayout avatar;
        public TextView     name;
        public TextView     title;
        public TextView     company;
        public ImageView    arrow;
    }

    public class DirectoryUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignores broadcasts for another event or without an EventID extra, which reads as 0.
            // A reload happens only when the Success extra is true and the fragment is still
            // attached.
            if (getApplicationManager().getSelectedEvent() == null ||
                intent.getLongExtra("EventID", 0L) != getApplicationManager().getSelectedEvent().getId()) {
                return;
            }

            if (getActivity() != null &&
                intent.getBooleanExtra("Success", false)) {
                loadDirectory();
            }
        }
    }
}
