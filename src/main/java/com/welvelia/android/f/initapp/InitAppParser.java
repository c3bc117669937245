/*
 * Contract for turning a decoded initapp reply into a ServiceResponse; InitAppClient maps each
 * declared exception to an error code.
 */
package com.welvelia.android.f.initapp;

import com.welvelia.android.request.support.ApiException;
import com.welvelia.android.sea.service.model.ServiceResponse;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface de parsing des réponses du service "initapp"
 */
public interface InitAppParser {
	ServiceResponse parse(final JSONObject _jsonObject) throws JSONException, ApiException, ParseException;
}
