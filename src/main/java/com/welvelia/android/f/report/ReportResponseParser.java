/*
 * Validates a report reply by checking only its code through ResponseParser, then returns a new
 * empty ErrorData if checkCode does not throw.
 */
package com.welvelia.android.f.report;

import com.welvelia.android.request.support.ApiException;
import com.welvelia.android.request.support.ResponseParser;
import com.welvelia.android.sea.errors.report.ErrorData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

/**
 * Parser des réponses du service REPORT
 */
public class ReportResponseParser implements ReportParser {
    private static final Logger LOG = LoggerFactory.getLogger(ReportResponseParser.class);

    @Override
    public ErrorData parse(JSONObject _jsonObject) throws ApiException {
        ErrorData      res     = new ErrorData();
        ResponseParser carrier = new ResponseParser(_jsonObject);

        carrier.checkCode();
        return res;
    }
}
