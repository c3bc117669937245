/*
 * Toolbar manager that reuses the toolbar already held by the activity's ThemeActivityHelper
 * instead of inflating one. It forwards title and visibility calls to that toolbar.
 */
package com.welvelia.android.theme.ui;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.theme.helper.ThemeActivityHelper;

public class BasicToolbarManager extends BaseToolbarManager {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(BasicToolbarManager.class);

    protected Toolbar toolbar;

    public BasicToolbarManager(Activity activity) {
        super(activity);
        initToolbar();
    }

    public BasicToolbarManager(Activity activity, ThemeActivityHelper delegate) {
        super(activity, delegate);
        initToolbar();
    }

    public void initToolbar() {
        // If the helper is absent or its soft reference was cleared, toolbar stays null and every
        // setter below does nothing. Calling this again retries the lookup.
        ThemeActivityHelper helper = managerRef.get();
        if (helper != null) {
            toolbar = helper.getToolbar();
        }
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, int layoutId) {
        // The content is inflated without being attached, so the caller must add it to container.
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDetach() {
        // Nothing to unregister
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
