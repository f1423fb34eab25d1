/*
 * Lists the social profiles of a set of user IDs passed in the fragment arguments, limited to the
 * currently selected event and sorted by family then given name, and opens a profile screen when a
 * row is tapped. onCreate reads the IDs, onCreateView finds the list and empty-state views,
 * onActivityCreated builds the database query once, and every onResume reruns it through
 * loadProfiles. loadProfiles refills one list that the adapter is backed by, so later loads only
 * notify the adapter instead of rebuilding it. Each row carries its profile's user ID as its view
 * tag, which the click listener reads to start the profile activity.
 */
package com.telrerix.eventsential.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.SocialProfileActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.dao.SocialProfileDao;
import com.telrerix.eventsential.layout.AvatarLayout;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;

public class SocialLikesFragment extends BaseFragment {
    private static final String TAG = "SocialLikesFragment";

    private ListView listView;
    private TextView noItems;

    private SocialProfileAdapter    adapter         = null;
    private ArrayList<SocialProfile> profiles        = null;
    private Query<SocialProfile>    qryProfiles     = null;
    /**
     * When true, the next loadProfiles call builds a fresh adapter instead of notifying the
     * existing one, and loadProfiles then sets it back to false.
     */
    private boolean                 reinitAdapter   = false;

    /**
     * Used as the IN list of the profile query; stays null when the fragment has no arguments or
     * the "UserID" key is absent.
     */
    private ArrayList<String> userIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            userIds = bundle.getStringArrayList("UserID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container the layout is not inflated, so an empty View is returned and
        // listView and noItems are never looked up.
        if (container == null)
            return new View(getActivity());

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_likes, container, false);

        listView    = (ListView) rootView.findViewById(R.id.listView);
        noItems     = (TextView) rootView.findViewById(R.id.noItems);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The selected event's ID is read into the query here, so the query keeps that event even
        // if the selection changes later; only the rows are re-fetched on each resume.
        super.onActivityCreated(savedInstanceState);

        // Profiles of the given users within the selected event, sorted by name
        qryProfiles = getApplicationManager().getDaoSession().getSocialProfileDao().queryBuilder().where(SocialProfileDao.Properties.UserId.in(userIds),SocialProfileDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId())).orderAsc(SocialProfileDao.Properties.FamilyName, SocialProfileDao.Properties.GivenName).build();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means changes made while another screen was on top, such as
        // the profile activity, show up when the user returns.
        loadProfiles();
    }

    private void loadProfiles() {
        // Skips the load while the fragment is detached, since the adapter and views need an
        // activity.
        if (getActivity() == null)
            return;

        //Update our profiles list
        if (profiles == null)
            profiles = new ArrayList<SocialProfile>(qryProfiles.list());
        else {
            // Clearing and refilling in place keeps the same list instance the ArrayAdapter wraps,
            // so notifyDataSetChanged is enough to show the new rows.
            profiles.clear();
            profiles.addAll(qryProfiles.list());
        }

        //Create listview adapter
        if (profiles.size() > 0) {
            // A new adapter is needed on the first non-empty load, or when reinitAdapter asks for
            // one; an empty first load leaves adapter null until rows appear.
            if (adapter == null || reinitAdapter) {
                adapter = new SocialProfileAdapter(getActivity(), R.layout.listitem_directory_person, profiles);
                listView.setAdapter(adapter);
                reinitAdapter = false;
            } else
                adapter.notifyDataSetChanged();

            // Set on every non-empty load, replacing the previous listener rather than adding
            // another.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //Open person detail
                    String userId = (String) view.getTag();
                    // getView tags each bound row with the profile's user ID; the placeholder
                    // views its error paths return carry no tag and are ignored here.
                    if (userId != null)
                        openProfile(userId);
                }
            });

            noItems.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            // Shown when the query returns zero rows, for example when none of the given users has
            // a profile in the selected event.
            listView.setVisibility(View.GONE);
            noItems.setVisibility(View.VISIBLE);
        }
    }

    private void openProfile(String userId) {
        // Both EventID and ContextEventID are filled from the selected event, so without one there
        // is nothing to pass and the tap is only logged.
        if (getApplicationManager().getSelectedEvent() == null) {
            Log.e(TAG, "Unable to open profile: selected event is null");
            return;
        }

        // open the selected social profile
        final Intent intent = new Intent(getActivity(), SocialProfileActivity.class);
        intent.putExtra("UserID", userId);
        intent.putExtra("EventID", getApplicationManager().getSelectedEvent().getId());
        intent.putExtra("ContextEventID", getApplicationManager().getSelectedEvent().getId());
        startActivity(intent);
    }

    /**
     * Caches a row's child views under the R.id.viewHolder tag key, so recycled rows skip
     * findViewById; the plain tag is kept free for the user ID.
     */
    private static class ProfileViewHolder {
        AvatarLayout avatar;
        TextView name;
        TextView title;
        TextView company;
    }

    private class SocialProfileAdapter extends ArrayAdapter<SocialProfile> {
        private static final String TAG = "SocLikesFrag$Adapter";

        private Context context;
        private final int resource;

        private LayoutInflater inflater;

        public SocialProfileAdapter(Context context, int resource, ArrayList<SocialProfile> items) {
            super(context, resource, items);
            this.context = context;
            this.resource = resource;

            // getContext returns the context handed to super, so this is the same activity context
            // stored in the field.
            this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SocialProfile profile;
            // If the backing list cannot supply the item, the failure is logged and an empty
            // placeholder view is returned instead of crashing; the application context is used
            // when the fragment is detached.
            try {
                profile = this.getItem(position);
            } catch (NullPointerException ex) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from backing array (position: " + position + ")");

                return (SocialLikesFragment.this.getActivity() != null ? new View(SocialLikesFragment.this.getActivity()) :
                        new View(SocialLikesFragment.this.getApplicationManager().getApplicationContext()));
            } catch (IndexOutOfBoundsException ex) {
                Log.e(TAG, "Index out of bounds: " + ex.getMessage());
                Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from backing array (position: " + position + ", size: " + this.getCount() + ")");

                return (SocialLikesFragment.this.getActivity() != null ? new View(SocialLikesFragment.this.getActivity()) :
                        new View(SocialLikesFragment.this.getApplicationManager().getApplicationContext()));
            } catch (Exception ex) {
                Log.e(TAG, "Unknown exception: " + ex.getMessage());
                // The stack trace is printed only when there is no message, since the log lines
                // above would otherwise show just "null".
                if (ex.getMessage() == null)
                    ex.printStackTrace();
                Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from backing array: " + ex.getMessage());

                return (SocialLikesFragment.this.getActivity() != null ? new View(SocialLikesFragment.this.getActivity()) :
                        new View(SocialLikesFragment.this.getApplicationManager().getApplicationContext()));
            }

            // Find the view containers
            LinearLayout holder;
            AvatarLayout avatarLayout;
            TextView nameView;
            TextView titleView;
            TextView companyView;

            // A new row is a LinearLayout wrapper with the item layout inflated inside it (attach
            // is true), so the wrapper is what gets returned and later recycled as convertView.
            if (convertView == null) {
                holder = new LinearLayout(getContext());
                inflater.inflate(this.resource, holder, true);
            }
            else
                holder = (LinearLayout) convertView;

            // On a row's first bind the children are found and stored in a view holder; later
            // binds of the same recycled row reuse them.
            if (holder.getTag(R.id.viewHolder) != null) {
                ProfileViewHolder viewHolder = (ProfileViewHolder) holder.getTag(R.id.viewHolder);
                avatarLayout    = viewHolder.avatar;
                nameView        = viewHolder.name;
                titleView       = viewHolder.title;
                companyView     = viewHolder.company;
            } else {
                avatarLayout    = (AvatarLayout) holder.findViewById(R.id.avatar);
                nameView        = (TextView) holder.findViewById(R.id.name);
                titleView       = (TextView) holder.findViewById(R.id.title);
                companyView     = (TextView) holder.findViewById(R.id.company);

                // Create and add view holder to the container
                ProfileViewHolder viewHolder = new ProfileViewHolder();
                viewHolder.avatar   = avatarLayout;
                viewHolder.name     = nameView;
                viewHolder.title    = titleView;
                viewHolder.company  = companyView;

                holder.setTag(R.id.viewHolder, viewHolder);
            }

            //Basic information
            nameView.setText(profile.getGivenName() + " " + profile.getFamilyName());

            //Description (As a Job Title)
            if (!TextUtils.isEmpty(profile.getTitle())) {
                // TextUtils.isEmpty treats null and "" alike; visibility is set in both branches
                // because a recycled row may still show the previous profile's title.
                titleView.setText(profile.getTitle());
                titleView.setVisibility(View.VISIBLE);
            } else
                titleView.setVisibility(View.GONE);

            // Company
            if (!TextUtils.isEmpty(profile.getCompany())) {
                // Same handling as the title, so a profile with no company hides that line even on
                // a recycled row.
                companyView.setText(profile.getCompany());
                companyView.setVisibility(View.VISIBLE);
            } else
                companyView.setVisibility(View.GONE);


            // Avatar
            avatarLayout.setAvatar(profile.getPictureUrl(), profile.getGivenName(), profile.getFamilyName(), -1, -1, ESAccountManager.getInstance().isFavoriteEmailAddress(profile.getEmailAddress()));

            // Add ID
            holder.setTag(profile.getUserId());

            // The returned wrapper now carries the user ID in its plain tag, read back by the
            // click listener in loadProfiles.
            return holder;
        }
    }
}
