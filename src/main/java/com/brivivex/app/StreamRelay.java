package com.brivivex.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Relays allow-listed GET requests of the WebView natively.
 *
 * Requests whose exact URL or origin has been allow-listed are fetched with
 * HttpURLConnection and handed back to the WebView, with
 * Access-Control-Allow-Origin: * added so the page's fetch() calls can read the data.
 * Both allow-lists keep only the newest KEEP entries.
 */
final class StreamRelay {

    /**
     * Each allow-list is capped separately. When a 33rd distinct entry is added, the least
     * recently allowed one is evicted.
     */
    private static final int KEEP = 32;

    /** Allow-listed exact URLs (insertion order lets the oldest be dropped first). */
    private static final LinkedHashSet<String> allowed = new LinkedHashSet<>();
    /** Allow-listed origins (scheme://host[:port]). */
    private static final LinkedHashSet<String> hosts = new LinkedHashSet<>();
    /**
     * One user agent is shared by all relayed requests. The last non-null value passed to allow or
     * allowHost wins.
     */
    private static String userAgent;

    private StreamRelay() { }

    /** Whether this URL (or one under its origin) is currently allow-listed. */
    public static boolean isUrlAllowed(String url) {
        return isAllowed(url);
    }

    /**
     * Allow-lists an exact URL and, if given, remembers the user agent sent with
     * relayed requests.
     */
    public static synchronized void allow(String url, String ua) {
        // Removing first moves an already listed URL to the newest position, so allowing it again
        // postpones its eviction.
        allowed.remove(url);
        allowed.add(url);
        while (allowed.size() > KEEP) allowed.remove(allowed.iterator().next());
        if (ua != null) userAgent = ua;
    }

    /** Allow-lists the origin of the URL; does nothing if the URL can't be parsed. */
    public static synchronized void allowHost(String url, String ua) {
        String origin = originOf(url);
        if (origin == null) return;
        // As in allow, re-adding refreshes the origin's position so it is evicted last.
        hosts.remove(origin);
        hosts.add(origin);
        while (hosts.size() > KEEP) hosts.remove(hosts.iterator().next());
        if (ua != null) userAgent = ua;
    }

    /** Fetches the URL natively; null if the request fails. */
    public static WebResourceResponse openResponse(String url, Map<String, String> headers) {
        return open(url, headers);
    }

    /**
     * Builds the BridgeWebViewClient that serves allow-listed GET requests through
     * the native relay and otherwise defers to the Capacitor default handling.
     */
    public static BridgeWebViewClient client(Bridge bridge) {
        return new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Only GET is relayed. Other methods, and URLs not allow-listed, take the default
                // path.
                if ("GET".equals(request.getMethod()) && StreamRelay.isUrlAllowed(url)) {
                    WebResourceResponse relayed = StreamRelay.openResponse(url, request.getRequestHeaders());
                    // A failed relay returns null, and the request falls through to the default
                    // handling.
                    if (relayed != null) return relayed;
                }
                return super.shouldInterceptRequest(view, request);
            }
        };
    }

    /**
     * An exact URL match is checked first; otherwise the URL's origin must be listed. This is
     * synchronized with the writers because LinkedHashSet is not thread-safe.
     */
    private static synchronized boolean isAllowed(String url) {
        if (allowed.contains(url)) return true;
        String origin = originOf(url);
        return origin != null && hosts.contains(origin);
    }

    private static WebResourceResponse open(String url, Map<String, String> requestHeaders) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            String ua = userAgent;
            if (ua != null) conn.setRequestProperty("User-Agent", ua);
            // Range is the only page header forwarded, so a ranged request can come back as a 206
            // partial body.
            String range = requestHeaders.get("Range");
            if (range != null) conn.setRequestProperty("Range", range);
            int code = conn.getResponseCode();
            // HttpURLConnection doesn't follow a redirect that switches protocol,
            // so a remaining 3xx is followed here once, re-issuing the request at the Location.
            if (code >= 300 && code < 400) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null) return null;
                // A relative Location resolves against the original URL. Only this one hop is
                // followed here, and Range is not sent again.
                conn = (HttpURLConnection) new URL(new URL(url), location).openConnection();
                if (ua != null) conn.setRequestProperty("User-Agent", ua);
                code = conn.getResponseCode();
            }
            // For 4xx and 5xx responses the body is read from the error stream.
            InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key.
                if (h.getKey() == null || h.getValue().isEmpty()) continue;
                String name = h.getKey();
                // HttpURLConnection delivers a de-chunked stream, so these headers may not
                // describe the bytes passed on.
                if (name.equalsIgnoreCase("Content-Length")
                        || name.equalsIgnoreCase("Transfer-Encoding")
                        || name.equalsIgnoreCase("Content-Encoding")) continue;
                // For a repeated header, only its first value is kept.
                headers.put(name, h.getValue().get(0));
            }
            headers.put("Access-Control-Allow-Origin", "*");
            String type = conn.getContentType();
            // Parameters are cut off, e.g. "video/mp2t; charset=x" becomes "video/mp2t". A missing
            // type defaults to MPEG-TS.
            String mime = type != null ? type.split(";")[0].trim() : "video/mp2t";
            String status = conn.getResponseMessage();
            // WebResourceResponse rejects an empty reason phrase, hence the "OK" fallback. Its
            // IllegalArgumentException is also caught below.
            return new WebResourceResponse(
                    mime, null, code,
                    status != null && !status.isEmpty() ? status : "OK",
                    headers, body);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String originOf(String url) {
        try {
            URL u = new URL(url);
            return u.getProtocol() + "://" + u.getHost()
                    + (u.getPort() >= 0 ? ":" + u.getPort() : "");
        } catch (Exception e) {
            return null;
        }
    }
}
