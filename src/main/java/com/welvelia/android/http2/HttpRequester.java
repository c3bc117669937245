/*
 * Sends synchronous HTTP requests over one OkHttp client created per instance. post and get each
 * build a request through their builder methods and execute it on the calling thread. They read
 * the whole body and only then check the status, so a non-2xx reply becomes an HttpException with
 * the code and reason, while network failures surface as IOException. Both builders add a no-cache
 * directive and copy the caller's header map. POST also needs a Content-Type entry in that map to
 * type its body.
 */
package com.welvelia.android.http2;

import android.content.Context;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.welvelia.android.http.api.HttpException;
import com.welvelia.android.http.api.HttpService;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequester implements HttpService {

      private static final Logger logger = LoggerFactory.getLogger(HttpRequester.class);
      protected Context context;

      protected JsonExtractor jsonParser = new JsonExtractor();
      protected OkHttpClient client;

      /**
       * retryOnConnectionFailure lets OkHttp retry a request on its own when the connection fails.
       */
      public HttpRequester(Context context) {
         this.context = context;
         client = new OkHttpClient.Builder()
               .retryOnConnectionFailure(true)
               .build();
      }

      @Override
      public OkHttpClient getClient(Context context) {
         return client;
      }

      protected String readBody(Response response) throws IOException {
         String bodyString = response.body().string();
         response.body().close();
         return bodyString;
      }

      /**
       * Returns the named header value from the caller's map and throws IllegalArgumentException
       * when it is absent; buildPostRequest uses it, so a missing Content-Type fails before
       * anything is sent.
       */
      protected String getHeader(Map<String, String> headers, String header){
         String ret = headers.get(header);
         if (ret==null) {
            throw new IllegalArgumentException("Missing mandatory Content-Type for post request");
         }
         return ret;
      }

      @Override
      public String post(String url, String body, Map<String, String> headers) throws HttpException, IOException {
         String ret = null;
         final Request post = buildPostRequest(url, body, headers);
         final Response response = client.newCall(post).execute();
         ret = readBody(response);
         // The body is read and closed before this check, so on failure the caller gets only the
         // status code and reason, not the error body.
         if (!response.isSuccessful()) throw new HttpException(response.code(), response.message());
         return ret;
      }

      @Override
      public String get(String url, Map<String, String> headers) throws HttpException, IOException {
         String ret = null;
         final Request get = buildGetRequest(url, headers);
         final Response response = client.newCall(get).execute();
         ret = readBody(response);
         if (!response.isSuccessful()) throw new HttpException(response.code(), response.message());
         return ret;
      }

      protected Request buildPostRequest(String url, String body, Map<String, String> headers){
         final RequestBody requestBody = RequestBody.create(MediaType.parse(getHeader(headers,"Content-Type").toString()), body);
         final Headers requestHeaders = Headers.of(headers);
         return new Request.Builder()
                  .url(url)
                  .post(requestBody)
                  .cacheControl(new CacheControl.Builder().noCache().build())
                  .headers(requestHeaders)
                  .build();
      }

      protected Request buildGetRequest(String url, Map<String, String> headers){
         final Headers requestHeaders = Headers.of(headers);
         return new Request.Builder()
                  .url(url)
                  .cacheControl(new CacheControl.Builder().noCache().build())
                  .headers(requestHeaders)
                  .build();
      }
}
