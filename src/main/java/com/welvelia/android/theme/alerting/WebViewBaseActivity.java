/*
 * Shows alert content in a WebView. On each start it sets up the view once, then reads an alert
 * bundle from the current intent and loads either HTML supplied in the intent against the alert's
 * URL, or that URL itself, and finishes if neither can be loaded. Navigations whose URL begins
 * with the prefix from getUrlPrefix become a callback service intent that carries the alert data
 * and the clicked URL, and then the activity closes. The alertData field is shared between intent
 * handling and that callback. setupWebView must run before handleIntent, because handleIntent uses
 * webView.
 */
package com.welvelia.android.theme.alerting;

import pt.meo.android.smarthome.R;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.welvelia.android.alerting.intent.AlertIntentFactory;
import com.welvelia.android.alerting.ip.AlertPayload;
import com.welvelia.android.theme.helper.PolicyWebViewClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic activity to display HTML alert content.
 */
/* package */ class WebViewBaseActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(WebViewBaseActivity.class);

    /**
     * Replaced by each intent that has the alert bundle and read by the URL policy when it builds
     * the callback. It stays null until such an intent arrives.
     */
    private AlertPayload alertData;

    /**
     * Lets the URL policy queue finish() instead of calling it while the WebView callback is still
     * running.
     */
    public final Handler handler = new Handler();

    private WebView webView = null;

    /**
     * Returns true only when the intent has the alert bundle and the payload gives a non-null URL.
     * The extra HTML, if present, is loaded with the URL as both base and history URL, so relative
     * links in it resolve against that URL. alertData is replaced even when this returns false.
     */
    protected boolean handleIntent(Intent intent) {
        boolean ok = false;
        if (intent.hasExtra("com.welvelia.android.applicationmanager.alert.data")) {
            final Bundle b = intent.getBundleExtra("com.welvelia.android.applicationmanager.alert.data");
            alertData = new AlertPayload(b);
            String url = alertData.getWebviewUrl();
            String data = intent.getStringExtra("com.welvelia.android.applicationmanager.alert.webview.data");
            if (url != null) {
                if (data != null) {
                    webView.loadDataWithBaseURL(url, data, "text/html", "utf-8", url);
                    ok = true;
                } else {
                    webView.loadUrl(url);
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * A null prefix means no URL is handled locally; subclasses override this to enable the
     * callback.
     */
    protected String getUrlPrefix() {
        return null;
    }

    protected void setupWebView() {
        if (webView != null) {
            // Set up at the first start; a later start (back to the alert) keeps the same view.
            return;
        } else {
            webView = (WebView) findViewById(R.id.theme_webview);
            if (webView != null) {
                WebSettings webSettings = webView.getSettings();

                webSettings.setJavaScriptEnabled(true);
                webSettings.setAllowFileAccess(false);
                webSettings.setPluginState(WebSettings.PluginState.OFF);
                webSettings.setUseWideViewPort(true);

                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
                // Alpha 1 of 255 makes a nearly transparent background, so the layout behind the
                // page shows through.
                webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
                webView.setWebViewClient(new PolicyWebViewClient(this, new PolicyWebViewClient.DefaultUrlPolicy() {
                    @Override
                    public boolean handlesLocally(Uri uri) {
                        String prefix = getUrlPrefix();
                        boolean ok = false;
                        if (prefix != null && uri.toString().startsWith(prefix)) {
                            Intent service = AlertIntentFactory.getAlertIntent(WebViewBaseActivity.this);
                            if (service != null) {
                                service.setAction("com.welvelia.android.alerting.ALERT_CALLBACK");
                                if (alertData != null) {
                                    service.putExtra("com.welvelia.android.applicationmanager.alert.data", alertData.copyDataInto(null));
                                }
                                service.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action", uri.toString());
                                service.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.source", AlertPayload.typeName(3));
                            }
                            startService(service);
                            // Posting runs finish() after this policy call has returned on the
                            // main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    WebViewBaseActivity.this.finish();
                                }
                            });
                            ok = true;
                        }
                        return ok;
                    }
                }) {
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        // Only a failed main-frame load closes the activity; failed subresources
                        // such as images leave the page shown.
                        if (request.isForMainFrame()) {
                            finish();
                        }
                    }
                });
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_webview_notification);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later onStart, which reads getIntent(), sees this intent and not the
        // original launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        View closeButton = findViewById(R.id.theme_webview_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // Must come before handleIntent, which uses the WebView this assigns.
        setupWebView();
        if (!handleIntent(getIntent())) {
            finish();
        }
    }
}
