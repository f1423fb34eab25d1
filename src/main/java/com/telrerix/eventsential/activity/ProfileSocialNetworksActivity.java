/*
 * Lists the signed-in user's external identity providers and lets them link an unlinked provider
 * by starting its login screen, or unlink a linked one after a confirmation dialog. onResume
 * checks the login and calls setUpView, which reads providers and the user's identities from the
 * local greenDAO session. If no providers are stored and the network has not been checked,
 * setUpView starts FetchIdentityProvidersTask, whose success re-runs setUpView. ProvidersAdapter
 * puts each provider's auth type, name and provider id on its row as view tags, which the item
 * click listener reads back. Unlinking runs DeleteIdentityTask, then drops the identity from the
 * map and the database and re-runs setUpView.
 */
package com.telrerix.eventsential.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.ExternalIdentityProvider;
import com.telrerix.eventsential.greendao.UserExternalIdentity;
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao;
import com.telrerix.eventsential.model.ESAccountInfo;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileSocialNetworksActivity extends BaseActivity {
    private static final String TAG = "ProfileSocNetAct";

    private ListView listView;
    private TextView noItems;
    /**
     * Backing list given to ProvidersAdapter. setUpView refills it in place with clear and addAll,
     * so the adapter keeps the same list object and notifyDataSetChanged shows the new contents.
     */
    private ArrayList<ExternalIdentityProvider> providers = new ArrayList<>();
    /**
     * Linked identities keyed by provider name, which the adapter rows and the unlink dialog use
     * for lookups. setUpView only adds entries and never clears the map, so an entry leaves only
     * through DeleteIdentityTask. A later identity with the same name overwrites an earlier one.
     */
    private HashMap<String, UserExternalIdentity> userExternalIdentities = new HashMap<>();
    private ProvidersAdapter adapter = null;
    /**
     * Held so fetchIdentityProviders can see whether a fetch is still running before starting
     * another.
     */
    private FetchIdentityProvidersTask fetchIdentityProvidersTask = null;
    /**
     * Held so deleteIdentity can see whether a delete is still running before starting another.
     */
    private DeleteIdentityTask deleteIdentityTask = null;
    /**
     * Set only after a successful fetch. It stops setUpView from fetching again when the server
     * returned no providers, so the empty text is shown instead of a repeated fetch.
     */
    private boolean hasCheckedNetwork = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_socialnetworks);

        listView = (ListView) findViewById(R.id.listView);
        noItems = (TextView) findViewById(R.id.noItems);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(toolbar, ContextCompat.getColor(this, R.color.ThemeColor), false);

        // Reads the tags that ProvidersAdapter.getView set on the clicked row to decide between
        // unlinking and linking.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                String authType = (String) view.getTag(R.id.auth);
                String providerName = (String) view.getTag(R.id.name);
                String appId = (String) view.getTag(R.id.provider);

                UserExternalIdentity userExternalIdentity = null;

                // The query runs only when both tags are present. unique() returns null when no
                // row matches and throws DaoException when more than one row matches. In that case
                // the click is ignored.
                if (!TextUtils.isEmpty(authType) && !TextUtils.isEmpty(providerName)) {
                    try {
                        userExternalIdentity = getApplicationManager().getDaoSession().getUserExternalIdentityDao()
                                .queryBuilder()
                                .where(UserExternalIdentityDao.Properties.Auth.eq(authType),
                                        UserExternalIdentityDao.Properties.Name.eq(providerName))
                                .unique();
                    } catch (DaoException e) {
                        Log.e(TAG, "User provider record was not unique: " + e.getMessage());
                        return;
                    }
                }

                // A stored identity means the provider is already linked, so the user is offered
                // unlinking. Otherwise the auth type, matched case-insensitively, picks a login
                // screen. Any other auth type does nothing.
                if (userExternalIdentity != null) {
                    displayUnlinkPrompt(userExternalIdentity.getName());
                } else if (authType != null) {
                    if (authType.equalsIgnoreCase("HigherLogic")) {
                        Intent intent = new Intent(ProfileSocialNetworksActivity.this,
                                HLLoginActivity.class);
                        // Only the HigherLogic screen gets the provider id from the row tag, plus
                        // a flag asking it to link the profile.
                        intent.putExtra("Provider", appId);
                        intent.putExtra("AutoLinkProfile", true);
                        startActivity(intent);
                    } else if (authType.equalsIgnoreCase("Twitter")) {
                        Intent intent = new Intent(ProfileSocialNetworksActivity.this,
                                TwitterLoginActivity.class);
                        startActivity(intent);
                    } else if (authType.equalsIgnoreCase("Facebook")) {
                        Intent intent = new Intent(ProfileSocialNetworksActivity.this,
                                FacebookLoginActivity.class);
                        startActivity(intent);
                    } else if (authType.equalsIgnoreCase("LinkedIn")) {
                        Intent intent = new Intent(ProfileSocialNetworksActivity.this,
                                LinkedInLoginActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from a login screen re-reads the local store and
        // shows a newly linked identity.
        if (!ESAccountManager.getInstance().isLoggedIn(this)) {
            Log.e(TAG, "Not logged in; finishing activity");
            finish();
        } else {
            setUpView();
        }
    }

    private void setUpView() {
        ESAccountInfo accountInfo = ESAccountManager.getInstance().getAccountInfo(this);
        // Without an account id there is no user whose identities could be shown, so the screen
        // closes.
        if (accountInfo == null || TextUtils.isEmpty(accountInfo.getId())) {
            Log.e(TAG, "Account info not found; finishing activity");
            finish();
            return;
        }

        List<ExternalIdentityProvider> externalIdentityProviders = getApplicationManager().getDaoSession()
                .getExternalIdentityProviderDao().loadAll();
        // There are three cases. If nothing is stored and no fetch has succeeded, a fetch starts
        // and the view stays as it is until the task finishes. If nothing is stored after a
        // successful fetch, the empty text is shown. If providers are stored, the list is filled.
        // For example, a first open with an empty database fetches. If the server returns zero
        // providers, the flag is set and the next pass shows the empty text. If the fetch fails,
        // the flag stays false and the next resume fetches again.
        if (externalIdentityProviders.isEmpty() && !hasCheckedNetwork) {
            fetchIdentityProviders();
        } else {
            if (!externalIdentityProviders.isEmpty()) {
                if (providers == null) {
                    providers = new ArrayList<>(externalIdentityProviders);
                } else {
                    providers.clear();
                    providers.addAll(externalIdentityProviders);
                }

                List<UserExternalIdentity> userExternalIdentityList = getApplicationManager().getDaoSession()
                        .getUserExternalIdentityDao().loadAll();
                // Identities with an empty name are skipped because the name is the map key used
                // by rows and the unlink dialog.
                for (UserExternalIdentity userExternalIdentity : userExternalIdentityList) {
                    if (!TextUtils.isEmpty(userExternalIdentity.getName())) {
                        userExternalIdentities.put(userExternalIdentity.getName(), userExternalIdentity);
                    }
                }

                // The adapter is created once. Later passes only notify it, because the list it
                // holds was refilled in place above.
                if (adapter == null) {
                    adapter = new ProvidersAdapter(this, R.layout.listitem_profile_externalidentityprovider, providers);
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                listView.setVisibility(View.VISIBLE);
                noItems.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                noItems.setVisibility(View.VISIBLE);
            }
        }
    }

    private void fetchIdentityProviders() {
        // An AsyncTask can run only once, so a new instance is created unless the previous one is
        // still RUNNING. This keeps two fetches from overlapping.
        if (fetchIdentityProvidersTask == null || fetchIdentityProvidersTask.getStatus() != AsyncTask.Status.RUNNING) {
            fetchIdentityProvidersTask = new FetchIdentityProvidersTask(this);
            fetchIdentityProvidersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void displayUnlinkPrompt(final String providerName) {
        MultiButtonDialogFragment dialogFragment = MultiButtonDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt("iconId", 0);
        args.putString("title", getString(R.string.ProfileExternalIdentityUnlinkDialogTitle));
        // The [name] placeholder is replaced with the provider name. The positive button later
        // looks up the identity under that same name.
        args.putString("message", getString(R.string.ProfileExternalIdentityUnlinkDialogMessage).replace("[name]", providerName));
        args.putString("yesButtonText", getString(R.string.ProfileExternalIdentityUnlinkOKButton));
        args.putString("noButtonText", getString(android.R.string.cancel));
        dialogFragment.setArguments(args);
        dialogFragment.setListener(new MultiButtonDialogFragmentListener() {
            @Override
            public void onPositiveActionSelected() {
                // The identity is looked up in the map when the user confirms. deleteIdentity
                // throws IllegalArgumentException if the map has no entry under that name.
                deleteIdentity(userExternalIdentities.get(providerName));
                closeDialog();
            }

            @Override
            public void onNegativeActionSelected() {
                closeDialog();
            }

            @Override
            public void onNeutralActionSelected() {

            }
        });
        // closeDialog finds the dialog through this tag.
        dialogFragment.show(getSupportFragmentManager(), "YesNoDialogFragment");
    }

    /**
     * Any exception from the lookup or the dismiss is logged and ignored, so the button callbacks
     * that call this never throw from here.
     */
    private void closeDialog() {
        try {
            MultiButtonDialogFragment yesNoDialogFragment = (MultiButtonDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("YesNoDialogFragment");
            if (yesNoDialogFragment != null) {
                yesNoDialogFragment.dismiss();
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not close dialog fragment");
        }
    }

    /**
     * A null identity is rejected. A second request while a delete is RUNNING is dropped without
     * notice.
     */
    private void deleteIdentity(UserExternalIdentity userExternalIdentity) {
        if (userExternalIdentity == null) {
            throw new IllegalArgumentException("Identity is required.");
        }

        if (deleteIdentityTask == null || deleteIdentityTask.getStatus() != AsyncTask.Status.RUNNING) {
            deleteIdentityTask = new DeleteIdentityTask(this, userExternalIdentity);
            deleteIdentityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders one row per provider: the provider name as the header and the linked account name,
     * or a not-configured text, as the body.
     */
    private class ProvidersAdapter extends ArrayAdapter<ExternalIdentityProvider> {
        private static final String TAG = "ProfileSocNetAct$Adpt";

        private Context context;
        private final int resource;
        private LayoutInflater inflater;

        public ProvidersAdapter(Context context, int resource, ArrayList<ExternalIdentityProvider> arrayList) {
            super(context, resource, arrayList);

            this.context = context;
            this.resource = resource;
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout;
            ExternalIdentityProvider provider = null;
            boolean isConfigured = true;

            // Each failure to read the item returns a blank View instead of throwing, so the list
            // keeps drawing. The failure is logged locally and to Crashlytics.
            try {
                provider = getItem(position);
            } catch (NullPointerException e) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG,
                        "NullPointerException when attempting to load list item from backing array " +
                                "(position: " + position + ")");
                return new View(getApplicationManager().getApplicationContext());
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Index out of bounds: " + e.getMessage());
                Crashlytics.log(Log.ERROR, TAG,
                        "IndexOutOfBoundsException when attempting to load list item from backing array " +
                                "(position: " + position + ", size: " + getCount() + ")");
                return new View(getApplicationManager().getApplicationContext());
            } catch (Exception e) {
                Log.e(TAG, "Unknown exception: " + e.getMessage());
                // The stack trace is printed only when the message is null, because the log line
                // would otherwise carry no detail.
                if (e.getMessage() == null) {
                    e.printStackTrace();
                }
                Crashlytics.log(Log.ERROR, TAG,
                        "Unrecognized exception when attempting to load list item from backing array: " +
                                e.getMessage());
                return new View(getApplicationManager().getApplicationContext());
            }

            // A new row inflates the resource into a fresh LinearLayout with attachToRoot true.
            // Recycled rows are cast back to LinearLayout because this method created them.
            if (convertView == null) {
                layout = new LinearLayout(getContext());
                inflater.inflate(resource, layout, true);
            } else {
                layout = (LinearLayout) convertView;
            }

            TextView header = (TextView) layout.findViewById(R.id.label);
            TextView body = (TextView) layout.findViewById(R.id.value);

            // Rows are matched to identities by provider name. A provider with no identity, or one
            // with a blank external name, shows the not-configured text and is tagged as not
            // configured.
            UserExternalIdentity userExternalIdentity = userExternalIdentities.get(provider.getName());

            header.setText(provider.getName());
            if (userExternalIdentity == null || TextUtils.isEmpty(userExternalIdentity.getExternalName())) {
                body.setText(R.string.ProfileExternalIdentityNotConfigured);
                isConfigured = false;
            } else {
                body.setText(userExternalIdentity.getExternalName());
            }

            // These tags, keyed by resource ids, are what the click listener reads to pick the
            // action for this row.
            layout.setTag(R.id.auth, provider.getAuth());
            layout.setTag(R.id.name, provider.getName());
            layout.setTag(R.id.provider, provider.getProvider());
            layout.setTag(R.id.isConfigured, isConfigured);

            return layout;
        }
    }

    /**
     * Fetches the provider list from the server on a background thread while a loading dialog is
     * shown.
     */
    private class FetchIdentityProvidersTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;

        public FetchIdentityProvidersTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading dialog tag is shared with DeleteIdentityTask, and each task finds its
            // dialog by this tag in onPostExecute.
            LoadingDialogFragment dialogFragment = LoadingDialogFragment
                    .newInstance(getString(R.string.DialogMessageLoading));
            dialogFragment.show(getSupportFragmentManager(), "LoadingDialogFragment");
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // This network call runs off the UI thread, and its response is handed to
            // onPostExecute on the UI thread.
            return ESAccountManager.getInstance().pullExternalIdentityProvidersFromAPI(context);
        }

        @Override
        protected void onPostExecute(final NetworkResponse result) {
            super.onPostExecute(result);

            LoadingDialogFragment dialogFragment = (LoadingDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("LoadingDialogFragment");
            if (dialogFragment != null) {
                // dismissAllowingStateLoss lets the dialog close even after the activity has saved
                // its state, such as when it is in the background when the task ends.
                dialogFragment.dismissAllowingStateLoss();
            }

            // On failure hasCheckedNetwork stays false, so the next setUpView with an empty store
            // tries the fetch again.
            if (result.success) {
                hasCheckedNetwork = true;
                setUpView();
            } else {
                Log.e(TAG, "FetchIdentityProvidersTask failed: " + result.statusCode);
                Toast.makeText(context, R.string.ErrorUnableToConnectFatalShort, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes one linked identity on the server on a background thread, then updates local state
     * if the server reports success.
     */
    private class DeleteIdentityTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private UserExternalIdentity userExternalIdentity;

        public DeleteIdentityTask(Context context, UserExternalIdentity userExternalIdentity) {
            this.context = context;
            this.userExternalIdentity = userExternalIdentity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading message names the provider by replacing the [name] placeholder.
            LoadingDialogFragment dialogFragment = LoadingDialogFragment
                    .newInstance(getString(R.string.DialogMessageUnlinkingSocialNetwork)
                            .replace("[name]", userExternalIdentity.getName()));
            dialogFragment.show(getSupportFragmentManager(), "LoadingDialogFragment");
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // The server call uses the identity's id, while the local map is keyed by its name.
            return ESAccountManager.getInstance().deleteExternalIdentity(context, userExternalIdentity.getId());
        }

        @Override
        protected void onPostExecute(final NetworkResponse result) {
            super.onPostExecute(result);

            LoadingDialogFragment dialogFragment = (LoadingDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("LoadingDialogFragment");
            if (dialogFragment != null) {
                dialogFragment.dismissAllowingStateLoss();
            }

            if (result.success) {
                // The map entry is removed before setUpView runs because setUpView never clears
                // the map. Otherwise the row would still show the old account. The database row is
                // deleted as well so later passes do not see it.
                userExternalIdentities.remove(userExternalIdentity.getName());
                getApplicationManager().getDaoSession().getUserExternalIdentityDao()
                        .delete(userExternalIdentity);
                Log.v(TAG, "External identity deleted successfully");
                setUpView();
            } else {
                // On failure the identity stays in both the map and the database, so the row still
                // shows it as linked.
                Log.e(TAG, "DeleteIdentityTask failed: " + result.statusCode);
                Toast.makeText(context, getString(R.string.ErrorFailedToUnlinkSocialNetwork)
                        .replace("[name]", userExternalIdentity.getName()), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
