/*
 * Draws a tinted overlay over the screen with an oval hole around a target view, and places the
 * help content above or below that hole. On each dispatchDraw it allocates a view-sized bitmap,
 * recomputes the target bounds and oval in updateLayout, fills the bitmap with backgroundColor,
 * clears the oval with a transparent MULTIPLY paint and draws the children on top. The view
 * swallows every touch, and isShown reports the shown flag rather than the view's real visibility.
 */
package com.welvelia.android.theme.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.theme.helper.DisplayMetricsHelper;
import com.welvelia.android.theme.helper.ThemeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cette vue permet d'afficher un panneau avec un message d'aide ou de
 * presentation de fonctionnalites et permet d'afficher un grand rond autour
 * de la vue ciblee
 */

@SuppressLint("ViewConstructor")
public class TipsOverlayView extends RelativeLayout {

   @SuppressWarnings("hiding")
   private static final Logger log = LoggerFactory.getLogger(TipsOverlayView.class);

   private Paint paint;
   private View targetView;
   private boolean shown;
   private Context context;
   private RectF oval;
   private View contentView;
   private Bitmap bitmap;
   private Rect targetRect;
   private Point targetPoint;
   private Rect targetDrawingRect;
   private int backgroundColor;

   protected TipsOverlayView(Context context) {
      super(context);
      this.context = context;
   }

   /**
    * Stores the flag under the theme_tips_shown_since_app_launch preference key; being static, it
    * needs no overlay instance.
    */
   public static void setTipsShownSinceLaunch(Context mngr, boolean status) {
      PrefsHelper.setPrefBool(mngr, "theme_tips_shown_since_app_launch", status);
   }

   private void initPaint() {
      // MULTIPLY with a source alpha of 0 yields zero alpha and colour, so drawing the oval erases
      // the tint there and leaves the target visible.
      PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
      paint = new Paint();
      paint.setColor(0x00FFFFFF);
      paint.setAlpha(0);
      paint.setXfermode(porterDuffXfermode);
      paint.setAntiAlias(true);
   }

   /**
    * Needs targetRect, targetPoint, targetDrawingRect, oval and contentView non-null, and
    * contentView must carry FrameLayout layout params; a null target collapses everything to the
    * origin.
    */
   public void updateLayout() {
      // RECUPERER la vue au depart du modele
      if (targetView != null) {
         targetView.getGlobalVisibleRect(targetRect, targetPoint);
         targetView.getDrawingRect(targetDrawingRect);
      } else {
         targetRect.set(0, 0, 0, 0);
         targetPoint.set(0, 0);
         targetDrawingRect.set(0, 0, 0, 0);
      }

      int cX = targetRect.centerX();
      int cY = targetRect.centerY();

      // Each half-axis is the target width or height plus 5% of width plus height, divided by √2.
      // For a 100×50 target centred at (200, 300): sum = 150 × 0.1 / 2 = 7.5, so the oval spans x
      // 123.99–276.01 and y 259.34–340.66.
      double ovalRadiusSum = (targetRect.width() + targetRect.height()) * 0.1 / 2;

      // Position x
      float targetOvalLeft = (float)(cX - (targetRect.width() + ovalRadiusSum) / Math.sqrt(2));

      // Position y
      float targetOvalTop = (float)(cY - (targetRect.height() + ovalRadiusSum) / Math.sqrt(2));

      // Largeur de l'ellipse
      float targetOvalRight = (float)(cX + (targetRect.width() + ovalRadiusSum) / Math.sqrt(2));

      // Hauteur de l'ellipse
      float targetOvalBottom = (float)(cY + (targetRect.height() + ovalRadiusSum) / Math.sqrt(2));

      oval.set(targetOvalLeft, targetOvalTop, targetOvalRight, targetOvalBottom);

      initPaint();

      DisplayMetrics dm = DisplayMetricsHelper.getDisplayMetrics(getContext());

      // When the target centre lies below mid-screen the content is pinned above the oval through
      // its bottom margin; otherwise it starts at the oval's bottom edge. On a 1920 px screen the
      // example above (cY 300) gets topMargin 340 and a bottom margin equal to the navigation bar
      // height.
      if (cY > (dm.heightPixels / 2)) {
         // Zone haute, afficher le texte en bas
         ((FrameLayout.LayoutParams)contentView.getLayoutParams()).topMargin = 0;
         ((FrameLayout.LayoutParams)contentView.getLayoutParams()).bottomMargin =
               dm.heightPixels - (int)targetOvalTop;

      } else {
         // Zone basse, afficher le texte en haut
         ((FrameLayout.LayoutParams)contentView.getLayoutParams()).topMargin = (int)targetOvalBottom;
         ((FrameLayout.LayoutParams)contentView.getLayoutParams()).bottomMargin = ThemeUtils.getNavigationBarHeight(getContext());

      }
   }

   @Override
   protected void dispatchDraw(Canvas canvas) {
      bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
      updateLayout();

      // PAINT OVERLAY
      Canvas c = new Canvas(bitmap);
      c.drawColor(backgroundColor);
      c.drawOval(oval, paint);
      canvas.drawBitmap(bitmap, 0, 0, null);
      // Children are drawn after the bitmap so the help content sits above the tint.
      super.dispatchDraw(canvas);
   }

   @Override
   public boolean isShown() {
      return shown;
   }

   @Override
   protected void onDetachedFromWindow() {
      if (context != null) {
         context = null;
      }

      super.onDetachedFromWindow();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Consuming every touch keeps it from reaching the views under the overlay.
      return true;
   }
}
