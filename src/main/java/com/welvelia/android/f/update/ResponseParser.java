/*
 * Contract for turning a reply's JSON into an UpdateResult; UpdateAppManager holds one and creates
 * JsonResponseParser for it.
 */
package com.welvelia.android.f.update;

import com.welvelia.android.request.support.ApiException;
import com.welvelia.android.sea.update.model.data.UpdateResult;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public interface ResponseParser {

    public UpdateResult parse(JSONObject json) throws JSONException, ApiException, ParseException;
}
