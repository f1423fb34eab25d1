package com.telrerix.eventsential.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.AccountSalesPitchActivity;
import com.telrerix.eventsential.activity.ConversationDetailActivity;
import com.telrerix.eventsential.activity.OrgConversationThreadPickerActivity;
import com.telrerix.eventsential.activity.OrgMessageComposePickerActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantSocialProfile;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.model.Constants;
import com.telrerix.eventsential.model.Conversation;
import com.telrerix.eventsential.model.SocialProfileContainer;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OrgConversationsFragment extends BaseFragment {
    private static final String TAG = "OrgConversationsFrag";

    private class ConversationsAdapter extends ArrayAdapter<Conversation> {
        private static final String TAG = "OrgConvFrag$Adpt";

        private Context context;
        private final int resource;
        private LayoutInflater inflater;
        private StringBuilder sb;

        ConversationsAdapter(Context context, int resource, ArrayList<Conversation> list) {
            super(context, resource, list);
            this.context = context;
            this.resource = resource;
            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sb = new StringBuilder(0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Conversation item;
            try {
                item = this.getItem(position);
            } catch (NullPointerException ex) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG,
                        "NullPointerException when attempting to load list item from backing array (" +
                        "position: " + position + ")");

                return new View(this.context);
            } catch (IndexOutOfBoundsException ex) {
                Log.e(TAG, "Index out of bounds: " + ex.getMessage());
                Crashlytics.log(Log.ERROR, TAG,
                        "IndexOutOfBoundsException when attempting to load list item from backing array (" +
                        "position: " + position + ", size: " + this.getCount() + ")");

                return new View(this.context);
            } catch (Exception ex) {
                Log.e(TAG, "Unknown exception: " + ex.getMessage());
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                }

                Crashlytics.log(Log.ERROR, TAG,
                        "Unrecognized exception when attempting to load list item from backing array: " +
                        ex.getMessage());

                return new View(this.context);
            }

            RelativeLayout listRow;
            if (convertView == null) {
                listRow = new RelativeLayout(getContext());
                inflater.inflate(this.resource, listRow, true);
            } else {
                listRow = (RelativeLayout) convertView;
            }

            AvatarLayout avatar = null;
            TextView name = null;
            TextView details = null;
            TextView badge = null;

            if (listRow.getTag(R.id.viewHolder) != null) {
                ViewHolder cachedItems = (ViewHolder) listRow.getTag(R.id.viewHolder);
                avatar = cachedItems.avatar;
                name = cachedItems.name;
                details = cachedItems.details;
                badge = cachedItems.badge;
            } else {
                avatar = (AvatarLayout) listRow.findViewById(R.id.avatar);
                name = (TextView) listRow.findViewById(R.id.name);
                details = (TextView) listRow.findViewById(R.id.details);
                badge = (TextView) listRow.findViewById(R.id.badge);

                ViewHolder cachedItems = new ViewHolder();
                cachedItems.avatar = avatar;
                cachedItems.name = name;
                cachedItems.details = details;
                cachedItems.badge = badge;
                listRow.setTag(R.id.viewHolder, cachedItems);
            }

            if (item == null || item.getOtherUserProfile() == null) return listRow;
            SocialProfileContainer profile = item.getOtherUserProfile();

            TenantSocialProfile orgProfile = null;
            SocialProfile profile2 = null;
            String givenName = "";
            String familyName = "";
            String pictureUri = "";
            boolean isFavorite = false;
            if (profile.getOrgProfile() != null) {
                orgProfile = profile.getOrgProfile();
                givenName = orgProfile.getGivenName();
                familyName = orgProfile.getFamilyName();
                pictureUri = orgProfile.getPictureUrl();
                isFavorite = (orgProfile.getIsFavorite() != null) && orgProfile.getIsFavorite();
            }

            // The event profile, when present, takes precedence over the org profile
            if (profile.getEventProfile() != null) {
                profile2 = profile.getEventProfile();
                givenName = profile2.getGivenName();
                familyName = profile2.getFamilyName();
                pictureUri = profile2.getPictureUrl();
                isFavorite = ESAccountManager.getInstance().isFavoriteEmailAddress(profile2.getEmailAddress());
            }

            if ((orgProfile == null) && (profile2 == null)) {
                Log.e(TAG, "Unable to locate user profile");
                return listRow;
            }

            sb.setLength(0);
            name.setText(sb.append(givenName).append(" ").append(familyName).toString());

            long now = new Date().getTime();
            long timeSent = item.getLatestMessageTimestamp().getTime();

            // Clamp timestamps that are not in the past to just before now
            if (timeSent >= now) {
                timeSent = now - 1;
            }

            String timestamp = DateUtils.getRelativeTimeSpanString(timeSent, now, DateUtils.SECOND_IN_MILLIS, 0).toString();
            details.setText(timestamp);
            if (item.getUnreadMessageCount() > 0) {
                badge.setText(String.valueOf(item.getUnreadMessageCount()));
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }

            avatar.setAvatar(pictureUri, givenName, familyName, isFavorite);

            listRow.setTag(item.getOtherUserProfile().getUserId());

            return listRow;
        }
    }

    private static class ViewHolder {
        AvatarLayout avatar;
        TextView name;
        TextView details;
        TextView badge;
    }

    private ListView mListView;
    private ConversationsAdapter adapter = null;
    private ArrayList<Conversation> conversations = new ArrayList<>();
    private TextView noItems;
    private FloatingActionButton compose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        receiver = new MessagesUpdateReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            container = new RelativeLayout(getActivity());
            container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        View v = inflater.inflate(R.layout.fragment_conversations, container, false);
        mListView = (ListView) v.findViewById(R.id.listView);
        noItems = (TextView) v.findViewById(R.id.noItems);
        compose = (FloatingActionButton) v.findViewById( R.id.fabCompose );

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ESAccountManager accountManager = ESAccountManager.getInstance();

        if (!accountManager.isLoggedIn(getActivity())) return;
        if (getApplicationManager().getSelectedOrg() == null) return;

        accountManager.fetchKnownContacts(getActivity(), getApplicationManager().getSelectedOrg().getId());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) return;
        if (data == null) return;

        switch (requestCode) {
            case Constants.REQUEST_CODE_CHOOSE_RECIPIENT:
                openConversationThreadPicker(data.getStringExtra("UserID"));
                break;
        }
    }

    private boolean sortByName = false;

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_Messages"));
        final Tenant selectedTenant = getApplicationManager().getSelectedOrg();

        if (selectedTenant == null) return;
        if (getActivity() == null) return;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.ActivityTitleConversations));
            actionBar.setSubtitle(selectedTenant.getName());
        }

        Analytics.logEvent_conversations_list_opened(selectedTenant, null);

        compose.setBackgroundTintList(Tools.getPressableColorStateList(getBrandingColor()));

        loadConversations();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(receiver);
        FlurryAgent.endTimedEvent("Messaging");
        super.onPause();
    }

    private MessagesUpdateReceiver receiver = null;
    public class MessagesUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) return;
            if (getApplicationManager().getSelectedOrg() == null) return;

            // Only react to updates for the currently selected org
            if (intent.getLongExtra("TenantID", 0) != getApplicationManager().getSelectedOrg().getId()) {
                return;
            }

            if (intent.getBooleanExtra("Success", false)) {
                loadConversations();
            }
        }
    }

    private void loadConversations() {
        if (getActivity() == null) return;
        if (getApplicationManager().getSelectedOrg() == null) return;

        if (!ESAccountManager.getInstance().isLoggedIn(getActivity())) {
            mListView.setVisibility(View.GONE);
            noItems.setVisibility(View.VISIBLE);
            noItems.setText(R.string.ConversationsNotLoggedIn);
            compose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    openAccountSalesPitch( "Messaging" );
                }
            } );
            return;
        }

        compose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getApplicationManager().getSelectedOrg() == null) return;

                Intent intent = new Intent(getActivity(), OrgMessageComposePickerActivity.class);
                intent.putExtra("ContextTenantID", getApplicationManager().getSelectedOrg().getId());
                getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_RECIPIENT);
            }
        });

        List<Conversation> incoming = ESAccountManager.getInstance().getConversationsForOrg(getApplicationManager().getSelectedOrg().getId());
        if (conversations == null) {
            conversations = new ArrayList<>(incoming);
        } else {
            conversations.clear();
            conversations.addAll(incoming);
        }
        updateListContent();
    }

    private void updateListContent() {
        if (conversations == null) {
            return;
        }

        Collections.sort(conversations, new ConversationsComparator());

        if (conversations.size() > 0) {
            if (adapter == null) {
                adapter = new ConversationsAdapter(getActivity(), R.layout.listitem_conversation_person, conversations);
                mListView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String userId = (String) view.getTag();
                    if (TextUtils.isEmpty(userId)) return;

                    openConversationThreadPicker(userId);

                }//onItemClick
            });//setOnItemClickListener

            noItems.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.GONE);
            noItems.setVisibility(View.VISIBLE);
            noItems.setText(R.string.ConversationsNoItems);
        }
    }

    private void openConversationThreadPicker(String userId) {
        if (TextUtils.isEmpty(userId)) return;
        if (getApplicationManager().getSelectedOrg() == null) return;

        Set<Long> eventIds = new HashSet<>();
        for (Event e : getApplicationManager().getDaoSession().getEventDao().queryBuilder().where(
                EventDao.Properties.TenantId.eq(getApplicationManager().getSelectedOrg().getId()),
                EventDao.Properties.IsActive.eq(true),
                EventDao.Properties.HasSocial.eq(true)).list()) {
            eventIds.add(e.getId());
        }

        List<?> priorConversations = getApplicationManager().getDaoSession().getMessageDao().queryBuilder().where(
                MessageDao.Properties.OtherPartyId.eq(userId),
                MessageDao.Properties.EventId.in(eventIds)).list();

        if (priorConversations.isEmpty()) {
            Intent intent = new Intent(getActivity(), ConversationDetailActivity.class);
            intent.putExtra("UserID", userId);
            intent.putExtra("TenantID", getApplicationManager().getSelectedOrg().getId());
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), OrgConversationThreadPickerActivity.class);
            intent.putExtra("UserID", userId);
            intent.putExtra("ContextTenantID", getApplicationManager().getSelectedOrg().getId());
            startActivity(intent);
        }
    }

    private void openAccountSalesPitch(String message) {
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), AccountSalesPitchActivity.class);
        intent.putExtra("LoginMessage", message);
        startActivity(intent);
    }

    private class ConversationsComparator implements Comparator<Conversation> {

        @Override
        public int compare(Conversation lhs, Conversation rhs) {
            if (!sortByName && ( ( lhs.getLatestMessageTimestamp() != null ) || ( rhs.getLatestMessageTimestamp() != null ) ) ) {
                if ((lhs.getLatestMessageTimestamp() != null) && (rhs.getLatestMessageTimestamp() == null)) {
                    return -1;
                } else if ((lhs.getLatestMessageTimestamp() == null) && (rhs.getLatestMessageTimestamp() != null)) {
                    return 1;
                } else {
                    return rhs.getLatestMessageTimestamp().compareTo( lhs.getLatestMessageTimestamp() );
                }
            }
            String leftLast = "";
            if (lhs.getOtherUserProfile().getOrgProfile() != null) {
                leftLast = lhs.getOtherUserProfile().getOrgProfile().getFamilyName();
            } else if (lhs.getOtherUserProfile().getEventProfile() != null) {
                leftLast = lhs.getOtherUserProfile().getEventProfile().getFamilyName();
            }
            String rightLast = "";
            if (rhs.getOtherUserProfile().getOrgProfile() != null) {
                rightLast = rhs.getOtherUserProfile().getOrgProfile().getFamilyName();
            } else if (rhs.getOtherUserProfile().getEventProfile() != null) {
                rightLast = rhs.getOtherUserProfile().getEventProfile().getFamilyName();
            }

            int i = leftLast.compareToIgnoreCase(rightLast);
            if (i != 0) {
                return i;
            }

            return lhs.getOtherUserProfile().getUserId().compareToIgnoreCase(rhs.getOtherUserProfile().getUserId());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.conversations_org, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sortByName) {
            sortByName = true;
            updateListContent();
            return true;
        } else if (item.getItemId() == R.id.sortByMostRecent) {
            sortByName = false;
            updateListContent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
