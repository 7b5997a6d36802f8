/*
 * An immutable url and cache policy, plus a mutable listener. equals, hashCode and toString use
 * only url and cachePolicy, and CachePolicy, as a data class, compares by its two flags.
 */
package com.lanmetra.util.http

/**
 * An image or API request that Glide can load through GlideUrlModelLoader: the URL, how the HTTP
 * cache may be used, and an optional listener told when the fetch finished.
 *
 * Two requests are equal when URL and cache policy are equal; the listener is not part of the
 * identity, so it does not split Glide's cache keys.
 */
class ApiRequest @JvmOverloads constructor(
    val url: String,
    val cachePolicy: CachePolicy = CachePolicy(),
    var listener: Listener? = null,
) {
    /**
     * @param read the cached copy may be used; it is used before the network when present
     * @param onlyIfCached only the cache is looked at, the network is never asked
     */
    data class CachePolicy @JvmOverloads constructor(
        val read: Boolean = true,
        val onlyIfCached: Boolean = false,
    )

    interface Listener {
        /**
         * The defaults let Kotlin callers pass only the request. Java callers must give every
         * argument, since the interface method has no generated overloads.
         */
        fun onFetchFinished(
            request: ApiRequest,
            success: Boolean = false,
            statusCode: Int = 0,
            error: String? = null,
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApiRequest) return false
        return url == other.url && cachePolicy == other.cachePolicy
    }

    /**
     * Built from the same two fields as equals, so equal requests always share a hash.
     */
    override fun hashCode(): Int = 31 * url.hashCode() + cachePolicy.hashCode()

    override fun toString(): String = "ApiRequest(url=$url, cachePolicy=$cachePolicy)"
}
