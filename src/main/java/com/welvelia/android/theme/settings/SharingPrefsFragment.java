/*
 * Builds the preferences list on a HelpHomeScreen: a notifications entry always, plus two sharing
 * entries when sharing is enabled. onDeviceSelected keeps SoftReferences to the two sharing item
 * views. setFacebookConnected and setTwitterConnected use them later to switch each item's text
 * between the connected and disconnected labels, and both items start out disconnected. createView
 * relies on the parent to clear a reused screen before the items are added again.
 */
package com.welvelia.android.theme.settings;

import pt.meo.android.smarthome.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.theme.common.view.screen.HelpHomeScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.SoftReference;

/**
 * Préférences de chaîne de communication.
 */
public class SharingPrefsFragment<T extends BaseApplication> extends ClickableListFragment {

    private final static Logger log = LoggerFactory.getLogger(SharingPrefsFragment.class) ;

    private boolean sharingEnabled = false ;
    /**
     * A SoftReference does not keep the view alive. The field stays null until the sharing items
     * are added, and get() may return null once the view has been collected.
     */
    private SoftReference<View> facebookView = null ;
    private SoftReference<View> twitterView = null ;

    public SharingPrefsFragment(ActivityController activity, Bundle args,boolean sharing){
        super(activity,args);

        sharingEnabled = sharing ;

    }

    protected void resetFacebookState(){
        setFacebookConnected(false, null);
    }

    protected void resetTwitterState(){
        setTwitterConnected(false,null);
    }

    protected void onDeviceSelected(HelpHomeScreen scr) {

        // Matches the "/theme/alert" path that NotificationChannelsFragment declares.
        scr.addItem(R.string.theme_help_home_prefs_notifications,"/theme/alert") ;

        // FB
        if(sharingEnabled){
            facebookView = new SoftReference<View>(scr.addItem(
                    R.string.theme_help_home_sharing_facebook_disconnected, "/theme/facebook"));
            twitterView = new SoftReference<View>(scr.addItem(
                    R.string.theme_help_home_sharing_twitter_disconnected, "/theme/twitter"));
        }

        // Runs after both references are set, so the setters find the newly added views.
        if(sharingEnabled){
            resetFacebookState();
            resetTwitterState();
        }
    }

    protected void setFacebookConnected(boolean connected, String email){
        // When sharing is disabled or the view has been collected there is no view, and the call
        // does nothing.
        final View v = (null != facebookView) ? facebookView.get() : null ;
        if(null != v){
            if(connected){
                HelpHomeScreen.setViewText(v, R.string.theme_help_home_sharing_facebook_connected);
            } else {
                HelpHomeScreen.setViewText(v, R.string.theme_help_home_sharing_facebook_disconnected);
            }
        }
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String actionId, Bundle args) {
        return createView(inflater,parent,actionId,args);
    }

    protected void setTwitterConnected(boolean connected, String pseudo){
        final View v = (null != twitterView) ? twitterView.get() : null ;
        if(null != v){
            if(connected){
                HelpHomeScreen.setViewText(v, R.string.theme_help_home_sharing_twitter_connected);
            } else {
                HelpHomeScreen.setViewText(v, R.string.theme_help_home_sharing_twitter_disconnected);
            }
        }
    }

    @Override
    public HelpHomeScreen createView(LayoutInflater inflater, ViewGroup parent, String actionId, Bundle args) {
        // The parent builds the screen or clears the reused one, then onDeviceSelected fills it
        // again and replaces the old view references.
        screen = super.createView(inflater,parent,actionId,args);

        if(null != screen){

            onDeviceSelected((HelpHomeScreen) screen);

            BaseToolbarManager tm = obtainDelegate(actionId,args);
            // The title is set only when a toolbar manager is available.
            if(null != tm){
                tm.setTitleText(app.getText(R.string.theme_help_home_prefs));
            }
        }

        return (HelpHomeScreen) screen ;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{
                "/theme/prefs"
        };
    }

}
