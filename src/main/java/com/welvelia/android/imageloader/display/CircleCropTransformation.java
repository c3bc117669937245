/*
 * Glide transformation that scales the source to cover a square of the smaller requested side and
 * centers it. It then paints the source through a shader as a filled circle on a pooled or newly
 * created bitmap.
 */
package com.welvelia.android.imageloader.display;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Crops the image to the largest centered circle that fits the requested size.
 */
public class CircleCropTransformation extends BitmapTransformation {

    public CircleCropTransformation(BitmapPool bitmapPool) {
        super(bitmapPool);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        final int size = Math.min(outWidth, outHeight);
        // Cover scale example: an output of 200x100 gives size 100, and a 400x200 source gets
        // max(0.25, 0.5) = 0.5, so it becomes 200x100 and overflows only in width.
        final float scale = Math.max((float) size / toTransform.getWidth(), (float) size / toTransform.getHeight());
        final float scaledWidth = scale * toTransform.getWidth();
        final float scaledHeight = scale * toTransform.getHeight();

        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(size, size, config);
        // The pool may hold no bitmap of this size and config, so a new one is created.
        if (result == null) {
            result = Bitmap.createBitmap(size, size, config);
        }
        result.setHasAlpha(true);

        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setScale(scale, scale);
        // Centers the scaled image: in the example the x shift is (100 - 200) / 2 = -50, so 50
        // pixels are cut from each side.
        matrix.postTranslate((size - scaledWidth) / 2f, (size - scaledHeight) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setShader(shader);
        Canvas canvas = new Canvas(result);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public String getId() {
        // A fixed id string; Glide keys cached transformed results by it, so it must change
        // whenever the drawing changes.
        return "com.welvelia.android.imageloader.display.CircleCropTransformation";
    }
}
