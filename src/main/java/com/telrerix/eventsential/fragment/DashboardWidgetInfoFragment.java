/*
 * Shows an info panel whose title and body text have the app name filled in, with a background
 * view and button tinted in the selected organization's branding color; the button opens
 * WebViewActivity on a bundled HTML instructions page. Views are inflated in onCreateView and
 * filled in onActivityCreated. When no organization is selected or there is no container, a bare
 * placeholder view is returned, and onActivityCreated detects this because title was never set.
 */
package com.telrerix.eventsential.fragment;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.WebViewActivity;
import com.telrerix.eventsential.greendao.Tenant;

public class DashboardWidgetInfoFragment extends BaseFragment {
    private static final String TAG = "DashboardWidgetInfoFrag";
    private Tenant org = null;

    private TextView title;
    private TextView body;
    private View backgroundColor;
    private AppCompatButton getStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        org = getApplicationManager().getSelectedOrg();
        // Returning a bare view leaves the view fields null; onActivityCreated checks title to
        // skip filling them.
        if (org == null || container == null) {
            //Output view to avoid crash
            return new View(getContext());
        }

        View view = inflater.inflate(R.layout.fragment_dashboard_widget_info, container, false);

        this.title = (TextView) view.findViewById(R.id.title);
        this.body = (TextView) view.findViewById(R.id.body);
        this.backgroundColor = view.findViewById(R.id.backgroundColor);
        this.getStarted = (AppCompatButton) view.findViewById(R.id.getStarted);
        this.getStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInstructions();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            //Just in case, avoid crash
            return;
        }
        // The organization is read again here, since the selection may have changed after
        // onCreateView ran.
        org = getApplicationManager().getSelectedOrg();
        if (org == null || title == null) {
            //No organization or placeholder view only
            return;
        }

        // Starts from the theme color and uses the organization's branding color whenever one is
        // set.
        int brandingColor = ContextCompat.getColor(getActivity(), R.color.ThemeColor);
        if (org.getBrandingColor() != null) {
            brandingColor = org.getBrandingColor();
        }

        // Both strings carry an "[appName]" placeholder that is replaced with the app's name.
        title.setText(getString(R.string.DashboardWidgetInfoTitle).replace("[appName]", getString(R.string.app_name)));
        body.setText(getString(R.string.DashboardWidgetInfoBody).replace("[appName]", getString(R.string.app_name)));
        backgroundColor.setBackgroundColor(brandingColor);

        // A single-color tint list makes the button background use the branding color in every
        // state.
        ViewCompat.setBackgroundTintList(getStarted, ColorStateList.valueOf(brandingColor));
    }

    private void showInstructions() {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("Title", getString(R.string.WidgetInstructionsTitle));
        // The bundled asset's file URL is passed as the "URL" extra, with a localized title as
        // "Title".
        intent.putExtra("URL", "file:///android_asset/help_html/widget_installation_instructions.html");
        startActivity(intent);
    }
}
