/*
 * Fetches a channel list on a worker thread so the plugin call does not block. The caller's
 * headers and timeouts are applied, and the first bytes of the body are read ahead and then
 * rewound. Those bytes decide whether trim() streams the body or only that prefix is returned. The
 * mark and reset on the shared buffered stream must bracket the peek, so trim() still reads from
 * the first byte.
 */
package com.brivivex.app;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Fetches a portal channel list off the main thread. A 2xx body that is a
 * JSON object is streamed through trim() and returned as the trimmed JSON;
 * any other body is returned as its first bytes, together with the status.
 *
 * HTTP 4xx/5xx are returned, not rejected. Rejections are reserved for
 * network failure, timeout and running out of memory.
 */
@CapacitorPlugin(name = "PortalList")
public class PortalListPlugin extends Plugin {

    /** raw-body peek before streaming: enough to tell JSON from HTML */
    private static final int PEEK_BYTES = 4096;

    /**
     * Only these keys are copied from each channel, and each is written once per occurrence in the
     * input. A nested object or array under a kept key is dropped.
     */
    private static final Set<String> KEEP = new HashSet<>(Arrays.asList(
            "id",
            "name",
            "number",
            "cmd",
            "logo",
            "censored",
            "tv_genre_id",
            "enable_tv_archive",
            "tv_archive_duration",
            "tv_archive_type"));

    /**
     * Stream-transform {"js":{"data":[ ... ]}} into
     * {"js":{"data":[ {flat} ]}} keeping only the KEEP keys of each channel;
     * numbers are written as strings, booleans as "1"/"0". Returns the
     * channel count.
     */
    public static int trim(JsonReader reader, JsonWriter writer) throws IOException {
        // Lenient mode lets slightly non-standard server JSON parse instead of throwing.
        reader.setLenient(true); // accept lenient JSON
        int count = 0;
        // The output envelope is opened before any input is read, so input with no usable
        // "js"/"data" still yields {"js":{"data":[]}} and a count of 0.
        writer.beginObject();
        writer.name("js").beginObject();
        writer.name("data").beginArray();
        reader.beginObject();
        while (reader.hasNext()) {
            // Top-level keys other than "js", or a "js" that is not an object, are skipped. If
            // "js" or "data" appears more than once, all their channels land in the single output
            // array.
            if (!"js".equals(reader.nextName()) || reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            while (reader.hasNext()) {
                if (!"data".equals(reader.nextName()) || reader.peek() != JsonToken.BEGIN_ARRAY) {
                    reader.skipValue();
                    continue;
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    // Array elements that are not objects, such as nulls or strings, are skipped
                    // and not counted.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue();
                        continue;
                    }
                    reader.beginObject();
                    writer.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        if (!KEEP.contains(key)) {
                            reader.skipValue();
                            continue;
                        }
                        // Example: {"id":7,"name":"A","censored":true,"logo":null,"x":1} becomes
                        // {"id":"7","name":"A","censored":"1"}. Here "x" is not kept, and the null
                        // logo hits the final branch.
                        JsonToken type = reader.peek();
                        if (type == JsonToken.STRING) {
                            writer.name(key).value(reader.nextString());
                        } else if (type == JsonToken.NUMBER) {
                            // nextString on a NUMBER token returns the number as text, so it is
                            // passed through without conversion to a double.
                            writer.name(key).value(reader.nextString());
                        } else if (type == JsonToken.BOOLEAN) {
                            writer.name(key).value(reader.nextBoolean() ? "1" : "0");
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    writer.endObject();
                    // A channel object is counted even when none of its keys were kept and it is
                    // written as {}.
                    count++;
                }
                reader.endArray();
            }
            reader.endObject();
        }
        // Reading stops at the end of the top-level object, so anything after it is never read.
        reader.endObject();
        writer.endArray();
        writer.endObject();
        writer.endObject();
        // The flush makes sure all output has reached the StringWriter before its contents are
        // read.
        writer.flush();
        return count;
    }

    /**
     * read up to buf.length bytes, returns the count read (short only at
     * EOF) - a bare InputStream.read may legally return after one chunk
     */
    private static int readUpTo(InputStream in, byte[] buf) throws IOException {
        int got = 0;
        // The loop refills until the buffer is full or the stream ends. A 1000-byte body that
        // arrives as 600 and then 400 bytes takes two reads and returns 1000.
        while (got < buf.length) {
            int n = in.read(buf, got, buf.length - got);
            if (n < 0) break;
            got += n;
        }
        return got;
    }

    @PluginMethod
    public void channels(PluginCall call) {
        final String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }
        final JSObject headers = call.getObject("headers", new JSObject());
        // The defaults are a 25 s connect timeout and a 180 s read timeout.
        final int connectTimeout = call.getInt("connectTimeout", 25_000);
        final int readTimeout = call.getInt("readTimeout", 180_000);

        new Thread(
                        () -> {
                            HttpURLConnection conn = null;
                            try {
                                conn = (HttpURLConnection) new URL(url).openConnection();
                                conn.setRequestMethod("GET");
                                conn.setConnectTimeout(connectTimeout);
                                conn.setReadTimeout(readTimeout);
                                conn.setInstanceFollowRedirects(true);
                                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                                    String key = it.next();
                                    String value = headers.optString(key, null);
                                    // An explicit JSON null reads as the text "null" there.
                                    if (headers.isNull(key)) value = null;
                                    // A header whose value is null is not sent, so the caller can
                                    // pass null to leave a header out.
                                    if (value != null) {
                                        conn.setRequestProperty(key, value);
                                    }
                                }
                                int status = conn.getResponseCode();
                                boolean error = status >= 400;
                                // Statuses of 400 or more read the error stream, which can be null
                                // when there is no body; that case is handled next.
                                InputStream body = error ? conn.getErrorStream() : conn.getInputStream();

                                JSObject ret = new JSObject();
                                ret.put("status", status);
                                // With no body, the status is still resolved with empty data
                                // rather than rejected.
                                if (body == null) {
                                    ret.put("data", "");
                                    call.resolve(ret);
                                    return;
                                }
                                BufferedInputStream in =
                                        new BufferedInputStream(body, 65536);

                                // peek the start of the body, then rewind so
                                // the transform reads it from the beginning
                                in.mark(PEEK_BYTES + 1);
                                // The mark limit of PEEK_BYTES + 1 covers the whole peek, so the
                                // reset below stays valid.
                                byte[] peek = new byte[PEEK_BYTES];
                                int peekLen = readUpTo(in, peek);
                                // Decoding can split a multibyte character at the 4096-byte cut,
                                // which only affects this prefix. trim() drops leading whitespace,
                                // so a body of spaces followed by "{" still counts as JSON.
                                String start = new String(peek, 0, Math.max(peekLen, 0),
                                        StandardCharsets.UTF_8).trim();
                                // The stream is rewound so the JSON reader starts at byte 0, not
                                // after the peek.
                                in.reset();
                                // A 404 with a JSON body, a 200 HTML page, or a 200 body starting
                                // with "[" all take the prefix path below.
                                if (status >= 200 && status < 300 && start.startsWith("{")) {
                                    // The writer is pre-sized to 4M chars; very large output can
                                    // still raise the OutOfMemoryError caught below.
                                    StringWriter sw = new StringWriter(4 * 1024 * 1024);
                                    int count =
                                            trim(
                                                    new JsonReader(new InputStreamReader(
                                                            in, StandardCharsets.UTF_8)),
                                                    new JsonWriter(sw));
                                    ret.put("data", sw.toString());
                                    ret.put("rows", count);
                                    call.resolve(ret);
                                    return;
                                }
                                // not a JSON list: only the peeked prefix is returned
                                ret.put("data", start);
                                // The data here is at most PEEK_BYTES bytes, decoded and trimmed.
                                call.resolve(ret);
                            } catch (SocketTimeoutException e) {
                                call.reject("Request timed out: " + e.getMessage());
                            } catch (OutOfMemoryError e) {
                                // OutOfMemoryError is an Error, not an Exception, so it needs its
                                // own catch to be rejected instead of killing the thread.
                                call.reject("Out of memory reading the channel list");
                            } catch (Exception e) {
                                // This also covers malformed JSON thrown from trim(); the class
                                // name tells parse failures apart from network ones.
                                call.reject(
                                        e.getClass().getSimpleName() + ": " + e.getMessage());
                            } finally {
                                // Runs on every path, including the early returns after resolve.
                                if (conn != null) conn.disconnect();
                            }
                        },
                        "portal-list")
                .start();
    }
}
