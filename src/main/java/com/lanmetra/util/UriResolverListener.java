/*
 * Single callback; its argument is null when the address to report was null.
 */
package com.lanmetra.util;

import android.net.Uri;

/**
 * Told, on the main thread, which URI a {@link UriResolver} found for a URL.
 */
public interface UriResolverListener {
    void onUriResolved(Uri uri);
}
