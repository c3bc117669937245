/*
 * Downloads a URL's body as raw text with Retrofit and sends the device's default WebView user
 * agent as the User-Agent header. getRetrofit builds one Retrofit instance per fetcher on first
 * use. It reuses the static OkHttpClient when one is set and otherwise builds a new client. Each
 * request passes its full address through @Url, which Retrofit resolves against the fixed base
 * URL. fetchString returns the body on a 2xx response and null on any other status or an
 * IOException.
 */
package com.welvelia.android.alerting.remote.content;

import android.annotation.TargetApi;
import android.content.Context;
import android.webkit.WebSettings;

import okhttp3.OkHttpClient;

import com.welvelia.android.alerting.remote.content.converter.StringConverterFactory;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringFetcher {

    private static final Logger LOG = LoggerFactory.getLogger(StringFetcher.class);

    private static OkHttpClient httpClient = null;
    protected final Context context;
    protected Retrofit retrofit = null;

    public StringFetcher(Context context) {
        this.context = context;
    }

    private Retrofit getRetrofit() {
        if (this.retrofit == null) {

            final OkHttpClient httpClient;
            if (StringFetcher.httpClient != null) {
                httpClient = StringFetcher.httpClient;
            } else {
                httpClient = new OkHttpClient.Builder().build();
            }

            this.retrofit = new Retrofit.Builder()
                    .baseUrl("http://www.operator.example/")
                    .addConverterFactory(new StringConverterFactory())
                    .client(httpClient)
                    .build();
        }
        return this.retrofit;
    }

    @TargetApi(17)
    public String fetchString(String url) {
        final StringApi packageListService = getRetrofit().create(StringApi.class);

        try {
            // WebSettings.getDefaultUserAgent is available from API level 17, which the TargetApi
            // annotation declares. execute() then runs the request synchronously on the calling
            // thread.
            final String userAgent = WebSettings.getDefaultUserAgent(this.context);
            final Call<String> request = packageListService.getContent(url, userAgent);
            final Response<String> response = request.execute();
            if (response.isSuccessful()) {
                return response.body();
            }
        } catch (IOException e1) {
            // request failed, null is returned
        }

        return null;
    }

    /**
     * The API call :
     * - get the content of a page in raw text
     */
    public interface StringApi {

        @GET
        Call<String> getContent(
                @Url String pageURL,
                @Header("User-Agent") String userAgent);

    }

}
