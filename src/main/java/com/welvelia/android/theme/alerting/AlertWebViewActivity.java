/*
 * Web alert activity that intercepts links starting with the application's URL prefix, and none
 * when the application is not a BaseApplication.
 */
package com.welvelia.android.theme.alerting;

import android.app.Application;

import com.welvelia.android.app.BaseApplication;

/**
 * Generic activity to display HTML alert content.
 */
public class AlertWebViewActivity extends WebViewBaseActivity {

    @Override
    protected String getUrlPrefix() {
        Application application = getApplication();
        return (application instanceof BaseApplication) ? ((BaseApplication) application).getUrlPrefix() : null;
    }
}
