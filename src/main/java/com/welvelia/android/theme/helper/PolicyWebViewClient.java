package com.welvelia.android.theme.helper;

import pt.meo.android.smarthome.R;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * WebViewClient de base appliquant des règles sur les URL
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class PolicyWebViewClient extends WebViewClient {
    /**
     * Logger
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(PolicyWebViewClient.class);

    /**
     * Interface de base du contrôle des Url autorisés ou non
     *
     * Cette interface permet de décider du comportement à apporter pour une Url donnée,
     * mais aussi de définir le retour à effectuer dans le cas où une URL ne doit pas être chargée.
     */
    public interface UrlPolicy {

        /**
         * Crée une réponse affichant un message indiquant que l'URL en commentaire n'est pas autorisée.
         *
         * @param context Le contexte permettant de créer la réponse
         * @param blockedUrl L'URL bloquée
         * @return Une réponse web correspondante au blocage de l'URL.
         */
        WebResourceResponse createBlockedResponse(Context context, Uri blockedUrl);

        /**
         * Détecte que l'URL en commentaire doit être géré localement
         * @param uri l'uri à analyser
         * @return true si l'URL correspond à un comportement fait localement
         */
        boolean handlesLocally(Uri uri);

        /**
         * Detecte un site interne
         * @param uri l'uri à analyser
         * @return true si c'est une URL interne
         */
        boolean isInternalHost(Uri uri);

        /**
         * Detecte qu'une URL est autorisé à l'interception (contrôle des contenus externes)
         * @param uri l'uri à analyser
         * @return true si la demande n'a pas besoin d'interception
         */
        boolean isAllowedForInterception(Uri uri);
    }

    /**
     * Implémentation de UrlPolicy servant de valeur par défaut dans le cas où il faut une valeur non null.
     */
    public static class DefaultUrlPolicy implements UrlPolicy {

        @Override
        public WebResourceResponse createBlockedResponse(Context context, Uri blockedUrl) {
            // The response body is the "not allowed" string formatted with the blocked URL.
            InputStream answer = new ByteArrayInputStream(context.getResources().getString(R.string.theme_webview_content_not_allowed, blockedUrl.toString()).getBytes());
            return new WebResourceResponse("text/css", "UTF-8", answer);
        }

        @Override
        public boolean handlesLocally(Uri uri) {
            return false;
        }

        @Override
        public boolean isInternalHost(Uri uri) {
            String host = uri.getHost();
            String scheme = uri.getScheme();
            return ((scheme.equalsIgnoreCase("https") && (host.endsWith(".portal.example") || host.endsWith(".lowcost.example") || host.endsWith(".content.example")))
                    || (scheme.equalsIgnoreCase("http") && (host.endsWith(".content.example"))));
        }

        @Override
        public boolean isAllowedForInterception(Uri uri) {
            String host = uri.getHost();
            String scheme = uri.getScheme();
            // Same hosts as isInternalHost, plus media.example over both schemes. A true result
            // lets the request load untouched.
            return ((scheme.equalsIgnoreCase("https") && (host.endsWith(".portal.example") || host.endsWith(".lowcost.example") || host.endsWith(".content.example") || host.endsWith(".media.example")))
                    || (scheme.equalsIgnoreCase("http") && (host.endsWith(".content.example") || host.endsWith(".media.example"))));
        }
    }

    /**
     * Contexte de l'objet
     */
    protected final Context   context;

    /**
     * Objet UrlPolicy lié
     */
    protected final UrlPolicy policy;

    /**
     * Constructeur avec Contexte
     *
     * @param context
     *            Contexte
     */
    public PolicyWebViewClient(Context context) {
        // Uses DefaultUrlPolicy, so the host rules above apply.
        this(context, new DefaultUrlPolicy());
    }

    /**
     * Constructeur
     *
     * @param context Le contexte
     * @param policy Un éventuellement objet UrlPolicy pouvant etre null
     */
    public PolicyWebViewClient(Context context, UrlPolicy policy) {
        this.context = context;
        // policy may be null. Interception and URL overriding then fall back to plain
        // WebViewClient behaviour.
        this.policy = policy;
    }

    // This and the following overrides only delegate to WebViewClient. Subclasses can override
    // them to hook each event.
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        super.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        super.onReceivedClientCertRequest(view, request);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null request or URL, or a null policy, lets the request through. Otherwise a
        // disallowed URL is answered with the policy's blocked response.
        Uri uri = (request != null ? request.getUrl() : null);
        return (policy != null && uri != null && !policy.isAllowedForInterception(uri) ? policy.createBlockedResponse(context, uri) : super.shouldInterceptRequest(view, request));
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Older-API variant applying the same rule to the raw URL string.
        return (url != null && policy != null && !policy.isAllowedForInterception(Uri.parse(url)) ? policy.createBlockedResponse(context, Uri.parse(url)) : super.shouldInterceptRequest(view, url));
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return super.shouldOverrideKeyEvent(view, event);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean consumed;
        Uri uri = (url != null ? Uri.parse(url) : null);
        // Decision order: local handling first, then non-internal hosts, which are opened
        // elsewhere. Both are consumed, so the WebView never loads them. Only internal hosts reach
        // the default behaviour.
        if (policy != null && uri != null && policy.handlesLocally(uri)) {
            // On consomme cette demande
            consumed = true;
        }
        else if (policy != null && uri != null && !policy.isInternalHost(uri)) {
            // URL externe : ouverture dans une autre application
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Needed because context need not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A failure such as no app handling the URL is swallowed. The URL is still
                // consumed, so nothing loads in the WebView.
                context.startActivity(intent);
            } catch (Exception e) {
                // Nothing to do
            }
            consumed = true;
        }
        else {
            consumed = super.shouldOverrideUrlLoading(view, url);
        }
        return consumed;
    }
}
