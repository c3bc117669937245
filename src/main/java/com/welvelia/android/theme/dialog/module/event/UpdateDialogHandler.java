/*
 * Reacts to settings events from application startup by driving the ThemeDialog. Continue and stop
 * map to onAccept and onDismiss. Upgrades and a bad device time open text dialogs whose listeners
 * post AppInitModule events. A communication result picks between a quit dialog and the default
 * dialog. Missing upgrade messages are built from string resources with dialog.getMessage() as a
 * format argument.
 */
package com.welvelia.android.theme.dialog.module.event;

import pt.meo.android.smarthome.R;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welvelia.android.manager.ApplicationManager;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.applicationmanager.init.AppInitModule;
import com.welvelia.android.module.event.listener.SettingsEventAdapter;
import com.welvelia.android.sea.service.model.ParameterHolder;
import com.welvelia.android.theme.common.view.callback.EmptyDialogListener;
import com.welvelia.android.theme.dialog.ThemeDialog;

/**
 * Shows update and bad-time dialogs for settings events. The mandatory field is fixed at
 * construction.
 */
public class UpdateDialogHandler extends SettingsEventAdapter {
    
    private static final Logger log = LoggerFactory.getLogger(UpdateDialogHandler.class);
    
    protected final ThemeDialog dialog;
    
    protected final ApplicationManager session;
    
    /**
     * Only onCommunicationResult reads this flag, so a mandatory handler never shows the quit
     * dialog there.
     */
    protected final boolean mandatory;
    
    public UpdateDialogHandler(ThemeDialog dialog, ApplicationManager session, boolean mandatory) {
        this.dialog = dialog;
        this.session = session;
        this.mandatory = mandatory;
    }
    
    /** {@inheritDoc} */
    @Override
    public void onContinueExecution() {
        // Continuing the startup flow is reported to the dialog as acceptance.
        dialog.onAccept();
        
    }
    
    /** {@inheritDoc} */
    @Override
    public void onConfigurationReceived(ParameterHolder parameterHolder) {
        ParameterHolder.StringMap values = parameterHolder.getMap();
        for (String url : values.keySet()) {
            @SuppressWarnings("unused")
            String metadata = values.get(url);
        }
        
    }
    
    /** {@inheritDoc} */
    @Override
    public void onMandatoryUpgrade(boolean backgroundMode, String message) {
        // Each button posts a distinct AppInitModule upgrade event, and the session decides what
        // follows.
        EmptyDialogListener listener = new EmptyDialogListener() {
            @Override
            public void onDialogPositive() {
                session.postModuleEvent(AppInitModule.DIALOG_UPGRADE_MANDATORY_NEGATIVE);
            }
            
            @Override
            public void onDialogNegative() {
                session.postModuleEvent(AppInitModule.DIALOG_UPGRADE_MANDATORY_POSITIVE);
            }
        };
        
        // The title comes from a resource. The message is used as is when present, otherwise the
        // mandatory-update string is formatted with dialog.getMessage(). The dialog is passed with
        // cancelable false, unlike the bad-time dialog, and backgroundMode is not used.
        dialog.showTextDialog(session.getContext().getString(
                R.string.application_manager_event_init_update_title),
                (message != null ? message : session.getContext().getString(
                        R.string.application_manager_update_message_mandatory,
                        dialog.getMessage())), R.string.application_manager_btn_install,
                R.string.application_manager_btn_quit, listener, false);
        
    }
    
    /** {@inheritDoc} */
    @Override
    public void onCommunicationResult(boolean ok, boolean background) {
        // The quit dialog appears only when ok and this.mandatory are false and background is true;
        // every other combination shows the default dialog.
        if (!ok && background && !this.mandatory) {
            dialog.showDialog(R.string.application_manager_event_default_text, 0,
                    R.string.application_manager_btn_quit, null, true);
        }
        else {
            dialog.showDefault();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onStopExecution() {
        // Stopping execution is reported to the dialog as dismissal.
        dialog.onDismiss();
    }
    
    /** {@inheritDoc} */
    @Override
    public void onPreconditionFailed(Module module) {
        
    }
    
    /** {@inheritDoc} */
    @Override
    public void onOptionalUpgrade(boolean backgroundMode, String message) {
        EmptyDialogListener listener = new EmptyDialogListener() {
            @Override
            public void onDialogPositive() {
                session.postModuleEvent(AppInitModule.DIALOG_UPGRADE_OPTIONAL_NEGATIVE);
            }
            
            @Override
            public void onDialogNegative() {
                session.postModuleEvent(AppInitModule.DIALOG_UPGRADE_OPTIONAL_POSITIVE);
            }
        };
        
        // Same layout as the mandatory dialog, but with the optional message resource and a cancel
        // label instead of quit.
        dialog.showTextDialog(session.getContext().getString(
                R.string.application_manager_event_init_update_title),
                (message != null ? message : session.getContext().getString(
                        R.string.application_manager_update_message_optional,
                        dialog.getMessage())), R.string.application_manager_btn_install,
                R.string.theme_btn_cancel, listener, false);
        
    }
    
    /** {@inheritDoc} */
    @Override
    public void onBadTime() {
        // The current time is formatted in the device default locale as weekday, day, month, year
        // and 24-hour time, so the message shows the clock the device reports.
        String date = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss", Locale.getDefault())
                .format(System.currentTimeMillis());
        
        // Both the formatted time and dialog.getMessage() go to the resource as format arguments.
        String msg = session.getContext().getString(R.string.application_manager_event_bad_time, date,
                dialog.getMessage());
        
        // Only the negative button posts BAD_TIME_IGNORED_DIALOG; the positive one keeps
        // EmptyDialogListener's behaviour.
        EmptyDialogListener listener = new EmptyDialogListener() {
            @Override
            public void onDialogNegative() {
                session.postModuleEvent(AppInitModule.BAD_TIME_IGNORED_DIALOG);
            }
        };
        
        // Passed with a null title and cancelable true.
        dialog.showTextDialog(null, msg, R.string.application_manager_btn_continue,
                R.string.application_manager_btn_quit, listener, true);
    }
    
}
