/*
 * Hosts the Capacitor bridge and sets it up in a fixed order: plugins are registered and the
 * LiveUpdate boot audit runs before super.onCreate builds the bridge, and the WebView is
 * configured only after that. Listed remote and media keys are turned into "nativekey" window
 * events for the page instead of their default handling. Picture-in-picture changes and leaving
 * the app are passed on to the static NativePlayerPlugin instance when one is set.
 */
package com.brivivex.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Keys that are forwarded to the web layer as "nativekey" window events
     * and consumed instead of getting the default handling.
     */
    private static boolean isForwarded(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_MENU: // 82
            case KeyEvent.KEYCODE_SEARCH: // 84
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: // 85
            case KeyEvent.KEYCODE_MEDIA_STOP: // 86
            case KeyEvent.KEYCODE_MEDIA_NEXT: // 87
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: // 88
            case KeyEvent.KEYCODE_MEDIA_REWIND: // 89
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: // 90
            case KeyEvent.KEYCODE_MEDIA_PLAY: // 126
            case KeyEvent.KEYCODE_MEDIA_PAUSE: // 127
            case KeyEvent.KEYCODE_INFO: // 165
            case KeyEvent.KEYCODE_CHANNEL_UP: // 166
            case KeyEvent.KEYCODE_CHANNEL_DOWN: // 167
            case KeyEvent.KEYCODE_GUIDE: // 172
            case KeyEvent.KEYCODE_PROG_RED: // 183
            case KeyEvent.KEYCODE_PROG_GREEN: // 184
            case KeyEvent.KEYCODE_PROG_YELLOW: // 185
            case KeyEvent.KEYCODE_PROG_BLUE: // 186
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Any key not in the list keeps the normal activity and WebView handling.
        if (!isForwarded(code)) {
            return super.dispatchKeyEvent(event);
        }
        // Only ACTION_DOWN is forwarded, but the matching ACTION_UP is still consumed below, so a
        // forwarded key never gets default handling on either edge.
        if (event.getAction() == KeyEvent.ACTION_DOWN && getBridge() != null) {
            // repeat = key held down and repeated by the OS
            boolean repeat = event.getRepeatCount() > 0;
            // The payload is built by hand; both values are a number and a boolean, so no escaping
            // is needed. For example, holding play/pause sends {"keyCode":85,"repeat":false} and
            // then {"keyCode":85,"repeat":true}.
            getBridge().triggerWindowJSEvent(
                    "nativekey",
                    "{\"keyCode\":" + code + ",\"repeat\":" + repeat + "}");
        }
        return true; // consume forwarded keys
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge it creates already knows
        // them.
        registerPlugin(NativePlayerPlugin.class);
        registerPlugin(LiveUpdatePlugin.class);
        registerPlugin(PortalListPlugin.class);
        // settle the OTA bundle path BEFORE the bridge boots: see beforeLoad
        LiveUpdatePlugin.beforeLoad(this);
        super.onCreate(savedInstanceState);
        // Lets the page start media without a tap.
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        // dark background behind the page
        getBridge().getWebView().setBackgroundColor(0xFF0A0A0F);
        getBridge().getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        getBridge().setWebViewClient(StreamRelay.client(getBridge()));
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPipMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPipMode, newConfig);
        // The static instance can be unset, so it is checked before each use.
        NativePlayerPlugin npl = NativePlayerPlugin.instance;
        if (npl != null) npl.onPipChanged(isInPipMode);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        NativePlayerPlugin npl = NativePlayerPlugin.instance;
        // Picture-in-picture is entered on leaving only while the player reports playback.
        if (npl != null && npl.isPlaying()) npl.enterPipNow();
    }
}
