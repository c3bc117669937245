package com.welvelia.android.module.event.listener;

import com.welvelia.android.applicationmanager.init.BadTimeInitAppTask;
import com.welvelia.android.module.event.EventType;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.sea.service.model.ParameterHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SettingsEventAdapter extends NoOpModuleEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsEventAdapter.class);

    public abstract void onContinueExecution();

    public abstract void onBadTime();

    public abstract void onCommunicationResult(final boolean ok, final boolean backgroundMode);

    public abstract void onConfigurationReceived(final ParameterHolder holder);

    public abstract void onMandatoryUpgrade(final boolean backgroundMode, final String message);

    public abstract void onStopExecution();

    public abstract void onOptionalUpgrade(final boolean backgroundMode, final String message);

    @Override
    public final void onEvent(final Module source, final EventType eventType, final Object... args) {
        // The COMMUNICATION events need a Boolean at args[0], which is passed as backgroundMode.
        // CONFIGURATION_RECEIVED needs a ParameterHolder at args[0].
        if (eventType == BadTimeInitAppTask.COMMUNICATION_OK_EVENT) {
            onCommunicationResult(true, (Boolean) args[0]);
        } else if (eventType == BadTimeInitAppTask.COMMUNICATION_KO_EVENT) {
            onCommunicationResult(false, (Boolean) args[0]);
        } else if (eventType == BadTimeInitAppTask.CONFIGURATION_RECEIVED_EVENT) {
            onConfigurationReceived((ParameterHolder) args[0]);
        } else if (eventType == BadTimeInitAppTask.NEW_VERSION_MANDATORY_EVENT) {
            // The new-version events carry the message at args[0] and the background-mode flag at
            // args[1]. The call takes them in the reverse order.
            onMandatoryUpgrade((Boolean) args[1], (String) args[0]);
        } else if (eventType == BadTimeInitAppTask.NEW_VERSION_OPTIONAL_EVENT) {
            onOptionalUpgrade((Boolean) args[1], (String) args[0]);
        } else if (eventType == BadTimeInitAppTask.CONTINUE_EXECUTION_EVENT) {
            // CONTINUE_EXECUTION reaches onContinueExecution, STOP_EXECUTION reaches onStopExecution and
            // BAD_TIME reaches onBadTime.
            onContinueExecution();
        } else if (eventType == BadTimeInitAppTask.STOP_EXECUTION_EVENT) {
            onStopExecution();
        } else if (eventType == BadTimeInitAppTask.BAD_TIME_EVENT) {
            onBadTime();
        }
    }
}
