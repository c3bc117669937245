/*
 * Shows the tablet system screen: a container for a devices view that callers supply through
 * setDevicesView or fill through getDevicesContainer, and a gateway section with a status icon, a
 * message and a GatewayListView. The constructor calls setShowGateway(false) and
 * setShowSeparators(false) on that list. setGatewayStatus fills all three gateway widgets from one
 * AlertConfig.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.ui.icons.GatewayStatusHelper;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.view.widget.GatewayListView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class TabletSystemView extends BaseScreen {

   private static final Logger log = LoggerFactory.getLogger(TabletSystemView.class);
   
   private final LinearLayout devicesContainer;
   
   private final ImageView gatewayStatusIcon;
   private final TextView gatewayInfo;
   private final GatewayListView gatewayList;
   
   public TabletSystemView(final Activity act, final LayoutInflater inflater,
         final ViewGroup root) {
      super(act, inflater, root, R.layout.tablet_system_view);
      
      devicesContainer = (LinearLayout) view.findViewById(R.id.devices_container);
      
      gatewayStatusIcon = (ImageView) view.findViewById(R.id.tablet_gateway_status);
      gatewayInfo = (TextView) view.findViewById(R.id.tablet_gateway_info);
      gatewayList = (GatewayListView) view.findViewById(R.id.tablet_gateway_list);
      gatewayList.setShowGateway(false);
      gatewayList.setShowSeparators(false);
   }
   
   /**
    * Removes any earlier content first, so the container holds only v.
    */
   public void setDevicesView(final View v) {
      devicesContainer.removeAllViews();
      devicesContainer.addView(v);
   }
   
   /**
    * A null config leaves the icon, message and list unchanged. GatewayStatusHelper picks the
    * message resource from the config and is also given R.string.domain_system_gateway_connected.
    */
   public void setGatewayStatus(final AlertConfig config) {
      if (config != null) {
         gatewayInfo.setText(GatewayStatusHelper.getGatewayMessageRes(config, R.string.domain_system_gateway_connected));
         GatewayStatusHelper.applyStatusIcon(gatewayStatusIcon, config);
         gatewayList.populateStatus(config, 2);
      }
   }
   
   public ViewGroup getDevicesContainer() {
      return devicesContainer;
   }

}
