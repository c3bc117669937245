package com.welvelia.android.storage;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;

import com.welvelia.android.device.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.slf4j.LoggerFactory;

/**
 * Decides whether a database file lives in the app's internal database path or under external
 * storage, and moves it there. The last known storage state and the force flag are kept in
 * preferences between runs.
 */
public class DatabaseStorageManager {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(DatabaseStorageManager.class);

    private final Application application;
    private final StorageListener listener;

    private Boolean receiverRegistered = false;
    private boolean externalAvailable = false;
    private boolean externalWritable = false;
    private boolean forceInternal = false;
    private BroadcastReceiver mediaReceiver;

    public DatabaseStorageManager(Application application, StorageListener listener) {
        this.application = application;
        this.listener = listener;

        // resolveDatabaseFile reads these flags without refreshing them, so until
        // updateStorageState runs it decides from the state saved by stopMonitoring.
        externalAvailable = PrefsHelper.getPrefBool(application, "ExternalStorageAvailable", false);
        externalWritable = PrefsHelper.getPrefBool(application, "ExternalStorageWriteable", false);
        // Defaults to true, so with no saved preference files stay internal and startMonitoring
        // does nothing.
        forceInternal = PrefsHelper.getPrefBool(application, "ForceInternalStorage", true);
    }

    public static File getDatabaseDirectory(Context context) {
        // Get the package name.
        String packageName = context.getPackageName();
        // For package "a.b" this gives "<external root>/Android/data/a.b/databases", which is
        // created if absent.
        String directoryLocation = getExternalStorageDir() + "/Android/data/" + packageName + "/databases";

        // Constructs a File object for the data directory.
        File appDatabaseDirectory = new File(directoryLocation);

        // Try to create the databases folder if it doesn't exist
        appDatabaseDirectory.mkdirs();

        // Return the File object to the caller.
        return appDatabaseDirectory;
    }

    public static File getDatabaseFile(Context context, String databaseName) {
        return new File(DatabaseStorageManager.getDatabaseDirectory(context) + "/" + databaseName);
    }

    /**
     * Copy the source file to the destination file
     */
    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        FileChannel src = null;
        // The destination is created if missing, then opened with FileOutputStream, which
        // truncates any existing content.
        if (!destinationFile.exists()) {
            destinationFile.createNewFile();
        }
        FileChannel dst = null;
        FileOutputStream destinationOutputStream = null;
        FileInputStream sourceInputStream = null;
        try {
            sourceInputStream = new FileInputStream(sourceFile);
            destinationOutputStream = new FileOutputStream(destinationFile);

            src = sourceInputStream.getChannel();
            dst = destinationOutputStream.getChannel();

            long transferred = 0L;
            long bytes = src.size();
            // transferFrom may move fewer bytes than asked, so the call repeats until the source
            // size is reached. An empty source still makes one call for zero bytes.
            do {
                transferred += dst.transferFrom(src, transferred, bytes - transferred);
            } while (transferred < bytes);
        } finally {
            // Channels close before their streams, and each close runs only if its open got that
            // far, so a failed open leaves nothing to close.
            if (dst != null) {
                dst.close();
            }
            if (destinationOutputStream != null) {
                destinationOutputStream.close();
            }
            if (src != null) {
                src.close();
            }
            if (sourceInputStream != null) {
                sourceInputStream.close();
            }
        }
    }

    @SuppressLint("SdCardPath")
    public static File getExternalStorageDir() {
        // On this model the storage root is a fixed path instead of the directory the platform
        // reports.
        if (Build.MODEL.equalsIgnoreCase("GT-P1000")) {
            return new File("/mnt/sdcard/external_sd");
        }
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Returns the database file to use, moving it between internal and external storage as needed
     */
    public File resolveDatabaseFile(String pDatabaseName) {

        // Get the paths; the internal one is the platform's, as the application may route
        // getDatabasePath here
        File internalPath = application.getBaseContext().getDatabasePath(pDatabaseName);
        File externalPath = getDatabaseFile(application, pDatabaseName);

        File workingFile;
        // Internal storage wins when forced or when external storage is not writable. Rename is
        // tried first; if it fails a byte copy is tried, and if the copy fails the source stays in use.
        if (forceInternal || !externalWritable) {
            // Working file is the internal one
            workingFile = internalPath;
            // A move happens only when the target does not exist yet, so an existing working file
            // is never overwritten. The other copy is then deleted unless the copy failed.
            if (externalPath.exists() && !internalPath.exists()) {
                // Move the external file to the internal storage
                if (!externalPath.renameTo(workingFile)) {
                    try {
                        copyFile(externalPath, workingFile);
                    } catch (Exception e) {
                        logger.error("Could not move database to internal storage", e);
                        workingFile.delete();
                        return externalPath;
                    }
                }
            }
            // Ensure external file is removed
            externalPath.delete();
        } else {
            // Working file is the external one
            workingFile = externalPath;
            // Same rule in the other direction: the internal copy is deleted unless the copy
            // failed.
            if (internalPath.exists() && !externalPath.exists()) {
                // Move the internal file to the external storage
                if (!internalPath.renameTo(workingFile)) {
                    try {
                        copyFile(internalPath, workingFile);
                    } catch (Exception e) {
                        logger.error("Could not move database to external storage", e);
                        workingFile.delete();
                        return internalPath;
                    }
                }
            }
            // Ensure internal file is removed
            internalPath.delete();
        }

        return workingFile;
    }

    public void startMonitoring() {

        // Does nothing while internal storage is forced. The flag prevents a second registration.
        if (!forceInternal) {
            synchronized (receiverRegistered) {
                if (!receiverRegistered) {

                    mediaReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            updateStorageState();
                        }
                    };

                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                    filter.addAction(Intent.ACTION_MEDIA_REMOVED);

                    application.registerReceiver(mediaReceiver, filter);
                    // The state is refreshed at registration, so listeners hear of a change that
                    // happened before the first broadcast.
                    updateStorageState();

                    receiverRegistered = true;
                }
            }
        }
    }

    public void setForceInternalStorage(boolean force) {

        // Monitoring must stop before the flag flips, because stopMonitoring acts only while
        // forceInternal is false.
        if (force) {
            stopMonitoring();
        }

        forceInternal = force;
        PrefsHelper.setPrefBool(application, "ForceInternalStorage", forceInternal);
    }

    public void stopMonitoring() {

        if (!forceInternal) {
            synchronized (receiverRegistered) {
                if (receiverRegistered) {
                    application.unregisterReceiver(mediaReceiver);
                    // The last known flags are saved here, and the next instance's constructor
                    // starts from them.
                    PrefsHelper.setPrefBool(application, "ExternalStorageAvailable", externalAvailable);
                    PrefsHelper.setPrefBool(application, "ExternalStorageWriteable", externalWritable);
                    receiverRegistered = false;
                }
            }
        }
    }

    public boolean useExternalStorage() {

        // The refresh may fire listener callbacks before the result is returned.
        updateStorageState();
        return (!forceInternal && externalWritable);
    }

    void updateStorageState() {

        boolean previousAvailable = externalAvailable;
        boolean previousWritable = externalWritable;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalAvailable = externalWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalAvailable = true;
            externalWritable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            externalAvailable = externalWritable = false;
        }

        // Unmounted fires whenever write access is lost. Mounted fires only when storage goes from
        // unavailable straight to writable, so a change from read-only to writable fires neither.
        if (previousWritable && !externalWritable) {
            listener.onStorageUnmounted();
        }
        if (!previousAvailable && externalWritable) {
            listener.onStorageMounted();
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Unregisters the receiver if monitoring was still on when the object is collected.
        this.stopMonitoring();
        super.finalize();
    }

}
