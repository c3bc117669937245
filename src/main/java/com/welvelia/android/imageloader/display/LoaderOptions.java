package com.welvelia.android.imageloader.display;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds loading options.
 *
 */
public class LoaderOptions {

    /**
     * Defaults to true when the no-argument constructor is used.
     */
    private final boolean enabled;

    private static final Logger LOG = LoggerFactory.getLogger(LoaderOptions.class);

    /**
     * Creates an option instance.
     */
    public LoaderOptions() {
        this(true);
    }

    /**
     * Creates an option instance.
     *
     * @param enabled the option flag.
     */
    public LoaderOptions(boolean enabled) {
        this.enabled = enabled;
    }

}
