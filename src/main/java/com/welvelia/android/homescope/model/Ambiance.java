/*
 * Holds a light ambiance as an id, a label, a 24-bit RGB color and a 0–255 brightness, and
 * converts between that pair and Android HSV arrays. setHsv stores the color at full value and
 * moves the HSV value into brightness, and toHsv reverses this. getBlendedColor and withAlpha
 * rebuild a drawable ARGB color that uses brightness as alpha. Equality switches between
 * brightness and id depending on the brightnessOnly flag.
 */
package com.welvelia.android.homescope.model;

import android.graphics.Color;

import java.util.List;
import java.util.Locale;

public class Ambiance {

    /**
     * -1 marks an ambiance with no id, which isUnset tests for.
     */
    private long ambianceId = -1L;
    private String label;
    /**
     * 24-bit RGB with no alpha byte when set through setColor or setHsv.
     */
    private int color;
    /**
     * Brightness on a 0–255 scale; it supplies the HSV value in toHsv and the alpha in
     * getBlendedColor.
     */
    private int brightness;
    /**
     * Selects what equals and hashCode compare: brightness when true, ambianceId when false.
     */
    private boolean brightnessOnly = false;

    /**
     * Defaults to an unset, unlabelled white ambiance at full brightness (255).
     */
    public Ambiance() {
        this.ambianceId = -1L;
        this.label = null;
        this.color = 0x00FFFFFF;
        this.brightness = 0x000000FF;
    }

    public Ambiance(final long ambianceId, final String label, final int color, final int brightness, final boolean brightnessOnly) {
        assign(ambianceId, label, color, brightness, brightnessOnly);
    }

    public Ambiance(final Ambiance ambianceSrouce) {
        copyFrom(ambianceSrouce);
    }

    /**
     * Stores color exactly as passed, without the 24-bit mask that setColor applies.
     */
    private void assign(final long ambianceId, final String label, final int color, final int brightness, final boolean brightnessOnly) {
        this.ambianceId = ambianceId;
        this.label = label;
        this.color = color;
        this.brightness = brightness;
        this.brightnessOnly = brightnessOnly;
    }

    public void setColor(final int color) {
        // Drops the alpha byte, e.g. 0xFF336699 becomes 0x336699.
        this.color = color & 0x00FFFFFF;
    }

    public void setAmbianceId(final long ambianceId) {
        this.ambianceId = ambianceId;
    }

    public void copyFrom(final Ambiance source) {
        assign(source.ambianceId, source.label, source.color, source.brightness, source.brightnessOnly);
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setHsv(final float[] hsv) {
        // Value is forced to 1 so the stored color carries no darkness; hsv[2] becomes brightness
        // instead, e.g. 0.5 gives 127.5, which rounds to 128.
        setColor(Color.HSVToColor(new float[]{hsv[0], hsv[1], 1}) & 0x00FFFFFF);
        setBrightness(Math.round(hsv[2] * 255));
    }

    public boolean isUnset() {
        return ambianceId == -1;
    }

    public long getAmbianceId() {
        return ambianceId;
    }

    public void setBrightness(final int brightness) {
        this.brightness = brightness;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightnessOnly(final boolean brightnessOnly) {
        this.brightnessOnly = brightnessOnly;
    }

    @Override
    public boolean equals(final Object o) {
        // Uses this instance's brightnessOnly flag to choose between brightness and id comparison,
        // the same choice hashCode makes.
        return o instanceof Ambiance && (brightnessOnly ? brightness == ((Ambiance) o).brightness : ambianceId == ((Ambiance) o).ambianceId);
    }

    @Override
    public int hashCode() {
        // A 64-bit id is cut to its low 32 bits here.
        return brightnessOnly ? brightness : (int) ambianceId;
    }

    public float[] toHsv() {
        final float[] hsvArray = new float[3];

        // Alpha is forced to opaque so that only RGB drives hue and saturation; the value slot is
        // then replaced by brightness, e.g. 255 gives 1.0 and 128 gives about 0.502.
        Color.colorToHSV(color | 0xFF000000, hsvArray);
        hsvArray[2] = brightness / 255f;
        return hsvArray;
    }

    public int getBlendedColor() {
        return withAlpha(color, brightness);
    }

    // Color at full value with the given alpha in the top byte
    public static int withAlpha(final int color, final int alpha) {
        final float[] hsvArray = new float[3];

        Color.colorToHSV(color | 0xFF000000, hsvArray);
        hsvArray[2] = 1f;
        // The mask keeps only the low byte of alpha, e.g. alpha 0x80 gives mask 0x80FFFFFF, so the
        // opaque HSV color ends with alpha 0x80; alpha 0x1FF acts as 0xFF.
        return Color.HSVToColor(hsvArray) & (((alpha << 24) & 0xFF000000) | 0x00FFFFFF);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Ambiance[id=%d, label=%s, color=#%06X, brightness=%d]", ambianceId, label, color, brightness);
    }

    public String getHexColor() {
        // Lower-case six-digit hex with no leading #, e.g. 0x336699 gives "336699", unlike the
        // upper-case form in toString.
        return String.format("%06x", color);
    }

    public static List<Ambiance> castToList(final Object obj) {
        // Unchecked cast; element types are not checked, so a wrong element type fails only when
        // an element is read as an Ambiance.
        return (List<Ambiance>) obj;
    }
}
