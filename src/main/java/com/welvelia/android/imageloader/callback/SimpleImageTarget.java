package com.welvelia.android.imageloader.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Target implementation that only keeps a tag.
 *
 */
public class SimpleImageTarget implements ImageTarget {

    /**
     * The tag is the only state kept here; the three load callbacks ignore their arguments, so the
     * tag stays the same across load events.
     */
    private Object tag;

    /**
     * {@inheritDoc}
     */
    @Override
	public void onLoadStarted(final Drawable placeholderDrawable) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void onLoadFailed(final Drawable placeholderDrawable) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void onBitmapLoaded(final Bitmap bitmap, final LoadSource loadedFrom) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public Object getTag() {
        // Null until setTag is called.
        return this.tag;
    }

}
