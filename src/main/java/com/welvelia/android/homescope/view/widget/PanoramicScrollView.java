package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sub-classed {@link HorizontalScrollView} scrolling in a panoramic view mode. If one of tho
 * sides is reached, it continues with the second side without any interruption.
 */
public class PanoramicScrollView extends HorizontalScrollView implements SensorEventListener
{
    private static final Logger LOG = LoggerFactory.getLogger(PanoramicScrollView.class);

    /**
     * In TOUCH the view is dragged by hand only. In INCLINE a timer scrolls by a tilt-derived
     * step. In COMPASS the heading sets an absolute scroll position, and touch is disabled.
     */
    public static enum ScrollMode
    {
        TOUCH,INCLINE,COMPASS
    }

    private Timer timer;

    /**
     * The {@link PanoramicScrollView.ScrollMode} current mode.
     */
    private ScrollMode mode;

    /**
     * boolean to enable/disable touch events on the view.
     */
    private boolean touchEnabled;

    /**
     * The last scrolling step calculated when scroll is modified (from tippling or from the compas sensor)
     */
    private int scrollStep;

    /**
     * The last scroll calculated from the compass data.
     */
    private int lastCompassScroll;

    /**
     * Local constant holding the scrolling range.
     */
    private int scrollRange;

    /**
     * A handler applying the scroll messages to the view, which it holds through a soft reference.
     * 
     */
    private static class ScrollHandler extends Handler
    {

        /**
         * Once the view has been collected, queued messages are simply dropped.
         */
        private SoftReference<PanoramicScrollView> viewRef = null;

        public ScrollHandler(PanoramicScrollView view)
        {
            viewRef = new SoftReference<PanoramicScrollView>(view);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final PanoramicScrollView view;
            if (viewRef != null)
            {
                view = viewRef.get();
            }
            else
            {
                view = null;
            }

            if (view != null)
            {
                if (view.mode == ScrollMode.INCLINE)
                {
                    // msg.what carries a pixel offset in INCLINE and an absolute x position in
                    // COMPASS. Messages arriving in TOUCH mode are ignored.
                    view.scrollBy(msg.what, 0);
                }
                else if (view.mode == ScrollMode.COMPASS)
                {
                    view.scrollTo(msg.what, 0);
                }
            }
        }
    };

    /**
     * The Handler binds to the looper of the thread that constructs the view, so timer-thread
     * messages are applied there.
     */
    public final ScrollHandler scrollHandler = new ScrollHandler(this);

    /**
     * Create a new instance of {@link PanoramicScrollView}
     * 
     * @param context
     *            the current context
     */
    public PanoramicScrollView(Context context)
    {
        super(context);

        init();
    }

    /**
     * Create a new instance of {@link PanoramicScrollView}
     * 
     * @param context
     *            the current context
     * @param attrs
     *            the attributes
     */
    public PanoramicScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    /**
     * Create a new instance of {@link PanoramicScrollView}
     * 
     * @param context
     *            the current context
     * @param attrs
     *            the attributes
     * @param defStyle
     *            the style
     */
    public PanoramicScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Initialize the view
     */
    private void init()
    {
        scrollStep = 0;

        this.setSmoothScrollingEnabled(true);

        // The view starts in TOUCH mode, so no timer runs until INCLINE is selected.
        this.setSensorType(PanoramicScrollView.ScrollMode.TOUCH);
    }

    /**
     * Start the non-UI timer used to refresh the screen when tilting.
     */
    private void startInclineTimer()
    {
        // Each call creates a new Timer, so the previous one is cancelled first.
        stopTimer();
        timer = new Timer();

        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // This runs on the timer thread. A step of 0 (device held within the dead zone)
                // posts nothing, and at a 40 ms period the view gets about 25 updates per second.
                if ((PanoramicScrollView.this.mode == ScrollMode.INCLINE) && (PanoramicScrollView.this.scrollStep != 0))
                {
                    PanoramicScrollView.this.scrollHandler.sendEmptyMessage(scrollStep);
                }
            }
        };

        // Repeat every 40 ms
        timer.scheduleAtFixedRate(timerTask, 0, 40);
    }

    public void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY)
    {
        int dscroll = Math.abs(x - oldX);
        scrollRange = this.computeHorizontalScrollRange() - this.computeHorizontalScrollExtent();

        // This wraps around. Reaching the right end jumps to 0, and reaching 0 jumps to the right
        // end. The 150 px guard on oldX stops the jump itself from bouncing back. For example,
        // after scrollTo(0) from scrollRange, oldX equals scrollRange, which is not below
        // scrollRange - 150.
        if ((x == scrollRange) && (oldX > (150)))
        {
            this.scrollTo(0, 0);

            if (this.mode == ScrollMode.TOUCH)
            {
                // In TOUCH mode the motion continues past the seam in proportion to the last step.
                // A step of 5 px continues to x = 50 after wrapping to the start, or to
                // scrollRange - 150 after wrapping to the end.
                this.smoothScrollTo(dscroll * 10, 0);
            }
        }
        else if (x == 0 && (oldX < (scrollRange - (150))))
        {
            this.scrollTo(scrollRange, 0);

            if (this.mode == ScrollMode.TOUCH)
            {
                this.smoothScrollTo((scrollRange - dscroll * 30), 0);
            }
        }

        super.onScrollChanged(x, y, oldX, oldY);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        float[] values = event.values;

        switch (this.mode)
        {
        case INCLINE:
        {
            float y = values[1];

            // Readings within ±4 are a dead zone. Beyond it the step is -(y + 5) for positive y
            // and 5 - y for negative y, so y = 6 gives -11 and y = -6 gives 11. The step jumps to
            // at least 9 in magnitude and scrolls against the tilt.
            if (y < -4 || y > 4) // if enough tilting
            {
                scrollStep = ((int) -(y - ((y > 0) ? -5 : 5)));
            }
            else
            {
                scrollStep = 0;
            }

            break;
        }
        case COMPASS:
        {
            // The heading is mapped linearly onto the scroll range: 90 with a range of 2000 px
            // gives 500. Changes of 10 px or less are ignored to avoid jitter.
            int compassScroll = (int) ((values[0] / 360) * (this.computeHorizontalScrollRange() - this
                    .computeHorizontalScrollExtent()));
            if ((compassScroll > (lastCompassScroll + 10)) || compassScroll < (lastCompassScroll - 10))
            {
                lastCompassScroll = compassScroll;
                scrollHandler.sendEmptyMessage(compassScroll);
            }

            break;
        }
        case TOUCH:
        {
            break;
        }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Because of the short-circuit, the scroll view never sees the event when touch is
        // disabled.
        return touchEnabled && super.onTouchEvent(ev);
    }

    /**
     * Set the new sensor type
     * 
     * @param scrollMode
     *            the sensor mode
     */
    public void setSensorType(ScrollMode scrollMode)
    {
        // The mode is stored before the timer starts so the timer's first run already sees
        // INCLINE.
        this.mode = scrollMode;

        switch (this.mode)
        {
        case INCLINE:
            this.touchEnabled = true;
            this.startInclineTimer();
            break;
        case COMPASS:
            this.touchEnabled = false;
            this.stopTimer();
            break;
        case TOUCH:
            this.touchEnabled = true;
            this.stopTimer();
        }
    }
}
