/*
 * Draws a stroked icon that morphs from three horizontal bars into an arrow as the progress k
 * moves from 0 to 1. The constructor reads color, thickness, spin, gap, size and lengths from the
 * theme's DrawerArrowToggle style. Each setter stores its value and calls invalidateSelf only when
 * the value changes. draw rebuilds the shared path from the current state on every call,
 * interpolating each length and angle with a(), then centers and rotates the canvas before
 * stroking.
 */
package android.support.v7.d.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class b_2 extends Drawable
{
    // angle of the arrow head bars, in radians
    private static final float b = (float)Math.toRadians(45.0D);
    // arrow head length
    private float c;
    // arrow shaft length
    private float e;
    // bar length
    private float d;
    // arrow direction mode
    private int m;
    // inverts the spin direction
    private boolean j_3;
    // gap between the bars
    private float f;
    /**
     * Stroke paint holding color, alpha, color filter and thickness; draw also reads its stroke
     * width back for spacing.
     */
    private final Paint a;
    /**
     * Reused for every frame; draw rewinds it before adding the three segments.
     */
    private final Path h;
    // progress from bars (0) to arrow (1)
    private float k;
    // intrinsic width and height
    private final int i_3;
    // whether the bars spin while morphing
    private boolean g;
    // shaft cut caused by the stroke thickness
    private float l;

    public b_2(Context context)
    {
        a = new Paint();
        h = new Path();
        j_3 = false;
        m = 2;
        a.setStyle(Paint.Style.STROKE);
        a.setStrokeJoin(Paint.Join.MITER);
        a.setStrokeCap(Paint.Cap.BUTT);
        a.setAntiAlias(true);
        // Attributes come from the DrawerArrowToggle styleable, with the drawerArrowStyle theme
        // attribute and a base style as fallbacks; the array must be recycled after reading, as
        // done below.
        TypedArray array = context.getTheme().obtainStyledAttributes(null, android.support.v7.appcompat.R.styleable.DrawerArrowToggle, android.support.v7.appcompat.R.attr.drawerArrowStyle, android.support.v7.appcompat.R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        a(array.getColor(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_color, 0));
        // Goes through a(float) so the shaft cut l is derived together with the stroke width.
        a(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_thickness, 0.0F));
        a(array.getBoolean(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_spinBars, true));
        b(Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0F)));
        i_3 = array.getDimensionPixelSize(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_drawableSize, 0);
        d = Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_barLength, 0.0F));
        c = Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0F));
        e = array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0F);
        array.recycle();
    }

    // linear interpolation between start and end
    private static float a(float start, float end, float fraction)
    {
        // For example a(2, 10, 0.25) gives 2 + 0.25 * 8 = 4; fractions outside 0..1 extrapolate.
        return start + fraction * (end - start);
    }

    public void draw(Canvas canvas)
    {
        Rect bounds = getBounds();
        // modes 3 and default follow the layout direction
        boolean flipToPoint;
        // Mode 0 never flips and mode 1 always does; mode 3 flips for layout direction 0, and any
        // other mode, including the initial 2, flips for direction 1.
        switch (m)
        {
        case 0:
            flipToPoint = false;
            break;
        case 1:
            flipToPoint = true;
            break;
        case 3:
            flipToPoint = android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 0;
            break;
        default:
            flipToPoint = android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 1;
            break;
        }
        // Length of the diagonal head bars at full progress, c times the square root of two; c = 8
        // gives about 11.31.
        float arrowHeadBarLength = (float)Math.sqrt(2.0F * (c * c));
        float arrowHeadLength = a(d, arrowHeadBarLength, k);
        float arrowShaftLength = a(d, e, k);
        float arrowShaftCut = Math.round(a(0.0F, l, k));
        float rotation = a(0.0F, b, k);
        // Unflipped rotation runs from -180 to 0 degrees and flipped from 0 to 180, so both cover
        // a half turn over the morph.
        float canvasRotate = a(flipToPoint ? 0.0F : -180.0F, flipToPoint ? 180.0F : 0.0F, k);
        // End offsets of the diagonal bars; at k = 1 the angle is 45 degrees, so a length of 11.31
        // gives width and height round(8.0) = 8.
        float arrowWidth = (float)Math.round(arrowHeadLength * Math.cos(rotation));
        float arrowHeight = (float)Math.round(arrowHeadLength * Math.sin(rotation));
        h.rewind();
        // At k = 0 the outer bars sit one gap plus one stroke from the middle bar; at k = 1 the
        // offset is -l, pulling them inward so their ends meet the shortened shaft.
        float topBottomBarOffset = a(f + a.getStrokeWidth(), -l, k);
        // The path is built around x = 0 so the canvas translation centers it horizontally.
        float arrowEdge = -arrowShaftLength / 2.0F;
        h.moveTo(arrowEdge + arrowShaftCut, 0.0F);
        h.rLineTo(arrowShaftLength - 2.0F * arrowShaftCut, 0.0F);
        h.moveTo(arrowEdge, topBottomBarOffset);
        h.rLineTo(arrowWidth, arrowHeight);
        h.moveTo(arrowEdge, -topBottomBarOffset);
        h.rLineTo(arrowWidth, -arrowHeight);
        h.close();
        canvas.save();
        float strokeWidth = a.getStrokeWidth();
        // Vertical center of the middle bar: half the free height rounded down to an even number,
        // plus the space above the middle bar. With height 24, stroke 2 and gap 3: (24 - 6 - 6) /
        // 4 * 2 = 6, plus 3 + 3, gives 12.
        float yOffset = (float)((float)((int)(bounds.height() - 3.0F * strokeWidth - 2.0F * f) / 4 * 2) + (strokeWidth * 1.5D + f));
        canvas.translate(bounds.centerX(), yOffset);
        if (g)
        {
            // The rotation direction is reversed when exactly one of flipToPoint and j_3 is set.
            canvas.rotate((flipToPoint ^ j_3 ? -1 : 1) * canvasRotate);
        }
        else if (flipToPoint)
        {
            // Without spinning, the shape only turns 180 degrees to point the other way.
            canvas.rotate(180.0F);
        }
        canvas.drawPath(h, a);
        // Restoring undoes the translation and rotation so they do not carry over to later drawing
        // on the same canvas.
        canvas.restore();
    }

    public int getIntrinsicHeight()
    {
        return i_3;
    }

    public int getIntrinsicWidth()
    {
        return i_3;
    }

    public int getOpacity()
    {
        // Value of PixelFormat.TRANSLUCENT.
        return -3;
    }

    public void setAlpha(int alpha)
    {
        if (alpha != a.getAlpha())
        {
            a.setAlpha(alpha);
            invalidateSelf();
        }
    }

    /**
     * Like the other setters, this skips invalidation when the value is unchanged, so repeated
     * calls cause no extra redraws.
     */
    public void a(int color)
    {
        if (color != a.getColor())
        {
            a.setColor(color);
            invalidateSelf();
        }
    }

    public void setColorFilter(ColorFilter colorFilter)
    {
        a.setColorFilter(colorFilter);
        invalidateSelf();
    }

    public void b(boolean flip)
    {
        if (j_3 != flip)
        {
            j_3 = flip;
            invalidateSelf();
        }
    }

    public void b(float gap)
    {
        if (gap != f)
        {
            f = gap;
            invalidateSelf();
        }
    }

    /**
     * No clamping: values outside 0..1 pass straight into a() in draw.
     */
    public void c(float progress)
    {
        if (k != progress)
        {
            k = progress;
            invalidateSelf();
        }
    }

    public void a(boolean spin)
    {
        if (g != spin)
        {
            g = spin;
            invalidateSelf();
        }
    }

    public void a(float thickness)
    {
        if (a.getStrokeWidth() != thickness)
        {
            a.setStrokeWidth(thickness);
            // Half the stroke width times cos 45 degrees; thickness 2 gives about 0.71, used both
            // as the shaft cut and as the final bar offset at full progress.
            l = (float)(0.5F * thickness * Math.cos(b));
            invalidateSelf();
        }
    }
}
