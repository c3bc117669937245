/*
 * Process-wide singleton that keeps session and push state in preferences through PrefsHelper,
 * each value under its own fixed key. The private helpers guard against a null context or key, and
 * writeString also skips null values and swallows write errors. The methods that call PrefsHelper
 * directly have no such guards. getCurrentTimestamp keeps a session value stable across calls
 * unless it is stale or a refresh is forced. Lists are stored as serialized strings.
 */
package com.welvelia.android.request.support;

import android.content.Context;

import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.feedback.cache.CacheManager;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.update.model.data.ServiceEntry;
import com.welvelia.android.sea.update.model.data.UpdateInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionStore implements StorePreferencesHelper {

   private static final Logger logger = LoggerFactory.getLogger(SessionStore.class);
   private final CacheManager storage = new CacheManager();

   private static SessionStore instance;

   /**
    * Created on the first call under a lock on the class; every later call returns the same
    * instance.
    */
   public static StorePreferencesHelper getInstance() {
      synchronized (SessionStore.class) {
         if (instance == null) {
            instance = new SessionStore();
         }
         return instance;
      }
   }

   /**
    * Returns null without reading when context or key is null; otherwise it returns the stored
    * value or defaultValue.
    */
   private static String readString(Context context, String key, String defaultValue) {
      String ret = null;
      if ((context != null) && (key != null)) {
         ret = PrefsHelper.getPrefString(context, key, defaultValue);
      }
      return ret;
   }

   /**
    * A null value is ignored rather than clearing the key, so removal has to go through
    * removeString.
    */
   private static void writeString(Context context, String key, String value) {
      if ((context != null) && (key != null) && (value != null)) {
         try {
            PrefsHelper.setPrefString(context, key, value);
         } catch (Exception e) {
         }
      }
   }

   private static String readStringOrNull(Context context, String key) {
      return readString(context, key, null);
   }

   private static void removeString(Context context, String key) {
      if ((context != null) && (key != null)) {
         try {
            PrefsHelper.removePrefs(context, key);
         } catch (Exception e) {
         }
      }
   }

   @Override
   public String getCurrentTimestamp(Context context, boolean validateTime) {
      String current = PrefsHelper.getPrefString(context, "com.welvelia.android.sea.timstamp.session", null);
      String returned = storage.createSessionId(context);
      if (validateTime || !(current != null)) {
         PrefsHelper.setPrefString(context, "com.welvelia.android.sea.timstamp.session", returned);
         current = returned;
      } else {
         try {
            Long currentTime = Long.decode(current);
            Long returnedTime = Long.decode(returned);
            //on tolere un ecart de 3
            if (currentTime + 3 < returnedTime) {
               current = returned;
               //on met a jour
               PrefsHelper.setPrefString(context, "com.welvelia.android.sea.timstamp.session", current);
            }
         } catch (Exception e) {
            //on met a jour la valeur
            PrefsHelper.setPrefString(context, "com.welvelia.android.sea.timstamp.session", returned);
            current = returned;
         }
      }
      return current;
   }


   @Override
   public void clearPushToken(Context context) {
      // Removes the same key that savePushToken writes and getPushToken reads.
      removeString(context, "com.welvelia.android.sea.ip.token");
   }

   @Override
   public void saveTimeOffset(Context context, long timeOffset) {
      PrefsHelper.setPrefLong(context, "com.welvelia.android.sea.timstamp.delta", timeOffset);
   }

   @Override
   public void savePushToken(Context context, String token) {
      writeString(context, "com.welvelia.android.sea.ip.token", token);
   }

   @Override
   public void saveCredentials(Context context, String login, String password) {
      // Login and password go through setSecurePrefs rather than the plain string helpers.
      PrefsHelper.setSecurePrefs(context, "com.welvelia.android.sea.agsl", login);
      PrefsHelper.setSecurePrefs(context, "com.welvelia.android.sea.agsp", password);
   }

   @Override
   public void saveAppList(Context context, ArrayList<UpdateInfo> listUpdate) {
      // Stored as the serialized string; getAppList reads the same key back.
      writeString(context, "com.welvelia.android.sea.chan.list", UpdateInfo.serialize(listUpdate));
   }

   @Override
   public void saveUpdateList(Context context, List<ServiceEntry> list) {
      // saveUpdateList and saveUpdateStatus use the same serializer but write separate keys.
      writeString(context, "com.welvelia.android.sea.iden.net.list", ServiceEntry.Serializer.serialize(list));
   }

   @Override
   public void clearTokens(Context context) {
   }

   @Override
   public String getPushToken(Context context) {
      return readStringOrNull(context, "com.welvelia.android.sea.ip.token");
   }

   @Override
   public void saveUpdateStatus(Context context, List<ServiceEntry> list) {
      String s = ServiceEntry.Serializer.serialize(list);
      writeString(context, "com.welvelia.android.sea.iden.app.list", s);
   }

   @Override
   public void savePushConnector(Context context, String pushConnector) {
      writeString(context, "com.welvelia.android.sea.ip.push_connector", pushConnector);
   }

   @Override
   public String getPushConnector(Context context) {
      return readStringOrNull(context, "com.welvelia.android.sea.ip.push_connector");
   }

   @Override
   public void savePushSettings(Context context, String pushSettings) {
      // Uses the same key that getPushSettings reads, which returns "7" until this is first called.
      writeString(context, "com.welvelia.android.sea.alertsettings", pushSettings);
   }

   @Override
   public void setRegistered(Context context) {
      PrefsHelper.setPrefBool(context, "com.welvelia.android.sea.chan.init", true);
   }

   @Override
   public boolean isRegistered(Context context) {
      return PrefsHelper.getPrefBool(context, "com.welvelia.android.sea.chan.init", false);
   }

   @Override
   public ArrayList<UpdateInfo> getAppList(Context context) {
      return UpdateInfo.deserialize(readStringOrNull(context, "com.welvelia.android.sea.chan.list"));
   }

   @Override
   public String getPushSettings(Context context) {
      // A null context returns null rather than the default.
      return readString(context, "com.welvelia.android.sea.alertsettings", "7");
   }

   @Override
   public int incrementLaunchCount(Context context) {
      // Reads, then writes, so a stored count of 4 becomes 5 and is returned; with nothing stored,
      // the first call returns 1.
      int ret = getLaunchCount(context) + 1;
      PrefsHelper.setPrefInt(context, "com.welvelia.android.sea.nb.launch.nps", ret);
      return ret;
   }

   public int getLaunchCount(Context context) {
      return PrefsHelper.getPrefInt(context, "com.welvelia.android.sea.nb.launch.nps", 0);
   }

   @Override
   public long getTimeOffset(Context context) {
      // Returns 0 until saveTimeOffset has written a value.
      return PrefsHelper.getPrefLong(context, "com.welvelia.android.sea.timstamp.delta", 0L);
   }

   @Override
   public void clearSessionTimestamp(Context context) {
      // Removing the key makes the next getCurrentTimestamp store a new value even when
      // validateTime is false.
      PrefsHelper.removePrefs(context, "com.welvelia.android.sea.timstamp.session");
   }

}
