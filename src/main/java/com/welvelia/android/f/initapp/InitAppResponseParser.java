/*
 * Parses an initapp JSON reply into a ServiceResponse. parse first checks the reply code through
 * ResponseParser. It then records server and local time, reads the required action object and the
 * content of the first configuration, and adds optional poll values. A missing required field
 * throws JSONException, which aborts the whole parse; InitAppClient turns that into code "999".
 */
package com.welvelia.android.f.initapp;

import com.welvelia.android.request.support.ApiException;
import com.welvelia.android.request.support.ResponseParser;
import com.welvelia.android.sea.service.model.ServiceResponse;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser des réponses du service INITAPP
 */
public class InitAppResponseParser implements InitAppParser {
	private static final Logger LOG = LoggerFactory.getLogger(InitAppResponseParser.class);


	/**
	 * Nouveau poll
	 *
	 * @return poll
	 */
	private ServiceResponse.ErrorInfo newPoll(final ServiceResponse res, final int _code) {
		// ErrorInfo is an inner class, so each poll entry is bound to the response it is added to.
		ServiceResponse.ErrorInfo ret = res.new ErrorInfo();
		// Every poll entry is tagged NPS and carries the poll number as its code.
		ret.error = ServiceResponse.Provider.NPS;
		ret.code = _code;
		return ret;
	}


	/**
	 * Parser les polls de initapp
	 *
	 * @throws JSONException
	 */
	private void parsePolls(final JSONObject _jsonObject, final ServiceResponse _res) throws JSONException {

		// optJSONObject returns null when "polls" is absent or not an object, which makes polls
		// optional.
		JSONObject poll = _jsonObject.optJSONObject("polls");

		// Absent or empty polls add nothing; otherwise both "nps" and "redirectToStore" must be
		// integers, or getInt throws.
		if ((poll != null) && (poll.length() > 0)) {

			//@formatter:off
            int nps = poll.getInt("nps");
            int redirectToStore = poll.getInt("redirectToStore");
            //@formatter:on

			ServiceResponse.ErrorInfo npsPoll = newPoll(_res, nps);
			ServiceResponse.ErrorInfo redirectPoll = newPoll(_res, redirectToStore);

			// Entries are appended after any already in errors, always with nps first and
			// redirectToStore second.
			_res.errors.add(npsPoll);
			_res.errors.add(redirectPoll);
		}


	}

	/**
	 * Parser les configurations de initapp (non poll)
	 *
	 * @throws JSONException
	 */
	private void parseConfigurations(final JSONObject _jsonObject, final ServiceResponse _res) throws JSONException {

		// getJSONArray makes "configurations" required, so a reply without it fails the whole
		// parse.
		JSONArray configurationsJSONArray = _jsonObject.getJSONArray("configurations");

		if (configurationsJSONArray.length() != 0) {

			// Seule la première configuration est lue
			JSONObject configurationsJSONObject = configurationsJSONArray.getJSONObject(0);

			//@formatter:off
            String name                         = configurationsJSONObject.getString("name");
            JSONArray      contentKeyValue      = configurationsJSONObject.getJSONArray("content");
            //@formatter:on

			for (int contentIndex = 0; contentIndex < contentKeyValue.length(); contentIndex++) {
				JSONObject contentObject = contentKeyValue.getJSONObject(contentIndex);

				// Each entry needs both "key" and "value"; if either is missing the exception
				// discards the whole response, not just that entry.
				final String key = contentObject.getString("key");
				final String value = contentObject.getString("value");

				ServiceResponse.KeyValue tmpKeyValue = new ServiceResponse.KeyValue(key, value);
				// Pairs keep the server's order, and duplicate keys are all kept.
				_res.pairs.add(tmpKeyValue);
			}

		}
	}

	/**
	 * Parser une réponse initapp
	 *
	 * @throws ApiException
	 * @throws ParseException
	 * @throws JSONException
	 */
	@Override
	public ServiceResponse parse(final JSONObject _jsonObject) throws ApiException, ParseException, JSONException {

		final ServiceResponse res = new ServiceResponse();

		final ResponseParser carrier = new ResponseParser(_jsonObject);

		// Runs before any field is read, so an ApiException here ends the parse before action or
		// configurations are required.
		carrier.checkCode();

		res.serverTime = carrier.getTimestamp();
		// localTime is local time in whole seconds; 5500 ms gives 5.
		res.localTime = System.currentTimeMillis() / 1000;

		// The action object is required, and it is read before configurations, so a reply without
		// it fails first.
		JSONObject actionObject = _jsonObject.getJSONObject("action");

		//@formatter:off
        final String name       = actionObject.getString("action");
        // optString with no fallback yields "" for a missing count, while message and downloadUrl
        // fall back to null.
        final String count      = actionObject.optString("count");
        final String message    = actionObject.optString("message", null);
        final String downloadUrl= actionObject.optString("downloadUrl", null);
        //@formatter:on

        parseConfigurations(_jsonObject, res);

        parsePolls(_jsonObject, res);

        // Action fields map as follows: action goes to statusCode, count to extra, message to
        // message and downloadUrl to detail.
        res.status.statusCode = name;
        res.status.extra = count;
        res.status.message = message;
        res.status.detail = downloadUrl;

        return res;
    }
}
