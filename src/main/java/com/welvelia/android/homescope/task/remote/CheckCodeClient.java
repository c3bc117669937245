package com.welvelia.android.homescope.task.remote;

import android.text.TextUtils;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.SettingsStore;
import com.welvelia.android.homescope.task.remote.response.CheckCodeResponse;
import com.welvelia.android.homescope.util.KeyResolver;

import e.c.e_2;
import e.c.o;
import e.l;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

public class CheckCodeClient {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(CheckCodeClient.class);

    /**
     * Resolved once, when the class loads, and always ends with a slash so relative endpoint paths
     * follow it.
     */
    public static final String BASE_URL = KeyResolver.resolveKey("BU") + "/";
    /**
     * One client per base URL, built on first use and then reused.
     */
    private HashMap<String, l> services = new HashMap<String, l>();
    protected final HomescopeApplication app;

    public CheckCodeClient(final HomescopeApplication pApp) {
        app = pApp;
    }

    public static interface CheckCodeService {
        @e_2
        @o(a = "checkcode")
        f.b_2<CheckCodeResponse> checkCode(@e.c.c_2(a = "code") String sign, @e.c.c_2(a = "client") String client, @e.c.c_2(a = "always_connected") int alwaysConnected);
    }

    private f.b_2<CheckCodeResponse> buildCheckCodeCall(final String code, boolean alwaysConnected) {
        // A null or empty code is never sent; an SfrException is wrapped instead.
        if (!TextUtils.isEmpty(code)) {
            CheckCodeService service = getService(BASE_URL, CheckCodeService.class);
            return service.checkCode(code, "android", alwaysConnected ? 1 : 0);
        }
        return f.b_2.a(new SfrException("syncCheckCode need CODE as parameter"));
    }

    /**
     * The IDGLU key followed by the IDGLC format, filled in with a random suffix, the SDBCID key
     * and BASE_URL, in that order.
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
        // nextInt(6) gives 0 to 5, so the length is 5 to 10 inclusive.
        final int length = min + random.nextInt(max - min + 1);
        final StringBuilder tmp = new StringBuilder(length);
        // 62 characters, each picked with SecureRandom.
        final int x = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".length();

        for (int i = 0; i < length; i++) {
            tmp.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(x)));
        }
        return tmp.toString();
    }

    public <T> T getService(String baseUrl, Class<T> pType) {
        l lService = services.get(baseUrl);
        if (lService == null) {
            lService = RetrofitFactory.createRetrofit(baseUrl, RetrofitFactory.createClient());
            services.put(baseUrl, lService);
        }
        return lService.a(pType);
    }

    public void syncCheckCode(final String code, final CheckCodeCallback pCallback) {
        final RetrofitFactory.SimpleSubscriber<CheckCodeResponse> lSubscriber = new RetrofitFactory.SimpleSubscriber<CheckCodeResponse>() {
                    @Override
                    public void a(CheckCodeResponse pResponse) {
                        // A null or non-OK response reports getError(), which is null for a null
                        // response, so callbacks must accept null.
                        if (pResponse == null || !pResponse.isOk()) {
                            if (pCallback != null) {
                                pCallback.onError(pResponse != null ? pResponse.getError() : null);
                            }
                        } else if (pResponse.hasCredentials()) {
                            // sub is stored as the login and the access token as the password.
                            SettingsStore lStore = app.getSyncManager();
                            lStore.setLogin(pResponse.getSub());
                            lStore.setPassword(pResponse.getAccessToken());
                            lStore.setPtName(pResponse.getUserName());
                            lStore.setPtEmail(pResponse.getEmail());
                            if (pCallback != null)
                                pCallback.onSuccess();
                        } else {
                            if (pCallback != null) {
                                pCallback.onError(new SfrException("userInfo is invalid:" + pResponse));
                            }
                        }
                    }

                    @Override
                    public void a(Throwable e) {
                        if (pCallback != null) {
                            // Only the message is kept; the original throwable is not attached.
                            pCallback.onError(new SfrException(e.getMessage()));
                        }
                    }
                };

        // Read now, on the calling thread, and captured by the factory below.
        final boolean alwaysConnected = app.getSyncManager().isAutoConnect();

        f.b_2.a(new f.c.d_2<f.b_2<CheckCodeResponse>>() {
                    @Override
                    public f.b_2<CheckCodeResponse> call() {
                        return buildCheckCodeCall(code, alwaysConnected);
                    }
                }).a(f.a.b.a_2.a()).b(lSubscriber);
    }

    public interface CheckCodeCallback {
        public void onSuccess();

        public void onError(SfrException e);
    }
}
