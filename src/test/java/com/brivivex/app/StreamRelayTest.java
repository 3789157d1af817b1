package com.brivivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamRelayTest {

    private final StartApp app = new StartApp();
    private HttpServer server;
    private WebViewClient client;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            byte[] body = ("range=" + range).getBytes();
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(range == null ? 200 : 206, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        app.start();
        client = shadowOf(app.bridge.getWebView()).getWebViewClient();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void allowedStreamIsRelayedWithCorsAndRange() throws Exception {
        String url = url("/live/1.ts");
        assertEquals(true, allowStream(url, false).optBoolean("success"));
        WebResourceResponse r = get("GET", url, Map.of("Range", "bytes=0-3"));
        assertEquals(206, r.getStatusCode());
        assertEquals("video/mp2t", r.getMimeType());
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("range=bytes=0-3", new String(r.getData().readAllBytes()));
    }

    @Test
    public void hostAllowsItsOriginAndOtherRequestsTakeTheDefault() throws Exception {
        allowStream(url("/one.ts"), false);
        assertNull(get("GET", url("/two.ts"), Map.of()));
        assertNull(get("POST", url("/one.ts"), Map.of()));
        allowStream(url("/one.ts"), true);
        assertEquals(200, get("GET", url("/two.ts"), Map.of()).getStatusCode());
    }

    private JSObject allowStream(String url, boolean host) {
        JSObject o = new JSObject();
        o.put("url", url);
        o.put("host", host);
        return app.await("NativePlayer", "allowStream", o);
    }

    private WebResourceResponse get(String method, String url, Map<String, String> headers) {
        return client.shouldInterceptRequest(app.bridge.getWebView(), new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return method;
            }

            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
