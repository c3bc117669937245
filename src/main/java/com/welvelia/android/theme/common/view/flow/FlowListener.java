package com.welvelia.android.theme.common.view.flow;

/**
 * Told when a step of a flow (splash, tutorial) is completed.
 */
public interface FlowListener {

    /**
     * @param flowId path of the completed step, such as "/theme/splash" or "/theme/start/tutorial"
     */
    void onStepCompleted(String flowId);
}
