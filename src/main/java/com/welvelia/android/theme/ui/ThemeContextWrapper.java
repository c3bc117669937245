/*
 * Context wrapper whose layout inflater service is a ThemeLayoutInflater, so views inflated
 * through it get the theme font. It also offers a static helper that applies the font to a single
 * view created outside that inflater.
 */
package com.welvelia.android.theme.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class ThemeContextWrapper extends ContextWrapper {
    @SuppressWarnings("unused")
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ThemeContextWrapper.class);

    private ThemeLayoutInflater inflater;

    protected ThemeContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context base) {
        return new ThemeContextWrapper(base);
    }

    /**
     * The view argument is passed to createFontView's parent parameter, which that method ignores.
     * The font is applied to contentView.
     */
    public static View createViewWithFont(Activity parent, View view, View contentView, String name, Context context, AttributeSet attrs) {
        return getThemeInflater(parent).createFontView(view, contentView, name, context, attrs);
    }

    private static ThemeLayoutInflater getThemeInflater(Activity parent) {
        final ThemeLayoutInflater inflater;
        if (!(parent.getLayoutInflater() instanceof ThemeLayoutInflater)) {
            // When the activity's inflater is not a theme inflater, a new wrapper is built on each
            // call and is not stored on the activity.
            inflater = new ThemeLayoutInflater(parent.getLayoutInflater(), parent, false);
        } else {
            inflater = (ThemeLayoutInflater) parent.getLayoutInflater();
        }

        return inflater;
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            // Created once per wrapper and reused for every later lookup.
            if (inflater == null) {
                inflater = new ThemeLayoutInflater(LayoutInflater.from(getBaseContext()), this, false);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }
}
