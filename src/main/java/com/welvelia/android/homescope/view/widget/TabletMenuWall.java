/*
 * A wall sized for tablets. Item width, height and spacing come from tablet dimension resources,
 * and scrolling is vertical only. It fills the width of a LinearLayout parent at the height given
 * by camera_wall_h and sits at the bottom. forceSelection lets callers trigger the base wall's
 * selection and redraw on demand.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welvelia.android.wall.SfrWallView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * Menu wall with modified padding, element size, etc... for tablets
 */
public class TabletMenuWall extends SfrWallView {

    private static final Logger log = LoggerFactory.getLogger(TabletMenuWall.class);

    public TabletMenuWall(Context context) {
        // Both shorter constructors chain here with null attributes and style 0, so every instance
        // gets the same tablet setup.
        this(context, null, 0);
    }

    public TabletMenuWall(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabletMenuWall(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        setMainViewWidth(getResources().getDimensionPixelSize(R.dimen.tablet_home_wall_item_w));
        setMainViewHeight(getResources().getDimensionPixelSize(R.dimen.tablet_home_wall_item_h));
        setHorizontalPadding(getResources().getDimensionPixelSize(R.dimen.tablet_home_wall_spacing));
        setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        setVerticalScrollingEnabled(true);
        setHorizontalScrollingEnabled(false);
        setFocusable(true);

        // The height comes from the camera_wall_h dimension, not from the tablet item dimensions.
        // The parent must be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.camera_wall_h));
        layoutParams.gravity = Gravity.BOTTOM;
        setLayoutParams(layoutParams);
    }

    /**
     * Selects the cell at the current scroll position at once, notifying the selection listener
     * if it moved, and redraws the wall.
     */
    public void forceSelection() {
        onEmpty();
        invalidate();
    }
}
