/*
 * Static helpers for reading HTTP responses and encoding URLs, plus the RequestOptions settings
 * read by HttpConnector. readText decodes a plain, gzip or zip stream into newline-joined text,
 * and readJsonObject builds on it by cutting out the outermost braces before parsing. readAllBytes
 * and readBytes collect raw bytes. waitBeforeRetry is the pause-or-fail step of HttpConnector's
 * retry loop. readText and readAllBytes swallow I/O errors and return partial content, while
 * readBytes propagates them.
 */
package com.welvelia.android.homescope.network;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.drawing.LogUtils;
import com.welvelia.android.http.HttpException;

/**
 * HTTP utilities.
 */
public class HttpUtils {

    private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class);

    public static String readText(InputStream is, String contentType, String deviceEncoding) {
        BufferedReader reader = null;
        final StringBuilder sb = new StringBuilder();

        try {
            // Only a content type naming ISO-8859 selects an explicit charset. Anything else,
            // including "UTF-8", is read with the platform default charset.
            if (contentType != null && contentType.contains("ISO-8859")) {
                // "gzip" must be tested before "zip", because "gzip" contains "zip" and would
                // otherwise be opened as a zip archive.
                if (deviceEncoding != null && deviceEncoding.contains("gzip")) {
                    GZIPInputStream zis = new GZIPInputStream(is);
                    reader = new BufferedReader(new InputStreamReader(zis, "ISO-8859-1"), 8192);
                } else if (deviceEncoding != null && deviceEncoding.contains("zip")) {
                    ZipInputStream zis = new ZipInputStream(is);
                    reader = new BufferedReader(new InputStreamReader(zis, "ISO-8859-1"), 8192);
                } else {
                    reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"), 8192);
                }
            } else {
                if (deviceEncoding != null && deviceEncoding.contains("gzip")) {
                    GZIPInputStream zis = new GZIPInputStream(is);
                    reader = new BufferedReader(new InputStreamReader(zis), 8192);
                } else if (deviceEncoding != null && deviceEncoding.contains("zip")) {
                    ZipInputStream zis = new ZipInputStream(is);
                    reader = new BufferedReader(new InputStreamReader(zis), 8192);
                } else {
                    reader = new BufferedReader(new InputStreamReader(is), 8192);
                }
            }
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops CR, LF or CRLF terminators, so every line, including the last,
                // ends with a single newline.
                sb.append(line).append("\n");
            }
        } catch (IOException ioe) {
            // Fall through
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    // Fall through
                }
            }
        }

        return sb.toString();
    }

    public static String urlEncode(String str, String encoding) throws UnsupportedEncodingException {
        // Converts form encoding to percent encoding for spaces and asterisks. For example, "a b*"
        // becomes "a+b*" from URLEncoder and then "a%20b%2A". A literal plus is already encoded as
        // %2B, so the last replace only affects spaces.
        return URLEncoder.encode(str, encoding)
                .replace("*", "%2A")
                .replace("~", "%7E")
                .replace("+", "%20")
                ;
    }


    /**
     * When retry is false, the failure is rethrown as HttpException code 7 wrapping the cause.
     * Otherwise the thread sleeps 2000 ms, and an interrupt during the sleep becomes code 10.
     */
    protected static void waitBeforeRetry(IOException e, boolean retry) throws HttpException {
        if (!retry) {
            throw new HttpException(7, e);
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ie) {
            throw new HttpException(10);
        }
    }

    public static byte[] readAllBytes(InputStream is) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        final byte[] buffer = new byte[1024];

        try {
            if (is != null) {
                int readBytes;
                // Reads until end of stream. A null stream, or an IOException midway, returns the
                // bytes gathered so far, possibly none.
                while ((readBytes = is.read(buffer)) >= 0) {
                    baos.write(buffer, 0, readBytes);
                }
            }
        } catch (IOException e) {
            LogUtils.logWarning(logger, "readHttpInputStream e=" + e);
        }

        return baos.toByteArray();
    }

    public static byte[] readBytes(InputStream is, long size, final int increment) throws IOException {
        byte[] content = null;
        if (is != null) {
            // With a known size, the array is allocated once and filled by repeated reads, since
            // one read may return fewer bytes than asked.
            if (size > 0L) {
                int contentLength = (int) size;
                content = new byte[contentLength];
                int offset = 0;
                int readBytes;
                do {
                    readBytes = is.read(content, offset, contentLength - offset);
                    offset += readBytes;
                } while (offset < size && readBytes >= 0);
            } else {
                final ByteArrayOutputStream os = new ByteArrayOutputStream(increment);
                byte[] buffer = new byte[increment];
                int readBytes = 0;
                // Each pass writes the chunk read on the previous pass, starting with an empty
                // write, so the -1 returned at end of stream is never written.
                do {
                    os.write(buffer, 0, readBytes);
                    readBytes = is.read(buffer, 0, increment);
                } while (readBytes >= 0);
                os.flush();
                os.close();
                content = os.toByteArray();
            }
        }
        return content;
    }

    public static JSONObject readJsonObject(InputStream is, String charset, String deviceEncoding) throws ServiceException {
        try {
            // charset is passed as readText's content type, so it only matters whether it mentions
            // ISO-8859.
            String response = readText(is, charset != null ? charset : "UTF-8", deviceEncoding)
                    .replaceAll("\r\n", "")
                    .replaceAll("\n", "")
                    ;
            // Stripping line breaks and trimming to the first '{' and last '}' discards text
            // around the object. For example, a prefix of noise followed by {"a":1} and a newline
            // parses as {"a":1}.
            final int startIndex = response.indexOf('{');
            final int endIndex = response.lastIndexOf('}');
            if (startIndex >= 0 && endIndex >= 0) {
                response = response.substring(startIndex, endIndex + 1);
                return new JSONObject(response);
            }
        } catch (JSONException | IndexOutOfBoundsException e) {
            // Fall through
        }
        // Reached when no braces were found, the braces were out of order or parsing failed; each
        // case surfaces as ServiceException code -4.
        throw new ServiceException(-4);
    }

    public static class RequestOptions {
        public final int connectTimeout;
        public final int readTimeout;
        public final int maxRedirects;
        public final String acceptEncoding;
        /**
         * Starts as null, so no cookies are sent until a caller stores an array.
         */
        public final AtomicReference<String[]> cookies = new AtomicReference<>();
        public String userAgent;

        /**
         * The constructor chain fills in a 5000 ms connect timeout, a 15000 ms read timeout, gzip
         * encoding and 10 redirects.
         */
        public RequestOptions() {
            this(5000, 15000);
        }

        public RequestOptions(final int connectTimeout, final int readTimeout) {
            this(connectTimeout, readTimeout, "gzip");
        }

        public RequestOptions(final int connectTimeout, final int readTimeout, final String acceptEncoding) {
            this(connectTimeout, readTimeout, acceptEncoding, 10);
        }

        public RequestOptions(final int connectTimeout, final int readTimeout, final String acceptEncoding, final int maxRedirects) {
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.maxRedirects = maxRedirects;
            this.acceptEncoding = acceptEncoding;
        }
    }
}
