package com.welvelia.android.applicationmanager.init;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welvelia.android.manager.ApplicationManager;
import com.welvelia.android.module.event.CheckEvent;
import com.welvelia.android.module.event.ModuleEventListener;
import com.welvelia.android.module.event.ModuleException;
import com.welvelia.android.manager.storage.ManagerPreferences;
import com.welvelia.android.sea.common.SeaTypes;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.service.model.ParameterHolder;
import com.welvelia.android.sea.service.model.ServiceResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes the application.
 */
public class BadTimeInitAppTask extends AbstractInitAppTask {

    private static final Logger     LOG6             = LoggerFactory.getLogger(BadTimeInitAppTask.class);
    /** upgrade state taken from the init response */
    private BadTimeInitState        state           = null;

    /** Shared preferences of the application data task. */
    private SharedPreferences       prefs;

    /**
     * Obtained from the shared factory at construction. checkClockSkew saves the time delta
     * through it.
     */
    private StorePreferencesHelper  settingsHelper   = StaticStoreFactory.getInstance()
                                                             .getStorePreferencesHelper();

    /** difference between the server time and the local time. */
    private long                    timeDelta;

    private boolean                 pendingRetry     = false;
    private boolean                 timeOk;
    private boolean                 initSucceeded    = false;
    private boolean                 exitRequested    = false;                                 // to exit
    private boolean                 initResult       = false;                                 // result of the settings fetch


    /** if the init task should forcibly fetch the server settings */
    private final boolean           forceRefresh     = false;
    /** if the fallback should be enabled or not */
    private final boolean           fallbackEnabled  = false;

    /** if the clock skew should be checked after a successful init */
    private final boolean           checkTime        = true;
    /**
     * Read only by handleInitError, where it decides whether a background failure requests exit.
     */
    private final boolean           retryOnBadTime;

    /**
     * Instantiates a new BadTimeInitAppTask.
     *
     * @param label
     *            the label
     */
    public BadTimeInitAppTask(final String label, final boolean retryOnBadTime,
            final ModuleEventListener listener) {
        // Same module id as CompatibilityTask, with order 2.
        super(ModuleId.APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE, 2, label, listener);

        this.retryOnBadTime = retryOnBadTime;
    }

    /**
     * Apply info from the initAppV4 service.
     *
     * @param si the status info
     */
    private boolean applyUpgradeInfo(final ServiceResponse.StatusInfo si) {
        // Never set to false. NOT_COMPATIBLE and SHOULD_WORK are not tracked here and leave both
        // okReceived and upgradeRequired false.
        boolean result = true;

        if (si.statusCode.equals("OK")) {
            state.okReceived = true;
            state.okMessage = si.message;
        } else {
            state.okReceived = false;
        }

        if (si.statusCode.equals("MUST_UPGRADE") || si.statusCode.equals("SHOULD_UPGRADE")) {
            state.upgradeRequired = true;
            state.upgradeUrl = si.detail;
            if (si.statusCode.equals("MUST_UPGRADE")) {
                state.mandatoryUpgrade = true;
                state.mandatoryUpgradeMessage = si.message;
            } else {
                state.mandatoryUpgrade = false;
                state.optionalUpgradeMessage = si.message;
                state.optionalUpgradeCode = si.extra;
            }
        } else {
            state.upgradeRequired = false;
        }

        return result;
    }

    /**
     * Report nps.
     */
    private void reportNps() {
        // Same rule as InitAppTask: keeps the first two NPS codes, a 0 code leaves its slot open,
        // and a null list saves nothing.
        List<ServiceResponse.ErrorInfo> errors = getManager().getSettings().getResponse().errors;
        if (null != errors) {
            int positionX = 0;
            int positionY = 0;
            for (int index = 0; index < errors.size(); index++) {
                if (ServiceResponse.Provider.NPS == errors.get(index).error) {
                    if (positionX == 0) {
                        positionX = errors.get(index).code;
                    } else if (positionY == 0) {
                        positionY = errors.get(index).code;
                    }
                }
            }

            ManagerPreferences.saveNpsPosition(getManager().getContext(), positionX, positionY);
        }
    }

    /**
     * Check clock skew.
     */
    private void checkClockSkew() {
        // The clock is wrong when server and local times differ by more than 600,
        // unless the server did not provide its time.
        long instant = getManager().getSettings().getResponse().serverTime;
        // delta = server time − local time, saved even when within bounds. Example: server 1000,
        // local 400 gives 600, which passes; 1001 gives 601, which fails.
        timeDelta = instant - getManager().getSettings().getResponse().localTime;
        getSettingsHelper().saveTimeOffset(getManager().getContext(), timeDelta);
        // A server time of 0 means none was provided and is always accepted.
        if (Math.abs(timeDelta) > 600 && instant != 0) {
            timeOk = false;
        } else {
            timeOk = true;
        }
        if (!timeOk) {
            getManager().getTracker().logEvent("app_mgr", "bad_time", String.valueOf(timeDelta));
            // The event carries the absolute delta. waitFor(0) parks the task until a dialog
            // answer wakes it.
            postEvent(BAD_TIME_EVENT, Math.abs(timeDelta));
            // Enable "pending" mode
            waitFor(0);
        }
    }

    /**
     * Process init result.
     *
     * @return true, if successful
     */
    private boolean processInitResult() {
        boolean success = false;

        // forceRefresh is always false, so the fetch is never forced.
        initResult = getManager().getSettings().handleResponse(getManager().getBootConfig(), forceRefresh);
        if (!initResult) {
            state.retryNeeded = true;
        } else {
            // Handle status element
            boolean upgradeOk = false;
            if (getManager().getSettings().getInitVersion() == SeaTypes.InitAppVersion.INIT_APP_V4) {
                // Get upgrade info
                ServiceResponse.StatusInfo si = getManager().getSettings().getResponse().status;
                // Returns false without setting retryNeeded, unlike the other failures.
                if (si == null) {
                    return false;
                }
                upgradeOk = applyUpgradeInfo(si);

            }
            success = upgradeOk;
            if (!success) {
                state.retryNeeded = true;
            }
        }

        return success;
    }

    /*
     * Overrides
     */
    @Override
    public void setManager(ApplicationManager manager) {
        // super.setManager must run first because getManager supplies the context.
        super.setManager(manager);
        this.prefs = getManager().getContext().getSharedPreferences(
                "com.welvelia.android.applicationmanager.applicationdatatask", Context.MODE_PRIVATE);
    }

    /**
     * Handles dialog events.
     *
     * @param e the event
     */
    @Override
    public void handleEvent(CheckEvent e, Object... ctx) {
        Context context = getManager().getContext();

        super.handleEvent(e, ctx);


        // Both positive answers block the app and open the upgrade page, which then posts the stop
        // event.
        if (e == DIALOG_UPGRADE_MANDATORY_POSITIVE || e == DIALOG_UPGRADE_OPTIONAL_POSITIVE) {
            ManagerPreferences.setAppBlocked(context, true);
            openUpgradePage();
        } else if (e == DIALOG_UPGRADE_MANDATORY_NEGATIVE) {
            ManagerPreferences.setAppBlocked(context, true);

            stopExecution();
        } else if (e == DIALOG_UPGRADE_OPTIONAL_NEGATIVE) {
            ManagerPreferences.setAppBlocked(context, false);
            ManagerPreferences.incrementPopupCount(context);
            // Continue execution, wake up any waiting process
            postEvent(CONTINUE_EXECUTION_EVENT, (Object[]) null);
            wakeWaiters();
        } else if (e == DIALOG_BLACK_LISTED_NEGATIVE) {
            ManagerPreferences.setAppBlocked(context, true);
            stopExecution();
        } else if (e == DIALOG_GREY_LISTED_USAGE_POSITIVE) {
            getManager().setFirstLaunch(true);
            // Reruns the upgrade handling after recording first launch.
            handleUpgrade();
        } else if (e == DIALOG_GREY_LISTED_USAGE_NEGATIVE) {
            // Disable app
            ManagerPreferences.setEnabled(context, false);
            stopExecution();
        } else if (e == BAD_TIME_IGNORED_DIALOG) {
            // Resumes the waiters parked by checkClockSkew.
            wakeWaiters();

        } else {
            // Continue execution, wake up any waiting process
            wakeWaiters();
        }
    }

    public void handleInitError(Throwable error) {
        if (getManager().getContext() instanceof Activity) {
            if (((Activity) getManager().getContext()).getApplication() instanceof Application) {
                getManager().getTracker().logEvent("init_app_v3", "failure",
                        COMMUNICATION_KO_EVENT.toString());
            }
        }

        postEvent(COMMUNICATION_KO_EVENT, getManager().isBackgroundMode());

        if (getManager().isBackgroundMode()) {
            // Unlike InitAppTask, the continue branch posts no FIRST_TIME_LAUNCH event.
            if (!retryOnBadTime) {
                exitRequested = true;
            } else {
                exitRequested = false;
                getManager().setFirstLaunch(true);
            }
        }
    }

    /*
     * Abstract methods
     */
    /**
     * check if this module can execute, always true;.
     *
     * @return true, if successful
     * @throws ModuleException
     *             the module exception
     */
    @Override
    public boolean checkPrecondition() throws ModuleException {
        return true;
    }

    /**
     * Called upon registration of this provider.
     *
     */
    @Override
    public void init() {
        // Every other entry point dereferences state, so this must run first.
        state = new BadTimeInitState();
    }

    /**
     * Calls the init service, processes its result and checks the clock.
     *
     */
    @SuppressWarnings("boxing")
    @Override
    public void execute() {
        try {
            // Order matters: events are posted before initSucceeded is set, and the clock is
            // checked last. A throwable anywhere goes to the error path.
            if (processInitResult()) {
                publishResponse();
                initSucceeded = true;
                reportNps();
                if (checkTime) {
                    checkClockSkew();
                }
            } else {
                handleInitError(null);
            }
        } catch (Throwable t) {
            handleInitError(t);
        }
        // Set by a background failure or a proposed upgrade.
        if (exitRequested) {
            // Enable "pending" mode
            super.waitFor(0);
        }
    }

    /**
     * need to be overwritten but nothing to do in this class.
     *
     */
    @Override
    public void complete() {
        // Nothing to be done here
    }

    /**
     * Publishes the server response and handles the upgrade state.
     *
     */
    public void publishResponse() {

        // Notify key obtain device policy
        postEvent(COMMUNICATION_OK_EVENT, getManager().isBackgroundMode());

        // Published for every response version. pairs is assumed non-null.
        List<ServiceResponse.KeyValue> params = getManager().getSettings().getResponse().pairs;
        if (params.size() >= 1) {
            // Notify key parameters are held in members
            postEvent(CONFIGURATION_RECEIVED_EVENT, new ParameterHolder(params));
        }
        // Both branches run the upgrade handling. OK only adds the first-launch marker.
        if (state.okReceived) {
            // Notify key writting first time launch marker
            getManager().setFirstLaunch(true);
            handleUpgrade();
        } else {
            handleUpgrade();
        }
    }

    /**
     * Handles the upgrade state: proposes an upgrade or resumes waiting processes.
     */
    protected void handleUpgrade() {

        // A mandatory upgrade always requests exit. An optional one does so only when
        // isPopupNeeded allows it.
        if (state.upgradeRequired) {
            if (state.mandatoryUpgrade) {
                if (getManager().getContext() instanceof Activity) {
                    getManager().getTracker().logEvent("init_app_v3", "success",
                            NEW_VERSION_MANDATORY_EVENT.toString());
                }
                postEvent(NEW_VERSION_MANDATORY_EVENT, state.mandatoryUpgradeMessage,
                        getManager().isBackgroundMode());
                exitRequested = true;
            } else {
                if (getManager().getContext() instanceof Activity) {
                    getManager().getTracker().logEvent("init_app_v3", "success",
                            NEW_VERSION_OPTIONAL_EVENT.toString());
                }
                // Check if upgrade has been postponed
                if (ManagerPreferences.isPopupNeeded(getManager().getContext(), state.optionalUpgradeCode)) {
                    // Notify key optionnal upgrade is required
                    postEvent(NEW_VERSION_OPTIONAL_EVENT, state.optionalUpgradeMessage,
                            getManager().isBackgroundMode());
                    exitRequested = true;
                }
            }
        } else {
            // No upgrade is to be done
            ManagerPreferences.setAppBlocked(getManager().getContext(), false);
            if (getManager().getContext() instanceof Activity) {
                getManager().getTracker().logEvent("init_app_v3", "success", null);
            }
            // Resume waiting processes
            wakeWaiters();
        }
    }

    /**
     * Opens the upgrade page, defaulting to the market page of the package.
     */
    void openUpgradePage() {
        try {
            // With no URL from the server, the market page of the registry package is used. It is
            // written back, so later calls reuse it.
            if (state.upgradeUrl == null) {
                state.upgradeUrl = String.format("market://details?id=%1$s", getManager().getModuleRegistry()
                        .getApplicationId());
            }
            Uri uri = Uri.parse(state.upgradeUrl);
            Intent launch = new Intent(Intent.ACTION_VIEW, uri);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getManager().getContext().startActivity(launch);
        } catch (Exception e) {
        }

        // Stop is posted whether or not the page opened.
        stopExecution();
    }

    /**
     * Posts the stop execution event.
     */
    void stopExecution() {
        postEvent(STOP_EXECUTION_EVENT, (Object[]) null);
    }


    public StorePreferencesHelper getSettingsHelper() {
        return settingsHelper;
    }

    /**
     * Upgrade state of the application.
     */
    protected static final class BadTimeInitState {
        /**
         * Unlike InitAppState, there are no compatibility fields. retryNeeded is never cleared
         * here.
         */
        public boolean retryNeeded = false;

        public String statusMessage = null;

        public boolean okReceived = false;
        public String okMessage = null;

        public boolean upgradeRequired = false;

        public boolean mandatoryUpgrade = false;

        public String mandatoryUpgradeMessage = null;
        public String optionalUpgradeMessage = null;

        public String optionalUpgradeCode = null;

        public String upgradeUrl = null;
    }

}
