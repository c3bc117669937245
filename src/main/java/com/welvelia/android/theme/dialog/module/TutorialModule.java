/*
 * Module that starts a license load when the manager is in background mode and blocks its execute
 * step until the load reports back or the wait bound passes. Success, failure and completion each
 * wake the waiting thread, so they all end the wait the same way. Init and complete do nothing.
 */
package com.welvelia.android.theme.dialog.module;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleException;
import com.welvelia.android.theme.common.view.data.TutorialData;
import com.welvelia.android.theme.content.loader.LicenseLoader;
import com.welvelia.android.theme.content.loader.ThemeContentLoader.TutorialCallback;

public class TutorialModule extends Module {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(TutorialModule.class);
    
    public TutorialModule(String label) {
        super(ModuleId.APPLICATION_MODULE, 1, label, null);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean checkPrecondition() throws ModuleException {
        // The module runs only in background mode; otherwise the precondition fails.
        return getManager().isBackgroundMode();
    }
    
    /** {@inheritDoc} */
    @Override
    public void init() {
        // Nothing
    }
    
    @Override
    public void execute() {
        // Result data is ignored; every outcome only releases the wait below.
        TutorialCallback callback = new TutorialCallback() {
            
            @Override
            public void onFailure() {
                wakeWaiters();
            }
            
            @Override
            public void onLoaded(List<TutorialData> tutorial) {
                wakeWaiters();
            }
            
            @Override
            public void onCompleted() {
                wakeWaiters();
            }
        };
        
        LicenseLoader loader = new LicenseLoader(getManager().getContext());
        loader.loadLicense(callback);
        
        // Called after loadLicense, so the load has already started; 20000 bounds the wait if no
        // callback arrives.
        waitFor(20000L);
        
    }
    
    @Override
    public void complete() {
        // Nothing
        
    }
    
}
