/*
 * Runs a subclass's execute step inside a retry loop and reports the outcome under trackingName.
 * Before each attempt it fetches the session state for requestInfo. HomeCommandException codes
 * -103 and -104 get one more attempt, with the shared state's status changed under its lock. Every
 * other failure is reported and rethrown.
 */
package com.welvelia.android.homescope.network;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.core.task.CancelableTask;
import com.welvelia.android.homescope.util.ThrowableFormatter;

public abstract class RetryTask {
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(RetryTask.class);
	
    /***********************************************************************
     * Tasks use 2 features to handle task execution :
     *   - retry mechanism : a command failing with error -103 or -104
     *   is executed once more.
     *   - event reporter mechanism : send a success or failure event
     *   of the command execution.
     ***********************************************************************/
    protected RetryState                     retryState  = null;
    protected HomescopeApplication           app         = null;
    protected String                         trackingName= null;
    protected CancelableTask.RequestListener requestInfo = null;
    
    public RetryTask( final HomescopeApplication pApp, String pTrackingName, final CancelableTask.RequestListener pRequestInfo ) {
    	app          = pApp;
    	requestInfo  = pRequestInfo;
    	trackingName = pTrackingName;
    }
    
    /**
     * Session state object shared with the API service; status writes here are made while holding
     * its monitor.
     */
    public static class RetryState {
        public int status = 0;
        public boolean flag = false;
        public void reset() {
        	status = 0;
        }
        @Override
        public String toString() {
            return "";
        }
    }

    public abstract boolean execute() throws SfrException;
    
    /**
     * Example: the first attempt fails with -103, so the count becomes 1 and the loop runs again.
     * The second fails with -104, so the count becomes 2, status is set to -3, and the failure is
     * reported and rethrown.
     */
    public final boolean runWithRetry() throws SfrException {
    	int retryCount = 0;
        while (true) {
            try {
                // Fetched on every pass, so a retry works against the state as it stands after the
                // reset below.
                retryState = app.getApiService().getSessionState(requestInfo);
                final boolean flag = execute();
                if( trackingName != null ) {
                    AppReporter.logEvent( app, trackingName, "success", null );
                }
                return flag;
            } catch (HomeCommandException e) {
                if ( e.code == -103 ||
                		e.code == -104 ) { 
                    if (retryState != null) {
                        synchronized (retryState) {
                            // Clearing status to 0 before the retry marks the session for the next
                            // attempt.
                            retryState.status = 0;
                        }
                    }
                    retryCount++;
                    // With a limit of 2, at most two attempts run in total.
                    if (retryCount < 2) {
                        continue;
                    } else if (retryState != null) {
                        synchronized (retryState) {
                            // Status -3 records that the retry was used up.
                            retryState.status = -3;
                        }
                    }
                }
                
                // Reached both after an exhausted retry and for HomeCommandException codes other
                // than -103 and -104.
                AppReporter.logEvent( app, trackingName, "failure", ThrowableFormatter.describe(e) );
                throw e;
            } catch (SfrException e) {
            	if( trackingName != null ) {
                    AppReporter.logEvent( app, trackingName, "failure", ThrowableFormatter.describe(e) );
            	}
                throw e;
            }
        }
    }
}
