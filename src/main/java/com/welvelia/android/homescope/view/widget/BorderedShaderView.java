/*
 * Fills the whole view with a shader supplied by the subclass and can stroke a black hairline
 * border on top of it. The shader is rebuilt for the current size after inflation, on every size
 * change and through updateShader. Only updateShader also requests a redraw. onDraw never builds a
 * shader; it reuses the one already set on the fill paint.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * View filled with a shader, with an optional black border
 */
public abstract class BorderedShaderView extends View {

    private final Paint fillPaint = new Paint();
    private boolean borderEnabled = true;

    /**
     * Static, so every instance shares one border paint. A stroke width of 0 draws a one-pixel
     * hairline whatever the canvas scale.
     */
    private static final Paint borderPaint;

    static {
        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(0);
    }

    public BorderedShaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderedShaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract Shader createShader(int width, int height);

    /**
     * Uses the measured size, which is still 0 x 0 until the view has been measured. Subclasses
     * call this when their shader inputs change, and the invalidate makes the new fill visible.
     */
    protected void updateShader() {
        fillPaint.setShader(createShader(getMeasuredWidth(), getMeasuredHeight()));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Right and bottom are width - 1 and height - 1 so the hairline border falls on the last
        // visible column and row. For a 100 x 50 view the rectangle spans 0..99 by 0..49.
        canvas.drawRect(0, 0, (width - 1), (height - 1), fillPaint);


        if (borderEnabled) {
            canvas.drawRect(0, 0, (width - 1), (height - 1), borderPaint);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Right after inflation the measured size is normally still zero, so this first shader is
        // provisional. onSizeChanged replaces it once the real size is known.
        fillPaint.setShader(createShader(getMeasuredWidth(), getMeasuredHeight()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Uses the new w and h passed in rather than the measured size, so the shader always
        // matches the size the next draw will use.
        fillPaint.setShader(createShader(w, h));
    }

    /**
     * Goes through updateShader only to get an invalidate, so the view is redrawn with or without
     * the border. The shader is rebuilt as a side effect.
     */
    public void setBorderEnabled(boolean enabled) {
        borderEnabled = enabled;
        updateShader();
    }
}
