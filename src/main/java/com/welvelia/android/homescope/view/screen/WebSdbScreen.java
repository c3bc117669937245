/*
 * Hosts a web login page in a WebViewScreen and finishes the login inside the app. A build loads
 * the "url" argument, and the page shows progress while loading. A navigation to
 * CheckCodeClient.BASE_URL whose "state" parameter equals the one in the loaded url hands the
 * returned "code" to SdbWebLauncher. When the launcher closes, the home session starts, the
 * navigation stack is cleared and the home route opens; when it fails, the login page is loaded
 * again. Other schemes are opened in another app, and failed loads of the login url show a message
 * on the "/theme/start" page. The pendingUrl field is shared by the build, the redirect check, the
 * error dialog and the launcher callbacks.
 */
package com.welvelia.android.homescope.view.screen;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.c.navigation.NavigationStack;
import com.welvelia.android.common.error.AppException;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.web.SdbWebLauncher;
import com.welvelia.android.homescope.web.WebLauncher;
import com.welvelia.android.homescope.task.remote.CheckCodeClient;
import com.welvelia.android.homescope.view.screen2.WebViewScreen;
import com.welvelia.android.navigation.SplashScreenConfig;
import com.welvelia.android.theme.common.ThemeHost;
import com.welvelia.android.theme.helper.ThemeUtils;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import pt.meo.android.smarthome.R;

public class WebSdbScreen extends BaseScreen {
    @SuppressWarnings("unused")
    private static final org.slf4j.Logger logger =  org.slf4j.LoggerFactory.getLogger(WebSdbScreen.class);


    /**
     * The url from the last build's arguments, used to reload the login and as the source of the
     * expected state. Null args keep the old value, while args without "url" set it to null.
     */
    private String pendingUrl =  null;


    /**
     * Created in the constructor, dismissed and nulled in onPageAction, and created again when a
     * redirect needs it.
     */
    protected SimpleProgressDialog errorDialog =  null;

    public WebSdbScreen(ActivityController host) {
        // No arguments are passed up, so the url arrives only through buildScreen.
        super(host, null);
        createErrorDialog();
    }

    /**
     * Returns true for any url starting with BASE_URL, even when states differ or no login is
     * pending, so the WebView never loads the redirect itself. For a loaded url with state=abc, a
     * redirect with state=abc and an empty code shows the error dialog, while state=xyz is dropped
     * silently.
     */
    private boolean handleOAuthRedirect(Uri uri){
        boolean handled = false;

        if((uri != null) && uri.toString().startsWith(CheckCodeClient.BASE_URL)){
            handled =   true;
            if(pendingUrl != null){
                final String    resultState =    uri.getQueryParameter("state");
                final String    requestState =   Uri.parse(pendingUrl).getQueryParameter("state");

                // A loaded url without a state parameter never matches, so its redirects are
                // ignored.
                if((requestState != null) && requestState.equals(resultState)){
                    final String    code        =   uri.getQueryParameter("code");

                    if(TextUtils.isEmpty(code)){
                        if(errorDialog == null){
                            createErrorDialog();
                        }
                        errorDialog.show();
                    }
                    else{
                        final WebLauncher   launcher =  ((HomescopeApplication)app).getWebLauncher();

                        // The code is passed on only when the application's launcher is an
                        // SdbWebLauncher; otherwise it is dropped.
                        if(launcher instanceof SdbWebLauncher){
                            ((SdbWebLauncher) launcher).loadUrl(code, new SdbWebLauncher.Listener() {
                                @Override
                                public void onClose() {
                                    ((HomescopeApplication)app).getHomeSessionManager().start();
                                    final NavigationStack   stack = app.getNavigationStack();
                                    if(stack != null){
                                        stack.clear();
                                    }
                                    // Tablets and Google TV go to "/tablet/home", phones to
                                    // "/wheel".
                                    if(ThemeUtils.isTablet(app) || ThemeUtils.isGoogleTv(app)){
                                        getNavigator().navigate("/tablet/home");
                                    }
                                    else{
                                        getNavigator().navigate("/wheel");
                                    }
                                }

                                @Override
                                public void onError(AppException exception) {
                                    ((WebViewScreen)screen).clearWebData();
                                    ((WebViewScreen)screen).loadUrl(pendingUrl);
                                    if(exception != null) {
                                        ((Domwatch) activity).showError(exception);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
        return handled;
    }


    private void createErrorDialog(){
        errorDialog =   new SimpleProgressDialog(activity);
        errorDialog.setTitle(R.string.error_title);
        errorDialog.setMessage(R.string.error_service_indisponible);
        errorDialog.setCancelable(false);
        // The negative button gets 0 and null, so only OK carries an action.
        errorDialog.setNegativeButton(0, null);
        errorDialog.setPositiveButton(R.string.theme_btn_ok,  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                // OK restarts the login only when a view still exists.
                if(screen != null){
                    ((WebViewScreen)screen).clearWebData();
                    ((WebViewScreen)screen).loadUrl(pendingUrl);
                }
            }
        });
    }


    @Override
    public void onDetached(ViewProvider delegate){
        onAttachWebSdbScreen((WebViewScreen)delegate);
    }


    @Override
    public PageHost.PageLayout getLayoutFor(String pageName, Bundle pageArgs) {
        // Every page of this controller uses the OUTER layout.
        return PageHost.PageLayout.OUTER;
    }

    public void  onAttachWebSdbScreen(WebViewScreen delegate){
        super.onDetached(delegate);
        delegate.release();
    }


    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);

        // Dropping the view, removing the dialog and clearing the setUnusedFlag flag mean a load
        // still in progress cannot leave the flag set after leaving.
        screen = null;

        if(errorDialog != null){
            errorDialog.dismiss();
            errorDialog = null;
        }

        ((Domwatch)activity).setUnusedFlag(false);


    }



    @Override
    public int getTitleRes(String pageKey){
        // -1 here, where the base default is 0.
        return -1;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String pageKey, Bundle args) {
        return inflateSdbView(inflater, container, pageKey, args);
    }


    /**
     * One client per controller, set again on every new view.
     */
    protected final WebViewClient   webViewClient =  new SdbWebViewClient();

    final class SdbWebViewClient extends WebViewClient {

        private void showLoadError(WebView view, String myUrl, String otherUrl){
            // Errors are ignored while the activity is finishing or without a view, and also when
            // the failing url is not the pending login url, so a failed subresource or other page
            // reports nothing; with no pending url every failure is reported.
            if(host.getActivity().isFinishing() || (view == null)
                    || ((myUrl != null) && !myUrl.equals(otherUrl))){
                return;
            }

            if(host instanceof ThemeHost){
                // The page found for "/theme/start" is cast to SplashScreenConfig, and the message
                // is skipped when that page is not found or the host is not a ThemeHost.
                final SplashScreenConfig pageConfig = (SplashScreenConfig)((ThemeHost)host).getHelper().findScreen("/theme/start");
                if(pageConfig != null){
                    pageConfig.showMessage(activity.getString(R.string.error_title), activity.getString(R.string.theme_account_error_unavailable_service), 0, R.string.application_manager_btn_quit, null, true);
                }
            }
            // Loads an empty document so the broken page is not left on screen.
            view.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Progress is hidden when any page finishes and shown again in onPageStarted.
            hideLoading();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showLoading();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            hideLoading();

            showLoadError(view, pendingUrl, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            hideLoading();

            // The request-based callback exists from API 23; like the older one it hides progress
            // and checks the request url against the pending url.
            showLoadError(view, pendingUrl, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final Uri uri = Uri.parse(url);
            final String scheme = uri.getScheme();

            // http and https go through the redirect check; a handled redirect returns true so the
            // WebView does not load it, and anything else gets the default handling.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                if (!handleOAuthRedirect(uri)) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            } else {
                try {
                    // For other schemes the navigator first returns to the last default page, then
                    // an ACTION_VIEW intent opens the link; true is returned even when no app can
                    // handle it.
                    getNavigator().resumeLastDefault();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return true;
                }
            }
        }
    }


    public  WebViewScreen   inflateSdbView(LayoutInflater inflater, ViewGroup container, String pageKey, Bundle args){
        super.buildScreen(inflater, container, pageKey, args);
        // A toolbar delegate is obtained on every build, even when the view is reused.
        final BaseToolbarManager    layoutDelegate =    obtainDelegate(pageKey, args);
        if(screen == null){
            screen = new WebViewScreen(activity, inflater, container, layoutDelegate);
            ((WebViewScreen)screen).setWebViewClient(webViewClient);
            ((WebViewScreen)screen).setJavaScriptEnabled(true);
        }


        // An AppException passed under "ex" is shown as the page opens.
        if(args != null){
            if(args.containsKey("ex")){
                final AppException     e = (AppException)args.getSerializable("ex");
                if(e != null){
                    ((Domwatch)activity).showError(e);
                }
            }
            pendingUrl =    args.getString("url");
        }


        // With a url the old web data is cleared and the page loaded; without one the navigator
        // goes back to the last default page.
        if(pendingUrl != null){
            ((WebViewScreen)screen).clearWebData();
            ((WebViewScreen)screen).loadUrl(pendingUrl);
        }
        else{
            getNavigator().resumeLastDefault();
        }
        // The toolbar and action bar are both hidden while this page is shown.
        layoutDelegate.setVisibility(View.GONE);
        ((Domwatch)activity).setActionBarVisible(false);

        return (WebViewScreen)screen;
    }

    @Override
    public void onPageDestroyed(){
        // Besides dismissing a showing dialog, destroying the page marks the settings store as not
        // logged in before the base teardown.
        if(errorDialog != null){
            if(errorDialog.isShowing()){
                errorDialog.dismiss();
            }
        }
        
        ((HomescopeApplication)app).getSettingsStore().setLogged(false);
        
        super.onPageDestroyed();
    }


    /**
     * The activity flag is set even when no view exists; only the progress indicator needs the
     * view.
     */
    final void  showLoading(){
        ((Domwatch)activity).setUnusedFlag(true);
        if(screen != null) {
            ((WebViewScreen)screen).setProgressVisible(true);
        }
    }

    /**
     * Called from the finish and error callbacks; like showLoading it changes the flag even
     * without a view.
     */
    final  void  hideLoading(){
        ((Domwatch)activity).setUnusedFlag(false);
        if(screen != null){
            ((WebViewScreen)screen).setProgressVisible(false);
        }
    }

    @Override
    public String[] getPermissions() {
        // One entry, the page key this controller answers to.
        String[] strings = new String[1];
        strings[0]="/web_sdb";
        return strings;
    }
}
