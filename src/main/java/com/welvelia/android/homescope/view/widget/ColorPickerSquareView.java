/*
 * Draws a colour picker square: the full hue spectrum runs left to right, and a vertical layer
 * fades it toward white from top to bottom. BorderedShaderView calls createShader with the view
 * size and combines the two gradients into one shader.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;

public class ColorPickerSquareView extends BorderedShaderView {

    public ColorPickerSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerSquareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Seven stops one sixth apart cycle through red, yellow, green, cyan, blue and magenta, and
     * end on red again so the hue wraps at both edges.
     */
    private static LinearGradient createHueGradient(int width) {
        final int[] colors = new int[] {
            0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffff00ff, 0xffff0000,
        };
        final float[] positions = new float[] {
                0, 1f / 6f, 2f / 6f, 3f / 6f, 4f / 6f, 5f / 6f, 1
        };
        return new LinearGradient(0, 0, width, 0, colors, positions, Shader.TileMode.CLAMP);
    }

    /**
     * Goes from fully transparent at the top to opaque white at the bottom; its alpha sets how
     * much white is mixed in.
     */
    private static LinearGradient createValueGradient(int height) {
        // Constant colors:
        final int endColor = 0xffffffff;
        final int beginColor = 0x00000000;

        return new LinearGradient(0, 0, 0, height, beginColor, endColor, Shader.TileMode.CLAMP);
    }

    @Override
    protected Shader createShader(int width, int height) {
        LinearGradient hueGradientLr = createHueGradient(width);
        // DST_ATOP with the opaque hue gradient as source gives white times the overlay alpha plus
        // hue times one minus that alpha. The top is therefore pure hue, the bottom pure white,
        // and halfway down an equal mix of the two.
        LinearGradient blendGradientTb = createValueGradient(height);

        // Compose on view.
        return new ComposeShader(blendGradientTb, hueGradientLr, PorterDuff.Mode.DST_ATOP);
    }
}
