package com.welvelia.android.theme.ui;

import android.app.Activity;

import com.welvelia.android.theme.dialog.ThemeR;
import com.welvelia.android.theme.helper.ThemeActivityHelper;

public class AppBarToolbarManager extends ToolbarManager {

    private static final org.a.b_2 logger = org.a.c_2.a(AppBarToolbarManager.class);

    public AppBarToolbarManager(Activity activity, ThemeActivityHelper delegate) {
        super(activity, delegate);
        // Runs after the ToolbarManager constructor, so the appbar layout replaces the default
        // one.
        initToolbarLayout();
    }

    private void initToolbarLayout() {
        layoutId = ThemeR.layout.theme_toolbar_manager_appbar;
    }

}
