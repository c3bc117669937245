/*
 * Adapts Glide to the ImageLoaderImpl contract: the load methods wrap a Glide request for a
 * resource ID, Uri or any model in a RequestBuilder with full disk caching, and the caller sets
 * crop, size, format and fade flags on it. Those flags take effect only when into or intoSync
 * runs, which applies them to the Glide request and starts it into an ImageView or into a
 * BitmapTarget that forwards results to an ImageTarget. The BitmapTarget is stored as the
 * ImageTarget's tag, which is how cancelRequest(ImageTarget) finds the Glide request to clear.
 */
package com.welvelia.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import okhttp3.OkHttpClient;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.welvelia.android.imageloader.callback.ImageRequest;
import com.welvelia.android.imageloader.callback.ImageTarget;
import com.welvelia.android.imageloader.callback.LoadSource;
import com.welvelia.android.imageloader.display.CircleCropTransformation;
import com.welvelia.android.imageloader.display.LoaderOptions;

import java.io.InputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlideImageLoaderImpl extends ImageLoaderImpl<GlideImageLoaderImpl.RequestBuilder> {

    private static final Logger LOG = LoggerFactory.getLogger(GlideImageLoaderImpl.class);

    /**
     * Glide target that forwards start, failure and ready events to an ImageTarget and ignores
     * lifecycle and clear events.
     */
    private static class BitmapTarget extends SimpleTarget<Bitmap> {

        private final static Logger LOG = LoggerFactory.getLogger(BitmapTarget.class);

        private final ImageTarget callback;

        public BitmapTarget(final ImageTarget callback) {
            this.callback = callback;
        }

        /**
         * Hands the size to SimpleTarget so Glide decodes for width by height; the into methods
         * use this form only when both override dimensions are positive.
         */
        public BitmapTarget(final ImageTarget callback, final int width, final int height) {
            super(width, height);
            this.callback = callback;
        }

        @Override
        public void onLoadStarted(Drawable drawable) {
            callback.onLoadStarted(drawable);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // The exception is not passed on; the callback receives only the error drawable.
            callback.onLoadFailed(errorDrawable);
        }

        @Override
        public void onLoadCleared(Drawable drawable) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
            // Every delivered bitmap is reported with LoadSource.NETWORK, whichever cache or
            // source actually served it.
            callback.onBitmapLoaded(bitmap, LoadSource.NETWORK);
        }

    }

    private final Context context;
    private final RequestManager requestManager;

    private final LoaderOptions placeholderGenerator = new LoaderOptions(false);

    public GlideImageLoaderImpl(final Context context) {
        // Glide.with binds the pausing and clearing of these requests to the lifecycle of the
        // given context.
        this.requestManager = Glide.with(context);
        // The default options hook does nothing, so each request carries only what RequestBuilder
        // sets on it.
        this.requestManager.setDefaultOptions(new RequestManager.DefaultOptions() {
            @Override
            public <T> void apply(GenericRequestBuilder<T, ?, ?, ?> target) {
            }
        });
        this.context = context;
    }

    @Override
    public void cancelRequest(final ImageView view) {
        // Clears whatever Glide request currently targets this view.
        Glide.clear(view);
    }

    @Override
    public void setHttpClient(OkHttpClient client) {
        // Re-registers the GlideUrl loader with the given client, replacing the one set by
        // GlideConfiguration for loads started afterwards.
        Glide.get(context).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }

    @Override
    public void invalidate(Uri uri) {
    }

    @Override
    public RequestBuilder load(final int resID) {
        return requestResource(resID);
    }

    @Override
    public RequestBuilder load(final Uri uri) {
        return requestUri(uri);
    }

    @Override
    public <T> RequestBuilder load(final T model) {
        return requestModel(model);
    }

    @Override
    public void cancelRequest(final ImageTarget callback) {
        // Relies on the tag stored by into(ImageTarget) or intoSync; a tag of any type other than
        // BitmapTarget fails the cast, and a missing tag means nothing is cleared.
        if (callback != null && callback.getTag() != null) {
            Glide.clear((BitmapTarget) callback.getTag());
        }
    }

    /**
     * Each request method builds a fresh RequestBuilder around a Glide request for its model with
     * DiskCacheStrategy.ALL, which caches both the source data and the transformed result.
     */
    public RequestBuilder requestResource(final int resID) {
        final RequestBuilder req = new RequestBuilder();
        req.glideRequest = requestManager.load(resID);
        req.glideRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
        return req;
    }

    public <T> RequestBuilder requestModel(final T model) {
        final RequestBuilder req = new RequestBuilder();
        req.glideRequest = requestManager.load(model);
        req.glideRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
        return req;
    }

    public RequestBuilder requestUri(final Uri uri) {
        final RequestBuilder req = new RequestBuilder();
        req.glideRequest = requestManager.load(uri);
        req.glideRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
        return req;
    }

    /**
     * Collects options as flags and applies them to the wrapped Glide request only at into or
     * intoSync time; placeholder is the one option written to the Glide request immediately.
     */
    public final class RequestBuilder implements ImageRequest<RequestBuilder> {

        private DrawableTypeRequest<?> glideRequest;
        /**
         * Crop transformations are inserted at the front of this list each time an into method
         * runs, and the whole list is passed to Glide in that order.
         */
        private final ArrayList<BitmapTransformation> transformations = new ArrayList<>();

        /**
         * A value of -1, or any non-positive width or height, leaves the size to Glide; both must
         * be positive for the override to apply.
         */
        private int overrideWidth = -1;
        private int overrideHeight = -1;
        private boolean preferArgb8888Enabled = false;
        private boolean circleCropEnabled = false;
        private boolean centerCropEnabled = false;
        private boolean fitCenterEnabled = false;
        private boolean noFadeEnabled = false;

        public BitmapTransformation[] getTransformations() {
            // Returns null rather than an empty array so callers can skip transform entirely when
            // no crop was requested.
            return transformations.size() > 0 ? transformations.toArray(new BitmapTransformation[transformations.size()]) : null;
        }

        @Override
        public ImageRequest placeholder(int resID) {
            return setPlaceholder(resID);
        }

        public RequestBuilder setPlaceholder(int resID) {
            glideRequest.placeholder(resID);
            return this;
        }

        @Override
        public ImageRequest resize(int width, int height) {
            return setOverrideSize(width, height);
        }

        /**
         * Only stores the size; the into methods check it, so resize(200, 0) has no effect.
         */
        public RequestBuilder setOverrideSize(int width, int height) {
            overrideWidth = width;
            overrideHeight = height;
            return this;
        }

        @Override
        public ImageRequest withCenterCrop() {
            return centerCrop();
        }

        @Override
        public ImageRequest withCircleCrop() {
            return circleCrop();
        }

        @Override
        public ImageRequest withPreferArgb8888() {
            return preferArgb8888();
        }

        public RequestBuilder preferArgb8888() {
            preferArgb8888Enabled = true;
            return this;
        }

        public RequestBuilder circleCrop() {
            circleCropEnabled = true;
            return this;
        }

        public RequestBuilder centerCrop() {
            centerCropEnabled = true;
            return this;
        }

        @Override
        public ImageRequest fitCenter() {
            fitCenterEnabled = true;
            return this;
        }

        @Override
        public ImageRequest noFade() {
            noFadeEnabled = true;
            return this;
        }

        @Override
        public void into(final ImageView view) {
            // Both dimensions must be positive: resize(300, 200) makes Glide load at 300 by 200,
            // while resize(300, 0) leaves Glide to size the image for the view.
            if (overrideWidth > 0 && overrideHeight > 0) {
                glideRequest.override(overrideWidth, overrideHeight);
            }
            // Only one crop applies, chosen in the order circle, center, fit; circleCrop and
            // centerCrop together yield the circle crop alone. It goes to the front so it runs
            // before any other transformation in the list.
            if (circleCropEnabled) {
                transformations.add(0, new CircleCropTransformation(Glide.get(context).getBitmapPool()));
            } else if (centerCropEnabled) {
                transformations.add(0, new CenterCrop(Glide.get(context).getBitmapPool()));
            } else if (fitCenterEnabled) {
                transformations.add(0, new FitCenter(Glide.get(context).getBitmapPool()));
            }
            final BitmapTransformation[] transformations = getTransformations();
            if (transformations != null) {
                glideRequest.transform(transformations);
            }
            // dontAnimate removes Glide's default crossfade when the image appears.
            if (noFadeEnabled) {
                glideRequest.dontAnimate();
            }
            glideRequest.into(view);
        }

        @Override
        public void into(final ImageTarget callback) {
            // Glide starts requests on the main thread only; a worker (the alert service) hands it over
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Re-posts the whole call to the main looper, so from a worker thread this method
                // returns before the request starts and the options are read later on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        into(callback);
                    }
                });
                return;
            }
            // Start a new request
            final BitmapTypeRequest req = glideRequest.asBitmap();
            // PREFER_ARGB_8888 asks for full 32-bit decoding in place of Glide's default RGB_565
            // preference.
            if (preferArgb8888Enabled) {
                req.format(DecodeFormat.PREFER_ARGB_8888);
            }
            req.diskCacheStrategy(DiskCacheStrategy.ALL);

            final BitmapTarget target;
            // With both dimensions positive the target is created with the override size;
            // otherwise it uses SimpleTarget's default size.
            if (overrideWidth > 0 && overrideHeight > 0) {
                glideRequest.override(overrideWidth, overrideHeight);
                target = new BitmapTarget(callback, overrideWidth, overrideHeight);
            } else {
                target = new BitmapTarget(callback);
            }

            if (circleCropEnabled) {
                transformations.add(0, new CircleCropTransformation(Glide.get(context).getBitmapPool()));
            } else if (centerCropEnabled) {
                transformations.add(0, new CenterCrop(Glide.get(context).getBitmapPool()));
            } else if (fitCenterEnabled) {
                transformations.add(0, new FitCenter(Glide.get(context).getBitmapPool()));
            }

            // Stores the target on the callback before starting so cancelRequest(ImageTarget) can
            // clear this request; a later into on the same callback overwrites the tag.
            callback.setTag(target);

            final BitmapTransformation[] transformations = getTransformations();
            if (transformations != null) {
                req.transform(transformations);
            }

            if (noFadeEnabled) {
                req.dontAnimate();
            }
            req.into(target);
        }

        /**
         * Blocking variant of into(ImageTarget): it runs on the calling thread without switching
         * to the main looper and calls the callback with the bitmap or the failure before
         * returning.
         */
        @Override
        public void intoSync(ImageTarget callback) {
            // Start a new request
            final BitmapTypeRequest req = glideRequest.asBitmap();
            if (preferArgb8888Enabled) {
                req.format(DecodeFormat.PREFER_ARGB_8888);
            }
            req.diskCacheStrategy(DiskCacheStrategy.ALL);

            final BitmapTarget target;
            if (overrideWidth > 0 && overrideHeight > 0) {
                req.override(overrideWidth, overrideHeight);
                target = new BitmapTarget(callback, overrideWidth, overrideHeight);
            } else {
                target = new BitmapTarget(callback);
            }

            if (circleCropEnabled) {
                transformations.add(0, new CircleCropTransformation(Glide.get(context).getBitmapPool()));
            } else if (centerCropEnabled) {
                transformations.add(0, new CenterCrop(Glide.get(context).getBitmapPool()));
            } else if (fitCenterEnabled) {
                transformations.add(0, new FitCenter(Glide.get(context).getBitmapPool()));
            }

            callback.setTag(target);

            final BitmapTransformation[] transformations = getTransformations();
            if (transformations != null) {
                req.transform(transformations);
            }

            // Integer.MIN_VALUE for both sides is Glide's Target.SIZE_ORIGINAL, requesting the
            // bitmap at its source dimensions; the returned future is filled when the load ends.
            FutureTarget fetcher = req.into(Integer.MIN_VALUE, Integer.MIN_VALUE);

            try {
                // get() blocks this thread until the load finishes; any exception, such as a
                // failed load or an interruption, is reported as onLoadFailed with a null
                // drawable.
                final Bitmap bitmap = (Bitmap) fetcher.get();
                callback.onBitmapLoaded(bitmap, LoadSource.NETWORK);
            } catch (Exception e) {
                callback.onLoadFailed(null);
            }
        }
    }
}
