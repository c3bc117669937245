/*
 * Alert result listener that lets startup continue after channel registration fails.
 */
package com.welvelia.android.theme.dialog.module.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welvelia.android.manager.ApplicationManager;
import com.welvelia.android.applicationmanager.init.AlertModule;
import com.welvelia.android.module.event.listener.ResultAdapter;
import com.welvelia.android.theme.dialog.ThemeDialog;

public class ConnectionEventHandler extends ResultAdapter {
    
    private static final Logger log = LoggerFactory.getLogger(ConnectionEventHandler.class);
    
    protected final ThemeDialog dialog;
    
    protected final ApplicationManager session;
    
    public ConnectionEventHandler(ThemeDialog dialog, ApplicationManager session) {
        this.dialog = dialog;
        this.session = session;
    }
    
    /** {@inheritDoc} */
    @Override
    public void onResult(AlertModule.AlertError result) {
        // The error value is ignored: any result posts the same continue event to the session, and
        // no dialog is shown.
        session.postModuleEvent(AlertModule.CHANNELS_REGISTRATION_FAILED_CONTINUE);
    }
}
