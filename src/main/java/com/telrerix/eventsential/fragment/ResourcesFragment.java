/*
 * Shows the active handouts for one session item in a list and opens the tapped one's URL in an
 * outside viewer. onCreate reads the item id from the arguments, onCreateView inflates the list,
 * onActivityCreated wires the click handler and banner ad, and onResume reloads the rows from the
 * database each time the fragment returns to the front. The adapter stores each handout's file URL
 * as the row view's plain tag, which the click handler reads back, while the view holder sits
 * under a separate keyed tag so the two never clash.
 */
package com.telrerix.eventsential.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.BaseActivity;
import com.telrerix.eventsential.greendao.Handout;
import com.telrerix.eventsential.greendao.dao.HandoutDao;
import com.telrerix.eventsential.util.EventTerminologyHelper;
import com.telrerix.eventsential.util.TerminologyStyle;

import java.util.ArrayList;

public class ResourcesFragment extends BaseFragment {

    private static final String TAG = "SessionResourcesFrag";

    /**
     * Stays null when no arguments bundle was supplied, and is then passed as-is into the handout
     * query.
     */
    private Long itemId;
    private ArrayList<Handout> resources = null;

    private ListView listView;
    private ResourcesAdapter adapter = null;
    private ImageView adBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if( extras != null ) {
            // Bundle.getLong returns 0 when the key is absent, so a bundle without "EventItemID"
            // yields id 0 rather than null.
            itemId = extras.getLong("EventItemID");
        }

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container the fragment shows a bare empty view, and listView and adBanner
        // are left unset.
        if( container == null )
        {
            return new View(getActivity());
        }

        View v = inflater.inflate(R.layout.fragment_resources, container, false);

        listView = (ListView) v.findViewById(R.id.resourcesListView);
        adBanner = (ImageView) v.findViewById(R.id.adbanner);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Attach a handler for all list items in the resources list
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                try {
                    // The tag is the handout's file URL set at the end of getView; a null tag
                    // makes startsWith throw, which the outer catch turns into the error toast.
                    String url = (String) v.getTag();
                    Uri resource = null;
                    try
                    {
                        // Prepend HTTP if the URL has no scheme yet
                        resource = Uri.parse(!url.startsWith("http") ? "http://" + url : url);
                    } catch (Exception e) {
                        Log.w(TAG, "Unable to open handout: " + e.getMessage());
                        if( e.getMessage() == null ) {
                            e.printStackTrace();
                        }
                        resource = null;
                    }
                    // resource is null only when parsing threw above.
                    if (resource != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW, resource);
                        // If no installed app can handle the URI, startActivity throws and the
                        // outer catch shows the same toast.
                        startActivity(i);
                    } else {
                        if( getActivity() != null ) {
                            // The "[resource]" placeholder is replaced with the singular,
                            // lower-cased resource term for the current setup.
                            Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadAsset).replace("[resource]",EventTerminologyHelper.INSTANCE.getResourceName(getApplicationManager(), TerminologyStyle.SINGULAR).toLowerCase()), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Unable to open handout: " + e.getMessage());
                    if( e.getMessage() == null ) {
                        e.printStackTrace();
                    }
                    if( getActivity() != null ) {
                        Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadAsset).replace("[resource]",EventTerminologyHelper.INSTANCE.getResourceName(getApplicationManager(), TerminologyStyle.SINGULAR).toLowerCase()), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Attach ad banner subscriber
        ((BaseActivity) getActivity()).loadBannerAd(getApplicationManager().getSelectedEvent(), null,
                adBanner,
                "Resources",
                "banner");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up handouts changed while the fragment was hidden; it
        // builds a new adapter each time rather than updating the old one.
        loadResources();
    }

    private void loadResources() {
        if( getActivity() == null ) { return; }

        // Selects handouts whose SessionId equals itemId and IsActive is true, ordered by Name
        // ascending, and copies them into a new list owned by the adapter.
        resources = new ArrayList<>(getApplicationManager().getDaoSession().getHandoutDao().queryBuilder()
                .where(HandoutDao.Properties.SessionId.eq(itemId),
                        HandoutDao.Properties.IsActive.eq(true))
                .orderAsc(HandoutDao.Properties.Name)
                .list());

        adapter = new ResourcesAdapter(getActivity(), R.layout.listitem_resource, resources);
        listView.setAdapter(adapter);
    }

    /**
     * This view holder model pattern is largely about doing proper setup (backing item
     * assignment) in a single location / context. Direct context within the list item is lost
     * in Android View-first platforms like this one.
     */
    private static class ResourceViewHolder {
        /**
         * Caches the two row text views so a recycled row skips findViewById.
         */
        TextView title;
        TextView description;
    }

    private class ResourcesAdapter extends ArrayAdapter<Handout> {

        private static final String TAG = "ResourcesFrag$Adpt";

        private final int resource;
        private Context context;
        private LayoutInflater inflater;

        public ResourcesAdapter(Context context, int resource, ArrayList<Handout> resources) {
            super(context, resource, resources);

            this.context = context;
            this.resource = resource;
            inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ==== Backing Item Assignment ====
            Handout item;
            // If fetching the item fails, the error is logged locally and to Crashlytics and an
            // empty View is returned so the list keeps drawing; the activity context is preferred,
            // with the application context used once the fragment is detached.
            try {
                item = this.getItem(position);
            } catch (NullPointerException e) {
                Log.e(TAG, "List item was null (position: " + position + ")");
                Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from backing array (position: " + position + ")");
                if(getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Index out of bounds: " + e.getMessage());
                // The current count is logged alongside the position to help diagnose stale
                // positions.
                Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from backing array (position: " + position + ", size: " + this.getCount() + ")");
                if(getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            } catch (Exception e) {
                Log.e(TAG, "Unknown exception: " + e.getMessage());
                if( e.getMessage() == null ) {
                    e.printStackTrace();
                }
                Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from backing array: " + e.getMessage());
                if(getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            }

            // ==== View Holder & Inflater Magic ====
            RelativeLayout inflatedView;
            // New rows inflate the item layout inside a fresh RelativeLayout with attachToRoot
            // true, so every row this adapter makes is a RelativeLayout; the cast on reuse relies
            // on that.
            if (convertView == null) {
                // This is the first time, so set up a new holder (based on RelativeLayout) to contain the XML-defined single row HUD view
                inflatedView = new RelativeLayout(this.getContext());
                inflater.inflate(this.resource, inflatedView, true);
            } else {
                // A previously-inflated list item view was eligible for reuse, so cast it to the appropriate type (contrary to IDE expectations)
                inflatedView = (RelativeLayout) convertView;
            }
            ResourceViewHolder holder;

            // Now, let's bind uiHolder fields to their respective inflated views
            TextView title = null, description = null;
            // The holder lives under the R.id.viewHolder key, separate from the unkeyed tag set at
            // the end, so storing the URL never overwrites the holder.
            if (inflatedView.getTag(R.id.viewHolder) != null) {
                // If we've previously assigned these fields, we can simply use them from the tag, without a find() call
                holder = (ResourceViewHolder) inflatedView.getTag(R.id.viewHolder);
                title = holder.title;
                description = holder.description;
            } else {
                // Since we haven't performed field redirection / assignment, look up the fields from the View we have and store them in the new resource item view holder tag for reuse
                title = (TextView) inflatedView.findViewById(R.id.title);
                description = (TextView) inflatedView.findViewById(R.id.description);
                holder = new ResourceViewHolder();
                holder.title = title;
                holder.description = description;

                // Save the populated fields for later access, to avoid unnecessary find view action
                inflatedView.setTag(R.id.viewHolder, holder);
            }

            // ==== Content Assignment ====

            title.setText(item.getName());
            // A description that is empty, null or the literal text "null" is hidden; otherwise it
            // is set VISIBLE explicitly, because a recycled row may have been hidden for an
            // earlier item.
            if (TextUtils.isEmpty(item.getAboutContent()) || item.getAboutContent().equals("null")) {
                description.setVisibility(View.GONE);
            } else {
                description.setText(item.getAboutContent());
                description.setVisibility(View.VISIBLE);
            }
            // This unkeyed tag is what the click listener reads as the URL; it is reset on every
            // bind so a recycled row never keeps a previous handout's URL.
            inflatedView.setTag(item.getFileUrl());

            return inflatedView;
        }
    }

}
