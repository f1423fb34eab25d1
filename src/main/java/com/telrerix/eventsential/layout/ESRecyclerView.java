/*
 * Subclasses RecyclerView only to replace scrollTo(), sending every absolute scroll request to the
 * layout manager's own position-based scrolling instead of RecyclerView's default handling.
 */
package com.telrerix.eventsential.layout;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

/**
 * RecyclerView whose scrollTo() ignores the requested offsets: it does nothing
 * without a layout manager and otherwise scrolls back to the first item.
 */
public class ESRecyclerView
extends RecyclerView {

  public ESRecyclerView (Context context) {
    super(context);
  }

  public ESRecyclerView (Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ESRecyclerView (Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }


  /**
   * The x and y arguments are never read; position 0 with offset 0 puts the first item at the
   * start edge, which resets the scroll to the top.
   */
  @Override
  public void scrollTo (int x, int y) {

    LayoutManager lm = getLayoutManager();

    // With no layout manager there is nothing to scroll, so the call returns before any cast.
    if (lm == null)
      return;

    // The types are checked in order; a manager of any other type matches no branch and the call
    // does nothing.
    if (lm instanceof LinearLayoutManager)

      ((LinearLayoutManager) lm).scrollToPositionWithOffset(0, 0);

    else if (lm instanceof GridLayoutManager)

      ((GridLayoutManager) lm).scrollToPositionWithOffset(0, 0);

    else if (lm instanceof StaggeredGridLayoutManager)

      ((StaggeredGridLayoutManager) lm).scrollToPositionWithOffset(0, 0);

  }

}
