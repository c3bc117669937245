package com.welvelia.android.homescope.util;

import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.error.CodedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats a throwable together with its chain of causes.
 */
public final class ThrowableFormatter extends AppReporter {

    /**
     * Internal log object.
     */
    private static final Logger logger = LoggerFactory.getLogger(ThrowableFormatter.class);

    /**
     * Lists the Throwable object passed as parameter and all its causes
     *
     * @param t a throwable
     * @return a printable, nested description of the throwable and its causes
     */
    public static String describe(final Throwable t) {
        // A null throwable yields an empty string.
        final StringBuilder stringBuilder = new StringBuilder();
        appendThrowable(t, stringBuilder);

        final String errMsg = stringBuilder.toString();

        return errMsg;
    }

    /**
     * Recurses through getCause until null, nesting one pair of parentheses per level. A message
     * "x" on an IOException caused by a CodedException with code 42 gives
     * "(x:IOException:(42:CodedException:))". A null message prints as "null".
     */
    private static StringBuilder appendThrowable(final Throwable t, final StringBuilder stringBuilder) {
        if (stringBuilder != null && t != null) {
            stringBuilder
                    .append("(");
            if (t instanceof CodedException) {
                stringBuilder.append(((CodedException) t).getCode());
            }
            else {
                stringBuilder.append(t.getMessage());
            }
            stringBuilder
                    .append(":")
                    .append(t.getClass().getSimpleName())
                    .append(":");
            final Throwable cause = t.getCause();
            appendThrowable(cause, stringBuilder);
            stringBuilder.append(")");
        }

        return stringBuilder;
    }
}
