package com.welvelia.android.f.report;

import com.welvelia.android.request.support.ApiException;
import com.welvelia.android.sea.errors.report.ErrorData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface de parsing des réponses du service "report"
 */
public interface ReportParser {
    /**
     * Checks a report reply; a server error code surfaces as ApiException.
     */
    ErrorData parse(final JSONObject _jsonObject) throws JSONException, ApiException;
}
