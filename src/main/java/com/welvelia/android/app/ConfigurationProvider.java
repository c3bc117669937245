/*
 * Factory that builds a screen-callbacks controller for a given screen controller, with both typed
 * to the same application class.
 */
package com.welvelia.android.app;

import com.welvelia.android.b.c.screen.AbstractScreenController;
import com.welvelia.android.b.c.screen.ScreenCallbacks;

public interface ConfigurationProvider<App extends BaseApplication, ConfigurationController extends ScreenCallbacks<App>> {
    ConfigurationController createController(AbstractScreenController<App, ?> abstractScreenController);
}
