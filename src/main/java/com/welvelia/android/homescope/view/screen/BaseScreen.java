/*
 * Common base for the Homescope screen controllers, tying ThemeScreen to HomescopeApplication. It
 * gives subclasses a tablet check, defaults for title resource, screen mode and timeout that they
 * override, and a fullscreen switch that also shows or hides the Domwatch action bar.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;
import com.welvelia.android.theme.helper.ThemeUtils;

abstract public class BaseScreen<Screen extends ViewProvider> extends ThemeScreen<HomescopeApplication, Screen> implements KeyEvent.Callback {

    private final   static  org.slf4j.Logger  logger = org.slf4j.LoggerFactory.getLogger(BaseScreen.class);


    public BaseScreen(ActivityController host, Bundle args) {
        super(host, args);
    }

    /**
     * Google TV is treated the same as a tablet.
     */
    public boolean  isTablet() {
        return ThemeUtils.isTablet(app) || ThemeUtils.isGoogleTv(app);
    }

    /**
     * 0 is the default meaning no title resource; subclasses return a string resource or, as
     * WebSdbScreen does, -1.
     */
    public int getTitleRes(String pageKey) {
        return 0;
    }


    /**
     * Uses the same tablet-or-Google-TV test as isTablet, negated: phones get 7, tablets and
     * Google TV get 6.
     */
    public int getScreenMode(String pageKey){
        return !ThemeUtils.isTablet(app) && !ThemeUtils.isGoogleTv(app) ? 7 : 6;
    }

    /**
     * Default of 90 seconds; SensorDetailScreen lowers it to 4.
     */
    public int getTimeoutSeconds(String pageKey){
        return 90;
    }

    /**
     * The opposite flag is cleared first, because FLAG_FORCE_NOT_FULLSCREEN overrides
     * FLAG_FULLSCREEN. The action bar is hidden while in fullscreen.
     */
    public void setFullscreen(boolean state){
        // The activity is cast to Domwatch to switch the action bar, so this only works when the
        // host activity is a Domwatch.
        if(state){
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((Domwatch)activity).setActionBarVisible(false);
        }
        else{
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            ((Domwatch)activity).setActionBarVisible(true);
        }
    }

}
