/*
 * Callback that receives module state as a StateFlags value.
 */
package com.welvelia.android.homescope.listeners;

import com.welvelia.android.homescope.model.StateFlags;

public interface ModuleListener {

    void onModuleReceived(final StateFlags stateFlags);
}
