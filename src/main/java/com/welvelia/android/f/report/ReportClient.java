/*
 * Sends the stored usage sessions to the report service. sendReport loads the session records from
 * the CacheManager store, and fetchResponse serialises them with ReportRequestBuilder and posts
 * them. The reply then goes through ReportResponseParser. The local store is reset and closed only
 * after a reply parses; on a caught failure the records are left in place, and the failure is
 * stored as an ErrorData with a code and label. createReport is the ErrorReporter entry point and
 * uses the default action.
 */
package com.welvelia.android.f.report;

import android.content.Context;

import com.welvelia.android.http2.JsonExtractor;
import com.welvelia.android.http.api.HttpException;
import com.welvelia.android.request.RequestManager;
import com.welvelia.android.feedback.SessionRecord;
import com.welvelia.android.feedback.cache.CacheManager;
import com.welvelia.android.request.support.ApiException;
import com.welvelia.android.request.support.BaseStringHelper;
import com.welvelia.android.sea.errors.ErrorReporter;
import com.welvelia.android.sea.errors.report.ErrorData;
import com.welvelia.android.sea.session.helper.SessionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client du service "report"
 */
public class ReportClient extends RequestManager implements ErrorReporter {
    private static final Logger LOG = LoggerFactory.getLogger(ReportClient.class);
    private final ReportRequestBuilder requestBuilder;
    private final ReportParser parser = new ReportResponseParser();
    protected String actionName = BaseStringHelper.lookup("RPTUSE");
    /**
     * Shared store from the CacheManager singleton, read before sending and cleared only after a
     * successful parse.
     */
    private final SessionHelper reportCache;
    /**
     * Replaced by each sendReport call and returned from it.
     */
    private ErrorData response;

    public ReportClient(Context _context, String _applicationId, String _applicationKey,
                        String _applicationVersion, int _version) {
        super(_context, _applicationId, _applicationKey, _applicationVersion, _version);
        requestBuilder = new ReportRequestBuilder(_context, this);
        reportCache = CacheManager.getInstance();
    }


    /**
     * Envoi de la requête
     *
     * @throws JSONException
     * @throws HttpException
     * @throws IOException
     */
    private String fetchResponse(final String _action) throws JSONException, HttpException, IOException {
        final Map<String, String> headers = requestBuilder.getHeaders();
        // The cast requires loadSessionList to return an ArrayList; any other List type throws
        // ClassCastException.
        ArrayList<SessionRecord>  records = (ArrayList<SessionRecord>) reportCache.loadSessionList(context);
        final JSONObject          request = requestBuilder.buildRequest(records);

        return httpService.post(_action, request.toString(), headers);
    }

    /**
     * Envoie une requête report
     *
     * @param _methodName             Nom de la méthode : "" => nom par défaut (RPTUSE ici)
     */
    public synchronized ErrorData sendReport(final String _methodName,
                                             final Map<String, Object> _additionnalInformation) {
        // _methodName must not be null; an empty string selects the default action name.
        String action = _methodName.isEmpty() ? actionName : _methodName;
        try {
            // The method is synchronized, so two calls on this client cannot interleave their send
            // with the reset of the same records.
            final String     response = this.fetchResponse(action);
            final JSONObject json     = JsonExtractor.parseJson(response);

            this.response = parser.parse(json);
            // Reached only when parse does not throw, so a server error code keeps the stored
            // sessions.
            reportCache.resetSessionStore(context);
            reportCache.onSessionClosed(context);
        } catch (HttpException e) {
            this.response = new ErrorData();
            // HTTP failures store the status code, and String.valueOf turns a null message into
            // "null".
            this.response.detail.code = String.valueOf(e.getStatusCode());
            this.response.detail.label = String.valueOf(e.getMessage());
        } catch (IOException | JSONException exception) {
            this.response = new ErrorData();
            // I/O and JSON failures share code "999"; ParseException is not caught here because
            // ReportParser does not declare it.
            this.response.detail.code = "999";
            this.response.detail.label = exception.getMessage();
        } catch (ApiException e) {
            this.response = new ErrorData();
            this.response.detail.code = String.valueOf(e.getCode());
            this.response.detail.label = e.getMessage();
        }
        return response;
    }

    @Override
    public ErrorData createReport(Map<String, Object> _additionnalInformation) {
        // Always uses the default action name for this client.
        return sendReport(this.actionName, _additionnalInformation);
    }
}
