/*
 * Runs home scenario requests as scheduled cancelable tasks and mirrors the server's scenario list
 * into the home database. fetchScenarioList posts to the "SCU" URL, and its ScenarioListHandler
 * passes the parsed list to a ScenarioReplaceListener, which replaces the scenario table in one
 * transaction. fetchScenario posts for one scenario id with no response handler, so nothing from
 * that reply is cached. requestCachedScenarios reads only the stored standalone scenarios. Both
 * network calls go through RetryTask.runWithRetry under the same "ws_home_scenarios" tag.
 */
package com.welvelia.android.homescope.command;

import android.app.Application;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.task.TaskTypes;
import com.welvelia.android.homescope.database.DatabaseHelper;
import com.welvelia.android.homescope.database.ScenarioDao;
import com.welvelia.android.homescope.listeners.JsonListListener;
import com.welvelia.android.homescope.model.Scenario;
import com.welvelia.android.homescope.network.RetryTask;
import com.welvelia.android.homescope.network.ScenarioListHandler;
import com.welvelia.android.homescope.core.task.CancelableTask;
import com.welvelia.android.homescope.core.task.CancelableTask.RequestListener;
import com.welvelia.android.homescope.util.KeyResolver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScenarioService extends BaseHttpService {

    private static final Logger log = LoggerFactory.getLogger(ScenarioService.class);

    public ScenarioService(Application app) {
        super(app);
    }

    public TaskTypes.Lifecycle requestScenarios(int priority, int flags,
                                   ResponseCallback cb, Object... args) {
        CancelableTask<Object, List<JSONObject>> task = new CancelableTask<Object, List<JSONObject>>(cb, args) {
            @Override
            public boolean execute() throws SfrException {
                fetchScenarioList(listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, flags);
        return task;
    }

    /**
     * scenarioId is read on the calling thread before scheduling, so a null scenario throws
     * NullPointerException here rather than inside the task. Later changes to the object do not
     * affect the request.
     */
    public TaskTypes.Lifecycle requestScenario(final Scenario scenario, int priority, int flags,
                                               ResponseCallback cb, Object... args) {
        final int scenarioId = scenario.scenarioId;
        CancelableTask<Object, List<JSONObject>> task = new CancelableTask<Object, List<JSONObject>>(cb, args) {
            @Override
            public boolean execute() throws SfrException {
                fetchScenario(scenarioId, listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, flags);
        return task;
    }

    /**
     * Returns an empty list when the database is unavailable. Otherwise it returns what
     * getStandalone selects, which may be fewer than all saved scenarios.
     */
    protected List<Scenario> loadScenarios() {
        DatabaseHelper databaseHelper = application.getHomeDatabase();
        if (databaseHelper == null) {
            return new ArrayList<>();
        }
        ScenarioDao dao = new ScenarioDao(databaseHelper);
        return dao.getStandalone();
    }

    protected boolean fetchScenario(final int scenarioId, final RequestListener parentListener) throws SfrException {
        return new RetryTask(application, "ws_home_scenarios", parentListener) {
            @Override
            public boolean execute() throws SfrException {
                String host = KeyResolver.resolveKey("BU");
                String urlPart = KeyResolver
                        .resolveKey("SCPU");
                // The "SCPU" value is a String.format template filled with the integer scenario
                // id.
                String serviceUrl = host + String.format(urlPart, scenarioId);

                // Both the response handler and the error info are null, so the reply is neither
                // parsed nor stored, and only the boolean result reaches the caller.
                return postBytesTracked(serviceUrl, null, null, parentListener, null);
            }
        }.runWithRetry();
    }

    protected boolean fetchScenarioList(final RequestListener parentListener) throws SfrException {
        return new RetryTask(application, "ws_home_scenarios", parentListener) {
            @Override
            public boolean execute() throws SfrException {
                ScenarioReplaceListener listListener = new ScenarioReplaceListener();
                ScenarioListHandler listHandler = new ScenarioListHandler(listListener);
                // Error info 29 is passed to postBytesTracked for this list call, whereas
                // fetchScenario passes none.
                ErrorInfo errorHandler = new ErrorInfo(29);

                String host = KeyResolver.resolveKey("BU");
                String urlPart = KeyResolver
                        .resolveKey("SCU");
                // Appended as is, with no format step, unlike the single-scenario URL.
                String serviceUrl = host + urlPart;

                return postBytesTracked(serviceUrl, null, listHandler, parentListener, errorHandler);
            }
        }.runWithRetry();
    }

    /**
     * Loads the home scenario list from the cache database.
     */
    public TaskTypes.Lifecycle requestCachedScenarios(int priority, int flags, ResponseCallback cb, Object... args) {
        CancelableTask<Object, List<Scenario>> task = new CancelableTask<Object, List<Scenario>>(cb, args) {
            @Override
            public boolean execute() throws SfrException {
                // Reads the cache only. Run requestScenarios first so that the table holds the
                // latest server list.
                this.result = loadScenarios();
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, flags);
        return task;
    }

    /**
     * Behaves like HomeService's ReplaceListener. A null list leaves the table untouched, while an
     * empty list clears it. The clear and all saves share one transaction.
     */
    public class ScenarioReplaceListener implements JsonListListener {
        @Override
        public void onListLoaded(List<JSONObject> list) throws ServiceException {
            if (list != null) {
                DatabaseHelper databaseHelper = application.getHomeDatabase();
                if (databaseHelper == null) {
                    throw new ServiceException(-3);
                }
                ScenarioDao dao = new ScenarioDao(databaseHelper);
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

}
