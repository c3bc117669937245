/*
 * Inflates the system gateway layout, sets its title when the layout has one, and configures the
 * GatewayListView to show the gateway entry and separators. setGateway passes a non-null
 * AlertConfig to the list's populateStatus with a fixed second argument of 1; null leaves the list
 * unchanged.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.view.widget.GatewayListView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * GatewayScreen
 *
 * Manage the Gateway screen
 */
public class GatewayScreen extends BaseScreen {

   /**
    * Logger for this class
    */
   private static final Logger log = LoggerFactory.getLogger(GatewayScreen.class);

   private final GatewayListView gatewayList;


   public GatewayScreen(Activity activity, LayoutInflater inflater, ViewGroup parent) {
      super(activity, inflater, parent, R.layout.system_gateway_screen);

      // The title view may be absent from the layout, in which case setting it is skipped.
      TextView title = (TextView)view.findViewById(R.id.title);
      if(null != title) {
         title.setText(R.string.system_gateway_title);
      }

      gatewayList = (GatewayListView)view.findViewById(R.id.system_gateway_list);
      gatewayList.setShowGateway(true);
      gatewayList.setShowSeparators(true);
   }

   public void setGateway(AlertConfig config) {
      if(null != config) {
         gatewayList.populateStatus(config, 1);
      }
   }
}
