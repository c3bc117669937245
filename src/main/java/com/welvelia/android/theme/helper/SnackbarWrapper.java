/*
 * Creates a Snackbar whose message and action views get the theme fonts, and exposes only
 * setAction and show on it.
 */
package com.welvelia.android.theme.helper;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Application du FontHelper sur les Snackbar.
 */
public class SnackbarWrapper {
    /**
     * Logger
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SnackbarWrapper.class);

    protected final Snackbar snackbar;

    private SnackbarWrapper(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    /**
     * Resolves the text resource, then delegates to the CharSequence overload so both paths style
     * the views the same way.
     */
    public static SnackbarWrapper make(View view, int resId, final int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    public static SnackbarWrapper make(View view, CharSequence text, final int duration) {
        final Snackbar snackbar = Snackbar.make(view, text, duration);
        final TextView textView = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        // A fresh ThemeTextStyle has no font and textStyle -1, so applyTo loads font entry 0 and
        // applies it with fake bold and skew turned off.
        if (textView != null) {
            (new FontHelper.ThemeTextStyle()).applyTo(view.getContext(), textView);
        }
        final Button button = (Button) snackbar.getView().findViewById(android.support.design.R.id.snackbar_action);
        if (button != null) {
            (new FontHelper.ThemeTextStyle()).applyTo(view.getContext(), button);
        }
        return new SnackbarWrapper(snackbar);
    }

    /**
     * Returns this so calls can chain, for example make(...).setAction(...).show().
     */
    public SnackbarWrapper setAction(int resId, View.OnClickListener listener) {
        snackbar.setAction(resId, listener);
        return this;
    }

    public void show() {
        snackbar.show();
    }
}
