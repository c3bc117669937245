/*
 * Reports that the application is in use by sending a GET to a path built from the "USEAPP"
 * address, the application id, the first word of the version and the device id. trackUsage hands
 * the work to a new background thread on each call, and sendUsage reports the outcome to the
 * session manager built in the constructor: "ok" on success, or the caught error. The request
 * carries an empty header map, and its reply is not read.
 */
package com.welvelia.android.f.usage;

import android.content.Context;
import android.text.TextUtils;

import com.welvelia.android.http.HttpClient;
import com.welvelia.android.http.api.HttpException;
import com.welvelia.android.request.RequestManager;
import com.welvelia.android.f.report.WsSunConfig;
import com.welvelia.android.request.support.BaseStringHelper;
import com.welvelia.android.sea.appinfo.SessionConfig;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.errors.ErrorListener;
import com.welvelia.android.sea.errors.report.ThrowableReportBuilder;
import com.welvelia.android.sea.usage.UseAppManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UseAppTracker extends RequestManager  implements UseAppManager {

    private static final String EMPTY = "";

    private String appCode;

    private final ErrorListener sessionManager;


    public UseAppTracker(Context context, String applicationId, String applicationKey, String versionName, int versionCode) {
        super(context, applicationId, applicationKey, versionName, versionCode);
        this.appCode = BaseStringHelper.lookup("USEAPP");
        this.sessionManager = StaticStoreFactory.getInstance().getSessionManager(context, new SessionConfig(applicationId, applicationKey, versionName, versionCode));
    }

    private String getVersionCode() {
        // Keeps the text before the first space, so a version "1.2.3 beta" is sent as "1.2.3".
        return TextUtils.split(getApplicationVersion(), " ")[0];
    }


    @Override
    public void trackUsage(HttpClient client, String applicationId, String versionName) {
        // Every response triggers a usage report. The applicationId and versionName passed in are not used by
        // sendUsage.
        trackUsageAsync(applicationId, versionName);
    }

    public void trackUsageAsync(final String applicationId, final String versionName) {
        // Each call starts its own thread, so calls made close together send in parallel, and the
        // caller returns without waiting for the result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendUsage();
            }
        }).start();
    }

    public void sendUsage() {
        String[] components = new String[]{this.appCode, this.getApplicationId(), this.getVersionCode(), this.getDeviceId()};
        // The parts are joined with slashes, so the code, id "app", version "1.2" and device "d1"
        // give code/app/1.2/d1.
        String uri = TextUtils.join("/", components);
        Map<String, String> headers = new HashMap<>();
        try {
            // Any reply counts as success; only HttpException or IOException leads to the error
            // report.
            this.httpService.get(uri, headers);
            this.sessionManager.onError(WsSunConfig.createErrorReport().setType(WsSunConfig.useAppService).setKey("ok").setValue("").build());
        } catch (HttpException | IOException e) {
            this.sessionManager.onError(((ThrowableReportBuilder) WsSunConfig.createErrorReport().setType(WsSunConfig.useAppService).setKey("error")).setThrowable(e).build());
        }
    }


}
