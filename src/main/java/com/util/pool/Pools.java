/*
 * Builds pools: a bounded free list chained through Poolable links, and a wrapper that runs every
 * call on any pool under one lock. FinitePool does no locking itself, so code that uses it from
 * several threads wraps it with synchronizedPool.
 */
package com.util.pool;

/**
 * Factories of pools.
 */
public final class Pools {

    private Pools() {
    }

    /**
     * A pool that keeps at most limit released objects and creates new ones through the manager.
     */
    public static <T extends Poolable> Pool<T> finitePool(PoolableManager manager, int limit) {
        return new FinitePool<T>(manager, limit);
    }

    /**
     * Wraps a pool so that it can be used from several threads.
     */
    public static <T> Pool<T> synchronizedPool(Pool<T> pool) {
        return new SynchronizedPool<T>(pool);
    }

    private static final class FinitePool<T extends Poolable> implements Pool<T> {

        private final PoolableManager manager;
        private final int limit;
        /**
         * The free list is a stack: root is the last object released, and size counts the objects
         * linked from it, never more than limit.
         */
        private T root;
        private int size;

        FinitePool(PoolableManager manager, int limit) {
            // A limit of 0 or less could keep nothing, so it is refused at creation.
            if (limit <= 0) {
                throw new IllegalArgumentException("The pool limit must be > 0");
            }
            this.manager = manager;
            this.limit = limit;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T acquire() {
            T element;
            if (root != null) {
                element = root;
                // Unlinked before it is handed out, so the caller's object keeps no reference into
                // the free list.
                root = (T) element.getNextPoolable();
                element.setNextPoolable(null);
                size--;
            } else {
                // The manager may return null; onAcquired is then skipped and null goes to the
                // caller.
                element = (T) manager.newInstance();
            }
            if (element != null) {
                manager.onAcquired(element);
            }
            return element;
        }

        @Override
        public void release(T element) {
            // Beyond the limit the object is not linked and is left to the garbage collector: with
            // limit 2, a third release in a row is dropped. onReleased is called either way.
            if (size < limit) {
                size++;
                element.setNextPoolable(root);
                root = element;
            }
            manager.onReleased(element);
        }
    }

    private static final class SynchronizedPool<T> implements Pool<T> {

        private final Pool<T> pool;
        /**
         * A private lock object, so outside code that synchronises on the wrapper cannot hold up
         * the pool.
         */
        private final Object lock = new Object();

        SynchronizedPool(Pool<T> pool) {
            this.pool = pool;
        }

        @Override
        public T acquire() {
            synchronized (lock) {
                return pool.acquire();
            }
        }

        @Override
        public void release(T element) {
            synchronized (lock) {
                pool.release(element);
            }
        }
    }
}
