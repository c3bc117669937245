/*
 * Base contract for objects that inflate content under a toolbar and set its title and visibility.
 * The activity and its ThemeActivityHelper are held only through soft references, so subclasses
 * must check get() for null before using them.
 */
package com.welvelia.android.theme.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.theme.common.ThemeHost;
import com.welvelia.android.theme.helper.ThemeActivityHelper;

import java.lang.ref.SoftReference;

public abstract class BaseToolbarManager {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(BaseToolbarManager.class);

    protected final SoftReference<Activity> activityRef;
    protected final SoftReference<ThemeActivityHelper> managerRef;

    public BaseToolbarManager(Activity activity) {
        // Takes the helper from an activity that is a ThemeHost. Otherwise the helper reference
        // holds null.
        this(activity, (activity instanceof ThemeHost) ? ((ThemeHost) activity).getHelper() : null);
    }

    public BaseToolbarManager(Activity activity, ThemeActivityHelper manager) {
        activityRef = new SoftReference<Activity>(activity);
        managerRef = new SoftReference<ThemeActivityHelper>(manager);
    }

    public abstract View inflateView(LayoutInflater inflater, ViewGroup container, int layoutId);

    /**
     * The default has nothing to release. Subclasses that register listeners override it.
     */
    public void onDetach() {
        // Nothing to do
    };

    public abstract void setTitleRes(int titleId);

    public abstract void setTitleText(CharSequence title);

    public abstract void setVisibility(int visibility);

}
