/*
 * Fluent builder contract for one image load, where T is the implementing request type: setting
 * calls return a request so they can chain, and an into method ends the chain by starting the
 * load.
 */
package com.welvelia.android.imageloader.callback;

import android.widget.ImageView;

/**
 * A pending image load, set up by chained calls and started by one of the into methods.
 *
 * @param <T> the implementation's own request type
 */
public interface ImageRequest<T extends ImageRequest<T>> {

    /**
     * resID is a drawable resource shown until the image arrives.
     */
    ImageRequest<T> placeholder(int resID);

    /**
     * Loads the image at this size, in pixels.
     */
    ImageRequest<T> resize(int width, int height);

    ImageRequest<T> withCenterCrop();

    ImageRequest<T> withCircleCrop();

    ImageRequest<T> withPreferArgb8888();

    /**
     * Scales the image to fit inside the view, keeping its proportions.
     */
    ImageRequest<T> fitCenter();

    /**
     * Shows the image at once, without the fade-in.
     */
    ImageRequest<T> noFade();

    void into(ImageView view);

    /**
     * Delivers the result to an ImageTarget instead of a view, without the calling-thread loading
     * of intoSync.
     */
    void into(ImageTarget target);

    /**
     * Loads on the calling thread, which must not be the main thread.
     */
    void intoSync(ImageTarget target);
}
