/*
 * Maps two recording-specific tokens to HomeCommandException codes and passes every other token to
 * the inherited check.
 */
package com.welvelia.android.homescope.network;

import com.welvelia.android.common.error.ServiceException;

public class RecordStatusTask extends StatusHandler {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger( RecordStatusTask.class );
    
    private static final int ALREADY_STOPPED_HASH  = "ALREADY_STOPPED".hashCode();
    private static final int FAILED_TO_RECORD_HASH = "FAILED_TO_RECORD".hashCode();
    
    @Override
    protected boolean checkError( final String hashCode, final String token ) throws ServiceException {
        // ALREADY_STOPPED throws -134 and FAILED_TO_RECORD throws -133. A null token, or any other
        // token, goes to super.checkError, which decides its return value.
        if( token != null && token.hashCode()==ALREADY_STOPPED_HASH ) {
            throw new HomeCommandException(-134);
        }
        else if( token != null && token.hashCode()==FAILED_TO_RECORD_HASH ) {
            throw new HomeCommandException(-133);
        }
        else {
            return super.checkError( hashCode, token );
        }
    }
}
