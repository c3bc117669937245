/*
 * Front end that validates and normalises image sources before handing them to an ImageLoaderImpl:
 * strings, files and cache keys become a Uri, resource IDs are checked, and the impl returns the
 * request builder the caller configures and starts. The loadWithDefaultPlaceholder variants also
 * attach a placeholder resource chosen by the PlaceholderProvider, which starts as a
 * ResourcePalette and can be replaced. Cancellation and invalidation are forwarded to the same
 * impl.
 */
package com.welvelia.android.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import okhttp3.OkHttpClient;

import com.welvelia.android.imageloader.callback.CacheKeyProvider;
import com.welvelia.android.imageloader.callback.ImageRequest;
import com.welvelia.android.imageloader.callback.ImageTarget;
import com.welvelia.android.imageloader.callback.PlaceholderProvider;
import com.welvelia.android.imageloader.display.ResourcePalette;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type parameter is the impl's request builder type, so chained option calls keep returning
 * it.
 */
public class ImageLoader<SFRRequestCreator extends ImageRequest<SFRRequestCreator>> {

    private static final Logger LOG_TAG = LoggerFactory.getLogger(SFRImageLoaderImpl.class);

    public static final String ANDROID_RES_HOST = "android.resource";
    public static final String ANDROID_RES_DRAWABLE_PATH = "/drawable/";
    public static final String ANDROID_RES_URI = "android.resource" + "://";

    protected final Context mContext;

    protected final ImageLoaderImpl<SFRRequestCreator> mImageLoaderImpl;

    /**
     * Consulted by every loadWithDefaultPlaceholder call; it must not be null at that point.
     */
    protected PlaceholderProvider mPlaceHolderGenerator = null;

    protected ImageLoader(final Context context, final ImageLoaderImpl<SFRRequestCreator> imageLoaderImpl) {
        mContext = context;
        mImageLoaderImpl = imageLoaderImpl;

        mPlaceHolderGenerator = new ResourcePalette(context);
    }

    public static String buildResUri(final Resources resources, final int resID) {
        return ANDROID_RES_URI + resources.getResourcePackageName(resID) + "/" +
                resources.getResourceTypeName(resID) + "/" + resources.getResourceEntryName(resID);
    }

    public static String buildResUri(final String packageName, final String resourceID) {
        return ANDROID_RES_URI + packageName + ANDROID_RES_DRAWABLE_PATH + resourceID;
    }

    public void cancelRequest(final ImageView view) {
        mImageLoaderImpl.cancelRequest(view);
    }

    public void cancelRequest(final ImageTarget callback) {
        mImageLoaderImpl.cancelRequest(callback);
        // The tag is cleared only after the impl has cancelled, because the impl reads it to find
        // the running request.
        if (callback != null) {
            callback.setTag(null);
        }
    }

    public void invalidate(final Uri uri) {
        if (uri == null) throw new IllegalArgumentException("uri == null");
        mImageLoaderImpl.invalidate(uri);
    }

    public void invalidate(final File file) {
        if (file == null) throw new IllegalArgumentException("file == null");
        invalidate(Uri.fromFile(file));
    }

    public void invalidate(final String resUri) {
        if (resUri == null) throw new IllegalArgumentException("path == null");
        invalidate(Uri.parse(resUri));
    }

    public ImageRequest<SFRRequestCreator> load(final int resID) {
        // Zero is never a valid Android resource ID, so it is rejected here instead of failing
        // inside the impl.
        if (resID == 0) {
            throw new IllegalArgumentException("Resource ID must not be zero.");
        }
        return mImageLoaderImpl.load(resID);
    }

    public ImageRequest<SFRRequestCreator> load(final Uri uri) {
        return mImageLoaderImpl.load(uri);
    }

    public ImageRequest<SFRRequestCreator> load(final CacheKeyProvider cacheKeyProvider) {
        // A null provider or a null or empty key leaves the Uri null, which is passed on to
        // load(Uri) unchecked.
        Uri uri = null;
        if (cacheKeyProvider != null) {
            String key = cacheKeyProvider.getKey();
            if (!TextUtils.isEmpty(key)) {
                uri = Uri.parse(key);
            }
        }
        return load(uri);
    }

    public ImageRequest<SFRRequestCreator> load(final File file) {
        if (file == null) {
            throw new IllegalArgumentException("File must not be null.");
        }
        return load(Uri.fromFile(file));
    }

    public ImageRequest<SFRRequestCreator> load(final String resPath) {
        if (resPath == null) {
            throw new IllegalArgumentException("Path must not be null.");
        }
        // Blank strings such as "  " are rejected, but a non-blank string is parsed without
        // further checks.
        if (resPath.trim().length() == 0) {
            throw new IllegalArgumentException("Path must not be empty.");
        }
        return load(Uri.parse(resPath));
    }

    /**
     * The placeholder is picked from the Uri's path, or from null when the Uri is null, and set on
     * the request before it is returned.
     */
    public ImageRequest<SFRRequestCreator> loadWithDefaultPlaceholder(final Uri uri) {
        // Add placeholder
        return mImageLoaderImpl.load(uri).placeholder(mPlaceHolderGenerator.getPlaceholderId(mContext, uri != null ? uri.getPath() : null));
    }

    public ImageRequest<SFRRequestCreator> loadWithDefaultPlaceholder(final CacheKeyProvider cacheKeyProvider) {
        Uri uri = null;
        if (cacheKeyProvider != null) {
            String key = cacheKeyProvider.getKey();
            if (!TextUtils.isEmpty(key)) {
                uri = Uri.parse(key);
            }
        }
        return loadWithDefaultPlaceholder(uri);
    }

    public ImageRequest<SFRRequestCreator> loadWithDefaultPlaceholder(final String resPath) {
        if (resPath == null) {
            throw new IllegalArgumentException("Path must not be null.");
        }
        if (resPath.trim().length() == 0) {
            throw new IllegalArgumentException("Path must not be empty.");
        }
        return loadWithDefaultPlaceholder(Uri.parse(resPath));
    }

    /**
     * Affects only loadWithDefaultPlaceholder calls made afterwards.
     */
    public void setDefaultPlaceHolderGenerator(final PlaceholderProvider placeHolderGenerator) {
        this.mPlaceHolderGenerator = placeHolderGenerator;
    }

    public void setHttpClientInstance(final OkHttpClient client) {
        mImageLoaderImpl.setHttpClient(client);
    }

    /**
     * Any other model goes straight to the impl with no validation.
     */
    public <T> ImageRequest<SFRRequestCreator> load(final T model) {
        return mImageLoaderImpl.load(model);
    }
}
