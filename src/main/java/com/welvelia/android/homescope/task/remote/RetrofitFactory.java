/*
 * Builds the HTTP client and the Retrofit instances used by the remote clients, and supplies a
 * subscriber base class whose callbacks all do nothing.
 */
package com.welvelia.android.homescope.task.remote;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import rx.Subscriber;
import rx.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class RetrofitFactory {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(RetrofitFactory.class);

    public static OkHttpClient createClient() {
        OkHttpClient.Builder clientBuilder = createClientBuilder();
        return clientBuilder.build();
    }

    public static Retrofit createRetrofit(String baseUrl, OkHttpClient pClient) {
        // Requests made through this adapter run on RxJava's io scheduler unless the caller
        // chooses another.
        RxJavaCallAdapterFactory callAdapter = RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io());
        // Responses are parsed as XML through Simple XML.
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(SimpleXmlConverterFactory.create()).client(pClient).addCallAdapterFactory(callAdapter).build();
    }

    private static OkHttpClient.Builder createClientBuilder() {
        // Connecting fails after 2 seconds and reading after 10 seconds.
        return new OkHttpClient.Builder().connectTimeout(2000, TimeUnit.MILLISECONDS).readTimeout(10000, TimeUnit.MILLISECONDS);
    }

    /**
     * Subclasses override only the callbacks they need. An error that reaches the default onError
     * is dropped without notice.
     */
    public static class SimpleSubscriber<T> extends Subscriber<T> {
        private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SimpleSubscriber.class);
        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onNext(T t) {

        }
    }
}
