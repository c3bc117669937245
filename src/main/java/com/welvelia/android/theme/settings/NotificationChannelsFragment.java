/*
 * Lets the user choose notification channels, each one an UpdateInfo, and keeps the choice in step
 * with the UpdateAppManager. createView shows the list saved in preferences at once, then
 * schedules a ChannelInitTask that asks the service for the current channels and refreshes the
 * screen. Each change the NotificationScreen reports restarts a 3-second Timer. When the timer
 * fires, ChannelPollTask submits through ChannelSubmitTask, but only if some channel differs from
 * its default. The tasks share the channels field, replace it with the service result on success,
 * and switch progressListener's loading state on and off.
 */
package com.welvelia.android.theme.settings;

import pt.meo.android.smarthome.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.update.UpdateAppManager;
import com.welvelia.android.sea.update.model.data.UpdateInfo;
import com.welvelia.android.task.TaskSchedulerApi;
import com.welvelia.android.task.TaskWithProgress;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;
import com.welvelia.android.theme.common.view.screen.NotificationScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.widget.ThemeToast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Écran de gestion des canaux de notifications des applications ;
 *
 */
public class NotificationChannelsFragment<T extends BaseApplication>
        extends ThemeScreen
        implements NotificationScreen.ChannelListener {

    private final static Logger log = LoggerFactory.getLogger(NotificationChannelsFragment.class);

    private final StorePreferencesHelper preferencesHelper ;

    /**
     * Shared by the screen, the poll timer thread and both tasks. createView and each successful
     * task replace the whole list.
     */
    protected List<UpdateInfo> channels = new ArrayList<>();
    /**
     * Pending debounce timer, or null when none is pending; onChannelChanged replaces it.
     */
    protected Timer timer = null ;

    /**
     * Optional. Every use is null-checked, so no loading state is shown while it is null.
     */
    protected ChannelProgressListener progressListener = null ;
    protected final TaskSchedulerApi taskRunner ;
    protected UpdateAppManager channelService ;

    /**
     * Tâche de soumission des canaux de notifications
     */
    public class ChannelSubmitTask extends TaskWithProgress {

        private final Logger log = LoggerFactory.getLogger(ChannelSubmitTask.class);

        public ChannelSubmitTask(String taskId) {
            super(taskId);
        }

        @Override
        public boolean call() throws Exception {
            boolean result = false ;
            if(null != channelService){
                // The assignment inside the condition keeps the service's answer in result.
                // channels is replaced by the update result only when the request succeeds, and a
                // null channelService returns false without making a request.
                if(result = channelService.requestChannels(channels)){
                    channels = channelService.getUpdateResult().updates ;
                }
            }
            return result ;
        }

        @Override
        public void onFinish() {

            final NotificationScreen scr = (NotificationScreen) screen ;
            if(null != scr){
                scr.setChannels(channels);
            }

            if(null != progressListener){
                progressListener.setLoading(false);
            }

            // Only a submit reports success to the user; ChannelInitTask.onFinish updates the list
            // without a toast.
            ThemeToast.buildToast(app,activity.getString(R.string.theme_notification_channels_submit_success),Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(Throwable error) {
            if(null != progressListener){
                progressListener.setLoading(false);
            }
            // Resetting puts the saved states back on screen. The error text goes through the
            // ActivityController.
            final NotificationScreen scr = (NotificationScreen) screen ;
            if(null != scr){
                scr.resetChannels() ;
            }
            ((ActivityController) activity).showMessage(Toast.LENGTH_SHORT,null, activity.getString(R.string.theme_notification_channels_submit_error));
        }
    }

    /**
     * Tâche de synchronisation des canaux de notifications
     */
    public class ChannelInitTask extends TaskWithProgress {

        private final Logger log = LoggerFactory.getLogger(NotificationChannelsFragment.ChannelInitTask.class);

        public ChannelInitTask(String taskId) {
            super(taskId);
        }

        @Override
        public boolean call() throws Exception {
            boolean result = false ;
            if(null != channelService){
                // Same request as ChannelSubmitTask.call; the two tasks differ only in what they
                // show when they finish or fail.
                if(result = channelService.requestChannels(channels)){
                    channels = channelService.getUpdateResult().updates ;
                }
            }
            return result ;
        }

        @Override
        public void onFinish() {

            final NotificationScreen scr = (NotificationScreen) screen ;
            if(null != scr){
                scr.setChannels(channels);
            }

            if(null != progressListener){
                progressListener.setLoading(false);
            }
        }

        @Override
        public void onError(Throwable error) {
            // A failed sync only ends the loading state, so the saved list that createView showed
            // stays on screen.
            if(null != progressListener){
                progressListener.setLoading(false);
            }
        }
    }

    public NotificationChannelsFragment(ActivityController activity, Bundle args){
        super(activity,args);

        // taskRunner comes from getTaskScheduler and channelService from getUpdateAppManager.
        preferencesHelper = StaticStoreFactory.getInstance().getStorePreferencesHelper() ;

        taskRunner = app.getTaskScheduler() ;
        channelService = app.getUpdateAppManager() ;

    }

    @Override
    public PageHost.PageLayout getLayoutFor(String actionId, Bundle args) {
        return PageHost.PageLayout.OUTER ;
    }

    @Override
    public void onChannelChanged() {

        // Cancelling the previous timer restarts the delay. Changes at 0 s and at 2 s give a
        // single poll at 5 s instead of two polls.
        if(null != timer){
            timer.cancel();
            timer = null ;
        }

        // A new Timer, and with it a new thread, is created each time because a cancelled Timer
        // cannot schedule further tasks.
        timer = new Timer() ;
        timer.schedule(
                new ChannelPollTask(),
                new Date(System.currentTimeMillis() + 3000L));
    }

    @Override
    public void onDetached(ViewProvider delegate) {
        showView((NotificationScreen)delegate);
    }

    public void showView(NotificationScreen delegate){
        super.onDetached(delegate);

        delegate.release();
    }

    @Override
    public void onPageAction(String actionId) {
        super.onPageAction(actionId);
        screen = null ;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String actionId, Bundle args) {
        return createView(inflater,parent,actionId,args);
    }

    public NotificationScreen createView(LayoutInflater inflater, ViewGroup parent, String actionId, Bundle args) {

        super.buildScreen(inflater,parent,actionId,args);

        final NotificationScreen scrn ;

        final BaseToolbarManager tm = obtainDelegate(actionId,args);

        if(null == screen){
            scrn = new NotificationScreen(activity,inflater,parent,tm);
            scrn.setChannelListener(this);
            screen = scrn;
        } else {
            scrn = (NotificationScreen) screen ;
        }

        tm.setTitleText(app.getText(R.string.theme_help_home_prefs));

        // Données sauvegardées
        channels = preferencesHelper.getAppList(app);
        // The saved list is shown before the sync, so the screen has content at once. Every build
        // reloads it, overwriting any list that an earlier sync stored in channels.
        scrn.setChannels(channels) ;
        // Possibilité de synchroniser avec le service de canaux
        final ChannelInitTask initTask = new ChannelInitTask("ChannelInitGuiTask") ;
        if(null != progressListener){
            // Loading is switched on before the task is scheduled, and the task's onFinish or
            // onError switches it off.
            progressListener.setLoading(true);
        }
        taskRunner.schedule(initTask, 95, 1);

        return scrn ;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{
                "/theme/alert"
        };
    }

    /**
     * Soumet les canaux si l'un d'eux a été modifié.
     */
    public class ChannelPollTask extends TimerTask {

        private final Logger log = LoggerFactory.getLogger(ChannelPollTask.class);

        @Override
        public void run() {

            // Runs on the Timer's thread, not the main thread. It only reads channels and hands
            // the submit to taskRunner.
            if(null != channels){

                boolean changed = false ;
                // A channel counts as changed when selected differs from defaultSelected. The scan stops
                // at the first one found.
                for(UpdateInfo inf : channels){
                    if(inf.selected != inf.defaultSelected){
                        changed = true ;
                        break ;
                    }
                }

                if(changed){
                    final ChannelSubmitTask chanSubmit = new ChannelSubmitTask(ChannelSubmitTask.class.getSimpleName()) ;
                    if(null != progressListener){
                        progressListener.setLoading(true);
                    }
                    taskRunner.schedule(chanSubmit, 95, 0);
                }
            }
        }
    }

    /**
     * Gets true when a sync or submit starts and false when it ends, whether it succeeded or
     * failed.
     */
    public interface ChannelProgressListener {
        public void setLoading(boolean loads) ;
    }

}
