/*
 * Sends the initapp request and turns whatever comes back into a ServiceResponse. sendRequest
 * chooses the action name. fetchResponse takes headers and a JSON body, including the alert id,
 * from InitAppRequestBuilder and posts them through the inherited httpService. The JSON reply then
 * goes through InitAppResponseParser. A parsed reply and each caught failure both end up in
 * lastResponse, and each is reported to the listener from the store factory with key "ok" or
 * "error". handleResponse runs a fresh request with the default action, while getResponse only
 * returns the stored result.
 */
package com.welvelia.android.f.initapp;

import android.content.Context;

import com.welvelia.android.http2.JsonExtractor;
import com.welvelia.android.http.api.HttpException;
import com.welvelia.android.http.HttpClient;
import com.welvelia.android.request.RequestManager;
import com.welvelia.android.f.report.WsSunConfig;
import com.welvelia.android.request.support.ApiException;
import com.welvelia.android.request.support.BaseStringHelper;
import com.welvelia.android.request.support.SessionStore;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StoreFactory;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.errors.ErrorListener;
import com.welvelia.android.sea.errors.report.ThrowableReportBuilder;
import com.welvelia.android.sea.service.ServiceHandler;
import com.welvelia.android.sea.appinfo.SessionConfig;
import com.welvelia.android.sea.service.model.ServiceResponse;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client du service "initapp"
 */
public class InitAppClient extends RequestManager implements ServiceHandler {
	private static final Logger LOG = LoggerFactory.getLogger(InitAppClient.class);
	/**
	 * Created in the constructor and given this client; it supplies both the headers and the body
	 * for every request.
	 */
	private final InitAppRequestBuilder requestBuilder;
	/**
	 * Replaced by every sendRequest call and returned by getResponse, which yields null until a
	 * request has run.
	 */
	private ServiceResponse lastResponse;
	/**
	 * Receives one report per request through onError, for successes as well as failures.
	 */
	private final ErrorListener sessionManager;

	/**
	 * Any ApiException, ParseException or JSONException thrown while parsing is handled by the
	 * catch blocks in sendRequest.
	 */
	private InitAppParser parser = new InitAppResponseParser();
	/**
	 * Used when sendRequest gets an empty method name, and always used by handleResponse.
	 */
	protected String actionName = BaseStringHelper.lookup("INITAPP");
	private StorePreferencesHelper tracker;

	public InitAppClient(final Context _context, final String _applicationId, final String _applicationKey,
						 final String _applicationVersion, final int _version) {
		super(_context, _applicationId, _applicationKey, _applicationVersion, _version);
		requestBuilder = new InitAppRequestBuilder(_context, this);
		StoreFactory       storeFactory            = StaticStoreFactory.getInstance();
		SessionConfig      applicationInformations = new SessionConfig(_applicationId, _applicationKey, _applicationVersion,
		                                                               _version);

		// The listener is keyed by the same id, key, version name and version code that were
		// passed to this constructor.
		sessionManager = storeFactory.getSessionManager(_context, applicationInformations);

		tracker = SessionStore.getInstance();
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
		// The alert id comes from the RequestManager base; a null or empty id leaves pushId out of
		// the body.
		final JSONObject          request = requestBuilder.buildRequest(getAlertId());

		return httpService.post(_action, request.toString(), headers);
	}

	/**
	 * Envoie une requête initApp et notifie les listeners enregistrés
	 *
	 * @param _methodName             Nom de la méthode : "" => nom par défaut (INITAPP ici)
	 */
	public ServiceResponse sendRequest(final String _methodName, final Map<String, Object> _additionnalInformation) {
		// _methodName must not be null, since isEmpty would throw NullPointerException; an empty
		// string selects actionName.
		String action = _methodName.isEmpty() ? actionName : _methodName;
		try {
			final String     response = this.fetchResponse(action);
			final JSONObject json     = JsonExtractor.parseJson(response);
			lastResponse = parser.parse(json);
			// A success is reported too, with key "ok" and an empty value.
			sessionManager.onError(WsSunConfig.createErrorReport()
					.setType(WsSunConfig.initAppService).setKey("ok").setValue("").build());
		} catch (HttpException e) {
			lastResponse = new ServiceResponse();
			// HTTP failures put the status code in detail.code and the message in detail.label; String.valueOf
			// turns a null message into "null".
			lastResponse.detail.code = String.valueOf(e.getStatusCode());
			lastResponse.detail.label = String.valueOf(e.getMessage());
			// The exception is attached to the report so the builder can derive its key from it.
			sessionManager.onError(((ThrowableReportBuilder) WsSunConfig.createErrorReport()
					.setType(WsSunConfig.initAppService).setKey("error")).setThrowable(e).build());
		} catch (ParseException | IOException | JSONException exception) {
			lastResponse = new ServiceResponse();
			// I/O, JSON and parse failures have no HTTP or server code, so all three share the
			// fixed code "999" and keep the exception message as the label.
			lastResponse.detail.code = "999";
			lastResponse.detail.label = exception.getMessage();
			sessionManager.onError(((ThrowableReportBuilder) WsSunConfig.createErrorReport()
					.setType(WsSunConfig.initAppService).setKey("error")).setThrowable(exception).build());
		} catch (ApiException e) {
			lastResponse = new ServiceResponse();
			// The server's own code from the ApiException is copied, so callers can tell it apart
			// from HTTP codes and "999".
			lastResponse.detail.code = String.valueOf(e.getCode());
			lastResponse.detail.label = e.getMessage();
			sessionManager.onError(((ThrowableReportBuilder) WsSunConfig.createErrorReport()
					.setType(WsSunConfig.initAppService).setKey("error")).setThrowable(e).build());
		}
		// No checked exception gets past this point; callers read success or failure from the
		// fields of the returned object.
		return lastResponse;
	}

	@Override
	public boolean handleResponse(HttpClient _HttpClient, boolean isFromCache) {
		// Both arguments are ignored, so every call sends a new request instead of reading a
		// cached one.
		lastResponse = sendRequest(this.actionName, Collections.<String, Object>emptyMap());
		// Returns true for any status other than ERROR.
		return !lastResponse.getStatus().equals(ServiceResponse.VersionStatus.ERROR);
	}

	@Override
	public ServiceResponse getResponse() {
		return lastResponse;
	}


}
