/*
 * A ViewPager whose swiping can be switched off. While swiping is disabled, onInterceptTouchEvent
 * and onTouchEvent both return false, so the pager neither steals nor handles touches and they
 * reach its children. setNoScroll stores the flag and also asks the parent chain not to intercept.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFRViewPager extends ViewPager {

    private static final Logger logger = LoggerFactory.getLogger(SFRViewPager.class);

    /**
     * Read by both touch methods on every event and written only by setNoScroll.
     */
    private AtomicBoolean scrollDisabled = new AtomicBoolean(false);

    public SFRViewPager(final Context context) {

        super(context);

    }

    public SFRViewPager(final Context context, final AttributeSet attrs) {

        super(context, attrs);

    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {

        boolean ret = false;

        // Disables or enables scrolling according to the value
        // of the scrollDisabled atomic boolean
        if (scrollDisabled.get()) {
            // While disabled, the request to stop interception is renewed on every event and
            // released on ACTION_UP, and ret stays false.
            requestDisallowInterceptTouchEvent(true);

            switch (ev.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_UP:
                    requestDisallowInterceptTouchEvent(false);
                    break;
            }

        } else {
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_UP:
                    requestDisallowInterceptTouchEvent(false);
                    break;
            }

            // When enabled, the pager's normal swipe detection decides whether to take the
            // gesture.
            ret = super.onInterceptTouchEvent(ev);
        }

        return ret;

    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {

        if (scrollDisabled.get()) {
            // Returning false leaves the event unconsumed, so a disabled pager never scrolls.
            return false;
        }

        return super.onTouchEvent(ev);

    }

    /**
     * Sets a new value for the swipe disabling state
     * 
     * @param yes
     *            true if this view should disable the swipe gesture of the slide mechanism
     */
    public void setNoScroll(final boolean yes) {

        scrollDisabled.set(yes);
        // Disabling also tells the parent chain to stop intercepting touches.
        requestDisallowInterceptTouchEvent(yes);

    }

}
