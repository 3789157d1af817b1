/*
 * Plays video natively for a Capacitor web app: an ExoPlayer draws into a PlayerView placed under
 * the app's WebView, and the WebView is made transparent so the web UI floats over the video. JS
 * calls reach the plugin methods, which hop to the UI thread to touch the player. Player events
 * flow back to JS as "state", "tracks", "videoSize", "error" and "time" events, the last from a
 * 500 ms ticker. Subtitle, resize and max-height options live in fields that the apply methods
 * push into the view or player, so options set before load() are applied once ensurePlayer builds
 * the player. Picture-in-picture buttons are RemoteActions whose broadcasts come back to a
 * receiver registered in load(), which seeks or toggles playback and then rebuilds the buttons.
 */
package com.brivivex.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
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
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;

import androidx.media3.exoplayer.DefaultRenderersFactory;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import androidx.core.view.WindowInsetsControllerCompat;

import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import androidx.media3.common.TrackSelectionParameters;

import org.json.JSONArray;

import androidx.media3.extractor.DefaultExtractorsFactory;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import com.google.common.collect.ImmutableList;

import androidx.media3.datasource.DefaultHttpDataSource;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

/**
 * The player and its view are created together in ensurePlayer and both stay attached after that.
 * Only handleOnDestroy drops the player, so every method that touches it first checks for null.
 * That lets JS call controls before load() or after teardown without a crash; those calls just
 * resolve.
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    /**
     * Set in load() to the plugin object that Capacitor loads, which gives static code a handle on
     * it. handleOnDestroy leaves it as it is.
     */
    static NativePlayerPlugin instance;

    /**
     * Used when load() passes no userAgent, and by allowStream as its default for the same key.
     */
    private static final String DEFAULT_UA =
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 " +
            "(KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";

    /**
     * Null until the first load(PluginCall) runs ensurePlayer. It is released and set back to null
     * in handleOnDestroy, and a later load() builds a fresh one.
     */
    private ExoPlayer player;
    /**
     * Created once in ensurePlayer and added under the WebView. load() makes it visible, and
     * stopPlayback hides it again. It is never set back to null.
     */
    private PlayerView view;

    /**
     * This method and selectTrack both build from player.getTrackSelectionParameters() and write back with player.setTrackSelectionParameters.
     */
    private void applyMaxVideoHeight() {
        // Called before any player exists, it returns and leaves maxVideoHeight stored.
        // ensurePlayer calls this method again right after it builds the player, so the limit
        // still takes effect.
        if (player == null) return;

        // These are the live parameters, including any overrides and disabled types that
        // selectTrack set.
        TrackSelectionParameters ts = player.getTrackSelectionParameters();

        // buildUpon copies every existing setting, so only the size limit changes and an earlier
        // track choice survives.
        TrackSelectionParameters.Builder b = ts.buildUpon();

        // For example, a stored 720 caps video at 720 lines high, while 0 or -1 both turn into
        // Integer.MAX_VALUE, which lifts the cap.
        int h = maxVideoHeight <= 0
                ? Integer.MAX_VALUE
                : maxVideoHeight;

        // Width is always Integer.MAX_VALUE; only height follows maxVideoHeight.
        b.setMaxVideoSize(Integer.MAX_VALUE, h);

        // Writing the parameters back makes the track selector reconsider the current stream, so
        // the new cap applies without a reload.
        player.setTrackSelectionParameters(b.build());
    }

    /**
     * Command codes carried in the "cmd" extra of a PiP broadcast. pipAction also uses each code
     * as its PendingIntent request code, so the three buttons stay as separate PendingIntents.
     */
    private static final int PIP_BACK = 1;
    /**
     * A broadcast with no "cmd" extra reads as 0, which matches none of these codes and is
     * ignored.
     */
    private static final int PIP_TOGGLE = 2;
    private static final int PIP_FORWARD = 3;
    /**
     * The same action string both names the IntentFilter in load() and is set on the Intents built
     * by pipAction. If the two differ, PiP buttons stop working.
     */
    private static final String PIP_ACTION = "example.player.PIP_CONTROL";

    /**
     * Bound to the main looper, so the ticker runs on the same thread that builds and drives the
     * player through runOnUiThread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Guards against posting the ticker twice. If the Runnable were queued twice, "time" events
     * would come twice per 500 ms.
     */
    private boolean ticking = false;

    /**
     * True only after the API 26+ registration in load(), so handleOnDestroy unregisters only a
     * receiver that was registered.
     */
    private boolean pipReceiverOn = false;

    /**
     * Receives the PiP button broadcasts. Registered without a Handler, it runs on the main
     * thread, the player's thread.
     */
    private final BroadcastReceiver pipReceiver =
            new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast that comes after handleOnDestroy has cleared the player is dropped here.
            if (player == null) return;

            // Reads the code that pipAction put in the Intent, with 0 when it is missing.
            int cmd =
                    intent.getIntExtra("cmd", 0);

            // Seeks back 10 seconds without going before zero.
            if (cmd == PIP_BACK) {

                // At 25000 ms this seeks to 15000, while at 7000 ms the max() clamps -3000 up to
                // 0.
                player.seekTo(
                        Math.max(
                                0L,
                                player.getCurrentPosition()
                                        - 10000L
                        )
                );

            } else if (cmd == PIP_TOGGLE) {

                // This is the state that pipActions shows on the toggle, also while buffering. When it is true, pause() is
                // called as in pause(); when it is false, play() is called as in play().
                if (player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED) {

                    // Sets playWhenReady to false, the same call handleOnPause makes.
                    player.pause();

                } else {

                    // After STATE_ENDED the player stays at its end position, so play() here alone
                    // need not restart playback from the start.
                    player.play();
                }

            } else if (cmd == PIP_FORWARD) {

                // Duration can be C.TIME_UNSET or unknown for a live or not-yet-prepared stream.
                long d = player.getDuration();

                // The target before any clamping, for example 55000 + 10000 = 65000.
                long v =
                        player.getCurrentPosition()
                                + 10000L;

                // Clamps only when a real, positive duration is known. With d = 60000 the 65000
                // target becomes 60000. With no known duration the seek goes ahead unclamped.
                if (d > 0
                        && d !=
                                C.TIME_UNSET
                ) {

                    // Clamping to the duration keeps a forward press near the end from asking for
                    // a position past the media.
                    v = Math.min(v, d);
                }

                // Seeks run on the player's thread because this receiver runs on the main thread.
                player.seekTo(v);

            } else {

                // Unknown codes skip the refresh below, since nothing changed.
                return;
            }

            // Needed because pausing while buffering does not change isPlaying(), so
            // onIsPlayingChanged would not fire. Without this call the toggle would keep showing
            // Pause after a press.
            refreshPipActions();
        }
    };

    /**
     * Text height as a fraction of the subtitle view's height, passed to setFractionalTextSize.
     * setSubtitleStyle keeps the old value when "size" is omitted.
     */
    private float subtitleSize = 0.0533f;

    /**
     * Chooses between two caption looks in applySubtitleStyle: true gives a filled box with no
     * edge, false gives a transparent box with a drop shadow.
     */
    private boolean subtitleBox = true;

    /**
     * Read only by applyResizeMode. Any value other than exactly "zoom" or "fill" falls through to
     * fit.
     */
    private String resizeMode = "fit";

    /**
     * Multiplied into the whole PlayerView's scaleX and scaleY. setResizeMode stores 1 for a
     * missing, zero or negative scale.
     */
    private float resizeScale = 1f;

    /**
     * 0 or less means no limit, as applyMaxVideoHeight turns it into Integer.MAX_VALUE.
     */
    private int maxVideoHeight = 0;

    /**
     * Pushes resizeMode and resizeScale into the view. It is called from ensurePlayer and from
     * setResizeModeAsync, both on the UI thread.
     */
    private void applyResizeMode() {

        // Before the view exists the fields only stay stored, and ensurePlayer applies them later.
        if (view == null) return;

        // The compare is case sensitive: "fill" gives RESIZE_MODE_FILL, "zoom" gives
        // RESIZE_MODE_ZOOM, and "Zoom" or "auto" give RESIZE_MODE_FIT.
        int mode =
                "zoom"
                        .equals(resizeMode)
                        ?
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        :
                        "fill"
                                .equals(
                                        resizeMode
                                )
                                ?
                                AspectRatioFrameLayout.RESIZE_MODE_FILL
                                :
                                AspectRatioFrameLayout.RESIZE_MODE_FIT;

        // Fit letterboxes, fill stretches to the view, and zoom crops to fill it.
        view.setResizeMode(mode);
        // The scale is set on the PlayerView itself, so its child SubtitleView grows along with
        // the video.
        view.setScaleX(resizeScale);
        view.setScaleY(resizeScale);
    }

    /**
     * Rebuilds the caption look from subtitleSize and subtitleBox. It is called from ensurePlayer
     * and, through setSubtitleStyleOnUi, whenever JS changes a subtitle option.
     */
    private void applySubtitleStyle() {

        // Options set before the view exists are applied when ensurePlayer calls this method.
        if (view == null) return;

        SubtitleView sv =
                view.getSubtitleView();

        // PlayerView can lack a subtitle view, and then there is nothing to style.
        if (sv == null) return;

        // Turns off the styling carried in the stream, so a subtitle file's own colours or sizes
        // cannot override the style set below.
        sv.setApplyEmbeddedStyles(false);

        // With embedded styles off, this fraction sets the size every cue uses.
        sv.setFractionalTextSize(
                subtitleSize
        );

        // The arguments run in order: white text, the background (the boxed colour or
        // transparent), a transparent window, the edge type, a black edge colour, and null for the
        // default typeface.
        sv.setStyle(
                new CaptionStyleCompat(
                        Color.WHITE,
                        subtitleBox
                                ?
                                0xC8000000
                                :
                                Color.TRANSPARENT,
                        Color.TRANSPARENT,
                        subtitleBox
                                ?
                                CaptionStyleCompat.EDGE_TYPE_NONE
                                :
                                CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                        Color.BLACK,
                        null
                )
        );
    }
    /* ---------- bootstrap ---------- */

    @Override
    public void load() {
        // Runs once when Capacitor loads the plugin, before any JS call.
        instance = this;

        // PiP actions exist only from API 26, so older devices never register the receiver, and
        // pipReceiverOn stays false.
        if (
                Build
                        .VERSION
                        .SDK_INT >=
                        Build
                                .VERSION_CODES
                                .O
        ) {

            // The filter matches only broadcasts carrying PIP_ACTION, which pipAction sets on
            // every button Intent.
            IntentFilter f =
                    new IntentFilter(
                            PIP_ACTION
                    );

            // From API 33 registerReceiver takes an export flag. RECEIVER_NOT_EXPORTED keeps out
            // broadcasts from other apps, while pipAction's Intents name this package, so they
            // still arrive.
            if (
                    Build
                            .VERSION
                            .SDK_INT >=
                            Build
                                    .VERSION_CODES
                                    .TIRAMISU
            ) {

                // No Handler is passed, so onReceive runs on the main thread.
                getContext().registerReceiver(
                        pipReceiver,
                        f,
                        Context.RECEIVER_NOT_EXPORTED
                );

            } else {

                // Before API 33 there is no flag parameter, so the two-argument form is used.
                getContext()
                        .registerReceiver(
                                pipReceiver,
                                f
                        );
            }

            // Marks the receiver as live so handleOnDestroy knows to unregister it.
            pipReceiverOn = true;
        }
    }

    /**
     * Teardown order matters. The ticker stops first so no queued tick reads a released player,
     * then the receiver goes, then the player.
     */
    @Override
    public void handleOnDestroy() {

        // Clears ticking and removes any queued ticker Runnable.
        stopTicker();
        if (pipReceiverOn) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, and that is ignored here.
                getContext().unregisterReceiver(pipReceiver);
            } catch (
                    IllegalArgumentException ignored) {
            }

            // Reset so a second destroy call does not try to unregister again.
            pipReceiverOn = false;
        }

        if (player != null) {

            // Frees the codecs and network resources. The player cannot be used after this.
            player.release();

            // Cleared so every later null check treats the player as gone, and a new load() will
            // build a fresh one.
            player = null;
        }
    }

    /**
     * Pauses when the activity pauses, except when that pause comes from entering
     * picture-in-picture, where video must keep playing in the small window.
     */
    @Override
    public void handleOnPause() {

        // If the activity is in PiP mode, the pause is skipped.
        if (player != null
                && !getActivity()
                        .isInPictureInPictureMode()) {

            player.pause();
        }
    }

    /**
     * Unlike handleOnPause, this has no PiP exception: a stop always pauses.
     */
    @Override
    public void handleOnStop() {

        if (player != null) {

            player.pause();
        }
    }

    /**
     * Returns false with no player. Otherwise it returns the same player.isPlaying() value that sendState
     * reports as "playing".
     */
    public boolean isPlaying() {

        // Short-circuit evaluation keeps player.isPlaying() from running on a null player.
        return player != null && player.isPlaying();
    }

    /**
     * Builds the player and its view only the first time, and later calls return at once. The
     * userAgent and headers are baked into the HTTP factory here, so values sent with a later
     * load() have no effect until a new player is built after handleOnDestroy.
     */
    private void ensurePlayer(
            String userAgent,
            Map<String, String> headers
    ) {

        // The activity serves as the Context for the renderers, the builder and the PlayerView.
        AppCompatActivity activity =
                getActivity();

        // This guard makes the method idempotent.
        if (player != null) return;

        // Every HTTP request for media, playlists and segments goes through this factory.
        DefaultHttpDataSource.Factory httpFactory =
                new DefaultHttpDataSource.Factory(
                );

        // A null userAgent, meaning load() got none, becomes DEFAULT_UA. Any other string is used
        // as it is.
        httpFactory.setUserAgent(
                userAgent == null
                        ?
                        DEFAULT_UA
                        :
                        userAgent);

        // Lets a redirect switch between http and https. Without it such a redirect would fail as
        // an I/O error.
        httpFactory.setAllowCrossProtocolRedirects(true);

        // Timeouts are in milliseconds: 15 seconds to connect and 20 seconds between reads.
        httpFactory.setConnectTimeoutMs(15000);

        httpFactory.setReadTimeoutMs(20000);

        // The empty map that load() builds when there are no headers skips this, leaving the
        // factory's defaults.
        if (headers != null
                && !headers.isEmpty()) {

            // These headers go out with every request made through this factory, alongside the
            // user agent.
            httpFactory.setDefaultRequestProperties(headers);
        }

        // Renderers are built from the activity context.
        DefaultRenderersFactory props =
                new DefaultRenderersFactory(
                        activity
                );

        // If the first decoder for a format fails to initialise, the renderer tries the next one
        // the device lists instead of failing at once.
        props.setEnableDecoderFallback(true);

        // The builder takes the renderers factory here; the other options are set on it below.
        ExoPlayer.Builder builder =
            new ExoPlayer.Builder(
                activity,
                props
                );

        // Pairs the configured HTTP factory with the default extractors, so headers and user agent
        // apply to every source the player creates.
        DefaultMediaSourceFactory mediaSourceFactory =
                new DefaultMediaSourceFactory(
                        httpFactory,
                        new DefaultExtractorsFactory()
                );

        // Every builder setter below checks that build() has not run yet, so a new option must be
        // set before the build() line.
        builder.setMediaSourceFactory(mediaSourceFactory);

        // Marks the audio as movie content for the system's audio policy.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        // The true flag makes the player manage audio focus, pausing or ducking when another app
        // takes focus.
        builder.setAudioAttributes(audioAttributes, true);

        // Pauses playback when audio would switch to the loudspeaker, for example when headphones
        // are unplugged.
        builder.setHandleAudioBecomingNoisy(true);

        // The player's application thread is the current one, the main thread reached through
        // runOnUiThread.
        player = builder.build();

        // A fresh player starts with no estimate, so timeObject omits "bps" until the first
        // bandwidth sample.
        bitrateEstimate = 0L;

        // Records the network bandwidth estimate in bits per second for the "time" event.
        player.addAnalyticsListener(
                new AnalyticsListener() {
                    @Override
                    public void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long estimate) {
                            // timeObject reads this later and sends it as "bps" only while
                            // positive and playing.
                            bitrateEstimate = estimate;
                    }
                }
        );

        // The view is created against the activity so it can join the same layout as the WebView.
        view =
                new PlayerView(
                        activity
                );

        // No built-in controls, since the web UI above drives playback through the plugin methods.
        view.setUseController(
                false
        );

        // Not focusable, so D-pad and key events stay with the WebView, which gets focus below.
        view.setFocusable(
                false
        );

        view.setFocusableInTouchMode(
                false
        );

        // Keeps the screen from sleeping while this view is shown.
        view.setKeepScreenOn(
                true
        );

        // The shutter covers the surface before the first frame, so it shows black instead of a
        // stale picture.
        view.setShutterBackgroundColor(
                Color.BLACK
        );

        view.setBackgroundColor(
                Color.BLACK
        );

        // Binds the view's surface and subtitle output to this player.
        view.setPlayer(
                player
        );

        // Hidden until load() shows it, so an idle player does not put a black layer under the web
        // content.
        view.setVisibility(
                View
                        .INVISIBLE
        );

        // These three calls apply options JS may have set before the player existed.
        applySubtitleStyle();

        applyResizeMode();

        applyMaxVideoHeight();

        // The PlayerView is added to the WebView's parent so the two share one layout.
        WebView web =
                getBridge()
                        .getWebView();

        // The cast assumes the WebView sits inside a ViewGroup, as the addView below needs.
        ViewGroup root =
                (ViewGroup)
                        web.getParent();

        // Index 0 puts the video first in drawing order, so it sits under the WebView.
        // MATCH_PARENT makes it fill the same area.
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

        // The container colour shows wherever neither video nor web content paints, for example
        // while the player view is hidden.
        root.setBackgroundColor(
                0xff0a0a0f
        );

        // Focus returns to the WebView so its key handling keeps working after the new view is
        // added.
        web.requestFocus();

        // Forwards player changes to JS as events. All callbacks arrive on the main thread, the
        // player's application thread.
        player.addListener(
                new Player.Listener() {

                    @Override
                    public void onPlaybackStateChanged(
                            int state
                    ) {

                        // Sends a full snapshot on each state change rather than just the new
                        // state.
                        sendState();
                    }

                    @Override
                    public void onIsPlayingChanged(
                            boolean isPlaying
                    ) {

                        // isPlaying also decides nothing in pipActions, but the refresh keeps the
                        // toggle in step whenever real playback starts or stops.
                        sendState();
                        // Rebuilds the PiP buttons only if the activity is currently in PiP mode.
                        refreshPipActions();
                    }

                    @Override
                    public void onVideoSizeChanged(
                            VideoSize videoSize
                    ) {

                        // Width and height are in pixels and can both be 0 while the size is still
                        // unknown.
                        JSObject o =
                                new JSObject();

                        o.put(
                                "width",
                                videoSize
                                        .width
                        );

                        o.put(
                                "height",
                                videoSize
                                        .height
                        );

                        notifyListeners(
                                "videoSize",
                                o
                        );
                    }

                    @Override
                    public void onTracksChanged(
                            Tracks tracks
                    ) {

                        // Built from player.getCurrentTracks() inside tracksObject rather than
                        // from the tracks argument, which yields the same list at this point.
                        notifyListeners(
                                "tracks",
                                tracksObject()
                        );
                    }

                    @Override
                    public void onPlayerError(
                            PlaybackException error
                    ) {

                        // Falling behind a live stream's window is handled here without telling
                        // JS; all other errors go to the "error" event.
                        if (
                                error
                                        .errorCode ==
                                        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW &&
                                        player !=
                                                null
                        ) {

                            // fell behind the live window: jump back to the live edge
                            player.seekToDefaultPosition();

                            // An error leaves the player idle, so prepare() is needed after the
                            // seek to start loading again.
                            player.prepare();

                            // Returns before the JS event so the web UI never sees this
                            // recoverable case.
                            return;
                        }

                        // The "error" event object, with code, message, raw number, optional cause
                        // and formats, and kind.
                        JSObject o =
                                new JSObject();

                        // The raw error number, used both for the name mapping and for "kind".
                        int c =
                                error
                                        .errorCode;

                        // Maps each number to its name by equality. For example 2001 gives
                        // "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED" and 4003 gives
                        // "ERROR_CODE_DECODING_FAILED". An unmatched number at 1000000 or above
                        // gives "custom error code", and anything else unmatched gives "invalid
                        // error code". Code 1002 reaches this mapping only when the player was
                        // null above.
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

                        // The message may be null, and the null is put as it is.
                        String msg =
                                error.getMessage();

                        o.put("message", msg);

                        // The raw number goes out too, so JS can match codes the name list does
                        // not cover.
                        o.put("error_code", c);

                        Throwable cause =
                                error.getCause();

                        // Only the direct cause is reported, not the chain below it.
                        if (cause != null) {

                            String cm =
                                    cause.getMessage();

                            // The class's simple name, plus ": " and the message if there is one.
                            // A 500-character message is cut to its first 300 characters.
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

                            Format v =
                                    player.getVideoFormat();

                            if (v != null) {
                                // v.frameRate of 29.97 adds " @30", and v.bitrate of 4500000 adds " 4500kbps"
                                // (integer division by 1000). Values of zero or less are left out,
                                // and a missing v.sampleMimeType shows as "?".
                                o.put(
                                        "video",
                                        (v.sampleMimeType == null ? "?" : v.sampleMimeType) +
                                                (v.codecs != null ? " " + v.codecs : "") +
                                                " " + v.width + "x" + v.height +
                                                (v.frameRate > 0f ? " @" + Math.round(v.frameRate) : "") +
                                                (v.bitrate > 0 ? " " + (v.bitrate / 1000) + "kbps" : "")
                                );
                            }

                            Format a =
                                    player.getAudioFormat();

                            if (a != null) {
                                // Audio follows the same pattern: an a.channelCount of 2 adds " 2ch".
                                o.put(
                                        "audio",
                                        (a.sampleMimeType == null ? "?" : a.sampleMimeType) +
                                                (a.codecs != null ? " " + a.codecs : "") +
                                                (a.channelCount > 0 ? " " + a.channelCount + "ch" : "")
                                );
                            }
                        }

                        // Sorts by number range: 4000 to 4999 is "decode", 2000 to 2999 is
                        // "network", and everything else, such as 6001 or 1003, is "other".
                        o.put(
                                "kind",
                                c >= 4000 && c < 5000
                                        ? "decode"
                                        : c >= 2000 && c < 3000
                                                ? "network"
                                                : "other"
                        );

                        // Only errors other than behind-live-window reach JS.
                        notifyListeners(
                                "error",
                                o
                        );
                    }
                }
        );
    }

    /**
     * Sends the playback snapshot that JS receives as "state", called from both
     * onPlaybackStateChanged and onIsPlayingChanged. While buffering with playWhenReady true,
     * "playing" is false and "playWhenReady" is true, which lets JS tell buffering apart from a
     * user pause.
     */
    private void sendState() {

        // Does nothing when there is no player.
        if (player == null) return;

        JSObject o = new JSObject();

        int s =
                player.getPlaybackState();

        // STATE_IDLE and any other value both give "idle".
        o.put(
                "state",
                s == Player.STATE_BUFFERING
                        ? "buffering"
                        : s == Player.STATE_READY
                                ? "ready"
                                : s == Player.STATE_ENDED
                                        ? "ended"
                                        : "idle"
        );

        o.put(
                "playing",
                player.isPlaying()
        );

        o.put(
                "playWhenReady",
                player.getPlayWhenReady()
        );

        // Goes to every JS listener registered for "state".
        notifyListeners("state", o);
    }

    /**
     * Starts the 500 ms "time" loop. load() calls it each time, and the ticking flag makes repeat
     * calls do nothing.
     */
    private void startTicker() {

        if (ticking) return;

        // Set before posting so a second call in the same frame sees it.
        ticking = true;

        // post() runs the first tick on the next main-loop pass, so JS gets a time event right
        // away.
        handler.post(ticker);
    }

    /**
     * Called from stopPlayback and handleOnDestroy. Clearing the flag lets a later load() start
     * the loop again.
     */
    private void stopTicker() {

        ticking = false;

        // Removes a tick that was already queued, so no event fires after stop.
        handler.removeCallbacks(
                ticker
        );
    }

    // latest bandwidth estimate from the analytics listener; written off the
    // main thread, read when building the time object.
    private volatile long bitrateEstimate = 0L;

    /**
     * Sends a "time" event, then queues itself again 500 ms later, so a single post keeps the loop
     * going until it is removed.
     */
    private final Runnable ticker =
            new Runnable() {

                @Override
                public void run() {

                    // With no player it returns without queuing itself again, which ends the loop.
                    if (player == null) return;

                    // Each tick sends a new object built from the player's current values.
                    notifyListeners("time", timeObject());

                    // this refers to the Runnable, so the same instance is queued again and
                    // removeCallbacks(ticker) can cancel it.
                    handler.postDelayed(
                            this,
                            500
                    );
                }
            };

    /**
     * Builds the "time" payload, with times in seconds as doubles. With no player it returns an
     * empty object. getPlayerStateAsync reuses it and adds "playing".
     */
    private JSObject timeObject() {

        JSObject o = new JSObject();

        if (player != null) {

            // Duration in milliseconds, or C.TIME_UNSET when it is not known.
            long d =
                    player.getDuration();

            // Milliseconds to seconds: 90500 ms becomes 90.5.
            o.put(
                    "position",
                    player.getCurrentPosition() / 1000.0
            );

            // An unknown duration is sent as -1.0, so JS can test for a negative value instead of
            // a huge number.
            o.put(
                    "duration",
                    d ==
                            C.TIME_UNSET
                            ? -1.0
                            : d / 1000.0
            );

            // How far media is loaded ahead, in milliseconds.
            long buffered =
                    player.getBufferedPosition();

            o.put(
                    "buffered",
                    buffered / 1000.0
            );

            // "live" is isCurrentMediaItemLive(). pipActions shows its seek buttons only when this value is false.
            o.put(
                    "live",
                    player.isCurrentMediaItemLive()
            );
            // The estimate is left out while paused or before the first sample, so a stale figure
            // is not shown.
            if (bitrateEstimate > 0 && player.isPlaying()) {
                o.put("bps", bitrateEstimate);
            }
        }

        return o;
    }

    /**
     * Lists the playable audio and text tracks as {audio, text} arrays. Each entry's "group:track"
     * id can go straight back to selectTrack. With no player, both arrays are empty.
     */
    private JSObject tracksObject() {

        // JSArray extends JSONArray, so both lists can be held as JSONArray and put into a
        // JSObject.
        JSONArray audio =
                new JSArray();

        JSONArray text =
                new JSArray();

        if (player != null) {

            // gi counts every group in getGroups(), including video groups and every other type left out
            // of the lists, so the group number in an id is the group's position in the full list.
            // selectTrack depends on this when it calls get(gi); counting only the listed groups
            // would make it pick the wrong group.
            int gi = 0;

            // Groups come in the player's current order, the same order selectTrack indexes with
            // get(gi).
            for (
                    Tracks.Group g :
                            player.getCurrentTracks().getGroups()
            ) {

                // The track type decides whether the group is listed and into which array.
                int type =
                        g.getType();

                // Video groups and every other type are skipped here but still counted by gi
                // below.
                if (
                        type ==
                                C.TRACK_TYPE_AUDIO ||
                                type ==
                                        C.TRACK_TYPE_TEXT
                ) {

                    // Audio groups go to the audio list, and text groups to the text list.
                    JSONArray list =
                            type ==
                                    C.TRACK_TYPE_AUDIO
                                    ?
                                    audio
                                    :
                                    text;

                    // Walks every track in the group, using i as the track index.
                    for (
                            int i = 0;
                            i < g.length;
                            i++
                    ) {

                        // A track that fails g.isTrackSupported(i) is left out, but i still advances, so the
                        // track number in an id is always the index into g.getTrackFormat.
                        if (
                                !g.isTrackSupported(
                                        i
                                )
                        ) continue;

                        // The format supplies the label, language, codec and channel values below.
                        Format f =
                                g.getTrackFormat(
                                        i
                                        );

                        JSObject o =
                                new JSObject();

                        // The id is the group position and track index joined by a colon. For
                        // example group 2, track 1 gives "2:1".
                        o.put(
                                "id",
                                gi +
                                        ":" +
                                        i
                        );

                        // Null label, language and mime values become empty strings, so JS always
                        // gets strings.
                        o.put(
                                "label",
                                f.label != null
                                        ? f.label
                                        : ""
                        );

                        o.put(
                                "language",
                                f.language != null
                                        ? f.language
                                        : ""
                        );

                        // Sends the sample mime type, not the codecs string.
                        o.put(
                                "codec",
                                f.sampleMimeType != null
                                        ? f.sampleMimeType
                                        : ""
                        );

                        // Text tracks and unknown audio layouts carry Format.NO_VALUE here, which
                        // is -1.
                        o.put(
                                "channels",
                                f.channelCount
                        );

                        // True for the tracks the player is using now, which reflects any override
                        // from selectTrack.
                        o.put(
                                "selected",
                                g.isTrackSelected(
                                        i
                                        )
                        );

                        // Entries keep group order, then track order.
                        list.put(o);
                    }
                }

                // Increments for every group, listed or not, so the number stays the position in
                // the full list.
                gi++;
            }
        }

        // The same object serves the "tracks" event and the getTracks reply.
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

        // The package name is read from this context to make the Intent explicit.
        Context ctx =
                getContext();

        // Each button gets its own PendingIntent because cmd is also the request code. Without
        // that, three Intents that differ only in extras would collapse into one.
        // FLAG_UPDATE_CURRENT replaces the extras on reuse, and FLAG_IMMUTABLE stops the system
        // from altering the Intent.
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

        // The title serves as both the label and the content description of the PiP button.
        return new RemoteAction(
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
     * Builds the PiP buttons in display order: back, toggle, forward. The result has three buttons
     * for seekable non-live media and only the toggle otherwise. With no player the list is empty.
     */
    private ArrayList<RemoteAction> pipActions() {

        ArrayList<RemoteAction> a =
            new ArrayList<
                RemoteAction
            >();

        // An empty list clears any buttons already on the PiP window.
        if (player == null) return a;

        // The seek pair appears only when isCurrentMediaItemSeekable() holds and isCurrentMediaItemLive(), the value timeObject sends as "live",
        // does not.
        boolean seekable =
            player
                .isCurrentMediaItemSeekable()
                && !player
                .isCurrentMediaItemLive();

        // Combines getPlayWhenReady(), which sendState sends as "playWhenReady", with a state other than 4
        // ("ended"). So after the end, the toggle offers Play.
        boolean playing =
            player.getPlayWhenReady()
                && player.getPlaybackState() !=
                    Player.STATE_ENDED;

        // Back comes first so it sits left of the toggle.
        if (seekable)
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

        // The toggle is always present. Its icon and label show the action a press will take, not
        // the current state.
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

        // Forward is added only under the same seekable test as Back, so the seek buttons always
        // come as a pair.
        if (seekable)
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

        // The caller passes this list to setActions.
        return a;
    }

    /**
     * Replaces the PiP window's buttons to match the player now. It does work only on API 26+
     * while in PiP mode; outside PiP, enterPipNow sets the buttons when the window opens.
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

            // The plugin may be detached from its activity, so this is checked for null.
            Activity activity =
                getActivity();

            // Updating the params outside PiP would only change what the next entry uses, and
            // enterPipNow sets those anyway.
            if (
                activity !=
                    null &&
                    activity.isInPictureInPictureMode()
            ) {

                // setPictureInPictureParams can throw IllegalStateException when the activity
                // cannot take new params, and the update is then dropped.
                try {

                    activity.setPictureInPictureParams(
                                new PictureInPictureParams
                                    .Builder()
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
     * Must run on the UI thread because entering PiP changes the activity's window. The work goes
     * to PlayerActionTask with code 5.
     */
    @PluginMethod
    public void enterPip(PluginCall call) {

        getActivity().runOnUiThread(
                new PlayerActionTask(5, call, this)
        );
    }

    /**
     * Resolves with {entered: true or false}, so JS learns whether the system accepted the
     * request.
     */
    static void enterPipAsync(NativePlayerPlugin plugin, PluginCall call) {

        JSObject o = new JSObject();

        // This call must run on the UI thread, as enterPipNow reaches into the activity.
        o.put("entered", plugin.enterPipNow());

        call.resolve(o);
    }

    /**
     * Tries to enter picture-in-picture, using the video's own aspect ratio when the system
     * accepts it and 16:9 otherwise. It returns false below API 26, on devices without the PiP
     * feature, and when the activity throws IllegalStateException.
     */
    public boolean enterPipNow() {

        AppCompatActivity activity =
                getActivity();

        if (
                Build
                        .VERSION
                        .SDK_INT >=
                        Build
                                .VERSION_CODES
                                .O
        ) {

            // Devices without the feature get false before any params are built.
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
            Rational ratio =
                new Rational(
                        16,
                        9
                );

            // With no player yet, the 16:9 default stands.
            if (player != null) {

                VideoSize size =
                    player.getVideoSize();

                // A width or height of 0 means the size is not known yet, and then 16:9 is kept.
                if (size.width > 0) {

                    if (size.height > 0) {

                        int w =
                            size.width;

                        int h =
                            size.height;

                        // A percent test, fractions kept. 1920x1080 gives 177.8 and 56.3, both at
                        // most 239, so 1920:1080 is used. 2560x1080 gives 237 and passes.
                        // 2592x1080 gives 240 and falls back to 16:9.
                        // 2391x1000 gives 239.1 and falls back too.
                        if (
                            w *
                                100.0 /
                                h <=
                                239 &&
                            h *
                                100.0 /
                                w <=
                                239
                        )
                            ratio = new Rational(
                                w,
                                h
                            );
                    }
                }
            }

            try {

                // Returns the system's answer on whether PiP was entered. The buttons are set here
                // because refreshPipActions only acts once PiP is already on.
                return activity.enterPictureInPictureMode(
                    new PictureInPictureParams
                        .Builder()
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

                // Thrown, for example, when the activity does not support PiP, and reported as
                // false.
                return false;
            }
        }

        // Reached only below API 26.
        return false;
    }

    /**
     * Resolves with device facts for the web UI: tv, fire and pip flags, model, manufacturer, OS
     * release, SDK level and the Android ID.
     */
    @PluginMethod
    public void deviceInfo(PluginCall call) {

        Context ctx = getContext();
        PackageManager pm =
            ctx.getPackageManager();

        // The same test as isFire: the Fire TV hardware feature, or a manufacturer equal to
        // "Amazon" ignoring case.
        boolean fire =
            pm.hasSystemFeature(
                "amazon.hardware.fire_tv"
            )
            || "Amazon".equalsIgnoreCase(
                Build.MANUFACTURER
            );

        // isTv also counts Fire devices, so fire being true implies tv is true.
        boolean tv =
            isTv(ctx);

        // The same two conditions enterPipNow checks before trying PiP.
        boolean pip =
            Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O
            && pm.hasSystemFeature(
            PackageManager
                .FEATURE_PICTURE_IN_PICTURE
            );

        // Built as a JSObject so call.resolve can pass it straight to JS.
        JSObject o = new JSObject();
        o.put("tv", tv);
        o.put("fire", fire);
        o.put("pip", pip);
        o.put(
            "model",
            Build.MODEL
        );
        o.put(
            "manufacturer",
            Build.MANUFACTURER
        );
        o.put(
            "osVersion",
            Build.VERSION.RELEASE
        );
        o.put(
            "sdk",
            Build.VERSION.SDK_INT
        );

        // Settings.Secure.ANDROID_ID can come back null, and it is passed on unchanged.
        String androidId =
            Settings.Secure.getString(
                ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID
            );
        o.put(
            "androidId",
            androidId
        );

        // Resolves on the calling thread, since nothing here touches the player.
        call.resolve(o);
    }

    /**
     * Hands the context and the isTv result to DeviceSpecs.collect and resolves with whatever it
     * returns.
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
     * True if any one of three checks holds: a Fire device, a UI mode of television, or the
     * leanback feature.
     */
    private static boolean isTv(Context ctx) {

        PackageManager pm = ctx.getPackageManager();
        // The service lookup can return null, which the check below allows for.
        UiModeManager ui =
            (UiModeManager)
                ctx.getSystemService(
                    Context.UI_MODE_SERVICE
                );

        // The checks run in order and stop at the first true one.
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

    /**
     * A Fire device is one with the Fire TV hardware feature, or one whose manufacturer is
     * "Amazon" ignoring case.
     */
    private static boolean isFire(
        PackageManager pm
    ) {

        return pm.hasSystemFeature(
                "amazon.hardware.fire_tv"
            )
            || "Amazon".equalsIgnoreCase(
                Build.MANUFACTURER
            );
    }

    /**
     * Opens a video by its "key" in an installed YouTube app, trying a fixed list of packages and
     * then the vnd.youtube scheme. It resolves {opened} and never rejects.
     */
    @PluginMethod
    public void openYouTube(PluginCall call) {

        String key =
            call.getString("key");

        JSObject o = new JSObject();

        // A missing or empty key resolves with opened false rather than rejecting.
        if (key == null || key.isEmpty()) {
            o.put("opened", false);
            call.resolve(o);
            return;
        }

        // Builds a watch URL, with the key encoded so characters like & or spaces cannot break the
        // query.
        Uri web =
            Uri.parse(
                "https://www.youtube.com/watch?v="
                    + Uri.encode(key)
            );

        boolean opened = false;

        // Tries each package in order and stops at the first that can open the link.
        for (
            String pkg
                : new String[] {
                    "com.amazon.firetv.youtube",
                    "com.amazon.firetv.youtube.tv",
                    "com.google.android.youtube.tv",
                    "com.google.android.youtube"
                }
        ) {

            // Each attempt is wrapped in try so a missing app moves on to the next package.
            try {
                // setPackage makes the Intent explicit. A package that is not installed throws
                // ActivityNotFoundException.
                getActivity().startActivity(
                    new Intent(
                        Intent.ACTION_VIEW,
                        web
                    )
                        .setPackage(pkg)
                );
                // Recorded before break so the fallback below is skipped.
                opened = true;
                break;
            } catch (
                ActivityNotFoundException ignored
            ) {
            }
        }

        // The fallback names no package, so any app handling the vnd.youtube scheme can take it.
        // Here the key is used unencoded.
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

        // False only if every package and the fallback failed.
        o.put("opened", opened);
        call.resolve(o);
    }

    /* ---------- plugin methods ---------- */

    @PluginMethod
    public void load(PluginCall call) {

        // The url is required; every other option has a default below.
        String url =
                call.getString("url");

        // Rejects a null or empty url before any UI-thread work.
        if (url == null || url.isEmpty()) {

            call.reject("url required");
            return;
        }

        // Only "hls" and "mpegts" are recognised below, and other values leave the type to be
        // inferred.
        String mime =
            call.getString(
                "mime",
                ""
            );

        // The start position is in seconds and converted to milliseconds on the UI thread.
        double startPosition =
            call.getDouble(
                "startPosition",
                0.0
            );

        // Autoplay defaults to true, so playback starts once ready unless JS passes false.
        boolean autoplay =
            call.getBoolean(
                "autoplay",
                true
            );

        // A null here makes ensurePlayer fall back to DEFAULT_UA.
        String ua =
            call.getString(
                "userAgent",
                null
            );

        // Always a map, empty when no headers were passed, so ensurePlayer can test isEmpty.
        Map<String, String> headers =
            new HashMap<
                String,
                String
            >();

        // Headers arrive as a plain JSON object of name to value.
        org.json.JSONObject h =
                call.getObject(
                        "headers",
                        null
                );

        if (h != null) {

            // Copies each key in the object's iteration order.
            Iterator<String> keys =
                    h.keys();

            while (keys.hasNext()) {

                String k =
                        keys.next();

                // optString turns a non-string value into text, so a number 5 becomes "5".
                headers.put(
                        k,
                        h.optString(k)
                );
            }
        }

        // All player and view work happens on the main thread, the thread that builds and owns the
        // player.
        getActivity().runOnUiThread(
                () -> {

                    // Builds the player only on the first load. After that, ua and headers from
                    // later calls are ignored.
                    ensurePlayer(
                            ua,
                            headers
                    );

                    Uri uri =
        Uri.parse(
            url
        );

                    // "hls" maps to the HLS mime type and "mpegts" to video/mp2t. Anything else
                    // gives null, and the factory then infers the format from the URI.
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

                    // A single-item MediaItem; the mime type acts as a hint for choosing the media
                    // source.
                    MediaItem item =
        new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build();

                    // 12.5 seconds becomes 12500 ms. The long cast drops any fraction of a
                    // millisecond.
                    long startMs =
                            (long)
                                    (1000.0 * startPosition);

                    // replace the playlist with the single item
                    player.setMediaItem(item, startMs);

                    // This is the same setPlayWhenReady(…) that play() and pause() come to, with autoplay as
                    // the flag.
                    player.setPlayWhenReady(autoplay);

                    // Starts loading. Before prepare() the player stays idle whatever
                    // playWhenReady says.
                    player.prepare();

                    // Shows the video layer under the WebView now that there is something to play.
                    view.setVisibility(
        View.VISIBLE
                    );

                    // Does nothing if the loop is already running from an earlier load.
                    startTicker();

                    // Resolves once the media is queued, not once it plays. Load failures come
                    // later through the "error" event.
                    call.resolve();
                }
        );
    }

    /**
     * From state 1 (sent as "idle"), for example after stop() or an error, prepare() is called first,
     * then play(), which is load()'s setPlayWhenReady(autoplay) with autoplay true. Resolves even
     * with no player.
     */
    @PluginMethod
    public void play(PluginCall call) {

        // The work goes to PlayerActionTask with code 4 on the UI thread.
        getActivity().runOnUiThread(
                new PlayerActionTask(4, call, this)
        );
    }

    /**
     * Resumes playback. From STATE_IDLE it prepares first, because play() alone only sets
     * playWhenReady and would leave an idle player silent.
     */
    static void playPlayback(NativePlayerPlugin plugin, PluginCall call) {

        ExoPlayer player = plugin.player;

        if (player != null) {

            // The player is idle after stop() or after an error other than behind-live-window.
            if (
                    player.getPlaybackState() ==
                            Player.STATE_IDLE
            ) {

                player.prepare();
            }

            // After stopPlayback has cleared the media items, prepare and play have nothing to
            // load.
            player.play();
        }

        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {

        // The work goes to PlayerActionTask with code 2 on the UI thread.
        getActivity().runOnUiThread(
                new PlayerActionTask(2, call, this)
        );
    }

    /**
     * Pauses if there is a player and resolves either way. The media stays loaded, so play()
     * continues from the same position.
     */
    static void pausePlayback(NativePlayerPlugin plugin, PluginCall call) {

        ExoPlayer player = plugin.player;

        if (player != null) {

            player.pause();
        }

        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {

        // The work goes to PlayerActionTask with code 3 on the UI thread.
        getActivity().runOnUiThread(
                new PlayerActionTask(3, call, this)
        );
    }

    /**
     * Ends playback but keeps the player for the next load(). The ticker stops first so no "time"
     * event reports the emptied player.
     */
    static void stopPlayback(NativePlayerPlugin plugin, PluginCall call) {

        ExoPlayer player = plugin.player;

        plugin.stopTicker();

        if (player != null) {

            // stop() releases loading resources and moves the player to STATE_IDLE, which fires a
            // "state" event.
            player.stop();

            // remove every media item from the playlist
            player.clearMediaItems();
        }

        // Hidden so the web content's own background shows again.
        if (plugin.view != null) {

            plugin.view.setVisibility(
        View.INVISIBLE
            );
        }

        call.resolve();
    }

    @PluginMethod
    public void seekTo(PluginCall call) {

        // Position is in seconds, and an omitted value seeks to 0.
        double position =
                call.getDouble(
                        "position",
                        0.0
                );

        // The work goes to PlayerDoubleTask with code 0 on the UI thread.
        getActivity().runOnUiThread(
                new PlayerDoubleTask(this, position, call, 0)
        );
    }

    /**
     * Seeks the player to the given number of seconds and resolves even with no player.
     */
    static void seekToPosition(NativePlayerPlugin plugin, double position, PluginCall call) {

        ExoPlayer player = plugin.player;

        if (player != null) {

            // 12.34 seconds becomes 12340 ms, and the cast truncates any fraction of a
            // millisecond.
            player.seekTo(
                    (long) (position * 1000)
            );
        }

        call.resolve();
    }

    @PluginMethod
    public void setRate(PluginCall call) {

        // Clamped to the range 0.25 to 4.0, so 10 becomes 4.0 and 0 becomes 0.25. Only the speed
        // changes; current.pitch is carried over into the new PlaybackParameters.
        double rate =
                call.getDouble(
                        "rate",
                        1.0
                );

        // The work goes to PlayerDoubleTask with code 1 on the UI thread.
        getActivity().runOnUiThread(
                new PlayerDoubleTask(this, rate, call, 1)
        );
    }

    /**
     * Applies the clamped speed with the current pitch kept. An omitted rate is 1.0, normal speed.
     */
    static void setPlaybackRate(NativePlayerPlugin plugin, double rate, PluginCall call) {

        ExoPlayer player = plugin.player;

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

            // Reads the current parameters so only the speed changes.
            PlaybackParameters current =
                    player.getPlaybackParameters();

            player.setPlaybackParameters(new PlaybackParameters(speed, current.pitch));
        }

        call.resolve();
    }

    @PluginMethod
    public void setVolume(PluginCall call) {

        // An omitted volume is 1.0, full player volume.
        double volume =
                call.getDouble(
                        "volume",
                        1.0
                );

        // The work goes to PlayerDoubleTask with code 2 on the UI thread.
        getActivity().runOnUiThread(
                new PlayerDoubleTask(this, volume, call, 2)
        );
    }

    /**
     * Sets the player's own output volume, not the device volume.
     */
    static void setVolume(NativePlayerPlugin plugin, double volume, PluginCall call) {

        ExoPlayer player = plugin.player;

        if (player != null) {

            // Clamped to 0 to 1: 1.5 becomes 1.0 and -0.2 becomes 0.0.
            float level =
                    (float)
                            Math.max(
                                    0.0,
                                    Math.min(
                                            1.0,
                                            volume
                                    )
                            );

            player.setVolume(level);
        }

        call.resolve();
    }

    @PluginMethod
    public void getTracks(PluginCall call) {

        // The work goes to PlayerActionTask with code 7 on the UI thread.
        getActivity().runOnUiThread(
                new PlayerActionTask(7, call, this)
        );
    }

    /**
     * Resolves with the same {audio, text} shape the "tracks" event carries.
     */
    static void getTracksAsync(NativePlayerPlugin plugin, PluginCall call) {

        call.resolve(
                plugin.tracksObject()
        );
    }

    @PluginMethod
    public void selectTrack(PluginCall call) {

        // "text" maps to 3, and any other string to 1. Without an id, b.setTrackTypeDisabled(type, true) is applied
        // and no single track is chosen. With an id, b.setTrackTypeDisabled(type, false) is applied, then an entry
        // for that one track. The id must be a "group:track" pair from tracksObject; a malformed
        // id, or a group or track number past the current list, rejects the call.
        String type =
                call.getString(
        "type",
        "audio"
                );

        // A null id means "turn this type off" rather than "choose a track".
        String id =
                call.getString(
        "id",
        null
                );

        // Reading and writing the track selection parameters happens on the player's thread.
        getActivity().runOnUiThread(
                () -> {

                    // With no player the call resolves quietly and nothing is stored for later.
                    if (player == null) {

                        call.resolve();
                        return;
                    }

                    // Only the exact string "text" selects text tracks.
                    int trackType =
            "text"
                .equals(
                    type
                )
        ?
                C.TRACK_TYPE_TEXT
        :
                C.TRACK_TYPE_AUDIO;

                    // Starts from the current getTrackSelectionParameters(), the same source applyMaxVideoHeight builds
                    // from.
                    TrackSelectionParameters.Builder b =
                            player.getTrackSelectionParameters()
                                    .buildUpon();

                    // Disabling the type turns its tracks off, for example hiding subtitles, while
                    // any override stays in place.
                    if (id == null) {

                        b.setTrackTypeDisabled(
                                trackType,
                                true
                        );

                    } else {

                        // Every parse and lookup failure below lands in one catch and rejects the
                        // call.
                        try {
                        // "3:1:9" gives three parts; only the first two are used.
                        String[] parts =
                                id.split(
        ":"
                                );

                        // An id with no colon, such as "3", has one part, so parts[1] throws
                        // ArrayIndexOutOfBoundsException. That is an IndexOutOfBoundsException and
                        // is caught. A part like "a" throws NumberFormatException.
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

                        // get(gi) throws IndexOutOfBoundsException for a group number outside the
                        // current list, which also covers ids left over from an earlier stream.
                        TrackGroup g =
                                player.getCurrentTracks()
                                        .getGroups()
                                        .get(gi)
                                        .getMediaTrackGroup();

                        // Enables the type again so a choice made after turning text off shows up.
                        b.setTrackTypeDisabled(
                                trackType,
                                false
                        );

                        // setOverrideForType replaces any earlier override for this track type, so
                        // one chosen audio track and one chosen text track are kept at a time.
                        b
                        .setOverrideForType(
                            new TrackSelectionOverride(
                                g,
                                ImmutableList.of(
                                    ti
                                )
                            )
                        );
                        } catch (IndexOutOfBoundsException | NumberFormatException e) {

                            call.reject("bad track id");
                            return;
                        }
                    }

                    // The selector applies the new parameters at once, which fires onTracksChanged
                    // and a new "tracks" event.
                    player.setTrackSelectionParameters(
                        b.build()
                    );

                    // Resolves after the parameters are set, not after the switch shows on screen.
                    call.resolve();
                }
        );
    }

    // a height of 0 or less removes the limit
    @PluginMethod
    public void setMaxVideoHeight(PluginCall call) {

        // Height in pixels. An omitted height is 0, which removes the limit.
        int h =
                call.getInt(
                        "height",
                        0
                );

        // The work goes to PlayerIntTask with code 0 on the UI thread.
        getActivity().runOnUiThread(
                new PlayerIntTask(this, h, call, 0)
        );
    }

    /**
     * Stores the limit even when there is no player, so ensurePlayer applies it later, then
     * applies it now if a player exists.
     */
    static void setMaxHeight(int h, PluginCall call, NativePlayerPlugin plugin) {

        plugin.maxVideoHeight = h;

        plugin.applyMaxVideoHeight();

        call.resolve();
    }

    /* ---------- player UI options ---------- */

    @PluginMethod
    public void getState(PluginCall call) {

        // The work goes to PlayerActionTask with code 0 on the UI thread.
        getActivity().runOnUiThread(
                new PlayerActionTask(0, call, this)
        );
    }

    /**
     * Resolves with the timeObject fields plus "playing". With no player the result is just
     * {playing: false}.
     */
    static void getPlayerStateAsync(NativePlayerPlugin plugin, PluginCall call) {

        JSObject o =
                plugin.timeObject();

        // This repeats the same check as isPlaying().
        o.put(
                "playing",
                plugin.player !=
                        null &&
                        plugin.player.isPlaying()
        );

        call.resolve(o);
    }

    @PluginMethod
    public void setImmersive(PluginCall call) {

        // WindowInsetsControllerCompat picks its implementation by API level itself. Both the on
        // and the off branch pass the same 519, so a change to that value belongs in both.
        boolean on =
                call.getBoolean(
                        "on",
                        true
                );

        // Window inset changes must be made on the UI thread.
        getActivity().runOnUiThread(
                () -> {

                    // The controller is built from the current window and decor view each time, so
                    // nothing is cached between calls.
                    Window w =
                            getActivity().getWindow();

                    View decorView =
                            w.getDecorView();

                    WindowInsetsControllerCompat c =
                            new WindowInsetsControllerCompat(w, decorView);

                    if (on) {

                        // While hidden, a swipe shows the bars briefly, and they hide again by
                        // themselves.
                        c.setSystemBarsBehavior(
                                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

                        // Hides the bar types that this constant selects.
                        c.hide(
        519
                        );

                    } else {

                        // Showing the bars does not reset the swipe behaviour set when hiding.
                        c.show(
        519
                        );
                    }

                    // Resolves after the change is requested, not once the bars have animated.
                    call.resolve();
                }
        );
    }

    // SENSOR_LANDSCAPE / SENSOR_PORTRAIT follow the sensor within one
    // orientation; UNSPECIFIED restores the default.
    @PluginMethod
    public void setOrientation(PluginCall call) {

        // Defaults to "auto", which, like any unknown value, maps to
        // SCREEN_ORIENTATION_UNSPECIFIED.
        String mode =
                call.getString(
        "mode",
        "auto"
                );

        int o =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        // The match is exact and case sensitive: "Landscape" falls back to unspecified.
        if ("landscape".equals(mode))
            o = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        else if ("portrait".equals(mode))
            o = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

        // The work goes to PlayerIntTask with code 1 on the UI thread.
        getActivity().runOnUiThread(
                new PlayerIntTask(this, o, call, 1)
        );
    }

    /**
     * Sets the requested orientation on the activity, which may rotate it and restart it unless it
     * handles the configuration change.
     */
    static void setOrientationMode(int orientation, PluginCall call, NativePlayerPlugin plugin) {

        plugin.getActivity()
                .setRequestedOrientation(
                        orientation
                );

        call.resolve();
    }

    // 'fit' | 'fill' (stretch) | 'zoom' (crop) + optional scale (1 = normal)
    @PluginMethod
    public void setResizeMode(PluginCall call) {

        // The fields are written on the calling thread and applied later on the UI thread.
        resizeMode =
                call.getString(
                        "mode",
                        "fit"
                );

        // The boxed Double is null when "scale" is missing.
        Double s =
                call.getDouble(
                        "scale"
                );

        // Only a positive scale is kept. A missing, 0 or negative value resets it to 1, so 1.2
        // stays 1.2f and -1 becomes 1.0f.
        resizeScale =
                s != null &&
                        s > 0
                        ? s.floatValue()
                        : 1.0f;

        // The work goes to PlayerActionTask with code 6 on the UI thread.
        getActivity().runOnUiThread(
                new PlayerActionTask(6, call, this)
        );
    }

    /**
     * Applies the stored fields. With no view yet they wait for ensurePlayer.
     */
    static void setResizeModeAsync(NativePlayerPlugin plugin, PluginCall call) {

        plugin.applyResizeMode();

        call.resolve();
    }

    @PluginMethod
    public void setSubtitleStyle(
        PluginCall call
    ) {

        // An omitted size keeps the current value, so JS can change just one option.
        subtitleSize =
            call.getFloat(
                "size",
                subtitleSize
            );

        // An omitted background keeps the current box setting.
        subtitleBox =
            call.getBoolean(
                "background",
                subtitleBox
            );

        // The work goes to PlayerActionTask with code 1 on the UI thread.
        getActivity()
            .runOnUiThread(
                new PlayerActionTask(1, call, this)
            );
    }

    /**
     * Applies the stored subtitle fields, then resolves the call.
     */
    static void applySubtitleOptions(NativePlayerPlugin plugin, PluginCall call) {

        plugin.setSubtitleStyleOnUi(
            call
        );
    }

    /**
     * Passes a stream URL and user agent on to StreamRelay, either for that URL or, with host
     * true, through allowHost. It does not touch the player.
     */
    @PluginMethod
    public void allowStream(
        PluginCall call
    ) {

        String url =
            call.getString(
                "url"
            );

        // Only a null url is rejected here, unlike load(), which also rejects an empty one.
        if (url == null) {
            call.reject(
                "url required"
            );
            return;
        }

        // The same default user agent that ensurePlayer uses when load() gets none.
        String ua =
                call.getString(
        "userAgent",
        DEFAULT_UA
                );

        // Boolean.TRUE.equals is false for both null and false, so only an explicit true selects
        // allowHost.
        boolean wildcard =
            Boolean.TRUE.equals(
                call.getBoolean(
                    "host",
                    false
                )
            );

        // host true calls StreamRelay.allowHost, and anything else calls StreamRelay.allow, each
        // with the url and user agent.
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

        // Resolves once StreamRelay returns.
        call.resolve();
    }

    /**
     * Applies the stored style and resolves on the UI thread. With no view yet, the values wait
     * for ensurePlayer.
     */
    private void setSubtitleStyleOnUi(
            PluginCall call
    ) {

        applySubtitleStyle();

        call.resolve();
    }

    /**
     * Sends a "pip" event with {active}, so JS can change its layout when the PiP window opens or
     * closes.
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
