package com.welvelia.android.imageloader.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Image loader target.
 *
 */
public interface ImageTarget {

    /**
     * Called when load is started.
     *
     * @param placeholderDrawable placeholder drawable.
     */
    public void onLoadStarted(Drawable placeholderDrawable);

    /**
     * Called on error.
     *
     * @param placeholderDrawable placeholder drawable.
     */
    public void onLoadFailed(Drawable placeholderDrawable);

    /**
     * Called when load is successful.
     *
     * @param bitmap the loaded bitmap.
     * @param loadedFrom source of load operation.
     */
    public void onBitmapLoaded(Bitmap bitmap, LoadSource loadedFrom);

    /**
     * Sets the tag object.
     *
     * @param tag tag object
     */
    void setTag(Object tag);

    /**
     * Gets the tag object.
     * @return tag object or null if not set
     */
    Object getTag();
}
