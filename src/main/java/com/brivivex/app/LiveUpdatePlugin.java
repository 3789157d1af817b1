package com.brivivex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Over-the-air web bundle updates with rollback. The "LiveUpdate" prefs
 * hold the last good bundle {goodPath, goodId}, the active id and the
 * running trial {trialId, trialLaunches}; Capacitor's "CapWebViewSettings"
 * prefs hold the server base path the bridge boots from.
 */
@CapacitorPlugin(name = "LiveUpdate")
public class LiveUpdatePlugin extends Plugin {

    /** Native API version this shell reports to the web app via state(). */
    static final int NATIVE_API = 2;

    private static final String PREFS = "LiveUpdate";
    private static final String CAP_PATH = "serverBasePath";
    private static final String CAP_PREFS = "CapWebViewSettings";
    /**
     * A trial survives this many unconfirmed cold starts. With 2, beforeLoad counts 0→1 and then
     * 1→2, and the third start finds 2 and restores the good bundle.
     */
    private static final int MAX_TRIAL_LAUNCHES = 2;
    /**
     * The web app has this long after plugin load to call confirm() before rollBackTrial reverts
     * the trial.
     */
    private static final long TRIAL_WATCHDOG_MS = 25_000;
    /**
     * Cap of 60 MiB (62,914,560 bytes) on the compressed download.
     */
    private static final long MAX_ZIP_BYTES = 60L * 1024 * 1024;
    /**
     * Cap of 200 MiB on the bytes of all extracted entries together.
     */
    private static final long MAX_UNZIPPED_BYTES = 200L * 1024 * 1024;

    private final Handler main = new Handler(Looper.getMainLooper());

    // ---- boot-time audit (MainActivity.onCreate) ----------------------
    public static void beforeLoad(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String trialId = prefs.getString("trialId", "");
            // With no trial running there is nothing to audit, and the stored path is left as it
            // is.
            if (trialId.isEmpty()) return;
            SharedPreferences capPrefs = ctx.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE);
            String active = capPrefs.getString(CAP_PATH, "");
            // the trial's bundle is gone: cancel the trial
            if (active == null || active.isEmpty() || !new File(active).exists()) {
                prefs.edit().remove("trialId").remove("trialLaunches").apply();
                return;
            }
            int launches = prefs.getInt("trialLaunches", 0);
            if (launches < MAX_TRIAL_LAUNCHES) {
                prefs.edit().putInt("trialLaunches", launches + 1).apply();
            } else {
                // too many unconfirmed launches: mark the trial bad and
                // restore the good path
                Set<String> bad = new HashSet<>(prefs.getStringSet("bad", new HashSet<>()));
                bad.add(trialId);
                // commit() writes synchronously, so the restored path is on disk before boot
                // continues.
                capPrefs.edit().putString(CAP_PATH, prefs.getString("goodPath", "")).commit();
                prefs.edit()
                        .putStringSet("bad", bad)
                        .putString("activeId", prefs.getString("goodId", ""))
                        .remove("trialId")
                        .remove("trialLaunches")
                        .commit();
            }
        } catch (Exception e) {
            // the shell must open even if this audit itself fails
        }
    }

    // ---- runtime ------------------------------------------------------
    @Override
    public void load() {
        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String trialId = prefs.getString("trialId", "");
        // Only a running trial gets a watchdog.
        if (trialId.isEmpty()) return;
        // watchdog: if the trial is not confirmed via confirm() in time,
        // roll back
        main.postDelayed(() -> rollBackTrial(ctx, trialId), TRIAL_WATCHDOG_MS);
    }

    @PluginMethod
    public void confirm(PluginCall call) {
        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String trialId = prefs.getString("trialId", "");
        if (!trialId.isEmpty()) {
            String active = ctx.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE)
                    .getString(CAP_PATH, "");
            String live = bridge.getServerBasePath();
            // Promote only when the bridge really serves the stored path; otherwise the running
            // bundle is not the trial.
            if (live != null && live.equals(active)) {
                // the trial becomes the good bundle; the others leave the disk
                prefs.edit()
                        .putString("goodPath", active)
                        .putString("goodId", trialId)
                        .remove("trialId")
                        .remove("trialLaunches")
                        .apply();
                // Every other bundle under ota is deleted, the previous good one included.
                cleanUp(ctx, new File(active));
            }
        }
        // Resolves in every case, also when no trial is running or the paths differ.
        call.resolve();
    }

    @PluginMethod
    public void state(PluginCall call) {
        SharedPreferences prefs =
                getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSObject ret = new JSObject();
        ret.put("nativeApi", NATIVE_API);
        String active = bridge.getServerBasePath();
        // A live path outside the ota directory means no OTA bundle is served, so the stored
        // activeId is not reported.
        boolean pinned = active == null
                || active.isEmpty()
                || !active.startsWith(root(getContext()).getAbsolutePath());
        ret.put("activeId", pinned ? "" : prefs.getString("activeId", ""));
        ret.put("trial", !prefs.getString("trialId", "").isEmpty());
        ret.put("bad", new JSArray(prefs.getStringSet("bad", new HashSet<>())));
        call.resolve(ret);
    }

    @PluginMethod
    public void install(PluginCall call) {
        final String url = call.getString("url");
        final String sha = call.getString("sha256");
        final String id = call.getString("id");
        if (url == null
                || sha == null
                || id == null
                || !id.matches("(?!\\.\\.?$)[A-Za-z0-9_.-]{1,64}")
                || !(url.startsWith("https://") || url.startsWith("http://10.0.2.2:"))) {
            call.reject("bad_request");
            return;
        }
        final Context ctx = getContext();
        // Download, hashing and extraction run on their own thread, and the call is resolved or
        // rejected from there.
        new Thread(() -> {
            File zip = new File(ctx.getCacheDir(), "ota-" + id + ".zip");
            File target = new File(root(ctx), id);
            // Set once the checks have passed and this install starts to replace the target.
            boolean extracting = false;
            try {
                download(url, zip);
                // sha256() returns lowercase hex, so the expected digest may be given in either
                // case.
                if (!sha.equalsIgnoreCase(sha256(zip))) throw new Exception("checksum");
                // Clear an earlier extract of the same id so that stale files don't mix with the
                // new bundle.
                extracting = true;
                if (target.exists()) deleteTree(target);
                unzip(zip, target);
                if (!new File(target, "index.html").isFile())
                    throw new Exception("no index.html");

                SharedPreferences prefs =
                        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                SharedPreferences capPrefs =
                        ctx.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE);
                // record the current bundle as the good one only if no trial
                // is in progress; during a trial the good one is already kept
                if (prefs.getString("trialId", "").isEmpty()) {
                    String current = bridge.getServerBasePath();
                    boolean isOta = current != null && current.startsWith(root(ctx).getAbsolutePath());
                    prefs.edit()
                            .putString("goodPath", isOta ? current : "")
                            .putString("goodId", isOta ? prefs.getString("activeId", "") : "")
                            .apply();
                }
                // Only the stored path changes here. The running bridge keeps its current path,
                // and the trial starts on the next cold start.
                capPrefs.edit().putString(CAP_PATH, target.getAbsolutePath()).commit();
                prefs.edit()
                        .putString("trialId", id)
                        .putString("activeId", id)
                        .putInt("trialLaunches", 0)
                        .commit();
                call.resolve();
                // older bundles are kept until confirm()
            } catch (Exception e) {
                // Prefs are written only after every check has passed, so a failure leaves them
                // untouched and only the partial directory is removed.
                // A failed download or checksum leaves an earlier bundle of the same id on disk.
                if (extracting) deleteTree(target);
                call.reject(e.getMessage() == null ? "failed" : e.getMessage());
            } finally {
                //noinspection ResultOfMethodCallIgnored
                zip.delete();
            }
        }, "live-update").start();
    }

    /**
     * The trial watchdog: a trial still running past the deadline is marked
     * bad and the good bundle is restored. A confirmed trial has already
     * cleared trialId in confirm(), so this only acts when no confirmation
     * came.
     */
    private void rollBackTrial(Context ctx, String wantedId) {
        try {
            if (!wantedId.equals(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("trialId", ""))) return; // already confirmed or replaced
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String goodPath = prefs.getString("goodPath", "");
            Set<String> bad = new HashSet<>(prefs.getStringSet("bad", new HashSet<>()));
            bad.add(wantedId);
            // Persist the good path first so the next cold start also boots it, then switch the
            // live bridge.
            ctx.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(CAP_PATH, goodPath)
                    .commit();
            prefs.edit()
                    .putStringSet("bad", bad)
                    .putString("activeId", prefs.getString("goodId", ""))
                    .remove("trialId")
                    .remove("trialLaunches")
                    .commit();
            // If the good bundle is no longer on disk, the bridge falls back to the built-in
            // "public" assets.
            if (!goodPath.isEmpty() && new File(goodPath).exists()) {
                bridge.setServerBasePath(goodPath);
            } else {
                bridge.setServerAssetPath("public");
            }
        } catch (Exception e) {}
    }

    // ---- disk utilities -----------------------------------------------
    private static File root(Context ctx) {
        return new File(ctx.getFilesDir(), "ota");
    }

    /** Reclaim disk: everything that is not the kept one. */
    private static void cleanUp(Context ctx, File keep) {
        File[] children = root(ctx).listFiles();
        if (children == null) return;
        for (File child : children) {
            // The paths are compared as File objects, so keep must be built under root(ctx) in the
            // same form.
            if (!child.equals(keep)) deleteTree(child);
        }
    }

    private static void deleteTree(File node) {
        if (node == null || !node.exists()) return;
        // listFiles() returns null for a plain file, which is then deleted directly.
        File[] kids = node.listFiles();
        if (kids != null) {
            for (File kid : kids) deleteTree(kid);
        }
        //noinspection ResultOfMethodCallIgnored
        node.delete();
    }

    private static void download(String url, File target) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setInstanceFollowRedirects(true);
        try {
            // Only exactly 200 is accepted. Redirects are followed first, and any other code fails
            // as "http <code>".
            if (conn.getResponseCode() != 200) throw new Exception("http " + conn.getResponseCode());
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                    FileOutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[65536];
                long total = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // Counted while streaming, so an oversized body fails even without a
                    // Content-Length header.
                    if (total > MAX_ZIP_BYTES) throw new Exception("too large");
                    out.write(buf, 0, n);
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, so the 32 digest bytes give 64 characters.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Zip-slip aware: an entry escaping the root rejects the whole bundle. */
    private static void unzip(File zip, File dest) throws Exception {
        // The trailing separator keeps a sibling such as "ota/ab" from passing as inside "ota/a".
        String root = dest.getCanonicalPath() + File.separator;
        byte[] buf = new byte[65536];
        long total = 0;
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                // Canonical paths resolve ".." and symlinks, so an entry like "../x" fails before
                // anything is written for it.
                if (!out.getCanonicalPath().startsWith(root)) throw new Exception("bad entry");
                if (entry.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    out.mkdirs();
                    continue;
                }
                // A file entry may come before its directory entry, or have none, so its parents
                // are created here.
                File parent = out.getParentFile();
                if (parent != null) {
                    //noinspection ResultOfMethodCallIgnored
                    parent.mkdirs();
                }
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    int n;
                    while ((n = zis.read(buf)) > 0) {
                        total += n;
                        // total spans all entries, so the cap applies to the whole extract, not to
                        // each file.
                        if (total > MAX_UNZIPPED_BYTES) throw new Exception("too large");
                        fos.write(buf, 0, n);
                    }
                }
            }
        }
    }
}
