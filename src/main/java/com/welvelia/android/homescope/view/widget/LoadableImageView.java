package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import pt.meo.android.smarthome.R;

/**
 * A loadable view that contains an ImageView.
 */
public class LoadableImageView extends FrameLayout {
    public LoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Get this view's image view.
     * @return {@link android.widget.ImageView}
     */
    public ImageView getImageView() {
        // Looked up on every call. Returns null before inflation or when no child has this id.
        return (ImageView) findViewById(R.id.image);
    }
}
