/*
 * Holds the event types and dialog answers shared by init tasks that extend it, such as
 * BadTimeInitAppTask, which posts these events from execute, publishResponse and handleUpgrade and
 * matches the answers it receives in handleEvent. The class adds no behaviour of its own: the
 * constructor only forwards to Module, and subclasses supply checkPrecondition, init, execute and
 * complete.
 */
package com.welvelia.android.applicationmanager.init;

import com.welvelia.android.module.event.CheckEvent;
import com.welvelia.android.module.event.EventType;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes the application.
 */
public abstract class AbstractInitAppTask extends Module {

    private static final Logger LOG5 = LoggerFactory.getLogger(AbstractInitAppTask.class);

    // Init events
    // -----------------------------

    public static final EventType   BAD_TIME_EVENT               = new EventType("BAD_TIME");
    /**
     * These OK and KO events use the same name strings as the ones InitAppTask declares;
     * BadTimeInitAppTask posts both with the background-mode flag as their argument.
     */
    public static final EventType   COMMUNICATION_OK_EVENT       = new EventType("COMMUNICATION_WITH_SERVER_COMPLETED_OK");
    public static final EventType   COMMUNICATION_KO_EVENT       = new EventType("COMMUNICATION_WITH_SERVER_COMPLETED_KO");
    public static final EventType   CONFIGURATION_RECEIVED_EVENT = new EventType("CONFIGURATION_DATA_RECEIVED");
    public static final EventType   MESSAGES_RECEIVED_EVENT      = new EventType("MESSAGES_RECEIVED");
    public static final EventType   BLACK_LIST_EVENT             = new EventType("DEVICE_IN_BLACK_LIST");
    public static final EventType   GREY_LIST_EVENT              = new EventType("DEVICE_IN_GREY_LIST");
    /**
     * BadTimeInitAppTask posts each upgrade event with the server message and the background-mode
     * flag, then sets its exit flag so execute enters pending mode.
     */
    public static final EventType   NEW_VERSION_MANDATORY_EVENT  = new EventType("NEW_VERSION_MANDATORY");
    public static final EventType   NEW_VERSION_OPTIONAL_EVENT   = new EventType("NEW_VERSION_OPTIONAL");
    /**
     * CONTINUE is posted after an optional upgrade is declined; STOP is posted by stopExecution.
     */
    public static final EventType   CONTINUE_EXECUTION_EVENT     = new EventType("UPGRADE_CONTINUE_EXECUTION");
    public static final EventType   STOP_EXECUTION_EVENT         = new EventType("UPGRADE_STOP_EXECUTION");

    // Dialog user answers
    // -----------------------------
    public static final CheckEvent  BAD_TIME_IGNORED_DIALOG           = new CheckEvent("BAD_TIME_BUT_DON_T_CARE_AND_CONTINUE");
    /**
     * handleEvent compares answers with ==, so a listener must pass back these exact instances,
     * not new CheckEvents with the same name.
     */
    public static final CheckEvent  DIALOG_UPGRADE_MANDATORY_POSITIVE = new CheckEvent("DIALOG_TYPE_UPGRADE_MANDATORY_POSITIVE");
    public static final CheckEvent  DIALOG_UPGRADE_MANDATORY_NEGATIVE = new CheckEvent("DIALOG_TYPE_UPGRADE_MANDATORY_NEGATIVE");
    public static final CheckEvent  DIALOG_UPGRADE_OPTIONAL_POSITIVE  = new CheckEvent("DIALOG_TYPE_UPGRADE_OPTIONAL_POSITIVE");
    public static final CheckEvent  DIALOG_UPGRADE_OPTIONAL_NEGATIVE  = new CheckEvent("DIALOG_TYPE_UPGRADE_OPTIONAL_NEGATIVE");
    public static final CheckEvent  DIALOG_BLACK_LISTED_NEGATIVE      = new CheckEvent("DIALOG_TYPE_BLACK_LISTED_NEGATIVE");
    public static final CheckEvent  DIALOG_GREY_LISTED_USAGE_POSITIVE = new CheckEvent("DIALOG_TYPE_GREY_LISTED_USAGE_POSITIVE");
    public static final CheckEvent  DIALOG_GREY_LISTED_USAGE_NEGATIVE = new CheckEvent("DIALOG_TYPE_GREY_LISTED_USAGE_NEGATIVE");

    /**
     * Instantiates a new init app task.
     *
     * @param moduleId
     *            the module id
     * @param order
     *            the order
     * @param label
     *            the label
     * @param listener
     *            the module event listener
     */
    public AbstractInitAppTask(final ModuleId moduleId, final int order, final String label, final ModuleEventListener listener) {
        // BadTimeInitAppTask passes order 2 here, while CompatibilityTask, with the same module
        // id, passes 1.
        super(moduleId, order, label, listener);
    }

}
