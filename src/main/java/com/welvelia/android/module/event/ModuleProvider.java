package com.welvelia.android.module.event;

import com.welvelia.android.manager.ApplicationManager;
import com.welvelia.android.sea.appinfo.AppInfo;

import java.util.List;

/**
 * Module provider for the application manager.
 */
public interface ModuleProvider extends AppInfo {

    /**
     * List the modules provided for the given manager
     *
     * @param manager parent manager
     *
     * @return list of modules
     */
    List<Module> listModules(ApplicationManager manager);

}
