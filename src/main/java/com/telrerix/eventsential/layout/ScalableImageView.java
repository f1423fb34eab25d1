/*
 * Makes an ImageView whose width fills the width measure spec and whose height follows from the
 * drawable's intrinsic aspect ratio.
 */
package com.telrerix.eventsential.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScalableImageView
extends ImageView  {

  public ScalableImageView (Context context) {
    super(context);
  }

  public ScalableImageView (Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScalableImageView (Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

    // With no drawable there is no ratio to keep, so the measure specs are passed straight
    // through.
    if (getDrawable() == null) {
      setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    // fill the given width and keep the drawable's aspect ratio
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // For a 400x300 drawable and a width of 800, height = 300 * 800 / 400 = 600; the
    // multiplication comes first, so integer division truncates only once.
    int height = getDrawable().getIntrinsicHeight() * width / getDrawable().getIntrinsicWidth();

    setMeasuredDimension(width, height);
  }

}
