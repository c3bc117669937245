/*
 * Draws a vertical gradient for a colour picker's side bar: the colour with the current hue and
 * saturation at full value at the top, fading to opaque black at the bottom. setHueAndSaturation
 * changes the top colour and then calls updateShader.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

public class ColorPickerSideBarView extends BorderedShaderView {

    /**
     * Holds hue, saturation and value. Only the first two are ever changed, so value stays 1.
     */
    private final float[] hsvValues = {0, 1, 1};

    public ColorPickerSideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerSideBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Shader createShader(int width, int height) {
        // Constant colors:
        final int endColor = 0xff000000;
        final int beginColor = Color.HSVToColor(hsvValues);

        // Clamped, so anything past the height keeps the end colour.
        return new LinearGradient(0, 0, 0, height, beginColor, endColor, Shader.TileMode.CLAMP);
    }

    public void setHueAndSaturation(float hue, float sat) {
        hsvValues[0] = hue;
        hsvValues[1] = sat;
        updateShader();
    }

}
