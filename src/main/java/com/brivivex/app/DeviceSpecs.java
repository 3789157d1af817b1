/*
 * Collects one snapshot of the device into a JSObject: the caller's tv flag, processor count,
 * total memory, screen pixels and density, and the sorted video MIME types that at least one
 * decoder accepts. The single static method reads each source afresh on every call and keeps no
 * state between calls.
 */
package com.brivivex.app;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.DisplayMetrics;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.TreeSet;

/**
 * The hardware figures that the page chooses streams by: cores, memory, display and the video
 * formats that the device's decoders take.
 */
public final class DeviceSpecs {

    private DeviceSpecs() {}

    public static JSObject collect(Context ctx, boolean tv) {
        JSObject o = new JSObject();
        o.put("tv", tv);
        o.put("cores", Runtime.getRuntime().availableProcessors());

        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the service, mem keeps the values of a freshly built MemoryInfo, and totalMemory
        // is still written from it.
        if (am != null) am.getMemoryInfo(mem);
        o.put("totalMemory", mem.totalMem);

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        o.put("screenWidth", dm.widthPixels);
        o.put("screenHeight", dm.heightPixels);
        o.put("density", dm.density);

        // Video MIME types that at least one decoder takes.
        TreeSet<String> video = new TreeSet<>();
        // A TreeSet drops a type that several decoders list and keeps the rest in sorted order, so
        // the array is the same on every call.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.startsWith("video/")) video.add(type);
            }
        }
        o.put("videoDecoders", new JSArray(video));
        return o;
    }
}
