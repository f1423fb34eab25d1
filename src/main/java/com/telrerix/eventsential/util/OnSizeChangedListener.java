package com.telrerix.eventsential.util;

/**
 *
 * Forwards a new width and height to interested listeners.
 *
 */

public interface OnSizeChangedListener
{
    /**
     * Receives the new width then height, in that order.
     */
    void onSizeChanged(int w, int h);
}
