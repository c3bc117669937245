/*
 * Runs home record requests as tasks on the application's task scheduler and keeps the home
 * database's record table in step with the server. Each public request method wraps one step in a
 * cancelable task, schedules it with the caller's priority and flags, and returns the task.
 * Network steps go through a RetryTask whose execute posts to a URL built from KeyResolver values.
 * List responses pass through a RecordListHandler into a listener that writes the records inside
 * one transaction. Local reads and writes use a RecordDao built on the application's home
 * database, and a missing database is handled differently in each method.
 */
package com.welvelia.android.homescope.command;

import android.app.Application;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.task.TaskTypes;
import com.welvelia.android.homescope.database.DatabaseHelper;
import com.welvelia.android.homescope.database.RecordDao;
import com.welvelia.android.homescope.listeners.JsonListListener;
import com.welvelia.android.homescope.model.Recording;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.network.HomeCommandException;
import com.welvelia.android.homescope.network.RecordListHandler;
import com.welvelia.android.homescope.network.RetryTask;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.core.task.CancelableTask;
import com.welvelia.android.homescope.core.task.CancelableTask.RequestListener;
import com.welvelia.android.homescope.error.CodedException;
import com.welvelia.android.homescope.util.KeyResolver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides home record requests, each one run as a task on the application's thread pool.
 */
public class HomeService extends BaseHttpService {

    private static final Logger log = LoggerFactory.getLogger(HomeService.class);

    public HomeService(Application app) {
        super(app);
    }

    /**
     * The task's execute hands its own listener to fetchRecordingList, so network progress and
     * errors are reported through the callback given here. The scheduled task is returned as its
     * lifecycle handle.
     */
    public TaskTypes.Lifecycle requestRecordingList(int priority, int flags,
                                           ResponseCallback cb, Object... args) {
        CancelableTask<Object, List<JSONObject>> task = new CancelableTask<Object, List<JSONObject>>(cb, args) {
            @Override
            public boolean execute() throws SfrException {
                // This task returns true whatever fetchRecordingList returns. Errors reach the caller
                // as a thrown SfrException.
                fetchRecordingList(listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, flags);
        return task;
    }

    /**
     * recordId is final so the anonymous task can capture it. The task runs deleteRecord later on
     * the scheduler.
     */
    public TaskTypes.Lifecycle requestRecordDelete(final long recordId, int priority,
                                                   int flags, ResponseCallback cb, Object... args) {
        CancelableTask<Object, Boolean> task = new CancelableTask<Object, Boolean>(cb, args) {
            @Override
            public boolean execute() throws SfrException {
                deleteRecord(recordId, listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, flags);
        return task;
    }

    /**
     * Returns an empty list rather than null when the home database is unavailable, so a
     * requestItems callback never receives a null list.
     */
    protected List<Recording> loadItems() {
        DatabaseHelper databaseHelper = application.getHomeDatabase();
        if (databaseHelper == null) {
            return new ArrayList<>();
        }
        RecordDao dao = new RecordDao(databaseHelper);
        return dao.getAll();
    }

    /**
     * Deletes on the server first and removes the cached row only after postBytesTracked reports
     * success. If the post returns false, the cache is left untouched and false goes back through
     * runWithRetry. If the post succeeds but the database is unavailable, HomeCommandException(-3)
     * is thrown.
     */
    protected boolean deleteRecord(final long recordId, final RequestListener parentListener) throws SfrException {
        return new RetryTask(application, "ws_home_delenr", parentListener) {
            @Override
            public boolean execute() throws SfrException {
                ErrorInfo errorHandler = new ErrorInfo(7);
                String host = KeyResolver.resolveKey("BU");
                String urlPart = KeyResolver
                        .resolveKey("RDU");
                // The "RDU" value is used as a String.format template with recordId as its only
                // argument, and the result is appended to the "BU" value.
                String serviceUrl = host
                        + String.format(urlPart, recordId);
                // Null body and null response handler: only the success flag matters for a delete.
                if (postBytesTracked(serviceUrl, null, null, parentListener, errorHandler)) {
                    DatabaseHelper databaseHelper = application.getHomeDatabase();
                    if (databaseHelper == null) {
                        throw new HomeCommandException(-3);
                    }
                    RecordDao dao = new RecordDao(databaseHelper);
                    dao.delete(recordId);
                    return true;
                }
                return false;
            }
        }.runWithRetry();
    }


    /**
     * On success, the RecordListHandler passes the parsed list to a ReplaceListener, which
     * replaces the whole cached record table.
     */
    protected boolean fetchRecordingList(final RequestListener parentListener) throws SfrException {
        return new RetryTask(application, "ws_home_listenr", parentListener) {
            @Override
            public boolean execute() throws SfrException {
                StateFlags stateFlags = application.getApiService().getHomeData();
                ReplaceListener listListener = new ReplaceListener();
                RecordListHandler listHandler = new RecordListHandler(listListener);

                ErrorInfo errorHandler = new ErrorInfo(6);
                String host = KeyResolver.resolveKey("BU");
                String urlPart;
                // isHomescopeAccount picks which of the two list URLs is used. Both receive the same
                // argument.
                if (stateFlags.isHomescopeAccount()) {
                    urlPart = KeyResolver
                            .resolveKey("RLHU");
                } else {
                    urlPart = KeyResolver
                            .resolveKey("RLU");
                }
                // Whichever template was chosen is formatted with 25 as its argument and appended
                // to the "BU" value.
                String serviceUrl = host
                        + String.format(urlPart, 25);
                // The post result becomes execute's result, which runWithRetry receives.
                return postBytesTracked(serviceUrl, null, listHandler, parentListener, errorHandler);
            }
        }.runWithRetry();
    }

    /**
     * Parses a stream supplied by the caller as UTF-8 instead of fetching it. startList must run
     * before parsing begins. Only when the parse returns true does the code call notifyListener
     * and post change event 6, so a failed parse triggers neither.
     */
    protected boolean parseStream(InputStream is, RequestListener listener)
            throws SfrException {
        // Merges into the cache without clearing it, unlike fetchRecordingList, which replaces the
        // whole table.
        MergeListener listListener = new MergeListener();
        RecordListHandler listHandler = new RecordListHandler(listListener);
        listHandler.startList();
        boolean result = listHandler.parseStream(is, "UTF-8", listener);
        if (result) {
            listHandler.notifyListener();
            Notifier.getInstance().postChanged(6);
        }
        return result;
    }

    /**
     * Loads the home record list from the cache database.
     */
    public TaskTypes.Lifecycle requestItems(int priority, int flags, ResponseCallback cb, Object... args) {
        // The task's result is set directly from the cache, with no network call.
        CancelableTask<Object, List<Recording>> task = new CancelableTask<Object, List<Recording>>(cb, args) {
            @Override
            public boolean execute() throws SfrException {
                this.result = loadItems();
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, flags);
        return task;
    }

    /**
     * Returns null both when the database is unavailable and when the DAO has no latest record,
     * and requestItem treats the two cases the same way.
     */
    protected Recording loadItem() {
        DatabaseHelper databaseHelper = application.getHomeDatabase();
        if (databaseHelper == null) {
            return null;
        }
        RecordDao dao = new RecordDao(databaseHelper);
        return dao.getLatest();
    }

    /**
     * Loads latest record item from cache database.
     */
    public TaskTypes.Lifecycle requestItem(int priority, int flags, ResponseCallback cb, Object... args) {
        CancelableTask<Object, Recording> task = new CancelableTask<Object, Recording>(cb, args) {
            @Override
            public boolean execute() throws SfrException {
                // With no cached item, dispatchCode(6) is tried first. When it returns false,
                // CodedException(-108) fails the task. When it returns true, the task completes
                // with a null result.
                Recording item = loadItem();
                if (item == null) {
                    if (!dispatchCode(6)) {
                        throw new CodedException(-108);
                    }
                }
                result = item;
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, flags);
        return task;
    }

    /**
     * A null list leaves the table as it is. An empty list still clears it, because clear runs and
     * then the loop saves nothing.
     */
    public class ReplaceListener implements JsonListListener {
        @Override
        public void onListLoaded(List<JSONObject> list) throws ServiceException {
            if (list != null) {
                DatabaseHelper databaseHelper = application.getHomeDatabase();
                if (databaseHelper == null) {
                    throw new ServiceException(-3);
                }
                RecordDao dao = new RecordDao(databaseHelper);
                // The clear and all saves run inside one transaction, committed after the last
                // save; if the clear or a save throws, it is ended and rolled back.
                databaseHelper.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        dao.clear();
                        for (JSONObject record: list) {
                            dao.save(record);
                        }
                    }
                });
            }
        }
    }

    /**
     * Saves each received record without clearing first, so cached rows missing from the list
     * remain. A null list does nothing, and all saves share one transaction.
     */
    public class MergeListener implements JsonListListener {
        @Override
        public void onListLoaded(List<JSONObject> list) throws ServiceException {
            if (list != null) {
                DatabaseHelper databaseHelper = application.getHomeDatabase();
                if (databaseHelper == null) {
                    throw new ServiceException(-3);
                }
                RecordDao dao = new RecordDao(databaseHelper);
                databaseHelper.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        for (JSONObject record: list) {
                            dao.save(record);
                        }
                    }
                });
            }
        }
    }
}
