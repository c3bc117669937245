/*
 * Builds the network key of an error report from its attached throwable. ApiException and
 * android.net.ParseException or JSONException are handled here, and everything else falls back to
 * the parent builder. The key starts with "ws", its fields are joined by FIELD_SEPARATOR, and it
 * is put in front of any existing value. The result is written back into value and shortened.
 */
package com.welvelia.android.f.report;

import android.net.ParseException;
import android.text.TextUtils;

import com.welvelia.android.request.support.ApiException;
import com.welvelia.android.sea.errors.ErrorUtils;
import com.welvelia.android.sea.errors.report.ColonSeparatedErrorReport;
import com.welvelia.android.sea.errors.report.ErrorReport;
import com.welvelia.android.sea.errors.report.NetworkErrorReportBuilder;

import org.json.JSONException;

public class ReportErrorBuilder extends NetworkErrorReportBuilder {
    @Override
    public String buildNetworkKey() {
        if (throwable != null) {
            String key;
            if (throwable instanceof ApiException) {
                key = throwable.getMessage();
                // For code 404 and message "x", the result is "ws", "404" and "x" joined by the
                // separator.
                key = TextUtils.join(ColonSeparatedErrorReport.FIELD_SEPARATOR, new String[]{"ws", String.valueOf(((ApiException) throwable).getCode()), key});
                // Prefix any existing detail with the web service key
                value = !value.isEmpty() ? key + ErrorReport.SEPARATOR + value : key;
                // value is overwritten, so each call adds another key in front, and value must not
                // be null.
                return ErrorUtils.shortenNames(value);
            } else if (throwable instanceof ParseException || throwable instanceof JSONException) {
                // The cause's message is preferred when there is a cause, since it usually names
                // the underlying failure.
                Throwable localThrowable = throwable.getCause();
                if (localThrowable != null) {
                    key = localThrowable.getMessage();
                } else {
                    key = throwable.getMessage();
                }
                key = TextUtils.join(ColonSeparatedErrorReport.FIELD_SEPARATOR, new String[]{"ws", key});
                value = !value.isEmpty() ? key + ErrorReport.SEPARATOR + value : key;
                return ErrorUtils.shortenNames(value);
            }
        }
        return super.buildNetworkKey();
    }
}
