/*
 * Factory and lifecycle hooks that a finite pool calls on create, acquire and release.
 */
package com.util.pool;

/**
 * Creates the objects of a pool and is told when one is taken or given back.
 */
public interface PoolableManager {

    Poolable newInstance();

    void onAcquired(Poolable element);

    void onReleased(Poolable element);
}
