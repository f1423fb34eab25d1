/*
 * Makes a LinearLayout that records its last non-zero size and passes each such size change to an
 * optional OnSizeChangedListener. Android calls onSizeChanged after layout, which updates the
 * stored width and height before the listener runs. Callers can read the stored values later or
 * overwrite them through the setters.
 */
package com.telrerix.eventsential.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.telrerix.eventsential.util.OnSizeChangedListener;

public class NotifyingLinearLayout
extends LinearLayout {

  public NotifyingLinearLayout (Context context) {
    super(context);
  }

  public NotifyingLinearLayout (Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NotifyingLinearLayout (Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // A zero width or height, as when the view has no space yet, is skipped, so the stored size
    // and the listener only ever see non-empty sizes.
    if (w == 0 || h == 0)
      return;

    // These are stored before the listener is called, so the getters already return the new size
    // inside the callback.
    width = w;
    height = h;

    if (listener != null)
      listener.onSizeChanged(w, h);
  }

  // <editor-fold defaultstate="collapsed" desc="OnSizeChangedListener">
  private OnSizeChangedListener listener;

  public OnSizeChangedListener getOnSizeChangedListener () {
    return listener;
  }

  public void setOnSizeChangedListener (OnSizeChangedListener listener) {
    this.listener = listener;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Last measured width">
  private int width = 0;

  public int getLastMeasuredWidth () {
    return width;
  }

  /**
   * The next non-zero onSizeChanged replaces a value set here.
   */
  public void setLastMeasuredWidth (int width) {
    this.width = width;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Last measured height">
  private int height = 0;

  public int getLastMeasuredHeight () {
    return height;
  }

  public void setLastMeasuredHeight (int height) {
    this.height = height;
  }
  // </editor-fold>

}
