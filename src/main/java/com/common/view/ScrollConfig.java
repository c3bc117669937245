/*
 * Wraps the ViewConfiguration of a context so that callers read density-scaled touch slop and
 * fling velocities through one object.
 */
package com.common.view;

import android.content.Context;
import android.view.ViewConfiguration;

/**
 * Touch and fling distances and speeds of the device, scaled to its screen density.
 */
public class ScrollConfig {

    private final ViewConfiguration configuration;

    private ScrollConfig(ViewConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * ViewConfiguration.get takes the values for the context's display metrics, so the context
     * should belong to the screen being measured.
     */
    public static ScrollConfig from(Context context) {
        return new ScrollConfig(ViewConfiguration.get(context));
    }

    /** Distance in pixels a touch can wander before it is a scroll. */
    public int getTouchSlop() {
        return configuration.getScaledTouchSlop();
    }

    /** Minimum velocity in pixels per second to start a fling. */
    public int getMinimumFlingVelocity() {
        return configuration.getScaledMinimumFlingVelocity();
    }

    /** Maximum velocity in pixels per second of a fling. */
    public int getMaximumFlingVelocity() {
        return configuration.getScaledMaximumFlingVelocity();
    }

    /** Time in milliseconds a child stays pressed after a tap. */
    public static int getPressedStateDuration() {
        // Not scaled and the same for every context, hence static.
        return ViewConfiguration.getPressedStateDuration();
    }
}
