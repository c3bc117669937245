/*
 * Full-page web view whose URL and optional toolbar title come from the navigation arguments.
 * createWebView hides the action bar, builds the web screen once with JavaScript on and the shared
 * WebClient, then loads the "url" argument or returns to the last default page. WebClient reports
 * page start and page finish back to the panel, which toggles the activity's unused flag and the
 * progress indicator. It also hands any link whose scheme is not http or https to other apps.
 */
package com.welvelia.android.homescope.view.screen;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.view.screen2.WebViewScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialized webview panel.
 * 
 */
public class WebPanel extends BaseScreen {

    /**
     * Slf4j Logger
     */
    private static final Logger logger = LoggerFactory
            .getLogger(WebPanel.class);
    

    /**
     * One client instance is reused for every screen this panel builds, and it calls back into
     * this panel's onPageLoadStarted and onPageLoadFinished.
     */
    protected final WebViewClient webViewClient = new WebClient();
    
    public WebPanel(final ActivityController controller) {
        super(controller, null);
    }
    
    @Override
	public PageHost.PageLayout getLayoutFor(final String pagePath, final Bundle viewArgs) {
		return PageHost.PageLayout.OUTER;
	}
	
	@Override
	public void onDetached(ViewProvider screenProvider) {
		attachWebView((WebViewScreen) screenProvider);
	}
	
	public void attachWebView(final WebViewScreen screen) {
		super.onDetached(screen);
		screen.release();
	}
	
	/**
	 * Nulls the screen so the next build makes a new one, and clears the flag that
	 * onPageLoadStarted sets in case a load was still running.
	 */
	@Override
	public void onPageAction(final String pagePath) {
		super.onPageAction(pagePath);
		screen = null;
		((Domwatch) activity).setUnusedFlag(false);
	}
	
	@Override
	public int getTitleRes(final String pagePath) {
		return -1;
	}
	
	@Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, final String pagePath, final Bundle viewArgs) {
		return createWebView(inflater, container, pagePath, viewArgs);
	}

	/**
     * Create web view if not already done
     *
     */
    public WebViewScreen createWebView(LayoutInflater inflater, ViewGroup container, final String pagePath, final Bundle viewArgs) {
        super.buildScreen(inflater, container, pagePath, viewArgs);
        ((Domwatch) activity).setActionBarVisible(false);

        final BaseToolbarManager tdr = obtainDelegate(pagePath, viewArgs);
        // An exception anywhere in this block ends it quietly; the method still returns whatever
        // screen is set, which may be null.
        try {
            if (screen == null) {
                screen = new WebViewScreen(activity, inflater, container, tdr);
                ((WebViewScreen) screen).setWebViewClient(webViewClient);
                ((WebViewScreen) screen).setJavaScriptEnabled(true);
            }
            String url = null;
            if (viewArgs != null) {
                // A positive "ab" value is a string resource: it becomes the toolbar title and the
                // toolbar is shown. A value of 0, or a missing key, hides the toolbar.
                int titleRes = viewArgs.getInt("ab", 0);
                if (titleRes > 0) {
                    tdr.setVisibility(View.VISIBLE);
                    tdr.setTitleRes(titleRes);
                } else {
                    tdr.setVisibility(View.GONE);
                }
                
                url = viewArgs.getString("url");
            }
            // Web data is cleared before every load. With no "url" argument the page is left
            // instead.
            if (url != null) {
                ((WebViewScreen) screen).clearWebData();
                ((WebViewScreen) screen).loadUrl(url);
            }
            else {
            	getNavigator().resumeLastDefault();
            }
        }
        catch (final Exception e) {}
        
        return (WebViewScreen) screen;
    }
    
    /**
     * Sets the activity's unused flag while a page loads. Progress is shown only when a screen
     * exists, because the client can call back after onPageAction has nulled it.
     */
    final void onPageLoadStarted() {
    	((Domwatch) activity).setUnusedFlag(true);
    	if (screen != null) {
    		((WebViewScreen) screen).setProgressVisible(true);
    	}
    }
    
    /**
     * Reverses onPageLoadStarted: the flag is cleared and progress is hidden when a screen exists.
     */
    final void onPageLoadFinished() {
    	((Domwatch) activity).setUnusedFlag(false);
    	if (screen != null) {
    		((WebViewScreen) screen).setProgressVisible(false);
    	}
    }
    
    @Override
    public String[] getPermissions() {
        return new String[] { "/web" };
    }
    
    
    /**
     * Classe gérant l'affichage des pages <code>WebView</code>.
     * 
     */
    final class WebClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            onPageLoadFinished();
        }

        @Override
        public void onPageStarted(final WebView view, final String url,
                final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            onPageLoadStarted();
        }

        @Override
        public void onReceivedError(final WebView view,
                final int errorCode, final String description,
                final String failingUrl) {
            super.onReceivedError(view, errorCode, description,
                    failingUrl);

        }

        /**
         * Any scheme other than http or https leaves this page and is offered to other apps
         * through ACTION_VIEW. Examples are "tel:123", whose scheme is "tel", or a string with no
         * scheme, whose scheme is null. The page is left before the intent starts, so it is left
         * even when no app is found, and true is returned in that case too, so the web view never
         * loads such a link. http and https links get the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view,
                final String url) {
            boolean b = false;
            
            final Uri url_parser = Uri.parse(url);
            final String proto = url_parser.getScheme();
            if (!"http".equals(proto) && !"https".equals(proto)) {
                try {
                	getNavigator().resumeLastDefault();
                    final Intent view_intent = new Intent(Intent.ACTION_VIEW, url_parser);
                    activity.startActivity(view_intent);
                }
                catch (ActivityNotFoundException e) {}
                b = true;
            }
            else {
                b = super.shouldOverrideUrlLoading(view, url);
            }
             
            return b;
            
        }
    }
}
