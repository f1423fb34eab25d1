/*
 * StaggeredGridLayoutManager that reports no support for predictive item animations, so
 * RecyclerView skips its pre-layout pass when items change.
 */
package com.telrerix.eventsential.layout;

import android.content.Context;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

public class NPAGridLayoutManager
extends StaggeredGridLayoutManager {

  public NPAGridLayoutManager (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public NPAGridLayoutManager (int spanCount, int orientation) {
    super(spanCount, orientation);
  }

  /**
   * False here turns predictive item animations off for every list using this manager.
   */
  @Override
  public boolean supportsPredictiveItemAnimations () {
    return false;
  }

}
