/*
 * Exercises the NativePlayer plugin's ExoPlayer and PlayerView against a local HTTP server that
 * serves HLS files from the /hls test resources, plus a generated live playlist whose window jumps
 * ahead. The server records every request's path and headers, and the tests read them under the
 * requests lock. PipSystem keeps the last PiP params so the buttons can be checked. Plugin events
 * are matched by the callbackId that app.listen returns, and drop() clears older ones so each wait
 * sees only newer events. The tests cover loading and settings, transport and track choice, errors
 * and live edges, and PiP with the activity lifecycle.
 */
package com.brivivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.Rational;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativePlayerPluginTest.PipSystem.class)
public class NativePlayerPluginTest {

    /** The device's part: the system keeps the PiP window's params it is handed. */
    @Implements(Activity.class)
    public static class PipSystem extends ShadowActivity {
        /**
         * Static, so it is shared across shadow instances; start() resets it, so one test's params
         * never reach the next.
         */
        static PictureInPictureParams params;

        @Implementation
        protected boolean enterPictureInPictureMode(PictureInPictureParams p) {
            params = p;
            // Still delegates to ShadowActivity, so isInPictureInPictureMode reports true
            // afterwards.
            return super.enterPictureInPictureMode(p);
        }

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams p) {
            // An update replaces the kept params without entering PiP, so tests always see the
            // latest buttons.
            params = p;
        }
    }

    private final StartApp app = new StartApp();
    /** Each request's path and headers, in arrival order. */
    private final List<String> paths = new ArrayList<>();
    /**
     * Appended on the server thread and read on the test thread, so both lists are touched only
     * while holding the requests lock.
     */
    private final List<Headers> requests = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        PipSystem.params = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            synchronized (requests) {
                paths.add(path);
                requests.add(ex.getRequestHeaders());
            }
            // A live playlist whose window jumps far ahead after the first two fetches.
            int seq = fetches("/live.m3u8") > 2 ? 100 : 0;
            // Every other path is read from the test resources, and a missing resource becomes a
            // 404.
            InputStream in = getClass().getResourceAsStream("/hls" + path);
            byte[] body = path.equals("/live.m3u8")
                    ? ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + seq
                            + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + seq / 100
                            + "\n#EXTINF:1,\nv0.ts\n#EXTINF:1,\nv1.ts\n#EXTINF:1,\nv2.ts\n")
                            .getBytes(StandardCharsets.UTF_8)
                    : in == null ? null : in.readAllBytes();
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JSONObject resolve(String method, JSObject options) throws Exception {
        JSObject answer = app.await("NativePlayer", method, options);
        assertTrue(answer.toString(), answer.getBool("success"));
        // Calls that resolve without data yield an empty object, so callers can always read from
        // the result.
        return answer.has("data") ? answer.getJSONObject("data") : new JSONObject();
    }

    /**
     * Waits for a message whose callbackId is the listener's id and whose data passes the check,
     * then returns that data.
     */
    private JSONObject event(String id, Predicate<JSONObject> data) {
        return app.await(o -> id.equals(o.optString("callbackId")) && data.test(o.optJSONObject("data")))
                .optJSONObject("data");
    }

    private long fetches(String path) {
        synchronized (requests) {
            return paths.stream().filter(path::equals).count();
        }
    }

    private boolean seen(String id) {
        synchronized (app.seen) {
            return app.seen.stream().anyMatch(o -> id.equals(o.optString("callbackId")));
        }
    }

    /**
     * Removes the earlier messages for an id, so a later event() or seen() sees only what arrives
     * afterwards.
     */
    private void drop(String id) {
        synchronized (app.seen) {
            app.seen.removeIf(o -> id.equals(o.optString("callbackId")));
        }
    }

    private JSObject load(String path) {
        return new JSObject().put("url", base + path).put("mime", "hls");
    }

    private PlayerView view() {
        // The PlayerView is the first child of the WebView's parent, below the WebView, which the
        // first test shows is the last child.
        return (PlayerView) ((ViewGroup) app.bridge.getWebView().getParent()).getChildAt(0);
    }

    private ExoPlayer player() {
        return (ExoPlayer) view().getPlayer();
    }

    /** The device's part: the surface a SurfaceView gets from the system on a device. */
    private void giveSurface() {
        // The proxy answers getSurface with a real Surface and null for every other method;
        // calling surfaceCreated on each registered callback hands that surface to whatever
        // listens on the view.
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> "getSurface".equals(m.getName()) ? surface : null);
        ShadowSurfaceView sv = Shadow.extract(view().getVideoSurfaceView());
        for (SurfaceHolder.Callback cb : sv.getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
    }

    @Test
    public void loadPlaysUnderThePageWithItsEventsHeadersAndEarlierSettings() throws Exception {
        // Before any load, the state holds only playing false.
        assertEquals("{\"playing\":false}", resolve("getState", null).toString());
        assertEquals("url required", app.await("NativePlayer", "load", new JSObject())
                .getJSObject("error").getString("message"));
        // These settings are made before any player exists, and later assertions show they are
        // applied to the player and view that load creates.
        resolve("setMaxVideoHeight", new JSObject().put("height", 360));
        resolve("setResizeMode", new JSObject().put("mode", "zoom").put("scale", 1.15));
        resolve("setSubtitleStyle", new JSObject().put("size", 0.08).put("background", false));
        resolve("setOrientation", new JSObject().put("mode", "landscape"));
        resolve("setImmersive", null);
        String state = app.listen("NativePlayer", "state");
        String time = app.listen("NativePlayer", "time");
        String tracks = app.listen("NativePlayer", "tracks");
        String size = app.listen("NativePlayer", "videoSize");
        resolve("load", load("master.m3u8").put("userAgent", "TestAgent/1")
                .put("headers", new JSObject().put("X-Token", "t1")));

        ViewGroup root = (ViewGroup) app.bridge.getWebView().getParent();
        // The WebView is the last child of the shared parent, so the page draws on top of the
        // video.
        assertEquals(root.getChildCount() - 1, root.indexOfChild(app.bridge.getWebView()));
        assertEquals(View.VISIBLE, view().getVisibility());
        giveSurface();
        event(state, d -> "buffering".equals(d.optString("state")));
        // The state listener sees buffering first and then ready while playing.
        event(state, d -> "ready".equals(d.optString("state")) && d.optBoolean("playing"));
        // Waits for a time tick that carries a bitrate and has moved past 0; the fixture's
        // duration is 3 s.
        JSONObject t = event(time, d -> d.has("bps") && d.optDouble("position") > 0);
        assertEquals(3.0, t.getDouble("duration"), 0);
        assertTrue(t.getDouble("buffered") >= t.getDouble("position"));
        assertFalse(t.getBoolean("live"));
        JSONObject tr = event(tracks, d -> d.optJSONArray("audio").length() > 0);
        // Track ids take the form group index, colon, track index within the group, as parsed
        // further down.
        assertTrue(tr.getJSONArray("audio").getJSONObject(0).getString("id").matches("\\d+:0"));
        assertEquals("en", tr.getJSONArray("text").getJSONObject(0).getString("language"));
        assertEquals("{\"width\":120,\"height\":90}", event(size, d -> d.optInt("width") > 0).toString());
        // Every request, whether for a playlist, a subtitle or a segment, carried the given
        // User-Agent and extra header.
        synchronized (requests) {
            assertTrue(paths.containsAll(List.of("/master.m3u8", "/video.m3u8", "/sub.vtt", "/v0.ts")));
            for (Headers h : requests) {
                assertEquals("TestAgent/1", h.getFirst("User-Agent"));
                assertEquals("t1", h.getFirst("X-Token"));
            }
        }

        // Settings made before the first load reach the new player and view; later ones at once.
        assertEquals(360, player().getTrackSelectionParameters().maxVideoHeight);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view().getResizeMode());
        // Zoom with a scale of 1.15 is applied as the view's scaleX.
        assertEquals(1.15f, view().getScaleX(), 1e-6);
        CaptionStyleCompat style = ReflectionHelpers.getField(view().getSubtitleView(), "style");
        assertEquals(Color.TRANSPARENT, style.backgroundColor);
        assertEquals(0.08f, (float) ReflectionHelpers.getField(view().getSubtitleView(), "defaultTextSize"), 1e-6);
        // Changing the mode to fill without a scale resets the view's scale to 1.
        resolve("setResizeMode", new JSObject().put("mode", "fill"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view().getResizeMode());
        assertEquals(1f, view().getScaleX(), 0);
        resolve("setSubtitleStyle", new JSObject().put("background", true));
        style = ReflectionHelpers.getField(view().getSubtitleView(), "style");
        assertEquals(0xC8000000, style.backgroundColor);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        WindowInsetsController bars = app.activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // Immersive mode hides the system bars and lets a swipe show them for a moment.
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        // on set to false asks for the system bars to be shown again.
        resolve("setImmersive", new JSObject().put("on", false));
        assertEquals(WindowInsets.Type.systemBars(), bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    }

    @Test
    public void transportAndTracksDriveThePlayerAndStopEndsTheTicks() throws Exception {
        String state = app.listen("NativePlayer", "state");
        String time = app.listen("NativePlayer", "time");
        // With autoplay off, the player becomes ready but stays paused at the requested 1.5 s.
        resolve("load", load("master.m3u8").put("startPosition", 1.5).put("autoplay", false));
        event(state, d -> "ready".equals(d.optString("state")));
        JSONObject st = resolve("getState", null);
        assertFalse(st.getBoolean("playing"));
        assertEquals(1.5, st.getDouble("position"), 0);
        assertEquals(3.0, st.getDouble("duration"), 0);

        JSONObject tracks = resolve("getTracks", null);
        String audio = tracks.getJSONArray("audio").getJSONObject(0).getString("id");
        JSONObject text = tracks.getJSONArray("text").getJSONObject(0);
        assertTrue(text.getBoolean("selected"));
        // A type with no id disables that whole track type.
        resolve("selectTrack", new JSObject().put("type", "text"));
        assertTrue(player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        // Giving the text id enables text again and overrides the choice to that track, and an id
        // alone selects the audio track.
        resolve("selectTrack", new JSObject().put("type", "text").put("id", text.getString("id")));
        resolve("selectTrack", new JSObject().put("id", audio));
        // An id naming group 9, which does not exist, is rejected.
        assertFalse(app.await("NativePlayer", "selectTrack", new JSObject().put("id", "9:0")).getBool("success"));
        TrackSelectionParameters p = player().getTrackSelectionParameters();
        assertFalse(p.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        List<Tracks.Group> groups = player().getCurrentTracks().getGroups();
        for (String id : new String[] {audio, text.getString("id")}) {
            // The first part of the id indexes getCurrentTracks' groups, and the override keeps
            // track index 0 of that group.
            Tracks.Group g = groups.get(Integer.parseInt(id.split(":")[0]));
            assertEquals(List.of(0), p.overrides.get(g.getMediaTrackGroup()).trackIndices);
        }
        assertEquals(C.TRACK_TYPE_AUDIO, groups.get(Integer.parseInt(audio.split(":")[0])).getType());

        resolve("play", null);
        assertTrue(resolve("getState", null).getBoolean("playing"));
        resolve("pause", null);
        assertFalse(resolve("getState", null).getBoolean("playing"));
        resolve("seekTo", new JSObject().put("position", 2.5));
        assertEquals(2.5, resolve("getState", null).getDouble("position"), 0);
        // The rate is clamped to 0.25 through 4, so 10 becomes 4 and 0 becomes 0.25.
        resolve("setRate", new JSObject().put("rate", 10));
        assertEquals(4f, player().getPlaybackParameters().speed, 0);
        resolve("setRate", new JSObject().put("rate", 0));
        assertEquals(0.25f, player().getPlaybackParameters().speed, 0);
        // The volume is clamped to 0 through 1, so 1.5 becomes 1 and -1 becomes 0.
        resolve("setVolume", new JSObject().put("volume", 1.5));
        assertEquals(1f, player().getVolume(), 0);
        resolve("setVolume", new JSObject().put("volume", -1));
        assertEquals(0f, player().getVolume(), 0);

        // Stop hides the view and clears the media items; after old ticks are dropped, more than a
        // second passes with no new time event.
        resolve("stop", null);
        assertEquals(View.INVISIBLE, view().getVisibility());
        assertEquals(0, player().getMediaItemCount());
        drop(time);
        app.idle(1100);
        assertFalse(seen(time));
    }

    @Test
    public void aFailingStreamSendsAnErrorAndALiveOneRejoinsTheEdge() throws Exception {
        String error = app.listen("NativePlayer", "error");
        String state = app.listen("NativePlayer", "state");
        resolve("load", load("missing.m3u8"));
        JSONObject e = event(error, d -> true);
        // The missing playlist returns 404, which ExoPlayer reports as
        // ERROR_CODE_IO_BAD_HTTP_STATUS with code 2004, classified as network.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", e.getString("code"));
        assertEquals(2004, e.getInt("error_code"));
        assertEquals("network", e.getString("kind"));
        assertTrue(e.getString("cause"), e.getString("cause").startsWith("InvalidResponseCodeException"));
        // play() from the error's idle state prepares again, which fails again.
        resolve("play", null);
        event(error, d -> d.optInt("error_code") == 2004);

        // Falling behind the live window sends no "error": playback starts again at the new window.
        resolve("load", load("live.m3u8"));
        // Polls in 10 ms steps, up to 1000 of them, until v0.ts has been fetched twice, which can
        // happen only after the playlist jumped to sequence 100.
        for (int i = 0; i < 1000 && fetches("/v0.ts") < 2; i++) app.idle(10);
        drop(state);
        event(state, d -> "ready".equals(d.optString("state")) && d.optBoolean("playing"));
        assertTrue(resolve("getState", null).getBoolean("live"));
        assertFalse(seen(error));
        // A live stream's PiP window has no seek buttons.
        assertTrue(resolve("enterPip", null).getBoolean("entered"));
        // A single action is left, since the seek buttons are dropped for live streams.
        assertEquals(1, PipSystem.params.getActions().size());
    }

    @Test
    public void pipShowsTheStreamWithItsButtonsAndTheLifecyclePausesAndReleases() throws Exception {
        String state = app.listen("NativePlayer", "state");
        String pip = app.listen("NativePlayer", "pip");
        String size = app.listen("NativePlayer", "videoSize");
        resolve("load", load("master.m3u8"));
        giveSurface();
        event(size, d -> d.optInt("width") > 0);
        event(state, d -> d.optBoolean("playing"));
        // Outside PiP, the activity's pause also pauses the player.
        app.controller.pause();
        assertFalse(player().getPlayWhenReady());
        app.controller.resume();
        resolve("play", null);

        app.controller.userLeaving();
        assertTrue(app.activity.isInPictureInPictureMode());
        // The 120 by 90 video gives a 4:3 aspect ratio for the PiP window.
        assertEquals(new Rational(4, 3), PipSystem.params.getAspectRatio());
        assertTrue(resolve("enterPip", null).getBoolean("entered"));
        List<RemoteAction> actions = PipSystem.params.getActions();
        assertEquals("[Back 10 seconds, Pause, Forward 10 seconds]",
                actions.stream().map(a -> a.getTitle().toString()).toList().toString());
        app.activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(event(pip, d -> true).getBoolean("active"));

        // The buttons' broadcasts: toggle (the buttons follow), back to 0, forward to the end.
        drop(state);
        // Button 2 is the middle toggle; after it pauses playback, its title switches to Play.
        app.pipButton(2);
        event(state, d -> !d.optBoolean("playing"));
        assertEquals("Play", PipSystem.params.getActions().get(1).getTitle().toString());
        app.pipButton(2);
        event(state, d -> d.optBoolean("playing"));
        // In PiP the activity's pause keeps playing; its stop pauses.
        app.controller.pause();
        assertTrue(resolve("getState", null).getBoolean("playing"));
        // Going back 10 s from a position of at most 3 s clamps near 0.
        app.pipButton(1);
        app.idle(20);
        assertTrue(resolve("getState", null).getDouble("position") < 0.2);
        app.controller.stop();
        assertFalse(resolve("getState", null).getBoolean("playing"));
        // Going forward 10 s clamps at the 3 s end of the stream.
        app.pipButton(3);
        app.idle(20);
        assertEquals(3.0, resolve("getState", null).getDouble("position"), 0.01);

        ExoPlayer old = player();
        Intent button = new Intent("example.player.PIP_CONTROL");
        // The receiver for the buttons' broadcast exists only while the activity is alive, and
        // destroy also releases the player.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(button));
        app.controller.destroy();
        assertTrue(old.isReleased());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(button));
        // The next start's load builds a new player.
        app.relaunch();
        resolve("load", load("master.m3u8"));
        assertNotSame(old, player());
        assertFalse(player().isReleased());
    }
}
