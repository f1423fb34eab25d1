package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.MutedUser;
import com.telrerix.eventsential.greendao.dao.MutedUserDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the users the signed-in user has muted. Tapping one asks to unmute them; the change is
 * stored at once and uploaded with the next profile update, which starts right away.
 */
public class MutedUsersActivity extends BaseActivity {
    private static final String TAG = "MutedUsersActivity";

    private ListView listView;
    private TextView noItems;
    private final ArrayList<MutedUser> mutedUsers = new ArrayList<>();
    private ArrayAdapter<MutedUser> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_muted_users);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar), ContextCompat.getColor(this, R.color.ThemeColor), false);

        listView = (ListView) findViewById(R.id.listView);
        noItems = (TextView) findViewById(R.id.noItems);

        // MutedUser has no toString of its own, so each row is given the user's name.
        adapter = new ArrayAdapter<MutedUser>(this, R.layout.listitem_muted_user, mutedUsers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).getName());
                return row;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                displayUnmutePrompt(mutedUsers.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        if (!ESAccountManager.getInstance().isLoggedIn(this)) {
            Log.e(TAG, "Not logged in; finishing activity");
            finish();
            return;
        }

        setUpView();
    }

    private void setUpView() {
        List<MutedUser> active = getApplicationManager().getDaoSession().getMutedUserDao().queryBuilder()
                .where(MutedUserDao.Properties.IsActive.eq(Boolean.TRUE))
                .orderAsc(MutedUserDao.Properties.Name)
                .list();
        mutedUsers.clear();
        mutedUsers.addAll(active);
        adapter.notifyDataSetChanged();

        listView.setVisibility(mutedUsers.isEmpty() ? View.GONE : View.VISIBLE);
        noItems.setVisibility(mutedUsers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void displayUnmutePrompt(final MutedUser mutedUser) {
        MultiButtonDialogFragment dialogFragment = MultiButtonDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt("iconId", 0);
        args.putString("title", getString(R.string.SocialProfileUnmuteDialogTitle));
        args.putString("message", getString(R.string.SocialProfileUnmuteDialogMessage));
        args.putString("yesButtonText", getString(R.string.SocialProfileUnmuteDialogYesButton));
        args.putString("noButtonText", getString(R.string.Cancel));
        dialogFragment.setArguments(args);
        dialogFragment.setListener(new MultiButtonDialogFragmentListener() {
            @Override
            public void onPositiveActionSelected() {
                ESAccountManager.getInstance().setIsMuted(mutedUser.getUserId(), mutedUser.getName(), false);
                // Uploads the modified mute (PushProfileChangesToAPITask).
                ESAccountManager.getInstance().updateProfile(MutedUsersActivity.this);
                setUpView();
            }

            @Override
            public void onNegativeActionSelected() {
                // Nothing to do; the dialog closes itself.
            }

            @Override
            public void onNeutralActionSelected() {
                // Not shown.
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "YesNoDialogFragment");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
