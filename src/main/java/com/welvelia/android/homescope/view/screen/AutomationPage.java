/*
 * Drives the tablet automation page. It builds an AutomationScreen, loads three lists through the
 * application's loaders and gives them to the screen together, and turns screen callbacks into
 * commands. Each request passes this page as callback plus an integer tag, and onSuccess and
 * onError branch on that tag read from params[0]; any extra request argument arrives as params[1].
 * While the page is registered, Notifier events trigger reloads. onPageAction nulls the screen
 * field, so callbacks check it before touching the view.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.command.ShutterCommand;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.model.DeviceType;
import com.welvelia.android.homescope.model.Scenario;
import com.welvelia.android.homescope.view.screen2.AutomationScreen;
import com.welvelia.android.homescope.view.screen2.DomainSlideView;
import com.welvelia.android.homescope.view.widget.AutomationSensorItemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class AutomationPage extends BaseScreen implements ExtendedObserver, ResponseCallback, DomainSlideView.OnScenarioListener, AutomationSensorItemView.SensorActionListener {
    private static final Logger log = LoggerFactory.getLogger(AutomationPage.class);

    /**
     * The three lists are filled by tags 0, 1 and 2 in onSuccess. Each stays null until its
     * response arrives. Every setItems call passes all three, so the screen may receive null for
     * lists still pending.
     */
    private List<Device> hueBulbs;
    private List<Scenario> switches;
    private List<Ambiance> sensors;

    public AutomationPage(ActivityController activity, Bundle params) {
        super(activity, params);
        // Registration lasts from construction until onPageDestroyed removes it.
        Notifier.getInstance().registerObserver(this);
    }

    @Override
    public void onChangedPair(int change, int action, String... params) {}

    @Override
    public void onChanged(int change, String... params) {
        // Codes 2 and 27 reload the sensor list under tag 0, and code 29 reloads cached scenarios
        // under tag 1. Other codes are ignored.
        switch (change) {
            case 29:
                ((HomescopeApplication) this.app).getScenarioService().requestCachedScenarios(9, 2, this, 1);
                break;
            case 2:
                ((HomescopeApplication) this.app).getAutomationLoader().fetchControllableSensorList(9, 2, this, 0);
                break;
            case 27:
                ((HomescopeApplication) this.app).getAutomationLoader().fetchControllableSensorList(9, 2, this, 0);
                break;
            case 28:
                // For code 28, params[0] must be a decimal device id and params[1] the name of a
                // ShutterCommand.Action constant, or valueOf or parseInt throws, even with no
                // screen. The screen is updated at once, then the list is reloaded.
                ShutterCommand.Action action = ShutterCommand.Action.valueOf(params[1]);
                if (screen != null) {
                    ((AutomationScreen) screen).updateSensorAction(Integer.parseInt(params[0]), action);
                }
                ((HomescopeApplication) this.app).getAutomationLoader().fetchControllableSensorList(9, 2, this, 0);
                break;
        }
    }

    @Override
    public void onError(final ServiceException e, final Object... params) {
        // params[0] is the request tag. Only tags 3 and 4 react; errors for any other tag are not
        // shown.
        int action = (Integer) params[0];
        switch (action) {
            case 3:
                // Tag 3 comes from onScenarioClick, which passes the scenario as params[1]. On
                // failure the scenario is still removed from the screen before the error is shown.
                Scenario switchReq = (Scenario) params[1];
                if (switchReq != null && screen != null) {
                    ((AutomationScreen) screen).removeScenario(switchReq.scenarioId);
                }
                ((Domwatch) activity).showError(e);
                break;
            case 4:
                // Tag 4 comes from onSensorClicked(ShutterCommand). The action shown for that
                // device is cleared before the error appears.
                ShutterCommand act = (ShutterCommand) params[1];
                if (act != null && screen != null) {
                    ((AutomationScreen) screen).clearSensorAction(act.getDeviceId(), act.getAction());
                }
                ((Domwatch) activity).showError(e);
                break;
        }
    }

    @Override
    public void onDetached(ViewProvider provider) {
        // Detaching goes through attachView, which runs the base detach and then releases the
        // view.
        attachView((AutomationScreen) provider);
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"/tablet/automation"};
    }

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Dropping the screen makes the next buildScreen construct a new AutomationScreen instead
        // of reusing the old one.
        screen = null;
    }

    @Override
    public int getTimeoutSeconds(String action) {
        // This is the same 9 seconds passed as the first argument of every request this page
        // makes.
        return 9;
    }

    @Override
    public boolean isTablet() {
        return true;
    }

    @Override
    public void onSensorClicked(ShutterCommand action) {
        ((HomescopeApplication) this.app).getAutomationLoader().sendPlugCommandAsync(action, 9, 1, this, 4, action);
    }

    @Override
    public void onSuccess(final Object result, final Object... params) {
        int action = (Integer) params[0];
        // Responses that arrive with no screen are discarded, lists included, so nothing is kept
        // until a screen exists; the next build requests everything again.
        if (screen != null) {
            // Tag 5, used by pushCustomColor, matches no case, so those responses change nothing
            // here.
            switch (action) {
                case 0:
                    hueBulbs = Device.castToList(result);
                    if (screen != null) {
                        ((AutomationScreen) screen).setItems(hueBulbs, switches, sensors, this);
                    }
                    break;
                case 1:
                    switches = Scenario.castList(result);
                    if (screen != null) {
                        ((AutomationScreen) screen).setItems(hueBulbs, switches, sensors, this);
                    }
                    break;
                case 2:
                    sensors = Ambiance.castToList(result);
                    if (screen != null) {
                        ((AutomationScreen) screen).setItems(hueBulbs, switches, sensors, this);
                    }
                    break;
                case 3:
                    Scenario switchReq = (Scenario) params[1];
                    if (switchReq != null) {
                        ((AutomationScreen) screen).removeScenario(switchReq.scenarioId);
                    }
                    break;
                case 4:
                    // Unlike onError, this case does not null-check params[1], so the tag 4
                    // request must carry the command.
                    ShutterCommand act = (ShutterCommand) params[1];
                    ((AutomationScreen) screen).updateSensorAction(act.getDeviceId(), act.getAction());
                    break;
            }
        }
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String action, Bundle params) {
        return createAutomationView(inflater, parent, action, params);
    }

    public AutomationScreen createAutomationView(LayoutInflater inflater, ViewGroup parent, String action, Bundle params) {
        super.buildScreen(inflater, parent, action, params);
        setFullscreen(false);
        // An existing screen is reused, but the three requests below run on every build, so each
        // visit reloads all lists.
        if (screen == null) {
            // The screen gets the levels the lux manager holds at this moment. The levels loaded
            // below under tag 2 reach it later through setItems.
            screen = new AutomationScreen(this.activity, inflater, parent, this, ((HomescopeApplication) this.app).getLuxLevelManager().getLevels());
        }
        ((HomescopeApplication) this.app).getAutomationLoader().fetchControllableSensorList(9, 2, this, 0);
        ((HomescopeApplication) this.app).getScenarioService().requestCachedScenarios(9, 2, this, 1);
        ((HomescopeApplication) this.app).getLuxLevelManager().loadLevelsAsync(9, 2, this, 2);
        return (AutomationScreen) this.screen;
    }

    public void attachView(AutomationScreen view) {
        super.onDetached(view);
        view.release();
    }

    @Override
    public void onPageDestroyed() {
        // Ends the constructor's registration, so no further change events reach this page.
        Notifier.getInstance().removeObserver(this);
        super.onPageDestroyed();
    }


    @Override
    public void onScenarioClick(Scenario item) {
        ((HomescopeApplication) this.app).getScenarioService().requestScenario(item, 9, 1, this, 3, item);
    }

    @Override
    public void onSensorClicked(Device hueBulb) {
        // Only hue bulbs open the ambiance picker; clicks on other device types do nothing.
        if (hueBulb.getType() == DeviceType.HUE_BULB) {
            AmbiancePickerFragment.openBulbAutomationPicker(activity, hueBulb);
        }
    }

    @Override
    public void onSensorValueChanged(Device hueBulb, int value) {
        // The bulb's own Ambiance object is changed in place, getting id -1 and the new
        // brightness, before it is pushed under tag 5.
        Ambiance ambiance = hueBulb.getAmbiance();
        ambiance.setAmbianceId(-1L);
        ambiance.setBrightness(value);
        ((HomescopeApplication) AutomationPage.this.app).getAutomationLoader().pushCustomColor(hueBulb, ambiance, 9, 1, AutomationPage.this, 5, hueBulb);
    }

    @Override
    public void onSensorAutomationChanged(Device hueBulb, Ambiance newAmbiance) {
        ((HomescopeApplication) AutomationPage.this.app).getAutomationLoader().pushCustomColor(hueBulb, newAmbiance, 9, 1, AutomationPage.this, 5, hueBulb);
    }
}
