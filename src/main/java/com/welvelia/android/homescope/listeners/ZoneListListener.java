/*
 * Callback that receives the list of zones as Voice objects.
 */
package com.welvelia.android.homescope.listeners;

import com.welvelia.android.homescope.model.Voice;

import java.util.List;

public interface ZoneListListener {

    void onZonesReceived(final List<Voice> zoneList);
}
