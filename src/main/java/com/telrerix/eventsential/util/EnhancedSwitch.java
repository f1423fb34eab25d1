/*
 * A Switch that records the first checked-change listener attached to it so silentlySetChecked can
 * detach it, change the checked state and reattach it, updating the toggle without firing the
 * callback. Detaching passes null through the overridden setter, which leaves the recorded
 * listener in place because it records only while nothing is stored yet.
 */
package com.telrerix.eventsential.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 *
 * Allows setting the checked state of a switch without notifying its
 * state changed listener.
 *
 */

public class EnhancedSwitch extends Switch
{
    private CompoundButton.OnCheckedChangeListener mListener = null;
    public EnhancedSwitch(Context contextArg)
    {
        super(contextArg);
    }
    public EnhancedSwitch(Context contextArg, AttributeSet attrs)
    {
        super(contextArg, attrs);
    }
    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        if(mListener == null)
        {
            mListener = listener; // Only record the first listener attached.
        }
        super.setOnCheckedChangeListener(listener);
    }
    public void silentlySetChecked(boolean checked)
    {
        if(mListener != null)
        {
            toggleListener(false);
            setChecked(checked);
            toggleListener(true);
        }
        else
        {
            setChecked(checked);
        }
    }
    private void toggleListener(boolean on)
    {
        if(on)
        {
            // Reattaches the first recorded listener, which replaces any later listener set
            // through setOnCheckedChangeListener.
            setOnCheckedChangeListener(mListener);
        }
        else
        {
            setOnCheckedChangeListener(null);
        }
    }
}
