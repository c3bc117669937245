/*
 * Supplies StartFlow with the bundles it asks for through getSplashArgs and getWizardArgs, and
 * adds a dialog helper that will not open a second dialog over the first. Each call builds a new
 * Bundle from drawable resource ids under fixed string keys, so a caller changing one bundle does
 * not affect later calls.
 */
package com.welvelia.android.navigation;

import android.os.Bundle;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.theme.common.view.controller.StartFlow;
import com.welvelia.android.theme.common.view.callback.DialogListener;
import com.welvelia.android.theme.common.view.data.WizardStep;

import java.util.ArrayList;

import pt.meo.android.smarthome.R;

public class SplashScreenConfig extends StartFlow {

    @SuppressWarnings("unused")
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SplashScreenConfig.class);

    public SplashScreenConfig(ActivityController activityController, Bundle savedInstanceState, boolean disableClick, boolean readOnlyExtra) {
        super(activityController, savedInstanceState, disableClick, readOnlyExtra);
    }

    /**
     * Shows a text dialog through StartFlow only while the dialog from getAlertDialog is hidden; a
     * message sent while that dialog is open is dropped, not queued.
     */
    public void showMessage(CharSequence title, CharSequence message, int okText, int cancelText, DialogListener listener, boolean allowClicks) {

        // Only show the message when no dialog is already displayed
        if (!getAlertDialog().isShowing()) {
            super.showTextDialog(title, message, okText, cancelText, listener, allowClicks);
        }

    }

    @Override
    protected Bundle getSplashArgs() {
        final Bundle args = new Bundle();
        args.putInt("tsc_bki_br", R.drawable.splash_background);
        args.putInt("tsc_bki_lr", R.drawable.theme_splash_logo);
        args.putInt("tsc_bki_snr", R.drawable.logo_splash);
        args.putInt("tsc_bki_sr", 0);
        args.putInt("tsc_bki_alr", R.drawable.splash_application_logo);
        return args;
    }

    @Override
    protected Bundle getWizardArgs() {
        final Bundle args = new Bundle();
        // Steps go into the list in the order network, compatibility, time, then alert, and the
        // bundle keeps that order because it stores the list itself.
        ArrayList<WizardStep> wizardSteps = new ArrayList<>();
        wizardSteps.add(WizardStep.NETWORK);
        wizardSteps.add(WizardStep.COMPATIBILITY);
        wizardSteps.add(WizardStep.TIME);
        wizardSteps.add(WizardStep.ALERT);
        args.putParcelableArrayList("twc_bkl_ws", wizardSteps);
        args.putInt("twc_bki_br", R.drawable.splash_background);
        args.putInt("twc_bki_lr", R.drawable.theme_splash_logo);
        args.putInt("tsc_bki_sfr", R.drawable.logo_splash);
        args.putInt("tsc_bki_sar", 0);
        return args;
    }

}
