/*
 * Lets the user pick one attendee of the selected event to message and returns that person's user
 * id to the caller. loadDirectory queries the local profile store twice, once for favorited email
 * addresses and once for everyone else. It merges and sorts both result lists and hands them to an
 * inner ArrayAdapter. The search item in the options menu drives that adapter's filter, and one
 * shared FilterListener swaps the list for a "no results" text whenever a filter pass ends with
 * zero rows. Tapping a row reads the user id stored on the row view and finishes with RESULT_OK.
 */
package com.telrerix.eventsential.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.model.ESAccountInfo;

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
 * Needs a selected event and a logged-in account with an id; without either it shows a toast and
 * finishes instead of showing the list.
 */
public class EventMessageComposePickerActivity extends EventBaseActivity {
    private static final String TAG = "ConvEventCompPickerAct";

    private ListView listView;
    private TextView noItems;

    /**
     * Created on the first loadDirectory call and reused afterwards, so a reload only swaps its
     * items.
     */
    private SocialProfileAdapter profileAdapter = null;
    /**
     * Profiles whose email is in the account's favorite set; the sort comparator reads it, so it
     * must be assigned before sorting.
     */
    private List<SocialProfile> favorites = null;
    private List<SocialProfile> notFavorited = null;
    /**
     * Merged and sorted list, kept as the same object across reloads by clearing and refilling it.
     */
    private ArrayList<SocialProfile> profiles = null;

    // MenuItem for SearchView (share across methods; initialize in onCreateOptionsMenu).
    private MenuItem searchActionView = null;
    // FilterListener to inspect results of search; and listen for user clearing the search
    // input (share across methods; instantiate in onCreate).
    private Filter.FilterListener searchViewFilterListener = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves before any view is inflated when the base activity flags the context as unusable.
        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_person_picker);

        listView = (ListView) findViewById(R.id.listView);
        noItems = (TextView) findViewById(R.id.noItems);

        // Set action bar.
        int color = getBrandingColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setUpActionBar(toolbar, color, false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listViewAdapter, View item, int i, long l) {
                // The adapter's getView puts the user id under this tag; a row that never got a
                // profile carries no id, and selectPerson ignores the null.
                String userId = (String) item.getTag(R.id.userId);
                selectPerson(userId);
            }
        });

        // Define listener to listen for/handle when a search is about to complete
        // (used to report when there are no results from a search).
        searchViewFilterListener = new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                // If there are no search results, show the "no items" view.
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

        // Checked here as well as in loadDirectory so the user gets an error toast rather than an
        // empty list.
        if (getApplicationManager().getSelectedEvent() != null) {
            loadDirectory();
        } else {
            // Else there is no event.
            Toast.makeText(this, R.string.ErrorUnableToLoadNonspecific, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Gets the current list of favorites and does a rebuild of this activities
     * ListView without leaving the activity.
     * note: this method queries the login info several times, which is largely
     * redundant.
     */
    private void loadDirectory() {
        if (getApplicationManager().getSelectedEvent() == null) {
            // Do not load directory if the event is null.
            return;
        }

        // The account's id is excluded from both queries below, so the current user never appears
        // as a choice; a missing or empty id ends the picker.
        ESAccountInfo account = ESAccountManager.getInstance().getAccountInfo(this);
        if (!ESAccountManager.getInstance().isLoggedIn(this) || account == null
		        || TextUtils.isEmpty(account.getId())) {
            Toast.makeText(this, R.string.ConversationsNotLoggedIn, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        SocialProfileDao socialProfileDao = getApplicationManager().getDaoSession().getSocialProfileDao();

        // Find people that the logged in user has favorited.
        ConcurrentHashMap<String, Boolean> tempFavEmails = ESAccountManager.getInstance().getFavoriteEmailAddresses();
        Set<String> favEmails;
        // A missing favorites map becomes an empty set, so the favorites query matches no one and
        // the second query's notIn keeps everyone with an address.
        if (tempFavEmails != null) {
            favEmails = tempFavEmails.keySet();
        } else {
            favEmails = new HashSet<>();
        }
        // Favorites: profiles of this event with type "Profile" and messaging enabled, with a
        // non-null email address that is in the favorite set, other than the current user.
        favorites = socialProfileDao.queryBuilder().where(
                SocialProfileDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                SocialProfileDao.Properties.Type.eq("Profile"),
                SocialProfileDao.Properties.EmailAddress.isNotNull(),
                SocialProfileDao.Properties.EmailAddress.in(favEmails),
                SocialProfileDao.Properties.MessagingOption.eq(true),
                SocialProfileDao.Properties.UserId.notEq(account.getId()))
                .list();

        // Find people in the attendee directory are not in the favorites list.
        QueryBuilder<SocialProfile> querySocialItems = socialProfileDao.queryBuilder();
        // The complement under the same event, type, messaging and self conditions: a profile
        // lands here when its email is null or not a favorite. The two lists therefore do not
        // overlap by favorite status.
        querySocialItems.where(
                SocialProfileDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                SocialProfileDao.Properties.Type.eq("Profile"),
                SocialProfileDao.Properties.MessagingOption.eq(true),
                SocialProfileDao.Properties.UserId.notEq(account.getId()),
                querySocialItems.or(SocialProfileDao.Properties.EmailAddress.isNull(),
                        SocialProfileDao.Properties.EmailAddress.notIn(favEmails)));
        notFavorited = querySocialItems.list();

        // Copy combined favorites and attendees into a single list of people to display.
        HashMap<String, SocialProfile> tempProfiles = new HashMap<>();

        // Both lists are merged into one map keyed by email address, or by id when the address is
        // empty. A later profile with the same email replaces an earlier one.
        tempProfiles = addProfiles(tempProfiles, favorites);
        tempProfiles = addProfiles(tempProfiles, notFavorited);

        // Sort the combined list as favorites-first, then alpha.
        if (profiles == null) {
            // On later loads the same list object is cleared and refilled instead of replaced.
            profiles = new ArrayList<>(tempProfiles.values());
        } else {
            profiles.clear();
            profiles.addAll(tempProfiles.values());
        }
        // Favorite membership is tested with List.contains, so it depends on how SocialProfile
        // defines equality. Example: a favorite Zane Adams sorts before a non-favorite Amy Baker.
        // Between two non-favorites "smith, Anna" and "Smith, Bob" the family names tie ignoring
        // case, so the given names decide.
        Collections.sort(profiles, new Comparator<SocialProfile>() {
            @Override
            public int compare(SocialProfile p1, SocialProfile p2) {
                // Favorites first
                if (favorites.contains(p1) && !favorites.contains(p2)) {
                    return -1;
                } else if (favorites.contains(p2) && !favorites.contains(p1)) {
                    return 1;
                } else {
                    // Then alpha
                    // Compare by last (family) name, then first (given) name, then type/profile/pass.
                    if (p1.getFamilyName().compareToIgnoreCase(p2.getFamilyName()) != 0) {
                        return p1.getFamilyName().compareToIgnoreCase(p2.getFamilyName());
                    } else if (p1.getGivenName().compareToIgnoreCase(p2.getGivenName()) != 0) {
                        return p1.getGivenName().compareToIgnoreCase(p2.getGivenName());
                    } else if (p1.getType().compareToIgnoreCase(p2.getType()) != 0) {
                        return p1.getType().compareToIgnoreCase(p2.getType());
                    } else {
                        // Same name and same type, so order by their updated-on time.
                        return p1.getUpdatedOn().compareTo(p2.getUpdatedOn());
                    }
                }
            }
        });

        // The first load creates and attaches the adapter; later loads only hand it the new list.
        if (profileAdapter == null) {
            // If this activity's ListView has not been initialized, create a new adapter.
            profileAdapter = new SocialProfileAdapter(this, R.layout.listitem_directory_person,
                    profiles);
            listView.setAdapter(profileAdapter);
            // Search view should never be null; but protect against NPE.
            if (searchActionView != null
                    && MenuItemCompat.isActionViewExpanded(searchActionView)) {
                SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
                if (profileAdapter != null) {
                    // Make sure to update search filter with current query text.
                    profileAdapter.getFilter().filter(mSearchView.getQuery(),
                            searchViewFilterListener);
                }
            }
        } else {
            // Else just change the List items.
            profileAdapter.setItems(profiles);
            profileAdapter.notifyDataSetChanged();
            // Search view should never be null; but protect against NPE.
            if (searchActionView != null
                    && MenuItemCompat.isActionViewExpanded(searchActionView)) {
                // Make sure to update search filter with current query text.
                SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
                if (profileAdapter != null) {
                    profileAdapter.getFilter().filter(mSearchView.getQuery(),
                            searchViewFilterListener);
                }
            }
        }
    }

    @NonNull
    private HashMap<String, SocialProfile> addProfiles(@NonNull HashMap<String, SocialProfile> accumulator, @NonNull List<SocialProfile> favorites) {
        for (SocialProfile currentProfile : favorites) {
            accumulator.put(TextUtils.isEmpty(currentProfile.getEmailAddress()) ? currentProfile.getId() : currentProfile.getEmailAddress(), currentProfile);
        }
        return accumulator;
    }

    /**
     * Returns the chosen id to the caller in the "UserID" extra with RESULT_OK; a null or empty id
     * is ignored and the picker stays open.
     */
    private void selectPerson(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        Intent result = new Intent();
        result.putExtra("UserID", userId);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.directory, menu);

        try {
            // Kept in a field so loadDirectory can tell whether search is expanded and run its
            // query again.
            searchActionView = menu.findItem(R.id.search);
            SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(searchActionView);

            if (mSearchView != null) {
                mSearchView.setQueryHint(getString(R.string.MenuItemSearch));
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // When a search is executed, make the call to filter the activity list.
                        if (profileAdapter != null) {
                            // Set the listener so we can refresh/show a "no results" view if
                            // needed.
                            profileAdapter.getFilter().filter(query, searchViewFilterListener);
                            // Clear focus; hide keyboard.
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                        }
                        // Return true so the event is not propagated to app.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String query) {
                        // Only does something when the user removes a search.
                        if (TextUtils.isEmpty(query)) {
                            // Typed text is not filtered as it changes; only a submit filters, and
                            // emptying the field restores the full list at once.
                            if (profileAdapter != null) {
                                // Set the listener so we can refresh/show a "no results" view if
                                // needed.
                                profileAdapter.getFilter().filter(query, searchViewFilterListener);
                            }
                        }
                        // Return false so the event is propagated to app as well.
                        return false;
                    }
                });
            }

            // Collapsing the search item filters with an empty string, which the filter answers
            // with the full item copy.
            MenuItemCompat.setOnActionExpandListener(searchActionView,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            // Do nothing.
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // When the search is collapsed, reset the list to
                            // unfiltered attendees.
                            if (profileAdapter != null) {
                                // Set the listener so we can refresh/show a "no results" view if
                                // needed.
                                profileAdapter.getFilter().filter("", searchViewFilterListener);
                            }
                            // Return true so the event is not propagated to app.
                            return true;
                        }
                    });
        } catch (Exception x) {
            // Setup errors are only logged; the menu is still shown, possibly without a working
            // search.
            Log.e(TAG, "Unable to set up search view: " + x.getMessage());
            // The stack trace is printed only when the exception has no message to log.
            if (x.getMessage() == null) {
                x.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the four child views of a row under the R.id.viewHolder tag, so recycled rows skip
     * findViewById.
     */
    private static class SocialProfileItemViewHolder {
        AvatarLayout avatar;
        TextView name;
        TextView title;
        TextView company;
    }

    /**
     * Keeps two lists. items is a private copy of the full directory that the filter searches. The
     * ArrayAdapter's own contents are what the list shows, and publishResults replaces them with
     * each filter result.
     */
    private class SocialProfileAdapter extends ArrayAdapter<SocialProfile> {
        private static final String TAG = "EventComposePicker$Adpt";

        private final int resource;

        public ArrayList<SocialProfile> items;
        public ArrayList<SocialProfile> filtered;
        public String selectedId = null;

        private Filter filter;
        private LayoutInflater inflater;
        private StringBuilder sb;

        private Context context;

        public SocialProfileAdapter(Context context, int resource,
                ArrayList<SocialProfile> items) {
            super(context, resource, items);

            this.context = context;
            this.resource = resource;

            setItems(items);

            filter = new SocialProfileFilter();

            inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // One builder reused by every getView call to compose full names.
            sb = new StringBuilder(0);
        }

        // Used on initialization, per the constructor. Also used
        // to replace the items when the directory is reloaded.
        public void setItems(ArrayList<SocialProfile> items) {
            // A shallow ArrayList clone, so when loadDirectory clears and refills its own list the
            // filter's source is not changed.
            this.items = ((ArrayList<SocialProfile>) items.clone());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SocialProfile item;
            try {
                // Any failure reading the position is logged to Log and to Crashlytics, and an
                // empty placeholder View is returned for that row.
                item = getItem(position);
            } catch (NullPointerException npx) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG,
		                "NullPointerException when attempting to load list item from backing array " +
				                "(position: " + position + ")");
                return new View(context);
            } catch (IndexOutOfBoundsException ioobx) {
                Log.e(TAG, "Index out of bounds: " + ioobx.getMessage());
                Crashlytics.log(Log.ERROR, TAG,
		                "IndexOutOfBoundsException when attempting to load list item from " +
				                "backing array (position: " + position + ", size: " + items.size() +
				                ")");
                return new View(context);
            } catch (Exception x) {
                Log.e(TAG, "Unknown exception: " + x.getMessage());
                if (x.getMessage() == null) {
                    x.printStackTrace();
                }
                Crashlytics.log(Log.ERROR, TAG,
		                "Unrecognized exception when attempting to load list item from backing " +
				                "array: " + x.getMessage());
                return new View(context);
            }
            RelativeLayout row;

            // A new row is a RelativeLayout wrapper with the row layout inflated into it; a
            // recycled convertView is cast to that same wrapper type.
            if (convertView == null) {
                row = new RelativeLayout(getContext());
                inflater.inflate(resource, row, true);
            } else {
                row = (RelativeLayout) convertView;
            }

            AvatarLayout avatar;
            TextView name;
            TextView title;
            TextView company;

            if (row.getTag(R.id.viewHolder) != null) {
                SocialProfileItemViewHolder viewHolder = (SocialProfileItemViewHolder) row
                        .getTag(R.id.viewHolder);

                avatar = viewHolder.avatar;
                name = viewHolder.name;
                title = viewHolder.title;
                company = viewHolder.company;
            } else {
                avatar = ((AvatarLayout) row.findViewById(R.id.avatar));
                name = ((TextView) row.findViewById(R.id.name));
                title = ((TextView) row.findViewById(R.id.title));
                company = ((TextView) row.findViewById(R.id.company));

                SocialProfileItemViewHolder viewHolder = new SocialProfileItemViewHolder();
                viewHolder.avatar = avatar;
                viewHolder.name = name;
                viewHolder.title = title;
                viewHolder.company = company;

                row.setTag(R.id.viewHolder, viewHolder);
            }

            if (item != null) {
                // The avatar also gets a flag for whether this person's email is currently a
                // favorite.
                avatar.setAvatar(item.getPictureUrl(), item.getGivenName(), item.getFamilyName(), -1, -1, ESAccountManager.getInstance().isFavoriteEmailAddress(item.getEmailAddress()));

                // The name is the given name, a space, then the family name, e.g. "Ann Lee".
                sb.setLength(0);
                sb.append(item.getGivenName()).append(" ").append(item.getFamilyName());
                name.setText(sb.toString());

                // Title and company views are hidden with GONE when empty, so the row takes no
                // space for them.
                if (!TextUtils.isEmpty(item.getTitle())) {
                    title.setText(item.getTitle());
                    title.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(item.getCompany())) {
                    company.setText(item.getCompany());
                    company.setVisibility(View.VISIBLE);
                } else {
                    company.setVisibility(View.GONE);
                }

                // Read back by the item click listener set in onCreate.
                row.setTag(R.id.userId, item.getUserId());
            }

            return row;
        }

        @Override
        public Filter getFilter() {
            // Rebuilt lazily if the field is null; the constructor normally sets it.
            if (filter == null) {
                filter = new SocialProfileFilter();
            }

            return filter;
        }

        private class SocialProfileFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query is lowercased ("Ann" becomes "ann") and looked for as a substring of
                // each item's toString(), so matching depends on what that method returns.
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();
                if (!TextUtils.isEmpty(constraint)) {
                    ArrayList<SocialProfile> filteredItems = new ArrayList<SocialProfile>();

                    ArrayList<SocialProfile> mList = new ArrayList<SocialProfile>();
                    // performFiltering runs on a worker thread, so the full list is copied under a
                    // lock before the loop reads it.
                    synchronized (this) {
                        mList.addAll(items);
                    }

                    for (int i = 0, l = mList.size(); i < l; i++) {
                        SocialProfile item = mList.get(i);

                        String searchString = item.toString();
                        if (searchString.contains(constraint)) {
                            filteredItems.add(item);
                        }
                    }

                    result.count = filteredItems.size();
                    result.values = filteredItems;
                } else {
                    // An empty query returns the items copy itself, so clearing the search
                    // restores every profile.
                    synchronized (this) {
                        result.values = items;
                        result.count = items.size();
                    }
                }

                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Runs on the UI thread: refills the adapter with the result one item at a time,
                // then invalidates the list. The FilterListener passed to filter() is called after
                // this with the count.
                filtered = (ArrayList<SocialProfile>) results.values;
                notifyDataSetChanged();
                clear();
                for (int i = 0, l = filtered.size(); i < l; i++)
                    add(filtered.get(i));
                notifyDataSetInvalidated();
            }
        }
    }
}
