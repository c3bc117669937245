package com.welvelia.android.homescope.command;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.error.CodedException;
import com.welvelia.android.homescope.core.task.ImageTask;
import com.welvelia.android.http.HttpException;
import com.welvelia.android.resources.InSampleSizeMode;
import com.welvelia.android.task.TaskTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Encapsulates common image tasks for the application
 */
public class SnapshotSaver extends ImageLoader {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SnapshotSaver.class);

    /**
     * Resolved once, when the class loads.
     */
    private static final String SNAPSHOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SnapshotGallery/";

    /**
     * Constructs an image loader with the specified application context
     *
     * @param application the application context
     */
    public SnapshotSaver(Application application) {
        super(application);
    }

    /**
     * Checks a file download should be written to disk. A snapshot will be saved if the external storage
     * is mounted.
     *
     * @return true if a file should be stored
     */
    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts. Read-only mounts and removed cards return false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Retrieves a file to save a snapshot to, ensuring that the parent directories exist
     *
     * @return the File on SD to save a snapshot to
     */
    protected static File createSnapshotFile() {
        // Prepare paths
        File dirs = new File(SNAPSHOT_DIR);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }

        // Locale.US keeps ASCII digits in the name, which has the form "YYYY-MM-DD HH.MM.SS" built
        // from the current time to the second. Two snapshots taken in the same second get the same
        // name, and the later one replaces the earlier.
        String baseName = String.format(Locale.US, "%1$tY-%1$tm-%1$td %1$tH.%1$tM.%1$tS", new Date());
        String fileName = baseName + ".jpg";
        File destinationFile = new File(SNAPSHOT_DIR, fileName);

        // Delete existing file just in case
        if (destinationFile.exists()) {
            destinationFile.delete();
        }

        return destinationFile;
    }

    /**
     * Loads a bitmap from the cache first, then once more through the network if needed
     */
    @Override
    public TaskTypes.Lifecycle loadBitmapAsync(final String url, final int width, final int height, final InSampleSizeMode mode, int priority, int delay, final ResponseCallback callback, Object... cancelTag) {
        final ImageTask job = new ImageTask(callback, cancelTag) {
            @Override
            public boolean execute() throws SfrException {
                // Try the cached file
                Bitmap bitmap = loadCachedBitmap(url, width, height, mode);

                // Try the network for the full sized picture
                if (bitmap == null && retryCount > 0) {
                    // Execute the non-cached load in a sub-task
                    HomescopeCommandService.SnapshotTask recTask = new HomescopeCommandService.SnapshotTask(SnapshotSaver.this.application, null, listener) {

                        @Override
                        public boolean execute() throws ServiceException {
                            snapshot = SnapshotSaver.this.loadBitmap(url, width, height, mode);
                            return true;
                        }
                    };
                    // Reached only when retryCount is above zero. snapshot carries the bitmap out
                    // of the sub-task.
                    recTask.runWithRetry();
                    bitmap = recTask.snapshot;
                }

                // Retry if there is a possibility of retriable error
                if (bitmap == null && retryCount == 0) {
                    // With retryCount 0, a cache miss skips the network, reschedules this same job
                    // after computeDelay(delay) with retryCount 1, and throws TaskException(2) to
                    // end this run. The rescheduled run then tries the network. If that also
                    // yields nothing, the run fails (no picture) and no further retry is scheduled.
                    ++retryCount; // One final attempt
                    SnapshotSaver.this.application.getTaskScheduler().schedule(this, priority, computeDelay(delay));
                    throw new ImageTask.TaskException(2);
                }

                result = bitmap;
                return bitmap != null;
            }
        };
        application.getTaskScheduler().schedule(job, priority, delay);
        return job;
    }

    /**
     * Downloads the image at the given url and saves it to external storage
     *
     * @param url the url to load
     * @throws ServiceException in case of error
     */
    protected void saveImage(final String url) throws ServiceException {
        saveImageData(url, 0, 0);
    }

    /**
     * Downloads the image at the given url and saves it to external storage
     *
     * @param url       the url to load
     * @param maxWidth  unused
     * @param maxHeight unused
     * @throws ServiceException in case of error
     */
    protected void saveImageData(final String url, final int maxWidth, final int maxHeight) throws ServiceException {
        // Check for external storage
        if (!isExternalStorageMounted()) {
            // Storage is checked before downloading, so nothing is fetched when it cannot be
            // saved.
            throw new ServiceException(-2);
        }

        // Build the request headers
        HashMap<String, String> keymap = buildHeaders(application);
        try {
            // The downloaded bytes are written unchanged. Nothing is decoded or re-encoded.
            byte[] pngData = downloadBytes(url, application.getRequestOptions(), keymap);
            if (pngData == null) {
                throw new ServiceException(-3);
            }

            // Prepare the target file
            File snapshotFile = createSnapshotFile();

            try {
                FileOutputStream fos = new FileOutputStream(snapshotFile);
                fos.write(pngData);
                fos.close();

                // The scan runs after the stream is closed, so the media store sees the complete
                // file.
                scanMediaFile(snapshotFile.getPath());
            } catch (IOException e) {
                // Any write or scan failure, including OutOfMemoryError, maps to -104. HTTP errors
                // map to -1, and a null download maps to -3.
                throw new CodedException(-104);
            } catch (Exception e) {
                throw new CodedException(-104);
            } catch (OutOfMemoryError oome) {
                throw new CodedException(-104);
            }

        } catch (HttpException e) {
            throw new ServiceException(-1, e);
        }
    }

    /**
     * Requests an update of the file media scanner for a given path / file.
     *
     * @param path the path to scan.
     */
    protected void scanMediaFile(String path) {
        if (path != null) {
            // Cleans up the extension to send to the service
            MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
            String mimeType = mimeTypes.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
            MediaScanClient serviceClient = new MediaScanClient(path, mimeType);
            // connection is assigned before connect because onMediaScannerConnected uses it.
            serviceClient.connection = new MediaScannerConnection(application, serviceClient);
            serviceClient.connection.connect();
        }
    }

    /**
     * One client per file. It scans a single path once connected and disconnects when that scan
     * completes.
     */
    private static class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

        final String path;
        final String mimeType;
        MediaScannerConnection connection;

        MediaScanClient(String path, String mimeType) {
            this.path = path;
            this.mimeType = mimeType;
        }

        @Override
        public void onMediaScannerConnected() {
            connection.scanFile(path, mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            connection.disconnect();
        }
    }
}
