package com.welvelia.android.imageloader.callback;

/**
 * Interface for keys to be used for identification in the cache.
 *
 */
public interface CacheKeyProvider {

    /**
     * Gets a key to be used to key in cache.
     *
     * @return the key
     */
    String getKey();

}
