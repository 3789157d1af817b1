/*
 * Drives the LiveUpdate plugin against a local HTTPS server and checks what it leaves on disk and
 * in two preference files. The tests cover install, which downloads a zip, checks its SHA-256 and
 * unpacks it under files/ota/<id>; confirm, which promotes the served trial; the boot audit, which
 * counts unconfirmed starts; and a watchdog that rolls back after a delay. The served map decides
 * what the server answers: serve() registers bytes under a path and returns their URL, while zip()
 * and sha() build a bundle and the checksum that install sends with it.
 */
package com.brivivex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdatePluginTest {

    private final StartApp app = new StartApp();
    private HttpsServer server;
    /**
     * Bodies keyed by request path; any path missing from this map is answered with 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * The folder bundles are unpacked into; it is set only after app.start(), because the activity
     * exists only then.
     */
    private File ota;

    @Before
    public void start() throws Exception {
        // One PKCS12 store from the test resources serves as both key and trust material, so the
        // server presents the certificate that the client side trusts.
        char[] pass = "testpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The device's part: it trusts the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 binds a free port, which serve() reads back when it builds each URL.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            byte[] body = served.get(ex.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body at all.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        app.start();
        ota = new File(app.activity.getFilesDir(), "ota");
    }

    @After
    public void stop() {
        // A delay of 0 frees the port at once, before the next test binds its own server.
        server.stop(0);
    }

    @Test
    public void installUnpacksTheBundleAndStagesTheTrial() throws Exception {
        // The nested js/app.js entry shows that install creates subfolders while unpacking.
        byte[] zip = zip("index.html", "<p>1", "js/app.js", "run()");
        assertEquals(true, install("v1.2", serve("/v1.zip", zip), sha(zip)).optBoolean("success"));
        File dir = new File(ota, "v1.2");
        assertEquals("run()", Files.readString(new File(dir, "js/app.js").toPath()));
        // serverBasePath now points at the unpacked folder, and the trial is recorded with zero
        // launches counted.
        assertEquals(dir.getAbsolutePath(), cap().getString("serverBasePath", null));
        assertEquals("v1.2", prefs().getString("trialId", null));
        assertEquals(0, prefs().getInt("trialLaunches", -1));
    }

    @Test
    public void installRejectsWithItsReasonAndKeepsThePreferences() throws Exception {
        byte[] good = zip("index.html", "<p>");
        String url = serve("/good.zip", good);
        // The pre-existing kept folder must survive every rejection, and the final listing proves
        // that no half-written bundle folder remains.
        new File(ota, "kept").mkdirs();
        Map<String, ?> before = prefs().getAll();
        Map<String, ?> capBefore = cap().getAll();
        // An id that is not a single plain folder name, or a URL that is not https, is rejected as
        // bad_request.
        assertRejected("bad_request", install("a/b", url, sha(good)));
        assertRejected("bad_request", install("..", url, sha(good)));
        assertRejected("bad_request", install("v2", url.replace("https:", "http:"), sha(good)));
        assertRejected("checksum", install("v2", url, sha(zip("index.html", "<b>"))));
        // A checksum mismatch on an id that already exists must still leave that existing folder
        // alone.
        assertRejected("checksum", install("kept", url, sha(zip("index.html", "<b>"))));
        // The entry ../kept/x would resolve outside the bundle's folder, so the whole bundle is
        // rejected.
        byte[] slip = zip("index.html", "<p>", "../kept/x", "x");
        assertRejected("bad entry", install("v2", serve("/slip.zip", slip), sha(slip)));
        byte[] bare = zip("app.js", "x");
        assertRejected("no index.html", install("v2", serve("/bare.zip", bare), sha(bare)));
        // Both preference files are compared whole, so no rejection may leave even a partial write
        // behind.
        assertEquals(before, prefs().getAll());
        assertEquals(capBefore, cap().getAll());
        assertArrayEquals(new String[] {"kept"}, ota.list());
    }

    @Test
    public void confirmPromotesTheServedTrialAndDeletesTheOthers() throws Exception {
        byte[] zip = zip("index.html", "<p>");
        install("v3", serve("/v3.zip", zip), sha(zip));
        // Still the built-in page: nothing to promote yet.
        app.await("LiveUpdate", "confirm", null);
        assertEquals("v3", prefs().getString("trialId", ""));
        // An extra bundle folder shows that a successful confirm deletes every bundle except the
        // promoted one.
        new File(ota, "old").mkdirs();
        // After a relaunch the trial is the page actually being served, so this time confirm
        // promotes it.
        app.relaunch();
        assertEquals(true, app.await("LiveUpdate", "confirm", null).optBoolean("success"));
        assertEquals(new File(ota, "v3").getAbsolutePath(), prefs().getString("goodPath", null));
        assertArrayEquals(new String[] {"v3"}, ota.list());
        assertEquals("{\"nativeApi\":2,\"activeId\":\"v3\",\"trial\":false,\"bad\":[]}", state());
    }

    @Test
    public void bootAuditRestoresTheGoodBundleOnTheThirdUnconfirmedStart() throws Exception {
        // stageTrial records zero launches; each relaunch counts one, so after two the trial is
        // still served with a count of 2, and the third relaunch restores g and marks t bad.
        String good = stageTrial();
        app.relaunch();
        app.relaunch();
        assertEquals(new File(ota, "t").getAbsolutePath(), app.bridge.getServerBasePath());
        assertEquals(2, prefs().getInt("trialLaunches", 0));
        app.relaunch();
        assertEquals(good, app.bridge.getServerBasePath());
        assertEquals("{\"nativeApi\":2,\"activeId\":\"g\",\"trial\":false,\"bad\":[\"t\"]}", state());
        // A trial whose bundle is gone is cancelled, not marked bad.
        prefs().edit().putString("trialId", "gone").apply();
        cap().edit().putString("serverBasePath", new File(ota, "gone").getPath()).apply();
        app.relaunch();
        // Cancelling clears activeId, while the bad list still holds only t.
        assertEquals("{\"nativeApi\":2,\"activeId\":\"\",\"trial\":false,\"bad\":[\"t\"]}", state());
    }

    @Test
    public void watchdogRollsBackATrialNotConfirmedIn25s() throws Exception {
        // After 24 s the trial still stands; at 25.5 s it has been rolled back in both the live
        // bridge and the stored serverBasePath.
        String good = stageTrial();
        app.relaunch();
        app.idle(24_000);
        assertEquals("t", prefs().getString("trialId", ""));
        app.idle(1_500);
        assertEquals(good, app.bridge.getServerBasePath());
        assertEquals(good, cap().getString("serverBasePath", null));
        assertEquals("{\"nativeApi\":2,\"activeId\":\"g\",\"trial\":false,\"bad\":[\"t\"]}", state());
    }

    /** A good bundle "g" and a trial "t" on disk, the trial stored as the next start's path. */
    private String stageTrial() throws Exception {
        for (String id : new String[] {"g", "t"}) {
            new File(ota, id).mkdirs();
            Files.writeString(new File(ota, id + "/index.html").toPath(), id);
        }
        String good = new File(ota, "g").getAbsolutePath();
        // goodPath and goodId are the rollback target, while activeId and trialId both name t with
        // no launches counted yet.
        prefs().edit().putString("goodPath", good).putString("goodId", "g")
                .putString("activeId", "t").putString("trialId", "t").putInt("trialLaunches", 0).apply();
        cap().edit().putString("serverBasePath", new File(ota, "t").getAbsolutePath()).apply();
        return good;
    }

    /**
     * Returns the plugin's state as JSON text, so tests can compare the whole object in one
     * assertion.
     */
    private String state() {
        return app.await("LiveUpdate", "state", null).getJSObject("data").toString();
    }

    /**
     * Returns the answer without asserting success, so callers can check rejections as well as
     * successful installs.
     */
    private JSObject install(String id, String url, String sha) {
        JSObject o = new JSObject();
        o.put("id", id);
        o.put("url", url);
        o.put("sha256", sha);
        return app.await("LiveUpdate", "install", o);
    }

    private static void assertRejected(String reason, JSObject answer) {
        assertFalse(answer.optBoolean("success"));
        // The reason for a rejection is carried as the error message.
        assertEquals(reason, answer.getJSObject("error").getString("message"));
    }

    private SharedPreferences prefs() {
        return app.activity.getSharedPreferences("LiveUpdate", 0);
    }

    private SharedPreferences cap() {
        // The preferences file that holds serverBasePath, which the tests read and write alongside
        // the plugin's own file.
        return app.activity.getSharedPreferences("CapWebViewSettings", 0);
    }

    private String serve(String path, byte[] body) {
        served.put(path, body);
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String sha(byte[] b) throws Exception {
        // Lowercase hex of the SHA-256 digest, the form that install receives as sha256.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    /**
     * Arguments alternate between entry name and entry text; for example, zip("index.html", "<p>")
     * yields one entry, and an odd count throws when the text of the last name is read.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndTexts[i]));
                z.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }
}
