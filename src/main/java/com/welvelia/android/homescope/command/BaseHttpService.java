/*
 * Sends HTTP requests for the service subclasses and, for tracked calls, records each call's
 * progress in the WS status table and notifies listeners. Every request goes through
 * HttpConnector.connect with defaultParams and gives the open connection to an optional
 * RequestListener. A 403 reply throws HomeCommandException, and HttpException is wrapped as
 * ServiceException. The tracked variants wrap the plain send methods: markStart before the send,
 * then markSuccess and a Notifier post on success, or markHttpFailure and a rethrow on
 * ServiceException. FileRequestBody streams a file as the request body for uploads.
 */
package com.welvelia.android.homescope.command;

import android.app.Application;
import android.text.TextUtils;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.database.DatabaseHelper;
import com.welvelia.android.homescope.database.WsStatusDao;
import com.welvelia.android.homescope.network.HomeCommandException;
import com.welvelia.android.homescope.network.HttpConnector;
import com.welvelia.android.homescope.network.HttpUtils;
import com.welvelia.android.homescope.network.HttpUtils.RequestOptions;
import com.welvelia.android.homescope.network.StatusHandler;
import com.welvelia.android.homescope.core.task.CancelableTask.RequestListener;
import com.welvelia.android.http.ByteArrayRequestBody;
import com.welvelia.android.http.HttpException;
import com.welvelia.android.http.RequestBody;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import pt.meo.android.smarthome.R;

/**
 * Base class for HTTP services
 */
public abstract class BaseHttpService {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(BaseHttpService.class);

    protected final HomescopeApplication application;
    /**
     * Extra values passed to HttpConnector.connect on every request made by this class. It holds
     * only a "lang" entry, and only when the ws_lang resource is non-empty.
     */
    protected final HashMap<String, String> defaultParams;

    public BaseHttpService(Application application) {
        // The cast throws ClassCastException unless the given Application is a
        // HomescopeApplication, so subclasses must be built with the app's own application object.
        this.application = (HomescopeApplication) application;

        defaultParams = new HashMap<String, String>();

        String lang = this.application.getString(R.string.ws_lang);
        if (lang != null && !TextUtils.isEmpty(lang)) {
            defaultParams.put("lang", lang);
        }
    }


    /**
     * Identifies one WS status record: the code and args pair is the key passed unchanged to
     * WsStatusDao and to Notifier.postChanged.
     */
    public static class ErrorInfo {

        protected final int code;

        protected final String[] args;

        public ErrorInfo(int code, String... args) {
            this.code = code;
            this.args = args;
        }
    }

    /**
     * Records the status through WsStatusDao.markSuccess and posts the change to Notifier; a null
     * errorInfo does nothing. A missing database skips only the database write, so the
     * notification is still posted.
     */
    public static void notifyError(HomescopeApplication application, ErrorInfo errorInfo) {

        // Update WS status
        if (errorInfo != null) {
            final DatabaseHelper databaseHelper = application.getHomeDatabase();
            if (databaseHelper != null) {
                WsStatusDao dao = new WsStatusDao(databaseHelper);
                dao.markSuccess(errorInfo.code, errorInfo.args);
            }

            // Notifier
            Notifier.getInstance().postChanged(errorInfo.code, errorInfo.args);
        }
    }

    protected String postForm(String url, byte[] formData, RequestListener abortCallback) throws ServiceException {
        // A null array counts as empty, so no request body is sent rather than an empty one.
        final int len = (formData != null ? formData.length : 0);

        String txt = null;

        try {
            final RequestBody body = len > 0 ? new ByteArrayRequestBody(formData, "application/x-www-form-urlencoded") : null;

            final HttpURLConnection connection = HttpConnector.connect(url, body, application.getRequestOptions(), defaultParams);
            if (abortCallback != null) {
                // Hands the live connection to the listener before any of the reply is read, so
                // the listener holds it for the whole read.
                abortCallback.connection = connection;
            }

            // Process response
            try {
                // An IOException while reading the status code is swallowed below and the body is
                // still read; a real connection failure then surfaces from getInputStream as a
                // ServiceException.
                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // Forbidden access
                    throw new HomeCommandException(-103);
                }
            } catch (IOException e) {
                // Nothing to do
            }

            // Read text
            txt = HttpUtils.readText(connection.getInputStream(), connection.getContentType(), connection.getContentEncoding());

        } catch (HttpException ex) {
            // Connection errors and read errors both leave the method as ServiceException with
            // code -1; text is returned only when the whole reply was read.
            throw new ServiceException(-1, ex);

        } catch (IOException e) {
            throw new ServiceException(-1, e);
        }

        return txt;
    }

    /**
     * Asks WsStatusDao whether a result is stored for this code and args, without touching the
     * network; returns false when the database is unavailable.
     */
    protected boolean dispatchCode(int code, String... args) {
        boolean sent = false;

        // Update WS status
        final DatabaseHelper databaseHelper = application.getHomeDatabase();
        if (databaseHelper != null) {
            WsStatusDao dao = new WsStatusDao(databaseHelper);
            sent = dao.hasResult(code, args);
        }

        return sent;
    }

    /**
     * Runs one request and passes the reply to statusHandler, which reads it as UTF-8 together
     * with the listener. The only return value is true, so failures show only as thrown
     * exceptions.
     */
    public boolean sendRequest(String url, RequestBody body, StatusHandler statusHandler, RequestOptions options, RequestListener abortCallback)
            throws ServiceException {

        if (statusHandler == null) {
            // A fresh handler lets callers pass null when they don't need the parsed reply.
            statusHandler = new StatusHandler();
        }

        try {
            final HttpURLConnection connection = HttpConnector.connect(url, body, options, defaultParams);
            if (abortCallback != null) {
                abortCallback.connection = connection;
            }

            // Process response
            try {
                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // Forbidden access
                    throw new HomeCommandException(-103);
                }
            } catch (IOException e) {
                // Nothing to do
            }

            statusHandler.fetch(connection, "UTF-8", abortCallback);

            return true;

        } catch (HttpException ex) {
            throw new ServiceException(-1, ex);

        }
    }

    /**
     * Adds status bookkeeping around sendRequest when errorInfo is given: markStart first, then
     * markSuccess and a Notifier post once the send returns true, or markHttpFailure before a
     * ServiceException is rethrown. With a null errorInfo it behaves like sendRequest.
     */
    protected boolean sendRequestTracked(String url, RequestBody body, StatusHandler statusHandler, RequestOptions options, RequestListener abortCallback, ErrorInfo errorInfo)
            throws ServiceException {

        // Update WS status
        if (errorInfo != null) {
            final DatabaseHelper databaseHelper = application.getHomeDatabase();
            if (databaseHelper != null) {
                WsStatusDao dao = new WsStatusDao(databaseHelper);
                dao.markStart(errorInfo.code, errorInfo.args);
            }
        }

        try {
            boolean emitted = sendRequest(url, body, statusHandler, options, abortCallback);

            if (emitted && errorInfo != null) {
                // Update WS status
                final DatabaseHelper databaseHelper = application.getHomeDatabase();
                if (databaseHelper != null) {
                    WsStatusDao dao = new WsStatusDao(databaseHelper);
                    dao.markSuccess(errorInfo.code, errorInfo.args);
                }

                // Notifier
                Notifier.getInstance().postChanged(errorInfo.code, errorInfo.args);
            }

            return emitted;
        } catch (ServiceException e) {
            // Update WS status
            if (errorInfo != null) {
                final DatabaseHelper databaseHelper = application.getHomeDatabase();
                if (databaseHelper != null) {
                    WsStatusDao dao = new WsStatusDao(databaseHelper);
                    dao.markHttpFailure(errorInfo.code, errorInfo.args);
                }
            }

            // The same exception is rethrown after the failure is recorded, so callers still see
            // the error.
            throw e;
        }
    }

    /**
     * Sends the file as the request body using the application's default request options; a null
     * file returns false before any status entry is written.
     */
    protected boolean uploadFile(String url, File file, StatusHandler statusHandler, RequestListener abortCallback, ErrorInfo errorInfo)
            throws ServiceException {
        if (file == null) {
            return false;
        }

        // The body reads the file only when the request is written, so the file must still exist
        // and be readable at that point.
        return sendRequestTracked(url, new FileRequestBody(file, "binary/octet-stream"), statusHandler, application.getRequestOptions(), abortCallback, errorInfo);
    }

    /**
     * Like postBytesTracked but with no status tracking: no WsStatusDao writes and no Notifier
     * post.
     */
    protected boolean postBytes(String url, byte[] bytes, StatusHandler statusHandler, RequestListener abortCallback) throws ServiceException {
        return sendBytesTracked(url, bytes, statusHandler, application.getRequestOptions(), abortCallback, null);
    }

    protected boolean postBytesTracked(String url, byte[] bytes, StatusHandler statusHandler, RequestListener abortCallback, ErrorInfo errorInfo) throws ServiceException {
        return sendBytesTracked(url, bytes, statusHandler, application.getRequestOptions(), abortCallback, errorInfo);
    }

    /**
     * Same flow as sendRequest, except that it builds the body itself: non-empty bytes become a
     * form-urlencoded body, and null or empty bytes send no body.
     */
    public boolean sendBytes(String url, byte[] bytes, StatusHandler statusHandler, RequestOptions options, RequestListener abortCallback)
            throws ServiceException {

        if (statusHandler == null) {
            statusHandler = new StatusHandler();
        }

        final int len = (bytes != null ? bytes.length : 0);

        try {
            final RequestBody body = len > 0 ? new ByteArrayRequestBody(bytes, "application/x-www-form-urlencoded") : null;

            final HttpURLConnection connection = HttpConnector.connect(url, body, options, defaultParams);
            if (abortCallback != null) {
                abortCallback.connection = connection;
            }

            // Process response
            try {
                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // Forbidden access
                    throw new HomeCommandException(-103);
                }
            } catch (IOException e) {
                // Nothing to do
            }

            statusHandler.fetch(connection, "UTF-8", abortCallback);

            return true;

        } catch (HttpException ex) {
            throw new ServiceException(-1, ex);

        }
    }

    /**
     * Mirrors sendRequestTracked around sendBytes. The status is marked as started, then as
     * succeeded with a Notifier post, or as an HTTP failure before the ServiceException is
     * rethrown.
     */
    protected boolean sendBytesTracked(String url, byte[] bytes, StatusHandler statusHandler, RequestOptions options, RequestListener abortCallback, ErrorInfo errorInfo)
            throws ServiceException {

        // Update WS status
        if (errorInfo != null) {
            final DatabaseHelper databaseHelper = application.getHomeDatabase();
            if (databaseHelper != null) {
                WsStatusDao dao = new WsStatusDao(databaseHelper);
                dao.markStart(errorInfo.code, errorInfo.args);
            }
        }

        try {
            boolean emitted = sendBytes(url, bytes, statusHandler, options, abortCallback);

            if (emitted && errorInfo != null) {
                // Update WS status
                final DatabaseHelper databaseHelper = application.getHomeDatabase();
                if (databaseHelper != null) {
                    WsStatusDao dao = new WsStatusDao(databaseHelper);
                    dao.markSuccess(errorInfo.code, errorInfo.args);
                }

                // Notifier
                Notifier.getInstance().postChanged(errorInfo.code, errorInfo.args);
            }

            return emitted;
        } catch (ServiceException e) {
            // Update WS status
            if (errorInfo != null) {
                final DatabaseHelper databaseHelper = application.getHomeDatabase();
                if (databaseHelper != null) {
                    WsStatusDao dao = new WsStatusDao(databaseHelper);
                    dao.markHttpFailure(errorInfo.code, errorInfo.args);
                }
            }

            throw e;
        }
    }

    /**
     * Request body that reads the file in writeTo instead of holding its bytes in memory.
     */
    protected static class FileRequestBody extends RequestBody {

        private final File file;

        public FileRequestBody(File file, String contentType) {
            this.file = file;
            this.contentType = contentType;
        }

        @Override
        public long getLength() {
            // Read from the file system on each call; as with File.length, a missing file gives 0.
            return file.length();
        }

        @Override
        public void writeTo(DataOutputStream out) throws IOException {
            // A null stream writes nothing and raises no error.
            if (out != null) {
                InputStream in = null;
                try {
                    // Write file
                    in = new FileInputStream(file);
                    // Copies in 4096-byte chunks until read returns -1; for example, a 10000-byte
                    // file goes out as 4096, 4096 and 1808 bytes.
                    byte[] b = new byte[4096];
                    int len;
                    while ((len = in.read(b)) != -1) {
                        out.write(b, 0, len);
                    }
                    out.flush();

                } finally {
                    // The input is closed even when a write fails, and a failure to close is
                    // ignored so it can't replace the write error.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // Nothing to do
                        }
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }
}
