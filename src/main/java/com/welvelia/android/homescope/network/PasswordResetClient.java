/*
 * Requests a password reset by posting a JSON login to a service endpoint and returns the JSON
 * reply. resetPassword builds the body, sets credentials on the given HttpClient and opens the
 * connection. checkResponse then maps the HTTP status to a PasswordResetException or null, with
 * parseError reading the service's error object on a 500 reply. The success body is parsed only
 * when no error results.
 */
package com.welvelia.android.homescope.network;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.util.KeyResolver;
import com.welvelia.android.http.HttpClient;
import com.welvelia.android.http.HttpException;
import com.welvelia.android.http.NetworkPolicy;

public class PasswordResetClient {

    private static final Logger logger = LoggerFactory.getLogger(PasswordResetClient.class);

    /**
     * The base URL and the credential header pair are looked up once, at class initialisation,
     * through KeyResolver.
     */
    private static final String baseUrl = KeyResolver.resolveKey("BU");

    private static final String headerName = KeyResolver.resolveKey("PALO");
    private static final String headerValue = KeyResolver.resolveKey("PAPA");

    private static PasswordResetException parseError(String json) {
        PasswordResetException e = null;
        try {
            final JSONObject body = new JSONObject(json);
            JSONObject error = body.optJSONObject("wsPasswordError");
            String code = null;
            String message = null;
            if (error != null) {
                code = error.optString("code");
                message = error.optString("message");
            }
            // The service's code string goes to the superclass as its message, and the service's
            // message text is kept in detail. Both are null when wsPasswordError is absent.
            e = new PasswordResetException(100, code, message);
        } catch (JSONException e1) {
            // A non-JSON error body is kept whole as the detail under code 98.
            e = new PasswordResetException(98, json);
        }
        return e;
    }

    protected static PasswordResetException checkResponse(HttpURLConnection connection) {
        PasswordResetException error = null;
        try {
            switch (connection.getResponseCode()) {
                case 200:
                case 202:
                    // Requête traitée
                    break;

                case 500:
                    error = parseError(HttpUtils.readText(connection.getErrorStream(), "UTF-8", ""));
                    break;

                case 401:
                    error = new PasswordResetException(401);
                    break;

                case 304:
                    error = new PasswordResetException(304);
                    break;

                // Any other status, and a failure to read the status, maps to code -1.
                default:
                    error = new PasswordResetException(-1);
            }
        } catch (IOException e) {
            error = new PasswordResetException(-1);
        }
        return error;
    }

    public static JSONObject resetPassword(HttpClient httpClient, String login) throws ServiceException {
        try {
            final String path = baseUrl + "/resetpassword.json";
            // JSONObject.quote escapes quotes and backslashes in the login. A null login is sent
            // as the string "null".
            final JSONObject reqBody = new JSONObject(String.format("{\"login\":%s,\"notificationMedia\":\"SMS\"}", JSONObject.quote(String.valueOf(login))));

            httpClient.setCredentials(headerName, headerValue);

            final NetworkPolicy networkPolicy = new NetworkPolicy();
            networkPolicy.setUseApn(true);

            final byte[] content = reqBody.toString().getBytes();

            final HttpURLConnection connection = httpClient.openConnection(path, "application/json", content, content.length, "application/json", networkPolicy);
            final PasswordResetException error = checkResponse(connection);

            // The thrown error carries the status-derived code. A success reply without braces
            // fails inside readJsonObject with code -4 instead.
            if (error != null) {
                throw error;
            }
            return HttpUtils.readJsonObject(connection.getInputStream(), "UTF-8", "");
        } catch (IOException | HttpException e) {
            throw new ServiceException(-1, e);
        } catch (JSONException e) {
            throw new PasswordResetException(-201, e);
        }
    }

    public static class PasswordResetException extends ServiceException {

        private String detail = null;

        public PasswordResetException(int code) {
            super(code);
        }

        public PasswordResetException(int code, Exception e) {
            super(code, e);
        }

        public PasswordResetException(int code, String detail) {
            super(code, null, detail);
        }

        public PasswordResetException(int code, String message, String detail) {
            super(code, null, message);
            this.detail = detail;
        }
    }
}
