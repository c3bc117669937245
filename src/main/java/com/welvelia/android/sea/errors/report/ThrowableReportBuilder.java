/*
 * Base builder that turns an optional Throwable into a plain ErrorReport: build derives the value
 * from the throwable's simple class name and message, and the details from its stack trace.
 */
package com.welvelia.android.sea.errors.report;

import android.text.TextUtils;

import com.welvelia.android.sea.errors.ErrorUtils;

/**
 * Reporting template for exceptions.
 *
 */
public abstract class ThrowableReportBuilder extends ErrorReport.Builder<ThrowableReportBuilder> {

    protected Throwable throwable;

    public ErrorReport.Builder<ThrowableReportBuilder> setThrowable ( Throwable throwable ) {
        this.throwable = throwable;

        return this;
    }

    @Override
    public ErrorReport build(){
        String Key = buildKey();
        String Details = buildDetails();

        return new ErrorReport ( type, key, Key, Details );
    }

    protected String buildKey(){
        if ( throwable != null ){
            String className = throwable.getClass ().getSimpleName ();
            String message = throwable.getMessage ();

            String newKey = TextUtils.join ( ErrorReport.SEPARATOR, new String[]{ className, message } );

            // Appended after any existing value, e.g. value login with a NullPointerException
            // whose message is x gives login,NullPointerException,x. The field is updated, so a
            // second build appends again.
            value = value.isEmpty () ? newKey : value + ErrorReport.SEPARATOR + newKey;
        }

        return ErrorUtils.shortenNames ( value );
    }

    protected String buildDetails(){
        if ( throwable == null ){
            return details;
        } else {
            String trace = ErrorUtils.stackTraceToString ( throwable );

            return details.isEmpty () ? trace : details + ErrorReport.SEPARATOR + trace;
        }
    }

}
