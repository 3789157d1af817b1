package com.brivivex.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RemoteAction;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.emoji2.text.p_2;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;

import b1.f_2;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import e0.t1;
import e0.u1_2;
import e0.v1_2;

import h1.h1_2;
import h1.r_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import k1.j_2;
import k1.k_2;

import org.json.JSONArray;

import p1.l_2;

import q0.c0_2;
import q0.d1_2;
import q0.e_2;
import q0.h0_2;
import q0.i0_2;
import q0.l0_2;
import q0.q_2;
import q0.r0_2;
import q0.s0_2;
import q0.t0_2;
import q0.t_2;
import q0.u0_2;
import q0.v_2;
import q0.w_2;
import q0.y0_2;
import q0.z0_2;

import s3.g0_2;
import s3.v0_2;

import t0.a_2;

import x0.a0_2;
import x0.b0_2;
import x0.o_2;
import x0.s_2;

import y0.x_2;

import z2.e0_2;

/**
 * Capacitor plugin "NativePlayer". It drives one ExoPlayer whose view sits beneath the bridge
 * WebView, and it reports "state", "time", "tracks", "videoSize", "error" and "pip" events to the
 * page. It also offers picture-in-picture controls, device information and a YouTube launcher.
 * Player work from plugin methods is posted with runOnUiThread, and the ticker uses a main-looper
 * handler.
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    /**
     * Every load() overwrites this, and handleOnDestroy never clears it.
     */
    static NativePlayerPlugin instance;

    /**
     * Used when load() passes no userAgent. allowStream has its own copy of the same literal as
     * its default, so the two must be edited together.
     */
    private static final String DEFAULT_UA =
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 " +
            "(KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";

    /**
     * There is one player per plugin. It is null before the first load() and after
     * handleOnDestroy, and each method that uses it checks for null first.
     */
    private ExoPlayer player;
    private e0_2 view;

    /**
     * This method and selectTrack both build from ep.D() and write back with ep.R.
     */
    private void applyMaxVideoHeight() {
        // Before the first load() there is nothing to apply. ensurePlayer calls this method again
        // once the player exists, so a height set earlier is still used.
        if (player == null) return;

        b0_2 ep = (b0_2) player;
        k_2 ts = ep.D();

        j_2 b = new j_2(ts);

        // A maxVideoHeight of 0 or less becomes Integer.MAX_VALUE. A value of 720 is passed
        // through as 720.
        int h = maxVideoHeight <= 0
                ? Integer.MAX_VALUE
                : maxVideoHeight;

        // b.a is always Integer.MAX_VALUE; only b.b follows maxVideoHeight.
        b.a = Integer.MAX_VALUE;
        b.b = h;

        ep.R(new k_2(b));
    }

    /**
     * These three values travel as the "cmd" extra. A missing extra reads as 0, which matches none
     * of them and is ignored.
     */
    private static final int PIP_BACK = 1;
    private static final int PIP_TOGGLE = 2;
    private static final int PIP_FORWARD = 3;
    /**
     * The same action string filters the receiver in load() and addresses the button intents in
     * pipAction, so the two must stay equal.
     */
    private static final String PIP_ACTION = "example.player.PIP_CONTROL";

    /**
     * This handler is on the main looper, so the ticker runs on the same thread as the
     * runOnUiThread tasks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True from startTicker until stopTicker. It stops the ticker from being posted twice.
     */
    private boolean ticking = false;

    private boolean pipReceiverOn = false;

    /**
     * Handles the PiP window buttons. Back and forward move 10 seconds. After any known command
     * the buttons are rebuilt so the toggle icon matches the new state.
     */
    private final BroadcastReceiver pipReceiver =
            new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (player == null) return;

            int cmd =
                    intent.getIntExtra("cmd", 0);

            // Back stops at 0: from 7000 ms it lands on 0, not on -3000.
            if (cmd == PIP_BACK) {

                ((e_2) player).i(
                        5,
                        Math.max(
                                0L,
                                ((b0_2) player).u()
                                        - 10000L
                        )
                );

            } else if (cmd == PIP_TOGGLE) {

                b0_2 impl = (b0_2) player;

                // This is the same g() that isPlaying() reads. When it is true, V(1, false) is
                // called as in pause(); when it is false, V(1, true) is called as in play().
                if (((e_2) player).g()) {

                    impl.Y();
                    impl.V(1, false);

                } else {

                    impl.Y();
                    impl.V(1, true);
                }

            } else if (cmd == PIP_FORWARD) {

                long d = ((b0_2) player).z();

                long v =
                        ((b0_2) player).u()
                                + 10000L;

                // Forward is capped at the duration only when a duration is known. At 95000 ms of
                // 100000 it lands on 100000. With a duration of 0, or the value timeObject reports
                // as -1, it moves the full 10 seconds.
                if (d > 0
                        && d !=
                                -9223372036854775807L
                ) {

                    v = Math.min(v, d);
                }

                ((e_2) player).i(5, v);

            } else {

                // An unknown cmd returns before refreshPipActions, so the buttons stay as they
                // are.
                return;
            }

            refreshPipActions();
        }
    };

    /**
     * This is a fraction of the subtitle view's height. On a 1080-pixel-tall view, 0.0533 gives
     * text about 58 pixels high.
     */
    private float subtitleSize = 0.0533f;

    /**
     * Chooses between a translucent box behind the text and a transparent background.
     */
    private boolean subtitleBox = true;

    /**
     * An unknown string is stored as given and behaves like "fit" in applyResizeMode.
     */
    private String resizeMode = "fit";

    /**
     * Always positive, because setResizeMode replaces a missing, zero or negative scale with 1.
     */
    private float resizeScale = 1f;

    private int maxVideoHeight = 0;

    /**
     * Only pushes resizeMode and resizeScale onto the current view. It returns early before the
     * first load(), and ensurePlayer calls it again after creating the view.
     */
    private void applyResizeMode() {

        if (view == null) return;

        // "zoom" maps to 4 and "fill" to 3. Anything else, including "fit" and any misspelt mode,
        // maps to 0.
        int mode =
                "zoom"
                        .equals(resizeMode)
                        ?
                        4
                        :
                        "fill"
                                .equals(
                                        resizeMode
                                )
                                ?
                                3
                                :
                                0;

        view.setResizeMode(mode);
        // The scale applies to the whole view around its centre. A scale above 1 pushes the
        // picture's edges off screen on top of whatever the resize mode does.
        view.setScaleX(resizeScale);
        view.setScaleY(resizeScale);
    }

    /**
     * Runs whenever the subtitle settings change and once when the view is created. With no view
     * or subtitle view it does nothing, and the stored fields are applied later.
     */
    private void applySubtitleStyle() {

        if (view == null) return;

        SubtitleView sv =
                view.getSubtitleView();

        if (sv == null) return;

        // With embedded styles off, the settings below take precedence over styling carried in the
        // subtitle stream.
        sv.setApplyEmbeddedStyles(false);

        sv.setFractionalTextSize(
                subtitleSize
        );

        // With the box on, the text sits on black at alpha 0xC8, which is 200 of 255 (about 78%
        // opaque). With the box off, the background is transparent.
        sv.setStyle(
                new z2.d_2(
                        Color.WHITE,
                        subtitleBox
                                ?
                                0xC8000000
                                :
                                Color.TRANSPARENT,
                        Color.TRANSPARENT,
                        subtitleBox
                                ?
                                0
                                :
                                2,
                        Color.BLACK,
                        null
                )
        );
    }
    /* ---------- bootstrap ---------- */

    @Override
    public void load() {
        instance = this;

        // PiP buttons (RemoteAction and PictureInPictureParams) need API 26. Below that no
        // receiver is registered and pipReceiverOn stays false.
        if (
                Build
                        .VERSION
                        .SDK_INT >=
                        Build
                                .VERSION_CODES
                                .O
        ) {

            IntentFilter f =
                    new IntentFilter(
                            PIP_ACTION
                    );

            // API 33 introduced the exported and not-exported flags for receivers registered at
            // runtime, which is why that level registers through a separate call.
            if (
                    Build
                            .VERSION
                            .SDK_INT >=
                            Build
                                    .VERSION_CODES
                                    .TIRAMISU
            ) {

                c0.a_2.s(
                        getContext(),
                        pipReceiver,
                        f
                );

            } else {

                // Registered without a Handler, so onReceive runs on the main thread, the same
                // thread the player is driven from elsewhere.
                getContext()
                        .registerReceiver(
                                pipReceiver,
                                f
                        );
            }

            // Lets handleOnDestroy skip unregistering when nothing was registered. Unregistering a
            // receiver that is not registered throws IllegalArgumentException.
            pipReceiverOn = true;
        }
    }

    /**
     * Tears everything down in a fixed order. The ticker stops first, so no "time" event is posted
     * during release. Then the receiver is unregistered, then the player is released. player is
     * set to null last, and after that the next load() builds a new player through ensurePlayer.
     */
    @Override
    public void handleOnDestroy() {

        stopTicker();
        // Together with the flag, the catch below keeps a repeated destroy from throwing on the
        // second unregister.
        if (pipReceiverOn) {
            try {
                getContext().unregisterReceiver(pipReceiver);
            } catch (
                    IllegalArgumentException ignored) {
            }

            pipReceiverOn = false;
        }

        if (player != null) {

            b0_2 impl = (b0_2) player;

            StringBuilder builder = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(impl)))
                    .append(" [AndroidXMedia3/1.6.1] [")
                    .append(t0.v_2.b)
                    .append("] [");

            String registeredModules;
            synchronized (q0.a0_2.class) {
                registeredModules = q0.a0_2.b;
            }
            a_2.s("ExoPlayerImpl", builder.append(registeredModules).append("]").toString());

            impl.Y();
            impl.B.c(false);
            impl.C.c(false);
            impl.D.c(false);

            x0.h0_2 internalPlayer = impl.l;
            boolean released;
            synchronized (internalPlayer) {
                // A playback thread that is no longer alive cannot take the request, so that case
                // counts as released without sending anything.
                if (!internalPlayer.H && internalPlayer.n.getThread().isAlive()) {
                    internalPlayer.l.e(7);
                    internalPlayer.w0(new h1.p_2(3, internalPlayer), internalPlayer.y);
                    released = internalPlayer.H;
                } else {
                    released = true;
                }
            }
            if (!released) {
                impl.m.e(10, new w2.z_2(3));
            }
            impl.m.d();
            impl.j.a.removeCallbacksAndMessages(null);

            // detach the analytics collector from the bandwidth meter
            l1.d_2 bandwidthMeter = impl.u;
            x_2 analytics = impl.s;
            CopyOnWriteArrayList meterListeners =
                    (CopyOnWriteArrayList) ((l1.g) bandwidthMeter).c.e;
            // CopyOnWriteArrayList iterates over a snapshot, so removing entries inside this loop
            // cannot throw ConcurrentModificationException. Every entry whose b is the analytics
            // collector is removed, not just the first.
            for (l1.c_2 entry : (CopyOnWriteArrayList<l1.c_2>) meterListeners) {
                if (entry.b == analytics) {
                    entry.c = true;
                    meterListeners.remove(entry);
                }
            }

            x0.z0_2 info = impl.j0;
            if (info.p) {
                impl.j0 = info.a();
            }
            x0.z0_2 idleInfo = b0_2.F(impl.j0, 1);
            impl.j0 = idleInfo;
            x0.z0_2 resetInfo = idleInfo.c(idleInfo.b);
            impl.j0 = resetInfo;
            resetInfo.q = resetInfo.s;
            impl.j0.r = 0L;

            x_2 collector = impl.s;
            t0.s_2 collectorHandler = collector.l;
            a_2.j(collectorHandler);
            collectorHandler.c(new androidx.activity.p_2(14, collector));

            impl.M();
            Surface surface = impl.T;
            if (surface != null) {
                surface.release();
                impl.T = null;
            }
            impl.d0 = s0.c_2.b;

            player = null;
        }
    }

    /**
     * Entering picture-in-picture pauses the activity while the video stays on screen. So playback
     * is stopped here only when the activity is not in PiP.
     */
    @Override
    public void handleOnPause() {

        if (player != null
                && !getActivity()
                        .isInPictureInPictureMode()) {

            b0_2 impl = (b0_2) player;
            impl.Y();
            impl.V(1, false);
        }
    }

    /**
     * There is no PiP check here. The activity also stops when the PiP window is closed or the app
     * goes fully into the background, and playback is stopped in every such case.
     */
    @Override
    public void handleOnStop() {

        if (player != null) {

            b0_2 impl = (b0_2) player;
            impl.Y();
            impl.V(1, false);
        }
    }

    /**
     * Returns false with no player. Otherwise it returns the same e_2.g() value that sendState
     * reports as "playing".
     */
    public boolean isPlaying() {

        return player != null && ((e_2) player).g();
    }

    /**
     * Builds the player, its view and their listeners only once. It returns at once when a player
     * already exists, so userAgent and headers take effect only on the first load() after start-up
     * or after handleOnDestroy. It must run on the main thread because it adds a view to the
     * WebView's parent.
     */
    private void ensurePlayer(
            String userAgent,
            Map<String, String> headers
    ) {

        f.k_2 activity =
                getActivity();

        if (player != null) return;

        k2.e_2 httpFactory =
                new k2.e_2(
                        1
                );

        // A null userAgent falls back to DEFAULT_UA. An empty string is kept as it is.
        httpFactory.i =
                userAgent == null
                        ?
                        DEFAULT_UA
                        :
                        userAgent;

        httpFactory.g = true;

        httpFactory.e = 15000;

        httpFactory.f = 20000;

        // A null or empty map leaves the factory's headers untouched. Otherwise the previous
        // entries are replaced as a whole, not merged.
        if (headers != null
                && !headers.isEmpty()) {

            a0.c_2 requestProperties =
                    (a0.c_2) httpFactory.h;

            synchronized (requestProperties) {
                requestProperties.g = null;
                ((HashMap) requestProperties.f).clear();
                ((HashMap) requestProperties.f).putAll(headers);
            }
        }

        f_2 props =
                new f_2();

        props.b = activity;

        props.c =
                new p_2(
                        activity,
                        1
                );

        props.a = true;

        o_2 builder =
            new o_2(
                activity,
                props
                );

        r_2 mediaSourceFactory =
                new r_2(
                        httpFactory,
                        new l_2()
                );

        // Every builder assignment below comes after the same a_2.i(!builder.v) check, and
        // builder.v is set to true only right before the player is built. A new builder field must
        // be assigned, with its own check, before the builder.v = true line.
        a_2.i(!builder.v);
        builder.d = new h1.p_2(1, mediaSourceFactory);

        q0.c_2 audioAttributes = new q0.c_2(3);
        a_2.i(!builder.v);
        builder.i = audioAttributes;
        builder.j = true;

        a_2.i(!builder.v);
        builder.k = true;

        a_2.i(!builder.v);
        builder.v = true;

        player = new b0_2(builder);

        // Reset for each new player so an estimate from an earlier player is never reported.
        // timeObject sends it only when it is above 0.
        bitrateEstimate = 0L;

        ((b0_2) player).s.j.a(
                new y0.c_2() {
                    @Override
                    public void onBandwidthEstimate(y0.a_2 t, int b, long s, long bps) {
                            bitrateEstimate = bps;
                    }
                }
        );

        view =
                new e0_2(
                        activity
                );

        // There is no built-in controller. All controls live in the web page above the view.
        view.setUseController(
                false
        );

        // The view is focusable neither normally nor in touch mode, so D-pad and remote keys keep
        // going to the WebView, which requests focus below.
        view.setFocusable(
                false
        );

        view.setFocusableInTouchMode(
                false
        );

        // Keeps the display awake while this view is visible in the window.
        view.setKeepScreenOn(
                true
        );

        // A black shutter and background keep the letterbox areas, and the gap before the first
        // frame, black instead of showing the root colour.
        view.setShutterBackgroundColor(
                Color.BLACK
        );

        view.setBackgroundColor(
                Color.BLACK
        );

        view.setPlayer(
                player
        );

        // Hidden until load() has a stream to show. stop() hides it again.
        view.setVisibility(
                View
                        .INVISIBLE
        );

        // These run after setPlayer so the stored subtitle, resize and height settings reach the
        // new view and player. Those settings may have been made before the first load().
        applySubtitleStyle();

        applyResizeMode();

        applyMaxVideoHeight();

        WebView web =
                getBridge()
                        .getWebView();

        ViewGroup root =
                (ViewGroup)
                        web.getParent();

        // Index 0 is drawn first, so the video sits beneath the WebView and the page's own
        // controls overlay it.
        root.addView(
                view,
                0,
                new ViewGroup
                        .LayoutParams(
                                ViewGroup
                                        .LayoutParams
                                        .MATCH_PARENT,
                                ViewGroup
                                        .LayoutParams
                                        .MATCH_PARENT
                        )
        );

        // keep WebView transparent so the native video underneath
        // can show through

        web.setBackgroundColor(
                Color.TRANSPARENT
        );

        // Opaque near-black, shown wherever neither the video view nor the page paints, for
        // example while the video view is invisible.
        root.setBackgroundColor(
                0xff0a0a0f
        );

        var tv =
                web;

        // Focus goes back to the WebView after the new view is added, so remote navigation
        // continues in the page.
        tv.requestFocus();

        ((b0_2) player).m.a(
                new l0_2() {

                    @Override
                    public void onPlaybackStateChanged(
                            int state
                    ) {

                        sendState();
                    }

                    @Override
                    public void onIsPlayingChanged(
                            boolean isPlaying
                    ) {

                        // A change in playing status also refreshes the PiP buttons, so the toggle
                        // offers Pause or Play to match.
                        sendState();
                        refreshPipActions();
                    }

                    @Override
                    public void onVideoSizeChanged(
                            d1_2 videoSize
                    ) {

                        JSObject o =
                                new JSObject();

                        o.put(
                                "width",
                                videoSize
                                        .a
                        );

                        o.put(
                                "height",
                                videoSize
                                        .b
                        );

                        notifyListeners(
                                "videoSize",
                                o
                        );
                    }

                    @Override
                    public void onTracksChanged(
                            z0_2 tracks
                    ) {

                        // The whole track list is rebuilt and sent each time, not just the
                        // changes.
                        notifyListeners(
                                "tracks",
                                tracksObject()
                        );
                    }

                    @Override
                    public void onPlayerError(
                            h0_2 error
                    ) {

                        // According to the name table below, 1002 is
                        // ERROR_CODE_BEHIND_LIVE_WINDOW. It is handled here and the handler
                        // returns early, so the page never gets an "error" event for it.
                        if (
                                error
                                        .e ==
                                        1002 &&
                                        player !=
                                                null
                        ) {

                            // fell behind the live window: jump back to the live edge
                            e_2 base =
                                    (e_2) player;

                            base.h(
                                    ((b0_2) base).t(),
                                    -9223372036854775807L,
                                    false
                            );

                            ((b0_2) player).J();

                            return;
                        }

                        JSObject o =
                                new JSObject();

                        int c =
                                error
                                        .e;

                        // Codes missing from the table come out as "custom error code" when they
                        // are 1000000 or above, and as "invalid error code" otherwise. The number
                        // itself is always sent as well, under "error_code".
                        o.put(
                                "code",
                                c ==
                                        -100
                                        ?
                                        "ERROR_CODE_DISCONNECTED"
                                        :
                                        c ==
                                                -6
                                                ?
                                                "ERROR_CODE_NOT_SUPPORTED"
                                                :
                                                c ==
                                                        -4
                                                        ?
                                                        "ERROR_CODE_PERMISSION_DENIED"
                                                        :
                                                        c ==
                                                                -3
                                                                ?
                                                                "ERROR_CODE_BAD_VALUE"
                                                                :
                                                                c ==
                                                                        -2
                                                                        ?
                                                                        "ERROR_CODE_INVALID_STATE"
                                                                        :
                                                                        c ==
                                                                                7001
                                                                                ?
                                                                                "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"
                                                                                :
                                                                                c ==
                                                                                        7000
                                                                                        ?
                                                                                        "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"
                                                                                        :
                                                                                        c ==
                                                                                                -102
                                                                                                ?
                                                                                                "ERROR_CODE_AUTHENTICATION_EXPIRED"
                                                                                                :
                                                                                                c ==
                                                                                                        -103
                                                                                                        ?
                                                                                                        "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"
                                                                                                        :
                                                                                                        c ==
                                                                                                                -104
                                                                                                                ?
                                                                                                                "ERROR_CODE_CONCURRENT_STREAM_LIMIT"
                                                                                                                :
                                                                                                                c ==
                                                                                                                        -105
                                                                                                                        ?
                                                                                                                        "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"
                                                                                                                        :
                                                                                                                        c ==
                                                                                                                                -106
                                                                                                                                ?
                                                                                                                                "ERROR_CODE_NOT_AVAILABLE_IN_REGION"
                                                                                                                                :
                                                                                                                                c ==
                                                                                                                                        -107
                                                                                                                                        ?
                                                                                                                                        "ERROR_CODE_SKIP_LIMIT_REACHED"
                                                                                                                                        :
                                                                                                                                        c ==
                                                                                                                                                -108
                                                                                                                                                ?
                                                                                                                                                "ERROR_CODE_SETUP_REQUIRED"
                                                                                                                                                :
                                                                                                                                                c ==
                                                                                                                                                        -109
                                                                                                                                                        ?
                                                                                                                                                        "ERROR_CODE_END_OF_PLAYLIST"
                                                                                                                                                        :
                                                                                                                                                        c ==
                                                                                                                                                                -110
                                                                                                                                                                ?
                                                                                                                                                                "ERROR_CODE_CONTENT_ALREADY_PLAYING"
                                                                                                                                                                :
                                                                                                                                                                c ==
                                                                                                                                                                        1000
                                                                                                                                                                        ?
                                                                                                                                                                        "ERROR_CODE_UNSPECIFIED"
                                                                                                                                                                        :
                                                                                                                                                                        c ==
                                                                                                                                                                                1001
                                                                                                                                                                                ?
                                                                                                                                                                                "ERROR_CODE_REMOTE_ERROR"
                                                                                                                                                                                :
                                                                                                                                                                                c ==
                                                                                                                                                                                        1002
                                                                                                                                                                                        ?
                                                                                                                                                                                        "ERROR_CODE_BEHIND_LIVE_WINDOW"
                                                                                                                                                                                        :
                                                                                                                                                                                        c ==
                                                                                                                                                                                                1003
                                                                                                                                                                                                ?
                                                                                                                                                                                                "ERROR_CODE_TIMEOUT"
                                                                                                                                                                                                :
                                                                                                                                                                                                c ==
                                                                                                                                                                                                        1004
                                                                                                                                                                                                        ?
                                                                                                                                                                                                        "ERROR_CODE_FAILED_RUNTIME_CHECK"
                                                                                                                                                                                                        :
                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                2000
                                                                                                                                                                                                                ?
                                                                                                                                                                                                                "ERROR_CODE_IO_UNSPECIFIED"
                                                                                                                                                                                                                :
                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                        2001
                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                        "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
                                                                                                                                                                                                                        :
                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                2002
                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                        2003
                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                        "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                2004
                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                "ERROR_CODE_IO_BAD_HTTP_STATUS"
                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                        2005
                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                        "ERROR_CODE_IO_FILE_NOT_FOUND"
                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                                2006
                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                "ERROR_CODE_IO_NO_PERMISSION"
                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                                        2007
                                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                                        "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
                                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                                                2008
                                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                                "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"
                                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                                                        3001
                                                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                                                        "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
                                                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                                                                3002
                                                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                                                "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
                                                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                                                                        3003
                                                                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                                                                        "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
                                                                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                                                                                3004
                                                                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                                                                "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"
                                                                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                                                                                        4001
                                                                                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                                                                                        "ERROR_CODE_DECODER_INIT_FAILED"
                                                                                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                                                                                                4002
                                                                                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                                                                                "ERROR_CODE_DECODER_QUERY_FAILED"
                                                                                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                                                                                                        4003
                                                                                                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                                                                                                        "ERROR_CODE_DECODING_FAILED"
                                                                                                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                                                                                                                4004
                                                                                                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                                                                                                "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
                                                                                                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                                                                                                                        4005
                                                                                                                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                                                                                                                        "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
                                                                                                                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                                                                                                                                4006
                                                                                                                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                                                                                                                "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"
                                                                                                                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                                                                                                                                        5001
                                                                                                                                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                                                                                                                                        "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
                                                                                                                                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                                                                                                                                                5002
                                                                                                                                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                                                                                                                                "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
                                                                                                                                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                                                                                                                                                        5003
                                                                                                                                                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                                                                                                                                                        "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"
                                                                                                                                                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                                                                                                                                                                5004
                                                                                                                                                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                                                                                                                                                "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"
                                                                                                                                                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                                                                                                                                                                        6000
                                                                                                                                                                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                                                                                                                                                                        "ERROR_CODE_DRM_UNSPECIFIED"
                                                                                                                                                                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                                                                                                                                                                                6001
                                                                                                                                                                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                                                                                                                                                                "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
                                                                                                                                                                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                                                                                                                                                                                        6002
                                                                                                                                                                                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                                                                                                                                                                                        "ERROR_CODE_DRM_PROVISIONING_FAILED"
                                                                                                                                                                                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                                                                                                                                                                                                6003
                                                                                                                                                                                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                                                                                                                                                                                "ERROR_CODE_DRM_CONTENT_ERROR"
                                                                                                                                                                                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                                                                                                                                                                                                        6004
                                                                                                                                                                                                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                                                                                                                                                                                                        "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
                                                                                                                                                                                                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                                                                                                                                                                                                                6005
                                                                                                                                                                                                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                                                                                                                                                                                                "ERROR_CODE_DRM_DISALLOWED_OPERATION"
                                                                                                                                                                                                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                                                                                                                                                                                                                        6006
                                                                                                                                                                                                                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                                                                                                                                                                                                                        "ERROR_CODE_DRM_SYSTEM_ERROR"
                                                                                                                                                                                                                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                                                                                                                                                                                                                        c ==
                                                                                                                                                                                                                                                                                                                                                                                                                                                                6007
                                                                                                                                                                                                                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                                                                                                                                                                                                                "ERROR_CODE_DRM_DEVICE_REVOKED"
                                                                                                                                                                                                                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                                                                                                                                                                                                                c ==
                                                                                                                                                                                                                                                                                                                                                                                                                                                                        6008
                                                                                                                                                                                                                                                                                                                                                                                                                                                                        ?
                                                                                                                                                                                                                                                                                                                                                                                                                                                                        "ERROR_CODE_DRM_LICENSE_EXPIRED"
                                                                                                                                                                                                                                                                                                                                                                                                                                                                        :
                                                                                                                                                                                                                                                                                                                                                                                                                                                                        c >=
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                1000000
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                ?
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                "custom error code"
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                :
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                "invalid error code"
                        );

                        String msg =
                                error.getMessage();

                        o.put("message", msg);

                        o.put("error_code", c);

                        Throwable cause =
                                error.getCause();

                        if (cause != null) {

                            String cm =
                                    cause.getMessage();

                            // The cause is the class's simple name, followed by ": " and the
                            // message when there is one. A message longer than 300 characters is
                            // cut to its first 300, so a 1000-character message sends only 300.
                            o.put(
                                    "cause",
                                    cause.getClass()
                                            .getSimpleName() +
                                            (cm != null
                                                    ?
                                                    ": " +
                                                            (cm.length() > 300 ? cm.substring(0, 300) : cm)
                                                    :
                                                    "")
                            );
                        }
                        // current video and audio formats
                        if (player != null) {

                            b0_2 impl =
                                    (b0_2) player;

                            impl.Y();

                            q0.p_2 v =
                                    impl.Q;

                            if (v != null) {
                                // v.w of 29.97 adds " @30", and v.j of 4500000 adds " 4500kbps"
                                // (integer division by 1000). Values of zero or less are left out,
                                // and a missing v.n shows as "?".
                                o.put(
                                        "video",
                                        (v.n == null ? "?" : v.n) +
                                                (v.k != null ? " " + v.k : "") +
                                                " " + v.u + "x" + v.v +
                                                (v.w > 0f ? " @" + Math.round(v.w) : "") +
                                                (v.j > 0 ? " " + (v.j / 1000) + "kbps" : "")
                                );
                            }

                            impl.Y();

                            q0.p_2 a =
                                    impl.R;

                            if (a != null) {
                                // Audio follows the same pattern: an a.D of 2 adds " 2ch".
                                o.put(
                                        "audio",
                                        (a.n == null ? "?" : a.n) +
                                                (a.k != null ? " " + a.k : "") +
                                                (a.D > 0 ? " " + a.D + "ch" : "")
                                );
                            }
                        }

                        // Codes from 4000 to 4999 are "decode", codes from 2000 to 2999 are
                        // "network", and everything else is "other". So 2004 is network and 4003
                        // is decode.
                        o.put(
                                "kind",
                                c >= 4000 && c < 5000
                                        ? "decode"
                                        : c >= 2000 && c < 3000
                                                ? "network"
                                                : "other"
                        );

                        notifyListeners(
                                "error",
                                o
                        );
                    }
                }
        );
    }

    /**
     * Sends the numeric state as text: 2 is buffering, 3 is ready, 4 is ended, and anything else,
     * including 1, is idle. It does nothing with no player.
     */
    private void sendState() {

        if (player == null) return;

        JSObject o = new JSObject();

        int s =
                ((b0_2) player).B();

        o.put(
                "state",
                s == 2
                        ? "buffering"
                        : s == 3
                                ? "ready"
                                : s == 4
                                        ? "ended"
                                        : "idle"
        );

        o.put(
                "playing",
                ((e_2) player).g()
        );

        o.put(
                "playWhenReady",
                ((b0_2) player).A()
        );

        notifyListeners("state", o);
    }

    /**
     * Calling this while already ticking does nothing. Posting the runnable a second time would
     * double the event rate.
     */
    private void startTicker() {

        if (ticking) return;

        ticking = true;

        handler.post(ticker);
    }

    /**
     * Also removes a run that is already queued, so no "time" event follows.
     */
    private void stopTicker() {

        ticking = false;

        handler.removeCallbacks(
                ticker
        );
    }

    // latest bandwidth estimate from the analytics listener; written off the
    // main thread, read when building the time object.
    private volatile long bitrateEstimate = 0L;

    /**
     * Sends "time" every 500 ms on the main thread. Once the player is gone it stops rescheduling
     * itself, but ticking stays true.
     */
    private final Runnable ticker =
            new Runnable() {

                @Override
                public void run() {

                    if (player == null) return;

                    notifyListeners("time", timeObject());

                    handler.postDelayed(
                            this,
                            500
                    );
                }
            };

    /**
     * Returns an empty object with no player. Times are sent in seconds, so a position of 12345 ms
     * becomes 12.345.
     */
    private JSObject timeObject() {

        JSObject o = new JSObject();

        if (player != null) {

            long d =
                    ((b0_2) player).z();

            o.put(
                    "position",
                    ((b0_2) player).u() / 1000.0
            );

            // That one special duration value becomes -1.0. A duration of 0 is sent as 0.0.
            o.put(
                    "duration",
                    d ==
                            -9223372036854775807L
                            ? -1.0
                            : d / 1000.0
            );

            b0_2 impl =
                    (b0_2) player;

            impl.Y();

            long buffered;

            if (impl.E()) {

                x0.z0_2 info =
                        impl.j0;

                buffered =
                        info.k.equals(info.b)
                                ?
                                t0.v_2.V(impl.j0.q)
                                :
                                impl.z();

            } else {

                buffered = impl.p();
            }

            o.put(
                    "buffered",
                    buffered / 1000.0
            );

            // "live" is e_2.e(). pipActions shows its seek buttons only when this value is false.
            o.put(
                    "live",
                    ((e_2) player).e()
            );
            // Sent only while playing, and only once a positive estimate has arrived. A missing
            // "bps" means there is no figure yet.
            if (bitrateEstimate > 0 && ((e_2) player).g()) {
                o.put("bps", bitrateEstimate);
            }
        }

        return o;
    }

    /**
     * Type-1 tracks are listed under "audio" and type-3 tracks under "text". These are the same
     * numbers selectTrack maps "audio" and "text" to.
     */
    private JSObject tracksObject() {

        JSONArray audio =
                new JSArray();

        JSONArray text =
                new JSArray();

        if (player != null) {

            // gi counts every group in x().a, including video groups and every other type left out
            // of the lists, so the group number in an id is the group's position in the full list.
            // selectTrack depends on this when it calls get(gi); counting only the listed groups
            // would make it pick the wrong group.
            int gi = 0;

            for (
                    y0_2 g :
                            ((b0_2) player).x().a
            ) {

                int type =
                        g.b.c;

                if (
                        type ==
                                1 ||
                                type ==
                                        3
                ) {

                    JSONArray list =
                            type ==
                                    1
                                    ?
                                    audio
                                    :
                                    text;

                    for (
                            int i = 0;
                            i < g.a;
                            i++
                    ) {

                        // A track that fails g.a(i) is left out, but i still advances, so the
                        // track number in an id is always the index into g.b.d.
                        if (
                                !g.a(
                                        i
                                )
                        ) continue;

                        q0.p_2 f =
                                g.b.d[
                                        i
                                        ];

                        JSObject o =
                                new JSObject();

                        // An id looks like "2:0" (group 2, track 0). This is the only format
                        // selectTrack can parse.
                        o.put(
                                "id",
                                gi +
                                        ":" +
                                        i
                        );

                        o.put(
                                "label",
                                f.b != null
                                        ? f.b
                                        : ""
                        );

                        o.put(
                                "language",
                                f.d != null
                                        ? f.d
                                        : ""
                        );

                        o.put(
                                "codec",
                                f.n != null
                                        ? f.n
                                        : ""
                        );

                        o.put(
                                "channels",
                                f.D
                        );

                        o.put(
                                "selected",
                                g.e[
                                        i
                                        ]
                        );

                        list.put(o);
                    }
                }

                gi++;
            }
        }

        JSObject out =
                new JSObject();

        out.put(
                "audio",
                audio
        );

        out.put(
                "text",
                text
        );

        return out;
    }

    /* ---------- picture-in-picture ---------- */

    // PiP window button that broadcasts its command back to pipReceiver
    @SuppressWarnings(
            "deprecation"
    )
    private RemoteAction pipAction(
            int cmd,
            int icon,
            String title
    ) {

        Context ctx =
                getContext();

        // The request code is cmd, so each button gets its own PendingIntent. Intents that differ
        // only in their extras count as equal, and with one shared request code
        // FLAG_UPDATE_CURRENT would rewrite a single pending intent so every button sent the last
        // cmd. setPackage limits the broadcast to this app, and FLAG_IMMUTABLE is required from
        // API 31.
        PendingIntent pi =
            PendingIntent
                .getBroadcast(
                    ctx,
                    cmd,
                    new Intent(
                        PIP_ACTION
                    )
                        .setPackage(
                            ctx
                                .getPackageName()
                        )
                        .putExtra(
                            "cmd",
                            cmd
                        ),
                    PendingIntent
                        .FLAG_UPDATE_CURRENT
                        |
                        PendingIntent
                            .FLAG_IMMUTABLE
                );

        c0.a_2.r();

        return c0.a_2.g(
        Icon.createWithResource(
            ctx,
            icon
        ),
        title,
        title,
        pi
        );
    }

    /**
     * The buttons are in the order back, toggle, forward. The list is empty with no player.
     */
    private java.util.ArrayList<RemoteAction> pipActions() {

        java.util.ArrayList<RemoteAction> a =
            new java.util.ArrayList<
                RemoteAction
            >();

        if (player == null) return a;

        // The seek pair appears only when f() holds and e(), the value timeObject sends as "live",
        // does not.
        boolean live =
            ((e_2) player)
                .f()
                && !((e_2) player)
                .e();

        // Combines A(), which sendState sends as "playWhenReady", with a state other than 4
        // ("ended"). So after the end, the toggle offers Play.
        boolean playing =
            ((b0_2) player).A()
                && ((b0_2) player).B() !=
                    4;

        if (live)
            a.add(
        pipAction(
            PIP_BACK,
            android
                .R
                .drawable
                .ic_media_rew,
            "Back 10 seconds"
        )
            );

        a.add(
        playing
            ?
            pipAction(
            PIP_TOGGLE,
            android
                .R
                .drawable
                .ic_media_pause,
            "Pause"
            )
            :
            pipAction(
            PIP_TOGGLE,
            android
                .R
                .drawable
                .ic_media_play,
            "Play"
            )
        );

        if (live)
            a.add(
        pipAction(
            PIP_FORWARD,
            android
                .R
                .drawable
                .ic_media_ff,
            "Forward 10 seconds"
        )
            );

        return a;
    }

    /**
     * Updates the buttons only while the activity is in PiP. Outside PiP, the next enterPipNow
     * builds them fresh. An IllegalStateException from the update is ignored.
     */
    private void refreshPipActions() {

        if (
            Build
                .VERSION
                .SDK_INT >=
                Build
                    .VERSION_CODES
                    .O
        ) {

            Activity activity =
                getActivity();

            if (
                activity !=
                    null &&
                    activity.isInPictureInPictureMode()
            ) {

                try {

                    c0.a_2.z();

                    activity.setPictureInPictureParams(
                                c0.a_2
                                    .c()
                                    .setActions(
                        pipActions()
                                    )
                                    .build()
                    );

                } catch (
                    IllegalStateException ignored
                ) {
                }
            }
        }
    }

    /**
     * Runs on the UI thread and always resolves. "entered" is false when the API level, the device
     * or the activity state rules PiP out.
     */
    @PluginMethod
    public void enterPip(PluginCall call) {

        getActivity().runOnUiThread(
                () -> {

                    JSObject o = new JSObject();

                    o.put("entered", enterPipNow());

                    call.resolve(o);
                }
        );
    }

    /**
     * Returns false below API 26, without the PiP system feature, or when the system throws
     * IllegalStateException. Otherwise it returns what enterPictureInPictureMode returns. It reads
     * the player, so call it on the main thread.
     */
    public boolean enterPipNow() {

        f.k_2 activity =
                getActivity();

        if (
                Build
                        .VERSION
                        .SDK_INT >=
                        Build
                                .VERSION_CODES
                                .O
        ) {

            if (
                    !activity
                            .getPackageManager()
                            .hasSystemFeature(
                                    PackageManager
                                            .FEATURE_PICTURE_IN_PICTURE
                            )
            ) return false;

            // mirror the real stream's aspect (16:9 fallback); PiP rejects
            // anything beyond the inclusive [1/2.39, 2.39] bounds
            android.util.Rational ratio =
                new android.util.Rational(
                        16,
                        9
                );

            // With no player, or before both video dimensions are above 0, the 16:9 default stays.
            if (player != null) {

                b0_2 impl =
                    (b0_2) player;

                impl.Y();

                if (impl.h0.a > 0) {

                    impl.Y();

                    if (impl.h0.b > 0) {

                        impl.Y();

                        int w =
                            impl.h0.a;

                        impl.Y();

                        int h =
                            impl.h0.b;

                        // This is an integer percent test. 1920x1080 gives 177 and 56, both at
                        // most 239, so 1920:1080 is used. 2560x1080 gives 237 and passes.
                        // 2592x1080 gives 240 and falls back to 16:9.
                        if (
                            w *
                                100 /
                                h <=
                                239 &&
                            h *
                                100 /
                                w <=
                                239
                        )
                            ratio = new android.util.Rational(
                                w,
                                h
                            );
                    }
                }
            }

            try {

                c0.a_2.z();

                return activity.enterPictureInPictureMode(
                    c0.a_2
                        .c()
                        .setAspectRatio(
                        ratio
                        )
                        .setActions(
                        pipActions()
                        )
                        .build()
                );

            } catch (
                IllegalStateException ignored
            ) {

                return false;
            }
        }

        return false;
    }

    /**
     * A Fire TV is detected by its feature flag or by the manufacturer "Amazon" in any letter
     * case, the same test isFire uses. androidId is passed through exactly as Settings returns it
     * and may be null.
     */
    @PluginMethod
    public void deviceInfo(PluginCall call) {

        Context ctx = getContext();
        PackageManager pm =
            ctx.getPackageManager();

        boolean fire =
            pm.hasSystemFeature(
                "amazon.hardware.fire_tv"
            )
            || "Amazon".equalsIgnoreCase(
                android.os.Build.MANUFACTURER
            );

        boolean tv =
            isTv(ctx);

        // True only when both the API level and the system feature allow PiP. These are the same
        // checks enterPipNow makes first.
        boolean pip =
            Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O
            && pm.hasSystemFeature(
            PackageManager
                .FEATURE_PICTURE_IN_PICTURE
            );

        JSObject o = new JSObject();
        o.put("tv", tv);
        o.put("fire", fire);
        o.put("pip", pip);
        o.put(
            "model",
            android.os.Build.MODEL
        );
        o.put(
            "manufacturer",
            android.os.Build.MANUFACTURER
        );
        o.put(
            "osVersion",
            Build.VERSION.RELEASE
        );
        o.put(
            "sdk",
            Build.VERSION.SDK_INT
        );

        String androidId =
            Settings.Secure.getString(
                ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID
            );
        o.put(
            "androidId",
            androidId
        );

        call.resolve(o);
    }

    /**
     * Uses the same isTv test as deviceInfo.
     */
    @PluginMethod
    public void deviceSpecs(PluginCall call) {

        Context ctx = getContext();
        call.resolve(
            DeviceSpecs.collect(
                    ctx,
                    isTv(ctx)
            )
        );
    }

    /**
     * Any one of three signals counts: the Fire test, a television UI mode, or the Leanback
     * feature. So every device whose manufacturer is "Amazon" counts as a TV.
     */
    private static boolean isTv(Context ctx) {

        PackageManager pm = ctx.getPackageManager();
        UiModeManager ui =
            (UiModeManager)
                ctx.getSystemService(
                    Context.UI_MODE_SERVICE
                );

        return isFire(pm)
            || (ui != null
                && ui.getCurrentModeType() ==
                    Configuration
                        .UI_MODE_TYPE_TELEVISION)
            || pm.hasSystemFeature(
                PackageManager
                    .FEATURE_LEANBACK
            );
    }

    private static boolean isFire(
        PackageManager pm
    ) {

        return pm.hasSystemFeature(
                "amazon.hardware.fire_tv"
            )
            || "Amazon".equalsIgnoreCase(
                android.os.Build.MANUFACTURER
            );
    }

    /**
     * Tries each YouTube package in order with an https watch URL and stops at the first one that
     * starts. If none does, it falls back to a vnd.youtube: intent with no package, which any app
     * handling that scheme can take. Always resolves, with "opened" saying whether an activity was
     * started.
     */
    @PluginMethod
    public void openYouTube(PluginCall call) {

        String key =
            call.getString("key");

        JSObject o = new JSObject();

        // A missing or empty key resolves with opened false; it does not reject.
        if (key == null || key.isEmpty()) {
            o.put("opened", false);
            call.resolve(o);
            return;
        }

        // Uri.encode escapes the key for the query. The vnd.youtube: fallback below puts the key
        // in unencoded.
        Uri web =
            Uri.parse(
                "https://www.youtube.com/watch?v="
                    + Uri.encode(key)
            );

        boolean opened = false;

        for (
            String pkg
                : new String[] {
                    "com.amazon.firetv.youtube",
                    "com.amazon.firetv.youtube.tv",
                    "com.google.android.youtube.tv",
                    "com.google.android.youtube"
                }
        ) {

            try {
                // ActivityNotFoundException means no activity in that package handles the URL, and
                // the loop moves on to the next package.
                getActivity().startActivity(
                    new Intent(
                        Intent.ACTION_VIEW,
                        web
                    )
                        .setPackage(pkg)
                );
                opened = true;
                break;
            } catch (
                ActivityNotFoundException ignored
            ) {
            }
        }

        if (!opened) {
            try {
                getActivity().startActivity(
                    new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            "vnd.youtube:"
                                + key
                        )
                    )
                );
                opened = true;
            } catch (
                ActivityNotFoundException ignored
            ) {
            }
        }

        o.put("opened", opened);
        call.resolve(o);
    }

    /* ---------- plugin methods ---------- */

    @PluginMethod
    public void load(PluginCall call) {

        // url is the only required key. mime, startPosition (in seconds), autoplay (default true),
        // userAgent and headers are optional. Options are read on the calling thread, and the
        // player work runs in the UI-thread task below. That task resolves once the new item is
        // set up, not when playback starts.
        String url =
                call.getString("url");

        if (url == null || url.isEmpty()) {

            call.reject("url required");
            return;
        }

        // Only "hls" and "mpegts" set an explicit MIME type. Any other value, including the empty
        // default, passes null.
        String mime =
            call.getString(
                "mime",
                ""
            );

        double startPosition =
            call.getDouble(
                "startPosition",
                0.0
            );

        boolean autoplay =
            call.getBoolean(
                "autoplay",
                true
            );

        String ua =
            call.getString(
                "userAgent",
                null
            );

        Map<String, String> headers =
            new HashMap<
                String,
                String
            >();

        // Values go through optString, so values that are not strings are sent as their string
        // form.
        org.json.JSONObject h =
                call.getObject(
                        "headers",
                        null
                );

        if (h != null) {

            Iterator<String> keys =
                    h.keys();

            while (keys.hasNext()) {

                String k =
                        keys.next();

                headers.put(
                        k,
                        h.optString(k)
                );
            }
        }

        getActivity().runOnUiThread(
                () -> {

                    ensurePlayer(
                            ua,
                            headers
                    );

                    p1.r_2 factory =
        new p1.r_2();

                    List subtitles =
        Collections.EMPTY_LIST;

                    v0_2 emptyList =
        v0_2.i;

                    q0.u liveConfig =
        new q0.u();

                    q0.x_2 requestMetadata =
        q0.x_2.a;

                    Uri uri =
        Uri.parse(
            url
        );

                    String mimeType =
            "hls".equals(
                mime
            )
    ?
    "application/x-mpegURL"
    :
    "mpegts".equals(
        mime
    )
    ?
    "video/mp2t"
    :
    null;

                    w_2 localConfig =
        uri != null
            ?
            new w_2(uri, mimeType, null, subtitles, emptyList, -9223372036854775807L)
            :
            null;

                    q0.z_2 item =
        new q0.z_2("", new t_2(factory), localConfig, new v_2(liveConfig), c0_2.B, requestMetadata);

                    // Converts seconds to milliseconds with truncation: 12.3456 becomes 12345.
                    long startMs =
                            (long)
                                    (1000.0 * startPosition);

                    // replace the playlist with the single item
                    v0_2 items =
                            g0_2.m(item);

                    b0_2 impl =
                            (b0_2) player;

                    ArrayList holders =
                            impl.p;

                    impl.Y();

                    ArrayList sources =
                            new ArrayList<>();

                    for (int n = 0; n < items.h; n++) {
                        sources.add(impl.r.d((q0.z_2) items.get(n)));
                    }

                    impl.Y();
                    impl.y(impl.j0);
                    impl.u();
                    impl.I++;

                    // Existing holders are dropped before the new one is inserted, so the playlist
                    // only ever holds this one item.
                    if (!holders.isEmpty()) {
                        impl.L(holders.size());
                    }

                    ArrayList newHolders =
                            new ArrayList<>();

                    for (int n = 0; n < sources.size(); n++) {
                        x0.x0_2 holder = new x0.x0_2((h1.a_2) sources.get(n), impl.q);
                        newHolders.add(holder);
                        holders.add(n, new a0_2(holder.b, holder.a));
                    }

                    impl.M = impl.M.a(newHolders.size());

                    x0.d1_2 timeline =
                            new x0.d1_2(holders, impl.M);

                    boolean timelineEmpty =
                            timeline.p();

                    int windowCount =
                            timeline.d;

                    if (!timelineEmpty && windowCount <= 0) {
                        throw new q_2();
                    }

                    x0.z0_2 info =
                            impl.G(impl.j0, timeline, impl.H(timeline, 0, startMs));

                    int state =
                            info.e;

                    // State 1 is kept. Any other state becomes 2 (sent as "buffering") when the
                    // timeline has windows, and 4 ("ended") when it has none.
                    if (state != 1) {
                        if (!timeline.p() && windowCount > 0) {
                            state = 2;
                        } else {
                            state = 4;
                        }
                    }

                    x0.z0_2 newInfo =
                            b0_2.F(info, state);

                    x0.h0_2 internalPlayer =
                            impl.l;

                    long startUs =
                            t0.v_2.K(startMs);

                    h1_2 shuffleOrder =
                            impl.M;

                    internalPlayer.l.a(17, new x0.e0_2(newHolders, shuffleOrder, 0, startUs)).b();

                    impl.W(newInfo, 0, !impl.j0.b.a.equals(newInfo.b.a) && !impl.j0.a.p(), 4, impl.v(newInfo), -1, false);

                    b0_2 started =
                            (b0_2) player;

                    // This is the same V(1, …) call that play() and pause() make, with autoplay as
                    // the flag.
                    started.Y();
                    started.V(1, autoplay);

                    ((b0_2) player).J();

                    // Made visible only now, so the black view does not show before a stream is
                    // set.
                    view.setVisibility(
        View.VISIBLE
                    );

                    // startTicker ignores this call if "time" events are already running.
                    startTicker();

                    call.resolve();
                }
        );
    }

    /**
     * From state 1 (sent as "idle"), for example after stop() or an error, J() is called first,
     * then the same V(1, true) that load() uses for autoplay. Resolves even with no player.
     */
    @PluginMethod
    public void play(PluginCall call) {

        getActivity().runOnUiThread(
                () -> {

                    if (player != null) {

                        if (
                                ((b0_2) player).B() ==
                                        1
                        ) {

                            ((b0_2) player).J();
                        }

                        b0_2 impl =
                                (b0_2) player;

                        impl.Y();
                        impl.V(1, true);
                    }

                    call.resolve();
                }
        );
    }

    @PluginMethod
    public void pause(PluginCall call) {

        getActivity().runOnUiThread(
                () -> {

                    if (player != null) {

                        b0_2 impl =
                                (b0_2) player;

                        impl.Y();
                        impl.V(1, false);
                    }

                    call.resolve();
                }
        );
    }

    /**
     * Stops "time" events, empties the playlist and hides the view. The player itself is kept, so
     * the next load() skips ensurePlayer's setup and reuses its user agent and headers.
     */
    @PluginMethod
    public void stop(PluginCall call) {

        getActivity().runOnUiThread(
                () -> {

                    stopTicker();

                    if (player != null) {

                        b0_2 impl =
                                (b0_2) player;

                        impl.Y();
                        impl.T(null);
                        impl.d0 = new s0.c_2(v0_2.i);

                        // remove every media item from the playlist
                        ArrayList holders =
                                impl.p;

                        impl.Y();

                        int size =
                                holders.size();

                        // Math.min against Integer.MAX_VALUE always yields size, so toIndex equals
                        // the playlist length.
                        int toIndex =
                                Math.min(Integer.MAX_VALUE, size);

                        // With an empty playlist, nothing is sent and the state stays as it was.
                        if (size > 0 && toIndex != 0) {

                            x0.z0_2 info =
                                    impl.j0;

                            int index =
                                    impl.y(info);

                            long position =
                                    impl.q(info);

                            s0_2 oldTimeline =
                                    info.a;

                            int oldSize =
                                    holders.size();

                            impl.I++;
                            impl.L(toIndex);

                            ArrayList remaining =
                                    impl.p;

                            h1_2 shuffleOrder =
                                    impl.M;

                            x0.d1_2 timeline =
                                    new x0.d1_2(remaining, shuffleOrder);

                            Pair pair;

                            if (!oldTimeline.p() && !timeline.p()) {

                                pair = oldTimeline.i((r0_2) impl.a, impl.o, index, t0.v_2.K(position));

                                Object uid =
                                        pair.first;

                                if (timeline.b(uid) == -1) {

                                    int newIndex =
                                            x0.h0_2.Q((r0_2) impl.a, impl.o, impl.G, impl.H, uid, oldTimeline, timeline);

                                    if (newIndex != -1) {

                                        r0_2 timelineWindow =
                                                (r0_2) impl.a;

                                        timeline.m(newIndex, timelineWindow, 0L);

                                        pair = impl.H(timeline, newIndex, t0.v_2.V(timelineWindow.l));

                                    } else {

                                        pair = impl.H(timeline, -1, -9223372036854775807L);
                                    }
                                }

                            } else {

                                boolean cleared =
                                        !oldTimeline.p() && timeline.p();

                                pair = impl.H(
                                        timeline,
                                        cleared ? -1 : index,
                                        cleared ? -9223372036854775807L : position
                                );
                            }

                            x0.z0_2 newInfo =
                                    impl.G(info, timeline, pair);

                            int state =
                                    newInfo.e;

                            // When the removal covers the whole old playlist and the state is
                            // neither 1 nor 4, the state becomes 4 ("ended") if index is not below
                            // newInfo.a.o().
                            x0.z0_2 finalInfo =
                                    state != 1 && state != 4 && toIndex > 0 && toIndex == oldSize && index >= newInfo.a.o()
                                            ? b0_2.F(newInfo, 4)
                                            : newInfo;

                            x0.h0_2 internalPlayer =
                                    impl.l;

                            h1_2 currentShuffleOrder =
                                    impl.M;

                            t0.s_2 internalHandler =
                                    internalPlayer.l;

                            t0.r_2 message =
                                    t0.s_2.b();

                            message.a = internalHandler.a.obtainMessage(20, 0, toIndex, currentShuffleOrder);
                            message.b();

                            impl.W(finalInfo, 0, !finalInfo.b.a.equals(impl.j0.b.a), 4, impl.v(finalInfo), -1, false);
                        }
                    }

                    // Hidden even when there is no player.
                    if (view != null) {

                        view.setVisibility(
        View.INVISIBLE
                        );
                    }

                    call.resolve();
                }
        );
    }

    @PluginMethod
    public void seekTo(PluginCall call) {

        // Converts seconds to milliseconds, truncated and not clamped: 90.75 becomes 90750. With
        // no player the call just resolves.
        double position =
                call.getDouble(
                        "position",
                        0.0
                );

        getActivity().runOnUiThread(
                () -> {

                    if (player != null) {

                        ((e_2) player).i(
                                5,
                                (long) (position * 1000)
                        );
                    }

                    call.resolve();
                }
        );
    }

    @PluginMethod
    public void setRate(PluginCall call) {

        // Clamped to the range 0.25 to 4.0, so 10 becomes 4.0 and 0 becomes 0.25. Only the speed
        // changes; current.b is carried over into the new i0_2.
        double rate =
                call.getDouble(
                        "rate",
                        1.0
                );

        getActivity().runOnUiThread(
                () -> {

                    if (player != null) {

                        float speed =
                                (float)
                                        Math.max(
                                                0.25,
                                                Math.min(
                                                        4.0,
                                                        rate
                                                )
                                        );

                        b0_2 impl =
                                (b0_2) player;

                        impl.Y();

                        i0_2 current =
                                impl.j0.o;

                        impl.P(new i0_2(speed, current.b));
                    }

                    call.resolve();
                }
        );
    }

    @PluginMethod
    public void setVolume(PluginCall call) {

        // Clamped to the range 0 to 1, so 1.5 becomes 1.0.
        double volume =
                call.getDouble(
                        "volume",
                        1.0
                );

        getActivity().runOnUiThread(
                () -> {

                    if (player != null) {

                        float level =
                                (float)
                                        Math.max(
                                                0.0,
                                                Math.min(
                                                        1.0,
                                                        volume
                                                )
                                        );

                        b0_2 impl =
                                (b0_2) player;

                        impl.Y();

                        float clamped =
                                t0.v_2.g(level, 0.0F, 1.0F);

                        // A value is stored and passed on only when it changes, so repeating the
                        // same volume sends nothing.
                        if (impl.b0 != clamped) {
                            impl.b0 = clamped;
                            impl.l.l.a(32, clamped).b();
                            impl.m.e(22, new s_2(clamped));
                        }
                    }

                    call.resolve();
                }
        );
    }

    @PluginMethod
    public void getTracks(PluginCall call) {

        getActivity().runOnUiThread(
                () ->
                        call.resolve(
                                tracksObject()
                        )
        );
    }

    @PluginMethod
    public void selectTrack(PluginCall call) {

        // "text" maps to 3, and any other string to 1. Without an id, b.e(type, true) is applied
        // and no single track is chosen. With an id, b.e(type, false) is applied, then an entry
        // for that one track. The id must be a "group:track" pair from tracksObject; a malformed
        // id or a group number past the list throws inside the UI task.
        String type =
                call.getString(
        "type",
        "audio"
                );

        String id =
                call.getString(
        "id",
        null
                );

        getActivity().runOnUiThread(
                () -> {

                    if (player == null) {

                        call.resolve();
                        return;
                    }

                    int trackType =
            "text"
                .equals(
                    type
                )
        ?
                3
        :
                1;

                    // Starts from the current D(), the same source applyMaxVideoHeight builds
                    // from.
                    j_2 b =
                            new j_2(
                                    ((b0_2) player).D()
                            );

                    if (id == null) {

                        b.e(
                                trackType,
                                true
                        );

                    } else {

                        String[] parts =
                                id.split(
        ":"
                                );

                        int gi =
                                Integer.parseInt(
        parts[
                    0
        ]
                                );

                        int ti =
                                Integer.parseInt(
        parts[
                    1
        ]
                                );

                        t0_2 g =
                                ((y0_2) ((b0_2) player).x()
                                        .a
                                        .get(gi))
                                        .b;

                        b.e(
                                trackType,
                                false
                        );

                        b
                        .d(
                            new u0_2(
                                g,
                                g0_2.m(
                                    ti
                                )
                            )
                        );
                    }

                    ((b0_2) player).R(
                        new k_2(b)
                    );

                    call.resolve();
                }
        );
    }

    // a height of 0 or less removes the limit
    @PluginMethod
    public void setMaxVideoHeight(PluginCall call) {

        // Stored even before the first load(); ensurePlayer applies it when the player is created.
        int h =
                call.getInt(
                        "height",
                        0
                );

        getActivity().runOnUiThread(
                () -> {

                    maxVideoHeight = h;

                    applyMaxVideoHeight();

                    call.resolve();
                }
        );
    }

    /* ---------- player UI options ---------- */

    @PluginMethod
    public void getState(PluginCall call) {

        // Holds the same fields as a "time" event plus "playing". With no player it holds only
        // "playing": false.
        getActivity().runOnUiThread(
                () -> {

                    JSObject o =
                            timeObject();

                    o.put(
                            "playing",
                            player !=
                                    null &&
                                    ((e_2) player).g()
                    );

                    call.resolve(o);
                }
        );
    }

    @PluginMethod
    public void setImmersive(PluginCall call) {

        // Picks a window controller by API level, with separate branches for 35 and up, 30 and up,
        // 26 and up, and older. Both the on and the off branch pass the same 519, so a change to
        // that value belongs in both.
        boolean on =
                call.getBoolean(
                        "on",
                        true
                );

        getActivity().runOnUiThread(
                () -> {

                    Window w =
                            getActivity().getWindow();

                    View decorView =
                            w.getDecorView();

                    j3.i_2 keyboardController =
                            new j3.i_2(decorView);

                    int sdk =
                            Build.VERSION.SDK_INT;

                    n4.b_2 c;

                    if (sdk >= 35) {
                        c = new v1_2(w, keyboardController, 1);
                    } else if (sdk >= 30) {
                        c = new t1(w, keyboardController, 1);
                    } else if (sdk >= 26) {
                        c = new u1_2(w, keyboardController, 0);
                    } else {
                        c = new t1(w, keyboardController, 0);
                    }

                    if (on) {

                        c.R();

                        c.B(
        519
                        );

                    } else {

                        c.S(
        519
                        );
                    }

                    call.resolve();
                }
        );
    }

    // SENSOR_LANDSCAPE / SENSOR_PORTRAIT follow the sensor within one
    // orientation; UNSPECIFIED restores the default.
    @PluginMethod
    public void setOrientation(PluginCall call) {

        // "auto" and any unknown mode give UNSPECIFIED.
        String mode =
                call.getString(
        "mode",
        "auto"
                );

        int o =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        if ("landscape".equals(mode))
            o = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        else if ("portrait".equals(mode))
            o = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

        final int finalO =
                o;

        getActivity().runOnUiThread(
                () -> {

                    getActivity()
                            .setRequestedOrientation(
                                    finalO
                            );

                    call.resolve();
                }
        );
    }

    // 'fit' | 'fill' (stretch) | 'zoom' (crop) + optional scale (1 = normal)
    @PluginMethod
    public void setResizeMode(PluginCall call) {

        // Stored on the plugin, so a view created later by ensurePlayer picks it up.
        resizeMode =
                call.getString(
                        "mode",
                        "fit"
                );

        Double s =
                call.getDouble(
                        "scale"
                );

        // A missing, zero or negative scale becomes 1.0. A scale of 1.15 enlarges the picture 15%
        // beyond what the resize mode gives.
        resizeScale =
                s != null &&
                        s > 0
                        ? s.floatValue()
                        : 1.0f;

        getActivity().runOnUiThread(
                () -> {

                    applyResizeMode();

                    call.resolve();
                }
        );
    }

    @PluginMethod
    public void setSubtitleStyle(
        PluginCall call
    ) {

        // A missing key keeps the current value, so size and background can be set independently.
        // Before the first load() the values are only stored.
        subtitleSize =
            call.getFloat(
                "size",
                subtitleSize
            );

        subtitleBox =
            call.getBoolean(
                "background",
                subtitleBox
            );

        getActivity()
            .runOnUiThread(
                () ->
                    setSubtitleStyleOnUi(
                        call
                    )
            );
    }

    @PluginMethod
    public void allowStream(
        PluginCall call
    ) {

        // Unlike load(), an empty url is accepted; only null is rejected. "host" true sends the
        // url to StreamRelay.allowHost and false sends it to StreamRelay.allow, with the user
        // agent in both cases.
        String url =
            call.getString(
                "url"
            );

        if (url == null) {
            call.reject(
                "url required"
            );
            return;
        }

        String ua =
                call.getString(
        "userAgent",
        "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"
                );

        boolean wildcard =
            Boolean.TRUE.equals(
                call.getBoolean(
                    "host",
                    false
                )
            );

        if (wildcard)
            StreamRelay.allowHost(
                url,
                ua
            );
        else
            StreamRelay.allow(
                url,
                ua
            );

        call.resolve();
    }

    private void setSubtitleStyleOnUi(
            PluginCall call
    ) {

        applySubtitleStyle();

        call.resolve();
    }

    /**
     * Forwards the given flag to the page as a "pip" event. It touches neither the player nor the
     * PiP buttons.
     */
    public void onPipChanged(
        boolean active
    ) {

        JSObject o =
            new JSObject();

        o.put(
            "active",
            active
        );

        notifyListeners(
            "pip",
            o
        );
    }
}
