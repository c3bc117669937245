package com.welvelia.android.module.event.listener;

import com.welvelia.android.applicationmanager.init.BadTimeInitAppTask;
import com.welvelia.android.module.event.EventType;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.sea.service.model.ParameterHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SettingsEventAdapter extends NoOpModuleEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsEventAdapter.class);

    public abstract void onSettingsSaved();

    public abstract void onCancelled();

    public abstract void onFlagChanged(final boolean communicationOk, final boolean force);

    public abstract void onDataReady(final ParameterHolder holder);

    public abstract void onSettingChanged(final boolean internal, final String paramName);

    public abstract void onRefresh();

    public abstract void onValueApplied(final boolean internal, final String paramName);

    @Override
    public final void onEvent(final Module source, final EventType eventType, final Object... args) {
        // The COMMUNICATION events need a Boolean at args[0], which is passed as force.
        // CONFIGURATION_RECEIVED needs a ParameterHolder at args[0].
        if (eventType == BadTimeInitAppTask.COMMUNICATION_OK_EVENT) {
            onFlagChanged(true, (Boolean) args[0]);
        } else if (eventType == BadTimeInitAppTask.COMMUNICATION_KO_EVENT) {
            onFlagChanged(false, (Boolean) args[0]);
        } else if (eventType == BadTimeInitAppTask.CONFIGURATION_RECEIVED_EVENT) {
            onDataReady((ParameterHolder) args[0]);
        } else if (eventType == BadTimeInitAppTask.NEW_VERSION_MANDATORY_EVENT) {
            // The new-version events carry the parameter name at args[0] and the internal flag at
            // args[1]. The call takes them in the reverse order.
            onSettingChanged((Boolean) args[1], (String) args[0]);
        } else if (eventType == BadTimeInitAppTask.NEW_VERSION_OPTIONAL_EVENT) {
            onValueApplied((Boolean) args[1], (String) args[0]);
        } else if (eventType == BadTimeInitAppTask.CONTINUE_EXECUTION_EVENT) {
            // CONTINUE_EXECUTION reaches onSettingsSaved, STOP_EXECUTION reaches onRefresh and
            // BAD_TIME reaches onCancelled.
            onSettingsSaved();
        } else if (eventType == BadTimeInitAppTask.STOP_EXECUTION_EVENT) {
            onRefresh();
        } else if (eventType == BadTimeInitAppTask.BAD_TIME_EVENT) {
            onCancelled();
        }
    }
}
