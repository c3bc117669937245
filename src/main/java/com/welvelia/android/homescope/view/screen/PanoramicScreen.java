/*
 * Shows a panoramic image page. It builds or reuses a screen2 PanoramicScreen view, starts its
 * sensors, fills it with a bitmap from the ImageLoader memory cache when args carry a
 * "panoramic_url", and hides the action bar. onCreate must run before a build, because the loader
 * is fetched there. On detach the view is released; a page action or page destruction drops the
 * controller's reference so the next build makes a new view.
 */
package com.welvelia.android.homescope.view.screen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.ImageLoader;

public class PanoramicScreen extends BaseScreen {
    private static final  org.slf4j.Logger    logger  =  org.slf4j.LoggerFactory.getLogger(PanoramicScreen.class);

    /**
     * Assigned in onCreate and read only when a "panoramic_url" argument is present.
     */
    private ImageLoader store;



    public PanoramicScreen(ActivityController host, Bundle args) {
        super(host, args);
    }

    @Override
    public void onCreate(Bundle args){
        super.onCreate(args);
        store = ((HomescopeApplication)app).getImageLoader();
    }

    @Override
    public void onDetached(ViewProvider delegate) {
        // Forwards to onAttachPanoramicScreen, which runs the base detach and then releases the
        // view; the cast requires the delegate to be the screen2 PanoramicScreen.
        onAttachPanoramicScreen((com.welvelia.android.homescope.view.screen2.PanoramicScreen)delegate);
    }

    public void  onAttachPanoramicScreen(com.welvelia.android.homescope.view.screen2.PanoramicScreen delegate){
        super.onDetached(delegate);
        delegate.release();
    }

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Clearing the reference after the base handling forces the next build to create a fresh
        // view.
        screen = null;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String pageKey, Bundle args) {
        return inflatePanoramicView(inflater, container, pageKey, args);
    }

    @Override
    public int getScreenMode(String pageKey){
        // Returns 0 on every device, replacing the base 7 or 6.
        return 0;
    }

    public com.welvelia.android.homescope.view.screen2.PanoramicScreen inflatePanoramicView(LayoutInflater inflater,ViewGroup container, String pageKey, Bundle args){
        // The base build runs first; an existing view held in screen is reused and only its
        // sensors are restarted.
        super.buildScreen(inflater,container,pageKey,args);
        if(screen == null){
            screen = new com.welvelia.android.homescope.view.screen2.PanoramicScreen( activity, inflater, container);
        }
        ((com.welvelia.android.homescope.view.screen2.PanoramicScreen)screen).startSensors();

        if(args != null && args.containsKey("panoramic_url")){
            final String        url     =   args.getString("panoramic_url");
            final Bitmap        cached  =   store.getCachedBitmap(url);

            // Only the memory cache is consulted: a url with no cached bitmap leaves the view
            // without an image, and an OutOfMemoryError while setting it is swallowed so the page
            // still opens.
            if(cached != null){
                try{
                    ((com.welvelia.android.homescope.view.screen2.PanoramicScreen)screen).setImage(cached);
                }
                catch(OutOfMemoryError e){
                }
            }
        }
        AppReporter.logPageView(app, "video_live_panoramic", null);

        ((Domwatch)activity).setActionBarVisible(false);
        return (com.welvelia.android.homescope.view.screen2.PanoramicScreen)screen;
    }

    @Override
    public void onPageDestroyed(){
        // The reference is dropped before the base teardown runs.
        screen = null;
        super.onPageDestroyed();
    }

    @Override
    public String[] getPermissions() {
        // One entry, the page key this controller answers to.
        String[] strings = new String[1];
        strings[0]="/panoramic";
        return strings;
    }


}
