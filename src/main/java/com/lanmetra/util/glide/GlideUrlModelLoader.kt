/*
 * Lets Glide load an ApiRequest through AsyncHttpDownloader, using the request's own cache policy.
 * The fetcher starts one download per loadData, and whichever downloader callback fires either
 * gives Glide a ByteArrayInputStream over the whole body or fails the load with an IOException.
 * After Glide's callback, the request's optional listener is told the outcome through
 * onFetchFinished, with a status code or error text. Completions marked successful also log a
 * cache hit or miss analytics event.
 */
package com.lanmetra.util.glide

import com.lanmetra.util.http.ApiRequest
import android.util.Log
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.lanmetra.util.Analytics
import com.lanmetra.util.http.DownloadCallback
import com.lanmetra.util.http.AsyncHttpDownloader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

/**
 * Loads an ApiRequest through AsyncHttpDownloader as an InputStream.
 */
class GlideUrlModelLoader : ModelLoader<ApiRequest, InputStream> {
    override fun buildLoadData(
        model: ApiRequest,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream>? {
        val fetcher = GlideUrlDataFetcher(model)
        // ObjectKey keys Glide's cache on the ApiRequest's equals and hashCode, so equal requests
        // share one cached result.
        return ModelLoader.LoadData(ObjectKey(model), fetcher)
    }

    override fun handles(model: ApiRequest): Boolean {
        // Only requests whose cache policy allows reading, or only-if-cached lookups, are
        // handled; Glide falls back to other loaders for the rest.
        return model.cachePolicy.read || model.cachePolicy
            .onlyIfCached
    }

    class GlideUrlLoaderFactory : ModelLoaderFactory<ApiRequest, InputStream> {
        override fun teardown() {}

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<ApiRequest, InputStream> {
            return GlideUrlModelLoader()
        }
    }

    internal class GlideUrlDataFetcher(private val glideUrl: ApiRequest) : DataFetcher<InputStream> {
        /**
         * Set inside onComplete and closed by cleanup once Glide is done with it.
         */
        private var stream: InputStream? = null
        private val tag = "InputStreamFetcher"

        private var isCancelled: Boolean = false

        override fun getDataSource(): DataSource {
            // Decided from the cache policy alone, not from the isFromCache flag the downloader
            // passes to onComplete.
            return if (glideUrl.cachePolicy.read) DataSource.LOCAL else DataSource.REMOTE
        }

        override fun cleanup() {
            try {
                stream?.close()
            } catch (e: IOException) {
            }

        }

        override fun cancel() {
            isCancelled = true
        }

        override fun getDataClass(): Class<InputStream> {
            return InputStream::class.java
        }

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            if (isCancelled) {
                // A fetch cancelled before it starts tells only the listener, with the text
                // "cancelled"; Glide's callback is not called.
                glideUrl.listener?.onFetchFinished(
                    glideUrl,
                    error = "cancelled"
                )
                return
            }

            val downloader =
                AsyncHttpDownloader(object : DownloadCallback() {
                    override fun onComplete(
                        bytes: ByteArray?,
                        statusCode: Int,
                        headers: Map<String, String>?,
                        isSuccessful: Boolean,
                        isFromCache: Boolean
                    ) {
                        // The whole body is already in memory, so the stream is a
                        // ByteArrayInputStream over it; a null body takes the failure branch.
                        stream = if (bytes != null) ByteArrayInputStream(bytes) else null
                        if (stream != null) {
                            callback.onDataReady(stream)
                            glideUrl.listener?.onFetchFinished(
                                glideUrl,
                                isSuccessful,
                                statusCode
                            )
                        } else {
                            // A successful response with no bytes is treated as a cache miss;
                            // otherwise the message carries the HTTP status, for example "Failed
                            // to receive response for: <url>, http status: 404".
                            val errorMessage = if (isSuccessful)
                                "Cache miss for url: ${glideUrl.url}"
                            else
                                "Failed to receive response for: ${glideUrl.url}, http status: $statusCode"

                            callback.onLoadFailed(IOException(errorMessage))
                            glideUrl.listener?.onFetchFinished(
                                glideUrl,
                                isSuccessful,
                                error = errorMessage
                            )
                        }

                        // Only completions marked successful are logged, and whether a stream was
                        // produced decides cache_hit or cache_miss.
                        if (isSuccessful) {
                            // Track cache hits and misses
                            val eventName = "downloader_downloadurl"
                            val params = mapOf(
                                "event_type" to (if (stream != null) "cache_hit" else "cache_miss"),
                                "url" to glideUrl.url
                            )
                            Analytics.logAnalyticsEvent(eventName, params)
                        }
                    }

                    override fun onCancelled() {
                        val errorMessage = "Canceled : ${glideUrl.url}"
                        // Cancellation reaches Glide as a failed load; the listener gets
                        // cachePolicy.read in the place of the success flag.
                        callback.onLoadFailed(IOException(errorMessage))
                        glideUrl.listener?.onFetchFinished(
                            glideUrl,
                            glideUrl.cachePolicy.read,
                            error = errorMessage
                        )
                    }

                    override fun onError(e: Exception?) {
                        // A null exception is replaced by a generic IOException, so Glide always
                        // gets a cause and the listener gets its localized message.
                        val error = e
                            ?: IOException("Failed to receive response due to unhandled exception for: ${glideUrl.url}")
                        callback.onLoadFailed(error)
                        glideUrl.listener?.onFetchFinished(
                            glideUrl,
                            glideUrl.cachePolicy.read,
                            error = error.localizedMessage
                        )
                    }

                    // A not-modified reply gives Glide no new body, so it fails the load; the
                    // listener still gets status HTTP_NOT_MODIFIED with the message.
                    override fun onNotModified(body: ByteArray?, headers: Map<String, String>?) {
                        val errorMessage = "Not Modified : ${glideUrl.url}"
                        Log.d(tag, errorMessage)

                        val error = IOException(errorMessage)
                        callback.onLoadFailed(error)
                        glideUrl.listener?.onFetchFinished(
                            glideUrl,
                            glideUrl.cachePolicy.read,
                            HttpURLConnection.HTTP_NOT_MODIFIED,
                            errorMessage
                        )
                    }
                })

            // Glide's result comes only through the callback methods above, never from loadData's
            // return.
            downloader.downloadUrl(glideUrl.url, null, glideUrl.cachePolicy)
        }
    }
}
