/*
 * Shows web pages in a web view with a progress bar; the caller sets the client, JavaScript and
 * progress visibility. Caching is turned off at construction, and clearWebData wipes history, form
 * data, cache and cookies. release clears the client and destroys the view, so the screen cannot
 * be used after it.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import pt.meo.android.smarthome.R;

public class WebViewScreen extends BaseScreen {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(WebViewScreen.class);
    private final View progressBar;
    private final WebView webView;

    public WebViewScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager toolbarManager) {
        super(activity, inflater, parent, R.layout.webview, toolbarManager);
        progressBar = view.findViewById(R.id.progress_bar);
        webView = (WebView) view.findViewById(R.id.web_view);

        webView.setVerticalScrollbarOverlay(true);
        // LOAD_NO_CACHE sends every load to the network instead of the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void setJavaScriptEnabled(boolean enabled) {
        final WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(enabled);
        // The same flag also lets scripts open windows without a user gesture.
        s.setJavaScriptCanOpenWindowsAutomatically(enabled);
    }

    public void setProgressVisible(boolean visible) {
        // Hiding uses GONE, so the bar takes no layout space.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void clearWebData() {
        webView.clearHistory();
        webView.clearFormData();
        // Passing true also removes cached files on disk, not only those in memory.
        webView.clearCache(true);

        // On API 21 and up, cookies are removed asynchronously and then flushed to storage. Older
        // versions remove them through the sync manager, between startSync and a final sync.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    // Call back when cookies have been removed
                }
            });
            CookieManager.getInstance().flush();
        } else {
            // Obsolete
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    @Override
    public void release() {
        super.release();
        webView.setWebViewClient(null);
        // The view is destroyed after its client is cleared, so no callbacks reach the old client,
        // and the view must not be used afterwards.
        webView.destroy();
    }
}
