/*
 * LinearLayoutManager that keeps all three of its parent's constructors but reports no support for
 * predictive item animations, so RecyclerView skips its pre-layout pass and item changes run
 * without predictive animations.
 */
package com.telrerix.eventsential.layout;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class NPALinearLayoutManager
extends LinearLayoutManager {

  public NPALinearLayoutManager (Context context) {
    super(context);
  }

  public NPALinearLayoutManager (Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
  }

  public NPALinearLayoutManager (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public boolean supportsPredictiveItemAnimations () {
    return false;
  }

}
