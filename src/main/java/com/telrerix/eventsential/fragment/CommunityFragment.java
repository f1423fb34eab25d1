/*
 * Promotes a companion app whose name, package id and icon URL come from the selected event, or
 * from the selected organisation when no event is chosen. Each resume logs an analytics event and
 * rebuilds the view: the promo text gets the app name, the icon loads through Picasso, and the
 * installed package list decides between a launch button and a Play Store badge. Tapping the logo
 * follows the same choice. onPause ends the "My Community" timed Flurry event.
 */
package com.telrerix.eventsential.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.PicassoHttp;

import java.util.List;

public class CommunityFragment extends BaseFragment {
    private static final String TAG = "CommunityFragment";

    private TextView promoText;
    private ImageView memberCentricLogo;
    private ImageView googlePlayBadge;
    private Button launchIt;

    /**
     * Filled by setUpView and read later by the click handlers and launchMemberCentric, so they
     * hold the values from the last resume.
     */
    private String appName;
    private String packageId;
    private String marketUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a container an empty placeholder View is returned and the view fields stay null.
        if(container == null) {
            return new View(getActivity());
        }

        View v = inflater.inflate(R.layout.fragment_community, container, false);

        promoText  = (TextView)v.findViewById(R.id.promoText);
        memberCentricLogo = (ImageView) v.findViewById(R.id.memberCentricLogo);
        googlePlayBadge = (ImageView) v.findViewById(R.id.googlePlayBadge);
        launchIt = (Button)v.findViewById(R.id.launchIt);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the open on every resume, passing whichever organisation and event are currently
        // selected.
        Analytics.logEvent_community_opened(getApplicationManager().getSelectedOrg(),
                                            getApplicationManager().getSelectedEvent());
        setUpView();
    }

    @Override
    public void onPause() {
        // Ends the timed event named "My Community" when the screen leaves the foreground.
        FlurryAgent.endTimedEvent("My Community");
        super.onPause();
    }

    private void setUpView() {
        // Skipped when detached, because getString and the package manager need an attached
        // activity.
        if (getActivity() == null) {
            return;
        }

        Event selectedEvent = getApplicationManager().getSelectedEvent();
        Tenant selectedOrg = getApplicationManager().getSelectedOrg();

        String iconUrl = null;
        String promoString = getString(R.string.MemberCentricPromoText);
        // The selected event takes priority and the organisation is used only when no event is
        // selected. With neither, the view is left unconfigured.
        if(selectedEvent != null) {
            appName = selectedEvent.getMemberCentricAppName();
            packageId = selectedEvent.getMemberCentricPackageId();
            iconUrl = selectedEvent.getMemberCentricIconUrl();
        } else if(selectedOrg != null) {
            appName = selectedOrg.getMemberCentricAppName();
            packageId = selectedOrg.getMemberCentricPackageId();
            iconUrl = selectedOrg.getMemberCentricIconUrl();
        } else {
            Log.e(TAG, "No suitable context was found");
            return;
        }

        // All three values are required. If any is null or empty, nothing is bound and both
        // buttons keep their layout visibility.
        if( TextUtils.isEmpty(appName)
         || TextUtils.isEmpty(packageId)
         || TextUtils.isEmpty(iconUrl)) {
            Log.e(TAG, "The MemberCentric configuration information was incomplete or missing. Unable to proceed.");
            return;
        }

        marketUrl = "market://details?id=" + packageId;

        // Every [AppName] placeholder in the template is replaced, so "Try [AppName]" with appName
        // "Hub" becomes "Try Hub".
        promoString = promoString.replace("[AppName]", appName);
        promoText.setText(promoString);

        // The image loads asynchronously into the logo view.
        PicassoHttp.getInstance(getActivity().getApplicationContext())
                .load(iconUrl)
                .into(memberCentricLogo);

        //Set click listeners
        googlePlayBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the market URI cannot be opened, for example when no app handles market:
                // links, the failure is logged instead of crashing. The stack trace is printed
                // only when the exception has no message.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                    startActivity(intent);
                } catch (Exception e){
                    Log.e(TAG, "Unable to open Play Store page: " + e.getMessage());
                    if(e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }
            }
        });
        launchIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMemberCentric();
            }
        });

        // Scans every installed package for an exact package-name match. Any failure while listing
        // packages counts as not installed.
        boolean isInstalled = false;
        try {
            final PackageManager pm = getActivity().getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for(PackageInfo packageInfo : packages) {
                if(packageInfo.packageName.equals(packageId)) {
                    isInstalled = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to search for MemberCentric on the device: " + e.getMessage());
        }
        // When installed, the launch button is shown and the logo launches the app. Otherwise the
        // Play Store badge is shown and the logo opens the store page.
        if (isInstalled) {
            launchIt.setVisibility(View.VISIBLE);
            googlePlayBadge.setVisibility(View.GONE);
            memberCentricLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchMemberCentric();
                }
            });
        } else {
            launchIt.setVisibility(View.GONE);
            googlePlayBadge.setVisibility(View.VISIBLE);
            memberCentricLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                        startActivity(intent);
                    } catch (Exception e){
                        Log.e(TAG, "Unable to open Play Store page: " + e.getMessage());
                        if(e.getMessage() == null) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Logs the launch with the event's details when an event is selected, or with only the
     * organisation's id and fields otherwise. It then starts the package's launcher activity.
     */
    private void launchMemberCentric() {
        Event selectedEvent = getApplicationManager().getSelectedEvent();
        Tenant selectedOrg = getApplicationManager().getSelectedOrg();
        if(selectedEvent != null) {
            Analytics.logEvent_memberCentric_launched(selectedEvent.getId(),
                    selectedEvent.getTenantId(), selectedEvent.getName(),
                    selectedEvent.getMemberCentricLabel(), selectedEvent.getMemberCentricPackageId());
        } else if(selectedOrg != null) {
            Analytics.logEvent_memberCentric_launched(null, selectedOrg.getId(),
                    null, selectedOrg.getMemberCentricLabel(),
                    selectedOrg.getMemberCentricPackageId());
        }

        // Any failure here, including a null launch intent for a package without a launcher entry,
        // is logged and shown as a toast naming the app.
        try {
            final Intent launch
                    = getActivity().getPackageManager().getLaunchIntentForPackage(packageId);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(launch);
        } catch (Exception e) {
            Log.e(TAG, "Unable to launch MemberCentric: " + e.getMessage());
            if(e.getMessage() == null) {
                e.printStackTrace();
            }
            String errorMsg = getResources().getString(R.string.ErrorUnableToLaunchMemberCentric);
            errorMsg = errorMsg.replace("[AppName]", appName);
            Toast.makeText(getActivity(), errorMsg,
                    Toast.LENGTH_SHORT).show();
        }
    };

}
