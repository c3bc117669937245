/*
 * Exercises PolicyWebViewClient's host rules directly, and the theme web page's fallback to
 * built-in assistance HTML through a full launch. Navigation decisions come from
 * shouldOverrideUrlLoading. For an internal host it returns false and starts nothing; for any
 * other host it returns true and opens an ACTION_VIEW intent outside. Sub-resources go through
 * shouldInterceptRequest, which returns null to let a load through or an HTML response carrying
 * the not-allowed message. An HTTP error on the page's own address makes the client load
 * AssistanceXmlHandler's help HTML in its place.
 */
package com.welvelia.android.theme.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.theme.settings.assistance.AssistanceXmlHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import pt.meo.android.smarthome.R;

/** The host policy of the theme's web pages and the built-in assistance page they fall back to. */
@RunWith(RobolectricTestRunner.class)
public class WebPagePolicyTest {

    @Rule
    public final AppRule appRule = new AppRule();

    /**
     * Builds the smallest WebResourceRequest the client needs: a main-frame GET with no headers,
     * no redirect and no gesture. Only the URL changes between calls.
     */
    private static WebResourceRequest get(final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void internalHostsStayInTheWebViewAndOthersOpenOutside() {
        Application context = RuntimeEnvironment.getApplication();
        PolicyWebViewClient client = new PolicyWebViewClient(context);
        WebView view = new WebView(context);

        // False means the WebView keeps the load itself. Here that holds for https on the portal
        // host and for plain http on the content host.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.portal.example/legal"));
        assertFalse(client.shouldOverrideUrlLoading(view, "http://cdn.content.example/page"));
        // No started activity confirms that internal hosts never open an outside app.
        assertNull(shadowOf(context).getNextStartedActivity());

        // plain http is internal only for the content host
        assertTrue(client.shouldOverrideUrlLoading(view, "http://www.portal.example/legal"));
        // Returning true handed the URL to an outside ACTION_VIEW intent carrying the same
        // address.
        Intent outside = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://www.portal.example/legal", outside.getDataString());
    }

    @Test
    public void resourcesOfOtherHostsAreAnsweredWithTheNotAllowedMessage() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        PolicyWebViewClient client = new PolicyWebViewClient(context);
        WebView view = new WebView(context);

        // Null means the request is not intercepted, so this image host's resources load normally.
        assertNull(client.shouldInterceptRequest(view, get("https://img.media.example/a.png")));
        WebResourceResponse blocked = client.shouldInterceptRequest(view, get("https://tracker.other.example/t.js"));
        assertNotNull(blocked);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = blocked.getData();
        // Reads the response stream one byte at a time until read returns -1, collecting the whole
        // body.
        for (int b; (b = in.read()) >= 0; ) {
            body.write(b);
        }
        // The body is theme_webview_content_not_allowed formatted with the blocked URL, decoded
        // here as UTF-8.
        assertEquals(context.getString(R.string.theme_webview_content_not_allowed, "https://tracker.other.example/t.js"),
                new String(body.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    public void aWebPageWhoseAddressFailsShowsTheBuiltInAssistance() {
        AppDriver app = AppDriver.launch();
        Bundle args = new Bundle();
        // The value under twvc_bks_u becomes the page's loaded address, and the value under ac_bst
        // is shown as its title text.
        args.putString("twvc_bks_u", "https://help.portal.example/missing");
        args.putString("ac_bst", "Assistance");
        ((HomescopeApplication) app.activity().getApplication()).getNavigator().navigate("/theme/webview", args);
        app.idle();
        assertEquals(Collections.singletonList("/theme/webview"), app.pagePaths());
        assertTrue(app.visibleTexts().contains("Assistance"));
        WebView webView = (WebView) app.find("theme_webview");
        assertEquals("https://help.portal.example/missing", shadowOf(webView).getLastLoadedUrl());

        // the host reports that the page itself failed
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, get("https://help.portal.example/missing"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        // After the 404 on the page's own address, the client replaced the content through
        // loadDataWithBaseURL with the assistance help HTML.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertEquals(AssistanceXmlHandler.getHelpHtml(app.activity()), html);
        assertTrue(html.startsWith("<html><head>"));
        assertTrue(html.contains(app.activity().getString(R.string.theme_assistance_default)));
    }
}
