/*
 * Wraps one inflated or existing view as a screen and reports its detachment from the window to a
 * DetachListener. Every public constructor ends in the private view constructor, which registers
 * the screen as the view's attach-state listener; the inflater variants first ask the toolbar
 * manager to inflate the layout. A detach is reported only while the screen is not marked
 * finished, notification is switched on with setNotifyOnDetach and a listener is set. Subclasses
 * call super.release() and then drop their own listeners.
 */
package com.welvelia.android.theme.common.view.screen;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.c.screen.StateSaver;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.ui.BasicToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseScreen<Screen extends ViewProvider> implements View.OnAttachStateChangeListener, StateSaver, ViewProvider {

    private static final Logger LOG = LoggerFactory.getLogger(BaseScreen.class);

    protected final Activity activity;
    protected final View view;
    protected final BaseToolbarManager themeController;
    protected DetachListener<BaseScreen<Screen>> listener = null;
    protected boolean finished = false;
    protected boolean notifyOnDetach = false;
    // true when the controller was created by this screen and must be released with it
    protected final boolean ownsController;

    /**
     * Builds its own BasicToolbarManager, so ownsController is true and release() calls onDetach
     * on it.
     */
    public BaseScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, int layoutId) {
        this(activity, inflater, parent, layoutId, new BasicToolbarManager(activity), true);
    }

    public BaseScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, int layoutId, BaseToolbarManager themeController) {
        this(activity, inflater, parent, layoutId, themeController, false);
    }

    private BaseScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, int layoutId, BaseToolbarManager themeController, boolean ownsController) {
        this(activity, themeController.inflateView(inflater, parent, layoutId), themeController, ownsController);
    }

    /**
     * Takes a view that already exists; the controller is treated as borrowed, so release() leaves
     * it alone.
     */
    protected BaseScreen(Activity activity, View view, BaseToolbarManager themeController) {
        this(activity, view, themeController, false);
    }

    private BaseScreen(Activity activity, View view, BaseToolbarManager themeController, boolean ownsController) {
        this.activity = activity;
        this.themeController = themeController;
        this.ownsController = ownsController;
        this.view = view;
        this.view.addOnAttachStateChangeListener(this);
    }

    /**
     * Nothing here clears the flag again, so once it is set, later detaches are never reported.
     */
    public final void markFinished() {
        finished = true;
    }

    @Override
    public final View getView() {
        return view;
    }

    public void setListener(DetachListener<BaseScreen<Screen>> listener) {
        this.listener = listener;
    }

    @Override
    public void restoreState(Bundle inState) {
        // to override if needed
    }

    @Override
    public void saveState(Bundle outState) {
        // to override if needed
    }

    public final void setNotifyOnDetach(boolean notify) {
        notifyOnDetach = notify;
    }

    @Override
    public void onViewAttachedToWindow(View v) {

    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // All three conditions must hold; because notifyOnDetach starts false, a new screen stays
        // silent until it is enabled.
        if (!finished && notifyOnDetach && listener != null) {
            listener.onDetached(this);
        }
    }

    /**
     * Removing the attach-state listener and nulling the detach listener means a detach after
     * release no longer reaches onDetached.
     */
    public void release() {
        if (ownsController) {
            themeController.onDetach();
        }
        this.view.removeOnAttachStateChangeListener(this);
        listener = null;
    }

    public interface DetachListener<Screen extends ViewProvider> {
        public void onDetached(Screen screen);
    }
}
