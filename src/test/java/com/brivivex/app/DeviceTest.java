/*
 * Checks, through StartApp's await, that NativePlayer's deviceInfo and deviceSpecs report the
 * emulated device, that television UI mode, the leanback feature and the fire feature each make
 * the device count as tv, and that openYouTube starts an installed app for a key. Each test
 * changes the shadowed UiModeManager or PackageManager, then reads the plugin's answer again.
 */
package com.brivivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private final StartApp app = new StartApp();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        app.start();
        // The device refuses to start what no installed app takes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * Awaits one plugin call, fails with the whole answer as the message unless success is true,
     * and returns only its data object.
     */
    private JSObject resolve(String method, JSObject options) throws Exception {
        JSObject answer = app.await("NativePlayer", method, options);
        assertTrue(answer.toString(), answer.getBool("success"));
        return answer.getJSObject("data");
    }

    @Test
    public void deviceInfoAndSpecsDescribeTheDevice() throws Exception {
        JSObject info = resolve("deviceInfo", null);
        assertFalse(info.getBool("tv"));
        assertFalse(info.getBool("fire"));
        assertTrue(info.getBool("pip"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk"));

        JSObject specs = resolve("deviceSpecs", null);
        assertFalse(specs.getBool("tv"));
        assertEquals(Runtime.getRuntime().availableProcessors(), specs.getInt("cores"));
        assertEquals(context.getResources().getDisplayMetrics().widthPixels, specs.getInt("screenWidth"));
        // The emulated device lists exactly one video decoder type, and the expected text carries
        // the escaped slash that the JSON serializer writes.
        assertEquals("[\"video\\/avc\"]", specs.getJSONArray("videoDecoders").toString());
    }

    @Test
    public void televisionUiModeLeanbackAndFireCountAsTv() throws Exception {
        // Each tv source is switched on alone, and the previous one is turned off first, so every
        // assertion proves that one source suffices.
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(resolve("deviceInfo", null).getBool("tv"));
        assertTrue(resolve("deviceSpecs", null).getBool("tv"));
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(resolve("deviceInfo", null).getBool("tv"));
        // With leanback off again, only the fire feature remains, and it must set both fire and
        // tv.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        shadowOf(context.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        JSObject fire = resolve("deviceInfo", null);
        assertTrue(fire.getBool("fire"));
        assertTrue(fire.getBool("tv"));
    }

    @Test
    public void openYouTubeStartsTheFirstAppThatTakesTheLinkElseTheScheme() throws Exception {
        // With no app installed that handles either link, neither an empty call nor a key opens
        // anything.
        assertFalse(resolve("openYouTube", new JSObject()).getBool("opened"));
        JSObject key = new JSObject().put("key", "abc");
        assertFalse(resolve("openYouTube", key).getBool("opened"));

        // An app that takes only the vnd.youtube scheme is started with the scheme link built from
        // the key.
        install("org.example.viewer", "vnd.youtube");
        assertTrue(resolve("openYouTube", key).getBool("opened"));
        assertEquals("vnd.youtube:abc", shadowOf(app.activity).getNextStartedActivity().getDataString());

        // Once apps take https, the https watch link is used instead of the scheme, and the
        // started intent names the .tv package.
        install("com.google.android.youtube.tv", "https");
        install("com.google.android.youtube", "https");
        assertTrue(resolve("openYouTube", key).getBool("opened"));
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.google.android.youtube.tv", started.getPackage());
        assertEquals("https://www.youtube.com/watch?v=abc", started.getDataString());
    }

    /**
     * Registers an activity named after the package with a VIEW filter for one scheme;
     * CATEGORY_DEFAULT is required because implicit intents passed to startActivity resolve only
     * against filters that carry it.
     */
    private void install(String pkg, String scheme) {
        ComponentName activity = new ComponentName(pkg, pkg + ".Watch");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }
}
