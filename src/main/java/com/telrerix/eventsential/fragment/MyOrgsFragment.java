/*
 * Lists the organizations the user has actively chosen and lets them switch to one, add more, or
 * remove several at once. update() reads the active SelectedTenant rows, then loads their Tenant
 * records sorted by name into orgs, which the inner adapter and holders read directly. A tap
 * outside multi-select switches org and clears the task, while the edit menu item or a long press
 * starts an action mode in which taps toggle tenant ids in checkedItems. Delete then soft-deletes
 * the matching SelectedTenant rows and reloads. The adapter must exist (onActivityCreated) before
 * onResume calls update(), and selectedOrg is refreshed first so the current org can never be
 * checked.
 */
package com.telrerix.eventsential.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.EventsActivity;
import com.telrerix.eventsential.activity.OrgAddActivity;
import com.telrerix.eventsential.activity.OrgLoaderActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;
import com.telrerix.eventsential.greendao.dao.TenantDao;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyOrgsFragment extends BaseFragment {

    private static final String TAG = "MyOrgsFrag";

    private FloatingActionButton add;
    private RecyclerView recyclerView;
    private ResultsAdapter adapter;
    private TextView noItems;

    /**
     * Replaced wholesale by update(); the adapter indexes into it by position, so every
     * reassignment must be followed by notifyDataSetChanged().
     */
    private List<Tenant> orgs = new ArrayList<>();
    /**
     * Tenant ids checked during multi-select; cleared when the action mode ends or after a delete.
     */
    private List<Long> checkedItems = new ArrayList<>();

    private Menu menu = null;
    /**
     * Non-null only while the multi-select action mode is open; click handling and row binding
     * branch on it.
     */
    private ActionMode actionMode = null;
    /**
     * Cached in onResume and used by isSelectedOrg to keep the current org out of deletion.
     */
    private Tenant selectedOrg = null;
    /**
     * Read from the "AllowClose" argument; decides whether re-picking the current org closes the
     * screen or shows a toast.
     */
    private boolean allowClose = false;

    public MyOrgsFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.allowClose = args.getBoolean("AllowClose", false);
        }

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent to attach to, an empty view is returned and none of the list views are
        // looked up.
        if (container == null) {
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.fragment_myorgs, container, false);

        recyclerView = view.findViewById(R.id.orgs);
        noItems = view.findViewById(R.id.noItems);

        add = view.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrgChooser();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here, after onCreateView has found recyclerView, and before onResume first calls
        // update().
        adapter = new ResultsAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed before update() so rebinding hides the checkbox of whichever org is now
        // current.
        selectedOrg = getApplicationManager().getSelectedOrg();

        update();
    }

    /**
     * Two-step load: active SelectedTenant rows give tenant ids, then the matching Tenant rows are
     * fetched ordered by name. For example, rows for tenants 3 and 7 active and 5 inactive give
     * ids [3, 7] and a two-item list sorted by name.
     */
    private void update() {
        // Rows with a null IsActive are excluded as well as rows set to false.
        List<SelectedTenant> selOrgs = getApplicationManager().getDaoSession().getSelectedTenantDao().queryBuilder()
                .where(SelectedTenantDao.Properties.IsActive.isNotNull(),
                        SelectedTenantDao.Properties.IsActive.eq(true)
                        ).list();

        List<Long> ids = new ArrayList<>();
        for(SelectedTenant s : selOrgs) {
            ids.add(s.getTenantId());
        }

        orgs = getApplicationManager().getDaoSession().getTenantDao().queryBuilder()
                .where(TenantDao.Properties.Id.in(ids))
                .orderAsc(TenantDao.Properties.Name).list();

        adapter.notifyDataSetChanged();

        // The list and the empty message get opposite conditions, so an empty result swaps the
        // list for the message.
        recyclerView.setVisibility(Tools.showIf(!orgs.isEmpty()));
        noItems.setVisibility(Tools.showIf(orgs.isEmpty()));
    }
    
    private void openOrgChooser() {
        Intent intent = new Intent(getContext(), OrgAddActivity.class);
        // When the add screen returns, onResume runs update() again, so a newly added org appears
        // in the list.
        startActivityForResult(intent, 1011);
    }

    /**
     * Loads the tenant, reloads it from the database, and either reports it as already selected or
     * switches to it and clears the current task.
     */
    private void selectOrg(@NonNull Long orgId) {
        if (getActivity() == null) {
            return;
        }

        Tenant org = getApplicationManager().getDaoSession().getTenantDao().load(orgId);
        if (org == null) {
            Log.e(TAG, "Unable to locate organization record");
            return;
        }

        // greenDAO refresh reloads the entity's fields from the database, discarding any in-memory
        // changes.
        org.refresh();

        if (org.getId() != null && getApplicationManager().getSelectedOrg() != null && getApplicationManager().getSelectedOrg().getId().equals(org.getId())) {
            // someone picked the org they already have selected

            if (allowClose) {
                // nothing to change, so just close the screen and keep the current org
                getActivity().finish();
            }
            else {
                // tell the user this org is already selected
                Toast.makeText(getContext(),
                        getString(R.string.MyOrgsAlreadySelected).replace("[orgName]", org.getName()),
                        Toast.LENGTH_SHORT).show();
            }

            return;
        }

        // When the HasBologna flag is true, OrgLoaderActivity gets the id and the selected org is
        // not set here; otherwise the org is set as selected and EventsActivity opens with the id
        // as both TenantID and ContextTenantID.
        if (org.getHasBologna() != null && org.getHasBologna()) {
            Intent intent = new Intent(getActivity(), OrgLoaderActivity.class);
            intent.putExtra("TenantID", orgId);
            startActivity(intent);
        }
        else {
            getApplicationManager().setSelectedOrg(org);

            Intent intent = new Intent(getActivity(), EventsActivity.class);
            intent.putExtra("TenantID", orgId);
            intent.putExtra("ContextTenantID", orgId);
            startActivity(intent);
        }

        getActivity().finishAffinity(); // finish the current activity and any parent activities that came before it which are in the same task
    }

    /**
     * Soft delete: the rows stay in the table with IsActive false, IsModified true and UpdatedOn
     * set to now, so update() no longer returns them.
     */
    private void deleteSelectedOrgs() {
        SelectedTenantDao tenantDao = getApplicationManager().getDaoSession().getSelectedTenantDao();

        // now mark the orgs they selected as deleted

        List<SelectedTenant> selected = tenantDao.queryBuilder()
                .where(SelectedTenantDao.Properties.TenantId.in(checkedItems)).list();

        for(SelectedTenant s : selected) {
            s.setIsActive(false);
            s.setIsModified(true);
            s.setUpdatedOn(new Date());
        }

        // All changed rows are written in one transaction before
        // ESAccountManager.updateSelectedOrgs is called; with nothing checked the list is empty
        // and nothing is written.
        tenantDao.updateInTx(selected);

        ESAccountManager.getInstance().updateSelectedOrgs(getContext());
    }

    /**
     * Null-safe: false when no org is selected or it has no id.
     */
    private boolean isSelectedOrg(@NonNull Long orgId) {
        return (selectedOrg != null && selectedOrg.getId() != null && selectedOrg.getId().equals(orgId));
    }

    //--------------------------------------------------------------------------------------------------------------------------
    // ActionBar Logic

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.my_orgs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The edit item opens the same multi-select action mode as a long press on a row.
        if (itemId == R.id.edit) {
            if (getActivity() != null) {
                ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private final class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Only rebinds the rows; bindResult shows checkboxes once actionMode is non-null,
            // which happens on the next line before the rebind runs.
            adapter.enterMultiMode();
            actionMode = mode;
            return true;
        }
        
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if(getActivity() == null) {
                return false;
            }

            // The menu is cleared and re-inflated every time the mode is invalidated, as each row
            // toggle does.
            menu.clear();
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.my_orgs_context, menu);
            return true;
        }
        
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            
            if (itemId == R.id.delete) {
                deleteSelectedOrgs();
                adapter.clearCheckedItems(); // the checked records were just deactivated, so uncheck all items

                // Reloads so the deactivated orgs leave the list; the action mode stays open.
                update();
                return true;
            }

            return false;
        }
        
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears checks and rebinds to hide the checkboxes; nulling actionMode makes taps
            // select orgs again.
            adapter.exitMultiMode();
            actionMode = null;
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------
    // List Stuff

    private class ResultsAdapter extends RecyclerView.Adapter<ResultHolder> {
        @Override
        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_myorgs, parent, false);
            return new ResultHolder(view);
        }

        @Override
        public void onBindViewHolder(ResultHolder holder, int position) {
            Tenant item = orgs.get(position);
            holder.bindResult(item);
        }

        @Override
        public long getItemId(int position) {
            // Item id is the tenant's database id, unboxed from Long.
            return orgs.get(position).getId();
        }

        @Override
        public int getItemCount() {
            return orgs.size();
        }

        void enterMultiMode() {
            notifyDataSetChanged();
        }

        void exitMultiMode() {
            checkedItems.clear();
            notifyDataSetChanged();
        }

        /**
         * Adds or removes a tenant id from checkedItems, ignoring the current org; rows are
         * rebound only while the action mode is open.
         */
        void setChecked(Long orgId, boolean checked) {
            if (isSelectedOrg(orgId)) {
                return; // skip them, they can only change their selection
            }

            if (checked) {
                checkedItems.add(orgId);
            } else {
                // orgId is a Long, so this is remove(Object) by value, not removal by index.
                checkedItems.remove(orgId);
            }

            if (actionMode != null) {
                notifyDataSetChanged();
            }
        }

        boolean isChecked(Long orgId) {
            if (isSelectedOrg(orgId)) {
                return false;
            }
            return checkedItems.contains(orgId);
        }

        /**
         * Checks an unchecked id and unchecks a checked one.
         */
        void toggleChecked(Long orgId) {
            setChecked(orgId, !checkedItems.contains(orgId));
        }

        int getCheckedItemCount() {
            return checkedItems.size();
        }

        void clearCheckedItems() {
            checkedItems.clear();
        }
    }

    /**
     * Holds one row; org is set in bindResult and read by the click listeners, so listeners act on
     * whatever tenant the recycled view last showed.
     */
    private class ResultHolder extends RecyclerView.ViewHolder {
        private Tenant org;

        private CheckBox check;
        private RoundedImageView icon;
        private TextView name;

        ResultHolder(View itemView) {
            super(itemView);

            check = itemView.findViewById(R.id.check);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside multi-select a tap switches org; inside it toggles the row, except
                    // the current org, which only gets a toast.
                    if (actionMode == null) {
                        selectOrg(org.getId());
                    } else {
                        if (!isSelectedOrg(org.getId())) {
                            adapter.toggleChecked(org.getId());
                            // Invalidating re-runs onPrepareActionMode so the action bar reflects
                            // the new selection.
                            actionMode.invalidate();
                        } else {
                            Toast.makeText(getActivity(),
                                    getString(R.string.MyOrgsCantDeleteSelected).replace("[orgName]", org.getName()),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if ((getActivity() != null) && (actionMode == null)) {
                        try {
                            // Checked before the mode starts, so setChecked skips its rebind
                            // (actionMode is still null); the rebind from onCreateActionMode then
                            // shows this row checked.
                            adapter.setChecked(org.getId(), true);

                            ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
                            actionMode.invalidate();
                        } catch (Exception ex) {
                            Log.e(TAG, "Failed to start multi-select mode: " + ex.getMessage());
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        void bindResult(Tenant res) {
            if (getContext() == null) {
                return;
            }

            this.org = res;

            // Empty URLs and the literal text "null" both hide the icon.
            if (!TextUtils.isEmpty(this.org.getIconUrl()) && !this.org.getIconUrl().equals("null")) {
                icon.mutateBackground(true);

                StringBuilder url = new StringBuilder(this.org.getIconUrl());
                // Size parameters go after "?" or, if a query exists, after "&": with a 48px
                // dimension, ".../logo.png" becomes ".../logo.png?width=48&height=48" and
                // ".../logo.png?v=2" becomes ".../logo.png?v=2&width=48&height=48".
                if (url.indexOf("?") == -1) {
                    url.append("?");
                } else {
                    url.append("&");
                }

                // getDimension returns pixels as a float; the cast truncates, and the icon is
                // requested square.
                int w = (int) getResources().getDimension(R.dimen.myorgs_icon_size);
                int h = w;

                url.append("width=")
                        .append(w)
                        .append("&height=")
                        .append(h);

                icon.setVisibility(View.VISIBLE);
                PicassoHttp.getInstance(getContext()).load(url.toString()).into(icon);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }

            name.setText(this.org.getName());

            // In multi-select the checkbox mirrors checkedItems, and the current org's checkbox is
            // invisible but still takes its space.
            if (actionMode != null) {
                CheckBox btn = (CheckBox) itemView.findViewById(R.id.check);
                if ((adapter.isChecked(this.org.getId()))) {
                    btn.setChecked(true);
                } else {
                    btn.setChecked(false);
                }

                if (isSelectedOrg(this.org.getId())) {
                    btn.setVisibility(View.INVISIBLE);
                } else {
                    btn.setVisibility(View.VISIBLE);
                }

            } else {
                // Outside multi-select the checkbox takes no space and is unchecked so a recycled
                // view carries no old state into the next mode.
                CheckBox btn = (CheckBox) itemView.findViewById(R.id.check);
                btn.setVisibility(View.GONE);

                if (btn.isChecked()) {
                    btn.setChecked(false);
                }
            }
        }
    }
}
