/*
 * Lets the user search the locally stored active organizations they have not yet selected, and add
 * one. onCreate loads that candidate list once, sorted by name. The search box's editor action
 * filters it into searchResults, which the inner RecyclerView adapter renders, and clearing the
 * box empties the list again. Tapping a row marks that tenant as selected in the database, tells
 * ESAccountManager, launches OrgLoaderActivity for it and closes this screen. searchResults is the
 * adapter's only data source, and every change to it is followed by notifyDataSetChanged.
 */
package com.telrerix.eventsential.activity;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;
import com.telrerix.eventsential.greendao.dao.TenantDao;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.SimpleLayoutTransition;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OrgAddActivity extends BaseActivity {
    private static final String TAG = "OrgAddActivity";

    /**
     * Filled once in onCreate. Searches filter this list instead of querying the database again,
     * so tenants that change while this screen is open are not reflected.
     */
    private List<Tenant> eligibleSearchResults = new ArrayList<>();
    /**
     * Backs the adapter: the current filtered subset of eligibleSearchResults, kept in the same
     * name order.
     */
    private List<Tenant> searchResults = new ArrayList<>();
    private ResultsAdapter resultsAdapter = new ResultsAdapter();

    private RelativeLayout container;
    private EditText search;
    private AppCompatButton cancel;
    private TextView noResults;
    private RecyclerView resultsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_orgadd);
        setUpStatusBar(Color.TRANSPARENT);

        container = (RelativeLayout)findViewById(R.id.container);
        search = (EditText)findViewById(R.id.search);
        cancel = (AppCompatButton)findViewById(R.id.cancel);
        resultsList = (RecyclerView)findViewById(R.id.results);
        noResults = (TextView)findViewById(R.id.noResults);

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard search action, a hardware Enter key, or any editor action
                // that arrives without a KeyEvent. event == null is tested before getKeyCode, so a
                // missing event cannot throw. Returning true consumes the action even when the box
                // is empty and no search runs.
                if(actionId == EditorInfo.IME_ACTION_SEARCH || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if(!TextUtils.isEmpty(search.getText())) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden before the results are shown so it does not cover
                        // them.
                        imm.hideSoftInputFromWindow(search.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

                        searchOrgs(search.getText().toString());
                    }

                    return true;
                }

                return false;
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the emptied state is handled here. Typing new text does not refilter; a
                // search runs only on the editor action above.
                if(TextUtils.isEmpty(s)) {
                    resultsList.setVisibility(View.GONE);
                    searchResults.clear();

                    resultsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        resultsList.setLayoutManager(new LinearLayoutManager(this));
        resultsList.setAdapter(resultsAdapter);
        resultsList.setItemAnimator(new DefaultItemAnimator());

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LayoutTransition transition = new SimpleLayoutTransition(this);
        // Views that become visible inside the container animate in after a 500 ms delay.
        transition.setStartDelay(LayoutTransition.APPEARING, 500);
        container.setLayoutTransition(transition);

        // Find all of the Tenants which the user has already selected.
        List<SelectedTenant> selectedTenants = getApplicationManager().getDaoSession().getSelectedTenantDao().queryBuilder()
                .where(SelectedTenantDao.Properties.IsActive.eq(true)).list();

        // Organize the IDs of the selected Tenants into a set.
        Set<Long> selectedTenantIds = new HashSet<>();
        for(SelectedTenant st : selectedTenants) {
            selectedTenantIds.add(st.getTenantId());
        }

        // Find all of the active Tenants that exist in the local dataset which the user has not yet selected.
        eligibleSearchResults =
            getApplicationManager().getDaoSession().getTenantDao().queryBuilder()
                .where(TenantDao.Properties.IsActive.eq(true), TenantDao.Properties.Id.notIn(selectedTenantIds))
                .orderAsc(TenantDao.Properties.Name)
                .list();
    }

    /**
     * Filters eligibleSearchResults with a case-sensitive substring test on each Tenant's
     * toString(), not on its name field. For example, "Club" matches a tenant whose toString
     * contains "Chess Club", but "club" does not. The results list is made visible in both
     * outcomes; noResults is shown only when nothing matched.
     */
    private void searchOrgs(String search) {
        if(search == null) {
            return;
        }

        searchResults.clear();

        for(Tenant o : eligibleSearchResults) {
            if(o.toString().contains(search)) {
                searchResults.add(o);
            }
        }

        resultsAdapter.notifyDataSetChanged();
        resultsList.setVisibility(View.VISIBLE);

        if(searchResults.isEmpty()) {
            noResults.setVisibility(View.VISIBLE);
        } else {
            // Returns to the top so a new search does not open at the previous search's scroll
            // offset.
            resultsList.scrollToPosition(0);
            noResults.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the SelectedTenant by the tenant ID as its key. An existing row, possibly inactive, is
     * reactivated and flagged as modified; otherwise a new row is inserted. The account manager
     * then updates the selected orgs, OrgLoaderActivity starts with the tenant ID and the
     * secondary-org flag, and this activity finishes so Back does not return to it.
     */
    private void addOrg(@NonNull Long tenantId) {
        SelectedTenantDao selectedTenantDao = getApplicationManager().getDaoSession().getSelectedTenantDao();
        SelectedTenant st = selectedTenantDao.load(tenantId);

        if(st != null) {
            st.setIsActive(true);
            st.setIsModified(true);
            selectedTenantDao.update(st);
        } else {
            st = new SelectedTenant(tenantId, true, new Date(), true, false);
            selectedTenantDao.insertOrReplace(st);
        }

        ESAccountManager.getInstance().updateSelectedOrgs(this);

        Intent intent = new Intent(this, OrgLoaderActivity.class);
        intent.putExtra("TenantID", tenantId);
        intent.putExtra("IsAddingSecondaryOrg", true);
        startActivity(intent);

        finish();
    }

    /**
     * org is reassigned on every bind, so the click listener set once in the constructor always
     * adds the tenant currently shown in this row.
     */
    private class ResultHolder extends RecyclerView.ViewHolder {
        private RoundedImageView icon;
        private TextView name;

        private Tenant org;

        public ResultHolder(View view) {
            super(view);

            icon = (RoundedImageView)view.findViewById(R.id.icon);
            name = (TextView)view.findViewById(R.id.name);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addOrg(org.getId());
                }
            });
        }

        public void bindResult(Tenant org) {
            this.org = org;

            // The icon loads through PicassoHttp into this row's image view, replacing whatever a
            // recycled row showed before.
            PicassoHttp.getInstance(getApplicationContext()).load(this.org.getIconUrl()).into(icon);
            name.setText(this.org.getName());
        }
    }

    /**
     * getItemId maps each position to the tenant ID of the row at that position in searchResults.
     */
    private class ResultsAdapter extends RecyclerView.Adapter<ResultHolder> {
        @Override
        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            View view = li.inflate(R.layout.listitem_myorgs_add, parent, false);

            return new ResultHolder(view);
        }

        @Override
        public void onBindViewHolder(ResultHolder holder, int position) {
            holder.bindResult(searchResults.get(position));
        }

        @Override
        public long getItemId(int position) {
            return searchResults.get(position).getId();
        }

        @Override
        public int getItemCount() {
            return searchResults.size();
        }
    }
}
