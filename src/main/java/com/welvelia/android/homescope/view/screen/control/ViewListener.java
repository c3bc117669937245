/*
 * Callback with one method through which a chosen View is passed to a listener.
 */
package com.welvelia.android.homescope.view.screen.control;

import android.view.View;

/**
 * View listener
 */
public interface ViewListener {

   void onViewSelected(View view);
   

}
