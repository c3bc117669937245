/*
 * Fetches images by URL and caches them at three levels: a SQL table through ImageDao, a
 * size-bounded in-memory map, and soft references that the garbage collector may clear. Async
 * loads run as ImageTask jobs on the application's task scheduler. loadBitmapAsync looks only in
 * the SQL table and, on a miss with a positive retry count, hands over to loadBitmapWithRetry,
 * which can also download. Bitmaps decoded from the table or the network go through cacheBitmap,
 * and getCachedBitmap reads only the two memory levels, without I/O.
 */
package com.welvelia.android.homescope.command;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.database.DatabaseHelper;
import com.welvelia.android.homescope.database.ImageDao;
import com.welvelia.android.homescope.network.HttpConnector;
import com.welvelia.android.homescope.network.HttpUtils;
import com.welvelia.android.homescope.network.HttpUtils.RequestOptions;
import com.welvelia.android.homescope.core.task.ImageTask;
import com.welvelia.android.http.HttpException;
import com.welvelia.android.resources.BitmapAndSqlHelper;
import com.welvelia.android.resources.InSampleSizeMode;
import com.welvelia.android.task.TaskTypes.Lifecycle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import pt.meo.android.smarthome.R;

/**
 * Loader to be used for images
 */
public class ImageLoader {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ImageLoader.class);

    /**
     * Strong cache bounded by an estimated 500000 bytes at 4 bytes per pixel; memoryCacheSize
     * holds the running total and lruKeys holds the eviction order.
     */
    private final Map<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();
    private int memoryCacheSize = 0;
    /**
     * Keys stay in the order they were first cached, and getCachedBitmap does not reorder them, so
     * eviction follows insertion order.
     */
    private final Queue<String> lruKeys = new ConcurrentLinkedQueue<String>();
    /**
     * Bitmaps pushed out of the strong cache, or too large for it, stay reachable here until the
     * garbage collector clears them.
     */
    private final Map<String, SoftReference<Bitmap>> softCache = new HashMap<String, SoftReference<Bitmap>>();

    protected final HomescopeApplication application;

    public ImageLoader(Application application) {
        this.application = (HomescopeApplication) application;
    }

    /**
     * A new ImageDao is built on every call; without a database the call fails with
     * ServiceException -3 instead of returning null.
     */
    private ImageDao getDiskStore() throws ServiceException {
        final DatabaseHelper databaseHelper = application.getHomeDatabase();
        if (databaseHelper == null) {
            // Database not available
            throw new ServiceException(-3);
        }

        return new ImageDao(databaseHelper);
    }

    /**
     * Returns null rather than an empty map when the ws_lang resource is empty.
     */
    protected static HashMap<String, String> buildHeaders(HomescopeApplication application) {
        HashMap<String, String> headers = null;

        String lang = application.getString(R.string.ws_lang);
        if (lang != null && !TextUtils.isEmpty(lang)) {
            headers = new HashMap<String, String>();
            headers.put("lang", lang);
        }

        return headers;
    }

    /**
     * Only 200 and 201 replies are read. Any other status gives null, and so does a body that
     * BitmapFactory can't size.
     */
    public static byte[] downloadBytes(String url, RequestOptions options, HashMap<String, String> headers) throws HttpException {
        byte[] bytes = null;

        InputStream input = null;
        BufferedInputStream buffer = null;

        try {
            final HttpURLConnection connection = HttpConnector.connect(url, null, options, headers);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                input = connection.getInputStream();
                buffer = new BufferedInputStream(input, 8192);

                // Load raw
                bytes = HttpUtils.readBytes(input, connection.getContentLength(), 65536);

                final BitmapFactory.Options o = new BitmapFactory.Options();
                o.outMimeType = connection.getContentType();
                // Decodes only the header to get width and height, so the format check allocates
                // no pixel memory.
                o.inJustDecodeBounds = true;
                if (bytes != null) {
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
                }
                // Zero or less in both dimensions means the bytes aren't a decodable image, so
                // null is returned.
                if (o.outWidth <= 0 && o.outHeight <= 0) {
                    // Format not supported
                    bytes = null;
                }

            } else {
                // No picture
            }

        } catch (IOException e) {
            throw new HttpException(1);

        } catch (OutOfMemoryError e) {
            throw new HttpException(1);

        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    // Nothing to do
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Nothing to do
                }
            }
        }

        return bytes;
    }

    /**
     * Downloads the image and stores the raw bytes in the SQL table, inserting or updating by URL.
     * It then decodes a sampled bitmap within maxWidth and maxHeight and caches it. A null
     * download leaves the table untouched and returns null.
     */
    protected Bitmap loadBitmap(String url, final int maxWidth, final int maxHeight, InSampleSizeMode mode) throws ServiceException {
        // Try to load from web service
        final ImageDao imageDao = getDiskStore();

        Bitmap bmp = null;

        try {
            byte[] raw = downloadBytes(url, application.getRequestOptions(), buildHeaders(application));

            if (raw != null) {
                // Store image
                if (!imageDao.exists(url)) {
                    imageDao.insert(url, raw);
                } else {
                    imageDao.update(url, raw);
                }

                // Actually decode it
                bmp = BitmapAndSqlHelper.decodeSampledBitmap(raw, maxWidth, maxHeight, mode);
                if (bmp != null) {
                    cacheBitmap(url, bmp);
                }
            }
        } catch (HttpException e) {
            throw new ServiceException(-1, e);
        }

        return bmp;
    }

    /**
     * On a table miss with a positive retryCount, the task schedules loadBitmapWithRetry with the
     * same callback and args after computeDelay(delay), then cancels itself. Otherwise it returns
     * true with the bitmap as its result, which may be null.
     */
    public Lifecycle loadBitmapAsync(final String url, final int maxWidth, final int maxHeight, final InSampleSizeMode mode,
                                     final int priority, final int delay, final ResponseCallback callback, final Object... args) {

        final ImageTask task = new ImageTask(callback, args) {
            @Override
            public boolean execute() throws ServiceException {
                boolean sent = false;

                Bitmap bmp = loadCachedBitmap(url, maxWidth, maxHeight, mode);
                if (bmp == null) {
                    if (retryCount > 0) {
                        // Plan reload
                        loadBitmapWithRetry(url, maxWidth, maxHeight, mode, priority, computeDelay(delay), callback,
                                args);

                        cancel();

                        return sent;
                    }
                }

                sent = true;
                result = bmp;

                return sent;
            }

        };

        // Post as a task
        application.getTaskScheduler().schedule(task, priority, delay);

        return task;
    }

    public Lifecycle loadBitmapAsync(String url, int priority, int delay, ResponseCallback callback, Object... args) {

        return loadBitmapAsync(url, 0, 0, null, priority, delay, callback, args);
    }

    /**
     * Sizes are estimated at 4 bytes per pixel, and replacing an entry counts only the difference.
     * Example: a 200x200 bitmap costs 160000, leaving allowedSpace 340000, so older entries move
     * to the soft cache until the total is at most 340000. A 400x400 bitmap costs 640000,
     * allowedSpace is negative, and it goes only to the soft cache.
     */
    public void cacheBitmap(String url, Bitmap bmp) {
        int size = bmp.getWidth() * bmp.getHeight() * 4;
        Bitmap prevBmp = memoryCache.get(url);
        if (prevBmp != null) {
            size -= prevBmp.getWidth() * prevBmp.getHeight() * 4;
        }

        int allowedSpace = 500000 - size;
        if (allowedSpace > 0) {
            while (memoryCacheSize > allowedSpace) {
                String removeKey = lruKeys.poll();
                // An empty key queue ends eviction even if the total is still above the limit.
                if (removeKey == null) {
                    break;
                }
                // Polling the URL being cached drops it from the queue without evicting it; it is
                // added back at the tail below.
                if (!removeKey.equals(url)) {
                    // Remove exceeding entries
                    Bitmap b = memoryCache.remove(removeKey);
                    memoryCacheSize -= b.getWidth() * b.getHeight() * 4;

                    // Move to soft references
                    softCache.put(removeKey, new SoftReference<Bitmap>(b));
                }
            }

            memoryCache.put(url, bmp);
            memoryCacheSize += size;
            if (!lruKeys.contains(url)) {
                lruKeys.add(url);
            }
        } else {
            softCache.put(url, new SoftReference<Bitmap>(bmp));
        }
    }

    /**
     * Reads from the SQL table at the requested size and feeds any hit into the memory caches. It
     * returns null on a miss.
     */
    protected Bitmap loadCachedBitmap(String url, final int maxWidth, final int maxHeight, InSampleSizeMode mode) throws ServiceException {
        // Look into SQL cache
        final ImageDao imageDao = getDiskStore();

        Bitmap bmp = null;

        if (imageDao.exists(url)) {
            // Cached
            bmp = imageDao.getBitmap(url, maxWidth, maxHeight, mode);
            if (bmp != null) {
                cacheBitmap(url, bmp);
            }
        }

        return bmp;
    }

    /**
     * Each run checks the SQL table first, then downloads if retryCount is positive. If the bitmap
     * is still null and retryCount is 0, the count becomes 1, the same task is rescheduled after
     * computeDelay(delay), and TaskException 2 ends this run, so the next run tries the network.
     * Otherwise the bitmap, possibly null, becomes the result.
     */
    public Lifecycle loadBitmapWithRetry(final String url, final int maxWidth, final int maxHeight, final InSampleSizeMode mode,
                                         final int priority, final int delay, ResponseCallback callback, Object... args) {
        final ImageTask task = new ImageTask(callback, args) {
            @Override
            public boolean execute() throws ServiceException {
                // Look into SQL cache
                Bitmap bmp = loadCachedBitmap(url, maxWidth, maxHeight, mode);

                // Not available: load from web service
                if (bmp == null && retryCount > 0) {
                    // Actually load picture from web server
                    bmp = loadBitmap(url, maxWidth, maxHeight, mode);
                }

                if (bmp == null && retryCount == 0) {
                    // One retry
                    ++retryCount;
                    application.getTaskScheduler().schedule(this, priority, computeDelay(delay));
                    throw new ImageTask.TaskException(2);
                }

                // Done
                result = bmp;

                return true;
            }
        };

        // Post as a task
        application.getTaskScheduler().schedule(task, priority, delay);

        return task;
    }

    /**
     * Never touches disk or network; a soft reference whose bitmap was collected is removed, and
     * null is returned.
     */
    public Bitmap getCachedBitmap(String url) {
        Bitmap bmp = null;

        bmp = memoryCache.get(url);
        if (bmp == null) {
            SoftReference<Bitmap> ref = softCache.get(url);
            if (ref != null) {
                bmp = ref.get();
                if (bmp == null) {
                    softCache.remove(url);
                }
            }
        }

        return bmp;
    }

    /**
     * Loads at full resolution: zero bounds with NO_SAMPLING.
     */
    protected Bitmap loadBitmapSimple(String url) throws ServiceException {
        return loadBitmap(url, 0, 0, InSampleSizeMode.NO_SAMPLING);
    }

}
