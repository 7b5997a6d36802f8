/*
 * Callback contract for a feed request. It has one method for a fresh or cached response, one for
 * a not-modified answer and one for failure.
 */
package com.lanmetra.thechurchapp.api;

import java.util.Map;

/**
 * Receives the outcome of a FeedApi request.
 */
public interface FeedLoadListener {
    /**
     * The feed was downloaded (or read from the cache); newContentCached tells whether the
     * response was newly stored in the cache.
     */
    void FeedLoaded(String response, int httpStatus, Map<String, String> headers, boolean newContentCached);

    /**
     * The server answered that the feed was not modified; the cached response is passed on.
     */
    void FeedNotModified(String cachedResponse, Map<String, String> headers);

    /**
     * Called instead of the other two when the request fails.
     */
    void FeedLoadError(Exception e);
}
