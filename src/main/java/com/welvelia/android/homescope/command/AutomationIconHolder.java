package com.welvelia.android.homescope.command;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.welvelia.android.homescope.view.widget.SquareBitmapDrawable;
import com.welvelia.android.imageloader.ImageLoader;
import com.welvelia.android.imageloader.callback.LoadSource;
import com.welvelia.android.imageloader.callback.SimpleImageTarget;

import java.util.ArrayList;

import pt.meo.android.smarthome.R;

/**
 * Renders one icon from a mutable LayerDrawable whose layers are filled either from downloaded
 * images or from fallback resources.
 */
public class AutomationIconHolder {

    /** Logger */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AutomationIconHolder.class);

    /** Target image view */
    public final ImageView imageView;
    /** Progress view shown while loading */
    public View progressView;
    /** Layered drawable rendered in the image view */
    private final LayerDrawable layers;

    /** Images to load */
    private final ArrayList<ImageTarget> targets = new ArrayList<>();

    /** Status of target process */
    private boolean loadFailed = false;
    private boolean tinted = false;
    private int tintColor = 0;

    /** Number of targets to update */
    private int pendingCount;
    /** Visibility of the image when no icon is available */
    public int emptyVisibility = View.INVISIBLE;

    /**
     * Create a new holder for given view container
     *
     * @param rowView target view
     */
    public AutomationIconHolder(View rowView) {
        // mutate() keeps layer swaps and colour filters on this holder from affecting other
        // drawables loaded from the same resource.
        this.layers = (LayerDrawable) ContextCompat.getDrawable(rowView.getContext(), R.drawable.automation_layer_drawable).mutate();
        this.imageView = (ImageView) rowView.findViewById(R.id.image);
        this.progressView = rowView.findViewById(R.id.image_progress);
    }

    /**
     * Create a new holder for given view container
     *
     * @param view target view
     */
    public AutomationIconHolder(ImageView view) {
        // This constructor leaves progressView null, so loading shows no progress indicator.
        this.layers = (LayerDrawable) ContextCompat.getDrawable(view.getContext(), R.drawable.automation_layer_drawable).mutate();
        this.imageView = view;
    }

    /**
     * Create drawable base for given image
     *
     * @param context context to use
     * @param resId device icon
     * @return created drawable
     */
    public static LayerDrawable createLayerDrawable(Context context, int resId, boolean tinted, boolean overlay) {
        // create base drawable
        LayerDrawable base = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.automation_layer_drawable).mutate();

        // apply values
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), resId);
        // Passes tint colour 0, so only the foreground filter chosen by the tinted flag is
        // applied.
        applyBitmap(context, base, R.id.automation_foreground_layer, icon, tinted, 0);

        // add alert overlay
        if (overlay) {
            Drawable alert = VectorDrawableCompat.create(context.getResources(), R.drawable.icn_automation_alert, null);
            base.setDrawableByLayerId(R.id.automation_alert_layer, alert);
        }

        return base;
    }

    /**
     * Called when a target has finished to update and no other target to listen
     */
    private void onTargetFinished() {
        // Called by loader callbacks while holding the layers lock. When a progress view exists
        // but is not visible, nothing is shown.
        pendingCount--;
        if (progressView == null || progressView.getVisibility() == View.VISIBLE) {
            if (pendingCount == 0 || loadFailed) {

                if (loadFailed) {
                    showLayers();
                } else {
                    // start image
                    imageView.setImageDrawable(layers);
                    imageView.setVisibility(View.VISIBLE);

                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                }

            }
        }
    }

    /**
     * Add an image target to download
     *
     * @param page layer identifier to fill
     * @param url url to load
     * @param defaultIcon fallback icon resource
     */
    public void addTarget(int page, String url, int defaultIcon) {
        targets.add(new ImageTarget(page, url, defaultIcon));
    }

    /**
     * Start image loading
     */
    public void loadImages(ImageLoader loader) {
        // With no targets, the view is left exactly as it was.
        if (targets.size() == 0) {
            // nothing to do
            return;
        }

        // start loading if images are available
        if (hasAllUrls()) {

            // hide image and show progress while loading
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
            // The count is set before any request starts, so callbacks that arrive during the loop
            // still count down from the full total.
            pendingCount = targets.size();

            // start requests
            for (ImageTarget target : targets) {
                loader.load(target.url).into(target);
            }

        } else {
            // show default images
            showLayers();
        }

    }

    /**
     * Show layers straight.
     */
    private void showLayers() {
        // apply icons on drawable
        boolean available = false;
        // Only targets with a positive fallback resource contribute a layer.
        for (ImageTarget target : targets) {
            if (target.iconRes > 0) {
                Bitmap icon = BitmapFactory.decodeResource(imageView.getResources(), target.iconRes);
                applyBitmap(imageView.getContext(), layers, target.index, icon, tinted, tintColor);
                available = true;
            }
        }

        // set if available
        if (available) {
            imageView.setImageDrawable(layers);
            imageView.setVisibility(View.VISIBLE);
        } else {
            // With no usable fallback, the view takes emptyVisibility, which is INVISIBLE unless
            // changed.
            imageView.setVisibility(emptyVisibility);
        }

        // remove progress
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Check if all targets have an url defined.
     *
     * @return <tt>true</tt> if all targets have urls, <tt>false</tt> otherwise
     */
    private boolean hasAllUrls() {
        boolean result = true;
        for (ImageTarget target : targets) {
            // A single target without a URL makes loadImages skip downloading for every target and
            // show fallbacks instead.
            if (TextUtils.isEmpty(target.url)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Set or update tinting color
     *
     * @param color color to apply or <tt>0</tt> to keep default
     */
    public void setTintColor(int color) {
        tintColor = color;
        // 0 keeps the current filter. It is applied only to the background layer present now, and
        // later backgrounds get it in applyLayer.
        if (tintColor != 0) {
            Drawable background = layers.findDrawableByLayerId(R.id.automation_tint_background_layer);
            if (background != null) {
                background.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Apply layer
     *
     * @param layers destination layer
     * @param layerId id of location
     * @param drawable new drawable
     */
    private static void applyLayer(Context context, LayerDrawable layers, int layerId, Drawable drawable, boolean tinted, int tintColor) {
        // recycle drawable
        Drawable previous = layers.findDrawableByLayerId(layerId);
        // The replaced layer's bitmap is recycled, so it must not be drawn anywhere else
        // afterwards.
        if (previous instanceof BitmapDrawable) {
            Bitmap prev = ((BitmapDrawable) previous).getBitmap();
            if (prev != null) {
                prev.recycle();
            }
        }

        // apply new values
        layers.setDrawableByLayerId(layerId, drawable);
        // The foreground layer is always colour-filtered. The tinted flag only chooses which theme
        // colour is used.
        if (layerId == R.id.automation_foreground_layer) {
            drawable.setColorFilter(ContextCompat.getColor(context, tinted ? R.color.theme_home_color : R.color.theme_home_color_normal), PorterDuff.Mode.SRC_ATOP);
        } else if (layerId == R.id.automation_tint_background_layer) {
            if (tintColor != 0) {
                drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Apply layer
     *
     * @param layers destination layer
     * @param layerId id of location
     * @param bitmap new drawable
     */
    private static void applyBitmap(Context context, LayerDrawable layers, int layerId, Bitmap bitmap, boolean tinted, int tintColor) {
        Drawable nd;
        // Non-square bitmaps, for example 64×48, are wrapped in SquareBitmapDrawable. Square ones
        // use a plain BitmapDrawable.
        if (bitmap.getHeight() != bitmap.getWidth()) {
            nd = new SquareBitmapDrawable(bitmap);
        } else {
            nd = new BitmapDrawable(context.getResources(), bitmap);
        }

        applyLayer(context, layers, layerId, nd, tinted, tintColor);
    }

    /**
     * Set alert rendering
     *
     * @param visible <tt>true</tt> if visible, <tt>false</tt> if not
     */
    public void setAlertIcon(boolean visible) {
        // false does not remove an alert layer that is already set.
        if (visible) {
            Drawable alert = VectorDrawableCompat.create(imageView.getResources(), R.drawable.icn_automation_alert, null);
            layers.setDrawableByLayerId(R.id.automation_alert_layer, alert);
        }
    }

    public void setEmptyVisibility(int emptyVisibility) {
        this.emptyVisibility = emptyVisibility;
    }

    /** Mark this icon as tinted
     * @param tinted <tt>true</tt> if tinted, <tt>false</tt> if not
     */
    public void setTinted(boolean tinted) {
        this.tinted = tinted;
    }

    /**
     * Image loading target for one layer.
     */
    private class ImageTarget extends SimpleImageTarget {

        public final int index;
        public final String url;
        public final int iconRes;

        public ImageTarget(int index, String url, int defaultRes) {
            this.index = index;
            this.url = url;
            this.iconRes = defaultRes;
        }

        @Override
        public final void onBitmapLoaded(Bitmap bitmap, final LoadSource from) {
            // Locking on layers serialises loader callbacks, so pendingCount and layer updates are
            // not interleaved.
            synchronized (layers) {
                // update image and rebuild the drawable
                applyBitmap(imageView.getContext(), layers, index, bitmap, tinted, tintColor);

                onTargetFinished();
            }
        }

        @Override
        public final void onLoadFailed(Drawable errorDrawable) {
            synchronized (layers) {
                loadFailed = true;
                onTargetFinished();
            }
        }

        @Override
        public void onLoadStarted(final Drawable placeHolderDrawable) {

        }
    }

}
