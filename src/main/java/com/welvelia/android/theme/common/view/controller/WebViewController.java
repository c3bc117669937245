/*
 * Controller for a page that shows web content in a WebViewScreen. buildScreen hands over to
 * inflateView, which gets the toolbar delegate and creates the screen on first use with the shared
 * ThemeWebViewClient. It then applies the title and JavaScript setting from the bundle, picks the
 * URL and loads it. getLayoutFor always reports OUTER, so the inherited delegate logic keeps an
 * existing delegate until onPageAction drops it. The inner ThemeWebViewClient keeps the loading
 * flag in step with page events and handles main-frame and HTTP errors.
 */
package com.welvelia.android.theme.common.view.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.theme.common.view.screen.WebViewScreen;
import com.welvelia.android.theme.content.loader.ThemeContentLoader;
import com.welvelia.android.theme.helper.PolicyWebViewClient;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Webview screen controller
 */

public class WebViewController extends ThemeScreen {

    private final static Logger log = LoggerFactory.getLogger(WebViewController.class);

    /**
     * Set true by onPageStarted; cleared by onPageFinished, by a main-frame error and by
     * onPageAction.
     */
    protected boolean loading = false;

    /**
     * WebViewClient for this controller
     */
    protected final WebViewClient webViewClient;

    public WebViewController(ActivityController activityController, Bundle args) {
        super(activityController, args);

        // Created once per controller and given to each WebViewScreen this controller builds, so
        // its errorUrl is always the one set by the latest inflateView call.
        this.webViewClient = new ThemeWebViewClient(activity);
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String url, Bundle data) {
        // A constant layout means the inherited OUTER-to-OUTER comparison never forces a new
        // delegate; only a missing delegate does.
        return PageHost.PageLayout.OUTER;
    }

    @Override
    public void onDetached(ViewProvider viewProvider) {
        // Detach callback from the screen: runs the base handler and then calls release on the
        // screen.
        attachView((WebViewScreen) viewProvider);
    }

    public void attachView(WebViewScreen viewProvider) {
        super.onDetached(viewProvider);
        viewProvider.release();
    }

    @Override
    public void onPageAction(String page) {
        super.onPageAction(page);
        loading = false;

        // Dropping the screen makes the next inflateView build a new WebViewScreen instead of
        // reusing this one; the base call has already registered this controller on the old one.
        this.screen = null;
    }

    /**
     * Method allowing to build the view
     *
     * @param inflater  Inflater to use for view creation
     * @param container Parent container
     * @param url       URL loaded with the screen
     * @param data      Data bundle
     * @return WebViewScreen built
     */
    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String url, Bundle data) {
        // Returns the concrete WebViewScreen built by inflateView.
        return inflateView(inflater, container, url, data);
    }

    @Override
    public String[] getPermissions() {
        // These two paths are the ones inflateView maps to loader URLs.
        return new String[] {
                "/theme/legacy",
                "/theme/licensing"
        };
    }

    public WebViewScreen inflateView(LayoutInflater inflater, ViewGroup container, String url, Bundle data) {
        // The base buildScreen runs first; its return value is not used here.
        super.buildScreen(inflater, container, url, data);
        // Get delegate
        BaseToolbarManager delegate = obtainDelegate(url, data);
        // Create screen if required
        if (this.screen == null) {
            // Create a new views based on delegate
            this.screen = new WebViewScreen(this.activity, inflater, container, delegate);
            ((WebViewScreen)this.screen).setWebViewClient(webViewClient);

        }
        // Set data, screenname and so on on delegate
        boolean jsEnabled = false;
        // Without a bundle the URL stays null and JavaScript stays disabled.
        String bkUrl = null;
        if (data != null) {
            if (data.containsKey("ac_bst")) {
                delegate.setTitleText(data.getString("ac_bst"));
            }
            bkUrl = data.getString("twvc_bks_u");
            jsEnabled = data.getBoolean("twvc_bks_aj", false);
        }
        ((WebViewScreen)this.screen).setJavaScriptEnabled(jsEnabled);
        // For the two known paths the loader URL replaces whatever the bundle supplied; any other
        // url keeps the bundle value.
        switch (url) {
            case "/theme/legacy":
                bkUrl = new ThemeContentLoader(app).getLegacyUrl(app);
                break;
            case "/theme/licensing":
                bkUrl = new ThemeContentLoader(app).getLicensingUrl(app);
                break;
            default:
                // Default value;
                break;
        }

        // The URL about to load becomes the error URL, so an HTTP error on exactly this page is
        // handled in onReceivedHttpError.
        if (webViewClient instanceof ThemeWebViewClient) {
            ((ThemeWebViewClient) webViewClient).setErrorUrl(bkUrl);
        }

        // Load url
        ((WebViewScreen)this.screen).loadPlainUrl(bkUrl);
        // Return it
        return (WebViewScreen)this.screen;
    }

    /**
     * A non-static inner class, so it reads and writes the outer controller's loading flag and
     * screen directly.
     */
    final class ThemeWebViewClient extends PolicyWebViewClient {

        private String errorUrl;

        /* package */ final Context context2;

        /**
         * Constructor
         *
         * @param context Context to use
         */
        public ThemeWebViewClient(Context context) {
            super(context);
            this.context2 = context;
        }

        /**
         * Function setting error url
         *
         * @param cUrl Error url
         */
        public void setErrorUrl(String cUrl) {
            errorUrl = cUrl;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loading = false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loading = true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of subresources are ignored; only a main-frame error ends loading and may
            // show a message.
            if (!request.isForMainFrame()) {
                return;
            }
            loading = false;
            // Check you're not destroyed
            if (!host.getActivity().isFinishing()) {
                // Skipped while the activity is finishing, so no message is shown on a closing
                // screen.
                host.showMessageId(-1);
            }
        }

        /**
         * The request URL is compared with errorUrl through Uri.parse. A match loads a null URL
         * into the screen. Errors on other resources, or a missing screen, request or errorUrl,
         * leave the screen alone.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Failed to load content
            if (screen != null && request != null && errorUrl != null) {
                // Break loading
                if (Uri.parse(errorUrl).equals(request.getUrl())) {
                    ((WebViewScreen)screen).loadPlainUrl((String)null);
                }
            }
        }
    }
}
