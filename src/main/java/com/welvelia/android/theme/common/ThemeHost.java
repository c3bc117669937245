/*
 * Marks an activity controller that also hands out the ThemeActivityHelper for theme code.
 */
package com.welvelia.android.theme.common;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.theme.helper.ThemeActivityHelper;

public interface ThemeHost extends ActivityController {

    ThemeActivityHelper getHelper();
}
