/*
 * Adds a slide-in filter panel and a reset snackbar to a list fragment, leaving the data loading
 * to subclasses through loadData. assignFilterPanelViews must run before onResume and
 * setUpFilterControls, because both use the views it looks up. Checking a row stores its item in
 * the adapter's selectedItems map and sets filterOptionsHaveChanged. Closing the panel turns that
 * flag into reinitAdapter and then calls loadData, so a subclass can rebuild its list from the
 * current selection. While the panel is open, its touches go to a gesture detector that closes it
 * on a rightward fling.
 */
package com.telrerix.eventsential.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.CheckableFrameLayout;
import com.telrerix.eventsential.model.FilterListItem;
import com.telrerix.eventsential.util.FilterPanelContainer;
import com.telrerix.eventsential.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class FilterableListFragment extends BaseFragment {

    /**
     * Only its emptiness is used here: setFilterMenuItemVisibility hides and disables the filter
     * menu item when it is empty.
     */
    protected ArrayList<FilterListItem> filterListItems = new ArrayList<FilterListItem>();
    /**
     * Stays null until a subclass assigns it. openFilterPanel checks for null, but the clear,
     * reset and row-click listeners dereference it directly.
     */
    protected FilterPanelAdapter filterPanelAdapter = null;
    protected GestureDetectorCompat gestureDetector = null;
    /**
     * Set to true by closeFilterPanel and the snackbar reset, and never set back to false in this
     * class.
     */
    protected boolean reinitAdapter = false;
    /**
     * Gates both the panel's touch handling and the fling-to-close check.
     */
    protected boolean filterPanelOpen = false;
    /**
     * Records that the selection changed since the panel was last closed. closeFilterPanel
     * consumes it and clears it.
     */
    protected boolean filterOptionsHaveChanged = false;
    /**
     * May be null. setFilterMenuItemVisibility does nothing until it is set.
     */
    protected Menu menu = null;

    protected LinearLayout filterPanel;
    protected FilterPanelContainer filterPanelContent;
    protected ListView filterListView;
    protected Button filterPanelClose;
    protected Button filterPanelClearAll;
    protected View filterPanelBackdrop;
    protected FrameLayout filterPanelTopBar;
    protected FrameLayout filterPanelClearButtonContainer;
    protected LinearLayout snackbar;
    protected TextView snackbarLabel;
    protected Button snackbarButton;

    @Override
    public void onResume() {

        super.onResume();

        // A new detector is built on every resume and passed to the container, so touches inside
        // the panel content can feed it too.
        gestureDetector = new GestureDetectorCompat(getActivity(), new FilterPanelGestureListener());
        filterPanelContent.setGestureDetector(this.gestureDetector);
    }

    protected void assignFilterPanelViews(View view) {

        filterPanel = (LinearLayout) view.findViewById(R.id.filterPanel);
        filterPanelContent = (FilterPanelContainer) view.findViewById(R.id.filterPanelContent);
        filterListView = (ListView) view.findViewById(R.id.filterListView);
        filterPanelClose = (Button) view.findViewById(R.id.filterCloseButton);
        filterPanelClearAll = (Button) view.findViewById(R.id.filterClearButton);
        filterPanelBackdrop = view.findViewById(R.id.backdrop);
        filterPanelTopBar = (FrameLayout) view.findViewById(R.id.filterTopBar);
        filterPanelClearButtonContainer = (FrameLayout) view.findViewById(R.id.filterClearButtonContainer);
        snackbar = (LinearLayout) view.findViewById(R.id.snackbar);
        // The label and button are looked up inside the snackbar view, so these ids resolve within
        // it rather than in the whole layout.
        snackbarLabel = (TextView) snackbar.findViewById(R.id.label);
        snackbarButton = (Button) snackbar.findViewById(R.id.button);
    }

    protected void setUpFilterControls() {

        this.filterPanelClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFilterPanel();
            }
        });

        this.filterPanelClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clears both the ListView's checked positions and the adapter's selection map.
                // requestLayout makes the visible rows redraw unchecked.
                filterListView.clearChoices();
                filterListView.requestLayout();
                filterPanelAdapter.selectedItems.clear();

                // Marks a change, so the next close sets reinitAdapter before reloading.
                filterOptionsHaveChanged = true;
            }
        });

        this.filterPanelTopBar.setBackgroundColor(getBrandingColor());
        this.filterPanelClearButtonContainer.setBackgroundColor(getBrandingColor());

        this.filterPanel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // While the panel is closed, returning false lets touches fall through. While it
                // is open, every touch is consumed and fed to the detector.
                if (!filterPanelOpen) {
                    return false;
                } else {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            }
        });

        this.filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // Heading rows are disabled, because isEnabled is true only for rows of type
                // "item", so taps on them change nothing.
                if (!filterPanelAdapter.isEnabled(pos)) {
                    return;
                }

                CheckableFrameLayout l = (CheckableFrameLayout) view;

                FilterListItem item = filterPanelAdapter.getItem(pos);

                if (item == null) {
                    return;
                }

                // Copies the row view's current checked state into the item instead of toggling
                // the item, so the item follows what the view shows.
                item.setChecked(l.isChecked());

                if (item.isChecked()) {
                    // The map is keyed by tag id, so items that share a tag id share one entry,
                    // and unchecking any of them removes it.
                    filterPanelAdapter.selectedItems.put(item.getTagId(), item);
                } else {
                    filterPanelAdapter.selectedItems.remove(item.getTagId());
                }

                filterOptionsHaveChanged = true;

                filterPanelAdapter.notifyDataSetChanged();
            }
        });

        this.filterPanelBackdrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFilterPanel();
            }
        });

        this.snackbarLabel.setText(R.string.FilterPanelSnackbarLabel);
        this.snackbarButton.setText(R.string.SnackbarButtonReset);
        this.snackbarButton.setVisibility(View.VISIBLE);
    }

    protected void openFilterPanel() {

        if (getActivity() == null) {
            return;
        }

        // The panel is 256 dp wide, converted to pixels for this device. It slides in from that
        // distance to the right.
        float filterPanelWidth = Tools.convertDipsIntoPx(getActivity(), 256);

        this.filterPanel.setVisibility(View.VISIBLE);
        this.filterPanelBackdrop.setVisibility(View.VISIBLE);
        if (this.filterPanelAdapter != null) {
            this.filterPanelAdapter.notifyDataSetChanged();
        }

        this.filterPanelOpen = true;

        // Set before the animator starts, so the panel's first visible frame is already offset
        // instead of showing at its resting spot.
        this.filterPanel.setTranslationX(filterPanelWidth);

        ObjectAnimator slideIn = ObjectAnimator.ofFloat(this.filterPanel, View.TRANSLATION_X, filterPanelWidth, 0);
        // The backdrop fades to 0.5625 alpha. closeFilterPanel fades it back from that same value.
        ObjectAnimator fadeBackdropIn = ObjectAnimator.ofFloat(this.filterPanelBackdrop, View.ALPHA, 0f, 0.5625f);

        slideIn.setInterpolator(new DecelerateInterpolator());

        slideIn.setDuration(200);
        fadeBackdropIn.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(slideIn, fadeBackdropIn);
        animatorSet.start();
    }

    protected void closeFilterPanel() {

        if (getActivity() == null) {
            return;
        }

        float filterPanelWidth = Tools.convertDipsIntoPx(getActivity(), 256);

        // Cleared at once rather than after the animation, so touches during the slide-out fall
        // through and a second fling cannot trigger another close.
        this.filterPanelOpen = false;

        ObjectAnimator slideOut = ObjectAnimator.ofFloat(this.filterPanel, View.TRANSLATION_X, 0, filterPanelWidth);
        ObjectAnimator fadeBackdropOut = ObjectAnimator.ofFloat(this.filterPanelBackdrop, View.ALPHA, 0.5625f, 0f);

        slideOut.setInterpolator(new AccelerateInterpolator());

        slideOut.setDuration(200);
        // Only the slide animator has the listener. Both animators run for 200 ms, so the panel
        // and the backdrop are hidden together when it ends.
        slideOut.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                filterPanel.setVisibility(View.GONE);
                filterPanelBackdrop.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        fadeBackdropOut.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(slideOut, fadeBackdropOut);
        animatorSet.start();

        // If nothing changed, reinitAdapter is left as it was, neither set nor cleared.
        if (this.filterOptionsHaveChanged) {

            this.reinitAdapter = true;
            this.filterOptionsHaveChanged = false;

        }

        // Runs on every close, even with no changes, while the slide-out is still animating.
        loadData();
    }

    protected void openSnackbar() {

        if (getActivity() == null) {
            return;
        }

        float snackbarHeight = Tools.convertDipsIntoPx(getActivity(), 48);

        // The listener is reattached each time the snackbar opens. Reset clears the selection the
        // same way Clear All does, but it reloads at once and does not close the snackbar itself.
        this.snackbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                filterListView.clearChoices();
                filterListView.requestLayout();
                filterPanelAdapter.selectedItems.clear();

                reinitAdapter = true;

                loadData();
            }
        });

        this.snackbar.setVisibility(View.VISIBLE);
        this.snackbar.setTranslationY(snackbarHeight);

        // The snackbar rises from half its 48 dp height (24 dp) to 0 while fading in. The 200 ms
        // set on the AnimatorSet applies to both animators.
        ObjectAnimator snackbarSlideUp = ObjectAnimator.ofFloat(this.snackbar, View.TRANSLATION_Y, snackbarHeight / 2, 0);
        ObjectAnimator snackbarFadeIn = ObjectAnimator.ofFloat(this.snackbar, View.ALPHA, 0f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(snackbarSlideUp, snackbarFadeIn);
        animatorSet.setDuration(200);
        animatorSet.start();
    }

    protected void closeSnackbar() {

        if (getActivity() == null) {
            return;
        }

        float snackbarHeight = Tools.convertDipsIntoPx(getActivity(), 48);

        // Reverses openSnackbar: the snackbar drops 24 dp while fading out, and is set to GONE
        // only after the set finishes.
        ObjectAnimator snackbarSlideDown = ObjectAnimator.ofFloat(this.snackbar, View.TRANSLATION_Y, 0, snackbarHeight / 2);
        ObjectAnimator snackbarFadeOut = ObjectAnimator.ofFloat(this.snackbar, View.ALPHA, 1f, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(snackbarSlideDown, snackbarFadeOut);
        animatorSet.setDuration(200);
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                snackbar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
    }

    protected void setFilterMenuItemVisibility() {

        if (this.menu != null) {
            // The menu is expected to contain an item with id filter. It is shown and enabled
            // together, and only when there are filter items.
            this.menu.findItem(R.id.filter).setVisible(!this.filterListItems.isEmpty());
            this.menu.findItem(R.id.filter).setEnabled(!this.filterListItems.isEmpty());
        }

    }

    /**
     * Called after every panel close and every snackbar reset. Implementations can read
     * reinitAdapter and the adapter's selectedItems to decide how to reload.
     */
    protected abstract void loadData();

    /**
     * Cached on each row under the R.id.viewHolder tag, so rebinding a recycled row skips the
     * findViewById lookups.
     */
    protected static class FilterViewHolder {
        TextView heading;
        CheckedTextView checkedTextView;
    }

    protected class FilterPanelGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final String TAG = "FilterPanelGestureListener";

        @Override
        public boolean onDown(MotionEvent e) {

            // Returning true from onDown makes the GestureDetector keep tracking the gesture;
            // otherwise onFling would not be delivered.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Closes only on a mostly horizontal rightward fling. For example, velocityX 1200 with
            // velocityY -300 closes the panel, while velocityX 500 with velocityY 800 does not.
            // The event is reported as handled in every case.
            if (velocityX > 0
                    && velocityX > Math.abs(velocityY)
                    && filterPanelOpen) {
                closeFilterPanel();
            }

            return true;
        }
    }

    protected class FilterPanelAdapter extends ArrayAdapter<FilterListItem> {

        private static final String TAG = "SchedFrag$FiltAdap";

        private LayoutInflater inflater;
        private int resource;
        public ArrayList<FilterListItem> items;
        public HashMap<Long, FilterListItem> selectedItems;

        public FilterPanelAdapter(Context context, int resource, ArrayList<FilterListItem> items) {

            super(context, resource, items);

            // A shallow copy: a separate list that holds the same FilterListItem objects as the
            // list given to ArrayAdapter. Here it is read only for its size in an error log.
            this.items = (ArrayList<FilterListItem>) items.clone();

            // Each new adapter starts with an empty selection, so replacing the adapter drops
            // whatever was checked before.
            this.selectedItems = new HashMap<Long, FilterListItem>();

            this.resource = resource;

            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean isEnabled(int position) {

            try {
                // Any exception, such as an out-of-range position or an item with a null type,
                // makes the row disabled instead of failing.
                return this.getItem(position).getItemType().equals("item");
            } catch (Exception e) {
                Log.e(TAG, "Exception caught while attempting to retrieve list item: " + e.getMessage());
                if (e.getMessage() == null) {
                    e.printStackTrace();
                }
                return false;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CheckableFrameLayout v;

            FilterListItem item;
            try {
                // The catches are ordered from specific to general. Each logs the failure and
                // returns a blank View in place of the row.
                item = this.getItem(position);
            } catch (NullPointerException e) {

                Log.e(TAG, "List item was null (position: " + position + ")");

                Crashlytics.log(Log.ERROR, TAG, "NullPointerException when attempting to load list item from backing array (position: " + position + ")");

                // Fall back to an empty placeholder view
                if (getActivity() != null) {
                    return new View(getActivity());
                } else {
                    // When the fragment has no activity, the blank view is built with the
                    // application context from getApplicationManager.
                    return new View(getApplicationManager().getApplicationContext());
                }
            } catch (IndexOutOfBoundsException e) {

                Log.e(TAG, "Index out of bounds: " + e.getMessage());

                Crashlytics.log(Log.ERROR, TAG, "IndexOutOfBoundsException when attempting to load list item from backing array (position: " + position + ", size: " + this.items.size() + ")");

                if (getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            } catch (Exception e) {
                Log.e(TAG, "Unknown exception: " + e.getMessage());
                if (e.getMessage() == null) {
                    e.printStackTrace();
                }

                Crashlytics.log(Log.ERROR, TAG, "Unrecognized exception when attempting to load list item from backing array: " + e.getMessage());
                if (getActivity() != null) {
                    return new View(getActivity());
                } else {
                    return new View(getApplicationManager().getApplicationContext());
                }
            }

            // New rows inflate the layout into a CheckableFrameLayout (attach true), so the row
            // itself carries the checked state that the click listener reads.
            if (convertView == null) {
                v = new CheckableFrameLayout(getContext());
                this.inflater.inflate(resource, v, true);
            } else {
                v = (CheckableFrameLayout) convertView;
            }

            final TextView heading;
            final CheckedTextView checkedTextView;

            // The holder is created and tagged only the first time a row view is bound.
            if (v.getTag(R.id.viewHolder) != null) {
                FilterViewHolder viewHolder = (FilterViewHolder) v.getTag(R.id.viewHolder);
                heading = viewHolder.heading;
                checkedTextView = viewHolder.checkedTextView;
            } else {
                heading = (TextView) v.findViewById(R.id.headingLabel);
                checkedTextView = (CheckedTextView) v.findViewById(R.id.checkedTextView);

                FilterViewHolder viewHolder = new FilterViewHolder();
                viewHolder.heading = heading;
                viewHolder.checkedTextView = checkedTextView;

                v.setTag(R.id.viewHolder, viewHolder);
            }

            // Rows with no type are returned without changing visibility or text, so a recycled
            // row keeps what it showed before.
            if (item.getItemType() == null) {

                return v;
            } else if (item.getItemType().equals("heading")) {

                // Headings show only the heading label. Rows of type "item" show only the
                // checkable text. Any other type leaves the view as it was.
                heading.setVisibility(View.VISIBLE);
                checkedTextView.setVisibility(View.GONE);
                heading.setText(item.getLabel());
            } else if (item.getItemType().equals("item")) {

                heading.setVisibility(View.GONE);
                checkedTextView.setVisibility(View.VISIBLE);
                checkedTextView.setText(item.getLabel());
            }

            return v;
        }
    }
}
