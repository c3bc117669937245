/*
 * Declares a LinearLayout that adds only the two-argument constructor used by layout inflation,
 * passing both arguments straight to the parent.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linear layout of the theme, the base of the app's list views declared in layouts.
 */
public class SFRLinearLayout extends LinearLayout {

    public SFRLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
