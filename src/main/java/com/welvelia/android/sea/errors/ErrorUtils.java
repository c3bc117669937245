package com.welvelia.android.sea.errors;

import com.welvelia.android.sea.errors.report.ErrorReport;

/**
 * General error util.
 *
 */
public class ErrorUtils {
	/**
	 * Shorten long class names.
	 * 
	 * @param value Value with possible long class names
	 * @return Value with short names
	 */
    public static String shortenNames ( String value ){
        try {
            value = abbreviateExceptionNames ( value );
        } catch ( Exception e ){}

        return value;
    }

    /**
     * Default string interpretation of exception.
     * 
     * @param throwable Exception to stringify
     * @return String value
     */
	public static String stackTraceToString ( Throwable throwable) {
		// Stops after the first frame that takes the length to MAX_LENGTH (1000) or more, so the
		// result can run slightly past it.
		StringBuilder builder = new StringBuilder (300);
		builder.append ( throwable.toString() );
		builder.append ( "\n" );
		for ( StackTraceElement e : throwable.getStackTrace() ) {
			builder.append( e.toString() );
			builder.append( "\n" );
			if ( builder.length() >= ErrorReport.MAX_LENGTH ) {
                break;
            }
		}
		return  builder.toString();
	}

    /**
     * Abbreviates three common throwable names, then keeps only the first 100 characters, e.g. 150
     * chars in gives 100 out.
     */
    private static String abbreviateExceptionNames ( String errorMsg ) {
        errorMsg = errorMsg.replaceAll ( "java.lang.NullPointerException", "NPE" );
        errorMsg = errorMsg.replaceAll ( "java.lang.IndexOutOfBoundsException", "IOOBE" );
        errorMsg = errorMsg.replaceAll ( "java.lang.OutOfMemoryError", "OOME" );


        if ( errorMsg.length () > 100 ){
            errorMsg = errorMsg.substring ( 0, 100 );
        }

        return errorMsg;
    }
}
