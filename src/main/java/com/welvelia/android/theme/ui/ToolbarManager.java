/*
 * Builds a screen by inflating a toolbar frame layout and then inflating the page content into it.
 * The navigation button becomes the drawer toggle when a menu is wanted and the helper has a
 * slider. Otherwise it forwards to the activity as a Home options item, and toolbar menu clicks
 * also go to the activity. onDetach undoes these registrations, and the title and visibility
 * setters act on the toolbar found during inflation.
 */
package com.welvelia.android.theme.ui;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.support.v7.view.menu.ActionMenuItem;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.theme.helper.ThemeActivityHelper;

public class ToolbarManager extends BaseToolbarManager {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ToolbarManager.class);

    protected Toolbar toolbar;
    protected ThemeActivityHelper.DrawerToggleWrapper menuListener;
    /**
     * Frame layout that wraps the content. Subclasses overwrite it after construction, as
     * AppBarToolbarManager does.
     */
    protected int layoutId;

    public ToolbarManager(Activity activity, ThemeActivityHelper delegate) {
        super(activity, delegate);
        initToolbarLayout();
    }

    private void initToolbarLayout() {
        layoutId = R.layout.theme_toolbar_manager;
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, int layoutId) {
        return inflateToolbarView(inflater, container, layoutId, true);
    }

    public View inflateToolbarView(LayoutInflater inflater, ViewGroup container, int layoutId, boolean menu) {
        // The frame is inflated from the field, not the parameter. The parameter names the content
        // layout that is added below.
        View view = inflater.inflate(this.layoutId, container, false);

        View toolbar = view.findViewById(R.id.theme_toolbar);
        this.toolbar = (Toolbar) toolbar;

        // The content is attached directly to the frame root, so the frame must be a ViewGroup.
        inflater.inflate(layoutId, (ViewGroup) view, true);

        ThemeActivityHelper helper = managerRef.get();

        // If the helper is gone or has no slider, the else branch runs and menuListener stays
        // null, so onDetach has nothing to remove.
        if (menu && (helper != null) && helper.isSliderEnabled()) {
            menuListener = helper.createDrawerToggle(this.toolbar);
            helper.addDrawerListener(menuListener);
        } else {
            final Activity activity = activityRef.get();
            if ((this.toolbar != null) && (activity != null)) {

                this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    // A synthetic item with id android.R.id.home, so the activity handles the
                    // navigation click as its Home action.
                    final MenuItem menuItem = new ActionMenuItem(activity, 0, android.R.id.home, 0, 0, "");

                    @Override
                    public void onClick(View v) {
                        activity.onOptionsItemSelected(menuItem);
                    };
                });

                this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        return activity.onOptionsItemSelected(menuItem);
                    };
                });
            }
        }
        return view;
    }

    @Override
    public void onDetach() {
        ThemeActivityHelper helper = managerRef.get();
        if ((helper != null) && (menuListener != null)) {
            helper.removeDrawerListener(menuListener);
        }
        // The listeners are cleared so the toolbar stops calling into the activity after detach.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(null);
            toolbar.setOnMenuItemClickListener(null);
        }
    }

    @Override
    public void setTitleRes(int titleId) {
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    @Override
    public void setTitleText(CharSequence title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (toolbar != null) {
            toolbar.setVisibility(visibility);
        }
    }

}
