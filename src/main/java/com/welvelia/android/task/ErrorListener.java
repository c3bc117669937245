/*
 * Receives a Throwable; TaskScheduler passes it errors caught from workers and callbacks.
 */
package com.welvelia.android.task;

public interface ErrorListener {

	void onError(Throwable t);
}
