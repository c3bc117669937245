/*
 * Wraps a WebView with loading and error views and switches among them as a page loads.
 * onFinishInflate turns JavaScript on and zoom off, and stores this wrapper as the WebView's tag
 * so the static PageStateClient shared by every instance can find which wrapper to update. Page
 * start shows loading, page finish shows content, and a load error shows a toast and the error
 * view.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.welvelia.android.theme.widget.ThemeToast;

import pt.meo.android.smarthome.R;

public class LoadableWebView extends FrameLayout {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(LoadableWebView.class);

    private View loadingView;
    private View errorView;
    private WebView webView;

    /**
     * Both clients are static and shared by all instances; they hold no per-view state and reach
     * the owning wrapper only through the WebView tag.
     */
    private static final PageStateClient webClient = new PageStateClient();
    private static final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            ThemeToast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
            result.confirm();
            return true;
        }
    };

    public LoadableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showLoading() {
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void loadData(String url, String data) {
        // Null data clears the web view and shows the error view. Otherwise the HTML is loaded
        // with url as base URL, so its relative links resolve against it, and PageStateClient then
        // drives the views.
        if (data == null) {
            webView.clearView();
            showError();
        } else {
            webView.loadDataWithBaseURL(url, data, "text/html", "UTF-8", null);
            webView.refreshDrawableState();
        }
    }

    public void showContent() {
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    public void showError() {
        webView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        loadingView = findViewById(R.id.loading_view);
        errorView = findViewById(R.id.error_text);

        webView = (WebView) findViewById(R.id.graph_webview);
        // The shared clients cast this tag back to LoadableWebView in every callback, so it must
        // hold this wrapper.
        webView.setTag(this);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        // All three views start hidden until a load begins or a show method is called.
        webView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    private static class PageStateClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ((LoadableWebView) view.getTag()).showContent();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            ((LoadableWebView) view.getTag()).showLoading();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            ThemeToast.makeText(view.getContext(), description, Toast.LENGTH_SHORT).show();

            ((LoadableWebView) view.getTag()).showError();
        }
    }
}
