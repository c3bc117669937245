/*
 * Lazily creates one shared ImageLoader by loading SFRImageLoaderImpl by name and calling its
 * static with(Context) method through reflection.
 */
package com.welvelia.android.imageloader;

import android.content.Context;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageLoaderFactory {

    private static final Logger LOG = LoggerFactory.getLogger(SFRImageLoaderImpl.class);
    private static ImageLoader instance = null;

    public static ImageLoader getInstance(final Context context) {
        // Locks on the SFRImageLoaderImpl class so concurrent callers create at most one instance;
        // a null result is not cached, so the next call tries again.
        synchronized (SFRImageLoaderImpl.class) {
            if (instance == null) {
                instance = loadImplementation(context);
            }
            return instance;
        }
    }

    private static ImageLoader loadImplementation(final Context context) {
        ClassLoader classLoader = SFRImageLoaderImpl.class.getClassLoader();
        // getClassLoader can return null for classes from the bootstrap loader, hence the system
        // loader fallback.
        if (classLoader == null) classLoader = ClassLoader.getSystemClassLoader();
        ImageLoader result = null;
        try {
            Class<?> clazz = classLoader
                    .loadClass("com.welvelia.android.imageloader.SFRImageLoaderImpl");
            Method methodWith = clazz.getDeclaredMethod("with", Context.class);
            result = (ImageLoader) methodWith.invoke(null, context);
        } catch (Exception e) {
            // No implementation available: null is returned
        }
        return result;
    }

}
