/*
 * Hosts a WebView that shows HTML strings, URLs or built-in help HTML. The constructor turns
 * JavaScript, caching, file access and plugins off and removes two named JavaScript interfaces;
 * setJavaScriptEnabled can turn JavaScript on again later. loadData remembers the last content, so
 * passing the same string again does not reload the page.
 */
package com.welvelia.android.theme.common.view.screen;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.settings.assistance.AssistanceXmlHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(WebViewScreen.class);
    protected final WebView webView;
    private final View progressBar;
    protected String currentContent;

    public WebViewScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager themeController) {
        super(activity, inflater, parent, R.layout.theme_webview_screen, themeController);
        currentContent = null;
        webView = (WebView)view.findViewById(R.id.theme_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(false);
        webSettings.setPluginState(WebSettings.PluginState.OFF);

        // Drops any Java objects the WebView exposes to pages under these two names.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.setVerticalScrollbarOverlay(true);

        if ( parent.getResources().getBoolean(R.bool.theme_configuration_webview_transparent_bg)) {
            // An alpha of 1 out of 255 makes the background black but almost fully transparent
            // when the theme flag is set.
            webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        }
        progressBar = view.findViewById(R.id.theme_progress_bar);
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        webView.setWebViewClient(webViewClient);
    }

    public void loadHtml(String content) {
        loadData(content, "text/html");
    }

    public void loadData(String data, String mimeType) {
        // For example, loadHtml("<p>a</p>") called twice loads only once. A null string loads
        // nothing but clears currentContent, so the next non-null string always loads.
        if ( data != null && !data.equals(currentContent)) {
            // Loading about:blank first clears the previous page before the new data is shown.
            webView.loadUrl("about:blank");
            webView.loadDataWithBaseURL(
                    null,
                    data,
                    mimeType,
                    "utf-8",
                    "about:blank");
            webView.refreshDrawableState();
        }
        currentContent = data;
    }

    public void loadUrl(String url, Map<String, String> extraHeaders) {
        if ( url != null ) {
            // A null header map picks the single-argument loadUrl overload.
            if (extraHeaders == null) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl(url, extraHeaders);
            }
        } else {
            // A null URL falls back to help HTML that AssistanceXmlHandler builds from the view's
            // context.
            webView.loadUrl("about:blank");
            webView.loadDataWithBaseURL(
                    null,
                    AssistanceXmlHandler.getHelpHtml(view.getContext()),
                    "text/html",
                    "utf-8",
                    "about:blank");
            webView.refreshDrawableState();
        }
    }

    public void setJavaScriptEnabled(boolean enabled) {
        webView.getSettings().setJavaScriptEnabled(enabled);
    }

    public void loadPlainUrl(String url) {
        // The cast picks the Map overload of loadUrl, so this behaves like loadUrl(url, null).
        loadUrl(url, (Map<String,String>)null);
    }

    @Override
    public void release() {
        super.release();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
    }
}
