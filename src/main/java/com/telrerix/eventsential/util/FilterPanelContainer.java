package com.telrerix.eventsential.util;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 *
 * FrameLayout that feeds every touch event to an optional gesture detector
 * without intercepting it from its children.
 *
 */

public class FilterPanelContainer extends FrameLayout
{
    private GestureDetectorCompat gestureDetector;

    public FilterPanelContainer(Context context)
    {
        super(context);
    }

    public FilterPanelContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FilterPanelContainer(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public GestureDetectorCompat getGestureDetector()
    {
        return gestureDetector;
    }

    public void setGestureDetector(GestureDetectorCompat gestureDetector)
    {
        this.gestureDetector = gestureDetector;
    }

    /**
     * The detector sees each event that reaches this hook; returning false leaves delivery to the
     * children unchanged.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The detector is optional; without one, touches pass through untouched.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        // Touches are only observed here; they always go on to the children.

        return false;
    }
}
