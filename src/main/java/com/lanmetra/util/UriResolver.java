/*
 * Chains up to two asynchronous requests. A HEAD request follows redirects and checks the content
 * type; then, only for HTML answers, a GET fetches the page and its markup is searched with three
 * regular expressions. Every callback path ends in one report call, which hands the listener a
 * parsed Uri.
 */
package com.lanmetra.util;

import android.net.Uri;

import com.lanmetra.util.http.AsyncHttpDownloader;
import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.http.HttpOptions;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a video URL (a short link, a redirecting address or a page that embeds the video) into
 * the URI of the stream itself and reports it to its listener on the main thread.
 * <p>
 * Redirects are followed with a HEAD request. When the final address is an HTML page, the page is
 * read and its video reference (Open Graph {@code og:video} meta tag, or the {@code src} of a
 * {@code <video>}/{@code <source>} element) is taken. Whatever cannot be resolved further is
 * reported as the last address reached, so the listener decides whether it is playable.
 */
public class UriResolver {
    /**
     * Matches an og:video meta tag written with property before content, including the :url and
     * :secure_url variants; group 1 is the address.
     */
    private static final Pattern OG_VIDEO = Pattern.compile(
            "<meta[^>]+property\\s*=\\s*[\"']og:video(?::secure_url|:url)?[\"'][^>]*content\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);
    /**
     * The same tag with content written before property, since HTML allows attributes in any
     * order.
     */
    private static final Pattern OG_VIDEO_REVERSED = Pattern.compile(
            "<meta[^>]+content\\s*=\\s*[\"']([^\"']+)[\"'][^>]*property\\s*=\\s*[\"']og:video(?::secure_url|:url)?[\"']",
            Pattern.CASE_INSENSITIVE);
    /**
     * Fallback for a src attribute on a video or source element; the first match in the page wins.
     */
    private static final Pattern VIDEO_SRC = Pattern.compile(
            "<(?:video|source)[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    private final UriResolverListener listener;

    public UriResolver(UriResolverListener listener) {
        this.listener = listener;
    }

    public void resolve(final String url) {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals but must update the address; each redirect overwrites it, so it holds the last
        // address reached.
        final String[] lastUrl = {url};
        HttpOptions head = new HttpOptions();
        head.method = "HEAD";
        head.useCache = false;
        new AsyncHttpDownloader(new DownloadCallback() {
            @Override
            public void onRedirect(String redirectUrl) {
                lastUrl[0] = redirectUrl;
            }

            @Override
            public void onDownloaded(byte[] body, int statusCode, Map<String, String> headers, boolean fromCache, boolean isStale) {
                String contentType = headers != null ? headers.get("Content-Type") : null;
                // Only a non-error status with an HTML content type leads to reading the page; a
                // media type or an error status is reported as is, e.g. a redirect chain ending in
                // video/mp4 reports that final address.
                if (statusCode < 400 && contentType != null && contentType.toLowerCase(java.util.Locale.US).startsWith("text/html")) {
                    readPage(lastUrl[0]);
                } else {
                    report(lastUrl[0]);
                }
            }

            @Override
            public void onDownloadError(Exception error) {
                report(lastUrl[0]);
            }

            @Override
            public void onCancelled() {
                report(lastUrl[0]);
            }
        }).download(url, null, head);
    }

    private void readPage(final String pageUrl) {
        HttpOptions get = new HttpOptions();
        get.useCache = false;
        new AsyncHttpDownloader(new DownloadCallback() {
            @Override
            public void onDownloaded(byte[] body, int statusCode, Map<String, String> headers, boolean fromCache, boolean isStale) {
                // The body is decoded as UTF-8, whatever charset the page declares.
                String found = body != null ? findVideo(new String(body, StandardCharsets.UTF_8)) : null;
                // A relative reference is resolved against the page address before it is reported.
                report(found != null ? absolute(pageUrl, found) : pageUrl);
            }

            @Override
            public void onDownloadError(Exception error) {
                report(pageUrl);
            }

            @Override
            public void onCancelled() {
                report(pageUrl);
            }
        }).download(pageUrl, null, get);
    }

    private static String findVideo(String html) {
        for (Pattern p : new Pattern[]{OG_VIDEO, OG_VIDEO_REVERSED, VIDEO_SRC}) {
            Matcher m = p.matcher(html);
            if (m.find()) {
                // HTML escapes & as &amp; inside attribute values, so query strings are restored
                // before use.
                return m.group(1).replace("&amp;", "&");
            }
        }
        return null;
    }

    private static String absolute(String base, String reference) {
        try {
            return new java.net.URL(new java.net.URL(base), reference).toString();
        } catch (java.net.MalformedURLException e) {
            // If either address is malformed, the reference is reported unchanged.
            return reference;
        }
    }

    private void report(String url) {
        if (listener != null) {
            // A null address becomes a null Uri instead of being parsed.
            listener.onUriResolved(url != null ? Uri.parse(url) : null);
        }
    }
}
