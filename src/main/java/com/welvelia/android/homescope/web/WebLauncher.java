/*
 * Base type for launchers of a web screen; launch() is launchWithError with a null error, and each
 * subclass decides what null means.
 */
package com.welvelia.android.homescope.web;

import com.welvelia.android.common.error.AppException;

public abstract class WebLauncher {

	protected WebLauncher() {
	}
	
	public void launch() {
		launchWithError(null);
	}
	
	public abstract void launchWithError(AppException ex);
	
	public abstract boolean requiresSession();
	
	public abstract String getUrl();
}
