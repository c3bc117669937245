/*
 * Draws a bitmap centred in a square whose side is the bitmap's longer edge, and reports that side
 * as both intrinsic width and height. setBitmap recomputes the side and the destination rectangle,
 * then invalidates. draw scales the whole bitmap into that rectangle using its own coordinates,
 * not the bounds given through setBounds.
 */
package com.welvelia.android.homescope.view.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple drawable to display square bitmaps
 */
public class SquareBitmapDrawable extends Drawable {

    private static final Logger log = LoggerFactory.getLogger(SquareBitmapDrawable.class);

    private final Paint paint = new Paint();
    private final RectF bounds = new RectF();
    private Bitmap bitmap;
    private int size;


    public void setBitmap(Bitmap bitmap) {
        // The bitmap is dereferenced right away, so a null bitmap throws here even though draw
        // checks for null.
        this.bitmap = bitmap;

        size = (this.bitmap.getWidth() > this.bitmap.getHeight()) ? this.bitmap.getWidth() : this.bitmap.getHeight();

        if (this.bitmap.getWidth() > this.bitmap.getHeight()) {
            // Landscape case. A 200 x 100 bitmap gives offset 100 and a destination of 0..200 by
            // 50..150, so it is drawn at full size and centred vertically. With an odd offset,
            // such as 201 x 100, integer halving gives 50..151, which stretches the bitmap by one
            // pixel.
            int offset = this.bitmap.getWidth() - this.bitmap.getHeight();
            bounds.left = 0;
            bounds.right = size;
            bounds.top = (offset / 2);
            bounds.bottom = size - (offset / 2);

        } else {
            // The portrait or square case mirrors the landscape case on the x axis. For a square
            // bitmap the offset is 0 and the bitmap fills the whole square.
            int offset = this.bitmap.getHeight() - this.bitmap.getWidth();
            bounds.left = (offset / 2);
            bounds.right = size - (offset / 2);

            bounds.top = 0;
            bounds.bottom = size;

        }

        invalidateSelf();
    }


    public SquareBitmapDrawable(Bitmap bitmap) {

        setBitmap(bitmap);

    }


    @Override
    public void draw(Canvas canvas) {

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is not supported
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The filter is applied through the paint used in draw.
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as opaque whatever the bitmap holds.
        return PixelFormat.OPAQUE;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
