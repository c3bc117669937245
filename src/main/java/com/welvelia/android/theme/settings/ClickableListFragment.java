/*
 * Base for list screens backed by one HelpHomeScreen. createView builds the screen once and routes
 * item clicks to onItemClicked. On later builds it reuses the screen after clearing its items, so
 * subclasses can fill it again. onPageAction drops the screen so that the next build creates a new
 * one. onDetached passes the view to the parent's detach logic and then releases it.
 */
package com.welvelia.android.theme.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;
import com.welvelia.android.theme.common.view.screen.HelpHomeScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Contrat de liste clickable.
 * </p>
 *
 */
public abstract class ClickableListFragment<T extends BaseApplication> extends ThemeScreen {

    private final static Logger log = LoggerFactory.getLogger(ClickableListFragment.class);

    public ClickableListFragment(ActivityController activity, Bundle args){
        super(activity,args);
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String actionId, Bundle args) {
        return PageHost.PageLayout.OUTER ;
    }

    /**
     * Méthode appelée lors du click sur un item.
     * @param item Item sélectionné.
     */
    protected void onItemClicked(View item){
        // Items carry their navigation path as a String tag; any other tag is ignored.
        final Object tag = item.getTag() ;
        if(tag instanceof String){
            getNavigator().navigate((String) tag) ;
        }
    }

    @Override
    public void onDetached(ViewProvider delegate) {
        // The delegate must be a HelpHomeScreen, otherwise the cast throws ClassCastException.
        showView((HelpHomeScreen)delegate);
    }

    @Override
    public void onPageAction(String actionId) {
        super.onPageAction(actionId);
        // Clearing screen after the parent has handled the action makes createView construct a
        // fresh HelpHomeScreen the next time.
        screen = null ;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String actionId, Bundle args) {
        return createView(inflater,parent,actionId,args);
    }

    public void showView(HelpHomeScreen view){
        // The parent detach runs before release, so release is the last call made on the view.
        super.onDetached(view);

        view.release();
    }

    /**
     * Créer la vue.
     */
    public HelpHomeScreen createView(LayoutInflater inflater, ViewGroup parent, String actionId, Bundle args){
        super.buildScreen(inflater,parent,actionId,args);

        final HelpHomeScreen scrn ;
        final BaseToolbarManager tm = obtainDelegate(actionId,args);
        // The toolbar manager goes to the screen only when the screen is first built; a reused
        // screen keeps the manager it was built with.
        if(null == screen){

            // Construction
            scrn = new HelpHomeScreen(activity,inflater,parent,tm);
            scrn.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(v);
                }
            });
            screen = scrn ;
        } else {
            scrn = (HelpHomeScreen) screen ;
            // Clearing here lets subclasses add their items on every build without duplicates.
            scrn.clearItems() ;
        }
        return scrn ;
    }

}
