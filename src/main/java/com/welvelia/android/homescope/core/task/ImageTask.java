/*
 * Makes a command task retryable: a run that plans itself again throws TaskException, which
 * onError keeps from the callback, and computeDelay spaces out the planned runs.
 */
package com.welvelia.android.homescope.core.task;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.command.ResponseCallback;

/**
 * An image load that may be planned again later: retryCount counts the runs already planned
 * again, computeDelay gives the wait of the next run.
 */
public abstract class ImageTask extends CancelableTask<Object, Object> {

    /**
     * Thrown by a run that has planned itself again; it reaches no callback, which waits for that run.
     */
    public static class TaskException extends ServiceException {
        public TaskException(int code) {
            super(code);
        }
    }

    /**
     * Stays 0 until a subclass counts a planned run.
     */
    protected int retryCount = 0;

    public ImageTask(ResponseCallback callback, Object... args) {
        super(callback, args);
    }

    /**
     * A run that has planned itself again (TaskException) reports nothing: the run planned reports.
     */
    @Override
    public void onError(Throwable e) {
        if (!(e instanceof TaskException)) {
            super.onError(e);
        }
    }

    /**
     * The delay doubles with every run already planned again.
     */
    protected int computeDelay(int delay) {
        // The shift is capped at 8: with delay 500, retryCount 3 gives 4000, and any count of 8 or
        // more gives 128000.
        return delay << Math.min(retryCount, 8);
    }
}
