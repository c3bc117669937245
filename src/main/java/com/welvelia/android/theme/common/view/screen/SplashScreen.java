/*
 * Drives the splash screen, which has five image slots filled either from URLs through the image
 * loader or from resources, and can also set the activity window background. The constructor picks
 * one of two modes. In one, the screen adopts the container already present in the activity
 * layout, and release() then removes it from its parent; in the other, it inflates its own layout,
 * which stays where it is. loadImage routes a URL to the window background through an ImageTarget,
 * which shows a fallback resource while loading and does nothing once release() has cleared the
 * imageTarget field.
 */
package com.welvelia.android.theme.common.view.screen;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.design.widget.WindowBackgroundHelper;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.imageloader.callback.LoadSource;
import com.welvelia.android.imageloader.callback.SimpleImageTarget;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.ui.BasicToolbarManager;
import com.welvelia.android.theme.helper.ImageResourceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(SplashScreen.class);

    protected final boolean detachOnRelease;
    public final ImageView backgroundImage;
    public final ImageView centerImage;
    public final ImageView centerBackgroundImage;
    public final ImageView topLeftImage;
    public final ImageView bottomRightImage;
    protected ImageTarget imageTarget;

    /**
     * Uses the splash container found in the activity's own layout rather than inflating one; the
     * screen is marked finished, so its detach is never reported to a listener.
     */
    public SplashScreen(Activity activity) {
        super(activity, activity.findViewById(R.id.theme_splash_container), new BasicToolbarManager(activity));
        // True only for this constructor, because the adopted container is a child of the activity
        // layout and must be taken out on release.
        detachOnRelease = true;
        view.setVisibility(View.VISIBLE);

        backgroundImage = (ImageView) view.findViewById(R.id.theme_splash_image_bg);
        centerImage = (ImageView) view.findViewById(R.id.theme_splash_image_center);
        centerBackgroundImage = (ImageView) view.findViewById(R.id.theme_splash_image_center_bg);
        topLeftImage = (ImageView) view.findViewById(R.id.theme_splash_image_top_left);
        bottomRightImage = (ImageView) view.findViewById(R.id.theme_splash_image_bottom_right);
        markFinished();
    }

    /**
     * Inflates theme_splash under the given parent; detachOnRelease stays false, so release()
     * leaves the view in place.
     */
    public SplashScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager themeController) {
        super(activity, inflater, parent, R.layout.theme_splash, themeController);
        detachOnRelease = false;
        view.setVisibility(View.VISIBLE);

        backgroundImage = (ImageView) view.findViewById(R.id.theme_splash_image_bg);
        centerImage = (ImageView) view.findViewById(R.id.theme_splash_image_center);
        centerBackgroundImage = (ImageView) view.findViewById(R.id.theme_splash_image_center_bg);
        topLeftImage = (ImageView) view.findViewById(R.id.theme_splash_image_top_left);
        bottomRightImage = (ImageView) view.findViewById(R.id.theme_splash_image_bottom_right);
    }

    /**
     * The cast means the activity must be an AppCompatActivity, or this throws ClassCastException.
     */
    public void setWindowBackground(int backgroundRes) {
        WindowBackgroundHelper.get((AppCompatActivity)activity)
                .setBackgroundResource(activity.getResources(), backgroundRes);
    }

    public void loadCenterImage(String url) {
        ImageLoaderFactory.getInstance(activity)
                .load(url)
                .withCenterCrop()
                .into(centerImage);
    }

    /**
     * Keeps the target in a field so its callbacks can tell whether the screen was released in the
     * meantime.
     */
    public void loadImage(String url, int fallbackRes) {
        imageTarget = new ImageTarget(url, fallbackRes);
        ImageLoaderFactory.getInstance(activity)
                .load(url)
                .fitCenter()
                .into(imageTarget);
    }

    public void setCenterImageResource(int resId) {
        ImageResourceHelper.setImageResource(centerImage, resId, new BitmapFactory.Options());
    }

    public void loadCenterBackground(String url) {
        ImageLoaderFactory.getInstance(activity)
                .load(url)
                .withCenterCrop()
                .into(centerBackgroundImage);
    }

    public void setCenterBackgroundResource(int resId) {
        ImageResourceHelper.setImageResource(centerBackgroundImage, resId, new BitmapFactory.Options());
    }

    public void loadTopLeftImage(String url) {
        ImageLoaderFactory.getInstance(activity)
                .load(url)
                .withCenterCrop()
                .into(topLeftImage);
        // The corner slots are made visible by each load or resource call, while the center
        // setters leave the visibility the layout gave them.
        topLeftImage.setVisibility(View.VISIBLE);
    }

    public void setTopLeftImageResource(int resId) {
        ImageResourceHelper.setImageResource(topLeftImage, resId, new BitmapFactory.Options());
        topLeftImage.setVisibility(View.VISIBLE);
    }

    public void loadBottomRightImage(String url) {
        ImageLoaderFactory.getInstance(activity)
                .load(url)
                .withCenterCrop()
                .into(bottomRightImage);
        bottomRightImage.setVisibility(View.VISIBLE);
    }

    public void setBottomRightImageResource(int resId) {
        ImageResourceHelper.setImageResource(bottomRightImage, resId, new BitmapFactory.Options());
        bottomRightImage.setVisibility(View.VISIBLE);
    }
    @Override
    public void release() {
        super.release();
        if (detachOnRelease) {
            // The parent may already be null if the view was detached elsewhere, so removal is
            // skipped in that case.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        // Nulling the field turns any later ImageTarget callback into a no-op, since both
        // callbacks check it.
        imageTarget = null;
    }

    public class ImageTarget extends SimpleImageTarget {
        protected final String url;
        protected final int fallbackResId;

        public ImageTarget(String url, int fallbackResId){
            this.url = url;
            this.fallbackResId = fallbackResId;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, LoadSource from) {
            // The check is on the outer field, not on this target, so it is false only after
            // release().
            if ( imageTarget != null ) {
                WindowBackgroundHelper.get((AppCompatActivity)activity)
                        .setBackgroundBitmap(bitmap, url);
            }
        }

        @Override
        public void onLoadStarted(Drawable placeHolderDrawable) {
            // A fallback id of 0 means none: with loadImage(url, 0) the window background is
            // untouched until the bitmap arrives.
            if (fallbackResId != 0 && imageTarget != null) {
                WindowBackgroundHelper.get((AppCompatActivity)activity)
                        .setBackgroundResource(activity.getResources(), fallbackResId);

            }
        }
    }
}
