package com.welvelia.android.b.c.screen;

import com.welvelia.android.app.PageHost;

/**
 * Interface for a screen factory class able to build new screens
 * upon demand (instead of hardcoding all existing values in a simple
 * map).
 */
public interface ScreenFactory {

    /**
     * Create the screen linked to the parameter id.
     * 
     * @param id
     *            The id of the screen
     * @return The corresponding mapped screen
     */
    PageHost createScreen(String id);
}
