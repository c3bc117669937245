/*
 * Debounces the server update of the auto-connect setting. Each toggle records a page view and
 * schedules a single OpenSettingsTask on the settings view, 1.5 seconds later; a toggle inside
 * that window pushes the send back again. Leaving the page cancels the scheduled post and runs the
 * task at once, so the latest value is still sent. The pendingTask field is shared by
 * toggleAutoConnect, onPageAction and the task itself.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.View;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.view.screen2.AccountSettingsView;

public class AutoConnectScreen extends ApplicationSettingsController {

    @SuppressWarnings("unused")
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AutoConnectScreen.class);


    protected Runnable pendingTask = null;

    public AutoConnectScreen(final ActivityController host, Bundle args) {
        super(host, args);
    }


    @Override
    public void onPageAction(String action) {
        // The post is removed before the base handling runs so the task cannot also fire later
        // from the view's queue; it is then run right away and cleared.
        if(pendingTask != null && screen != null){
            ((AccountSettingsView)screen).getView().removeCallbacks(pendingTask);
        }
        super.onPageAction(action);
        if(pendingTask != null){
            pendingTask.run();
            pendingTask = null;
        }
    }

    @Override
    public void toggleAutoConnect(){
        super.toggleAutoConnect();
        AppReporter.logPageView(app, "change_auto_connect", (((HomescopeApplication)app).getSettingsStore().isAutoConnect() ? "on" : "off"));
        if (screen != null) {
            final View root = ((AccountSettingsView)screen).getView();
            // One task instance is reused, and removing it before posting restarts the 1500 ms
            // delay: three toggles 1 s apart send one request, 1.5 s after the last toggle.
            if(pendingTask == null){
                pendingTask = new OpenSettingsTask();
            }
            else{
                root.removeCallbacks(pendingTask);
            }
            root.postDelayed(pendingTask, 1500);
        }
    }


    private class OpenSettingsTask implements  Runnable {

        @SuppressWarnings("unused")
        private final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(OpenSettingsTask.class);

        @Override
        public void run() {
            // Cleared first so the next toggle creates a new task; the value sent is read from the
            // settings store when the task runs, not when the toggle happened.
            pendingTask = null;
            ((HomescopeApplication)app).getApiService().changeAutoConnectAsync(((HomescopeApplication)app).getSettingsStore().isAutoConnect(), getTimeoutSeconds("/settings/application"), null);
        }
    }
}
