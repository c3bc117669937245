/*
 * Builds the tablet automation view with two vertical lists of AutomationSensorItemView rows, one
 * for sensors and one for scenarios. setItems rebuilds the rows and stores the sensor listener and
 * available ambiances they bind with. Each row keeps its model object in a view tag, so
 * refreshSensorViews and refreshScenarioViews can re-bind existing rows in place. Shutter UP/DOWN
 * states live in sensorActions and scenario flags in scenarioActive; the update and remove methods
 * change these maps and then re-bind the rows, which read them while binding.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.command.ShutterCommand;
import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.model.Scenario;
import com.welvelia.android.homescope.view.widget.AutomationSensorItemView;
import com.welvelia.android.imageloader.ImageLoader;
import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * Screen for Automation on Tablet
 */
public class AutomationScreen extends BaseScreen {
   
   /**
    * Logger for this class
    */
   private static final Logger log = LoggerFactory.getLogger(AutomationScreen.class);
   
   /**
    * Maps a shutter id to the UP or DOWN action last reported for it; the same map is passed into
    * every sensor row bind.
    */
   private final SparseArray<ShutterCommand.Action> sensorActions = new SparseArray<ShutterCommand.Action>();

   /**
    * Maps a scenario id to a flag and is passed to each scenario row bind; removeScenario deletes
    * entries.
    */
   private final SparseBooleanArray scenarioActive = new SparseBooleanArray();

   private final LayoutInflater inflater;

   private DomainSlideView.OnScenarioListener scenarioListener = null;
   private AutomationSensorItemView.SensorActionListener sensorListener = null;
   
   // List of all sensors
   private final List<Ambiance> allSensors;
   
   private final ImageLoader imageLoader;

   private final LinearLayout sensorsLayout;
   private final LinearLayout scenarioLayout;

   /**
    * Set by setItems before any row is created; it stays null until the first call.
    */
   private List<Ambiance> availableSensors;

   /**
    * Constructor
    * @param activity Activity
    * @param inflater Layout inflater
    * @param parent Parent view group
    * @param l Scenario listener
    * @param allSensors List of all sensors
    */
   public AutomationScreen(Activity activity, LayoutInflater inflater,
         ViewGroup parent, DomainSlideView.OnScenarioListener l, List<Ambiance> allSensors) {
      super(activity, inflater, parent, R.layout.tablet_automation_view);
      this.inflater = inflater;
      scenarioListener = l;
      imageLoader = ImageLoaderFactory.getInstance(activity.getApplicationContext());

      sensorsLayout = (LinearLayout) view.findViewById(R.id.tablet_automation_sensors);
      scenarioLayout = (LinearLayout) view.findViewById(R.id.tablet_automation_scenario);
      
      TextView title = (TextView)view.findViewById(R.id.tablet_automation_title).findViewById(R.id.title);
      title.setText(R.string.domain_automation_tablet_title);
      
      TextView header = (TextView)view.findViewById(R.id.tablet_automation_header);
      header.setText(activity.getString(R.string.domain_automation_helptext, activity.getString(R.string.url_service)));

      this.allSensors = allSensors;
   }

   /**
    * Create a Sensor View item
    * @param sensor data
    * @return view
    */
   private View createSensorView(Device sensor) {
      // Inflated without attaching, so the caller adds it. The sensor is stored under its tag key
      // so that refreshSensorViews can recover it later.
      AutomationSensorItemView view = (AutomationSensorItemView) inflater.inflate(R.layout.sensor_list_item_automation, sensorsLayout, false);
      view.bindSensor(sensor, sensorListener, scenarioListener, availableSensors, allSensors, sensorActions, imageLoader);
      view.setTag(R.id.TabletAutomationScreen_sensorData, sensor);
      return view;
   }

   /**
    * Create a Scenario View item
    * @param scenario data
    * @return view
    */
   private View createScenarioView(Scenario scenario) {
      AutomationSensorItemView view = (AutomationSensorItemView) inflater.inflate(R.layout.sensor_list_item_automation, sensorsLayout, false);
      view.bindScenario(scenario, scenarioListener, scenarioActive);
      view.setTag(R.id.TabletAutomationScreen_scenarioData, scenario);
      return view;
   }

   /**
    * Remove existing scenario
    * @param id scenario id
    */
   public void removeScenario(int id) {
      // Only the flag is dropped; the scenario row stays and is re-bound with the reduced map.
      scenarioActive.delete(id);
      refreshScenarioViews();
   }

   /**
    * Remove existing action for sensor
    * @param id shutter id
    * @param action action
    */
   public void clearSensorAction(int id, ShutterCommand.Action action) {
      // Removes the stored action only while it still matches the one given, so a newer action for
      // the same id is kept. No rows are re-bound here.
      if (action == sensorActions.get(id)) {
         sensorActions.remove(id);
      }
   }

   /**
    * Set sensors and ambiances
    * @param sensors list of sensors
    * @param scenarios list of scenarios (computed from ambiances)
    * @param availableAmbiances list of ambiances
    * @param listener sensor action listener
    */
   public void setItems(List<Device> sensors, List<Scenario> scenarios, List<Ambiance> availableAmbiances,
         AutomationSensorItemView.SensorActionListener listener) {
      // Stored before any row is created, since createSensorView binds each row with this listener
      // and availableSensors.
      sensorListener = listener;

      // set field
      this.availableSensors = availableAmbiances;

      // A null list leaves the current rows untouched, while an empty list clears them.
      if(sensors!=null){
         sensorsLayout.removeAllViews();
         for (int i = 0; i < sensors.size(); i++) {
            final Device next = sensors.get(i);
            final View next2 = createSensorView(next);
            sensorsLayout.addView(next2);
         }
      }

      if(scenarios!=null){
         scenarioLayout.removeAllViews();
         for (int i = 0; i < scenarios.size(); i++) {
            scenarioLayout.addView(createScenarioView(scenarios.get(i)));
         }
      }
   }

   /**
    * Change action state for sensor
    * @param id shutter id
    * @param action action or null to clear
    */
   public void updateSensorAction(int id, ShutterCommand.Action action) {

      // A null action returns without changing any state.
      if(null == action) {
         return;
      }

      // UP and DOWN overwrite the stored action and STOP clears it; any other value clears it only
      // if it equals the stored one. Example: id 3 holding DOWN, then STOP, leaves no entry for 3
      // and re-binds all sensor rows.
      switch(action) {
         case DOWN:
         case UP:
            sensorActions.put(id, action);
            refreshSensorViews();
            break;

         case STOP:
            sensorActions.remove(id);
            refreshSensorViews();
            break;

         default:
            if(action.equals(sensorActions.get(id))) {
               sensorActions.remove(id);
               refreshSensorViews();
            }
         break;
      }
   }

   /**
    * Refresh sensor views
    */
   public void refreshSensorViews() {
      // Casts every child, so the layout must hold only rows added by setItems. Each row is
      // re-bound from the Device in its tag using the current maps and listeners.
      final int childCount = sensorsLayout.getChildCount();
      for(int i = 0; i < childCount; ++i) {
         final AutomationSensorItemView s = (AutomationSensorItemView)sensorsLayout.getChildAt(i);
         final Device sensor = (Device)s.getTag(R.id.TabletAutomationScreen_sensorData);
         s.bindSensor(sensor, sensorListener, scenarioListener, availableSensors, allSensors, sensorActions, imageLoader);
      }
   }
   
   /**
    * Refresh scenario views
    */
   public void refreshScenarioViews() {
      // Each scenario row is re-bound from its tagged Scenario against the current scenarioActive
      // map.
      final int childCount = scenarioLayout.getChildCount();
      for(int i = 0; i < childCount; ++i) {
         final AutomationSensorItemView s = (AutomationSensorItemView)scenarioLayout.getChildAt(i);
         final Scenario sensor = (Scenario)s.getTag(R.id.TabletAutomationScreen_scenarioData);
         s.bindScenario(sensor, scenarioListener, scenarioActive);
      }
   }
}
