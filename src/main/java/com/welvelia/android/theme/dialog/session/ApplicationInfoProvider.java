/*
 * Module provider that reports identity and version data from the BaseApplication and contributes
 * no modules.
 */
package com.welvelia.android.theme.dialog.session;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.manager.ApplicationManager;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleProvider;
import com.welvelia.android.theme.dialog.ThemeDialog;

/**
 * Supplies the application id, application key, version name and version code, all read straight
 * from the application on each call.
 */
public class ApplicationInfoProvider implements ModuleProvider {
    
    private static final Logger log = LoggerFactory.getLogger(ApplicationInfoProvider.class);
    
    /**
     * Source of every identity and version value; nothing is cached here, so each call reads the
     * application again.
     */
    protected final BaseApplication application;
    
    protected final ThemeDialog dialog;
    
    public ApplicationInfoProvider(BaseApplication application, ThemeDialog dialog) {
        this.application = application;
        this.dialog = dialog;
    }
    
    /** {@inheritDoc} */
    @Override
    public String getApplicationId() {
        return application.getApplicationId();
    }
    
    /** {@inheritDoc} */
    @Override
    public List<Module> listModules(ApplicationManager applicationManager) {
        // Returns a new empty list on each call, so this provider adds no modules and callers can
        // change the list without affecting later calls.
        List<Module> modules = new ArrayList<Module>();
        return modules;
    }
    
    /** {@inheritDoc} */
    @Override
    public String getApplicationKey() {
        return application.getApplicationKey();
    }
    
    /** {@inheritDoc} */
    @Override
    public String getVersionName() {
        return application.getVersionName();
    }
    
    /** {@inheritDoc} */
    @Override
    public int getVersionCode() {
        return application.getVersionCode();
    }
    
}
