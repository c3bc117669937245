/*
 * Moves an image view and its progress view through a load. When a load starts, the image is
 * hidden and the progress view is shown. On success, the progress view is hidden and the bitmap is
 * shown. On failure, the progress view is hidden and the code tries, in order, the supplied
 * default drawable, then the placeholder resource, and finally hides the image with
 * emptyVisibility. The fields are public and may be set directly. With the no-argument constructor
 * the views stay null, which is why each callback checks for null.
 */
package com.welvelia.android.homescope.command;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.welvelia.android.imageloader.callback.LoadSource;
import com.welvelia.android.imageloader.callback.SimpleImageTarget;

import pt.meo.android.smarthome.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image target that updates the image view and the progress view found in a container view.
 */
public class LoadingImageTarget extends SimpleImageTarget {

    private static final Logger log = LoggerFactory.getLogger(LoadingImageTarget.class);

    /**
     * Zero means no placeholder. Only a positive resource id is loaded on failure.
     */
    public int placeholderResId = 0;
    public View container;
    public ImageView imageView;
    public View progressView;
    public String imageUrl;
    /**
     * Visibility used when there is nothing to show. The default INVISIBLE keeps the view's layout
     * space, whereas GONE would release it.
     */
    public int emptyVisibility = View.INVISIBLE;

    public LoadingImageTarget() {
    }

    /**
     * Looks up R.id.image and R.id.image_progress inside the container. The first view must be an
     * ImageView or the cast throws.
     */
    public LoadingImageTarget(View container) {
        this.container = container;
        imageView = (ImageView) container.findViewById(R.id.image);
        progressView = container.findViewById(R.id.image_progress);
    }

    private void showDrawable(Drawable drawable) {
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(emptyVisibility);
        }
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap, LoadSource from) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        // A null bitmap only hides the progress view and leaves the image view's visibility
        // unchanged.
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onLoadFailed(Drawable defaultBitmap) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (imageView != null) {
            if (defaultBitmap != null) {
                showDrawable(defaultBitmap);
            } else if (placeholderResId > 0) {
                // The drawable is resolved from the image view's own context. If it comes back
                // null, showDrawable applies emptyVisibility.
                showDrawable(ContextCompat.getDrawable(imageView.getContext(), placeholderResId));
            } else {
                imageView.setVisibility(emptyVisibility);
            }
        }
    }

    @Override
    public void onLoadStarted(Drawable placeholderDrawable) {
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }
}
