/*
 * Opens an HttpURLConnection for a URL, sending a GET or a POST depending on the body, and handles
 * 301/302 replies itself by recursing to the Location URL. connect starts the redirect count at
 * zero. Each attempt configures the connection in a fixed order (options, cookies, extra headers,
 * user agent) and only then sends, because request properties must be set before the connection is
 * made. Transient I/O failures are retried with the pause from HttpUtils. The caller gets the
 * connection back with its response code already fetched.
 */
package com.welvelia.android.homescope.network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welvelia.android.http.HttpException;
import com.welvelia.android.http.RequestBody;

public class HttpConnector extends HttpUtils {

    private static final Logger logger = LoggerFactory.getLogger(HttpConnector.class);

    public static HttpURLConnection connect(final String url, final RequestBody body,
                                            final RequestOptions options, final HashMap<String, String> headers)
            throws HttpException
    {
        return connectWithRedirects(url, body, options, headers, 0);
    }

    private static HttpURLConnection connectWithRedirects(final String url, final RequestBody body,
                                                          RequestOptions options, final HashMap<String, String> headers, final int redirects) throws HttpException
    {
        HttpURLConnection connection = null;
        // Allows five attempts in total. The post-decrement check runs the body with retries at 4,
        // 3, 2, 1 and 0. On the fifth failure retries is 0, so waitBeforeRetry throws instead of
        // sleeping, which gives at most four 2-second pauses.
        int retries = 5;

        // A null argument falls back to the defaults: 5000 ms connect timeout, 15000 ms read
        // timeout, gzip and at most 10 redirects.
        if (options == null) {
            options = new RequestOptions();
        }

        // With the default limit of 10, calls with redirects 0 through 10 proceed, so ten
        // redirects are followed and an eleventh raises error 6.
        if (redirects > options.maxRedirects) {
            throw new HttpException(6);
        }

        if (url == null || !url.startsWith("http")) {
            throw new HttpException(4);
        }

        // Redirects are followed by recursion; I/O failures are retried after a pause
        while (retries-- > 0) {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                applyOptions(connection, options);
                addCookies(connection, options.cookies.get());
                addHeaders(connection, headers);

                // This runs after addHeaders, so a configured user agent replaces any User-Agent
                // passed in headers.
                if (options.userAgent != null) {
                    setUserAgent(connection, options.userAgent);
                }

                sendRequest(connection, body);

                // The platform follows same-protocol redirects itself, because applyOptions
                // enables that. This branch therefore only sees the 301/302 replies it left alone,
                // such as a switch between http and https. The recursive call gets a fresh budget
                // of five attempts.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ||
                        connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
                {
                    final String locationHeader = connection.getHeaderField("Location");
                    if (locationHeader != null) {
                        return connectWithRedirects(locationHeader, body, options, headers, redirects + 1);
                    } else {
                        throw new HttpException(5);
                    }
                } else if (connection.getResponseCode() == -1) {
                    // A code of -1 means no valid HTTP response was read, so it is treated as an
                    // I/O failure and retried.
                    throw new IOException("Socket not opened");
                } else {
                    // Any other status, including 404 or 500, ends the loop without error;
                    // interpreting the status is left to the caller.
                    retries = 0;
                }
            } catch (UnknownHostException | SocketException e) {
                waitBeforeRetry(e, retries > 0);
            } catch (IOException e) {
                waitBeforeRetry(e, retries > 0);
            }
        }
        return connection;
    }

    public static void sendRequest(HttpURLConnection connection, RequestBody body) throws IOException {
        connection.setDoInput(true);

        // A body with no content type or a non-positive length counts as absent, and a plain GET
        // is sent.
        if (body == null || body.getContentType() == null || body.getLength() <= 0) {
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();
        } else {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", body.getContentType());
            connection.setRequestProperty("Content-Length", Long.toString(body.getLength()));

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            body.writeTo(out);
            out.flush();
            out.close();
        }
    }

    public static void applyOptions(HttpURLConnection connection, RequestOptions options) {
        connection.setConnectTimeout(options.connectTimeout);
        connection.setReadTimeout(options.readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (options.acceptEncoding != null) {
            // Appends to any Accept-Encoding already present, so "deflate" plus an options value
            // of "gzip" becomes "deflate,gzip".
            final String currentEnc = connection.getRequestProperty("Accept-Encoding");
            if (currentEnc != null) {
                connection.setRequestProperty("Accept-Encoding", currentEnc + "," + options.acceptEncoding);
            } else {
                connection.setRequestProperty("Accept-Encoding", options.acceptEncoding);
            }
        }
        connection.setUseCaches(false);
    }

    public static void setUserAgent(HttpURLConnection connection, String userAgent) {
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
    }

    public static void addHeaders(HttpURLConnection connection, HashMap<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    public static void addCookies(HttpURLConnection connection, String[] cookies) {
        if (cookies != null) {
            for (String cookie : cookies) {
                // Each array entry becomes its own Cookie value. A null array, the RequestOptions
                // default, adds none.
                connection.addRequestProperty("Cookie", cookie);
            }
        }
    }
}
