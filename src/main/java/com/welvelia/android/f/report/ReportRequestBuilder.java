/*
 * Serialises stored session records into the report request body. buildRequest takes the common
 * body and adds a "sessions" array. Each session becomes an object with a timestamp, type,
 * trigger, its own application block and a "tags" array of its events. Timestamps and session ids
 * are strings parsed as longs and multiplied by 1000 before formatting; "12", for example, becomes
 * 12000.
 */
package com.welvelia.android.f.report;

import android.content.Context;

import com.welvelia.android.feedback.ElementRecord;
import com.welvelia.android.feedback.SessionRecord;
import com.welvelia.android.request.support.RequestBodyBuilder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportRequestBuilder extends RequestBodyBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(ReportRequestBuilder.class);

    public ReportRequestBuilder(Context _context, ReportClient _client) {
        super(_context, _client);
    }

    private void addEvents(JSONArray _parent, List<ElementRecord> _events) throws JSONException {
        // An empty event list gives an empty tags array.
        for (ElementRecord _event : _events) {
            JSONObject event = new JSONObject();

            putString(event, "type", _event.getCategory());
            putString(event, "key", _event.getAction());

            // "value" and "info" are written only when present, while "type", "key" and "ts" are
            // always written.
            if (_event.getDetail() != null)
                putString(event, "value", _event.getDetail());

            if (_event.getValue() != null)
                putString(event, "info", _event.getValue());

            // A non-numeric timestamp throws NumberFormatException.
            putString(event, "ts", formatTimestamp(Long.parseLong(_event.getTimestamp()) * 1000));
            _parent.put(event);
        }
    }

    private void addSessions(JSONObject _parent, List<SessionRecord> _sessions) throws JSONException {
        final JSONArray uses = new JSONArray();

        for (SessionRecord session : _sessions) {
            JSONObject use = new JSONObject();
            // The session id is also used as the session's start time.
            putString(use, "ts", formatTimestamp(Long.parseLong(session.getSessionId()) * 1000));
            putString(use, "type", session.getMode());
            putString(use, "trigger", session.getOrigin());

            addApplication(use, session);

            // The array is filled in place after it has been attached to the session object.
            JSONArray tags = createArray(use, "tags");
            addEvents(tags, session.getElements());
            uses.put(use);
        }
        // An empty record list still sends an empty "sessions" array.
        _parent.put("sessions", uses);
    }

    public JSONObject buildRequest(List<SessionRecord> records) throws JSONException {
        final JSONObject baseRequest = super.build();
        addSessions(baseRequest, records);
        return baseRequest;
    }

    /**
     * Add current application information to the request body
     *
     * @param _parent  application parent
     * @param _session Session request
     * @throws JSONException
     */
    protected void addApplication(JSONObject _parent, SessionRecord _session) throws JSONException {

        final String applicationId = requestManager.getApplicationId();
        final int    version       = _session.getLimit();
        final String value         = _session.getLabel();

        // A limit of 0 falls back to the client's version code, so limit 0 with client version 7
        // gives 7; an empty label falls back to the client's version name, and a null label throws
        // NullPointerException.
        final int    versionCode  = version == 0 ? requestManager.getVersion() : version;
        final String versionName  = value.isEmpty() ? requestManager.getApplicationVersion() : value;
        final JSONObject youApplication = createObject(_parent, "application");

        putString(youApplication, "id", applicationId);
        youApplication.put("versionCode", versionCode);
        youApplication.put("versionName", versionName);
    }
}
