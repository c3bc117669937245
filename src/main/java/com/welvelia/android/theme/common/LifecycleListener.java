package com.welvelia.android.theme.common;

import android.view.MenuItem;

/**
 * A page that wants the options menu items selected while it is active.
 */
public interface LifecycleListener {

    /**
     * @return true when the page consumed the item.
     */
    boolean handleMenuItem(MenuItem item);
}
