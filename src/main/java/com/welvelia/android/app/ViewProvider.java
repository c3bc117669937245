/*
 * Supplies the single root View of whatever implements it.
 */
package com.welvelia.android.app;

import android.view.View;

public interface ViewProvider {
    View getView();
}
