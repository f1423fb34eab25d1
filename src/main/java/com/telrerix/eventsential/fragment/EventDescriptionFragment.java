package com.telrerix.eventsential.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrerix.eventsential.R;

/**
 * This fragment displays the about content of the selected event.
 */
public class EventDescriptionFragment extends BaseFragment {

  private final static String TAG = "EventInfoDetailFragment";

  /**
   * Assigned only when onCreateView received a container.
   */
  private TextView mTextView = null;


  /**
   * This is fired when the fragment is first created. Initializes variables.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getArguments();

    setHasOptionsMenu(false);
  }

  /**
   * When our view for the fragment is created this is called. We inflate the layout and return it
   * to be displayed. We also find all of the views and store reference to them.
   * @param inflater LayoutInflater used to inflate the layout.
   * @param container ViewGroup used to contain the view.
   * @param savedInstanceState Bundle used to save data.
   * @return The view to display.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (container == null) {
      // Without a containing frame the view won't be displayed, so return an empty view.
      return new View(getActivity());
    }

    // Inflated with attachToRoot false. The fragment manager adds the view to the container.
    final View v = inflater.inflate(R.layout.event_description_fullscreen, container, false);

    mTextView = (TextView)v.findViewById(R.id.textView);

    return v;
  }

  /**
   * This is fired when the fragment is resumed into view.
   */
  @Override
  public void onResume() {
    super.onResume();

    // Set on every resume, so the text follows the event selected at that moment. An event must be
    // selected.
    mTextView.setText(getApplicationManager().getSelectedEvent().getAboutContent());

  }


}
