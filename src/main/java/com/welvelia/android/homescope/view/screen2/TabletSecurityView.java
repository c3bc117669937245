/*
 * Shows the tablet security screen: an alarm mode selector, a list of active sensors with an empty
 * state, and a RecyclerView of alerts with its own empty state. An SFRViewAnimator hosts swappable
 * content. Both swapView and showAlertsGroup add a new child, display it and remove every earlier
 * child, so the animator ends up holding a single view. Alarm mode clicks are logged and forwarded
 * to the GatewayListener set by setListener. That listener is read at click time, so it can be set
 * before or after setSecurityMode. release detaches the adapter and clears the listeners.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.AlertConfig.AlarmMode;
import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.view.list.AlertAdapter;
import com.welvelia.android.homescope.view.list.AlertAdapter.OnAlertClickListener;
import com.welvelia.android.homescope.view.screen.control.GatewayListener;
import com.welvelia.android.homescope.view.widget.DomainSecurityView;
import com.welvelia.android.homescope.view.widget.SensorListView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.widget.SFRViewAnimator;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class TabletSecurityView extends BaseScreen {

   private static final Logger log = LoggerFactory.getLogger(TabletSecurityView.class);
   
   private final DomainSecurityView securityModeView;
   
   private final View activeSensorsGroup;
   private final SensorListView activeSensorsList;
   private final View activeSensorsEmpty;
   
   private final LinearLayout alertsGroup;
   private final SFRViewAnimator animator;
   
   private final View alertsEmpty;
   private final RecyclerView alertList;
   private AlertAdapter alertAdapter;
   
   private GatewayListener securityListener;
   
   public TabletSecurityView(final Activity act, final LayoutInflater inflater,
         final ViewGroup root) {
      super(act, inflater, root, R.layout.tablet_security_view);
      
      securityModeView = (DomainSecurityView) view.findViewById(R.id.tablet_security_mode_view);
    
      // Each section header view contains a child with id title, which is given the section's
      // text.
      TextView titleView = (TextView) view.findViewById(R.id.tablet_security_mode_title).findViewById(R.id.title);
      titleView.setText(R.string.domain_security_mode_title);

      titleView = (TextView) view.findViewById(R.id.tablet_security_active_sensors_title).findViewById(R.id.title);
      titleView.setText(R.string.domain_security_active_sensors_subtitle);
      
      activeSensorsGroup = view.findViewById(R.id.tablet_security_active_sensors_group);
      activeSensorsList = (SensorListView) view.findViewById(R.id.tablet_security_active_sensors_list);
      activeSensorsEmpty = view.findViewById(R.id.tablet_security_active_sensors_empty);
      

      alertsGroup = (LinearLayout) view.findViewById(R.id.tablet_security_alerts_group);
      animator = (SFRViewAnimator) view.findViewById(R.id.tablet_security_animator);
      
      alertsEmpty = view.findViewById(R.id.tablet_security_alerts_empty);
      // Header title
      titleView = (TextView) view.findViewById(R.id.tablet_security_alerts_title).findViewById(R.id.title);
      titleView.setText(R.string.domain_alert_title);
      alertList = (RecyclerView) view.findViewById(R.id.tablet_security_alert_list);
      alertList.setLayoutManager(new LinearLayoutManager(act));
      alertAdapter = new AlertAdapter();
      alertList.setAdapter(alertAdapter);
   }
   
   /**
    * Removes the alert with this id from the adapter and refreshes the list only if the adapter
    * reports that it removed one.
    */
   public void refreshAlerts(final long alertId) {
      if (alertAdapter.removeAlert(alertId)) {
         alertAdapter.notifyDataSetChanged();
      }
   }
   
   /**
    * Example: with two children, last is 2. The new view is added at index 2 and displayed, then
    * indexes 0 and 1 are removed, leaving the new view as the only child at index 0.
    */
   public void swapView(final View view) {
      final int last = animator.getChildCount();
      animator.setModeAnim(3);
      animator.setAnimateFirstView(true);
      animator.addView(view);
      animator.setDisplayedChild(last);
      animator.removeViews(0, last);
   }

   public void setAlertListener(final OnAlertClickListener listener) {
      if (alertAdapter != null) {
         alertAdapter.setClickListener(listener);
      }
   }
   
   public void setListener(final GatewayListener listener) {
      securityListener = listener;
   }
   
   /**
    * Hides the empty view and shows the list, even when the given list is empty; showNoAlerts does
    * the reverse.
    */
   public void setAlerts(final List<Announcement> alerts) {
      alertAdapter.setItems(alerts);
      alertsEmpty.setVisibility(View.GONE);
      alertList.setVisibility(View.VISIBLE);
      alertAdapter.notifyDataSetChanged();
   }
   
   public void setActiveSensorsVisible(final boolean visible) {
      activeSensorsGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
   }
   
   /**
    * The customized options are shown when customized is false, and the alarm mode changes only
    * when a config is given. Each call replaces the selector's click listener with a new one.
    */
   public void setSecurityMode(final boolean customized, final AlertConfig config) {
      securityModeView.setCustomizedVisible(!customized);
      if (config != null) {
         securityModeView.setAlarmMode(config.getAlarmMode());
      }
      
      final OnClickListener modeListener = new OnClickListener() {
         @Override
         public void onClick(final View v) {
            AlarmMode alarmMode;
            // Only the three detection option ids select a mode. Clicks on any other view return
            // without logging or notifying.
            switch (v.getId()) {
            case R.id.detection_disabled:
               alarmMode = AlarmMode.OFF;
               break;
            case R.id.detection_customized:
               alarmMode = AlarmMode.CUSTOM;
               break;
            case R.id.detection_enabled:
               alarmMode = AlarmMode.ON;
               break;
            default:
               return;
            }
            AppReporter.logUserAction(activity.getApplication(), "change_detection_mode", alarmMode.name().toLowerCase(Locale.US)); //$NON-NLS-1$
            if (securityListener != null) {
               securityListener.onAlarmModeSelected(alarmMode);
            }
         }
      };
      securityModeView.setOnClickListener(modeListener);
    
   }
   
   public void setActiveSensors(final List<Device2> activeSensors) {
      // A null or empty list shows the empty view in place of the list.
      if (activeSensors == null || activeSensors.size() == 0) {
         activeSensorsEmpty.setVisibility(View.VISIBLE);
         activeSensorsList.setVisibility(View.GONE);
      } else {
         activeSensorsEmpty.setVisibility(View.GONE);
         activeSensorsList.setVisibility(View.VISIBLE);
         // The fixed second argument 1 is passed to setSensors() as the column count.
         activeSensorsList.setSensors(activeSensors, 1);
      }
   }
   
   public void showNoAlerts() {
      alertsEmpty.setVisibility(View.VISIBLE);
      alertList.setVisibility(View.GONE);
   }
   
   public ViewGroup getAnimator() {
      return animator;
   }
   
   /**
    * addView rejects a view that already has a parent, so this acts only after alertsGroup has
    * been detached, for example by swapView removing the animator's earlier children. It then
    * shows the group in place of the current content.
    */
   public void showAlertsGroup() {
      if (alertsGroup.getParent() != null) {
         return;
      }
      final int last = animator.getChildCount();
      animator.setModeAnim(4);
      animator.addView(alertsGroup);
      animator.setDisplayedChild(last);
      animator.removeViews(0, last);
   }
   
   @Override
   public void release() {
      super.release();
      
      // release alert list
      alertList.setAdapter(null);
      alertAdapter.setClickListener(null);
      securityModeView.setOnClickListener(null);

      securityListener = null;
   }

}
