/*
 * A SurfaceView that sizes itself to keep the aspect ratio of a video whose dimensions are passed
 * in through setVideoSize. onMeasure starts from the size the parent allows and shrinks one side
 * to match the video's proportions. While either video dimension is zero or less, the default size
 * is used unchanged.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFRSurfaceView extends SurfaceView
{
    private static final Logger LOG = LoggerFactory.getLogger(SFRSurfaceView.class);

    private int videoWidth = 0;

    private int videoHeight = 0;

    public SFRSurfaceView(Context context)
    {
        super(context);
    }

    public SFRSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SFRSurfaceView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setVideoSize(int videoWidth, int videoHeight)
    {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // getDefaultSize returns the video size only for an UNSPECIFIED spec; for the other modes
        // it returns the spec's size.
        int surfaceWidth = getDefaultSize(videoWidth, widthMeasureSpec);
        int surfaceHeight = getDefaultSize(videoHeight, heightMeasureSpec);

        // Cross-multiplying compares the two ratios without division. For a 1280x720 video in a
        // 1000x1000 space, 1280*1000 > 1000*720, so the height becomes 1000*720/1280 = 562.
        if ((videoWidth > 0) && (videoHeight > 0))
        {
            // adjust surface dimension to video aspect ratio.
            if (videoWidth * surfaceHeight > surfaceWidth * videoHeight)
            {
                // Video is wider: shrink the height
                surfaceHeight = surfaceWidth * videoHeight / videoWidth;
            }
            else if (videoWidth * surfaceHeight < surfaceWidth * videoHeight)
            {
                // Video is taller: shrink the width
                surfaceWidth = surfaceHeight * videoWidth / videoHeight;
            }
        }

        setMeasuredDimension(surfaceWidth, surfaceHeight);
    }
}
