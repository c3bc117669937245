/*
 * Checks a code against a remote endpoint and, on success, stores the returned credentials in the
 * settings store. syncCheckCode defers building the Retrofit call until subscription, receives
 * results on the Android main thread and reports to a CheckCodeCallback. getService keeps one
 * Retrofit instance per base URL. buildIdentifier and randomSuffix compose an identifier string
 * from resolved keys and a random suffix.
 */
package com.welvelia.android.homescope.task.remote;

import android.text.TextUtils;

import com.welvelia.android.common.error.AppException;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.SettingsStore;
import com.welvelia.android.homescope.task.remote.response.CheckCodeResponse;
import com.welvelia.android.homescope.util.KeyResolver;

import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

public class CheckCodeClient {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(CheckCodeClient.class);

    /**
     * Resolved once at class load; the trailing slash is needed because Retrofit resolves relative
     * paths such as "checkcode" against a base URL ending in '/'.
     */
    public static final String BASE_URL = KeyResolver.resolveKey("BU") + "/";
    /**
     * Cache of Retrofit instances, filled lazily by getService.
     */
    private HashMap<String, Retrofit> services = new HashMap<String, Retrofit>();
    protected final HomescopeApplication app;

    public CheckCodeClient(final HomescopeApplication pApp) {
        app = pApp;
    }

    /**
     * Form-encoded POST that sends the code, the fixed client name "android" and the auto-connect
     * setting as 1 or 0.
     */
    public static interface CheckCodeService {
        @FormUrlEncoded
        @POST("checkcode")
        Observable<CheckCodeResponse> checkCode(@Field("code") String sign, @Field("client") String client, @Field("always_connected") int alwaysConnected);
    }

    /**
     * The error goes through the Observable, so the subscriber's onError reports it like a network
     * failure.
     */
    private Observable<CheckCodeResponse> buildCheckCodeCall(final String code, boolean alwaysConnected) {
        // A null or empty code is never sent; an AppException is wrapped instead.
        if (!TextUtils.isEmpty(code)) {
            CheckCodeService service = getService(BASE_URL, CheckCodeService.class);
            return service.checkCode(code, "android", alwaysConnected ? 1 : 0);
        }
        return Observable.error(new AppException("syncCheckCode need CODE as parameter"));
    }

    /**
     * Concatenates a resolved prefix with a resolved format string that is filled with a random
     * suffix, another resolved key and BASE_URL, so each call returns a different string.
     */
    public static String buildIdentifier() {
        final StringBuilder sb = new StringBuilder();
        sb.append(KeyResolver.resolveKey("IDGLU"))
                .append(String.format(KeyResolver.resolveKey("IDGLC"), randomSuffix(), KeyResolver.resolveKey("SDBCID"), BASE_URL));
        return sb.toString();
    }

    private static String randomSuffix() {
        final Random random = new SecureRandom();
        final int min = 5;
        final int max = 10;
        // nextInt(6) gives 0 to 5, so the length runs from 5 to 10; for example, a draw of 3 gives
        // a length of 8.
        final int length = min + random.nextInt(max - min + 1);
        final StringBuilder tmp = new StringBuilder(length);
        // 62 symbols: upper-case letters, digits and lower-case letters.
        final int x = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".length();

        for (int i = 0; i < length; i++) {
            tmp.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(x)));
        }
        return tmp.toString();
    }

    /**
     * Retrofit instances are reused per base URL, but create builds a new service proxy on each
     * call.
     */
    public <T> T getService(String baseUrl, Class<T> pType) {
        Retrofit lService = services.get(baseUrl);
        if (lService == null) {
            lService = RetrofitFactory.createRetrofit(baseUrl, RetrofitFactory.createClient());
            services.put(baseUrl, lService);
        }
        return lService.create(pType);
    }

    public void syncCheckCode(final String code, final CheckCodeCallback pCallback) {
        final RetrofitFactory.SimpleSubscriber<CheckCodeResponse> lSubscriber = new RetrofitFactory.SimpleSubscriber<CheckCodeResponse>() {
                    @Override
                    public void onNext(CheckCodeResponse pResponse) {
                        // A null response calls onError with null; a non-OK response passes the
                        // error that BaseResponse.getError builds.
                        if (pResponse == null || !pResponse.isOk()) {
                            if (pCallback != null) {
                                pCallback.onError(pResponse != null ? pResponse.getError() : null);
                            }
                        } else if (pResponse.hasCredentials()) {
                            // Credentials require a non-empty sub and access token. The name and
                            // email are stored as they arrive, even when null.
                            SettingsStore lStore = app.getSettingsStore();
                            lStore.setLogin(pResponse.getSub());
                            lStore.setPassword(pResponse.getAccessToken());
                            lStore.setPtName(pResponse.getUserName());
                            lStore.setPtEmail(pResponse.getEmail());
                            if (pCallback != null)
                                pCallback.onSuccess();
                        } else {
                            if (pCallback != null) {
                                pCallback.onError(new AppException("userInfo is invalid:" + pResponse));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (pCallback != null) {
                            // Only the message survives, so the original exception type is lost to
                            // the callback.
                            pCallback.onError(new AppException(e.getMessage()));
                        }
                    }
                };

        // Read when syncCheckCode is called, not when the deferred call is built.
        final boolean alwaysConnected = app.getSettingsStore().isAutoConnect();

        // defer builds the request only on subscription. observeOn runs the callbacks on the main
        // thread, while the Retrofit adapter runs the request on the io scheduler.
        Observable.defer(new Func0<Observable<CheckCodeResponse>>() {
                    @Override
                    public Observable<CheckCodeResponse> call() {
                        return buildCheckCodeCall(code, alwaysConnected);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(lSubscriber);
    }

    public interface CheckCodeCallback {
        public void onSuccess();

        public void onError(AppException e);
    }
}
