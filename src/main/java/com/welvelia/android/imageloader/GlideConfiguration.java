/*
 * Configures Glide so that images fetched by GlideUrl are downloaded through an OkHttp client with
 * a 20-second read timeout, leaving every other builder option at Glide's defaults.
 */
package com.welvelia.android.imageloader;

import android.content.Context;

import okhttp3.OkHttpClient;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpGlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Override of Glide default configuration
 */

public class GlideConfiguration extends OkHttpGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // No operation
    }


    @Override
    public void registerComponents(Context context, Glide glide) {
        // Replaces the loader for GlideUrl models; GlideImageLoaderImpl.setHttpClient later
        // registers the same pair with another client, replacing this one.
        glide.register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(new OkHttpClient.Builder().readTimeout(20L, TimeUnit.SECONDS).build()));
    }
}
