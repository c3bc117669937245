package com.welvelia.android.theme.content.loader;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for loading license content. The work is handed to a ThemeContentLoader built on the
 * stored context.
 */
public class LicenseLoader {

    private static final Logger log = LoggerFactory.getLogger(LicenseLoader.class) ;

    protected final Context context ;

    public LicenseLoader(Context context){
        this.context = context ;
    }

    /**
     * Creates a new ThemeContentLoader on every call. The callback goes straight to
     * refreshTutorials, so it has that method's TutorialCallback type.
     */
    public void loadLicense(ThemeContentLoader.TutorialCallback callback){
        new ThemeContentLoader(context).refreshTutorials(callback);
    }

}
