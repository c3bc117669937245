/*
 * Callbacks that Notifier invokes when a resource changes, with an optional source value.
 */
package com.welvelia.android.homescope.notify;

public interface ChangeObserver {
	
	public void onChangedPair(int resourceId, int from, String... objectIds);
	public void onChanged(int resourceId, String... objectIds);
}
