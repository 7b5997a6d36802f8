/*
 * Lets Glide load a CacheItem as an InputStream read from LocalCache. The factory hands Glide a
 * loader, and buildLoadData pairs a cache key built from the CacheItem with a fetcher for it. The
 * fetcher opens the stream through LocalCache.getCacheItemStream in loadData, passes it to Glide's
 * callback and closes it in cleanup. Its source is fixed to CACHE_ITEM, so every load is reported
 * to Glide as local data.
 */
package com.lanmetra.util.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.lanmetra.util.cache.CacheItem
import com.lanmetra.util.cache.LocalCache
import java.io.IOException
import java.io.InputStream

class CacheItemModelLoader : ModelLoader<CacheItem, InputStream> {
    override fun buildLoadData(
        model: CacheItem,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream>? {
        val fetcher = CacheItemDataFetcher(model)
        // ObjectKey builds the cache key from the CacheItem's equals and hashCode, so two equal
        // items share Glide's cached result.
        return ModelLoader.LoadData(ObjectKey(model), fetcher)
    }

    override fun handles(model: CacheItem): Boolean {
        // Every CacheItem is accepted; there is no case where Glide is sent to another loader.
        return true
    }

    class CacheItemLoaderFactory : ModelLoaderFactory<CacheItem, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<CacheItem, InputStream> {
            return CacheItemModelLoader()
        }

        override fun teardown() {}
    }

    internal class CacheItemDataFetcher(private val cacheItem: CacheItem) : DataFetcher<InputStream> {
        /**
         * Kept as a field so cleanup can close the stream after Glide has used it.
         */
        private var stream: InputStream? = null
        private var isCancelled: Boolean = false
        /**
         * Never reassigned, so getDataSource always answers LOCAL and loadData always takes the
         * CACHE_ITEM branch.
         */
        private val source = FetchSource.CACHE_ITEM

        override fun cleanup() {
            try {
                // A failure while closing is swallowed, since the load has already ended.
                stream?.close()
            } catch (e: IOException) {
            }

        }

        override fun cancel() {
            // Only read at the start of loadData; a read already under way is not stopped.
            isCancelled = true
        }

        override fun getDataClass(): Class<InputStream> {
            return InputStream::class.java
        }

        override fun getDataSource(): DataSource {
            return if (source === FetchSource.CACHE_ITEM) DataSource.LOCAL else DataSource.REMOTE
        }

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            if (isCancelled) {
                // A cancelled fetch returns without calling either onDataReady or onLoadFailed.
                return
            }

            var ex: IOException? = null
            try {
                when (source) {
                    CacheItemModelLoader.CacheItemDataFetcher.FetchSource.DEFAULT -> {

                    }
                    CacheItemModelLoader.CacheItemDataFetcher.FetchSource.CACHE_ITEM -> {
                        stream = LocalCache.getCacheItemStream(cacheItem)
                    }
                }
            } catch (e: IOException) {
                ex = e
            }

            // If getCacheItemStream throws, that IOException is the reported cause; if it returns
            // null without throwing, a generic IOException is made so onLoadFailed always gets an
            // exception.
            if (stream != null) {
                callback.onDataReady(stream)
            } else {
                if (ex == null) {
                    ex = IOException("Unable to obtain input stream")
                }
                callback.onLoadFailed(ex!!)
            }
        }

        private enum class FetchSource {
            DEFAULT,
            CACHE_ITEM
        }
    }
}
