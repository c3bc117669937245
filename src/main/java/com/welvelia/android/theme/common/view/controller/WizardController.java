/*
 * Controller for a wizard screen that shows progress through a list of steps. inflateView builds
 * or reuses a WizardScreen, hides the toolbar delegate and reads steps, progress, display text,
 * background and images from the bundle. It then replays either the step progress through
 * updateStep or the display text through updateDisplay. showModule and showDisplay store the same
 * state in fields before updating, so a screen rebuilt after onPageAction shows what was last
 * reported. The screen's onCancel and onNext callbacks are forwarded to the DialogListener given
 * to setWizardListener.
 */
package com.welvelia.android.theme.common.view.controller;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.theme.common.view.callback.DialogListener;
import com.welvelia.android.theme.common.view.data.WizardStep;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Screen controller for wizard screen
 */

public class WizardController<T extends BaseApplication> extends ThemeScreen implements com.welvelia.android.theme.common.view.screen.WizardScreen.WizardListener {

    /**
     * Read from the bundle; while null, updateStep finds no position and shows nothing.
     */
    protected List<WizardStep> steps = null;
    private final static Logger log = LoggerFactory.getLogger(WizardController.class);

    /**
     * Index of the current module in steps, or steps.size() for the final check.
     */
    public int stepIndex = 0;
    /**
     * Progress state last reported by showModule or the bundle; inflateView replays it when
     * useDisplayText is false.
     */
    public Module.ModuleId module = Module.ModuleId.APP_MANAGER_INITIAL_CHECK_MODULE;
    public String moduleName = null;
    public int progressValue = 0;

    /**
     * Display state last reported by showDisplay or the bundle; inflateView replays it when
     * useDisplayText is true.
     */
    public CharSequence displayMessage = null;
    public int displayProgressRes = 0;
    public int displayNumberRes = 0;
    /**
     * Chooses which of the two stored states inflateView replays; each show method and each bundle
     * key sets it.
     */
    protected boolean useDisplayText = false;
    protected DialogListener wizardListener = null;
    /**
     * Constructor
     *
     * @param activityController Controller of activity
     * @param args               Controller creation data
     */
    public WizardController(ActivityController activityController, Bundle args) {
        super(activityController, args);
    }


    /**
     * Update current view step
     *
     * @param xid      Step ID
     * @param progress Progress reached in the current step
     * @param message  Message to display
     */
    private void updateStep(Module.ModuleId xid, final int progress, String message) {
        // Both check modules show an empty message, whatever was passed in.
        if (xid == Module.ModuleId.APP_MANAGER_INITIAL_CHECK_MODULE ||
            xid == Module.ModuleId.APP_MANAGER_FINAL_CHECK_MODULE) {
            // No message for the check modules
            message = "";
        }
        // Stays -1 when steps is null or no step has this module as its section; then neither
        // stepIndex nor the screen changes.
        int step = -1;
        if (steps != null) {
            // The final check maps to one past the last index: with three steps it gives 3.
            if (xid == Module.ModuleId.APP_MANAGER_FINAL_CHECK_MODULE) {
                // Always at the end
                step = steps.size();
            } else {
                // Find step in the list
                for (int i = 0; i < steps.size(); i++) {
                    WizardStep currentStep = steps.get(i);
                    // When several steps share a section, the first one wins.
                    if (currentStep.section == xid) {
                        step = i;
                        break;
                    }
                }
            }
        }
        if (step >= 0) {
            // Update even if it's already at the same position
            if (stepIndex != step) {
                stepIndex = step;
            }
            final String finalMessage = message;
            // setProgress is posted to the UI thread through runOnUiThread. screen is read when
            // the task runs, so if it was cleared in the meantime nothing is drawn.
            activity.runOnUiThread(new java.lang.Runnable() {
                @Override
                public void run() {
                    // Do update
                    if (screen != null) {
                        ((com.welvelia.android.theme.common.view.screen.WizardScreen) screen).setProgress(progress, finalMessage);
                    }
                }
            });
        }

    }

    @Override
    public void onCancel() {
        // A cancel from the screen is passed on as the listener's positive callback; without a
        // listener nothing happens.
        if (wizardListener != null) {
            wizardListener.onDialogPositive();
        }
    }

    /**
     * Show module progress in dialog
     *
     * @param module  Module ID
     * @param percent Percentage
     * @param display Display String
     */
    public void showModule(Module.ModuleId module, int percent, String display) {
        // Keep a copy
        this.module = module;
        // Stored so inflateView can replay this progress on a rebuilt screen.
        this.progressValue = percent;
        this.moduleName = display;
        // Update status
        this.useDisplayText = false;
        updateStep(module, percent, display);
    }

    @Override
    public void onDetached(ViewProvider viewProvider) {
        // Detach callback from the screen: runs the base handler and then calls release on the
        // screen.
        attachView((com.welvelia.android.theme.common.view.screen.WizardScreen) viewProvider);
    }

    public void setWizardListener(DialogListener wizardListener) {
        this.wizardListener = wizardListener;
    }

    public void attachView(com.welvelia.android.theme.common.view.screen.WizardScreen viewProvider) {
        super.onDetached(viewProvider);
        viewProvider.release();
    }


    /**
     * Show display message
     *
     * @param message Display message
     * @param percent Progress resource
     * @param display Number resource
     */
    public void showDisplay(CharSequence message, int percent, int display) {
        // Keep a copy
        this.displayMessage = message;
        // Stored for replay in inflateView; with useDisplayText set, this display state is
        // replayed instead of the module progress.
        this.displayProgressRes = percent;
        this.displayNumberRes = display;
        // Update status
        this.useDisplayText = true;
        updateDisplay(message, percent, display);
    }

    @Override
    public void onPageAction(String page) {
        // The base call drops an unpinned delegate and registers the detach listener before the
        // screen reference is cleared, so the next inflateView creates a new WizardScreen.
        super.onPageAction(page); // Prepare delegate
        // Reset view
        this.screen = null;
    }


    /**
     * Method allowing to build the view
     *
     * @param inflater  Inflater to use for view creation
     * @param container Parent container
     * @param url       URL loaded with the screen
     * @param data      Data bundle
     * @return WizardScreen built
     */
    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String url, Bundle data) {
        return inflateView(inflater, container, url, data);
    }


    /**
     * Passes the display values to the screen's showError; does nothing while there is no screen.
     */
    public void updateDisplay(CharSequence message, int percent, int display) {
        if (this.screen != null) {
            ((com.welvelia.android.theme.common.view.screen.WizardScreen) screen).showError(message, percent, display);
        }
    }

    public com.welvelia.android.theme.common.view.screen.WizardScreen inflateView(LayoutInflater inflater, ViewGroup container, String url, Bundle data) {
        // Every build hides the toolbar delegate, whether it was reused or newly built.
        super.buildScreen(inflater, container, url, data);
        // Get delegate
        BaseToolbarManager delegate = obtainDelegate(url, data);
        // Create screen if required
        if (this.screen == null) {
            // Create a new views based on delegate
            this.screen = new com.welvelia.android.theme.common.view.screen.WizardScreen(this.activity, inflater, container, delegate);
            ((com.welvelia.android.theme.common.view.screen.WizardScreen)this.screen).setListener((com.welvelia.android.theme.common.view.screen.WizardScreen.WizardListener) this);

        }
        // Hide toolbar manager
        delegate.setVisibility(View.GONE);

        // Set data, screenname and so on on delegate
        if (data != null) {
            // Each key present overwrites the stored state; absent keys keep the values from
            // earlier calls.
            if (data.containsKey("twc_bkl_ws")) {
                this.steps = data.getParcelableArrayList("twc_bkl_ws");
            }
            // The bundle string must be the exact name of a module id constant.
            if (data.containsKey("twc_bks_pc")) {
                this.module = Module.ModuleId.valueOf(data.getString("twc_bks_pc"));
                this.useDisplayText = false;
            }
            if (data.containsKey("twc_bks_pm")) {
                this.moduleName = data.getString("twc_bks_pm");
                this.useDisplayText = false;
            }
            if (data.containsKey("twc_bki_pv")) {
                this.progressValue = data.getInt("twc_bki_pv");
                this.useDisplayText = false;
            }

            // Display keys are read after the progress keys, so when the bundle holds keys from
            // both groups useDisplayText ends up true and the display text is shown.
            if (data.containsKey("twc_bks_dm")) {
                this.displayMessage = data.getString("twc_bks_dm");
                this.useDisplayText = true;
            }
            if (data.containsKey("twc_bki_dpr")) {
                this.displayProgressRes = data.getInt("twc_bki_dpr");
                this.useDisplayText = true;
            }
            if (data.containsKey("twc_bki_dnr")) {
                this.displayNumberRes = data.getInt("twc_bki_dnr");
                this.useDisplayText = true;
            }
            // A value of 0, including a missing key, leaves the window background unchanged.
            int res = data.getInt("twc_bki_br", 0);
            if (res != 0) {
                android.support.design.widget.WindowBackgroundHelper.get((AppCompatActivity)activity).setBackgroundResource(activity.getResources(), res);
            }

            // Missing image keys pass 0 to setImages.
            int sfrldResId = data.getInt("tsc_bki_sfr", 0);
            int sfrldResLogo = data.getInt("twc_bki_lr", 0);
            int sfrdResAnim = data.getInt("tsc_bki_sar", 0);

            ((com.welvelia.android.theme.common.view.screen.WizardScreen) this.screen).setImages(sfrldResId, sfrldResLogo, sfrdResAnim);
            // startAnimation runs only when the bundle has no tsc_bki_sar entry; an entry that is
            // present, even with value 0, means it is not started.
            if (!data.containsKey("tsc_bki_sar")) {
                ((com.welvelia.android.theme.common.view.screen.WizardScreen) this.screen).startAnimation();
            }
        }

        // Without a bundle, the fields left by earlier calls decide what is shown.
        if (this.useDisplayText) {
            updateDisplay(this.displayMessage, this.displayProgressRes, this.displayNumberRes);
        } else {
            updateStep(this.module, this.progressValue, this.moduleName);
        }
        // Do return it
        return ((com.welvelia.android.theme.common.view.screen.WizardScreen)this.screen);
    }

    @Override
    public void onNext() {
        // A next action from the screen goes to the listener's negative callback.
        if (this.wizardListener != null) {
            this.wizardListener.onDialogNegative();
        }
    }

    @Override
    public String[] getPermissions() {
        // The single path this controller handles.
        return new String[] {
                "/theme/start/wizard"
        };
    }
}
