/*
 * Checks that a stream allowed through NativePlayer.allowStream is relayed by the WebView client.
 * The local server echoes the Range header it got as the body and answers 206 when a Range header
 * is present. A GET for an allowed URL, made through StartApp.fetch, comes back with the server's
 * status, content type and body plus a CORS header. Other paths and non-GET methods fall through
 * to the WebView's default loading, unless host is true, in which case another path on the same
 * host is relayed too.
 */
package com.brivivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamRelayTest {

    private final StartApp app = new StartApp();
    private HttpServer server;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Echoing the header lets the test see exactly which Range reached the server; a
            // missing one reads "range=null".
            byte[] body = ("range=" + range).getBytes();
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            // 206 only when a Range header arrived, so a relayed plain GET shows 200.
            ex.sendResponseHeaders(range == null ? 200 : 206, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        app.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void allowedStreamIsRelayedWithCorsAndRange() throws Exception {
        String url = url("/live/1.ts");
        assertEquals(true, allowStream(url, false).optBoolean("success"));
        JSObject r = get("GET", url, Map.of("Range", "bytes=0-3"));
        assertEquals(206, r.getInt("status"));
        assertEquals("video/mp2t", r.getString("mime"));
        assertEquals("*", r.getJSObject("headers").getString("Access-Control-Allow-Origin"));
        // The Range header passed through the relay unchanged.
        assertEquals("range=bytes=0-3", r.getString("body"));
    }

    @Test
    public void hostAllowsItsOriginAndOtherRequestsTakeTheDefault() throws Exception {
        allowStream(url("/one.ts"), false);
        // With host false, only the exact URL allowed is relayed; another path on the same host is
        // not.
        assertTrue(get("GET", url("/two.ts"), Map.of()).getBool("default"));
        // Even the allowed URL is left to the default when the method is POST.
        assertTrue(get("POST", url("/one.ts"), Map.of()).getBool("default"));
        allowStream(url("/one.ts"), true);
        // With host true, the other path is relayed; it gets 200 because no Range was sent.
        assertEquals(200, get("GET", url("/two.ts"), Map.of()).getInt("status"));
    }

    private JSObject allowStream(String url, boolean host) {
        JSObject o = new JSObject();
        o.put("url", url);
        o.put("host", host);
        return app.await("NativePlayer", "allowStream", o);
    }

    private JSObject get(String method, String url, Map<String, String> headers) throws Exception {
        return app.fetch(new JSObject().put("url", url).put("method", method).put("headers", new JSONObject(headers)));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
