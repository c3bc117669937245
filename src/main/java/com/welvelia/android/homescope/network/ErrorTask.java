/*
 * Treats any reply it checks as a server error.
 */
package com.welvelia.android.homescope.network;

import android.text.TextUtils;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.error.ServerErrorException;

public class ErrorTask extends StatusHandler {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ErrorTask.class);
    
    @Override
    protected boolean checkError( final String hashCode, final String token ) throws ServiceException {
        // Always throws, using the description text when it is non-empty and the status otherwise,
        // so the flags are parsed from whichever is present.
        throw new ServerErrorException(TextUtils.isEmpty(description) ? status : description);
    }
}
