package com.welvelia.android.homescope.core.task;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.command.ResponseCallback;

/**
 * An image load that may be planned again later: retryCount counts the runs already planned
 * again, computeDelay gives the wait of the next run.
 */
public abstract class ImageTask extends CancelableTask<Object, Object> {

    /**
     * Thrown by a run that has planned itself again; the callback keeps waiting for that run.
     */
    public static class TaskException extends ServiceException {
        public TaskException(int code) {
            super(code);
        }
    }

    protected int retryCount = 0;

    public ImageTask(ResponseCallback callback, Object... args) {
        super(callback, args);
    }

    /**
     * The delay doubles with every run already planned again.
     */
    protected int computeDelay(int delay) {
        return delay << Math.min(retryCount, 8);
    }
}
