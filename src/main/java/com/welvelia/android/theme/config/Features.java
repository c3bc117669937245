package com.welvelia.android.theme.config;

/**
 * List of boolean flags
 */
public class Features {
    /**
     * Each flag is parsed from a literal, so it is always false.
     */
    public static final boolean flagOne = Boolean.parseBoolean("false");
    public static final boolean flagTwo = Boolean.parseBoolean("false");
    public static final boolean flagThree = Boolean.parseBoolean("false");
    /**
     * Debug traces of the theme layer, off like the flags above.
     */
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final boolean debugEnabled = DEBUG;
}
