/*
 * Contract for a synchronous HTTP client: it exposes the underlying OkHttp client and sends POST
 * or GET requests, returning the body as text.
 */
package com.welvelia.android.http.api;

import android.content.Context;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.Map;

public interface HttpService {
   OkHttpClient getClient(Context context);

   String post(String url, String body, Map<String, String> headers) throws HttpException, IOException;

   String get(String url, Map<String, String> headers) throws HttpException, IOException;
}
