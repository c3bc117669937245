/*
 * Wraps a loaded bitmap in a BitmapDrawable that fades it in over 200 ms on top of the drawable it
 * replaces, unless the bitmap came from memory or fading is turned off. The constructor records
 * the start time and the placeholder. Each draw computes the elapsed fraction, draws the
 * placeholder and then the bitmap at a proportional alpha. Once the fraction reaches 1, it drops
 * the placeholder and draws normally. setFadingBackground installs it as a view background, using
 * the old background as the placeholder. Bounds, alpha and color filter changes are forwarded to
 * the placeholder so both layers stay aligned.
 */
package com.welvelia.android.imageloader.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import com.welvelia.android.imageloader.callback.LoadSource;

/**
 * Fade in drawable responsible to display loaded picture with a 200 ms fade in effect.
 *
 */
public final class FadeInDrawable extends BitmapDrawable {

    private static final int FADE_DURATION = 200;

    /**
     * Uptime in milliseconds when the fade began; it is set only when fading.
     */
    long startTime;
    boolean fading;
    Drawable placeholder;
    /**
     * Full alpha requested by callers; draw scales from this value and restores it after each
     * partial frame.
     */
    int alpha = 255;

    public FadeInDrawable(Context context, final Bitmap bitmap, Drawable placeholder, LoadSource loadedFrom, boolean noFade) {
        super(context.getResources(), bitmap);
        // Memory-cached bitmaps and noFade requests skip the fade, leaving placeholder null and
        // fading false, so draw goes straight to the bitmap.
        final boolean fading = loadedFrom != LoadSource.MEMORY && !noFade;
        if (fading) {
            this.placeholder = placeholder;
            this.fading = true;
            startTime = SystemClock.uptimeMillis();
        }
    }


    /**
     * Sets the bitmap provided as the background of the given {@link View} in a {@link FadeInDrawable}.
     * Set noFade to true to skip the fade in.
     */

    public static void setFadingBackground(final View view, Context context, final Bitmap bitmap, LoadSource loadedFrom, boolean noFade) {
        final Drawable prevDrawable = view.getBackground();
        // Stop previous animation if any on the existing drawable.
        if (prevDrawable instanceof AnimationDrawable) {
            ((AnimationDrawable) prevDrawable).stop();
        }
        // The previous background, possibly null, becomes the placeholder drawn beneath the fading
        // bitmap.
        final FadeInDrawable drawable = new FadeInDrawable(context, bitmap, prevDrawable, loadedFrom, noFade);
        view.setBackgroundDrawable(drawable);
    }

    @Override
    public void draw(final Canvas canvas) {
        if (!fading) {
            super.draw(canvas);
        } else {
            // Example: 50 ms after the start, normalized is 0.25, so with alpha 255 the bitmap
            // draws at 63 over the placeholder.
            float normalized = (SystemClock.uptimeMillis() - startTime) / (float) FADE_DURATION;
            if (normalized >= 1f) {
                fading = false;
                // Releasing the placeholder here lets later draws, bounds changes and alpha
                // changes skip it.
                placeholder = null;
                super.draw(canvas);
            } else {
                // Draw the placeholder below the partially transparent bitmap.
                if (placeholder != null) {
                    placeholder.draw(canvas);
                }
                int partialAlpha = (int) (alpha * normalized);
                super.setAlpha(partialAlpha);
                super.draw(canvas);
                super.setAlpha(alpha);
                // On API 10 and below, invalidateSelf requests another draw so the fade keeps
                // advancing frame by frame.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    // Pre Honeycomb
                    invalidateSelf();
                }
            }
        }
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        if (placeholder != null) {
            placeholder.setBounds(bounds);
        }
        super.onBoundsChange(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (placeholder != null) {
            placeholder.setAlpha(alpha);
        }
        super.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (placeholder != null) {
            placeholder.setColorFilter(cf);
        }
        super.setColorFilter(cf);
    }

}
