/*
 * Common base for the app's fragments: it inflates a blank layout by default, exposes the
 * ApplicationManager singleton and resolves a branding color for tinting.
 */
package com.telrerix.eventsential.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;

public class BaseFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.blank, container, false);
		return v;
	}
	
	/**
	 * Empty hook for subclasses to override.
	 */
	public void onSearchPressed() {}

    protected ApplicationManager getApplicationManager() {
        return ApplicationManager.getInstance();
    }

    private int brandingColor = 0;
    protected int getBrandingColor() {
        // Only a value above zero is returned as is; zero, the initial value, means the color has
        // not been resolved yet.
        if (brandingColor > 0) {
            //We have already figured this out. Our ask is the same so
            // no need to repeat the operation.
            return brandingColor;
        }

        // The theme color is the fallback. The selected event's color replaces it when set, and
        // otherwise the selected organisation's color does.
        brandingColor = ContextCompat.getColor(getApplicationManager(), R.color.ThemeColor);
        if (   getApplicationManager().getSelectedEvent() != null
            && getApplicationManager().getSelectedEvent().getBrandingColor() != null) {
            brandingColor = getApplicationManager().getSelectedEvent().getBrandingColor();
        } else if(   getApplicationManager().getSelectedOrg() != null
                  && getApplicationManager().getSelectedOrg().getBrandingColor() != null) {
            brandingColor = getApplicationManager().getSelectedOrg().getBrandingColor();
        }
        return brandingColor;
    }
}
