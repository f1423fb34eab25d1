package com.telrerix.eventsential.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.util.PicassoCircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Explains home-screen shortcuts for the selected org and creates one from its branded icon: a
 * pinned shortcut when the launcher supports it, otherwise a dynamic shortcut with a tutorial.
 */
public class OrgShortcutInfoFragment extends BaseFragment {
    private static final String TAG = "DashboardWidgetInfoFrag";

    // HUD
    private AppCompatButton createShortcut;
    private TextView body, title;
    private ImageView image;
    private RelativeLayout root;
    private View backgroundColor;

    private Tenant org = null;
    private ShortcutManager shortcutManager;

    // Pinned shortcuts need API 26, so support is checked before calling those methods
    private boolean isRequestPinnedShortcutSupported = false;

    // The icon we are attempting to resolve into a pinned shortcut
    private int iconResId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        org = getApplicationManager().getSelectedOrg();
        // With no selected org or no container, an empty placeholder view is returned and none of
        // the view fields are bound.
        if (org == null || container == null) {
            return new View(getActivity());
        }

        View v = inflater.inflate(R.layout.fragment_org_shortcut_info, container, false);

        // Layout
        root = (RelativeLayout) v.findViewById(R.id.root);
        backgroundColor = v.findViewById(R.id.backgroundColor);
        title = (TextView) v.findViewById(R.id.title);
        body = (TextView) v.findViewById(R.id.body);
        createShortcut = (AppCompatButton) v.findViewById(R.id.createShortcut);
        image = (ImageView) v.findViewById(R.id.image);

        createShortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShortcutSetup();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A detached fragment has no activity for colors or strings, so theming is skipped.
        if (getActivity() == null) {
            return;
        }

        // Apply any available theming
        int color = ContextCompat.getColor(getActivity(), R.color.ThemeColor);
        // An org branding color overrides the theme color for the background and the button tint.
        if ( org.getBrandingColor() != null ) {
            color = org.getBrandingColor();
        }

        // Check for pinned shortcut support; if unavailable, explain dynamic shortcuts with a guide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 the flag stays false, so the dynamic-shortcut text is shown.
            ShortcutManager systemService = getApplicationManager().getSystemService(ShortcutManager.class);
            if( systemService != null ) {
                isRequestPinnedShortcutSupported = systemService.isRequestPinShortcutSupported();
            }
        }
        backgroundColor.setBackgroundColor(color);

        if( isRequestPinnedShortcutSupported ) {
            body.setText(getString(R.string.OrgShortcutInfoPinned).replace("[orgName]", org.getName()));
        } else {
            body.setText(getString(R.string.OrgShortcutInfoDynamic).replace("[orgName]", org.getName()));
        }
        ViewCompat.setBackgroundTintList(createShortcut, ColorStateList.valueOf(color));

        // Get app icon(s) associated with this org
        if( org.getIsBranded() != null && org.getIsBranded() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ) {
            // getIdentifier returns 0 when no drawable matches. For example, identifier "ABC"
            // looks up drawable "branded_abc", since resource names are lowercase.
            iconResId = TextUtils.isEmpty(org.getAppIconIdentifier()) ? 0 : getResources().getIdentifier("branded_"+org.getAppIconIdentifier().toLowerCase(), "drawable", getApplicationManager().getPackageName());
            if( iconResId != 0 ) {
                createShortcut.setVisibility(View.VISIBLE);
            } else {
                // The org is branded but has no bundled icon, so the button is hidden and no
                // shortcut can be started.
                body.setText(getString(R.string.OrgShortcutInfoNoIcon).replace("[orgName]", org.getName()));
                createShortcut.setVisibility(View.GONE);
            }
        } else {
            body.setText(getString(R.string.OrgShortcutInfoNotBranded).replace("[orgName]", org.getName()));
            createShortcut.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showDynamicShortcutTutorial() {
        // This text uses an "[appName]" placeholder, not "[orgName]".
        body.setText(getString(R.string.OrgShortcutInfoDynamicTutorial).replace("[appName]", getString(R.string.app_name)));
        image.setVisibility(View.VISIBLE);
        createShortcut.setVisibility(View.GONE);
    }

    /**
     * Uses a Picasso task to convert the logo for this org into an appropriately shaped bitmap to
     * use in a shortcut icon, which will in turn trigger creation of that shortcut (or a request
     * for the user to do so, if using a pinned shortcut).
     */
    private void startShortcutSetup() {
        // The selected org is read again at click time, so the shortcut label and ID follow the
        // current selection.
        org = getApplicationManager().getSelectedOrg();
        if (org == null || getActivity() == null) {
            return;
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ) {
            try {
                // Kept in a field because finishShortcutSetup uses it after the async icon
                // conversion returns.
                shortcutManager = getApplicationManager().getSystemService(ShortcutManager.class);
                if (shortcutManager != null && !TextUtils.isEmpty(org.getAppIconIdentifier())) {

                    // Convert icon from resource ID to a bitmap we can use in our shortcut
                    if( iconResId != 0 ) {
                        // Crop the square into a circle
                        new OrgShortcutInfoFragment.ConvertIconTask(getActivity(), iconResId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // iconResId is 0 when onActivityCreated found no branded drawable.
                        Toast.makeText(getContext(), R.string.ErrorFailedToCreateShortcut, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                // Any failure here is only logged, and the user sees no message.
                Log.e(TAG, "Failed to update dynamic shortcut: " + e.getMessage());
            }
        }
    }

    /**
     * Sends a request to the system to complete the process of creating this shortcut icon.
     * For pinned shortcuts, the system will prompt the user to confirm or choose not to do so.
     */
    private void finishShortcutSetup(Bitmap theIcon) {
        // A null icon means the Picasso conversion failed; a detached fragment cannot show
        // results.
        if (getActivity() == null || theIcon == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        // Create the shortcut
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(getApplicationManager(), "ds-"+org.getId())
                .setShortLabel(org.getName())
                .setIcon(Icon.createWithBitmap(theIcon));

        // Create an intent for the shortcut that is parcelable, so that we can use it to open the app right to this tenant next time.
        Intent intent = getApplicationManager().getPackageManager().getLaunchIntentForPackage(getApplicationManager().getPackageName());
        if (intent != null) {
            // The org ID travels as an extra so that launching from the shortcut can select this
            // tenant.
            intent.putExtra("TenantID", org.getId());
            builder = builder.setIntent(intent);
        }

        // The ID "ds-" plus the org ID is fixed per org, so repeating the request for the same org
        // reuses that ID rather than adding a second one.
        ShortcutInfo shortcut = builder.build();

        List<ShortcutInfo> shortcuts = new ArrayList<>();
        shortcuts.add(shortcut);

        // Leveraging this feature allows user to explicitly choose to create a shortcut, and only deliver the icon after that confirmation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && shortcutManager.isRequestPinShortcutSupported()) {
            // True means only that the prompt was sent, not that the user accepted. The null
            // callback means success is never reported back.
            boolean pinned = shortcutManager.requestPinShortcut(shortcut, null);
            Log.v(TAG, "Sent request for pinned shortcut.");
            if( !pinned ) {
                Log.e(TAG, "System indicated failure from request to show pinned shortcut prompt.");
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.ErrorFailedToCreateShortcut, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // addDynamicShortcuts returns false when the call is rate-limited by the system.
            boolean pinned = shortcutManager.addDynamicShortcuts(shortcuts);
            Log.v(TAG, "Sent request for dynamic shortcut.");
            if( pinned ) {
                // Dynamic shortcuts - Give user a visual tutorial
                showDynamicShortcutTutorial();
            } else {
                Log.e(TAG, "System indicated failure from request for dynamic shortcut.");
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.ErrorFailedToCreateShortcut, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * An async Bitmap load is required so that we don't attempt to assign a system shortcut using a provisional or nonexistent icon.
     */
    private class ConvertIconTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * The resource ID is captured at creation, so later changes to the fragment's field do not
         * affect a running task.
         */
        private int iconResId;
        private Context context;

        public ConvertIconTask(Context context, int iconResId) {
            this.context = context;
            this.iconResId = iconResId;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap result = null;
            try {
                Log.v(TAG, "Attempting to convert icon res ID: "+iconResId);
                // Picasso's get() is synchronous and cannot run on the main thread, so this
                // happens in the background.
                result = Picasso.with(context)
                        .load(iconResId)
                        .transform(new PicassoCircleTransform())
                        .get();
            } catch (Exception e) {
                Log.e(TAG, "Failed to convert icon: " + e.getMessage());
            }
            // Null on failure; finishShortcutSetup then returns without doing anything.
            return(result);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so finishShortcutSetup can update views and
            // show toasts.
            finishShortcutSetup(result);
        }
    }
}
