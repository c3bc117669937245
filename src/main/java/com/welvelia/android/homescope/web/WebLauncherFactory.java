/*
 * Creates a new SdbWebLauncher for the given application on each call.
 */
package com.welvelia.android.homescope.web;

import com.welvelia.android.homescope.HomescopeApplication;

public class WebLauncherFactory {

	public static WebLauncher create(HomescopeApplication application) {
		return new SdbWebLauncher(application);
	}
}
