/*
 * A RelativeLayout that keeps its own checked flag, exposes it as android's state_checked drawable
 * state so background selectors can react, and copies every change to its direct Checkable
 * children. Changes go through setChecked, and toggle calls it too; a real change calls
 * refreshDrawableState, which rebuilds the state array through onCreateDrawableState.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private boolean checked                               = false;
    /**
     * Holds one entry, which is merged into the drawable state while the layout is checked.
     */
    private static final int[] CHECKED_STATE_SET          = {
            android.R.attr.state_checked
    };

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot leaves room for mergeDrawableStates to append state_checked without
        // overflowing the array the parent allocates.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value again does nothing: children are left alone and the drawable
        // state is not refreshed.
        if (this.checked != checked) {
            this.checked = checked;

            // set the checked flag to all Checkable children
            final int childCount = getChildCount();
            // Only direct children are visited, so Checkable views nested deeper are not updated.
            for (int i = 0; i < childCount; ++i) {
                final View childId = getChildAt(i);
                if (childId instanceof Checkable) {
                    ((Checkable) childId).setChecked(checked);
                }
            }

            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

}
