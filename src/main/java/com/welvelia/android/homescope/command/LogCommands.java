/*
 * Runs three background jobs around the locally stored log history: fetching logs from the web
 * service and replacing the stored copy, loading every stored entry, and loading only the latest
 * one. Each queue method wraps its work in a CancelableTask, hands it to the application's task
 * scheduler with the given priority and delay, and returns the task as its lifecycle handle. The
 * fetch runs inside a RetryTask that posts to a URL built from resolved keys. It passes the reply
 * to a LogsXmlHandler built around a LogListener, whose callback rewrites the history table in one
 * transaction.
 */
package com.welvelia.android.homescope.command;

import android.app.Application;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.database.DatabaseHelper;
import com.welvelia.android.homescope.database.HistoryDao;
import com.welvelia.android.homescope.error.CodedException;
import com.welvelia.android.homescope.listeners.JsonListListener;
import com.welvelia.android.homescope.model.Home;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.network.LogsXmlHandler;
import com.welvelia.android.homescope.network.RetryTask;
import com.welvelia.android.homescope.core.task.CancelableTask;
import com.welvelia.android.homescope.util.KeyResolver;
import com.welvelia.android.task.TaskTypes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LogCommands extends BaseHttpService {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(LogCommands.class);

    public LogCommands(Application application) {
        super(application);
    }

    public TaskTypes.Lifecycle queueLogFetch(int priority, int delay, ResponseCallback callback, Object... cancelTag) {
        final CancelableTask job = new CancelableTask(callback, cancelTag) {
            @Override
            public boolean execute() throws SfrException {
                fetchLogs(listener);
                return true;
            }
        };
        // Scheduling happens before the return, so the returned handle may already be running when
        // the caller gets it.
        application.getTaskScheduler().schedule(job, priority, delay);
        return job;
    }

    protected List<Home> readLogEntries() {
        DatabaseHelper helper = application.getHomeDatabase();
        // A missing database yields an empty list instead of null.
        return helper == null ? new ArrayList<Home>() : new HistoryDao(helper).getAll();
    }

    protected boolean fetchLogs(CancelableTask.RequestListener requestListener) throws SfrException {
        // The request lives in the anonymous RetryTask's execute, and the boolean from
        // runWithRetry is passed straight back to the caller.
        return new RetryTask(application, "ws_home_getlog", requestListener) {

            @Override
            public boolean execute() throws ServiceException {

                // The account flags are read again on every attempt, so a change between retries
                // picks the matching URL template.
                StateFlags flags = LogCommands.this.application.getApiService().getHomeData();
                // Target location
                final int maxEntries = 25;
                String webServiceUrl;
                // The homescope-account flag chooses between two url templates. Both are appended to the same base and
                // both receive maxEntries (25) through String.format, so each template must take
                // an integer as its first argument.
                if (flags.isHomescopeAccount()) {
                    webServiceUrl = KeyResolver.resolveKey("BU")
                            + String.format(
                            KeyResolver.resolveKey("HLHU"),
                            maxEntries);
                } else {
                    webServiceUrl = KeyResolver.resolveKey("BU")
                            + String.format(
                            KeyResolver.resolveKey("HLU"),
                            maxEntries);
                }

                // Request / response
                LogListener logListener = new LogListener();
                // The handler is wired to this class's LogListener, so parsed entries reach the
                // database through onListLoaded.
                LogsXmlHandler xmlHandler = new LogsXmlHandler(logListener);

                // Prepare network request
                ErrorInfo errInfo = new ErrorInfo(21);

                // Execute request
                return LogCommands.this.postBytesTracked(webServiceUrl, null, xmlHandler, requestListener, errInfo);
            }
        }.runWithRetry();

    }

    public TaskTypes.Lifecycle queueLogLoad(int priority, int delay, ResponseCallback callback, Object... cancelTag) {
        final CancelableTask job = new CancelableTask(callback, cancelTag) {
            @Override
            public boolean execute() throws ServiceException {
                // The list from readLogEntries becomes the task result, and it is empty rather
                // than null when no database exists.
                result = readLogEntries();
                return true;
            }
        };
        application.getTaskScheduler().schedule(job, priority, delay);
        return job;
    }

    protected Home loadLatestLog() {
        DatabaseHelper helper = application.getHomeDatabase();
        // Returns null both when the database is missing and when getLatest finds nothing; the
        // camera log check treats both cases the same way.
        return helper == null ? null : new HistoryDao(helper).getLatest();
    }

    public TaskTypes.Lifecycle queueCameraLogCheck(int priority, int delay, ResponseCallback callback, Object... cancelTag) {
        final CancelableTask job = new CancelableTask(callback, cancelTag) {
            @Override
            public boolean execute() throws ServiceException {
                Home latest = loadLatestLog();
                if (latest == null) {
                    // An empty history is not always an error: if dispatchCode(8) returns true the
                    // job succeeds with a null result; otherwise it fails with CodedException
                    // -108.
                    if (dispatchCode(8)) {
                        result = null;
                    } else {
                        throw new CodedException(-108);
                    }
                } else {
                    result = latest;
                }
                return true;
            }
        };
        application.getTaskScheduler().schedule(job, priority, delay);
        return job;
    }

    /**
     * Replaces the whole stored history with the received list. A null list leaves the database
     * untouched, while an empty list clears it.
     */
    public class LogListener implements JsonListListener {
        @Override
        public void onListLoaded(List<JSONObject> list) throws ServiceException {
            if (list != null) {
                DatabaseHelper helper = application.getHomeDatabase();
                if (helper == null) {
                    // Throws ServiceException -3 before any row is touched when no database
                    // exists.
                    throw new ServiceException(-3);
                }

                HistoryDao dao = new HistoryDao(helper);
                // Deleting the old rows and saving the new ones are grouped in a single
                // runInTransaction call, in that order, so the saved list ends up as the whole
                // history.
                helper.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        dao.deleteAll();
                        for (JSONObject content : list) {
                            dao.save(content);
                        }
                    }
                });
            }
        }
    }

}
