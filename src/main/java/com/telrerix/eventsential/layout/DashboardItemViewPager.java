package com.telrerix.eventsential.layout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager whose height wraps its tallest page and that records whether the user has swiped.
 */
public class DashboardItemViewPager
extends ViewPager {

  /** Our current scroll state. Example values include: SCROLL_STATE_IDLE,
   * SCROLL_STATE_DRAGGING, and SCROLL_STATE_SETTLING. */
  public int scrollState = ViewPager.SCROLL_STATE_IDLE;
  /** Set once a user drag has been followed by settling. */
  public boolean userHasScrolled = false;

  public DashboardItemViewPager (Context context) {
    super(context);
    addListener();
  }

  public DashboardItemViewPager (Context context, AttributeSet attrs) {
    super(context, attrs);
    addListener();
  }

  private void addListener () {
    addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // Only a drag followed by settling counts. A programmatic page change settles without
        // dragging, so it does not set the flag. Nothing here resets the flag.
        if (scrollState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING)
          userHasScrolled = true;

        scrollState = state;
      }
    });
  }
  
  @Override
  protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

    // The pager's height is the measured height of its tallest child.
    
    int height = 0;
    for (int i = 0; i < getChildCount(); i++) {

      View child = getChildAt(i);
      int h;
      
      // An UNSPECIFIED height lets each child report its natural height.
      child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      if ((h = child.getMeasuredHeight()) > height) {
        height = h;
      }
    }

    // EXACTLY forces the pager to the tallest child's height. With no children the height is 0.
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

    // Call parent method to make effective our new dimensions
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

}
