/*
 * Builds error reports for network failures. With key "error" it turns the throwable into a
 * colon-joined value and a details string that carries the trace; otherwise it passes value and
 * details through unchanged. Both paths return a ColonSeparatedErrorReport whose key is the
 * builder's key and whose value is the computed string.
 */
package com.welvelia.android.sea.errors.report;

import android.text.TextUtils;

import com.welvelia.android.http.api.HttpException;
import com.welvelia.android.sea.errors.ErrorUtils;

import java.io.IOException;

/**
 * Reporting template for network exceptions.
 *
 */
public class NetworkErrorReportBuilder extends ThrowableReportBuilder {

    /**
     * Prepends a throwable-specific prefix to value, e.g. an HttpException with status 404 and
     * message Not Found over value retry gives http:404:Not Found,retry. The prefix changes the
     * value field itself, so each call prepends again. HttpException is tested before IOException
     * so it keeps its status code if it is also an IOException.
     */
    protected String buildNetworkKey(){
        if ( throwable != null ){
            String className = throwable.getClass ().getSimpleName ();
            String message = throwable.getMessage ();

            if ( throwable instanceof HttpException ){
                String statusCode = String.valueOf ( ( ( HttpException ) throwable ).getStatusCode () );

                String httpKey = TextUtils.join ( ColonSeparatedErrorReport.FIELD_SEPARATOR, new String[]{ "http", statusCode, message } );

                value =  value.isEmpty () ? httpKey : httpKey + ErrorReport.SEPARATOR + value;
            } else if ( throwable instanceof IOException ){
                String ioErrorMessage = ( ( IOException ) throwable ).getMessage ();

                String newKey = TextUtils.join ( ColonSeparatedErrorReport.FIELD_SEPARATOR, new String[]{ "net", ioErrorMessage } );

                value = value.isEmpty () ? newKey : newKey + ErrorReport.SEPARATOR + value;
            } else {
                String newKey = TextUtils.join ( ColonSeparatedErrorReport.FIELD_SEPARATOR, new String[]{ className, message } );

                value = value.isEmpty () ? newKey : newKey + ErrorReport.SEPARATOR + value;
            }
        }

        // Shortening also cuts the result to 100 characters.
        return ErrorUtils.shortenNames ( value );
    }

    @Override
    public ErrorReport build (){

        if ( key.equals ( "error" ) ){
            return buildNetworkReport ();

        } else {
            return buildKeyReport ();
        }
    }

    /**
     * Returns the value field, not key; buildKeyReport uses it unshortened.
     */
    public String getKey () {
        return value;
    }

    protected ErrorReport buildKeyReport (){
        String Key = getKey ();

        return new ColonSeparatedErrorReport ( type, key, Key, details );
    }

    protected ErrorReport buildNetworkReport (){
        String Key = buildNetworkKey ();
        String Details = buildNetworkDetails ();

        return new ColonSeparatedErrorReport ( type, key, Key, Details );
    }

    protected String buildNetworkDetails (){
        if ( throwable == null ){
            return details;

        } else {
            String trace;

            if ( throwable instanceof HttpException ){
                HttpException httpError = ( HttpException ) throwable;

                trace = ErrorUtils.stackTraceToString ( httpError );

            } else if ( throwable.getCause () != null ) {
                // A wrapped cause is named up front, e.g. java.io.IOException caused by
                // java.net.SocketTimeoutException:timeout followed by the full trace.
                String errClass = throwable.getClass ().getName ();
                String causClass = throwable.getCause ().getClass ().getName ();
                String causMessage = throwable.getCause ().getMessage ();

                trace = errClass + " caused by " + causClass + ColonSeparatedErrorReport.FIELD_SEPARATOR + causMessage +
                        " " + ErrorUtils.stackTraceToString ( throwable );
            } else {
                trace = ErrorUtils.stackTraceToString ( throwable );
            }

            return details.isEmpty () ? trace : details + ErrorReport.SEPARATOR + trace;
        }
    }

}
