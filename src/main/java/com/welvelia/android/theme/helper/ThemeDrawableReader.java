/*
 * Reads ratio sizing attributes from styled attributes into a RatioSizer. The sizer turns a parent
 * measure spec into an exact spec for the other dimension. It keeps the width-to-height ratio by
 * subtracting repeated inner margins from the fixed side and adding them back on the computed
 * side.
 */
package com.welvelia.android.theme.helper;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the ratio sizing attributes of a themed drawable from attribute sets.
 */
public class ThemeDrawableReader {

   private static final Logger logger = LoggerFactory.getLogger(ThemeDrawableReader.class);

   /**
    * Unset attributes keep the field defaults: fixed width, a 1:1 ratio, zero margins and a margin
    * count of one. The TypedArray is recycled once all values are copied, and the outer class may
    * set the private fields because RatioSizer is nested in it.
    */
   public static RatioSizer fromAttributes(Context ctx, AttributeSet attrs, int defStyle) {
      RatioSizer down = new RatioSizer();
      TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ThemeDrawable, defStyle, 0);
      down.fixSizeMode = a.getInt(R.styleable.ThemeDrawable_themeFixSize, 0);
      down.ratioW = a.getInt(R.styleable.ThemeDrawable_themeRatioW, 1);
      down.ratioH = a.getInt(R.styleable.ThemeDrawable_themeRatioH, 1);
      down.innerMarginW = a.getDimensionPixelSize(R.styleable.ThemeDrawable_themeInnerMarginW, 0);
      down.innerMarginH = a.getDimensionPixelSize(R.styleable.ThemeDrawable_themeInnerMarginH, 0);
      down.innerMarginNbW = a.getInt(R.styleable.ThemeDrawable_themeInnerMarginNbW, 1);
      down.innerMarginNbH = a.getInt(R.styleable.ThemeDrawable_themeInnerMarginNbH, 1);
      a.recycle();
      return down;
   }

   public static class RatioSizer {

      // 0: width is fixed and height follows the ratio, otherwise height is fixed
      private int fixSizeMode = 0;
      private int ratioW = 1;
      private int ratioH = 1;
      private int innerMarginW = 0;
      private int innerMarginH = 0;
      private int innerMarginNbW = 1;
      private int innerMarginNbH = 1;

      /**
       * Compute desired sizes from fixed size specs and drawable params.
       * @param widthMeasureSpec Width measure spec
       * @param heightMeasureSpec Height measure spec
       * @return Width and height measure specs
       */
      public int[] measure(int widthMeasureSpec, int heightMeasureSpec) {
         int down[] = new int[2];
         // Example with a fixed width of 1000 px, an inner margin of 10 counted twice and a 16:9
         // ratio: (1000 - 20) * 9 / 16 = 551.25, truncated to 551, plus the height margins. The
         // width spec is returned unchanged.
         if (fixSizeMode == 0) {
            final int containerWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            down[0] = widthMeasureSpec;
            down[1] = View.MeasureSpec.makeMeasureSpec(
                     (int) (((containerWidth - innerMarginW * innerMarginNbW) * 1f * ratioH) / ratioW)
                           + innerMarginH * innerMarginNbH,
                     View.MeasureSpec.EXACTLY);
         } else {
            final int containerHeigth = View.MeasureSpec.getSize(heightMeasureSpec);
            // w1 is the width for the given height and w2 the width for one pixel more. Because
            // the casts truncate, w2 is used only if it still maps back to exactly the given
            // height. With 16:9 and no margins, height 9 gives w1 16 and w2 17, and 17 * 9 / 16
            // truncates to 9, so the width is 17. With 1:1 and height 8, w2 9 maps back to 9, so
            // w1 8 is kept.
            final int w1 = (int) (((containerHeigth - innerMarginH * innerMarginNbH) * 1f * ratioW) / ratioH)
                     + innerMarginW * innerMarginNbW;
            final int w2 = (int) (((containerHeigth + 1 - innerMarginH * innerMarginNbH) * 1f * ratioW) / ratioH)
                     + innerMarginW * innerMarginNbW;
            int w = w2;
            final int testh2 = (int) (((w2 - innerMarginW * innerMarginNbW) * 1f * ratioH) / ratioW)
                     + innerMarginH * innerMarginNbH;
            if (testh2 == containerHeigth) {
               w = w2;
            } else {
               w = w1;
            }
            down[0] = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            down[1] = heightMeasureSpec;
         }
         return down;
      }

      /**
       * Set ratio.
       * @param w Width ratio
       * @param h Height ratio
       */
      public void setRatio(int w, int h) {
         ratioW = w;
         ratioH = h;
      }

      @Override
      public String toString() {
         return "";
      }
   }
}
