/*
 * Handles alert work: fetching the alert list or one alert's data from the server, deleting an
 * alert, setting its read flag, and reading alerts back from the local database. Each public queue
 * method wraps one unit of work in a CancelableTask, schedules it with the caller's priority and
 * delay, and returns it as a Lifecycle handle. Network work goes through a request method that
 * builds a RetryTask; it picks URL template and parser from the account flag, posts with
 * postBytesTracked, and changes the database only after a successful post. Parsed data goes to one
 * of two ItemsListener classes, one replacing the stored alert list, one adding to it.
 */
package com.welvelia.android.homescope.command;

import android.app.Application;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.database.AlertDao;
import com.welvelia.android.homescope.database.DatabaseHelper;
import com.welvelia.android.homescope.database.RecipientDao;
import com.welvelia.android.homescope.database.VideoDao;
import com.welvelia.android.homescope.listeners.ItemsListener;
import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.network.HomeCommandException;
import com.welvelia.android.homescope.command.PlainAlertHandler;
import com.welvelia.android.homescope.network.RetryTask;
import com.welvelia.android.homescope.command.SecureAlertHandler;
import com.welvelia.android.homescope.network.StatusHandler;
import com.welvelia.android.homescope.core.task.CancelableTask;
import com.welvelia.android.homescope.error.CodedException;
import com.welvelia.android.homescope.util.KeyResolver;
import com.welvelia.android.task.TaskTypes.Lifecycle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertWebService extends BaseHttpService {

	private static final Logger log = LoggerFactory.getLogger(AlertWebService.class);

	public AlertWebService(Application application) {
		super(application);
	}

	/**
	 * Downloads the full alert list in the background; execute reports success once requestAlerts
	 * returns and does not pass on its boolean result, so a failed request shows only through an
	 * exception or the listener.
	 */
	public Lifecycle queueListAlerts(int priority, int delay, ResponseCallback callback, Object... query) {
		CancelableTask task = new CancelableTask(callback, query) {

			@Override
			public boolean execute() throws SfrException {
				requestAlerts(listener);
				return true;
			}
		};
		// Priority and delay go to the scheduler unchanged; every queue method ends with these
		// same two steps.
		application.getTaskScheduler().schedule(task, priority, delay);
		return task;
	}

	/**
	 * Same pattern as queueListAlerts, but fetches data for one alert id through requestAlertList;
	 * the id is captured as a final local so the task can use it when it runs.
	 */
	public Lifecycle queueListAlertsForId(final long id, int priority, int delay, ResponseCallback callback, Object... query){
        CancelableTask task = new CancelableTask(callback, query) {

            @Override
            public boolean execute() throws SfrException {
                requestAlertList(id, listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, delay);
        return task;
    }

    /**
     * Null when the database is unavailable; otherwise whatever AlertDao.getAlert returns for the
     * id.
     */
    protected Announcement loadAlert(long id){
        DatabaseHelper db = application.getHomeDatabase();
        return db == null ? null : new AlertDao(db).getAlert(id);
    }

	/**
	 * With no database this gives an empty list, so a caller sees the same result as for an empty
	 * alert table.
	 */
	protected List<Announcement> loadAlerts() {
		DatabaseHelper db = application.getHomeDatabase();
		return db == null ? new ArrayList<Announcement>() : new AlertDao(db).getAlerts();
	}

    /**
     * Fetches data for one alert: the id is formatted into the account-specific template and
     * appended to the base URL resolved from "BU". runWithRetry runs execute, and its boolean
     * comes back as this method's result.
     */
    protected boolean requestAlertList(final long id, CancelableTask.RequestListener listener) throws SfrException {
        return new RetryTask(application, "ws_home_listalert", listener){
            @Override
            public boolean execute() throws SfrException {
                final StateFlags flags = AlertWebService.this.application.getApiService().getHomeData();
                // Parsed data goes to AlertStoreSyncCallback, whose list callback wipes all stored
                // alerts before saving, not to AlertCacheWriter.
                final AlertStoreSyncCallback callback = new AlertStoreSyncCallback();

                String secureUrl;
                StatusHandler handler;
                // The homescope-account flag selects both the URL template and the parser. Keep them paired: the H
                // templates go with SecureAlertHandler, the plain ones with PlainAlertHandler.
                if (flags.isHomescopeAccount()) {
                    secureUrl = KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("AOHU"), id);
                    handler = new SecureAlertHandler(callback);
                }else {
                    secureUrl = KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("AOU"), id);
                    handler = new PlainAlertHandler(callback);
                }

                // Each request passes its own ErrorInfo value to postBytesTracked: 25 here, 8 for
                // the full list, 9 for delete and 22 for the read flag.
                ErrorInfo errorInfo = new ErrorInfo(25);
                return postBytesTracked(secureUrl, null, handler, listener, errorInfo);
            }
        }.runWithRetry();

    }

    /**
     * Fetches the whole alert list; it shares its retry label with requestAlertList and differs
     * only in the templates and in formatting the fixed value 25 instead of an id.
     */
    protected boolean requestAlerts(CancelableTask.RequestListener listener) throws SfrException {
		return new RetryTask(application, "ws_home_listalert", listener) {

			@Override
			public boolean execute() throws SfrException {
				final StateFlags flags = AlertWebService.this.application.getApiService().getHomeData();
				final AlertStoreSyncCallback callback = new AlertStoreSyncCallback();

				String secureUrl;
				StatusHandler handler;
				if (flags.isHomescopeAccount()) {
					// Both branches format the same literal, so only the template and the handler
					// differ between account types.
					secureUrl = KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("ALHU"), 25);
					handler = new SecureAlertHandler(callback);
				}else {
					secureUrl = KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("ALU"), 25);
					handler = new PlainAlertHandler(callback);
				}

				final ErrorInfo errorInfo = new ErrorInfo(8);
				return postBytesTracked(secureUrl, null, handler, listener, errorInfo);
			}
		}.runWithRetry();
	}

	/**
	 * Parses an alert response already open as a stream instead of fetching one, and stores the
	 * result through AlertCacheWriter, so alerts already in the database are kept. The handler is
	 * started before parsing, and finish runs only after a parse that returned true.
	 */
	protected boolean parseAlertStream(InputStream stream, CancelableTask.RequestListener listener) throws SfrException {
		final AlertCacheWriter callback = new AlertCacheWriter();
		boolean anySync;

		if (application.getApiService().getHomeData().isHomescopeAccount()) {
			SecureAlertHandler secureHandler = new SecureAlertHandler(callback);
			secureHandler.start();
			anySync = secureHandler.parseStream(stream, "UTF-8", listener);
			if (anySync) {
				secureHandler.finish();
			}
		} else {
			PlainAlertHandler alertHandler = new PlainAlertHandler(callback);
			alertHandler.start();
			anySync = alertHandler.parseStream(stream, "UTF-8", listener);
			if (anySync) {
				alertHandler.finish();
			}
		}

		// Manage status update
		if (anySync){
			// The change notice with value 8 is posted only after a parse that returned true; a
			// false result posts nothing and is returned as is.
			Notifier.getInstance().postChanged(8);
		}
		return anySync;
	}

	/**
	 * Stores received alert data, replacing the whole alert list
	 */
	public class AlertStoreSyncCallback implements ItemsListener {
		/**
		 * Replaces the recipient rows of one alert: a null list is ignored and leaves the rows as
		 * they are, a missing database throws ServiceException -3, and an empty list deletes them
		 * all. The delete and the inserts run in one runInTransaction call.
		 */
		@Override
		public void onItemsLoaded(long alertId, List<JSONObject> newItems) throws ServiceException {
			if (newItems != null) {
				final DatabaseHelper db = application.getHomeDatabase();
				if (db == null) {
					throw new ServiceException(-3);
				}
				final RecipientDao dao = new RecipientDao(db);
				db.runInTransaction(new Runnable() {
					@Override
					public void run() {
						dao.deleteByAlertId(alertId);
						for (JSONObject item : newItems) {
							dao.insert(alertId, item);
						}
					}
				});
			}
		}

		/**
		 * Same replace pattern as onItemsLoaded, applied to the alert's video rows through
		 * VideoDao.
		 */
		@Override
		public void onItemsUpdated(long alertId, List<JSONObject> newItems) throws ServiceException {
			if (newItems != null) {
				final DatabaseHelper db = application.getHomeDatabase();
				if (db == null) {
					throw new ServiceException(-3);
				}
				final VideoDao dao = new VideoDao(db);
				db.runInTransaction(new Runnable() {
					@Override
					public void run() {
						dao.deleteByAlertId(alertId);
						for (JSONObject item : newItems) {
							dao.save(alertId, item);
						}
					}
				});
			}
		}

        /**
         * Replaces the whole alert table: deleteAllAlerts runs before any save, so afterwards only
         * the received items are stored. An empty non-null list leaves no alerts, while null
         * changes nothing.
         */
        @Override
        public void onListLoaded(List<JSONObject> newItems) throws ServiceException {
            if (newItems != null) {
                final DatabaseHelper db = application.getHomeDatabase();
                if (db == null) {
                    throw new ServiceException(-3);
                }

                // Manage alert storage
                final AlertDao dao = new AlertDao(db);
                db.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        dao.deleteAllAlerts();
                        for (JSONObject item : newItems) {
                            dao.saveAlert(item);
                        }
                    }
                });
            }
        }
    }


    /**
     * Stores received alert data, keeping the alerts already stored
     */
    public class AlertCacheWriter implements ItemsListener {

        /**
         * Recipient handling matches AlertStoreSyncCallback: the alert's rows are deleted and
         * re-inserted in one transaction.
         */
        @Override
        public void onItemsLoaded(long alertId, List<JSONObject> newItems) throws ServiceException {
            if (newItems != null) {
                final DatabaseHelper db = application.getHomeDatabase();
                if (db == null) {
                    throw new ServiceException(-3);
                }
                final RecipientDao dao = new RecipientDao(db);
                db.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        dao.deleteByAlertId(alertId);
                        for (JSONObject item : newItems) {
                            dao.insert(alertId, item);
                        }
                    }
                });
            }
        }

        /**
         * Video rows for the alert are replaced, as in AlertStoreSyncCallback.
         */
        @Override
        public void onItemsUpdated(long alertId, List<JSONObject> newItems) throws ServiceException {
            if (newItems != null) {
                final DatabaseHelper db = application.getHomeDatabase();
                if (db == null) {
                    throw new ServiceException(-3);
                }
                final VideoDao dao = new VideoDao(db);
                db.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        dao.deleteByAlertId(alertId);
                        for (JSONObject item : newItems) {
                            dao.save(alertId, item);
                        }
                    }
                });
            }
        }

        /**
         * Unlike AlertStoreSyncCallback.onListLoaded there is no delete, so earlier alerts stay;
         * whether an item for an alert already stored overwrites or adds a row is decided by
         * AlertDao.saveAlert.
         */
        @Override
        public void onListLoaded(List<JSONObject> newItems) throws ServiceException {
            if (newItems != null) {
                final DatabaseHelper db = application.getHomeDatabase();
                if (db == null) {
                    throw new ServiceException(-3);
                }

                // Manage alert storage
                final AlertDao dao = new AlertDao(db);
                db.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        for (JSONObject item : newItems) {
                            dao.saveAlert(item);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads alerts only from the local database, with no network call; the result is the list from
     * loadAlerts, empty when there is no database.
     */
    public Lifecycle queueCachedAlerts(int priority, int delay, ResponseCallback callback, Object... query) {
		CancelableTask task = new CancelableTask(callback, query) {

			@Override
			public boolean execute() throws SfrException {
				this.result = loadAlerts();
				return true;
			}
		};
		application.getTaskScheduler().schedule(task, priority, delay);
		return task;
	}

    /**
     * Returns AlertDao.getLatestAlert, or null without a database.
     */
    protected Announcement loadCachedAlert() {
        DatabaseHelper db = application.getHomeDatabase();
        return db == null ? null : new AlertDao(db).getLatestAlert();
    }

    /**
     * Deletes on the server first and only then locally: when postBytesTracked returns false the
     * local row stays and false is returned. A null handler is passed here, unlike the list
     * requests.
     */
    protected boolean requestDeleteAlert(final long alertId, CancelableTask.RequestListener listener) throws SfrException {
        return new RetryTask(application, "ws_home_delalert", listener){
            @Override
            public boolean execute() throws SfrException {
                final StateFlags flags = AlertWebService.this.application.getApiService().getHomeData();
                final ErrorInfo errorInfo = new ErrorInfo(9);

                String secureUrl;
                // The account flag picks the delete template, and the alert id is formatted into
                // it.
                if (flags.isHomescopeAccount()){
                    secureUrl = KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("ADHU"), alertId);
                }else {
                    secureUrl = KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("ADU"), alertId);
                }
                if (postBytesTracked(secureUrl, null, null, listener, errorInfo)){
                    final DatabaseHelper db = AlertWebService.this.application.getHomeDatabase();
                    if (db == null){
                        // Here a missing database raises HomeCommandException -3, not the plain
                        // ServiceException used by the callbacks.
                        throw new HomeCommandException(-3);
                    }
                    new AlertDao(db).deleteAlert(alertId);
                    return true;
                }
                return false;
            }
        }.runWithRetry();
    }

    /**
     * Returns the latest cached alert. With none stored, dispatchCode(8) is tried; if that returns
     * false the task fails with CodedException -108, and if it returns true the task still
     * completes with a null result.
     */
    public Lifecycle queueAlertLookup(int priority, int delay, ResponseCallback callback, Object... query) {
        CancelableTask task = new CancelableTask(callback, query) {
            @Override
            public boolean execute() throws SfrException {
                Announcement ann = loadCachedAlert();
                if (ann == null) {
                    if (!dispatchCode(8)) {
                        throw new CodedException(-108);
                    }
                }
                this.result = ann;
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, delay);
        return task;
    }

    /**
     * Sets the read flag on the server, then marks the alert read locally; a missing database
     * after a successful post throws HomeCommandException -3 and leaves the local flag unset.
     */
    protected boolean requestAlertReadFlag(final long alertId, CancelableTask.RequestListener listener) throws SfrException {
        return new RetryTask(application, "ws_home_alertreadflag", listener){
            @Override
            public boolean execute() throws SfrException {
                final ErrorInfo errorInfo = new ErrorInfo(22);
                // Unlike list, detail and delete, the read flag uses one template regardless of
                // the account type.
                final String secureUrl = KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("ARU"), alertId);
                if (postBytesTracked(secureUrl, null, null, listener, errorInfo)){
                    final DatabaseHelper db = AlertWebService.this.application.getHomeDatabase();
                    if (db == null){
                        throw new HomeCommandException(-3);
                    }
                    // The local update follows the server call, so a failed post leaves the stored
                    // alert unread and the method returns false.
                    new AlertDao(db).markAsRead(alertId);
                    return true;
                }
                return false;
            }
        }.runWithRetry();
    }

    /**
     * Runs requestAlertReadFlag in the background; execute reports true whatever the request
     * returned.
     */
    public Lifecycle queueMarkAlertRead(final long id, int priority, int delay, ResponseCallback callback, Object... query) {
        CancelableTask task = new CancelableTask(callback, query) {
            @Override
            public boolean execute() throws SfrException {
                requestAlertReadFlag(id, listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, delay);
        return task;
    }

    /**
     * Runs requestDeleteAlert in the background; as with the other network tasks, execute does not
     * forward the request's boolean.
     */
    public Lifecycle queueDeleteAlert(final long alertId, int priority, int delay, ResponseCallback callback, Object... query) {
        CancelableTask task = new CancelableTask(callback, query) {

            @Override
            public boolean execute() throws SfrException {
                requestDeleteAlert(alertId, listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, delay);
        return task;
    }

    /**
     * Reads one alert from the local database only; the result is null when there is no database.
     */
    public Lifecycle queueAlertById(final long alertId, int priority, int delay, ResponseCallback callback, Object... query){
        CancelableTask task = new CancelableTask(callback, query) {
            @Override
            public boolean execute() throws SfrException {
                Announcement sheet = loadAlert(alertId);
                this.result = sheet;
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, delay);
        return task;
    }
}
