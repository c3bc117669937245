/*
 * Subtype of ChangeObserver that declares no methods of its own.
 */
package com.welvelia.android.homescope.notify;

public interface ExtendedObserver extends ChangeObserver {
	
}
