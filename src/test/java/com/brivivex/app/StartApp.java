/*
 * Drives the app under Robolectric. start() sets up the fake device (WebView package,
 * picture-in-picture feature, one AVC and one AAC decoder) and then launches MainActivity. Page
 * stands in for the web page: call() posts messages into the bridge, and the bridge's answers
 * reach sendResponseMessage, which records them in seen. idle() advances the main looper and turns
 * each new window.Capacitor.triggerEvent evaluation into a recorded window event; await() idles
 * until something in seen matches and takes it out. start() must run before anything else, because
 * the bridge, the page and the controller are set there.
 */
package com.brivivex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.lifecycle.Lifecycle;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start: launches MainActivity through Robolectric as a launcher does, then plays the
 * page and the device from -Dcalls=FILE (one JSON object a line) and prints each resolve, reject,
 * plugin event and window event as a JSON line. The tests start the app through it too.
 * Run: mvn -q test -Dtest=StartApp -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Replaced on every launch(), so after relaunch() they refer to the new activity and its
     * bridge.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Bridge bridge;
    Page page;
    /** Responses, plugin events and window events, in arrival order. */
    final List<JSObject> seen = new ArrayList<>();
    /**
     * Set only by run(); tests that use this class as a helper record without printing.
     */
    private boolean print;
    /**
     * Never reset, so callback ids stay unique across relaunches: the first call gets "cb1".
     */
    private int ids;
    /**
     * The last evaluated script string seen; idle() compares by identity to spot a new evaluation.
     */
    private String lastJs;

    /** Plays the page: its messages go in as the page's do, the answers come back here. */
    class Page extends MessageHandler {
        /**
         * Reads the outer bridge field, so a Page can only be built after launch() has set it.
         */
        Page() {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
            try {
                JSObject o = new JSObject();
                o.put("callbackId", call.getCallbackId());
                o.put("pluginId", call.getPluginId());
                o.put("methodName", call.getMethodName());
                o.put("success", error == null);
                if (error != null) o.put("error", new JSObject(error.toString()));
                else if (ok != null) o.put("data", new JSObject(ok.toString()));
                record(o);
            } catch (Exception e) {
                // Wrapped because the override cannot throw checked JSON exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /** The device's part, then MainActivity launched as the launcher does. */
    void start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        // Robolectric then reports this package and version as the system WebView to code that
        // asks for it.
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // Clears media3's cached decoder list, so the codecs added next are seen rather than a
        // list cached earlier in the same JVM.
        MediaCodecUtil.clearDecoderInfoCache();
        addDecoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080));
        addDecoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2));
        launch();
    }

    private void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        page = new Page();
        // Seeded with whatever the boot evaluated, so idle() does not report it as a new event.
        lastJs = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    /** Launches the app again: the activity goes away as the lifecycle does, a new one boots. */
    void relaunch() {
        // Steps down only from states the activity has reached, so no step is taken twice. A
        // stopped activity (CREATED) is only destroyed; a destroyed one gets none of the three
        // steps.
        Lifecycle.State state = activity.getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop();
        if (state.isAtLeast(Lifecycle.State.CREATED)) controller.destroy();
        launch();
    }

    private static void addDecoder(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        // For example "video/avc" gives the codec name "decoder.video.avc".
        String name = "decoder." + mime.replace('/', '.');
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        if (mime.startsWith("video/")) {
            // Every profile listed is declared at AVC level 5.1.
            int level = CodecProfileLevel.AVCLevel51;
            caps.setProfileLevels(new CodecProfileLevel[] {
                    profile(CodecProfileLevel.AVCProfileBaseline, level),
                    profile(CodecProfileLevel.AVCProfileConstrainedBaseline, level),
                    profile(CodecProfileLevel.AVCProfileMain, level),
                    profile(CodecProfileLevel.AVCProfileHigh, level)});
            caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        // Adds the codec to the codec list. The behaviour registered next uses the same name;
        // there, with 13 bytes remaining, 13 & ~7 is 8, so the limit drops to position + 8 and 5
        // bytes are never copied.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name).setCapabilities(caps.build()).build());
        // Copies input to output, cut to whole PCM frames (8 bytes: up to 4 channels of 16 bits),
        // since the audio sink reads its output in frames.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64000, 64000,
                (in, out) -> out.put(in.limit(in.position() + (in.remaining() & ~7)))));
    }

    private static CodecProfileLevel profile(int profile, int level) {
        CodecProfileLevel p = new CodecProfileLevel();
        p.profile = profile;
        p.level = level;
        return p;
    }

    /** Sends a page message to the bridge; returns its callbackId. */
    String call(String pluginId, String methodName, JSObject options) {
        // Pre-increment, so the first id is "cb1".
        String id = "cb" + ++ids;
        JSObject message = new JSObject();
        message.put("callbackId", id);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        // A null options becomes an empty object, as the bridge expects an options key.
        message.put("options", options == null ? new JSObject() : options);
        // The answer does not arrive during this call; it comes later as the looper runs, which is
        // why await() idles.
        page.postMessage(message.toString());
        return id;
    }

    /** The page's addListener: each event comes back under the returned callbackId. */
    String listen(String pluginId, String eventName) {
        JSObject options = new JSObject();
        options.put("eventName", eventName);
        // Every event on the listener comes back under the same callbackId; await() removes each
        // match, so repeated awaits take successive events.
        return call(pluginId, "addListener", options);
    }

    /** Calls and waits for the answer: {success, data} or {success, error}. */
    JSObject await(String pluginId, String methodName, JSObject options) {
        String id = call(pluginId, methodName, options);
        // Takes the first recorded answer with this call's callbackId.
        return await(o -> id.equals(o.optString("callbackId")));
    }

    /** Lets time pass, in small steps, until something seen matches; at most 20 s. */
    JSObject await(Predicate<JSObject> match) {
        // 2000 steps of idle(10) give 20 s of looper time; real time is about 2 ms of sleep per
        // step plus the work done.
        for (int i = 0; i < 2000; i++) {
            // Locked because record() can run on threads other than the test's.
            synchronized (seen) {
                for (JSObject o : seen) {
                    if (match.test(o)) {
                        // Returning right after the removal leaves the loop before the iterator is
                        // used again. The removal means a later await cannot match the same entry.
                        seen.remove(o);
                        return o;
                    }
                }
            }
            idle(10);
        }
        throw new AssertionError("nothing matched in time");
    }

    void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            // Runs the main-looper tasks due within the next 10 ms of simulated time; the short
            // sleep lets background threads, such as HTTP work, make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            // A new evaluation (compared by identity, a repeat is a new string) sent to the page.
            if (js != lastJs && js != null && js.startsWith("window.Capacitor.triggerEvent(")) {
                windowEvent(js);
            }
            // Updated on every step, even when the script is no event, so each evaluation is
            // judged only once.
            lastJs = js;
        }
    }

    private void windowEvent(String js) {
        // Splits on either quote, into at most 5 parts. For triggerEvent("resize", "window",
        // {"w":1}), the parts are the prefix, resize, ", ", window and the rest, ', {"w":1})'. The
        // data is then the text between the first comma of the rest and its last ')', here
        // {"w":1}. A rest of just ")" has no comma, so no data is added. Events whose target is
        // not "window" are ignored.
        String[] parts = js.split("[\"']", 5);
        if (!"window".equals(parts[3])) return;
        JSObject o = new JSObject();
        o.put("windowEvent", parts[1]);
        int at = parts[4].indexOf(',');
        try {
            if (at >= 0) o.put("data", new JSONObject(parts[4].substring(at + 1, parts[4].lastIndexOf(')'))));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        record(o);
    }

    private void record(JSObject o) {
        synchronized (seen) {
            seen.add(o);
        }
        if (print) System.out.println(o);
    }

    void key(int code) {
        // A full press: down then up, then a short idle so the handlers posted by the key run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(10);
    }

    /** Presses the PiP window's button: 1 back, 2 play/pause, 3 forward; sends what it sends. */
    void pipButton(int cmd) throws PendingIntent.CanceledException {
        // The plugin's button intent, found as the system keeps it: by request code and action.
        Intent button = new Intent("example.player.PIP_CONTROL").setPackage(activity.getPackageName());
        // FLAG_NO_CREATE returns the pending intent the plugin has already made, matched by
        // request code and by the intent's action and package, or null if there is none.
        PendingIntent pi = PendingIntent.getBroadcast(activity, cmd, button,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi == null) throw new IllegalStateException("no PiP button " + cmd);
        pi.send();
        idle(10);
    }

    /** Hands the page's request to the WebView's client, as the WebView does; returns its answer. */
    JSObject fetch(JSObject request) throws Exception {
        // Calls the WebView client's shouldInterceptRequest directly with a request built from the
        // JSON. The method defaults to GET, and headers default to none.
        String url = request.getString("url");
        String method = request.optString("method", "GET");
        Map<String, String> headers = new HashMap<>();
        JSObject h = request.getJSObject("headers", new JSObject());
        for (Iterator<String> k = h.keys(); k.hasNext(); ) {
            String name = k.next();
            headers.put(name, h.getString(name));
        }
        WebResourceResponse r = shadowOf(bridge.getWebView()).getWebViewClient().shouldInterceptRequest(
                bridge.getWebView(), new WebResourceRequest() {
                    public Uri getUrl() {
                        return Uri.parse(url);
                    }

                    public boolean isForMainFrame() {
                        // Marks the request as a subresource, not a page load.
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
        JSObject o = new JSObject();
        o.put("fetch", url);
        // A null response means the client leaves the request to the WebView, reported as
        // default:true.
        if (r == null) return o.put("default", true);
        o.put("status", r.getStatusCode());
        o.put("mime", r.getMimeType());
        o.put("headers", new JSONObject(r.getResponseHeaders()));
        // Reads the whole response stream and decodes it as UTF-8.
        o.put("body", new String(r.getData().readAllBytes(), StandardCharsets.UTF_8));
        return o;
    }

    @Test
    public void run() throws Exception {
        print = true;
        start();
        // One action per non-blank line, chosen by the first key found in the order below, so a
        // line with both pluginId and key counts as a call. For example {"wait":500} idles 500 ms
        // and then the usual 50 ms more.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSObject in = new JSObject(line);
            if (in.has("pluginId")) {
                call(in.getString("pluginId"), in.getString("methodName"), in.getJSObject("options"));
            } else if (in.has("key")) {
                key(in.getInt("key"));
            } else if (in.has("leave")) {
                // Sends the user-leaving callback, as when the user leaves the app with Home.
                controller.userLeaving();
            } else if (in.has("pip")) {
                // Delivers a picture-in-picture change straight to the activity, with an empty
                // Configuration.
                activity.onPictureInPictureModeChanged(in.getBoolean("pip"), new Configuration());
            } else if (in.has("lifecycle")) {
                switch (in.getString("lifecycle")) {
                    case "pause": controller.pause(); break;
                    case "resume": controller.resume(); break;
                    case "stop": controller.stop(); break;
                    case "destroy": controller.destroy(); break;
                    default: throw new IllegalArgumentException(line);
                }
            } else if (in.has("relaunch")) {
                relaunch();
            } else if (in.has("pipButton")) {
                pipButton(in.getInt("pipButton"));
            } else if (in.has("fetch")) {
                // Printed at once and not added to seen, because fetch answers synchronously.
                System.out.println(fetch(in.getJSObject("fetch")));
            } else if (in.has("wait")) {
                idle(in.getLong("wait"));
            } else {
                throw new IllegalArgumentException(line);
            }
            // Lets the answers and events caused by this line come out before the next line is
            // played.
            idle(50);
        }
    }
}
