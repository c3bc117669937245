package com.welvelia.android.manager.storage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Bitmap helpers<br/>
 */
public class BitmapUtils {

    /* ****************************** ATTRIBUTES ****************************** */

    /** Standard logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(BitmapUtils.class);

    /* ****************************** UTILS ****************************** */

    /**
     * Scales a bitmap by the display density
     *
     * @param resources android resources
     * @param bitmap the current bitmap
     * @return scaled bitmap
     */
    public static Bitmap scaleBitmap(Resources resources, Bitmap bitmap) {
        // Multiplies both sides by the display density, e.g. 100x50 at density 2.0 gives 200x100;
        // returns null when memory runs out.
        Bitmap scaledBitmap = null;

        try {
            // create a matrix for the manipulation
            final Matrix matrix = new Matrix();

            // resize the bit map
            final float scale = resources.getDisplayMetrics().density;
            matrix.postScale(scale, scale);

            // recreate the new Bitmap
            scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        } catch (OutOfMemoryError e) {
            // nothing
        }

        return scaledBitmap;
    }

    /**
     * Load a bitmap drawable
     *
     * @param resources android resources
     * @param uri the file path
     * @return the bitmap drawable
     */
    public static BitmapDrawable loadBitmapDrawable(Resources resources, String uri) {
        BitmapDrawable drawable = null;

        try {
            // A null or empty uri, or running out of memory, gives null.
            if (uri != null && !TextUtils.isEmpty(uri)) {
                drawable = new BitmapDrawable(resources, uri);
            }
        } catch (OutOfMemoryError e) {
            // nothing
        }

        return drawable;
    }

    /**
     * Simply create drawable with bitmap
     *
     * @param resources android resources
     * @param bitmap the current bitmap
     * @return the bitmap drawable
     */
    public static BitmapDrawable toDrawable(Resources resources, Bitmap bitmap) {
        // Unlike the other helpers, this catches no error.
        return new BitmapDrawable(resources, bitmap);
    }
}
