/*
 * A start and stop pair that TaskScheduler alternates as current-group tasks appear and run out.
 */
package com.welvelia.android.task;

public interface Startable {
	public void start ();
	public void stop();
}
