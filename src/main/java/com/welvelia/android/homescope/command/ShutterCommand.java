/*
 * Builds the request URL for a device command. A static factory binds a Device to an Action, and
 * toCommandString turns the action into an operation token and formats it with the device id into
 * the ASUC template, or into ASU when no token applies, as for STATUS. The BU base key is always
 * prefixed. No factory here sets LEVEL or level.
 */
package com.welvelia.android.homescope.command;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.util.KeyResolver;

import java.util.Locale;

public class ShutterCommand {

   /**
    * Shutter action enum.
    * NOTE: the lower-cased value names are sent in the command URL. DO NOT CHANGE.
    */
   public enum Action {
      STATUS,
      INCREASE,
      DECREASE,
      STOPDIMMING,
      UP,
      DOWN,
      STOP,
      ON,
      OFF,
      LEVEL;



      /**
       * Upper-cases with Locale.US so that, for example, "up" maps to UP whatever the device
       * locale. Null or unknown names return defaultValue, since the valueOf exception is
       * swallowed.
       */
      public static Action parseAction(final String actionStr, final Action defaultValue) {
         if (null != actionStr) {
            try {
               return Action.valueOf(Action.class, actionStr.toUpperCase(Locale.US));
            } catch (Exception e) {
            }
         }
         return defaultValue;
      }
   }

   private final Device device;

   private Action action;
   /**
    * Read only for LEVEL, and no factory assigns it, so it stays 0.
    */
   private int level;


   private ShutterCommand(Device device) {
      this.device = device;
   }

   public static ShutterCommand forStatus(Device device) {
      final ShutterCommand aCommand = new ShutterCommand(device);
      aCommand.action = Action.STATUS;
      return aCommand;
   }

   public static ShutterCommand forStop(Device device){
      final ShutterCommand aCommand = new ShutterCommand(device);
      aCommand.action = Action.STOP;
      return aCommand;
   }

   public static ShutterCommand forUp(Device device){
      final ShutterCommand aCommand = new ShutterCommand(device);
      aCommand.action = Action.UP;
      return aCommand;
   }

   public static ShutterCommand forDown(Device device){
      final ShutterCommand aCommand = new ShutterCommand(device);
      aCommand.action = Action.DOWN;
      return aCommand;
   }

   public static ShutterCommand forOn(Device device){
      final ShutterCommand aCommand = new ShutterCommand(device);
      aCommand.action = Action.ON;
      return aCommand;
   }

   public static ShutterCommand forOff(Device device){
      final ShutterCommand aCommand = new ShutterCommand(device);
      aCommand.action = Action.OFF;
      return aCommand;
   }

   public Action getAction() {
      return action;
   }

   /**
    * Example: forUp on a device with id 7 gives the token "up", then format(ASUC, 7, "up"),
    * prefixed by BU; STATUS formats ASU with the id alone. A null device throws SfrException(-3)
    * before the switch.
    */
   public String toCommandString() throws SfrException {
      if (this.device == null) {
         throw new SfrException(-3);
      }
      String operation = null;
      switch (action) {
         case STATUS:
            operation = null;
            break;
         case INCREASE:
         case DECREASE:
         case STOPDIMMING:
         case UP:
         case DOWN:
         case STOP:
         case ON:
         case OFF:
            // The lower-cased enum name is the wire token, so renaming a constant changes the URL
            // sent.
            operation = action.name().toLowerCase(Locale.US);
            break;
         case LEVEL:
            operation = String.valueOf(this.level);
      }
      String command = null;
      if (operation != null) {
         command = String.format(KeyResolver.resolveKey("ASUC"), this.device.deviceId, operation);
      } else {
         command = String.format(KeyResolver.resolveKey("ASU"), this.device.deviceId);
      }
      return KeyResolver.resolveKey("BU") + command;
   }

   public int getDeviceId() {
      return this.device.deviceId;
   }

   @Override
   public String toString() {
      return "";
   }
}
