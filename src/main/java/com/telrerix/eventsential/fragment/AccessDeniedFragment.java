/*
 * Builds an access-denied screen: onCreate reads the "Title" and "Subtitle" arguments, and
 * onCreateView puts the title into the denial message and shows the subtitle only when it has
 * text.
 */
package com.telrerix.eventsential.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telrerix.eventsential.R;

public class AccessDeniedFragment extends BaseFragment {
  private static final String TAG = "AccessDeniedFrag";  // Keep to 23 characters max.

  private TextView largeText = null;
  private TextView smallText = null;
  private ScrollView smallTextScrollView = null;

  private String screenName = "";
  private String instructions = "";

  /* Lifecycle */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(false);

    // An arguments Bundle must be set before creation; a missing key leaves the field null, which
    // the empty checks later treat like an empty string.
    screenName = getArguments().getString("Title");
    instructions = getArguments().getString("Subtitle");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (container == null) {
      // Return an empty view whenever a parent is returned as null.
      return new View(getActivity());
    }

    View view = inflater.inflate(R.layout.fragment_access_denied, container, false);

    largeText = view.findViewById(R.id.largeText);
    smallText = view.findViewById(R.id.smallText);
    smallTextScrollView = view.findViewById(R.id.smallTextScrollView);

    // Adjust the text as needed:
    if (TextUtils.isEmpty(screenName)) screenName = getString(R.string.AccessDeniedDefaultScreenName);
    // A null or empty title falls back to the default screen name, so the "[ScreenName]"
    // placeholder is always filled.
    largeText.setText(getString(R.string.AccessDeniedMessage).replace("[ScreenName]", screenName));

    if (!TextUtils.isEmpty(instructions)) {
      smallText.setText(instructions);
      smallTextScrollView.setVisibility(View.VISIBLE);
    } else {
      // GONE rather than INVISIBLE, so the empty instructions area takes no space in the layout.
      smallTextScrollView.setVisibility(View.GONE);
    }
    return view;
  }
  
}
