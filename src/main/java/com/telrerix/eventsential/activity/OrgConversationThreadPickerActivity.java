package com.telrerix.eventsential.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Message;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantSocialProfile;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao;
import com.telrerix.eventsential.model.OrgConversationThread;
import com.telrerix.eventsential.util.PicassoHttp;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the threads the logged-in user has with the user given by the "UserID" extra in the
 * selected organization: the organization's own thread, then one for each of its events with
 * messages between them. Picking a thread opens it in ConversationDetailActivity.
 */
public class OrgConversationThreadPickerActivity extends OrgBaseActivity {

    private String userId = null;
    private ListView listView;
    private ArrayList<OrgConversationThread> threads = new ArrayList<>();
    private ThreadAdapter adapter = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_org_conversation_thread_picker);

        userId = getIntent().getStringExtra("UserID");
        Tenant org = getApplicationManager().getSelectedOrg();
        if (org == null || TextUtils.isEmpty(userId)) {
            Toast.makeText(this, R.string.ErrorUnableToLoadNonspecific, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The other person's name is the title, as in the conversation itself.
        ActionBar actionBar = setUpActionBar((Toolbar) findViewById(R.id.toolbar), getBrandingColor(), false);
        TenantSocialProfile profile = getApplicationManager().getDaoSession().getTenantSocialProfileDao().queryBuilder().where(
                TenantSocialProfileDao.Properties.TenantId.eq(org.getId()),
                TenantSocialProfileDao.Properties.UserId.eq(userId)).limit(1).unique();
        if (actionBar != null && profile != null) {
            actionBar.setTitle(profile.getGivenName() + " " + profile.getFamilyName());
            actionBar.setSubtitle(org.getName());
        }

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openThread(threads.get(position));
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

        // Reloaded on every resume, so a thread read in the meantime loses its unread badge.
        loadThreads();
    }

    private void loadThreads() {
        Tenant org = getApplicationManager().getSelectedOrg();
        MessageDao messageDao = getApplicationManager().getDaoSession().getMessageDao();
        threads.clear();

        // The organization's thread is always offered, so a new one can be started there.
        QueryBuilder<Message> orgMessages = messageDao.queryBuilder();
        orgMessages.where(MessageDao.Properties.OtherPartyId.eq(userId),
                MessageDao.Properties.TenantId.eq(org.getId()),
                orgMessages.or(MessageDao.Properties.EventId.isNull(), MessageDao.Properties.EventId.eq(0L)));
        threads.add(buildThread(null, org.getName(), org.getLogoUrl(), org.getBrandingColor(),
                orgMessages.orderAsc(MessageDao.Properties.SentOn).list()));

        // The events are those OrgConversationsFragment looks in before opening this picker.
        for (Event event : getApplicationManager().getDaoSession().getEventDao().queryBuilder().where(
                EventDao.Properties.TenantId.eq(org.getId()),
                EventDao.Properties.IsActive.eq(true),
                EventDao.Properties.HasSocial.eq(true)).list()) {
            List<Message> eventMessages = messageDao.queryBuilder().where(
                    MessageDao.Properties.OtherPartyId.eq(userId),
                    MessageDao.Properties.EventId.eq(event.getId()))
                    .orderAsc(MessageDao.Properties.SentOn).list();
            if (!eventMessages.isEmpty()) {
                threads.add(buildThread(event.getId(), event.getName(), event.getLogoUrl(), event.getBrandingColor(), eventMessages));
            }
        }

        if (adapter == null) {
            adapter = new ThreadAdapter(this, R.layout.listitem_org_conversation_thread, threads);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * @param threadId The event's id for an event thread, null for the organization's thread.
     * @param messages The thread's messages, oldest first.
     */
    private OrgConversationThread buildThread(Long threadId, String name, String logoUrl, Integer brandingColor, List<Message> messages) {
        String latestContent = null;
        Date latestDate = null;
        boolean latestIsOutgoing = false;
        long unread = 0;
        for (Message message : messages) {
            latestContent = message.getContent();
            latestDate = message.getSentOn();
            latestIsOutgoing = Boolean.TRUE.equals(message.getIsOutgoing());
            // A null read flag counts as unread.
            if (!latestIsOutgoing && !Boolean.TRUE.equals(message.getIsRead())) {
                unread++;
            }
        }
        return new OrgConversationThread(threadId, name, logoUrl, brandingColor != null ? brandingColor : getBrandingColor(),
                latestContent, latestDate, latestIsOutgoing, unread);
    }

    private void openThread(OrgConversationThread thread) {
        Intent intent = new Intent(this, ConversationDetailActivity.class);
        intent.putExtra("UserID", userId);
        if (thread.getThreadId() != null) {
            intent.putExtra("EventID", thread.getThreadId());
        } else {
            intent.putExtra("TenantID", getApplicationManager().getSelectedOrg().getId());
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private static class ThreadViewHolder {
        ImageView logo;
        TextView name;
        TextView details;
        TextView badge;
    }

    private class ThreadAdapter extends ArrayAdapter<OrgConversationThread> {
        private final int resource;
        private LayoutInflater inflater;

        ThreadAdapter(Context context, int resource, ArrayList<OrgConversationThread> items) {
            super(context, resource, items);
            this.resource = resource;
            inflater = LayoutInflater.from(context);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            OrgConversationThread thread = getItem(position);

            View row = convertView;
            ThreadViewHolder viewHolder;
            if (row == null) {
                row = inflater.inflate(resource, parent, false);
                viewHolder = new ThreadViewHolder();
                viewHolder.logo = (ImageView) row.findViewById(R.id.logo);
                viewHolder.name = (TextView) row.findViewById(R.id.name);
                viewHolder.details = (TextView) row.findViewById(R.id.details);
                viewHolder.badge = (TextView) row.findViewById(R.id.badge);
                row.setTag(R.id.viewHolder, viewHolder);
            } else {
                viewHolder = (ThreadViewHolder) row.getTag(R.id.viewHolder);
            }

            viewHolder.logo.setBackgroundColor(thread.getBrandingColor());
            viewHolder.logo.setImageDrawable(null);
            if (!TextUtils.isEmpty(thread.getLogoUrl())) {
                PicassoHttp.getInstance(getContext()).load(thread.getLogoUrl()).into(viewHolder.logo);
            }
            viewHolder.name.setText(thread.getThreadName());
            if (thread.getLatestMessageDate() != null) {
                viewHolder.details.setText(thread.getLatestMessageContent());
            } else {
                viewHolder.details.setText(R.string.ConversationsNoItems);
            }
            if (thread.getUnreadMessageCount() > 0) {
                viewHolder.badge.setText(String.valueOf(thread.getUnreadMessageCount()));
                viewHolder.badge.setVisibility(View.VISIBLE);
            } else {
                viewHolder.badge.setVisibility(View.GONE);
            }
            return row;
        }
    }
}
