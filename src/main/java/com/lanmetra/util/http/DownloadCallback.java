/*
 * Callback base class whose methods are chained so that a subclass can override any name for an
 * event and still be reached. The response, failure and cancel chains each pass their arguments on
 * unchanged, and onNotModified, onRedirect and onError(String) stand alone with empty bodies.
 */
package com.lanmetra.util.http;

import java.util.Map;

/**
 * Receives the outcome of an {@link AsyncHttpDownloader} request, always on the main thread.
 * <p>
 * Every method has a body, so a callback overrides only what it needs. The same event is known
 * under several names: a response is delivered to {@link #onDownloaded}, which passes it on to
 * {@link #onComplete}, which passes it on to {@link #onResponse}; a failure goes to
 * {@link #onDownloadError}, which passes it on to {@link #onError(Exception)}; a cancellation goes
 * to {@link #onCancelled}, which passes it on to {@link #onCancel}.
 */
public abstract class DownloadCallback {

    /**
     * A response arrived (any status, error statuses included).
     *
     * @param body       the response body, or null when there is none
     * @param statusCode the HTTP status
     * @param headers    the response headers (names match without regard to case)
     * @param fromCache  for {@code download}: the body is the cached copy, delivered before the
     *                   server is asked whether it changed; for {@code downloadUrl}: the request
     *                   succeeded
     * @param isStale    for {@code download}: the cached copy is being revalidated; for
     *                   {@code downloadUrl}: the body came from the cache
     */
    public void onDownloaded(byte[] body, int statusCode, Map<String, String> headers, boolean fromCache, boolean isStale) {
        // A subclass that overrides onDownloaded without calling super stops onComplete and
        // onResponse from running, and the same holds one step down for onComplete.
        onComplete(body, statusCode, headers, fromCache, isStale);
    }

    /** Same as {@link #onDownloaded}. */
    public void onComplete(byte[] body, int statusCode, Map<String, String> headers, boolean fromCache, boolean isStale) {
        onResponse(body, statusCode, headers, fromCache, isStale);
    }

    /** Same as {@link #onDownloaded}. */
    public void onResponse(byte[] body, int statusCode, Map<String, String> headers, boolean fromCache, boolean isStale) {
    }

    /** The server answered 304; the body is the cached copy (null if the cache lost it). */
    public void onNotModified(byte[] body, Map<String, String> headers) {
    }

    /** The server answered with an error status; called after the response callback, with the body as text. */
    public void onError(String body) {
    }

    /** The request failed without a response (transfer error, bad URL, ...). */
    public void onDownloadError(Exception error) {
        // Overriding onDownloadError without calling super keeps onError(Exception) from running.
        onError(error);
    }

    /** Same as {@link #onDownloadError}. */
    public void onError(Exception error) {
    }

    /** The server redirected the request to this absolute URL. */
    public void onRedirect(String url) {
    }

    /** The request was cancelled before it finished. */
    public void onCancelled() {
        // Overriding onCancelled without calling super keeps onCancel from running.
        onCancel();
    }

    /** Same as {@link #onCancelled}. */
    public void onCancel() {
    }
}
