/*
 * A FrameLayout that lets an optional gesture detector see every touch before its children do.
 * When the detector reports an event as handled, the children do not get it; otherwise, and when
 * no detector is set, dispatch works as in a plain FrameLayout.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeGestureFrameLayout extends FrameLayout {

    private static final Logger logger = LoggerFactory.getLogger(ThemeGestureFrameLayout.class);

    private GestureDetectorCompat gestureDetector = null;

    public ThemeGestureFrameLayout(final Context context) {

        super(context);

    }

    public ThemeGestureFrameLayout(final Context context, final AttributeSet attrs) {

        super(context, attrs);

    }

    public ThemeGestureFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);

    }


    @Override
    public boolean dispatchTouchEvent(final MotionEvent motionEvent) {

        boolean dispatched;

        // With no detector set, dispatch is unchanged.
        if (this.gestureDetector == null) {
            dispatched = super.dispatchTouchEvent(motionEvent);

        } else if (this.gestureDetector.onTouchEvent(motionEvent)) {
            // An event the detector consumes is reported as handled and never reaches the
            // children.
            dispatched = true;

        } else {
            dispatched = super.dispatchTouchEvent(motionEvent);

        }

        return dispatched;

    }

    /**
     * Passing null turns gesture detection off; the detector is kept until it is replaced.
     */
    public void setGestureDetector(final GestureDetectorCompat gestureDetector) {

        this.gestureDetector = gestureDetector;

    }


}
