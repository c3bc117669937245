/*
 * Shows images from ImageLoader in views that contain an R.id.image ImageView and an optional
 * R.id.image_progress view. loadImageInternal tags each view with its URL and shows a
 * memory-cached bitmap at once. Otherwise it registers the view in a ViewCache and starts an async
 * load only for the first view waiting on that URL. The callback methods then update every
 * registered view whose tag still matches the URL and drop the URL from the registry.
 */
package com.welvelia.android.homescope.command;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.core.task.ImageTask;
import com.welvelia.android.homescope.view.screen.ViewCache;
import com.welvelia.android.resources.InSampleSizeMode;

import java.util.List;

import pt.meo.android.smarthome.R;

public class ImageViewUpdater implements ResponseCallback {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ImageViewUpdater.class);

    private final ImageLoader imageLoader;
    private final int priority;

    private final ViewCache viewRegistry;

    /**
     * Visibility given to the image when the placeholder id is 0, so the view keeps its space but
     * shows nothing.
     */
    private int placeholderVisibility = View.INVISIBLE;

    public ImageViewUpdater(ImageLoader imageLoader, int priority) {
        this.imageLoader = imageLoader;
        this.priority = priority;
        this.viewRegistry = new ViewCache();
    }

    private static void showProgress(View view) {
        View v = view.findViewById(R.id.image);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        v = view.findViewById(R.id.image_progress);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }

    }

    private void showImageResource(View view, int resourceId) {
        View v = view.findViewById(R.id.image_progress);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        ImageView iv = (ImageView) view.findViewById(R.id.image);
        if (iv != null) {
            if (resourceId == 0) {
                iv.setVisibility(placeholderVisibility);
            } else {
                iv.setImageResource(resourceId);
                iv.setVisibility(View.VISIBLE);
            }
        }
    }

    private static void showBitmap(View view, Bitmap pic) {
        View v = view.findViewById(R.id.image_progress);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        ImageView iv = (ImageView) view.findViewById(R.id.image);
        if (iv != null) {
            iv.setImageBitmap(pic);
            iv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The callback args are always 0, the URL and the placeholder id, matching what onSuccess and
     * onError read back at indexes 0 to 2.
     */
    private void loadImageInternal(String url, final View view, int placeholderRes, int maxWidth, int maxHeight) {

        if (url == null || url.equals("")) {
            // Clearing the tag makes pending callbacks for the view's old URL skip it.
            view.setTag(R.id.ImageDataControllerCallback_iconUrl, null);
            showImageResource(view, placeholderRes);
            return;
        }

        // The callbacks compare this tag, so a reused view that now shows another URL is not
        // overwritten by a late result.
        view.setTag(R.id.ImageDataControllerCallback_iconUrl, url);

        if (placeholderRes == 0) {
            showProgress(view);
        } else {
            showImageResource(view, placeholderRes);
        }

        // Try get a quick in memory load
        Bitmap bmp = imageLoader.getCachedBitmap(url);
        if (bmp != null) {
            showBitmap(view, bmp);
        } else {
            // A URL already in the registry has a load in flight, so this view just joins the list
            // that is updated when that load ends.
            if (!viewRegistry.contains(url)) {
                if (maxHeight > 0 && maxWidth > 0) {
                    // Sampling is used only when both bounds are positive; otherwise the load
                    // passes zero bounds and no sampling mode.
                    imageLoader.loadBitmapAsync(url, maxWidth, maxHeight, InSampleSizeMode.BASIC, priority, 2, this, 0, url,
                            placeholderRes);
                } else {
                    imageLoader.loadBitmapAsync(url, priority, 2, this, 0, url, placeholderRes);
                }
            }
            viewRegistry.addView(url, view);
        }
    }

    public void clear() {
        viewRegistry.clear();
    }

    @Override
    public void onError(ServiceException ex, Object... args) {
        int command = (Integer) args[0];
        // TaskException is ignored, so the views stay registered and wait for the rescheduled load
        // to report.
        if (ex instanceof ImageTask.TaskException) {
            // Actually nothing to do
        } else {
            switch (command) {
                case 0:
                    // Load image
                    String url = (String) args[1];
                    List<View> views = viewRegistry.getViews(url);
                    if (views != null && views.size() > 0) {
                        for (View v : views) {
                            String urlRef = (String) v.getTag(R.id.ImageDataControllerCallback_iconUrl);
                            if (url != null && urlRef != null && url.equals(urlRef)) {
                                showImageResource(v, (Integer) args[2]);
                            }
                        }
                    }

                    // Removing the URL lets the next request for it start a new load.
                    viewRegistry.remove(url);
                    break;

                default:
                // Nothing to do
            }
        }
    }

    @Override
    public void onSuccess(Object result, Object... args) {
        switch ((Integer) args[0]) {
            case 0:
                // Load image
                String url = (String) args[1];
                List<View> views = viewRegistry.getViews(url);
                if (views != null && views.size() > 0) {
                    for (View v : views) {
                        String urlRef = (String) v.getTag(R.id.ImageDataControllerCallback_iconUrl);
                        if (url != null && urlRef != null && url.equals(urlRef)) {
                            // A null result falls back to the placeholder, or to
                            // placeholderVisibility when the placeholder id is 0.
                            if (result != null) {
                                showBitmap(v, (Bitmap) result);
                            } else {
                                showImageResource(v, (Integer) args[2]);
                            }
                        }
                    }
                }

                viewRegistry.remove(url);
                break;

            default:
            // Nothing to do
        }
    }

    /**
     * Passes placeholder 0, so the progress view shows while loading.
     */
    public void loadImage(String url, View pv, int maxWidth, int maxHeight) {
        loadImageInternal(url, pv, 0, maxWidth, maxHeight);
    }

}
