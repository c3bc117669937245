package com.welvelia.android.applicationmanager.init;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;

import com.welvelia.android.module.event.CheckEvent;
import com.welvelia.android.module.event.EventType;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleException;
import com.welvelia.android.module.event.Outcome;
import com.welvelia.android.manager.storage.ManagerPreferences;
import com.welvelia.android.http.HttpException;
import com.welvelia.android.sea.common.SeaTypes;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.service.model.ItemListHolder;
import com.welvelia.android.sea.service.model.ParameterHolder;
import com.welvelia.android.sea.service.model.ServiceResponse;
import com.welvelia.android.sea.service.parser.XmlResultHandler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Initializes the application.
 */
public class InitAppTask extends Module {

    /**
     * Events posted by this task to its listeners. Most carry the background-mode flag as an
     * argument.
     */
    private static final Logger LOG4 = LoggerFactory.getLogger(InitAppTask.class);

    // Init events
    // -----------------------------
    public static final EventType   CONNECTIVITY_OK_EVENT        = new EventType("CONNECTIVITY_OK");
    public static final EventType   COMMUNICATION_OK_EVENT       = new EventType("COMMUNICATION_WITH_SERVER_COMPLETED_OK");
    public static final EventType   COMMUNICATION_KO_EVENT       = new EventType("COMMUNICATION_WITH_SERVER_COMPLETED_KO");
    public static final EventType   CONFIGURATION_RECEIVED_EVENT = new EventType("CONFIGURATION_DATA_RECEIVED");
    public static final EventType   MESSAGES_RECEIVED_EVENT      = new EventType("MESSAGES_RECEIVED");
    public static final EventType   BLACK_LIST_EVENT             = new EventType("DEVICE_IN_BLACK_LIST");
    public static final EventType   GREY_LIST_EVENT              = new EventType("DEVICE_IN_GREY_LIST");
    public static final EventType   FIRST_TIME_LAUNCH_EVENT      = new EventType("WRITE_FIRST_TIME_LAUNCH");
    public static final EventType   MANDATORY_UPGRADE_EVENT      = new EventType("NEW_VERSION_MANDATORY");
    public static final EventType   OPTIONAL_UPGRADE_EVENT       = new EventType("NEW_VERSION_OPTIONAL");
    public static final EventType   CONTINUE_EXECUTION_EVENT     = new EventType("UPGRADE_CONTINUE_EXECUTION");
    public static final EventType   STOP_EXECUTION_EVENT     = new EventType("UPGRADE_STOP_EXECUTION");

    // Dialog user answers
    // -----------------------------
    public static final CheckEvent  DIALOG_UPGRADE_MANDATORY_POSITIVE = new CheckEvent("DIALOG_TYPE_UPGRADE_MANDATORY_POSITIVE");
    public static final CheckEvent  DIALOG_UPGRADE_MANDATORY_NEGATIVE = new CheckEvent("DIALOG_TYPE_UPGRADE_MANDATORY_NEGATIVE");
    public static final CheckEvent  DIALOG_UPGRADE_OPTIONAL_POSITIVE  = new CheckEvent("DIALOG_TYPE_UPGRADE_OPTIONAL_POSITIVE");
    public static final CheckEvent  DIALOG_UPGRADE_OPTIONAL_NEGATIVE  = new CheckEvent("DIALOG_TYPE_UPGRADE_OPTIONAL_NEGATIVE");
    public static final CheckEvent  DIALOG_BLACK_LISTED_NEGATIVE      = new CheckEvent("DIALOG_TYPE_BLACK_LISTED_NEGATIVE");
    public static final CheckEvent  DIALOG_GREY_LISTED_USAGE_POSITIVE = new CheckEvent("DIALOG_TYPE_GREY_LISTED_USAGE_POSITIVE");
    public static final CheckEvent  DIALOG_GREY_LISTED_USAGE_NEGATIVE = new CheckEvent("DIALOG_TYPE_GREY_LISTED_USAGE_NEGATIVE");
    public static final CheckEvent  DIALOG_NO_NETWORK_EXIT            = new CheckEvent("DIALOG_TYPE_NO_NETWORK_AVAILABLE_EXIT");

    /** upgrade and compatibility state taken from the init response */
    private InitAppState            state;

    /** if the init task should forcibly fetch the server settings */
    private boolean                 forceRefresh;

    /** if the init module should skip its operation entirely */
    private boolean                 skipInit;

    private boolean                 firstLaunch;
    private boolean                 shouldExit;
    private boolean                 initSucceeded;

    /**
     * Instantiates a new InitAppTask.
     */
    protected InitAppTask() {
        // Built with no module id, order 0, no label and no listener.
        super(null, 0, null, null);
    }

    /**
     * Apply info from the initAppV4 service.
     *
     * @param si the status info
     */
    private boolean applyUpgradeInfo(final ServiceResponse.StatusInfo si) {
        // result is never set to false, so any status element, even one with an unknown code,
        // counts as a successful upgrade check.
        boolean result = true;

        // Each flag is recomputed from the status code on every call, so a later response clears
        // flags set by an earlier one. The message fields keep their old values when their flag is
        // cleared.
        if (si.statusCode.equals("OK")) {
            state.okReceived = true;
            state.okMessage = si.message;
        } else {
            state.okReceived = false;
        }

        if (si.statusCode.equals("SHOULD_WORK")) {
            state.shouldWork = true;
            state.shouldWorkMessage = si.message;
        } else {
            state.shouldWork = false;
        }

        if (si.statusCode.equals("NOT_COMPATIBLE")) {
            state.notCompatible = true;
            state.notCompatibleMessage = si.message;
        } else {
            state.notCompatible = false;
        }

        // Both upgrade codes take the target URL from detail. Only the optional one stores extra
        // as the code later passed to isPopupNeeded.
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
        // Keeps the codes of the first two NPS entries in list order and ignores the rest. A code
        // of 0 leaves its slot open. For example, NPS codes 0, 5, 7 save X=5 and Y=7.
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

            // With no NPS entries this saves 0 and 0. With a null error list nothing is saved and
            // the previous position stays.
            ManagerPreferences.saveNpsPosition(getManager().getContext(), positionX, positionY);
        }
    }

    /**
     * Process init result.
     *
     * @return true, if successful
     */
    private boolean processInitResult() {
        boolean success = false;

        // The fetch runs even when skipInit is set. Its result is then overridden to true and no
        // retry is flagged.
        success = getManager().getSettings().handleResponse(getManager().getBootConfig(), forceRefresh);
        if (skipInit) {
            success = true;
        } else {
            if (success) {
                // Notify key connectivity is OK
                postEvent(CONNECTIVITY_OK_EVENT, (Object[]) null);

                // Handle status element
                boolean upgradeOk = false;
                if (getManager().getSettings().getInitVersion() == SeaTypes.InitAppVersion.INIT_APP_V4
                        || getManager().getSettings().getInitVersion() == SeaTypes.InitAppVersion.INIT_APP_V3) {
                    // Get upgrade info
                    ServiceResponse.StatusInfo si = getManager().getSettings().getResponse().status;
                    // A missing status element returns false without setting retryNeeded, unlike
                    // the other failures below.
                    if (si == null) {
                        return false;
                    }
                    upgradeOk = applyUpgradeInfo(si);
                }
                // Only a V4 or V3 response can leave success true here. With any other version
                // upgradeOk stays false.
                success = upgradeOk;
            }
            if (!success) {
                state.retryNeeded = true;
            }
        }
        return success;
    }

    /**
     * Upgrade and compatibility state of the application.
     */
    protected static final class InitAppState {
        /**
         * Flags are reset only by applyUpgradeInfo. retryNeeded is never cleared once set, short
         * of init() replacing the whole object.
         */
        public boolean retryNeeded = false;
        public String statusMessage = null;

        public boolean okReceived = false;
        public String okMessage = null;

        public boolean notCompatible = false;
        public String notCompatibleMessage = null;

        public boolean shouldWork = false;
        public String shouldWorkMessage = null;

        public boolean upgradeRequired = false;

        public boolean mandatoryUpgrade = false;
        public String mandatoryUpgradeMessage = null;

        public String optionalUpgradeMessage = null;
        public String optionalUpgradeCode = null;

        public String upgradeUrl = null;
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

        // Events are compared by identity, so only these exact instances match. A CheckEvent with
        // the same name created elsewhere falls through to the final branch.
        if (e == DIALOG_UPGRADE_MANDATORY_POSITIVE) {
            // Blocked is recorded before the store page opens. openUpgradeStore then posts the
            // stop event.
            ManagerPreferences.setAppBlocked(context, true);
            openUpgradeStore();
        } else if (e == DIALOG_UPGRADE_MANDATORY_NEGATIVE) {
            ManagerPreferences.setAppBlocked(context, true);
            stopExecution();
        } else if (e == DIALOG_UPGRADE_OPTIONAL_POSITIVE) {
            ManagerPreferences.setAppBlocked(context, true);
            openUpgradeStore();
        } else if (e == DIALOG_UPGRADE_OPTIONAL_NEGATIVE) {
            // The only answer that clears the blocked flag. It also bumps the popup count before
            // resuming waiters.
            ManagerPreferences.setAppBlocked(context, false);
            ManagerPreferences.incrementPopupCount(context);
            // Continue execution, wake up any waiting process
            postEvent(CONTINUE_EXECUTION_EVENT, (Object[]) null);
            wakeWaiters();
        } else if (e == DIALOG_BLACK_LISTED_NEGATIVE) {
            ManagerPreferences.setAppBlocked(context, true);
            stopExecution();
        } else if (e == DIALOG_GREY_LISTED_USAGE_POSITIVE) {
            // Records first launch and reruns the upgrade handling, which may still propose an
            // upgrade or wake waiters.
            getManager().setFirstLaunch(true);
            postEvent(FIRST_TIME_LAUNCH_EVENT);
            handleUpgrade();
        } else if (e == DIALOG_GREY_LISTED_USAGE_NEGATIVE) {
            // Disable app
            ManagerPreferences.setEnabled(context, false);
            stopExecution();
        } else if (e == DIALOG_NO_NETWORK_EXIT) {
            // Stops without changing the blocked flag.
            stopExecution();

        } else {
            // Continue execution, wake up any waiting process
            wakeWaiters();
        }
    }

    /**
     * error is not read. execute passes null when processing failed and the throwable when one
     * escaped.
     */
    public void handleInitError(Throwable error) {
        // Tracked only from an Activity whose application is non-null, since instanceof is false
        // for null.
        if (getManager().getContext() instanceof Activity) {
            if (((Activity) getManager().getContext()).getApplication() instanceof Application) {
                getManager().getTracker().logEvent("init_app_v3", "failure",
                        COMMUNICATION_KO_EVENT.toString());
            }
        }

        postEvent(COMMUNICATION_KO_EVENT, getManager().isBackgroundMode());

        // In foreground mode shouldExit is left as it is.
        if (getManager().isBackgroundMode()) {
            // Check if app has already run at least once
            if (!firstLaunch) {
                // With firstLaunch false the task is parked in pending mode by execute. Otherwise
                // first launch is recorded and execution continues.
                shouldExit = true;
            } else {
                shouldExit = false;
                getManager().setFirstLaunch(true);
                postEvent(FIRST_TIME_LAUNCH_EVENT);
            }
        }
    }

    /**
     * check if this module can execute, always true;.
     *
     * @return true, if successful
     * @throws ModuleException never thrown here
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
        // execute, handleEvent and publishResponse all dereference state, so init must run before any
        // of them.
        state = new InitAppState();
    }

    /**
     * Execute is used to call the init service and process its result.
     *
     */
    @SuppressWarnings("boxing")
    @Override
    public void execute() {
        // Any throwable goes to the error path. initSucceeded is set only after publishResponse
        // returns, so if publishResponse throws, the outcome stays ERROR even though COMMUNICATION_OK
        // may already have been posted.
        try {
            if (processInitResult()) {
                publishResponse();
                initSucceeded = true;
                reportNps();
            } else {
                handleInitError(null);
            }
        } catch (Throwable t) {
            handleInitError(t);
        }
        // shouldExit is set by the error path, a black or grey listing, or a proposed upgrade.
        // waitFor(0) leaves the task pending until a dialog answer wakes it.
        if (shouldExit) {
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
     * Publishes the server response and handles the compatibility status.
     *
     */
    @SuppressWarnings("boxing")
    public void publishResponse() {

        // Notify key obtain device policy
        postEvent(COMMUNICATION_OK_EVENT, getManager().isBackgroundMode());

        // Check if init app should be ran
        if (!skipInit) {
            // Configuration pairs are published only for V3 responses. pairs is assumed non-null.
            if (getManager().getSettings().getInitVersion() == SeaTypes.InitAppVersion.INIT_APP_V3) {
                List<ServiceResponse.KeyValue> params = getManager().getSettings().getResponse().pairs;
                if (params.size() >= 1) {
                    // Notify key parameters are held in members
                    postEvent(CONFIGURATION_RECEIVED_EVENT, new ParameterHolder(params));
                }
            }
            // An OK status excludes the upgrade codes in the same response, so this path ends in
            // the no-upgrade branch and wakes waiters.
            if (true == state.okReceived) {
                // Notify key writting first time launch marker
                getManager().setFirstLaunch(true);
                postEvent(FIRST_TIME_LAUNCH_EVENT);
                handleUpgrade();
            } else if (state.notCompatible) {
                if (getManager().getContext() instanceof Activity) {
                    getManager().getTracker().logEvent("init_app_v3", "success",
                            BLACK_LIST_EVENT.toString());
                }
                postEvent(BLACK_LIST_EVENT, state.notCompatibleMessage,
                        getManager().isBackgroundMode());
                shouldExit = true;
            } else if (getManager().isBackgroundMode() && state.shouldWork) {
                if (getManager().getContext() instanceof Activity) {
                    getManager().getTracker().logEvent("init_app_v3", "success",
                            GREY_LIST_EVENT.toString());
                }
                postEvent(GREY_LIST_EVENT, state.shouldWorkMessage,
                        getManager().isBackgroundMode());
                shouldExit = true;
            } else {
                handleUpgrade();
            }

            // Handle content
            if (getManager().getSettings().getResponse().version != null) {
                downloadMessages();
            }
        }

    }

    /**
     * Downloads the messages referenced by the response and publishes them.
     */
    protected void downloadMessages() {
        String url = getManager().getSettings().getResponse().version;
        if (url != null) {
            // The prefix test admits both http and https URLs. Any other scheme is ignored
            // silently.
            if (url.startsWith("http")) {
                String content;
                try {
                    // The download runs on the thread calling execute.
                    content = getManager().getBootConfig().requestText(url, null, null);
                    if (content != null) {
                        final XmlResultHandler handler = StaticStoreFactory.getInstance()
                                .getInitAppHandler();
                        Xml.parse(content, handler);
                        // Replaces the response items, so later readers of the settings see the
                        // downloaded messages.
                        getManager().getSettings().getResponse().items = handler.getResult().items;
                        postEvent(MESSAGES_RECEIVED_EVENT, new ItemListHolder(getManager()
                                .getSettings().getResponse().items));
                    }
                } catch (HttpException e) {
                    // Messages are optional
                } catch (SAXException e) {
                    // Messages are optional
                }
            }
        }
    }

    /**
     * Handles the upgrade state: proposes an upgrade or resumes waiting processes.
     */
    @SuppressWarnings("boxing")
    protected void handleUpgrade() {
        // A mandatory upgrade always posts its event and requests exit. An optional one does so
        // only when isPopupNeeded allows it for this code.
        if (state.upgradeRequired) {
            if (state.mandatoryUpgrade) {
                if (getManager().getContext() instanceof Activity) {
                    getManager().getTracker().logEvent("init_app_v3", "success",
                            MANDATORY_UPGRADE_EVENT.toString());
                }
                postEvent(MANDATORY_UPGRADE_EVENT, state.mandatoryUpgradeMessage,
                        getManager().isBackgroundMode());
                shouldExit = true;
            } else {
                if (getManager().getContext() instanceof Activity) {
                    getManager().getTracker().logEvent("init_app_v3", "success",
                            OPTIONAL_UPGRADE_EVENT.toString());
                }
                // Check if upgrade has been postponed
                if (ManagerPreferences.isPopupNeeded(getManager().getContext(),
                        state.optionalUpgradeCode)) {
                    // Notify key optionnal upgrade is required
                    postEvent(OPTIONAL_UPGRADE_EVENT, state.optionalUpgradeMessage,
                            getManager().isBackgroundMode());
                    shouldExit = true;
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
     * return the outcome, either OK if no errors occured or ERROR.
     *
     * @return the result module.
     */
    public Outcome getResult() {
        // OK only after a successful init whose publishResponse returned without throwing.
        if (initSucceeded) {
            return new Outcome(Outcome.OutcomeCode.OK);
        } else {
            return new Outcome(Outcome.OutcomeCode.ERROR);
        }
    }

    /**
     * Opens the app corresponding app store page.
     */
    void openUpgradeStore() {
        try {
            // A null or unparsable URL, or no activity able to handle it, ends in the catch.
            Uri uri = Uri.parse(state.upgradeUrl);
            Intent launch = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is required when the context is not an Activity.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getManager().getContext().startActivity(launch);
        } catch (Exception e) {
            // The store page could not be opened
        }
        // Stop execution in any case
        stopExecution();
    }

    /**
     * Posts the stop execution event.
     */
    void stopExecution() {
        postEvent(STOP_EXECUTION_EVENT, (Object[]) null);
    }
}
