package com.welvelia.android.b.c.screen;

import android.os.Bundle;

/**
 * Interface for state saving
 */

public interface StateSaver {

    /**
     * Initialize the current screen with saved
     * arguments
     * 
     * @param savedState
     *            Saved state for the controller
     */
    void restoreState(Bundle savedState);

    /**
     * Save the arguments for the screen
     * 
     * @param savedState
     *            Saved state for the controller
     */
    void saveState(Bundle savedState);
    
}
