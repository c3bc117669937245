package com.welvelia.android.sea.service;

import com.welvelia.android.http.HttpClient;
import com.welvelia.android.sea.common.AppManager;
import com.welvelia.android.sea.service.model.ServiceResponse;

/**
 * Handler for service HTTP responses.
 *
 */
public interface ServiceHandler extends AppManager {

	/**
	 * Handles HTTP responses for custom implementations.
	 *
	 * @param httpClient the HTTP client
	 * @param tryAgain retry flag
	 * @return the handling result
	 */
	boolean handleResponse(HttpClient httpClient, boolean tryAgain);

	/**
	 * Gets the response.
	 *
	 * @return the parsed response
	 */
	ServiceResponse getResponse();

}
