/*
 * Builds an HttpURLConnection that never touches the network and always answers 200 with the given
 * text, so the parsers' fetch can run on it in tests.
 */
package com.welvelia.android.homescope.network;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A gateway reply for the parsers' tests: a connection that answers 200 with the given document. */
public final class GatewayAnswer {

    private GatewayAnswer() {
    }

    public static HttpURLConnection answer(String xml) throws Exception {
        return new HttpURLConnection(new URL("http://gateway.invalid/")) {
            @Override
            public int getResponseCode() {
                return 200;
            }

            @Override
            public InputStream getInputStream() {
                // A new stream on each call, encoded as UTF-8 to match the charset the tests pass.
                return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            }

            // connect, disconnect and usingProxy are abstract, so they get bodies that do nothing.
            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }
}
