/*
 * Builds the About list screen. The constructor flags decide whether the legacy, licensing and
 * Google Play license entries appear. Keys in the args Bundle can override those flags and can
 * also hide the security, reinit and support entries, which are otherwise always shown. createView
 * stores args in savedState before onDeviceSelected reads it, then adds the items in a fixed order
 * above a version line and sets the toolbar title. Clicking an item navigates to the path stored
 * as its tag.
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

/**
 * Écran d'accueil des écrans A propos.
 *
 */
public class AboutHomeFragment<T extends BaseApplication> extends ClickableListFragment {

    private final static Logger log = LoggerFactory.getLogger(AboutHomeFragment.class);

    protected final boolean showLegacy ;
    protected final boolean showLicensing ;
    protected final boolean showGooglePlayLicense ;

    /**
     * Args of the last createView call. When it is null, every flag keeps its default.
     */
    protected Bundle savedState ;

    public AboutHomeFragment(ActivityController activity, Bundle args, boolean showLicensing, boolean showGoogle, boolean showLegacy){
        super(activity,args);

        this.showLegacy = showLegacy ;
        this.showLicensing = showLicensing;
        this.showGooglePlayLicense = showGoogle ;
    }

    @Override
    protected void onItemClicked(View v) {
        final Object tag = v.getTag();

        final Bundle args = new Bundle() ;

        // Tags that are not Strings are ignored, so such a click navigates nowhere.
        if(tag instanceof String){
            String target = (String)tag;

            // Only the legacy and licensing targets get an "ac_bst" entry holding the About title;
            // every other target receives an empty Bundle.
            if(target.startsWith("/theme/legacy") || target.startsWith("/theme/licensing")){
                args.putString("ac_bst",app.getText(R.string.theme_help_home_about_title).toString());
            }

            getNavigator().navigate((String)tag,args);
        }
    }

    protected void onDeviceSelected(HelpHomeScreen scr) {

        boolean legacy = showLegacy ;
        boolean licensing = showLicensing ;
        boolean licensingGoogle = showGooglePlayLicense ;

        // These three entries have no constructor flag, so they stay visible unless the bundle
        // holds false under their key.
        boolean security = true ;
        boolean reinit = true ;
        boolean hgDetail = true ;

        // A key overrides only when present. For example, args holding just "bkb_le"=false hide
        // the legacy entry even when showLegacy is true, and every other entry keeps its default.
        if(null != savedState){
            if(savedState.containsKey("bkb_le")){
                legacy = savedState.getBoolean("bkb_le") ;
            }
            if(savedState.containsKey("bkb_li")){
                licensing = savedState.getBoolean("bkb_li") ;
            }
            if(savedState.containsKey("bkb_gl")){
                licensingGoogle = savedState.getBoolean("bkb_gl") ;
            }
            if(savedState.containsKey("bkb_se")){
                security = savedState.getBoolean("bkb_se") ;
            }
            if(savedState.containsKey("bkb_re")){
                reinit = savedState.getBoolean("bkb_re") ;
            }
            if(savedState.containsKey("bkb_su")){
                hgDetail = savedState.getBoolean("bkb_su") ;
            }
        }

        final HelpHomeScreen scrn = scr ;

        // Endpoints

        // Legacy
        if(legacy){
            scrn.addItem(R.string.theme_help_home_about_legacy, "/theme/legacy") ;
        }

        // Licensing
        if(licensing){
            scrn.addItem(R.string.theme_help_home_about_licensing,"/theme/licensing") ;
        }

        // Google Play
        if(licensingGoogle){
            scrn.addItem(R.string.theme_help_home_about_licensing_google_play,"/theme/licences_googleplay_services") ;
        }

        // Security
        if(security){
            scrn.addItem(R.string.theme_help_home_about_security,"/theme/security") ;
        }
        // Reinit
        if(reinit){
            scrn.addItem(R.string.theme_help_home_prefs_reinitialisation,"/theme/reinit") ;
        }

        if(hgDetail){
            scrn.addItem(R.string.theme_help_home_about_support,"/theme/support") ;
        }
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String actionId, Bundle args) {
        return createView(inflater,parent,actionId,args);
    }

    @Override
    public HelpHomeScreen createView(LayoutInflater inflater, ViewGroup parent, String actionId, Bundle args) {

        screen = super.createView(inflater,parent,actionId,args);
        // Must be set before onDeviceSelected runs below, because that method reads it. The parent
        // createView clears the items of a reused screen, so the items added below are not
        // duplicated.
        savedState = args ;

        if(null != screen){

            final BaseToolbarManager tm = obtainDelegate(actionId,args);

            // Items are added first, then the version message below them is filled in from the
            // package information.
            onDeviceSelected((HelpHomeScreen) screen);
            ((HelpHomeScreen) screen).inflateVersion() ;

            tm.setTitleRes(R.string.theme_help_home_about_title);

        }

        return (HelpHomeScreen) screen ;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{
                "/theme/version"
        };
    }

}
