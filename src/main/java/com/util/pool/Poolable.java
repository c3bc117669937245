/*
 * Lets a pool chain its idle objects through the objects themselves.
 */
package com.util.pool;

/**
 * An object a finite pool keeps in a linked list through these two methods.
 */
public interface Poolable {

    Object getNextPoolable();

    void setNextPoolable(Object next);
}
