/*
 * Wraps a command-service job for the task scheduler and adds cancellation. call() runs execute()
 * unless the task is already cancelled, and onFinish and onError turn the outcome into a callback
 * call with the stored args. cancel() sets the volatile cancelled flag, which both outcome paths
 * read. It also aborts the request through the shared RequestListener, whose connection and stream
 * fields the running request fills in.
 */
package com.welvelia.android.homescope.core.task;

import java.io.InputStream;
import java.net.HttpURLConnection;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.task.TaskTypes;

/**
 * A job of a command service, run by the application's TaskScheduler: execute() runs on a worker
 * thread, its outcome goes to the ResponseCallback (onSuccess(result, args) or onError(error, args))
 * on the scheduler's handler thread. onStart() is the scheduler's cancel hook: it aborts the
 * request in progress and no outcome is delivered afterwards.
 *
 * @param <P> type of the extra arguments handed back to the callback
 * @param <R> type of the result
 */
public abstract class CancelableTask<P, R> implements TaskTypes.Work {

    /**
     * What a running request exposes so that it can be aborted: the open connection and the
     * response stream being read.
     */
    public static class RequestListener {
        public volatile HttpURLConnection connection;
        public volatile InputStream stream;

        /**
         * Closes the stream and drops the connection, so a blocked read ends at once.
         */
        public void abort() {
            // Each field is copied to a local once, so a value another thread clears between the
            // null test and the call cannot cause a NullPointerException.
            final InputStream in = stream;
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // already closed
                }
            }
            final HttpURLConnection c = connection;
            if (c != null) {
                try {
                    c.disconnect();
                } catch (Exception e) {
                    // already closed
                }
            }
        }
    }

    protected final ResponseCallback callback;
    protected final P[] args;
    protected final RequestListener listener = new RequestListener();
    protected R result;
    /**
     * Written by cancel() and read on the worker and handler threads, hence volatile.
     */
    protected volatile boolean cancelled = false;
    private TaskTypes.ProgressListener<Integer> progressListener;

    public CancelableTask(ResponseCallback callback, P... args) {
        this.callback = callback;
        this.args = args;
    }

    public CancelableTask(ResponseCallback callback) {
        // args is null here and reaches the callback as a null Object[].
        this(callback, (P[]) null);
    }

    /**
     * The work itself; true means success, false a failure without an exception.
     */
    public abstract boolean execute() throws SfrException;

    @Override
    public boolean call() throws Exception {
        // A task cancelled before it runs skips execute() entirely.
        if (cancelled) {
            return false;
        }
        return execute();
    }

    /**
     * Stops this task: the request in progress is aborted and no outcome reaches the callback.
     */
    public void cancel() {
        cancelled = true;
        listener.abort();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void onStart() {
        cancel();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onFinish() {
        // result is whatever execute() stored, or null if it stored nothing.
        if (!cancelled && callback != null) {
            callback.onSuccess(result, (Object[]) args);
        }
    }

    @Override
    public void onError(Throwable e) {
        if (cancelled || callback == null) {
            return;
        }
        final ServiceException error;
        // A null throwable is passed on as a null error, and a ServiceException is passed on
        // unchanged.
        if (e == null || e instanceof ServiceException) {
            error = (ServiceException) e;
        } else if (e instanceof SfrException) {
            // Any other coded exception keeps its code and message and becomes the cause.
            error = new ServiceException(((SfrException) e).getCode(), (Exception) e, e.getMessage());
        } else {
            // Anything else gets NO_ERROR_CODE and its toString as message; an Error is not an
            // Exception, so it is not kept as the cause.
            error = new ServiceException(SfrException.NO_ERROR_CODE, e instanceof Exception ? (Exception) e : null, String.valueOf(e));
        }
        callback.onError(error, (Object[]) args);
    }

    @Override
    public void setProgressListener(TaskTypes.ProgressListener<Integer> listener) {
        this.progressListener = listener;
    }
}
