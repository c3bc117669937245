/*
 * The three origins of a loaded image: the in-memory cache, local disk or the network.
 */
package com.welvelia.android.imageloader.callback;

/**
 * Where a loaded image came from.
 */
public enum LoadSource {
    MEMORY,
    DISK,
    NETWORK
}
