/*
 * Checks that the home database file follows the external storage state. The application's
 * database helper opens Main.db internally while internal storage is forced, externally once that
 * preference is off and storage is mounted, and internally again after a removal broadcast. A
 * second test drives a DatabaseStorageManager directly through broadcasts and records the listener
 * calls it makes. It then builds new managers to show that the last seen storage state and the
 * force-internal preference carry over into the next run.
 */
package com.welvelia.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.homescope.HomescopeApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Where Main.db lives: DatabaseStorageManager resolves the file and follows storage mount and unmount. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private HomescopeApplication app;
    /**
     * Filled by recorder in call order; the second test compares the whole list, so any extra,
     * missing or reordered callback fails the assertion.
     */
    private final List<String> events = new ArrayList<>();
    private final StorageListener recorder = new StorageListener() {
        @Override
        public void onStorageMounted() {
            events.add("mounted");
        }

        @Override
        public void onStorageUnmounted() {
            events.add("unmounted");
        }
    };

    @Before
    public void setUp() {
        app = (HomescopeApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The shadow state is set before the broadcast so a receiver reading the environment sees the
     * new state. The main looper is then drained because the receiver runs there and would not
     * have run yet. Only MEDIA_MOUNTED is sent as ACTION_MEDIA_MOUNTED; every other state,
     * MEDIA_MOUNTED_READ_ONLY included, goes out as ACTION_MEDIA_REMOVED.
     */
    private void storage(String state) {
        ShadowEnvironment.setExternalStorageState(state);
        app.sendBroadcast(new Intent(Environment.MEDIA_MOUNTED.equals(state)
                ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_REMOVED));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theHomeDatabaseLiesWhereItsStorageManagerPutsIt() {
        // Both files are taken for the same name: the platform's database path and the file the
        // storage manager resolves, so the helper's open path can be matched against either.
        File internal = app.getBaseContext().getDatabasePath("Main.db");
        File external = DatabaseStorageManager.getDatabaseFile(app, "Main.db");

        // Internal storage is forced by default: the home database's helper opens the internal file.
        assertEquals(internal.getPath(), app.getHomeDatabase().getWritableDatabase().getPath());
        app.getHomeDatabase().close();

        // Started again with external storage allowed and mounted, the helper opens its file there, and back on removal.
        app.onTerminate();
        PrefsHelper.setPrefBool(app, "ForceInternalStorage", false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.onCreate();
        SQLiteDatabase db = app.getHomeDatabase().getWritableDatabase();
        assertEquals(external.getPath(), db.getPath());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Sensor"));
        app.getHomeDatabase().close();
        // Opening on external storage must not leave an internal copy of Main.db behind.
        assertFalse(internal.exists());

        // After removal the helper reopens internally with an empty Sensor table there, and the
        // external file no longer exists.
        storage(Environment.MEDIA_REMOVED);
        db = app.getHomeDatabase().getWritableDatabase();
        assertEquals(internal.getPath(), db.getPath());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Sensor"));
        app.getHomeDatabase().close();
        assertFalse(external.exists());
        app.onTerminate();
    }

    @Test
    public void mountAndUnmountAreReportedOnWriteAccessChangesAndTheStateIsKeptBetweenRuns() {
        PrefsHelper.setPrefBool(app, "ForceInternalStorage", false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DatabaseStorageManager manager = new DatabaseStorageManager(app, recorder);
        manager.startMonitoring();
        // The second startMonitoring call must not register a second receiver, or each broadcast
        // below would add its event twice.
        manager.startMonitoring();
        storage(Environment.MEDIA_MOUNTED);
        storage(Environment.MEDIA_MOUNTED_READ_ONLY);
        storage(Environment.MEDIA_MOUNTED);
        storage(Environment.MEDIA_REMOVED);
        storage(Environment.MEDIA_MOUNTED);
        // Five broadcasts give four callbacks here, in exactly this order, so a state that keeps
        // write access or keeps losing it adds nothing new.
        assertEquals(List.of("mounted", "unmounted", "unmounted", "mounted"), events);
        manager.stopMonitoring();
        // After stopMonitoring a removal records nothing, so the count stays at four.
        storage(Environment.MEDIA_REMOVED);
        assertEquals(4, events.size());

        // The next run starts from the saved state: writable, so no second "mounted" for the same storage.
        events.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DatabaseStorageManager next = new DatabaseStorageManager(app, recorder);
        next.startMonitoring();
        // Starting with storage mounted reports nothing, because the state saved by the earlier
        // manager was already writable.
        assertTrue(events.isEmpty());
        assertTrue(next.useExternalStorage());

        // Forcing internal storage stops the monitoring and is kept for the next run.
        next.setForceInternalStorage(true);
        storage(Environment.MEDIA_REMOVED);
        assertTrue(events.isEmpty());
        assertFalse(new DatabaseStorageManager(app, recorder).useExternalStorage());
    }
}
