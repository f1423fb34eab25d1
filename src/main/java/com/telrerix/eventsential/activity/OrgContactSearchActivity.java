/*
 * Lets the user search the selected organization's people on the server and pick one, returning
 * that person's user ID to the calling activity. A query from the keyboard or the search button
 * runs SearchTask off the main thread, and its result fills listItems, which backs
 * TenantSocialProfileAdapter. Picking a row stores that profile locally for the organization if no
 * row exists for it yet, then finishes with RESULT_OK and a "UserID" extra. The activity closes at
 * once when the base context is invalid or no organization is selected.
 */
package com.telrerix.eventsential.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantSocialProfile;
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class OrgContactSearchActivity extends OrgBaseActivity {
    private static final String TAG = "OrgContactSearchAct";

    /**
     * While this task is RUNNING, performSearch ignores new queries.
     */
    private SearchTask searchTask = null;
    /**
     * Created on the first non-empty result set and reused after that.
     */
    private TenantSocialProfileAdapter profileAdapter = null;

    private ListView listView;
    private EditText searchBox;
    private AppCompatImageButton search;
    private TextView instructions;
    private TextView noItems;

    /**
     * The adapter is built over this same list object, so changes here need only
     * notifyDataSetChanged.
     */
    private ArrayList<TenantSocialProfile> listItems = new ArrayList<TenantSocialProfile>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_contact_search);

        final Tenant org = getApplicationManager().getSelectedOrg();
        if(org == null) {
            finish();
            return;
        }

        listView = (ListView) findViewById(R.id.listView);
        searchBox = (EditText) findViewById(R.id.query);
        search = (AppCompatImageButton) findViewById(R.id.search);
        instructions = (TextView) findViewById(R.id.instructions);
        noItems = (TextView) findViewById(R.id.noItems);

        final int brandingColor = getBrandingColor();
        setUpActionBar((Toolbar)findViewById(R.id.toolbar), brandingColor, false);

        // Set the string used in the instructions text dynamically.
        instructions.setText(getString(R.string.ContactSearchInstructions).replace("[OrgName]", org.getName()));

        // The user may click the "search" button on the keyboard to initiate this request.
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event == null is tested before getKeyCode, so actions delivered without a
                // KeyEvent start a search instead of throwing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    performSearch();
                    return true;
                }

                return false;
            }
        });

        search.setSupportBackgroundTintList(Tools.getPressableColorStateList(brandingColor));
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        // Create a list view click listener that will initiate selection and return to the parent activity.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The user ID is read from the tag getView set on the row, not from the position,
                // so it follows the item that view was last bound to.
                String userId = (String)view.getTag(R.id.userId);
                selectPerson(userId);
            }
        });
    }

    //-------------------------------------------------------------------------
    private void performSearch() {
        String query = searchBox.getText().toString();

        // Don't perform any action if the search box is empty.
        if (TextUtils.isEmpty(query)) {
            Toast.makeText(this, R.string.ErrorEnterASearchTerm, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Execute the search task to look up profile results.
        if(searchTask == null || searchTask.getStatus() != AsyncTask.Status.RUNNING) {
            searchTask = new SearchTask(this, query);
            // THREAD_POOL_EXECUTOR lets this run in parallel with other AsyncTasks instead of
            // waiting on the serial default executor.
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    //-------------------------------------------------------------------------
    // Provide the profile descriptors to be listed in the ListView.
    // This should be called after the user search request has returned.
    private void displayResults(List<TenantSocialProfile> profiles) {
        // "Pour" the results into the list.
        listItems.clear();
        listItems.addAll(profiles);

        // On an empty result the adapter is left alone and the list is hidden. An existing adapter
        // still holds the now-cleared listItems.
        if(!listItems.isEmpty()) {
            if(profileAdapter == null) {
                // Later searches refresh this adapter by changing listItems in place, so no new
                // adapter is needed.
                profileAdapter = new TenantSocialProfileAdapter(this, R.layout.listitem_directory_person, listItems);
                listView.setAdapter(profileAdapter);
            } else {
                profileAdapter.notifyDataSetChanged();
            }

            noItems.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            // Reached for any empty result, including the very first search.
            noItems.setText(R.string.ContactSearchNoResults);
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns early on an empty ID or when no organization is selected. For each listed profile
     * with this user ID, a row is inserted only when none exists yet for that user and the
     * selected org's tenant ID, so an existing local contact is never overwritten. The inserted
     * copy is tagged with the org and marked as not a known contact.
     */
    private void selectPerson(final String userId) {
        if(TextUtils.isEmpty(userId) || getApplicationManager().getSelectedOrg() == null) {
            return;
        }

        TenantSocialProfileDao tenantSocialProfileDao = getApplicationManager().getDaoSession().getTenantSocialProfileDao();

        // Make sure we have the person that was chosen local to the database.
        for(TenantSocialProfile tsp : listItems) {
            // A count query is built for each matching profile and bound to the current thread
            // with forCurrentThread before counting.
            if(tsp.getUserId() != null && tsp.getUserId().equals(userId) && tenantSocialProfileDao.queryBuilder()
                    .where(TenantSocialProfileDao.Properties.UserId.eq(userId), TenantSocialProfileDao.Properties.TenantId.eq(getApplicationManager().getSelectedOrg().getId()))
                    .buildCount()
                    .forCurrentThread()
                    .count() == 0L) {
                tsp.setTenantId(getApplicationManager().getSelectedOrg().getId());
                tsp.setIsKnownContact(false);
                tenantSocialProfileDao.insertOrReplace(tsp);
            }
        }

        // The caller receives the chosen ID in the "UserID" extra along with RESULT_OK.
        Intent data = new Intent();
        data.putExtra("UserID", userId);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    //-------------------------------------------------------------------------
    // Handle presses of the back buttons from the ActionBar...
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        // Nope, we didn't process this.
        return super.onOptionsItemSelected(item);
    }

    //-------------------------------------------------------------------------
    private class SearchTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private String query;

        public SearchTask(Context context, String query) {
            this.context = context;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading dialog is shown only when online. Offline, doInBackground returns at
            // once and there is no dialog to dismiss.
            if (getApplicationManager().isOnline()) {
                LoadingDialogFragment.newInstance(getString(R.string.DialogMessageSearching)).show(getSupportFragmentManager(), "LoadingDialogFragment");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Void... aVoid) {
            // Check the network status.
            if (!getApplicationManager().isOnline()) {
                // Offline is reported as a failed NetworkResponse, so onPostExecute takes its
                // failure branch and only logs.
                return new NetworkResponse(false, -999);
            }

            // Perform an organization-based search by workgroup type "Messaging".
            return ESAccountManager.getInstance().searchForUsers(context, getApplicationManager().getSelectedOrg().getId(), query, "Messaging");
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // The dialog is looked up by the tag it was shown with, and may be absent after an
            // offline run, hence the null check. dismissAllowingStateLoss does not throw if the
            // activity has already saved its state.
            final LoadingDialogFragment loadingDialogFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
            if (loadingDialogFragment != null) {
                loadingDialogFragment.dismissAllowingStateLoss();
            }

            // Failures, including the offline case, are only logged. The user sees no message, and
            // the list keeps its previous contents.
            if (response.success) {
                List<TenantSocialProfile> profiles = null;

                try {
                    // Parse the returned data as a list of profiles.
                    profiles = (List<TenantSocialProfile>) response.data;
                    // The cast is unchecked, so list element types are not verified here. A data
                    // value that is not a List throws ClassCastException, which is caught and
                    // logged below.
                    displayResults(profiles);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse search results: " + e.getMessage());
                }
            } else {
                Log.e(TAG, "Search request failed");
            }
        }
    }

    //-------------------------------------------------------------------------
    private static class TenantSocialProfileItemViewHolder {
        /**
         * Cached child views of one row, stored on the row under R.id.viewHolder so findViewById
         * runs only once per row view.
         */
        AvatarLayout avatar;
        TextView name;
        TextView title;
        TextView company;
    }

    //-------------------------------------------------------------------------
    private class TenantSocialProfileAdapter extends ArrayAdapter<TenantSocialProfile> {
        private static final String TAG = "OrgContSearchAct$Adpt";
        private Context context;
        private LayoutInflater inflater;
        private final int resource;
        /**
         * One builder is reused for every row's name and reset with setLength(0) before each use.
         */
        private StringBuilder sb;

        TenantSocialProfileAdapter(Context context, int resource, ArrayList<TenantSocialProfile> objects) {
            super(context, resource, objects);

            this.context = context;
            this.resource = resource;
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sb = new StringBuilder(0);
        }

        @Override
        public
        @NonNull
        View getView(int position, View convertView, @NonNull ViewGroup parent) {
            TenantSocialProfile item;

            // Load the item at the specified position.
            try {
                // Any failure fetching the item is logged both locally and to Crashlytics, and an
                // empty placeholder View is returned instead of crashing the list.
                item = getItem(position);
            } catch (NullPointerException e) {
                // The backing list item could not be loaded.
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from backing array (position: " + position + ")");
                return new View(context);
            } catch (IndexOutOfBoundsException e) {
                // We were trying to access outside of the bounds of the array.
                Log.e(TAG, "Index out of bounds: " + e.getMessage());
                Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from backing array (position: " + position + ", size: " + getCount() + ")");
                return new View(context);
            } catch (Exception e) {
                // We caught an exception that we didn't expect.
                Log.e(TAG, "Unknown exception: " + e.getMessage());
                // When the exception has no message the log line carries nothing useful, so the
                // stack trace is printed as well.
                if(e.getMessage() == null) {
                    e.printStackTrace();
                }
                Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from backing array: " + e.getMessage());
                return new View(context);
            }

            // The item view.
            RelativeLayout view;
            AvatarLayout avatar;
            TextView name;
            TextView title;
            TextView company;

            // New rows are a plain RelativeLayout wrapping the inflated resource. That is why a
            // recycled convertView can be cast back to RelativeLayout.
            if (convertView == null) {
                view = new RelativeLayout(getContext());
                inflater.inflate(resource, view, true);
            } else {
                view = (RelativeLayout) convertView;
            }

            // A row view gets its holder on its first bind. Later binds of the same view reuse the
            // holder and skip the lookups.
            if (view.getTag(R.id.viewHolder) != null) {
                TenantSocialProfileItemViewHolder viewHolder = (TenantSocialProfileItemViewHolder) view.getTag(R.id.viewHolder);

                avatar = viewHolder.avatar;
                name = viewHolder.name;
                title = viewHolder.title;
                company = viewHolder.company;
            } else {
                avatar = (AvatarLayout) view.findViewById(R.id.avatar);
                name = (TextView) view.findViewById(R.id.name);
                title = (TextView) view.findViewById(R.id.title);
                company = (TextView) view.findViewById(R.id.company);

                TenantSocialProfileItemViewHolder viewHolder = new TenantSocialProfileItemViewHolder();
                viewHolder.avatar = avatar;
                viewHolder.name = name;
                viewHolder.title = title;
                viewHolder.company = company;
                view.setTag(R.id.viewHolder, viewHolder);
            }

            if (item != null) {
                // A null isFavorite counts as false.
                avatar.setAvatar(item.getPictureUrl(), item.getGivenName(), item.getFamilyName(), -1, -1, item.getIsFavorite() != null && item.getIsFavorite());

                sb.setLength(0);
                // The full name is the given name, a space, then the family name.
                sb.append(item.getGivenName()).append(" ").append(item.getFamilyName());
                name.setText(sb.toString());

                // Empty title and company views collapse, so a recycled row does not keep showing
                // a previous person's text.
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

                // Store the user ID on the view for the item click listener.
                view.setTag(R.id.userId, item.getUserId());
            }

            return view;
        }
    }
}
