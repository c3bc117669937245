/*
 * Abstract base for the home dashboard. Subclasses supply the layout and implement the show and
 * bind methods for each section, including its loading and error states. The concrete methods here
 * forward updates to two helpers: presenter for automation items, and sectionAdapter for comfort
 * stations. Neither helper is assigned in this class, so those calls are ignored until a subclass
 * sets them. setListener stores the GatewayListener for subclasses, and release drops it.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.Home;
import com.welvelia.android.homescope.model.Recording;
import com.welvelia.android.homescope.model.Scenario;
import com.welvelia.android.homescope.model.Station;
import com.welvelia.android.homescope.command.ShutterCommand;
import com.welvelia.android.homescope.view.screen.control.DeviceListener;
import com.welvelia.android.homescope.view.screen.control.GatewayListener;
import com.welvelia.android.homescope.view.widget.AutomationSensorItemView;
import com.welvelia.android.homescope.view.widget.ComfortSensorItemView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import java.util.List;

import pt.meo.android.smarthome.R;

public abstract class HomeScreen extends BaseScreen {
	
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(HomeScreen.class);
    
    // Layout
    protected final View mainContainer;
    /**
     * Never assigned here; each use below null-checks it, so station updates or clears made before
     * it exists are dropped.
     */
    protected ComfortSlideHolder sectionAdapter;
    /**
     * Also left null here. showEntry, showAutomations, setItemState and showEvent do nothing while
     * it is null.
     */
    protected DomainSlideView presenter;

    // Dependencies
    protected GatewayListener gatewayListener;

    /**
     * Open the home screen
     *
     * @param activity   current activity context
     * @param inflater   current layout inflater
     * @param container  parent container
     * @param layoutId   id of the corresponding layout
     */
    public HomeScreen(final Activity activity, final LayoutInflater inflater, final ViewGroup container,
                      final int layoutId) {
        super(activity, inflater, container, layoutId);

        // The layout id passed by the subclass must contain main_home_container, because
        // setVisible toggles that view.
        this.mainContainer = view.findViewById(R.id.main_home_container);
    }

    /**
     * Set the main listener
     * 
     * @param listener main listener
     */
    public void setListener(final GatewayListener listener) {
        this.gatewayListener = listener;
    }

    public abstract void bindLastAlert(Announcement announcementAutomation, View.OnClickListener listener);

    public abstract void bindLastHistory(Home homeSensor, View.OnClickListener listener);

    public abstract void bindLastRecording(Recording deviceAutomation, View.OnClickListener listener);
    
    /**
     * Asks the presenter to hide the item with the scenario's id. entry is only dereferenced when
     * presenter is set.
     */
    public void showEntry(final Scenario entry) {
    	if (presenter != null) {
			presenter.hideSensor(entry.scenarioId);
    	}
    }

    public abstract void showSystemStatus(List<Device2> sensors, AlertConfig config2);

    public abstract void showCameras(List<Camera2> cameras, DeviceListener listener3, boolean agr);

	public abstract void showComfortSensors(List<Station> stations, ComfortSensorItemView.OnSensorClickListener cameraClickListener);

    public abstract void showAutomationList(List<Device> lights, List<Scenario> scenarios, List<Ambiance> ambiances, int column, DomainSlideView.OnScenarioListener scenarioController, AutomationSensorItemView.SensorActionListener sensorController);

	public void showAutomations(final List<Device> lights, final List<Scenario> scenarios, final List<Ambiance> ambiances) {
    	if (presenter != null) {
			presenter.updateItems(lights, scenarios, ambiances);
    	}
	}

    public abstract void showSecurity(boolean showEmpty, AlertConfig config, List<Device2> sensors);
	
    public void setItemState(final int type, final ShutterCommand.Action val) {
    	if (presenter != null) {
			presenter.setState(type, val);
    	}
    }
    
    /**
     * Met à jour la liste des capteurs de la page Accueil
     * @param stations Liste des capteurs
     */
    public void updateSensorList(final List<Station> stations) {
		if (sectionAdapter != null) {
			sectionAdapter.updateItems(stations);
    	}
    }

	/**
	 * Passes the command's device id and action to presenter.removeState.
	 */
	public void showEvent(final ShutterCommand command) {
    	if (presenter != null) {
			presenter.removeState(command.getDeviceId(), command.getAction());
    	}
    }

	public abstract void showCamerasLoading();

	public abstract void showSystemLoading();

	public abstract void showHistoryLoading();

	public abstract void showRecordingsLoading();

	public abstract void showComfortLoading();

	public abstract void showAutomationLoading();

	public abstract void showAlertsLoading();

	public abstract void refreshCameraThumbnails();

	public abstract void showSystemError();

	public abstract void showAlertsError();

	public abstract void showRecordingsError();

	public abstract void showHistoryError();

    /**
     * Clear the items of the sensor section
     */
	public void refresh() {

    	if(sectionAdapter != null) {
    		sectionAdapter.clearItems();
    	}
	}

	/**
	 * Change screen visiblity
	 *
	 * @param visible <code>true</code> to display screen, <code>false</code> otherwise
	 */
	public void setVisible(boolean visible) {
		// INVISIBLE rather than GONE keeps the container's space in the layout while it is hidden.
		mainContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

    /**
     * Close the home screen and free resources
     */
    @Override
    public void release() {
        // Only the listener is dropped here; presenter and sectionAdapter are not cleared by this
        // method.
        super.release();
        gatewayListener = null;
    }
}
