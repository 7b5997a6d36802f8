/*
 * Each download call hands one request to a shared thread pool. The worker reads the cache and
 * builds the headers, then runs execute, which retries around executeFollowingRedirects, which
 * follows hops around open and read. Results go to the main thread through mainHandler.
 * Intermediate events (an early cached copy, redirects, reachability) go through post, while the
 * final outcome goes through finish. The finished flag guards finish, so an instance posts at most
 * one final callback. downloadUrl takes a separate path that either answers from the cache alone
 * or makes one GET without retries.
 */
package com.lanmetra.util.http;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.util.CacheManager;
import com.lanmetra.util.ConnectionMonitor;
import com.lanmetra.util.UriUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

/**
 * Performs one HTTP request with {@link HttpURLConnection} off the main thread and reports the
 * outcome to its {@link DownloadCallback} on the main thread.
 * <p>
 * {@link #download(String, String, HttpOptions)} honours the method, headers (the process-wide
 * ones from {@link UriUtils#getHeaders(HttpOptions)} first, then the request's own), body and
 * content type of the options. When the cache may be used for a GET, a cached copy is delivered at
 * once (fromCache and isStale set) and the server is then asked with the cached ETag whether it
 * changed: a 304 ends in {@link DownloadCallback#onNotModified}, a new body in a second response
 * callback. Redirects are followed by hand (each one is reported through
 * {@link DownloadCallback#onRedirect}; a target that is not http(s) ends the request with the
 * redirect response) and remembered in {@link CacheManager}. With retryOnFailure a transfer error
 * or a 5xx answer is tried again a few times.
 * <p>
 * GuestTokenManager creates instances by reflection, so the (DownloadCallback) constructor must
 * stay public.
 */
public class AsyncHttpDownloader {
    private static final String TAG = "AsyncHttpDownloader";

    /**
     * Redirect hops are counted per attempt. Hop index 10 is no longer followed, so at most ten
     * redirects are taken and an eleventh redirect is returned as the response.
     */
    private static final int MAX_REDIRECTS = 10;
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Multiplied by the attempt number, giving waits of 1 s and then 2 s.
     */
    private static final long RETRY_DELAY_MS = 1000;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Threads are created as needed and reused; they are daemon threads, so idle workers never
     * hold up shutdown of the runtime.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    private final DownloadCallback callback;
    /**
     * Every callback runs through this handler, so DownloadCallback methods always run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Set once the final callback (response or error) has been posted.
    private final AtomicBoolean finished = new AtomicBoolean(false);

    public AsyncHttpDownloader(DownloadCallback callback) {
        this.callback = callback;
    }

    /** A plain GET that may use the cache. */
    public void download(String url) {
        download(url, null, new HttpOptions());
    }

    /**
     * Starts the request.
     *
     * @param url     the URL to request
     * @param key     unused; the response is cached under its URL
     * @param options method, headers, body and cache policy; null means a plain GET
     */
    public void download(final String url, String key, HttpOptions options) {
        final HttpOptions o = options != null ? options : new HttpOptions();
        EXECUTOR.execute(() -> runDownload(url, o));
    }

    /**
     * Starts a GET governed by an {@link ApiRequest.CachePolicy}. With {@code read} a cached copy
     * answers without asking the server; with {@code onlyIfCached} the server is never
     * asked and a miss is a successful answer without a body (status 504). The response callback
     * gets (body, status, headers, success, fromCache).
     */
    public void downloadUrl(final String url, String key, final ApiRequest.CachePolicy cachePolicy) {
        final ApiRequest.CachePolicy policy = cachePolicy != null ? cachePolicy : new ApiRequest.CachePolicy();
        EXECUTOR.execute(() -> runCachePolicyDownload(url, policy));
    }

    private void runDownload(String url, HttpOptions options) {
        // Method names are upper-cased, so "get" behaves as GET; a null method means GET.
        String method = options.method != null ? options.method.toUpperCase(Locale.US) : "GET";
        // Only GET may touch the cache; any other method skips both the cached copy and the ETag.
        boolean cacheable = options.isCacheAllowed() && "GET".equals(method);

        byte[] cached = null;
        String etag = null;
        Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try {
            // forceRefresh skips the cached copy here, so the request goes out without an ETag
            // and, further below, with no-cache.
            if (cacheable && !options.forceRefresh) {
                cached = CacheManager.INSTANCE.getCachedData(url, method);
                if (cached != null) {
                    final byte[] body = cached;
                    final Map<String, String> headers = cachedHeaders(url, method);
                    // Posted rather than finished: the cached copy is an early answer, and the
                    // network result still follows as the final callback.
                    post(() -> callback.onDownloaded(body, HttpURLConnection.HTTP_OK, headers, true, true));
                    // The ETag is read only when a cached body was found, so If-None-Match never
                    // refers to data that was not delivered.
                    etag = CacheManager.INSTANCE.getCachedEtag(url, method);
                }
            }
        } catch (Exception e) {
            // A failing cache lookup is only logged; the network request still runs.
            Log.w(TAG, "Cache lookup failed for " + url, e);
        }

        // Order matters in this case-insensitive map. The base headers go in first, then
        // If-None-Match, Cache-Control and Content-Type replace any value of the same name.
        requestHeaders.putAll(headersFor(options));
        if (etag != null) {
            requestHeaders.put("If-None-Match", etag);
        }
        if (options.forceRefresh) {
            requestHeaders.put("Cache-Control", "no-cache");
        }
        // Content-Type is set only with a body, and open drops a Content-Type header again when
        // there is none.
        if (options.body != null && options.contentType != null) {
            requestHeaders.put("Content-Type", options.contentType);
        }

        try {
            final Response response = execute(url, method, options.body, requestHeaders, cacheable, options.retryOnFailure);
            // The server answered: the connection monitor's bar leaves its limited state.
            post(() -> ConnectionMonitor.INSTANCE.setReachable(true));
            if (response.status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // When no copy was read earlier (for example with forceRefresh), the cache is
                // asked now; the body may still be null.
                final byte[] body = cached != null ? cached : CacheManager.INSTANCE.getCachedData(url, method);
                finish(() -> callback.onNotModified(body, response.headers));
            } else {
                finish(() -> {
                    callback.onDownloaded(response.body, response.status, response.headers, false, false);
                    // An error status with a body gets a second call, onError with the body as
                    // UTF-8 text, after onDownloaded. An error without a body gets only
                    // onDownloaded.
                    if (response.status >= 400 && response.body != null) {
                        callback.onError(new String(response.body, StandardCharsets.UTF_8));
                    }
                });
            }
        } catch (final Exception e) {
            Log.w(TAG, "Request failed: " + url, e);
            // Only I/O failures mark the server unreachable; an interrupted retry sleep does not.
            if (e instanceof IOException) {
                post(() -> ConnectionMonitor.INSTANCE.setReachable(false));
            }
            finish(() -> callback.onDownloadError(e));
        }
    }

    private void runCachePolicyDownload(String url, ApiRequest.CachePolicy policy) {
        try {
            // onlyIfCached reads the cache even when read is false.
            if (policy.getRead() || policy.getOnlyIfCached()) {
                final byte[] cached = CacheManager.INSTANCE.getCachedData(url, "GET");
                if (cached != null) {
                    final Map<String, String> headers = cachedHeaders(url, "GET");
                    finish(() -> callback.onDownloaded(cached, HttpURLConnection.HTTP_OK, headers, true, true));
                    return;
                }
                if (policy.getOnlyIfCached()) {
                    // fromCache is true for this miss, even though no cached data exists.
                    finish(() -> callback.onDownloaded(null, HttpURLConnection.HTTP_GATEWAY_TIMEOUT,
                            Collections.emptyMap(), true, true));
                    return;
                }
            }

            Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Only the headers of default options are sent; no If-None-Match is added here.
            requestHeaders.putAll(headersFor(new HttpOptions()));
            if (!policy.getRead()) {
                // Not read from the cache, but the fresh answer is still stored in it.
                requestHeaders.put("Cache-Control", "no-cache");
            }
            // useCaches is true and there are no retries: one attempt, with redirects still
            // followed.
            final Response response = execute(url, "GET", null, requestHeaders, true, false);
            if (response.status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // The 304 response's own body is passed on, not the cached copy, so it may be null
                // or empty.
                finish(() -> callback.onNotModified(response.body, response.headers));
            } else {
                // Only 2xx counts as success, so unfollowed redirects and errors arrive with
                // success false.
                final boolean success = response.status >= 200 && response.status < 300;
                finish(() -> callback.onDownloaded(response.body, response.status, response.headers, success, false));
            }
        } catch (final Exception e) {
            Log.w(TAG, "Request failed: " + url, e);
            finish(() -> callback.onDownloadError(e));
        }
    }

    /** The process-wide headers, then the request's own (which win on a clash). */
    private static Map<String, String> headersFor(HttpOptions options) {
        // Null names and values are dropped. Keys compare case-insensitively, so for names that
        // differ only in case, the later value is kept.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> entry : UriUtils.getHeaders(options).entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        return headers;
    }

    private static Map<String, String> cachedHeaders(String url, String method) {
        CacheResponse response = CacheManager.INSTANCE.getCachedResponse(url, method);
        try {
            return response != null ? toHeaderMap(response.getHeaders()) : Collections.emptyMap();
        } catch (IOException e) {
            return Collections.emptyMap();
        } finally {
            // The cached response is closed in every case, also when reading its headers fails.
            CacheManager.INSTANCE.closeResponse(response);
        }
    }

    private Response execute(String url, String method, byte[] body, Map<String, String> headers,
                             boolean useCaches, boolean retry) throws IOException, InterruptedException {
        // attempt counts from 1, and the loop ends only by returning a response or throwing.
        int attempts = retry ? MAX_ATTEMPTS : 1;
        for (int attempt = 1; ; attempt++) {
            try {
                Response response = executeFollowingRedirects(url, method, body, headers, useCaches);
                // A 5xx is retried until the last attempt, whose 5xx is returned as it is. With
                // retry on: a failure, a 1 s wait, another failure, a 2 s wait, and then the third
                // answer is returned. 4xx answers are never retried.
                if (response.status >= 500 && attempt < attempts) {
                    Thread.sleep(RETRY_DELAY_MS * attempt);
                    continue;
                }
                return response;
            } catch (IOException e) {
                // The last I/O error is thrown to the caller; earlier ones are logged and followed
                // by a wait.
                if (attempt >= attempts) {
                    throw e;
                }
                Log.i(TAG, "Retrying " + url + " after: " + e);
                Thread.sleep(RETRY_DELAY_MS * attempt);
            }
        }
    }

    private Response executeFollowingRedirects(String url, String method, byte[] body, Map<String, String> headers,
                                               boolean useCaches) throws IOException {
        String current = url;
        for (int hop = 0; ; hop++) {
            HttpURLConnection c = open(current, method, body, headers, useCaches);
            try {
                int status = c.getResponseCode();
                // Location is read only for redirect statuses; a redirect without Location falls
                // through and is read as the response.
                String location = isRedirect(status) ? c.getHeaderField("Location") : null;
                if (location != null) {
                    final String target = resolve(current, location);
                    // Reported for every Location found, including targets that are then not
                    // followed.
                    post(() -> callback.onRedirect(target));
                    String scheme = Uri.parse(target).getScheme();
                    boolean followable = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
                    if (followable && hop < MAX_REDIRECTS) {
                        // A 303 always turns into a GET without a body; 301 and 302 do so only
                        // after a POST; 307 and 308 repeat the method and the body.
                        if (status == HttpURLConnection.HTTP_SEE_OTHER
                                || ((status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP)
                                && "POST".equals(method))) {
                            method = "GET";
                            body = null;
                        }
                        current = target;
                        continue;
                    }
                }
                Response response = read(c, status, method);
                // Only when the final method is GET (including a POST turned into a GET by a 303)
                // and the url changed is the requested url mapped to the final one.
                if (!current.equals(url) && "GET".equals(method)) {
                    CacheManager.INSTANCE.putRedirect(url, current);
                }
                return response;
            } finally {
                // Runs after read, so the body has been fully read before the connection closes;
                // on a followed redirect it runs before the next hop opens.
                c.disconnect();
            }
        }
    }

    private HttpURLConnection open(String url, String method, byte[] body, Map<String, String> headers,
                                   boolean useCaches) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are handled in executeFollowingRedirects, so each hop can be reported and
        // recorded.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        c.setUseCaches(useCaches);
        // HttpURLConnection refuses PATCH: it goes as POST with the method in X-HTTP-Method-Override.
        c.setRequestMethod("PATCH".equals(method) ? "POST" : method);
        if ("PATCH".equals(method)) c.setRequestProperty("X-HTTP-Method-Override", method);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (body == null && "Content-Type".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            c.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
            c.setDoOutput(true);
            // The fixed length sends the body with a Content-Length instead of in chunks.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        return c;
    }

    private static Response read(HttpURLConnection c, int status, String method) throws IOException {
        Map<String, String> headers = toHeaderMap(c.getHeaderFields());
        byte[] body = null;
        // HEAD responses never read a body, so body stays null.
        if (!"HEAD".equals(method)) {
            InputStream in;
            // Error statuses read the error stream. If getInputStream throws, the error stream is
            // tried instead, and it may be null.
            try {
                in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            } catch (IOException e) {
                in = c.getErrorStream();
            }
            if (in != null) {
                // Decompressed here when the header names gzip; the header lookup is
                // case-insensitive thanks to the TreeMap.
                String encoding = headers.get("Content-Encoding");
                if (encoding != null && encoding.toLowerCase(Locale.US).contains("gzip")) {
                    in = new GZIPInputStream(in);
                }
                try {
                    body = readAll(in);
                } finally {
                    in.close();
                }
            }
        }
        return new Response(status, headers, body);
    }

    /**
     * Reads to the end of the stream in 8 KiB chunks; an empty body gives an empty array, not
     * null.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> toHeaderMap(Map<String, List<String>> fields) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (fields != null) {
            for (Map.Entry<String, List<String>> field : fields.entrySet()) {
                // The status line comes under a null name.
                if (field.getKey() == null || field.getValue() == null) {
                    continue;
                }
                // Repeated headers become one value joined with ", ": for example, two Set-Cookie
                // lines give "a=1, b=2".
                headers.put(field.getKey(), String.join(", ", field.getValue()));
            }
        }
        return headers;
    }

    private static boolean isRedirect(int status) {
        // 307 and 308 are written as numbers because HttpURLConnection has no constants for them.
        return status == HttpURLConnection.HTTP_MULT_CHOICE
                || status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER
                || status == 307
                || status == 308;
    }

    /** Makes a Location value absolute; targets with their own scheme (app links too) are kept as they are. */
    private static String resolve(String base, String location) {
        if (Uri.parse(location).getScheme() != null) {
            return location;
        }
        try {
            // Example: with base path /x/y, location z becomes /x/z, and /z replaces the whole
            // path while scheme and host are kept. A malformed base or location is returned
            // unchanged.
            return new URL(new URL(base), location).toString();
        } catch (IOException e) {
            return location;
        }
    }

    /** Posts an intermediate callback on the main thread. */
    private void post(final Runnable r) {
        mainHandler.post(r);
    }

    /** Posts the final callback, unless one has been posted already. */
    private void finish(Runnable r) {
        // compareAndSet lets only the first caller post, so each instance posts at most one final
        // callback over its lifetime.
        if (finished.compareAndSet(false, true)) {
            post(r);
        }
    }

    /**
     * The immutable result of one exchange: the status, case-insensitive headers, and a body that
     * is null for HEAD or when no stream was available.
     */
    private static final class Response {
        final int status;
        final Map<String, String> headers;
        final byte[] body;

        Response(int status, Map<String, String> headers, byte[] body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }
    }
}
