package com.util.pool;

/**
 * A pool of reusable objects.
 */
public interface Pool<T> {

    /**
     * Takes an object from the pool, or a new one when the pool is empty.
     */
    T acquire();

    /**
     * Gives an object back to the pool; it must not be used afterwards.
     */
    void release(T element);
}
