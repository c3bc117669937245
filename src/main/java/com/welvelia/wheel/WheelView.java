/*
 * Builds one fixed CarouselConfig and applies it from the constructor, so every wheel inflated
 * from a layout is set up before first use. The settings are fixed at build time and never read
 * from attributes. The wheel shows five items 36 degrees apart, no wrap and no faded edges, and
 * keeps 90 percent of the fling speed per frame.
 */
package com.welvelia.wheel;

import android.content.Context;
import android.util.AttributeSet;

import com.welvelia.carousel.CarouselView;

/**
 * The domain selector wheel inflated from layouts: a carousel of the adapter's icons laid on the
 * upper half of a ring, the selected one on top.
 */
public class WheelView extends CarouselView {

    /** Degrees between two items on the ring. */
    private static final int ANGLE_PER_ITEM = 36;
    /** Items drawn at once: the selected one and two on each side. */
    private static final int VISIBLE_COUNT = 5;
    /** Share of the fling velocity kept at each frame. */
    private static final float FRICTION = 0.9F;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyConfig(createConfig());
    }

    private static CarouselConfig createConfig() {
        final CarouselConfig config = new CarouselConfig();
        config.highQuality = true;
        config.innerSize = 0;
        // Two more than the visible count: 5 + 2 = 7 cached items.
        config.cacheSize = VISIBLE_COUNT + 2;
        config.friction = FRICTION;
        config.anglePerItem = ANGLE_PER_ITEM;
        config.visibleCount = VISIBLE_COUNT;
        config.wrap = false;
        config.fadeEdges = false;
        return config;
    }
}
