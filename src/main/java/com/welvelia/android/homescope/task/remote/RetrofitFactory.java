package com.welvelia.android.homescope.task.remote;

import c.w;

import e.a.a.e_2;
import e.l;

import f.h_2;

import java.util.concurrent.TimeUnit;

public class RetrofitFactory {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(RetrofitFactory.class);

    public static w createClient() {
        w.a_2 clientBuilder = createClientBuilder();
        return clientBuilder.a();
    }

    public static l createRetrofit(String baseUrl, w pClient) {
        e_2 callAdapter = e_2.a(f.g.a_2.a());
        return new l.a_2().a(baseUrl).a(e.b.b.a_2.a()).a(pClient).a(callAdapter).a();
    }

    private static w.a_2 createClientBuilder() {
        // Sets timeouts of 2000 ms and 10000 ms; each createClient call builds a new client.
        return new w.a_2().a(2000, TimeUnit.MILLISECONDS).b(10000, TimeUnit.MILLISECONDS);
    }

    /**
     * All callbacks are empty; subclasses override only the ones they need.
     */
    public static class SimpleSubscriber<T> extends h_2<T> {
        private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SimpleSubscriber.class);
        @Override
        public void a(Throwable e) {

        }

        @Override
        public void D_() {

        }

        @Override
        public void a(T t) {

        }
    }
}
