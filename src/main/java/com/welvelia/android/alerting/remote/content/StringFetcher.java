package com.welvelia.android.alerting.remote.content;

import android.annotation.TargetApi;
import android.content.Context;
import android.webkit.WebSettings;

import c.w;

import com.welvelia.android.alerting.remote.content.converter.StringConverterFactory;

import e.c.f_2;
import e.c.i;
import e.k;
import e.l;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringFetcher {

    private static final Logger LOG = LoggerFactory.getLogger(StringFetcher.class);

    /**
     * When this shared client is null, each instance builds its own client the first time
     * getRetrofit runs.
     */
    private static w httpClient = null;
    protected final Context context;
    protected l retrofit = null;

    public StringFetcher(Context context) {
        this.context = context;
    }

    /**
     * Built on first use and reused for every later fetch by this instance.
     */
    private l getRetrofit() {
        if (this.retrofit == null) {

            final w httpClient;
            if (StringFetcher.httpClient != null) {
                httpClient = StringFetcher.httpClient;
            } else {
                httpClient = new w.a_2().a();
            }

            // The string converter lets the page body come back as a String.
            this.retrofit = new l.a_2()
                    .a("http://www.operator.example/")
                    .a(new StringConverterFactory())
                    .a(httpClient)
                    .a();
        }
        return this.retrofit;
    }

    /**
     * WebSettings.getDefaultUserAgent needs API 17. Each request carries the device's default
     * WebView user agent.
     */
    @TargetApi(17)
    public String fetchString(String url) {
        final StringApi packageListService = getRetrofit().a(StringApi.class);

        try {
            final String userAgent = WebSettings.getDefaultUserAgent(this.context);
            final e.b_2<String> request = packageListService.getContent(url, userAgent);
            final k<String> response = request.a();
            // The body is returned only when this check passes. Any other outcome, including an
            // IOException, yields null, so callers must handle null.
            if (response.c()) {
                return response.d();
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

        @f_2
        e.b_2<String> getContent(
                @e.c.w String pageURL,
                @i(a = "User-Agent") String userAgent);

    }

}
