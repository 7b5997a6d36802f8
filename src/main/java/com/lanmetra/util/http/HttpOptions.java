/*
 * Plain mutable holder that a caller fills in field by field before handing it to the downloader.
 * Only isCacheAllowed has logic: it folds the four cache flags into one answer, so each flag acts
 * as a separate off switch.
 */
package com.lanmetra.util.http;

import java.util.List;

/**
 * Request options for {@link AsyncHttpDownloader}: method, headers, body, content type, cache
 * policy and retry.
 * <p>
 * The cache may be used only while every one of the four cache flags is true. They all start out
 * true, so a caller turns caching off by clearing any one of them.
 */
public class HttpOptions {
    /** HTTP method; null means GET. */
    public String method;
    /** Request headers, sent on top of the process-wide headers. */
    public List<KeyValuePair> headers;
    /** Content-Type of the body. */
    public String contentType;
    /** Request body; null sends none. */
    public byte[] body;
    /** The caller's key for the response (the feed name); informational. */
    public String cacheKey;
    /** Retry a failed transfer or a server error a few times before reporting it. */
    public boolean retryOnFailure;
    /** Skip the cached copy and make the server send a fresh response. */
    public boolean forceRefresh;

    /**
     * All four flags default to true, so a fresh instance allows the cache until one of them is
     * cleared.
     */
    public boolean useCache = true;
    public boolean useCaches = true;
    public boolean cacheEnabled = true;
    public boolean cacheable = true;

    public HttpOptions() {
    }

    /** True when none of the cache flags turns caching off. */
    public boolean isCacheAllowed() {
        // Any single false flag gives false, for example cacheable = false with the other three
        // left true.
        return useCache && useCaches && cacheEnabled && cacheable;
    }
}
