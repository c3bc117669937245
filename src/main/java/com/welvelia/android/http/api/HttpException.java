/*
 * Checked exception that pairs an HTTP status code with the reason message of the response.
 */
package com.welvelia.android.http.api;

public class HttpException extends Exception {
    private int statusCode;

    public HttpException(int code, String message) {
        super(message);
        statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
