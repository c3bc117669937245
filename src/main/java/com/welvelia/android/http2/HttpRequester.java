package com.welvelia.android.http2;

import android.content.Context;

import c.aa;
import c.ab;
import c.d_2;
import c.r;
import c.u;
import c.w;
import c.z;

import com.welvelia.android.http.api.HttpException;
import com.welvelia.android.http.api.HttpService;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One client is built in the constructor and reused for every request made through this instance.
 */
public class HttpRequester implements HttpService {

      private static final Logger logger = LoggerFactory.getLogger(HttpRequester.class);
      protected Context context;

      protected JsonExtractor jsonParser = new JsonExtractor();
      protected w client;

      public HttpRequester(Context context) {
         this.context = context;
         client = new w.a_2()
               .a(true)
               .a();
      }

      /**
       * The context argument is ignored. The same client built in the constructor is always
       * returned.
       */
      @Override
      public w getClient(Context context) {
         return client;
      }

      /**
       * Call this only once per response, because the body is closed after it has been read.
       */
      protected String readBody(ab response) throws IOException {
         String bodyString = response.g().g();
         response.g().close();
         return bodyString;
      }

      /**
       * Throws IllegalArgumentException when the key is absent. The lookup uses an exact key match
       * on the given map.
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
         final z post = buildPostRequest(url, body, headers);
         final ab response = client.a(post).a();
         // The body is read before the status check, so it is consumed and closed on both
         // outcomes. On failure the text is dropped and only HttpException reaches the caller.
         ret = readBody(response);
         if (!response.c()) throw new HttpException(response.b(), response.d());
         return ret;
      }

      @Override
      public String get(String url, Map<String, String> headers) throws HttpException, IOException {
         String ret = null;
         final z get = buildGetRequest(url, headers);
         final ab response = client.a(get).a();
         ret = readBody(response);
         if (!response.c()) throw new HttpException(response.b(), response.d());
         return ret;
      }

      protected z buildPostRequest(String url, String body, Map<String, String> headers){
         // A missing "Content-Type" entry fails here, before any request is built. The same entry
         // is also sent as a header through requestHeaders.
         final aa requestBody = aa.a(u.a(getHeader(headers,"Content-Type").toString()), body);
         final r requestHeaders = r.a(headers);
         return new z.a_2()
                  .a(url)
                  .a(requestBody)
                  .a(new d_2.a_2().a().c())
                  .a(requestHeaders)
                  .a();
      }

      protected z buildGetRequest(String url, Map<String, String> headers){
         final r requestHeaders = r.a(headers);
         return new z.a_2()
                  .a(url)
                  .a(new d_2.a_2().a().c())
                  .a(requestHeaders)
                  .a();
      }
}
