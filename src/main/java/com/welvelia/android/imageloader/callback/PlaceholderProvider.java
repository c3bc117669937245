package com.welvelia.android.imageloader.callback;

import android.content.Context;

/**
 * Chooses the placeholder drawable shown while an image loads.
 */
public interface PlaceholderProvider {

    /**
     * @param key identifies the image, the same key always giving the same placeholder; may be null
     * @return the drawable resource id of the placeholder
     */
    int getPlaceholderId(Context context, Object key);
}
