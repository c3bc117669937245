/*
 * ErrorReport subtype that NetworkErrorReportBuilder returns, with ":" as the separator for its
 * joined key fields.
 */
package com.welvelia.android.sea.errors.report;

public class ColonSeparatedErrorReport extends ErrorReport {

    public static String FIELD_SEPARATOR = ":";

    protected ColonSeparatedErrorReport ( String type, String appcode, String key, String value ) {
        super ( type, appcode, key, value );
    }
}
