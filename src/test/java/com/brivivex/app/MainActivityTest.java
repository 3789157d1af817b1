/*
 * Checks that starting the app registers the NativePlayer, LiveUpdate and PortalList plugins and
 * sets up the WebView for autoplay, no overscroll, a dark background and a client nested in
 * StreamRelay. It also checks that remote keys reach the page as nativekey window events, while a
 * key the page does not take is left unconsumed.
 */
package com.brivivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final StartApp app = new StartApp();

    @Before
    public void start() {
        app.start();
    }

    @Test
    public void startRegistersPluginsAndSetsUpTheWebView() {
        assertNotNull(app.bridge.getPlugin("NativePlayer"));
        assertNotNull(app.bridge.getPlugin("LiveUpdate"));
        assertNotNull(app.bridge.getPlugin("PortalList"));
        WebView web = app.bridge.getWebView();
        assertFalse(web.getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals(View.OVER_SCROLL_NEVER, web.getOverScrollMode());
        assertEquals(0xFF0A0A0F, shadowOf(web).getBackgroundColor());
        // Only the enclosing class is compared, so any client class nested inside StreamRelay
        // passes.
        assertEquals(StreamRelay.class, shadowOf(web).getWebViewClient().getClass().getEnclosingClass());
    }

    @Test
    public void remoteKeysReachThePageAndOthersDoNot() {
        app.key(KeyEvent.KEYCODE_PROG_RED);
        // 183 is the key code of KEYCODE_PROG_RED, and a first press reports repeat as false.
        assertEquals("{\"keyCode\":183,\"repeat\":false}",
                app.await(o -> "nativekey".equals(o.optString("windowEvent"))).getJSObject("data").toString());
        // A repeat count of 2 makes the key event carry repeat true, and both the down and up
        // events are consumed.
        KeyEvent repeat = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2);
        assertTrue(app.activity.dispatchKeyEvent(repeat));
        assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertEquals(true, app.await(o -> "nativekey".equals(o.optString("windowEvent")))
                .getJSObject("data").optBoolean("repeat"));
        // A letter key is not consumed, so dispatch returns false.
        assertFalse(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }
}
