/*
 * Receives callbacks when external storage becomes writable or stops being writable.
 */
package com.welvelia.android.storage;

public interface StorageListener {
    void onStorageMounted();
    void onStorageUnmounted();
}
