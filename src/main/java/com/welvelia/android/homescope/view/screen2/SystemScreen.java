/*
 * Inflates the system screen layout, titles it when a title view exists, and forwards the device
 * list and the item-click listener to its SystemDevicesView. The column count is read once from
 * the column_number integer resource and handed to setSensors with each device list.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.view.widget.SensorListView;
import com.welvelia.android.homescope.view.widget.SystemDevicesView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * System screen
 */
public class SystemScreen extends BaseScreen {

   /**
    * Logger for this class
    */
   private static final Logger log = LoggerFactory.getLogger(SystemScreen.class);

   private final TextView title;
   private final SystemDevicesView systemDevicesView;
   private final int columnCount;

   public SystemScreen(Activity context, LayoutInflater inflater, ViewGroup parent) {
      super(context, inflater, parent, R.layout.system_screen);

      // Read once at construction, so every setDevices call lays out with this same value.
      columnCount = context.getResources().getInteger(R.integer.column_number);

      title = (TextView)view.findViewById(R.id.title);
      if(null != title) {
         title.setText(R.string.domain_system_screen_title);
      }

      systemDevicesView = (SystemDevicesView)view.findViewById(R.id.system_devices);
   }


   public void setListener(SensorListView.OnSensorItemClickListener l) {
      systemDevicesView.setOnSensorItemClickListener(l);
   }

   public void setDevices(List<Device2> devices) {
      systemDevicesView.setSensors(devices, columnCount);
   }

   /**
    * Looks up system_screen_title, a different id from the title view set in the constructor, and
    * hides it only if the layout contains it.
    */
   public void hideScreenTitle() {
      View t = view.findViewById(R.id.system_screen_title);
      if(null != t) {
         t.setVisibility(View.GONE);
      }
   }
}
