/*
 * Gives every layout change in a ViewGroup the same 500 ms duration and easing curve, including
 * the CHANGING type. The constructor configures all five transition types. With logging on, it
 * also registers a listener that writes each started transition to the debug log, labelled with
 * the view's tag.
 */
package com.telrerix.eventsential.util;

import android.animation.LayoutTransition;
import android.content.Context;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/*
 * Simplest way to override the animation for all layout operations (e.g., appearing,
 * disappearing, changing) with the FastOutSlowInInterpolator from the
 * Android Support Library.
*/
public class SimpleLayoutTransition extends LayoutTransition {

    private static final String TAG = "SimpleLayoutTransition";

    public SimpleLayoutTransition(Context context) {
        // Logging stays off unless the two-argument constructor is used.
        this(context, false);
    }

    public SimpleLayoutTransition(Context context, boolean logTransitions) {
        super();

        // Use all animation types (CHANGE_APPEARING, CHANGE_DISAPPEARING, APPEARING, DISAPPEARING, and CHANGING)
        int duration = 500;
        setDuration(CHANGE_APPEARING, duration);
        setDuration(CHANGE_DISAPPEARING, duration);
        setDuration(APPEARING, duration);
        setDuration(DISAPPEARING, duration);
        // One interpolator instance is shared by all five types.
        FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();
        setInterpolator(CHANGE_APPEARING, interpolator);
        setInterpolator(CHANGE_DISAPPEARING, interpolator);
        setInterpolator(APPEARING, interpolator);
        setInterpolator(DISAPPEARING, interpolator);
        // Without enabling it, the duration and interpolator set below for CHANGING would have no
        // visible effect.
        enableTransitionType(CHANGING); //CHANGING is disabled by default
        setDuration(CHANGING, duration);
        setInterpolator(CHANGING, interpolator);

        if (logTransitions) {
            addTransitionListener(new TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                    String transitionTypeName;
                    switch (transitionType) {
                        case APPEARING:
                            transitionTypeName = "APPEARING";
                            break;
                        case CHANGE_APPEARING:
                            transitionTypeName = "CHANGE_APPEARING";
                            break;
                        case CHANGE_DISAPPEARING:
                            transitionTypeName = "CHANGE_DISAPPEARING";
                            break;
                        case CHANGING:
                            transitionTypeName = "CHANGING";
                            break;
                        case DISAPPEARING:
                            transitionTypeName = "DISAPPEARING";
                            break;
                        default:
                            // Unknown type codes are logged as their number.
                            transitionTypeName = String.valueOf(transitionType);
                            break;
                    }
                    // A view without a tag logs as "null started ...".
                    Log.d(TAG, view.getTag() + " started " + transitionTypeName);
                }

                // Nothing is logged when a transition ends; the method is present only because the
                // listener interface requires it.
                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                }
            });
        }
    }

}
