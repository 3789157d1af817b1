/*
 * Checks the PortalList plugin's channels method against a local HTTP server started before each
 * test. Each call goes to the bridge through StartApp.await as a page message, and the test reads
 * back the plugin's resolve or reject. The server records the Cookie header it received and
 * answers by path: a channel list, a long HTML page, or an error. The tests cover the list trimmed
 * to string fields with a row count, the first 4096 characters of a non-JSON body, a 403 that
 * still resolves, and rejects for a refused connection and for a missing url.
 */
package com.brivivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalListPluginTest {

    /**
     * 5006 characters in all, so a body cut at 4096 differs from the whole and the test can tell
     * the two apart.
     */
    private static final String HTML = "<html>" + "x".repeat(5000);

    /**
     * Used as a helper, not as a runner: start() in the setup boots MainActivity, and every plugin
     * call goes through it.
     */
    private final StartApp app = new StartApp();
    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test after await has returned the
     * answer.
     */
    private String cookie;

    @Before
    public void start() throws Exception {
        // Port 0 makes the system pick a free port; url() reads that port back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            cookie = ex.getRequestHeaders().getFirst("Cookie");
            String path = ex.getRequestURI().getPath();
            // The list mixes a full channel, a non-object entry ("junk") and a channel with other
            // fields, so the test can see what the plugin keeps. Any path other than /list and
            // /html gets the error JSON.
            String body = path.equals("/list")
                    ? "{\"js\":{\"total\":3,\"data\":[{\"id\":7,\"name\":\"One\",\"number\":1.50,"
                            + "\"censored\":false,\"logo\":null,\"extra\":\"x\"},\"junk\","
                            + "{\"id\":\"8\",\"tv_genre_id\":[1],\"enable_tv_archive\":true}]},\"ok\":1}"
                    : path.equals("/html") ? HTML : "{\"error\":\"denied\"}";
            byte[] bytes = body.getBytes();
            // Only /error gets 403; any other path, even an unknown one that gets the error body,
            // is answered with 200.
            ex.sendResponseHeaders(path.equals("/error") ? 403 : 200, bytes.length);
            ex.getResponseBody().write(bytes);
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
    public void channelsComeBackTrimmed() throws Exception {
        JSObject headers = new JSObject();
        headers.put("Cookie", "mac=00:1A");
        // The resolved data holds the HTTP status, the row count and the reduced body as a string.
        JSObject data = channels(url("/list"), headers).getJSObject("data");
        assertEquals("mac=00:1A", cookie);
        assertEquals(200, data.getInt("status"));
        // Three entries were sent but the test expects 2 rows, since "junk" is not an object.
        assertEquals(2, data.getInt("rows"));
        // Expected values are all strings: 7 becomes "7", 1.50 keeps its written form "1.50", and
        // false and true become "0" and "1". The null logo, the unknown keys extra and
        // tv_genre_id, and total and ok are absent.
        assertEquals("{\"js\":{\"data\":[{\"id\":\"7\",\"name\":\"One\",\"number\":\"1.50\",\"censored\":\"0\"},"
                + "{\"id\":\"8\",\"enable_tv_archive\":\"1\"}]}}", data.getString("data"));
    }

    @Test
    public void otherBodiesComeBackAsTheirStartAndFailuresReject() throws Exception {
        JSObject html = channels(url("/html"), null).getJSObject("data");
        // A body that is not the list JSON comes back as its first 4096 characters, with no rows
        // key.
        assertEquals(HTML.substring(0, 4096), html.getString("data"));
        assertFalse(html.has("rows"));
        JSObject error = channels(url("/error"), null).getJSObject("data");
        // A non-2xx answer still resolves, with its status and its body as received.
        assertEquals(403, error.getInt("status"));
        assertEquals("{\"error\":\"denied\"}", error.getString("data"));
        int closed;
        // Binds a free port and closes it at once, so nothing listens there when the plugin
        // connects.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        JSObject refused = channels("http://127.0.0.1:" + closed + "/list", null);
        assertFalse(refused.optBoolean("success"));
        // The reject message starts with the exception's simple class name.
        assertTrue(refused.getJSObject("error").getString("message").startsWith("ConnectException"));
        assertEquals("url is required", channels(null, null).getJSObject("error").getString("message"));
    }

    private JSObject channels(String url, JSObject headers) throws Exception {
        JSObject o = new JSObject();
        // putOpt leaves out a key whose value is null, so channels(null, null) sends options with
        // neither url nor headers.
        o.putOpt("url", url);
        o.putOpt("headers", headers);
        return app.await("PortalList", "channels", o);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
