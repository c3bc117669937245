/*
 * Stands for: the web sign-in page the app opens in its WebView (WebSdbScreen, loaded from
 * CheckCodeClient.buildIdentifier()). It recognises the page request by what the app reads in
 * plain: a GET carrying a "state" parameter and a parameter whose value is an http(s) address
 * (the address to come back to). It answers with a redirect to that address carrying "code" (issued
 * by the gateway stand-in, which the app then exchanges through checkcode) and the same "state".
 *
 * failNext(): the next sign-in comes back without a code (the app shows its error dialog);
 * wrongStateNext(): the next one comes back with another state (the app ignores it).
 */
package stubs;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class SignInPage implements ProxyServer.StandIn {

    private final GatewayServer gateway;
    private volatile boolean failNext;
    private volatile boolean wrongStateNext;
    public final AtomicInteger hits = new AtomicInteger();

    SignInPage(GatewayServer gateway) {
        this.gateway = gateway;
    }

    public void failNext() {
        failNext = true;
    }

    public void wrongStateNext() {
        wrongStateNext = true;
    }

    @Override
    public String name() {
        return "sign-in";
    }

    @Override
    public Http.Response serve(Http.Request r) {
        if (!r.isGet()) {
            return null;
        }
        String state = r.param("state");
        String back = null;
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String v = e.getValue();
            if (v.startsWith("http://") || v.startsWith("https://")) {
                back = v;
            }
        }
        if (state == null || back == null) {
            return null;
        }
        hits.incrementAndGet();
        ProxyServer.log("sign-in page");
        String code = "";
        if (failNext) {
            failNext = false;
        } else {
            code = gateway.issueCode();
        }
        if (wrongStateNext) {
            wrongStateNext = false;
            state = state + "x";
        }
        String sep = back.contains("?") ? "&" : "?";
        return Http.Response.redirect(back + sep + "code=" + Http.encode(code) + "&state=" + Http.encode(state));
    }
}
