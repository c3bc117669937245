/*
 * Builds an ImageLoader whose work is delegated to a GlideImageLoaderImpl made from the same
 * context.
 */
package com.welvelia.android.imageloader;

import android.content.Context;

/**
 * The application's image loader, backed by Glide. ImageLoaderFactory creates it by name through
 * with(Context).
 */
public class SFRImageLoaderImpl extends ImageLoader<GlideImageLoaderImpl.RequestBuilder> {

    protected SFRImageLoaderImpl(final Context context) {
        super(context, new GlideImageLoaderImpl(context));
    }

    /**
     * Each call creates a new loader, so nothing is cached here, and the context is swapped for
     * its application context when one exists.
     */
    public static SFRImageLoaderImpl with(final Context context) {
        // The application context outlives any activity that asks first.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new SFRImageLoaderImpl(appContext);
    }
}
