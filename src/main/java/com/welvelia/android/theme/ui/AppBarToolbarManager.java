/*
 * Toolbar manager that wraps content in the app-bar frame layout instead of the default toolbar
 * frame. In every other way it behaves as ToolbarManager.
 */
package com.welvelia.android.theme.ui;

import pt.meo.android.smarthome.R;
import android.app.Activity;

import com.welvelia.android.theme.helper.ThemeActivityHelper;

public class AppBarToolbarManager extends ToolbarManager {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AppBarToolbarManager.class);

    public AppBarToolbarManager(Activity activity, ThemeActivityHelper delegate) {
        super(activity, delegate);
        // Runs after ToolbarManager's own private initializer, so this layout id replaces the
        // default one.
        initToolbarLayout();
    }

    private void initToolbarLayout() {
        layoutId = R.layout.theme_toolbar_manager_appbar;
    }

}
