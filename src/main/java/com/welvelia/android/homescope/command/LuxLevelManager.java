/*
 * Keeps ambiance records (label, hex color, brightness) in step between a remote HTTP service and
 * the local database reached through AmbianceDao. Each public *Async method wraps its work in a
 * CancelableTask and schedules it on the application's task scheduler. The network-backed paths
 * run a RetryTask that builds its URL from KeyResolver keys and, on success, copies the change
 * into local storage and posts change code 30 through Notifier. The storage helpers fetch the
 * DatabaseHelper on every call: reads return null or an empty list when it is missing, while
 * writes throw SfrException(-3). getLevels serves a resource-built default list cached in memory,
 * apart from the database.
 */
package com.welvelia.android.homescope.command;

import android.app.Application;
import android.content.res.Resources;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.database.AmbianceDao;
import com.welvelia.android.homescope.database.DatabaseHelper;
import com.welvelia.android.homescope.error.CodedException;
import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.command.AmbianceIdHandler;
import com.welvelia.android.homescope.command.AmbianceListHandler;
import com.welvelia.android.homescope.network.RetryTask;
import com.welvelia.android.homescope.network.StatusHandler;
import com.welvelia.android.homescope.core.task.CancelableTask;
import com.welvelia.android.homescope.util.KeyResolver;
import com.welvelia.android.task.TaskTypes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import pt.meo.android.smarthome.R;

public class LuxLevelManager extends BaseHttpService {

   private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(LuxLevelManager.class);

   /**
    * Filled only by getLevels, from the resource defaults, on its first call; nothing in this
    * class clears or refreshes it, so database changes never reach it.
    */
   private List<Ambiance> cachedLevels;

   /**
    * <p>Constructor.</p>
    *
    * @param app
    *       HomeScope Application object
    */
   public LuxLevelManager(Application app) {
      super(app);
   }

   /**
    * <p>Loads a given ambiance from local storage.</p>
    *
    * @param levelId
    *       ambiance id
    * @return {@code null} if not found
    */
   private Ambiance loadLevel(long levelId) {
      // A missing database gives null rather than an exception, so loadLevelAsync treats missing
      // storage the same as a missing row.
      final DatabaseHelper helper = this.application.getHomeDatabase();
      if (helper == null) {
         return null;
      }
      final AmbianceDao ambianceDao = new AmbianceDao(helper);
      return ambianceDao.getAmbiance(levelId);
   }

   /**
    * <p>Saves an ambiance to local storage, overwriting any previous data.</p>
    *
    * @param level
    *       level data
    * @throws SfrException
    *       if the local storage is not available
    */
   private void saveLevel(Ambiance level) throws SfrException {
      // A null level is silently skipped, so a RetryTask that passes null still reports success.
      if (level == null) {
         return;
      }
      final DatabaseHelper helper = this.application.getHomeDatabase();
      if (helper == null) {
         throw new SfrException(-3);
      }
      final AmbianceDao ambianceDao = new AmbianceDao(helper);
      ambianceDao.saveAmbiance(level);
   }

   /**
    * <p>Saves a list of ambiances to local storage, erasing all previous data.</p>
    *
    * @param levels
    *       ambiances data
    * @throws SfrException
    *       if the local storage is not available
    */
   private void saveLevels(List<Ambiance> levels) throws SfrException {
      // A null list leaves stored data untouched, whereas an empty list goes on to clear every
      // stored ambiance.
      if (levels == null) {
         // Do not store null lists
         return;
      }
      final DatabaseHelper helper = this.application.getHomeDatabase();
      if (helper == null) {
         throw new SfrException(-3);
      }
      final AmbianceDao ambianceDao = new AmbianceDao(helper);

      // The delete-all and the re-inserts are handed to runInTransaction together so the whole
      // replacement runs as one unit of database work.
      helper.runInTransaction(new Runnable() {
         @Override
         public void run() {
            // Clear all previously stored ambiances.
            ambianceDao.deleteAllAmbiances();

            for (Ambiance ambiance : levels) {
               ambianceDao.saveAmbiance(ambiance);
            }

         }
      });
   }

   /**
    * Posts the HUCD URL built with levelId and reads the reply only through StatusHandler. On
    * success the local row with that id is removed and change code 30 is posted; on failure local
    * storage is left as it was. deleteLevelAsync ignores the returned flag.
    */
   private boolean fetchLevelById(final long levelId, CancelableTask.RequestListener listener) throws SfrException {
      final RetryTask rt = new RetryTask(this.application, "ws_home_listcustomcolorshue", listener) {
         @Override
         public boolean execute() throws SfrException {
            final StatusHandler statusHandler = new StatusHandler();
            // The URL is the BU base key followed by the HUCD template, with levelId substituted
            // by String.format.
            final String url =
                  KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("HUCD"), levelId);
            if (postBytes(url, null, statusHandler, listener)) {
               // Notify application
               deleteLevel(levelId);
               Notifier.getInstance().postChanged(30);

               return true;
            } else {
               return false;
            }
         }
      };
      return rt.runWithRetry();
   }

   /**
    * Sends the UTF-8 URL-encoded label, the hex color and the brightness through the HUCA
    * template. The passed level object is changed in place: it takes the id the server returned
    * before it is saved.
    */
   private boolean pushLevel(final Ambiance level, CancelableTask.RequestListener listener) throws SfrException {
      final RetryTask rt = new RetryTask(this.application, "ws_home_listcustomcolorshue", listener) {
         @Override
         public boolean execute() throws SfrException {
            final AmbianceIdHandler ambianceIdHandler = new AmbianceIdHandler();
            String url = null;
            try {
               url = KeyResolver.resolveKey("BU")
                     + String.format(KeyResolver.resolveKey("HUCA"), URLEncoder.encode(level.getLabel(), "UTF-8"),
                                     level.getHexColor(), level.getBrightness());
            } catch (UnsupportedEncodingException e) {
               // Nothing to do !
            }
            if (postBytes(url, null, ambianceIdHandler, listener)) {
               // Now really add data to storage
               level.setAmbianceId(ambianceIdHandler.getAmbianceId());
               saveLevel(level);

               // Notify application
               Notifier.getInstance().postChanged(30);

               return true;
            } else {
               return false;
            }
         }
      };
      return rt.runWithRetry();
   }

   /**
    * Uses postBytesTracked with ErrorInfo(30) instead of postBytes. On success it replaces the
    * whole local table with the parsed list through saveLevels; it posts no Notifier change
    * itself.
    */
   private boolean fetchAllLevels(CancelableTask.RequestListener listener) throws SfrException {
      final RetryTask rt = new RetryTask(this.application, "ws_home_listcustomcolorshue", listener) {
         @Override
         public boolean execute() throws SfrException {
            final AmbianceListHandler handler = new AmbianceListHandler();
            final ErrorInfo errorInfo = new ErrorInfo(30);

            final String url =
                  KeyResolver.resolveKey("BU") + KeyResolver.resolveKey("HULI");
            if (postBytesTracked(url, null, handler, listener, errorInfo)) {
               saveLevels(handler.getAmbiances());
               return true;
            } else {
               return false;
            }
         }
      };

      return rt.runWithRetry();
   }

   /**
    * <p>Returns a list of default ambiances built from the application resources.</p>
    *
    * @return ambiance list
    */
   private List<Ambiance> defaultLevels() {
      // Pairs the lux int array with the label array by index. Each entry gets id i, color
      // 0xffffff, brightness levels[i] and a true flag; with three entries the ids are 0, 1 and 2.
      // If the two arrays differ in length the list stays empty, so no partial list is ever built.
      List<Ambiance> levelsList = new ArrayList<Ambiance>();
      Resources res = this.application.getResources();
      int[] levels = res.getIntArray(R.array.domain_automation_ambiance_lux_level);
      String[] levelsString = res.getStringArray(R.array.domain_automation_ambiance_lux_level_strings);

      if (levels.length == levelsString.length) {
         for (int i = 0; i < levels.length; ++i) {
            levelsList.add(new Ambiance(i, levelsString[i], 0xffffff, levels[i], true));
         }
      }

      return levelsList;
   }

   /**
    * Unlike loadLevel, a missing database throws SfrException(-3) here, which aborts the
    * surrounding RetryTask execution.
    */
   private void deleteLevel(long levelId) throws SfrException {
      final DatabaseHelper helper = this.application.getHomeDatabase();
      if (helper == null) {
         throw new SfrException(-3);
      }
      final AmbianceDao ambianceDao = new AmbianceDao(helper);

      ambianceDao.deleteAmbiance(levelId);
   }

   /**
    * Needs a level that already holds its server id, because the HUCM template takes that id
    * followed by the encoded label, the hex color and the brightness. On success saveLevel
    * overwrites the local row with the same data and code 30 is posted.
    */
   private boolean updateLevel(final Ambiance level, CancelableTask.RequestListener listener) throws SfrException {
      final RetryTask rt = new RetryTask(this.application, "ws_home_listcustomcolorshue", listener) {
         @Override
         public boolean execute() throws SfrException {
            final StatusHandler statusHandler = new StatusHandler();
            String url = null;
            try {
               url = KeyResolver.resolveKey("BU") + String
                     .format(KeyResolver.resolveKey("HUCM"), level.getAmbianceId(), URLEncoder.encode(level.getLabel(), "UTF-8"),
                             level.getHexColor(), level.getBrightness());
            } catch (UnsupportedEncodingException e) {
               // Nothing to do !
            }
            if (postBytes(url, null, statusHandler, listener)) {
               // Now really add data to storage
               saveLevel(level);

               // Notify application
               Notifier.getInstance().postChanged(30);

               return true;
            } else {
               return false;
            }
         }
      };

      return rt.runWithRetry();
   }

   /**
    * <p>Loads stored ambiances data from local storage.</p>
    *
    * @return ambiances list
    */
   private List<Ambiance> loadStoredLevels() {
      // Returns an empty list rather than null when there is no database, so loadLevelsAsync can
      // call isEmpty without a null check.
      final DatabaseHelper helper = this.application.getHomeDatabase();
      if (helper == null) {
         // Empty
         return new ArrayList<Ambiance>();
      }
      final AmbianceDao ambianceDao = new AmbianceDao(helper);
      return ambianceDao.getAmbiances();
   }

   /**
    * <p>Refreshes the ambiance list from the server in the background.</p>
    */
   public TaskTypes.Lifecycle fetchAllLevelsAsync(int priority,
                                                  int notifyFlag,
                                                  ResponseCallback listener,
                                                  Object... userData) {
      // The task always reports true, whatever fetchAllLevels returned. It is handed back as a
      // Lifecycle so the caller keeps a handle on the scheduled work.
      final CancelableTask at = new CancelableTask(listener, userData) {
         @Override
         public boolean execute() throws SfrException {
            fetchAllLevels(this.listener);
            return true;
         }
      };
      application.getTaskScheduler().schedule(at, priority, notifyFlag);
      return at;
   }

   /**
    * The list is built lazily and the same ArrayList instance is returned every time, so a caller
    * that changes it changes what every later caller sees.
    */
   public List<Ambiance> getLevels() {
      if (this.cachedLevels == null) {
         this.cachedLevels = this.defaultLevels();
      }
      return this.cachedLevels;
   }

   public void loadLevelAsync(final long levelId,
                              int priority,
                              int notifyFlag,
                              ResponseCallback listener,
                              Object... userData) {
      final CancelableTask at = new CancelableTask(listener, userData) {
         @Override
         public boolean execute() throws SfrException {
            final Ambiance level = loadLevel(levelId);
            // For a missing row, dispatchCode(30) decides the outcome: if it returns false the
            // task fails with CodedException(-108); otherwise the task succeeds with a null
            // result.
            if (null == level && !dispatchCode(30)) {
               throw new CodedException(-108);
            }
            this.result = level;
            return true;
         }
      };
      application.getTaskScheduler().schedule(at, priority, notifyFlag);
   }


   /**
    * Returns nothing, unlike fetchAllLevelsAsync, so the caller learns the outcome only through
    * the ResponseCallback.
    */
   public void pushLevelAsync(final Ambiance level,
                              int priority,
                              int notifyFlag,
                              ResponseCallback listener,
                              Object... userData) {
      final CancelableTask at = new CancelableTask(listener, userData) {
         @Override
         public boolean execute() throws SfrException {
            pushLevel(level, this.listener);
            return true;
         }
      };
      application.getTaskScheduler().schedule(at, priority, notifyFlag);
   }

   public TaskTypes.Lifecycle loadLevelsAsync(int priority,
                                              int notifyFlag,
                                              ResponseCallback listener,
                                              Object... userData) {
      final CancelableTask at = new CancelableTask(listener, userData) {
         @Override
         public boolean execute() throws SfrException {
            final List<Ambiance> levels = loadStoredLevels();
            // Same rule as loadLevelAsync, applied to an empty list: it either fails with -108 or
            // succeeds with the empty list as the result, depending on dispatchCode(30).
            if (levels.isEmpty() && !dispatchCode(30)) {
               throw new CodedException(-108);
            }
            this.result = levels;
            return true;
         }
      };
      application.getTaskScheduler().schedule(at, priority, notifyFlag);
      return at;
   }

   /**
    * The remote call and the local removal both happen in fetchLevelById; this task only schedules
    * it.
    */
   public void deleteLevelAsync(final long levelId,
                                int priority,
                                int notifyFlag,
                                ResponseCallback listener,
                                Object... userData) {
      final CancelableTask at = new CancelableTask(listener, userData) {
         @Override
         public boolean execute() throws SfrException {
            fetchLevelById(levelId, this.listener);
            return true;
         }
      };
      application.getTaskScheduler().schedule(at, priority, notifyFlag);
   }



   /**
    * Pass a level that already has its server id, since updateLevel embeds getAmbianceId in the
    * URL.
    */
   public void updateLevelAsync(final Ambiance level,
                                int priority,
                                int notifyFlag,
                                ResponseCallback listener,
                                Object... userData) {
      final CancelableTask at = new CancelableTask(listener, userData) {
         @Override
         public boolean execute() throws SfrException {
            updateLevel(level, this.listener);
            return true;
         }
      };
      application.getTaskScheduler().schedule(at, priority, notifyFlag);
   }
}
