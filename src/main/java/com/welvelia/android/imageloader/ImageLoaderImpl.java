/*
 * Abstract back end that ImageLoader delegates to: each load method returns a request builder of
 * the type parameter, and the other methods cancel, invalidate or change the HTTP client used for
 * downloads.
 */
package com.welvelia.android.imageloader;

import android.net.Uri;
import android.widget.ImageView;

import okhttp3.OkHttpClient;

import com.welvelia.android.imageloader.callback.ImageRequest;
import com.welvelia.android.imageloader.callback.ImageTarget;

public abstract class ImageLoaderImpl<SFRRequestCreator extends ImageRequest> {

    public abstract void cancelRequest(final ImageView view);

    public abstract void cancelRequest(final ImageTarget callback);

    public abstract void invalidate(final Uri uri);

    public abstract SFRRequestCreator load(final int resID);

    public abstract SFRRequestCreator load(final Uri uri);

    public abstract <T> SFRRequestCreator load(final T model);

    public abstract void setHttpClient(final OkHttpClient client);
}
